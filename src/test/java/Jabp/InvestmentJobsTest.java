package Jabp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.event.KeyEvent;
import java.util.Calendar;

import org.junit.Test;

public class InvestmentJobsTest extends JabpCase {

	/** Investments>New with the rows given. */
	static void add(String... rows) {
		menu("Investments");
		Answers.then("OK", rows);
		run(() -> Jabp.fm.iv.processEvent("New"));
	}

	/** Chooses option s of the investment view on investment n. */
	static void on(String n, String s) {
		menu("Investments");
		run(() -> {
			Jabp.fm.iv.startPos = 0;
			Jabp.fm.iv.currentPos = AccountJobsTest.row(Jabp.is.ht, n);
			Jabp.fm.iv.processEvent(s);
		});
	}

	static Investment inv(String n) {
		return get(() -> Jabp.is.getInvestment(n));
	}

	static double value(String n) {
		return inv(n).value;
	}

	@Test // New: value is holding times price; a name in use or a negative holding is refused
	public void newInvestmentIsValued() {
		menu("Investments");
		ViewJobsTest.key(Jabp.fm.iv, KeyEvent.VK_END); // on no investments, then New: the cursor is on the new one
		add("Name=Acme", "Holding=100", "Price=2.50", "Date=03/04/2024");
		assertEquals(0, Jabp.fm.iv.currentPos);
		assertEquals(250, value("Acme"), 0.001);
		assertEquals(3, inv("Acme").priceDate.getDate());
		add("Name=Acme", "Holding=1", "Price=1");
		assertEquals("Investment Acme already exists", Jabp.fm.iv.tm.label.getText());
		add("Name=Bolt", "Holding=-1", "Price=1");
		assertEquals(1, (int) get(() -> Jabp.is.size()));
		assertEquals(250, Jabp.fm.iv.total, 0.001);
	}

	@Test // Price, with its date from the date chooser
	public void priceUpdatesTheValue() {
		add("Name=Acme", "Holding=100", "Price=2.50");
		Answers.then(">", "New Price=3");
		Answers.then("15");
		Answers.then("OK");
		on("Acme", "Price");
		Investment i = inv("Acme");
		assertEquals(3, i.price, 1e-9);
		assertEquals(300, i.value, 0.001);
		Calendar c = Calendar.getInstance();
		c.setTime(i.priceDate);
		assertEquals(15, c.get(Calendar.DAY_OF_MONTH));
		assertEquals(300, Jabp.fm.iv.total, 0.001);
	}

	@Test // Edit: a rename and another currency
	public void editRenamesAndRevalues() {
		CurrencyJobsTest.add("USD", "2");
		add("Name=Acme", "Holding=100", "Price=3");
		add("Name=Zinc", "Holding=1", "Price=1");
		Answers.then("OK", "Name=Bolt", "Currency=USD");
		on("Acme", "Edit");
		assertNull(inv("Acme"));
		assertEquals(150, value("Bolt"), 0.001);
		assertEquals("USD", inv("Bolt").currency);
		assertEquals("Bolt,Zinc", AccountJobsTest.rows(Jabp.is.ht));
		assertEquals(151, Jabp.fm.iv.total, 0.001);
	}

	@Test // Delete
	public void deleteRemovesTheInvestment() {
		add("Name=Acme", "Holding=100", "Price=3");
		add("Name=Bolt", "Holding=1", "Price=1");
		Answers.then("OK");
		on("Acme", "Delete");
		assertEquals("Bolt", AccountJobsTest.rows(Jabp.is.ht));
		assertEquals(1, Jabp.fm.iv.total, 0.001);
	}

	@Test // Show
	public void showGivesTheValue() {
		add("Name=Acme", "Symbol=ACM", "Holding=100", "Price=2.5");
		Answers.then("OK");
		on("Acme", "Show");
		assertEquals("ACM", AccountJobsTest.shown("Symbol"));
		assertEquals("250.00", AccountJobsTest.shown("Value"));
		add("Name=Bolt", "Holding=1", "Price=1");
		add("Name=Cork", "Holding=1", "Price=1");
		InvestmentView v = Jabp.fm.iv; // two rows a page: a click below the one investment on the second page leaves the cursor
		Jabp.jp.optionsDisplay = 1;
		ViewJobsTest.paint(v);
		run(() -> { v.startPos = v.currentPos = 0; v.numItemsPage = 2; });
		ViewJobsTest.pressBelowLast(v, v.height, v.fontHeight, "Cancel");
		assertEquals(2, v.startPos + v.currentPos);
	}

	@Test // Sort puts the investments in name order
	public void sortOrdersByName() {
		add("Name=Acme", "Holding=1", "Price=1");
		add("Name=Bolt", "Holding=1", "Price=1");
		run(() -> {
			((Position) Jabp.is.ht.get("Acme")).index = 0;
			((Position) Jabp.is.ht.get("Bolt")).index = 1;
		});
		assertEquals("Bolt,Acme", AccountJobsTest.rows(Jabp.is.ht));
		on("Acme", "Sort");
		assertEquals("Acme,Bolt", AccountJobsTest.rows(Jabp.is.ht));
		assertEquals(0, Jabp.fm.iv.currentPos);
	}

	@Test // Tools>Net Worth: current balances by account type, the investments and their sum
	public void netWorthTotalsByType() {
		menu("Accounts");
		Answers.then("OK", "Name=Card", "Type=Credit Card", "Opening balance=-40");
		Answers.then("OK", "Name=Purse", "Type=Cash", "Opening balance=20");
		run(() -> Jabp.fm.av.processEvent("New"));
		run(() -> Jabp.fm.av.processEvent("New"));
		AccountJobsTest.entry("MyBank", "Description=Pay", "Amount=100", "DR/CR=Credit");
		add("Name=Acme", "Holding=100", "Price=2.50");
		menu("Net Worth");
		NetWorthView n = Jabp.fm.nwv;
		assertEquals("[Asset, Bank, Cash, Credit Card]", n.types.toString());
		assertEquals(100, (Double) n.balances.get("Bank"), 0.001);
		assertEquals(-40, (Double) n.balances.get("Credit Card"), 0.001);
		assertEquals(250, n.investments, 0.001);
		assertEquals(330, n.netWorth, 0.001);
		run(() -> n.processEvent("Close"));
		assertEquals("Jabp: Account view", Jabp.fm.getTitle());
	}
}
