package Jabp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Label;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.util.Date;

import org.junit.Test;

public class ViewJobsTest extends JabpCase {

	static String day(int n) {
		return StandingOrderJobsTest.day(n);
	}

	static Date at(int n) {
		return new Date(System.currentTimeMillis() + n * 86400000L);
	}

	/** Paints c as the screen would; a fault in drawing fails the test. */
	static void paint(Component c) {
		run(() -> c.paint(new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB).getGraphics()));
	}

	/** Presses the mouse on view c at height y: its header, a row or its footer. */
	static void press(Component c, int y) {
		run(() -> ((MouseListener) c).mousePressed(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, 0, 1, y, 1, false)));
	}

	/**
	 * Pages view c (of the given height and row height) down with a footer press, then presses its
	 * third row, answering the options dialog that opens with the buttons given.
	 */
	static void pressBelowLast(Component c, int height, int fontHeight, String... buttons) {
		press(c, height - 1);
		for (String b : buttons)
			Answers.then(b);
		press(c, 2 * fontHeight + 1);
	}

	/** Presses the key of code on view c. */
	static void key(Component c, int code) {
		run(() -> ((KeyListener) c).keyPressed(new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED)));
	}

	static TransactionView open(String a) {
		Answers.then("OK", "Account=" + a);
		menu("Go to");
		return Jabp.fm.av.selected.tv;
	}

	static void add(TransactionView tv, String... rows) {
		Answers.then("OK", rows);
		run(() -> tv.processEvent("New"));
	}

	/**
	 * MyBank: Grocer -30 Food (A1, day -10), Landlord -400 Rent (B2, day -5, reconciled), Wage +1000
	 * (day -3), Shop -60 split Veg -40 Food and Soap -20 Household (day -2), Future grocer -20 Food
	 * (day 10). MySavings: Interest +5 (A9, day -1), Later +50 (day 20).
	 */
	static void data() {
		menu("Categories");
		for (String c : new String[] { "Food", "Rent", "Household" }) {
			Answers.then("OK", "Name=" + c);
			run(() -> Jabp.fm.cv.processEvent("New"));
		}
		TransactionView tv = open("MyBank");
		add(tv, "Description=Grocer", "Amount=30", "Category=Food", "Reference=A1", "Date=" + day(-10));
		add(tv, "Description=Landlord", "Amount=400", "Category=Rent", "Reference=B2", "Date=" + day(-5), "Reconciled=Yes");
		add(tv, "Description=Wage", "Amount=1000", "DR/CR=Credit", "Date=" + day(-3));
		add(tv, "Description=Shop", "Amount=60", "Category=Split", "Date=" + day(-2));
		Answers.then("OK", "Description=Veg", "Amount=40", "Category=Food");
		Answers.then("OK", "Description=Soap", "Amount=20", "Category=Household");
		run(() -> {
			tv.splitView.processEvent("New");
			tv.splitView.processEvent("New");
			tv.splitView.processEvent("Close");
		});
		add(tv, "Description=Future grocer", "Amount=20", "Category=Food", "Date=" + day(10));
		TransactionView sv = open("MySavings");
		add(sv, "Description=Interest", "Amount=5", "DR/CR=Credit", "Reference=A9", "Date=" + day(-1));
		add(sv, "Description=Later", "Amount=50", "DR/CR=Credit", "Date=" + day(20));
	}

	/** A weekly order of 25 from MyBank on days 2, 9 and 16. */
	static void gym() {
		menu("Standing Orders");
		Answers.then("OK", "Name=Gym", "Amount=25", "Processing Date=" + day(2), "End Date=" + day(16), "Period=Weekly");
		run(() -> Jabp.fm.sov.processEvent("New"));
	}

	static FindView find(String type, String account, String... rows) {
		Answers.then("OK", "From date=" + day(-30), "To date=" + day(30));
		Answers.then("OK", "Find type=" + type, "Account filter=" + account);
		if (rows.length > 0)
			Answers.then("OK", rows);
		menu("Find");
		paint(Jabp.fm.fv);
		return Jabp.fm.fv;
	}

	static void found(int n, double total, FindView f) {
		assertEquals(n, f.numItems);
		assertEquals(total, f.totalValue, 0.001);
	}

	static GraphView graph(String type, String... rows) {
		Answers.then("OK", "Type=" + type);
		Answers.then("OK", rows);
		menu("Graphs");
		return Jabp.fm.gv;
	}

	@Test // Find: each search type with its results and total, splits found by category; Show and Close
	public void findEachType() {
		data();
		found(3, -90, find("Category", "All accounts", "Select=Food"));
		found(1, -20, find("Category", "All accounts", "Match=HOLD"));
		found(2, -50, find("Description", "All accounts", "Description=GROCER"));
		found(1, -30, find("Reference", "MyBank", "Reference=a"));
		found(6, 945, find("Unreconciled", "All accounts"));
		found(1, -400, find("Amount (Exact)", "All accounts", "Amount=400"));
		found(2, 55, find("Amount (Range)", "All accounts", "From amount=50", "DR/CR=Credit", "To amount=10"));
		FindView f = find("Category", "All accounts", "Select=Food");
		// two rows a page: a click below the last result, alone on the second page, shows it
		Jabp.jp.optionsDisplay = 1;
		run(() -> f.numItemsPage = 2);
		press(f, f.height - 1);
		paint(f);
		Answers.then("Show");
		Answers.then("OK");
		press(f, 2 * f.fontHeight + 1);
		assertEquals(2, f.startPos + f.currentPos);
		assertTrue(StandingOrderJobsTest.shown("Grocer"));
		assertTrue(StandingOrderJobsTest.shown("-30.00"));
		run(() -> f.processEvent("Close"));
		assertTrue(Jabp.fm.av.isVisible());
	}

	@Test // Find with nothing to find: no result, no message left behind, Show does nothing
	public void findNothing() {
		FindView f = find("Description", "All accounts", "Description=x");
		found(0, 0, f);
		for (Component c : Jabp.fm.getComponents())
			assertTrue(!(c instanceof Label) || !c.isVisible() || !((Label) c).getText().startsWith("Displaying"));
		run(() -> f.processEvent("Show"));
	}

	@Test // Graphs: expenses, future balance (with orders) and account balance (also over one day) give the right figures and draw
	public void graphs() {
		data();
		gym();
		Answers.then("OK", "Type=Expenses");
		menu("Graphs");
		GraphView g = Jabp.fm.gv;
		paint(g);
		assertEquals(510, g.total, 0.001);
		assertEquals("Rent Food Household", ((Category) g.items.elementAt(0)).name + " "
				+ ((Category) g.items.elementAt(1)).name + " " + ((Category) g.items.elementAt(2)).name);
		Answers.then("OK");
		run(() -> g.processEvent("Top Expenses"));
		assertTrue(StandingOrderJobsTest.shown("A. Rent  400  78%"));
		GraphView f = graph("Future balance", "Account=MyBank", "To date=" + day(30));
		paint(f);
		assertEquals("415.0 415.0 " + day(16) + " 510.0", f.finishingBalance + " " + f.minSize + " "
				+ StandingOrderJobsTest.fmt(f.minDate) + " " + f.maxSize);
		GraphView a = graph("Account (slow!)", "Account=MyBank", "From date=" + day(-7), "To date=" + day(0));
		paint(a);
		assertEquals("-30.0 510.0 -430.0 570.0", a.openingBalance + " " + a.finishingBalance + " " + a.minSize + " " + a.maxSize);
		paint(graph("Account (slow!)", "Account=MyBank"));
		GraphView b = graph("Account (slow!)", "Account=MyBank", "From date=" + day(-4), "To date=" + day(0));
		assertEquals("-430.0 " + day(-4), b.minSize + " " + StandingOrderJobsTest.fmt(b.minDate));
		run(() -> Jabp.fm.gv.processEvent("Close"));
		assertTrue(Jabp.fm.av.isVisible());
	}

	@Test // Graphs that cannot be drawn go back to the account view, their message shown over it
	public void graphsRefused() {
		Answers.then("OK", "Type=Expenses");
		menu("Graphs");
		assertEquals(-1, Jabp.fm.gv.graphType);
		assertEquals(-1, graph("Future balance", "Account=MyBank", "To date=" + day(400)).graphType);
		assertEquals(-1, graph("Future balance", "Account=MyBank", "To date=" + day(-1)).graphType);
		assertTrue(get(() -> {
			for (Component c : Jabp.fm.getComponents())
				if (c instanceof Label && c.isVisible() && ((Label) c).getText().equals("Please specify a future date"))
					return true;
			return false;
		}));
		assertEquals(-1, graph("Account (slow!)", "Account=MyBank").graphType);
		assertTrue(Jabp.fm.av.isVisible());
	}

	@Test // Go to opens the transactions of the chosen account; Cancel stays
	public void goTo() {
		TransactionView tv = open("MySavings");
		assertEquals("MySavings", tv.account.name);
		assertTrue(tv.isVisible());
		assertEquals("Jabp: Transactions for MySavings", Jabp.fm.getTitle());
		menu("Accounts");
		Answers.then("Cancel");
		menu("Go to");
		assertTrue(Jabp.fm.av.isVisible());
	}

	@Test // Future Balance: today's balance plus future transactions and orders, for one account and for all
	public void futureBalance() {
		data();
		gym();
		Answers.then("OK", "Account=MyBank", "Date=" + day(30));
		menu("Future Balance");
		paint(Jabp.fm.fbv);
		assertEquals(415, Jabp.fm.fbv.totalAmount, 0.001);
		Answers.then("OK", "Account=All Accounts", "Date=" + day(30));
		menu("Future Balance");
		paint(Jabp.fm.fbv);
		assertEquals(470, Jabp.fm.fbv.totalAmount, 0.001);
		run(() -> {
			assertEquals(30, Jabp.ts.futureTransactions(at(30), null, true), 0.001);
			assertEquals(-50, Jabp.sos.futureStandingOrders(at(9), Jabp.as.getAccount("MyBank"), false), 0.001);
			assertEquals(0, Jabp.sos.futureStandingOrders(at(30), Jabp.as.getAccount("MySavings"), false), 0.001);
		});
	}
}
