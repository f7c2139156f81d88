package Jabp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class TransactionJobsTest extends JabpCase {

	/** Opens the transaction view of account a through View>Go to. */
	static TransactionView open(String a) {
		Answers.then("OK", "Account=" + a);
		menu("Go to");
		TransactionView tv = Jabp.fm.av.selected.tv;
		boolean[] b = { true };
		while (b[0]) { // until the first paint has laid the view out
			Answers.sleep(20);
			run(() -> b[0] = tv.start);
		}
		return tv;
	}

	/** Today plus n days as the dialogs show dates. */
	static String day(int n) {
		return new SimpleDateFormat("dd/MM/yyyy").format(new Date(System.currentTimeMillis() + n * 86400000L));
	}

	static void add(TransactionView tv, String... rows) {
		Answers.then("OK", rows);
		run(() -> tv.processEvent("New"));
	}

	/** Asserts current, today and reconciled of account a. */
	static void balances(String a, double c, double t, double r) {
		Account x = AccountJobsTest.account(a);
		assertEquals(c, x.current, 0.001);
		assertEquals(t, x.today, 0.001);
		assertEquals(r, x.reconciled, 0.001);
	}

	static double cat(String c) {
		return CategoryJobsTest.balance(c);
	}

	/** Transaction i of account a, read on the event thread (views read the same file). */
	static Transaction at(String a, int i) {
		return get(() -> {
			Account x = Jabp.as.getAccount(a);
			return new TransactionIndex(x).getTransaction(x, i);
		});
	}

	static int size(String a) {
		return get(() -> new TransactionIndex(Jabp.as.getAccount(a)).size());
	}

	@Test // New with the Category button (future date), then New with Match
	public void newWithCategoryButtonAndMatch() {
		TransactionView tv = open("MyBank");
		Answers.then("Category", "Description=Groceries", "Amount=25.50", "Date=" + day(3));
		Answers.then("OK", "Name=Food");
		add(tv);
		Answers.then("Match", "Description=gro");
		add(tv);
		balances("MyBank", -51, -25.5, 0);
		assertEquals(51, cat("Food"), 0.001);
		assertEquals(0, cat("None"), 0.001);
		assertEquals("Groceries", at("MyBank", 0).description);
		assertEquals(2, tv.numItems);
	}

	@Test // New with the Regular button stores a regular; the Regular option uses it
	public void regularTransactions() {
		TransactionView tv = open("MyBank");
		Answers.then("Regular", "Description=Rent", "Amount=500", "Reference=R1");
		Answers.then("New");
		Answers.then("OK");
		Answers.then("Cancel");
		add(tv, "Description=Rent now");
		Answers.then("Regular");
		Answers.then("OK", "Regular=Rent");
		add(tv);
		Answers.then("OK", "Regular=Rent");
		Answers.then("OK");
		run(() -> tv.processEvent("Regular"));
		assertEquals(1, (int) get(() -> Jabp.rs.size()));
		assertEquals("-500.00", get(() -> Jabp.rs.getRegular(0).amount));
		Regular r = get(() -> {
			Jabp.rs.closeRegularFiles(base, false);
			return new RegularStore(base).getRegular("Rent");
		});
		assertEquals("R1", r.reference);
		assertEquals(-500, get(() -> Jabp.rs.regularFromByteArray(Jabp.rs.toByteArray(r)).amount()), 0.001);
		Transaction t = at("MyBank", 1);
		assertEquals("Rent", t.description);
		assertEquals("R1", t.reference);
		balances("MyBank", -1500, -1500, 0);
	}

	@Test // Edit changes amount, sign and category; balances follow
	public void editTransaction() {
		TransactionView tv = open("MyBank");
		add(tv, "Description=Pay", "Amount=10");
		Answers.then("Category", "Amount=30", "DR/CR=Credit");
		Answers.then("OK", "Name=Wages");
		Answers.then("OK");
		run(() -> tv.processEvent("Edit"));
		balances("MyBank", 30, 30, 0);
		assertEquals(0, cat("None"), 0.001);
		assertEquals(-30, cat("Wages"), 0.001);
		assertEquals("Wages", at("MyBank", 0).category.name);
	}

	@Test // Delete takes the cursor transaction out of account and category
	public void deleteTransaction() {
		TransactionView tv = open("MyBank");
		add(tv, "Description=A", "Amount=10", "Date=" + day(-1));
		add(tv, "Description=B", "Amount=20");
		Answers.then("OK");
		run(() -> tv.processEvent("Delete"));
		balances("MyBank", -10, -10, 0);
		assertEquals(10, cat("None"), 0.001);
		assertEquals(1, tv.numItems);
		assertEquals("A", at("MyBank", 0).description);
	}

	@Test // Reconcile (also chosen in the Options dialog) marks and unmarks; the reconciled balance follows
	public void reconcileTransaction() {
		TransactionView tv = open("MyBank");
		add(tv, "Description=A", "Amount=10", "Date=" + day(5));
		run(() -> tv.processEvent("Reconcile"));
		balances("MyBank", -10, 0, -10);
		assertTrue(at("MyBank", 0).reconciled);
		Answers.then("Reconcile");
		run(() -> tv.processEvent(""));
		balances("MyBank", -10, 0, 0);
		assertEquals(10, cat("None"), 0.001);
	}

	@Test // Move takes a transaction to another account
	public void moveTransaction() {
		TransactionView tv = open("MyBank");
		add(tv, "Description=A", "Amount=10", "Reconciled=Yes");
		Answers.then("OK", "Account=MyBank");
		Answers.then("OK", "Account=MySavings");
		run(() -> tv.processEvent("Move"));
		balances("MyBank", 0, 0, 0);
		balances("MySavings", -10, -10, -10);
		assertEquals("A", at("MySavings", 0).description);
		assertEquals(0, tv.numItems);
		assertEquals(10, cat("None"), 0.001);
	}

	@Test // Go To Date puts the latest transaction on or before the date on top; Sort goes back to the top and its balance
	public void goToDateAndSort() {
		TransactionView tv = open("MyBank");
		add(tv, "Description=A", "Amount=1", "Date=" + day(-10));
		add(tv, "Description=B", "Amount=2", "Date=" + day(-5));
		add(tv, "Description=C", "Amount=3");
		Answers.then("OK", "Date=" + day(-6));
		run(() -> tv.processEvent("Go To Date"));
		assertEquals(2, tv.startPos + tv.currentPos);
		Answers.then("OK", "Date=" + day(-20));
		run(() -> tv.processEvent("Go To Date"));
		assertEquals(2, tv.startPos + tv.currentPos);
		run(() -> {
			Transaction a = tv.account.ti.getTransaction(tv.account, 0);
			a.transactionDate = new Date(System.currentTimeMillis() + 86400000L);
			tv.account.ti.setTransaction(a, 0);
		});
		run(() -> tv.processEvent("Sort"));
		assertEquals(0, tv.startPos + tv.currentPos);
		assertEquals(tv.account.current, tv.runningBalance, 0.001);
		assertEquals("A", at("MyBank", 2).description);
		assertEquals("C", at("MyBank", 1).description);
		Jabp.jp.optionsDisplay = 1; // two rows a page: a click below A, alone on the second page, keeps the cursor and its balance
		run(() -> tv.numItemsPage = 2);
		ViewJobsTest.pressBelowLast(tv, tv.height, tv.fontHeight, "Cancel");
		assertEquals(2, tv.startPos + tv.currentPos);
		assertEquals(tv.account.open + at("MyBank", 0).amount, tv.runningBalance, 0.001);
	}

	@Test // Show with Create S.O. makes a standing order from the transaction
	public void showCreatesStandingOrder() {
		TransactionView tv = open("MyBank");
		add(tv, "Description=Rent", "Amount=500", "Reference=R1");
		Answers.then("Create S.O.");
		Answers.then("OK", "Processing Date=" + day(30), "End Date=" + day(400));
		run(() -> tv.processEvent("Show"));
		StandingOrder so = StandingOrderJobsTest.so("Rent");
		assertNotNull(so);
		assertEquals(-500, so.amount, 0.001);
		assertEquals("MyBank", so.account.name);
		assertEquals("R1", so.reference);
		balances("MyBank", -500, -500, 0);
	}

	@Test // A transfer creates its counterpart; Edit and Delete keep both sides right
	public void transferNewEditDelete() {
		TransactionView tv = open("MyBank");
		Answers.then("OK", "Description=Save", "Amount=100", "Category=Transfer");
		Answers.then("OK", "Account=MyBank");
		Answers.then("OK", "Account=MySavings");
		run(() -> tv.processEvent("New"));
		balances("MyBank", -100, -100, 0);
		balances("MySavings", 100, 100, 0);
		assertEquals(0, cat("Transfer"), 0.001);
		assertEquals("MyBank", at("MySavings", 0).transferAccount.name);
		Answers.then("OK", "Amount=150");
		run(() -> tv.processEvent("Edit"));
		balances("MyBank", -150, -150, 0);
		balances("MySavings", 150, 150, 0);
		assertEquals(0, cat("Transfer"), 0.001);
		Answers.then("OK");
		run(() -> tv.processEvent("Delete"));
		balances("MyBank", 0, 0, 0);
		balances("MySavings", 0, 0, 0);
		assertEquals(0, size("MySavings"));
		assertEquals(0, cat("Transfer"), 0.001);
	}

	@Test // An amount entered in another currency is stored converted at its rate
	public void foreignCurrencyAmount() {
		menu("Currencies");
		Answers.then("OK", "Code=USD", "Description=Dollar", "Amount of new currency=2.00", "Amount of home currency=1.00");
		run(() -> Jabp.fm.ccv.processEvent("New"));
		TransactionView tv = open("MyBank");
		add(tv, "Description=Book", "Amount=20", "Currency=USD");
		Transaction t = at("MyBank", 0);
		assertEquals(-10, t.amount, 0.001);
		assertEquals("USD", t.currency);
		Answers.then("OK");
		run(() -> tv.processEvent("Edit"));
		assertEquals(-10, at("MyBank", 0).amount, 0.001);
		balances("MyBank", -10, -10, 0);
		assertEquals(10, cat("None"), 0.001);
	}

	@Test // Options other than New, and End, need a transaction; New without a description adds nothing
	public void emptyAccountAndNoDescription() {
		TransactionView tv = open("MyBank");
		run(() -> tv.processEvent("Edit"));
		ViewJobsTest.key(tv, KeyEvent.VK_END);
		add(tv, "Amount=5");
		assertEquals(0, tv.numItems);
		assertEquals(0, size("MyBank"));
	}
}
