/*
 * Drives the category view's New, Edit, Delete, Show, Filter, Sort, Find and Top Expenses jobs the
 * way a user would, queuing each dialog answer before the job that opens it. The results are then
 * read from the category store and the views. Transactions are entered through the account view
 * helper, so category balances follow from real entries.
 */
package Jabp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class CategoryJobsTest extends JabpCase {

	static String day(int n) {
		// The long literal keeps n days of milliseconds from overflowing int; day(-2) is the date
		// two days before now, as dd/MM/yyyy.
		return new SimpleDateFormat("dd/MM/yyyy").format(new Date(System.currentTimeMillis() + n * 86400000L));
	}

	/** Categories>New for each name. */
	static void add(String... names) {
		menu("Categories");
		for (String n : names) {
			Answers.then("OK", "Name=" + n);
			run(() -> Jabp.fm.cv.processEvent("New"));
		}
	}

	/** Chooses option s of the category view on category c. */
	static void on(String c, String s) {
		menu("Categories");
		run(() -> {
			Jabp.fm.cv.startPos = 0;
			// With startPos 0, currentPos is the category's row counted from the top, so the job
			// acts on c whatever was scrolled before.
			Jabp.fm.cv.currentPos = AccountJobsTest.row(Jabp.cs.ht, c);
			Jabp.fm.cv.processEvent(s);
		});
	}

	static double balance(String c) {
		return get(() -> Jabp.cs.getCategory(c).current);
	}

	@Test // New
	public void newCategoryStartsAtZero() {
		add("Food");
		assertEquals("Food,None,Split,Transfer", AccountJobsTest.rows(Jabp.cs.ht));
		assertEquals(0, balance("Food"), 0.001);
		add("Food");
		assertEquals("Category Food already exists", Jabp.fm.cv.tm.label.getText());
	}

	@Test // Edit: a rename reaches the transactions; special names and names in use stay
	public void editRenamesTheCategoryInItsTransactions() {
		add("Food", "Rent");
		AccountJobsTest.entry("MyBank", "Description=Lunch", "Amount=10", "Category=Food");
		Answers.then("OK", "Name=Meals");
		on("Food", "Edit");
		assertNull(get(() -> Jabp.cs.getCategory("Food")));
		assertEquals(10, balance("Meals"), 0.001);
		Account a = AccountJobsTest.account("MyBank");
		assertEquals("Meals", get(() -> new TransactionIndex(a).getTransaction(a, 0).category.name));
		Answers.then("OK", "Name=Meals");
		on("Rent", "Edit");
		// Meals is already taken by the renamed Food, so the Rent rename is refused.
		assertEquals("Category Meals already exists", Jabp.fm.cv.tm.label.getText());
		Answers.then("OK");
		// OK with no rows keeps the name, so the special None stays and the list only shows the
		// earlier rename.
		on("None", "Edit");
		assertEquals("Meals,None,Rent,Split,Transfer", AccountJobsTest.rows(Jabp.cs.ht));
	}

	@Test // Delete: only a category with a zero balance, never a special one
	public void deleteOnlyAZeroCategory() {
		add("Food", "Rent");
		AccountJobsTest.entry("MyBank", "Description=Lunch", "Amount=10", "Category=Food");
		String[] names = { "Food", "Transfer", "Rent" };
		// Food holds the 10 from Lunch and Transfer is special; Rent has a zero balance and is the
		// one removed.
		String[] said = { "Cannot delete - balance is not zero", "Cannot delete Transfer", null };
		for (int i = 0; i < 3; i++) {
			Answers.then("OK");
			on(names[i], "Delete");
			if (said[i] != null)
				assertEquals(said[i], Jabp.fm.cv.tm.label.getText());
		}
		assertEquals("Food,None,Split,Transfer", AccountJobsTest.rows(Jabp.cs.ht));
	}

	@Test // Show
	public void showGivesTheBalance() {
		add("Food");
		AccountJobsTest.entry("MyBank", "Description=Lunch", "Amount=10.25", "Category=Food");
		Answers.then("OK");
		on("Food", "Show");
		assertEquals("Food", AccountJobsTest.shown("Name"));
		assertEquals("10.25", AccountJobsTest.shown("Balance"));
		CategoryView v = Jabp.fm.cv; // three rows a page: a click below the one category on the second page leaves the cursor
		Jabp.jp.optionsDisplay = 1;
		ViewJobsTest.paint(v);
		// Four categories at three a page leave Transfer alone on the second page, whose position
		// is 3.
		run(() -> { v.startPos = v.currentPos = 0; v.numItemsPage = 3; });
		ViewJobsTest.pressBelowLast(v, v.height, v.fontHeight, "Cancel");
		assertEquals(3, v.startPos + v.currentPos);
	}

	@Test // Filter totals the entries of the chosen dates; Clear ends it
	public void filterTotalsADateRange() {
		add("Food", "Rent");
		AccountJobsTest.entry("MyBank", "Description=Old", "Amount=7", "Category=Food", "Date=" + day(-30));
		AccountJobsTest.entry("MyBank", "Description=Lunch", "Amount=10", "Category=Food", "Date=" + day(-2));
		AccountJobsTest.entry("MySavings", "Description=Refund", "Amount=4", "DR/CR=Credit", "Category=Food");
		Answers.then("OK", "From date=" + day(-5), "To date=" + day(0));
		on("Food", "Filter");
		// Old falls outside the five days, so the filtered amount is Lunch 10 less the Refund
		// credit 4, which is 6.
		assertEquals(6, get(() -> Jabp.fm.cv.amount(Jabp.cs.getCategory("Food"))), 0.001);
		assertEquals(0, get(() -> Jabp.fm.cv.amount(Jabp.cs.getCategory("Rent"))), 0.001);
		// The stored balance ignores the filter: 7 + 10 - 4 = 13.
		assertEquals(13, balance("Food"), 0.001);
		Answers.then("Clear");
		on("Food", "Filter");
		assertNull(Jabp.fm.cv.filter);
	}

	@Test // Sort puts the categories in name order
	public void sortOrdersByName() {
		add("Food");
		run(() -> {
			((Position) Jabp.cs.ht.get("Food")).index = 0;
			((Position) Jabp.cs.ht.get("Transfer")).index = 3;
		});
		assertEquals("Transfer,None,Split,Food", AccountJobsTest.rows(Jabp.cs.ht));
		on("None", "Sort");
		assertEquals("Food,None,Split,Transfer", AccountJobsTest.rows(Jabp.cs.ht));
		assertEquals(0, Jabp.fm.cv.currentPos);
	}

	@Test // Find lists the category's transactions in all accounts; Close goes back to the categories
	public void findListsTheCategorysEntries() {
		add("Food");
		AccountJobsTest.entry("MyBank", "Description=Lunch", "Amount=10", "Category=Food");
		AccountJobsTest.entry("MySavings", "Description=Tea", "Amount=2", "Category=Food");
		AccountJobsTest.entry("MySavings", "Description=Bus", "Amount=3");
		on("Food", "Find");
		// Lunch and Tea are in Food and Bus has no category, so two rows totalling 10 + 2 shown as
		// -12.
		assertEquals(2, Jabp.fm.fv.numItems);
		assertEquals(-12, Jabp.fm.fv.totalValue, 0.001);
		run(() -> Jabp.fm.fv.processEvent("Close"));
		assertEquals("Jabp: Category view", Jabp.fm.getTitle());
	}

	@Test // Top Expenses lists the categories with expenses, largest first
	public void topExpensesLargestFirst() {
		add("Food", "Rent", "Pay");
		AccountJobsTest.entry("MyBank", "Description=Lunch", "Amount=10", "Category=Food");
		AccountJobsTest.entry("MyBank", "Description=Flat", "Amount=500", "Category=Rent");
		AccountJobsTest.entry("MyBank", "Description=Wage", "Amount=900", "DR/CR=Credit", "Category=Pay");
		on("Food", "Top Expenses");
		// Pay holds only a credit, so only Food 10 and Rent 500 are expenses, Rent first and 510
		// in total.
		assertEquals(2, Jabp.fm.tev.items.size());
		assertEquals("Rent", ((Category) Jabp.fm.tev.items.elementAt(0)).name);
		assertEquals(510, Jabp.fm.tev.total, 0.001);
	}
}
