package Jabp;

import static Jabp.TransactionJobsTest.at;
import static Jabp.TransactionJobsTest.balances;
import static Jabp.TransactionJobsTest.cat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;

import org.junit.Test;

public class SplitJobsTest extends JabpCase {
	TransactionView tv;

	/** New transaction "Shop" of 100 (debit) with category Split in MyBank; category Food is made. */
	SplitView newSplitTransaction() {
		tv = TransactionJobsTest.open("MyBank");
		Answers.then("Category", "Description=Shop", "Amount=100");
		Answers.then("OK", "Name=Food");
		Answers.then("OK", "Category=Split");
		run(() -> tv.processEvent("New"));
		return tv.splitView;
	}

	static void split(SplitView sv, String... rows) {
		Answers.then("OK", rows);
		run(() -> sv.processEvent("New"));
	}

	static boolean visible(java.awt.Component c) {
		return get(c::isVisible);
	}

	@Test // A Split transaction opens SplitView; menus and Close are refused until the splits balance
	public void splitsMustBalanceBeforeClose() {
		SplitView sv = newSplitTransaction();
		assertTrue(visible(sv));
		assertFalse(Jabp.balancedSplitFlag);
		ViewJobsTest.key(sv, KeyEvent.VK_END); // on no splits, then New: the cursor is on the new one
		split(sv, "Description=Veg", "Amount=60", "Category=Food");
		assertEquals(0, sv.currentPos);
		run(() -> sv.processEvent("Close"));
		menu("Accounts");
		assertTrue(visible(sv));
		assertFalse(visible(Jabp.fm.av));
		split(sv, "Description=Soap", "Amount=40");
		run(() -> sv.processEvent("Close"));
		assertTrue(Jabp.balancedSplitFlag);
		assertTrue(visible(tv));
		Transaction t = at("MyBank", 0);
		assertEquals(2, t.ss.size());
		assertEquals(-40, t.ss.getSplit(1).amount, 0.001);
		balances("MyBank", -100, -100, 0);
		assertEquals(60, cat("Food"), 0.001);
		assertEquals(40, cat("None"), 0.001);
		assertEquals(0, cat("Split"), 0.001);
		menu("Accounts");
		assertTrue(visible(Jabp.fm.av));
	}

	@Test // View Split shows the splits of a Split transaction without editing
	public void viewSplit() {
		SplitView sv = newSplitTransaction();
		split(sv, "Description=Veg", "Amount=100", "Category=Food");
		run(() -> sv.processEvent("Close"));
		run(() -> tv.processEvent("View Split"));
		assertNotSame(sv, tv.splitView);
		assertFalse(tv.splitView.isEditingAllowed);
		assertFalse(Jabp.balancedSplitFlag);
		run(() -> tv.splitView.processEvent("Close"));
		assertTrue(Jabp.balancedSplitFlag);
		assertEquals(1, at("MyBank", 0).ss.size());
		assertEquals(100, cat("Food"), 0.001);
	}

	@Test // Edit and Delete of splits move the category balances; Split or Transfer is refused
	public void editAndDeleteSplits() {
		SplitView sv = newSplitTransaction();
		split(sv, "Description=Veg", "Amount=60", "Category=Food");
		split(sv, "Description=Soap", "Amount=40");
		Answers.then("OK", "Amount=70", "Category=Food");
		run(() -> sv.processEvent("Edit"));
		Answers.then("OK", "Category=Transfer");
		run(() -> sv.processEvent("Edit"));
		assertEquals("Veg", sv.t.ss.getSplit(0).description);
		assertEquals("Food", sv.t.ss.getSplit(0).category.name);
		assertEquals(70, cat("Food"), 0.001);
		run(() -> sv.currentPos = 1);
		Answers.then("OK");
		run(() -> sv.processEvent("Delete"));
		assertEquals(0, cat("None"), 0.001);
		split(sv, "Description=Milk", "Amount=30", "Category=Food");
		split(sv, "Description=Tea", "Amount=5"); // two rows a page: a click below Tea, alone on the second page, deletes it
		Jabp.jp.optionsDisplay = 1;
		ViewJobsTest.paint(sv);
		run(() -> { sv.startPos = sv.currentPos = 0; sv.numItemsPage = 2; });
		ViewJobsTest.pressBelowLast(sv, sv.height, sv.fontHeight, "Delete", "OK");
		run(() -> sv.processEvent("Close"));
		assertTrue(Jabp.balancedSplitFlag);
		assertEquals(2, at("MyBank", 0).ss.size());
		assertEquals(100, cat("Food"), 0.001);
	}

	@Test // Edit of a Split transaction: a new amount reopens its splits; another category drops them
	public void editSplitTransaction() {
		SplitView sv = newSplitTransaction();
		split(sv, "Description=Veg", "Amount=100", "Category=Food");
		run(() -> sv.processEvent("Close"));
		Answers.then("OK", "Amount=120");
		run(() -> tv.processEvent("Edit"));
		assertFalse(Jabp.balancedSplitFlag);
		split(tv.splitView, "Description=Soap", "Amount=20");
		run(() -> tv.splitView.processEvent("Close"));
		assertEquals(2, at("MyBank", 0).ss.size());
		assertEquals(20, cat("None"), 0.001);
		Answers.then("OK", "Category=None");
		run(() -> tv.processEvent("Edit"));
		assertEquals(0, at("MyBank", 0).ss.size());
		assertEquals(0, cat("Food"), 0.001);
		assertEquals(120, cat("None"), 0.001);
		balances("MyBank", -120, -120, 0);
	}

	@Test // A Transfer split creates the counterpart in the other account
	public void transferSplit() {
		SplitView sv = newSplitTransaction();
		split(sv, "Description=Veg", "Amount=60", "Category=Food");
		Answers.then("OK", "Description=Save", "Amount=40", "Category=Transfer");
		Answers.then("OK", "Account=MySavings");
		run(() -> sv.processEvent("New"));
		run(() -> sv.processEvent("Close"));
		assertTrue(Jabp.balancedSplitFlag);
		balances("MySavings", 40, 40, 0);
		Transaction t = at("MySavings", 0);
		assertEquals("MyBank", t.transferAccount.name);
		assertEquals("MySavings", at("MyBank", 0).ss.getSplit(1).transferAccount.name);
		assertEquals(0, cat("Transfer"), 0.001);
		balances("MyBank", -100, -100, 0);
	}
}
