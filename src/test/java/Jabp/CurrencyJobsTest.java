package Jabp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;

import org.junit.Test;

public class CurrencyJobsTest extends JabpCase {

	/** Currencies>New: code, then amount of it for one home unit. */
	static void add(String code, String amount) {
		menu("Currencies");
		Answers.then("OK", "Code=" + code, "Description=" + code, "Amount of new currency=" + amount);
		run(() -> Jabp.fm.ccv.processEvent("New"));
	}

	/** Chooses option s of the currency view on currency code. */
	static void on(String code, String s) {
		menu("Currencies");
		run(() -> {
			Jabp.fm.ccv.startPos = 0;
			Jabp.fm.ccv.currentPos = Jabp.ccys.size() - 1 - Jabp.ccys.indexOf(Jabp.ccys.getCurrency(code));
			Jabp.fm.ccv.processEvent(s);
		});
	}

	static String codes() {
		return get(() -> {
			String s = "";
			for (int i = Jabp.ccys.size() - 1; i >= 0; i--)
				s += Jabp.ccys.getCurrency(i).code + " ";
			return s.trim();
		});
	}

	static Currency ccy(String code) {
		return get(() -> Jabp.ccys.getCurrency(code));
	}

	/** Accounts>New in currency ccy. */
	static void account(String name, String ccy, String open) {
		menu("Accounts");
		Answers.then("OK", "Name=" + name, "Currency=" + ccy, "Opening balance=" + open);
		run(() -> Jabp.fm.av.processEvent("New"));
	}

	@Test // New: the rate is new currency per home unit; a code that exists is refused
	public void newCurrencyTakesItsRate() {
		run(() -> Jabp.ccys.removeAllElements()); // as a sync that drops the home code leaves it
		menu("Currencies");
		run(() -> Jabp.fm.ccv.processEvent("Edit"));
		ViewJobsTest.key(Jabp.fm.ccv, KeyEvent.VK_END);
		add("GBP", "1");
		assertEquals(0, Jabp.fm.ccv.currentPos);
		add("USD", "1.25");
		assertEquals(1.25, ccy("USD").rate, 1e-9);
		assertEquals("GBP USD", codes());
		add("USD", "2");
		assertEquals("Currency USD already exists", Jabp.fm.ccv.tm.label.getText());
		assertEquals(1.25, ccy("USD").rate, 1e-9);
	}

	@Test // Edit with a new rate: accounts in it get an FX Adjustment, investments a new value
	public void editRateMakesFxAdjustments() {
		add("USD", "1.25");
		account("Dollars", "USD", "125");
		assertEquals(100, AccountJobsTest.account("Dollars").current, 0.001);
		menu("Investments");
		Answers.then("OK", "Name=Acme", "Holding=100", "Price=3", "Currency=USD");
		run(() -> Jabp.fm.iv.processEvent("New"));
		Answers.then("OK", "Amount of new currency=2");
		on("USD", "Edit");
		assertEquals(2, ccy("USD").rate, 1e-9);
		Account a = AccountJobsTest.account("Dollars");
		assertEquals(62.5, a.current, 0.001);
		assertEquals(62.5, a.reconciled, 0.001);
		Transaction t = get(() -> new TransactionIndex(a).getTransaction(a, 0));
		assertEquals("FX Adjustment", t.description);
		assertEquals(-37.5, t.amount, 0.001);
		assertEquals(37.5, CategoryJobsTest.balance("FX Adjustment"), 0.001);
		assertEquals(150, InvestmentJobsTest.value("Acme"), 0.001);
		assertEquals(0, AccountJobsTest.account("MyBank").current, 0.001);
		menu("Accounts");
		assertEquals(62.5, (double) get(() -> Jabp.fm.av.totals.current), 0.001);
	}

	@Test // Edit of codes: the home code stays; a new code reaches the accounts that use it
	public void editCodes() {
		Answers.then("OK", "Description=Sterling");
		on("GBP", "Edit");
		assertEquals("Sterling", ccy("GBP").description);
		assertEquals("GBP", Jabp.homeCurrency.code);
		add("USD", "1.25");
		account("Dollars", "USD", "10");
		Answers.then("OK", "Code=USX");
		on("USD", "Edit");
		assertNull(ccy("USD"));
		assertEquals("USX", AccountJobsTest.account("Dollars").currency);
		assertEquals("GBP", AccountJobsTest.account("MyBank").currency);
		assertEquals(8, AccountJobsTest.account("Dollars").current, 0.001);
	}

	@Test // Delete is refused for the home currency and a currency in use
	public void deleteOnlyAnUnusedCurrency() {
		add("USD", "1.25");
		add("EUR", "1.1");
		account("Dollars", "USD", "10");
		String[] codes = { "GBP", "USD", "EUR" };
		String[] said = { "Cannot delete home currency", "Currency used by account", null };
		for (int i = 0; i < 3; i++) {
			Answers.then("OK");
			on(codes[i], "Delete");
			if (said[i] != null)
				assertEquals(said[i], Jabp.fm.ccv.tm.label.getText());
		}
		assertEquals("GBP USD", codes());
	}

	@Test // Show, chosen in the Options dialog
	public void showGivesTheRate() {
		add("USD", "1.25");
		Answers.then("Show");
		Answers.then("OK");
		on("USD", "");
		assertEquals("USD", AccountJobsTest.shown("Name"));
		assertEquals("1.25000", AccountJobsTest.shown("Rate"));
		add("EUR", "1.1");
		CurrencyView v = Jabp.fm.ccv; // 400 pixels wide, the rates end inside the canvas
		run(() -> { v.setSize(400, 300); v.start = true; v.startPos = v.currentPos = 0; });
		ViewJobsTest.paint(v);
		assertTrue(v.ratePosition + v.numberWidth <= 400);
		Jabp.jp.optionsDisplay = 1; // two rows a page: a click below the one currency on the second page leaves the cursor
		run(() -> v.numItemsPage = 2);
		ViewJobsTest.pressBelowLast(v, v.height, v.fontHeight, "Cancel");
		assertEquals(2, v.startPos + v.currentPos);
	}

	@Test // Sort puts the currencies in code order
	public void sortOrdersByCode() {
		add("USD", "1.25");
		add("EUR", "1.1");
		run(() -> {
			Jabp.ccys.insertElementAt(Jabp.ccys.remove(0), 2);
			Jabp.fm.ccv.currentPos = 2;
		});
		assertEquals("USD EUR GBP", codes());
		run(() -> Jabp.fm.ccv.processEvent("Sort"));
		assertEquals("EUR GBP USD", codes());
		assertEquals(0, Jabp.fm.ccv.currentPos);
	}
}
