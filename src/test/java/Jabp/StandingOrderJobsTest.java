package Jabp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Label;
import java.awt.event.KeyEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class StandingOrderJobsTest extends JabpCase {

	static String day(int n) {
		return fmt(new Date(System.currentTimeMillis() + n * 86400000L));
	}

	static String fmt(Date d) {
		return new SimpleDateFormat("dd/MM/yyyy").format(d);
	}

	static StandingOrderView view() {
		menu("Standing Orders");
		return Jabp.fm.sov;
	}

	static void option(String s) {
		run(() -> Jabp.fm.sov.processEvent(s));
	}

	static void add(String... rows) {
		Answers.then("OK", rows);
		option("New");
	}

	/** A transfer from MyBank to MySavings (the first answer, MyBank itself, is refused). */
	static void transfer(String name, String amount, String... rows) {
		String[] r = new String[rows.length + 3];
		r[0] = "Name=" + name;
		r[1] = "Amount=" + amount;
		r[2] = "Category=Transfer";
		System.arraycopy(rows, 0, r, 3, rows.length);
		Answers.then("OK", r);
		Answers.then("OK", "Account=MyBank");
		Answers.then("OK", "Account=MySavings");
		option("New");
	}

	static StandingOrder so(String name) {
		return get(() -> Jabp.sos.getStandingOrder(name));
	}

	/** True when the last dialog answered shows the text s. */
	static boolean shown(String s) {
		List<Component> all = new ArrayList<Component>();
		Answers.flatten(Answers.answered.get(Answers.answered.size() - 1), all);
		for (Component c : all)
			if (c instanceof Label && ((Label) c).getText().equals(s))
				return true;
		return false;
	}

	@Test // New stores the order as entered (debits negative); a taken name and the Split category are refused
	public void newOrder() {
		StandingOrderView v = view();
		ViewJobsTest.key(v, KeyEvent.VK_END); // on no orders, then New: the cursor is on the new one
		add("Name=Rent", "Amount=500", "Reference=R1", "Processing Date=" + day(3), "End Date=" + day(300),
				"Period=Weekly", "Interval=2");
		add("Name=Rent", "Amount=1", "DR/CR=Credit");
		add("Name=Gym", "Amount=1", "Category=Split");
		StandingOrder o = so("Rent");
		assertEquals(-500, o.amount, 0.001);
		assertEquals("MyBank R1 None", o.account.name + " " + o.reference + " " + o.category.name);
		assertEquals(day(3) + " " + day(300), fmt(o.processingDate) + " " + fmt(o.endDate));
		assertEquals(2, o.period);
		assertEquals(2, o.interval);
		assertEquals(1, (int) get(() -> Jabp.sos.size()));
		assertEquals(1, v.numItems);
		assertEquals(0, v.currentPos);
	}

	@Test // New with category Transfer makes two orders, one per account, with opposite amounts
	public void newTransfer() {
		StandingOrderView v = view();
		transfer("Save", "100", "Processing Date=" + day(5));
		StandingOrder out = so("Save >"), in = so("Save <");
		assertEquals(-100, out.amount, 0.001);
		assertEquals(100, in.amount, 0.001);
		assertEquals("MyBank", out.account.name);
		assertEquals("MySavings", in.account.name);
		assertEquals(day(5), fmt(in.processingDate));
		assertEquals(2, v.numItems);
	}

	@Test // Edit of one side of a transfer renames and changes both orders
	public void editTransfer() {
		view();
		transfer("Save", "100", "Processing Date=" + day(5));
		int reclaim = Jabp.jp.reclaimSpace;
		Answers.then("OK", "Name=Saving >", "Amount=150", "Processing Date=" + day(7), "Period=Daily");
		option("Edit");
		assertNull(so("Save >"));
		assertNull(so("Save <"));
		StandingOrder out = so("Saving >"), in = so("Saving <");
		assertEquals(-150, out.amount, 0.001);
		assertEquals(150, in.amount, 0.001);
		assertEquals("MySavings", in.account.name);
		assertEquals(day(7), fmt(in.processingDate));
		assertEquals(3, in.period);
		assertEquals(2, (int) get(() -> Jabp.sos.size()));
		assertTrue(Jabp.jp.reclaimSpace > reclaim);
	}

	@Test // Delete asks first; deleting one side of a transfer deletes both and keeps the cursor on a row
	public void deleteTransfer() {
		StandingOrderView v = view();
		add("Name=Rent", "Amount=500", "Processing Date=" + day(1));
		transfer("Save", "100", "Processing Date=" + day(5));
		Jabp.jp.optionsDisplay = 1; // two rows a page: a click below the last order, alone on the second page, keeps it
		ViewJobsTest.paint(v);
		run(() -> v.numItemsPage = 2);
		ViewJobsTest.pressBelowLast(v, v.height, v.fontHeight, "Cancel");
		assertEquals(2, v.startPos + v.currentPos);
		v.startPos = 0;
		v.currentPos = 2;
		Answers.then("Cancel");
		option("Delete");
		assertEquals(3, (int) get(() -> Jabp.sos.size()));
		Answers.then("OK");
		option("Delete");
		assertNull(so("Save >"));
		assertEquals(1, (int) get(() -> Jabp.sos.size()));
		assertEquals("Rent", get(() -> Jabp.sos.getStandingOrder(0).name));
		assertEquals(1, v.numItems);
		assertEquals(0, v.currentPos);
	}

	@Test // Sort ranks the orders by date again, the next due on the top row with the cursor; Show shows the cursor's order
	public void sortAndShow() {
		StandingOrderView v = view();
		add("Name=Later", "Amount=5", "Processing Date=" + day(9));
		add("Name=Sooner", "Amount=7", "Processing Date=" + day(2));
		run(() -> {
			((DateIndexPosition) Jabp.sos.ht.get("Later")).index = 1;
			((DateIndexPosition) Jabp.sos.ht.get("Sooner")).index = 0;
		});
		v.currentPos = 1;
		option("Sort");
		assertEquals(0, v.currentPos);
		Answers.then("OK");
		option("Show");
		assertTrue(shown("Sooner"));
		assertTrue(shown("-7.00"));
		v.currentPos = 1;
		Answers.then("OK");
		option("Show");
		assertTrue(shown("Later"));
	}

	@Test // Process creates the transactions due up to the date, moves the orders on and deletes ended ones
	public void processOrders() {
		StandingOrderView v = view();
		add("Name=Rent", "Amount=500", "Processing Date=" + day(-70), "End Date=" + day(-5));
		transfer("Save", "100", "Processing Date=" + day(-20), "Period=Weekly", "Interval=2");
		for (int i = 0; i < 2; i++) {
			Answers.then("OK", "Date=" + day(0));
			option("Process");
		}
		assertNull(so("Rent"));
		assertEquals(day(8), fmt(so("Save >").processingDate));
		assertEquals(day(8), fmt(so("Save <").processingDate));
		assertEquals(2, v.numItems);
		run(() -> {
			Account bank = Jabp.as.getAccount("MyBank"), savings = Jabp.as.getAccount("MySavings");
			assertEquals(-1700, bank.current, 0.001);
			assertEquals(200, savings.today, 0.001);
			assertEquals(5, new TransactionIndex(bank).size());
			Transaction t = new TransactionIndex(savings).getTransaction(savings, 0);
			assertEquals("Save < MyBank " + day(-20) + " GBP", t.description + " " + t.transferAccount.name + " "
					+ fmt(t.transactionDate) + " " + t.currency);
			assertEquals(1500, Jabp.cs.getCategory("None").current, 0.001);
			assertEquals(0, Jabp.cs.getCategory("Transfer").current, 0.001);
		});
	}

	@Test // Monthly orders return to the start day after short months; other periods step by their interval
	public void nextDates() throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH");
		StandingOrder o = new StandingOrder();
		o.startDate = o.processingDate = f.parse("31/01/2027 02");
		String s = "";
		for (int i = 0; i < 3; i++)
			s += fmt(o.processingDate = StandingOrderStore.nextDate(o)) + " ";
		assertEquals("28/02/2027 31/03/2027 30/04/2027 ", s);
		o.period = 0;
		o.processingDate = f.parse("29/02/2028 02");
		assertEquals("28/02/2029", fmt(StandingOrderStore.nextDate(o)));
		o.period = 2;
		o.interval = 3;
		assertEquals("21/03/2028", fmt(StandingOrderStore.nextDate(o)));
		o.period = 3;
		assertEquals("03/03/2028", fmt(StandingOrderStore.nextDate(o)));
	}

	@Test // Orders written by New, Edit and Delete read back the same after the files are closed and reopened
	public void ordersSurviveReopening() {
		StandingOrderView v = view();
		add("Name=Rent", "Amount=500", "Processing Date=" + day(1));
		add("Name=Gym", "Amount=20", "Processing Date=" + day(4));
		Answers.then("OK", "Amount=25", "Reference=G");
		option("Edit");
		v.currentPos = 1;
		Answers.then("OK");
		option("Delete");
		run(() -> {
			Jabp.sos.closeStandingOrderFiles();
			Jabp.sos = new StandingOrderStore(base);
		});
		assertEquals(1, (int) get(() -> Jabp.sos.size()));
		StandingOrder o = so("Rent");
		assertEquals(-25, o.amount, 0.001);
		assertEquals("G", o.reference);
	}
}
