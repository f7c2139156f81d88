package Jabp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.awt.Label;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;

public class AccountJobsTest extends JabpCase {

	/** The row of name in a view listing a store index ht (highest rank on the top row). */
	static int row(Hashtable ht, String name) {
		return ht.size() - 1 - ((Position) ht.get(name)).index;
	}

	/** The names of a store index ht from the top row down. */
	static String rows(Hashtable ht) {
		return get(() -> {
			String[] s = new String[ht.size()];
			for (Object k : ht.keySet())
				s[row(ht, (String) k)] = (String) k;
			return String.join(",", s);
		});
	}

	static Account account(String a) {
		return get(() -> Jabp.as.getAccount(a));
	}

	/** The value shown right of label in the last dialog answered. */
	static String shown(String label) {
		List<java.awt.Component> all = new ArrayList<java.awt.Component>();
		Answers.flatten(Answers.answered.get(Answers.answered.size() - 1), all);
		return ((Label) Answers.after(all, label)).getText();
	}

	/** Puts the account view's cursor on account a. */
	static void cursor(String a) {
		menu("Accounts");
		run(() -> {
			Jabp.fm.av.startPos = 0;
			Jabp.fm.av.currentPos = row(Jabp.as.ht, a);
		});
	}

	/** Accounts>Entries on account a, then New there with the rows given. */
	static TransactionView entry(String a, String... rows) {
		cursor(a);
		run(() -> Jabp.fm.av.processEvent("Entries"));
		TransactionView tv = Jabp.fm.av.selected.tv;
		Answers.then("OK", rows);
		run(() -> tv.processEvent("New"));
		return tv;
	}

	static String message(UntimedMessage m) {
		return m.label.getText();
	}

	@Test // New, and a name that exists is refused
	public void newAccountIsAddedWithItsOpeningBalance() {
		menu("Accounts");
		Answers.then("OK", "Name=Cash", "Type=Cash", "Opening balance=12.50");
		run(() -> Jabp.fm.av.processEvent("New"));
		Account a = account("Cash");
		assertNotNull(a);
		assertEquals(12.5, a.current, 0.001);
		assertEquals("Cash", a.type);
		assertEquals(12.5, (double) get(() -> Jabp.fm.av.totals.today), 0.001);
		Answers.then("OK", "Name=MyBank", "Opening balance=5");
		run(() -> Jabp.fm.av.processEvent("New"));
		assertEquals("Account MyBank already exists", message(Jabp.fm.av.tm));
		assertEquals(0, account("MyBank").open, 0.001);
		assertEquals(4, (int) get(() -> Jabp.as.size()));
		for (String n : new String[] { "Cash", "MyBank", "MySavings", "MyCreditCard" }) {
			cursor(n);
			Answers.then("OK");
			run(() -> Jabp.fm.av.processEvent("Delete"));
		}
		ViewJobsTest.key(Jabp.fm.av, KeyEvent.VK_END); // on no accounts, then New: the cursor is on the new one
		Answers.then("OK", "Name=Purse");
		run(() -> Jabp.fm.av.processEvent("New"));
		assertEquals(0, Jabp.fm.av.currentPos);
	}

	@Test // Entries opens the account under the cursor; back in Accounts the totals count its new entry
	public void entriesListTheAccountsTransactionsAndTotalsFollow() {
		TransactionView tv = entry("MyCreditCard", "Description=Shoes", "Amount=40");
		assertEquals("MyCreditCard", tv.account.name);
		assertEquals("Jabp: Transactions for MyCreditCard", Jabp.fm.getTitle());
		assertEquals(1, tv.numItems);
		menu("Accounts");
		assertEquals(-40, (double) get(() -> Jabp.fm.av.totals.current), 0.001);
		assertEquals(-40, (double) get(() -> Jabp.fm.av.totals.today), 0.001);
	}

	@Test // Edit: a new opening balance moves the balances; a rename takes the transactions along
	public void editRenamesTheAccountAndItsTransactions() {
		entry("MyBank", "Description=Lunch", "Amount=10");
		cursor("MyBank");
		Answers.then("OK", "Name=Current", "Opening balance=100");
		run(() -> Jabp.fm.av.processEvent("Edit"));
		assertNull(account("MyBank"));
		Account a = account("Current");
		assertEquals(90, a.current, 0.001);
		assertEquals(100, (double) get(() -> Jabp.fm.av.totals.open), 0.001);
		assertEquals("Current,MyCreditCard,MySavings", rows(Jabp.as.ht));
		Transaction t = get(() -> new TransactionIndex(a).getTransaction(a, 0));
		assertEquals("Lunch", t.description);
		assertEquals("Current", t.account.name);
		cursor("MyCreditCard");
		Answers.then("OK", "Name=Current");
		run(() -> Jabp.fm.av.processEvent("Edit"));
		assertEquals("Account Current already exists", message(Jabp.fm.av.tm));
		assertNotNull(account("MyCreditCard"));
	}

	@Test // Show
	public void showGivesTheBalances() {
		entry("MySavings", "Description=Fee", "Amount=2.50", "Date=01/01/2099");
		cursor("MySavings");
		Answers.then("OK");
		run(() -> Jabp.fm.av.processEvent("Show"));
		assertEquals("MySavings", shown("Name"));
		assertEquals("Asset", shown("Type"));
		assertEquals("-2.50", shown("Current balance"));
		assertEquals("0.00", shown("Today balance"));
		AccountView av = Jabp.fm.av; // two rows a page: a click below the one account on the second page leaves the cursor
		Jabp.jp.optionsDisplay = 1;
		ViewJobsTest.paint(av);
		run(() -> { av.startPos = av.currentPos = 0; av.numItemsPage = 2; });
		ViewJobsTest.pressBelowLast(av, av.height, av.fontHeight, "Cancel");
		assertEquals(2, av.startPos + av.currentPos);
	}

	@Test // Delete is refused while transactions or standing orders use the account
	public void deleteOnlyAnUnusedAccount() {
		entry("MyBank", "Description=Lunch", "Amount=10");
		StandingOrder o = new StandingOrder();
		o.name = "Gym";
		o.processingDate = o.startDate = o.endDate = new Date();
		run(() -> {
			o.account = Jabp.as.getAccount("MySavings");
			o.category = Jabp.cs.getCategory("None");
			Jabp.sos.addStandingOrder2(o);
		});
		String[] names = { "MyBank", "MySavings", "MyCreditCard" };
		String[] said = { "Cannot delete - there are transactions", "Cannot delete - there are orders", null };
		for (int i = 0; i < 3; i++) {
			cursor(names[i]);
			Answers.then("OK");
			run(() -> Jabp.fm.av.processEvent("Delete"));
			if (said[i] != null)
				assertEquals(said[i], message(Jabp.fm.av.tm));
		}
		assertEquals("MyBank,MySavings", rows(Jabp.as.ht));
		assertEquals(-10, (double) get(() -> Jabp.fm.av.totals.current), 0.001);
	}

	@Test // Sort puts the accounts in name order and the cursor on the top row
	public void sortOrdersByName() {
		run(() -> {
			((Position) Jabp.as.ht.get("MyBank")).index = 0;
			((Position) Jabp.as.ht.get("MySavings")).index = 2;
		});
		cursor("MyBank");
		assertEquals("MySavings,MyCreditCard,MyBank", rows(Jabp.as.ht));
		run(() -> Jabp.fm.av.processEvent("Sort"));
		assertEquals("MyBank,MyCreditCard,MySavings", rows(Jabp.as.ht));
		assertEquals(0, Jabp.fm.av.currentPos);
	}
}
