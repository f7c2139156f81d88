/*
 * Checks the JabpLite sync and export paths end to end. Records are built in memory, turned into
 * bytes by each store's toByteArray, and written to or read from the sync files, each record being
 * a long, an int type, an int length and the bytes. The line helpers render each record as one
 * text line so records can be compared as strings, and dump joins them for a whole file set. Every
 * test starts from JabpCase's new file set, and dialogs are answered from the Answers queue in the
 * order they are queued, so each test queues its answers before the menu or option it drives.
 */
package Jabp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import org.junit.Test;

public class SyncJobsTest extends JabpCase {

	/**
	 * Makes the "phone" folder under the temporary root on each call (mkdirs does nothing if it
	 * exists) and returns its path, used as the Directory answer.
	 */
	String dir() {
		File d = new File(tmp.getRoot(), "phone");
		d.mkdirs();
		return d.getPath();
	}

	/**
	 * Four decimals make doubles compare as text, e.g. 12.5 gives "12.5000", so tiny binary
	 * differences from a round trip do not fail equality.
	 */
	static String f(double d) {
		return String.format("%.4f", d);
	}

	/**
	 * The reference "r" and the date 1700000000000L are fixed so that two calls with the same
	 * arguments render the same line; a null to leaves transferAccount unset, which line prints as
	 * an empty field.
	 */
	static Transaction tx(String acc, String desc, double amount, String cat, String to) {
		Transaction t = new Transaction();
		t.account = TransactionStore.account(acc);
		t.description = desc;
		t.amount = amount;
		t.reference = "r";
		t.category = TransactionStore.category(cat);
		t.transactionDate = new Date(1700000000000L);
		if (to != null)
			t.transferAccount = TransactionStore.account(to);
		return t;
	}

	/**
	 * The description comes from the category, e.g. "Food part", and the split is added to t's
	 * split list, so the call order sets the split order.
	 */
	static Split split(Transaction t, double amount, String cat) {
		Split s = new Split();
		s.transaction = t;
		s.amount = amount;
		s.description = cat + " part";
		s.category = TransactionStore.category(cat);
		t.ss.addSplit(s);
		return s;
	}

	/**
	 * Fields are joined by "|", then one "|amount,description,category" group is appended for each
	 * split in list order, so two transactions match only if their splits are in the same order.
	 */
	static String line(Transaction t) {
		String s = "T " + t.account.name + "|" + t.transactionDate.getTime() + "|" + t.description + "|" + f(t.amount) + "|"
				+ t.reference + "|" + t.category.name + "|" + t.reconciled + "|" + (t.transferAccount == null ? "" : t.transferAccount.name);
		for (int i = 0; i < t.ss.size(); i++) {
			Split p = t.ss.getSplit(i);
			s += "|" + f(p.amount) + "," + p.description + "," + p.category.name;
		}
		return s;
	}

	/**
	 * Each line starts with a type letter, so the sort in dump groups records by kind.
	 */
	static String line(Account a) {
		return "A " + a.name + "|" + a.description + "|" + a.currency + "|" + a.type + "|" + f(a.open) + "|" + f(a.current) + "|"
				+ f(a.today) + "|" + f(a.reconciled);
	}

	static String line(Category c) {
		return "C " + c.name + "|" + f(c.open) + "|" + f(c.current) + "|" + f(c.today) + "|" + f(c.reconciled);
	}

	static String line(Investment i) {
		return "I " + i.name + "|" + i.description + "|" + i.currency + "|" + f(i.holding) + "|" + f(i.price) + "|" + i.priceDate.getTime();
	}

	static String line(StandingOrder o) {
		return "S " + o.name + "|" + f(o.amount) + "|" + o.reference + "|" + o.account.name + "|" + o.category.name + "|"
				+ o.processingDate.getTime() + "|" + o.startDate.getTime() + "|" + o.endDate.getTime() + "|" + o.period + "|" + o.interval;
	}

	/**
	 * The amount of a Regular is a String and is printed as it stands, without f.
	 */
	static String line(Regular r) {
		return "R " + r.description + "|" + r.amount + "|" + r.reference + "|" + r.category;
	}

	static String line(Currency c) {
		return "Y " + c.code + "|" + c.description + "|" + f(c.rate);
	}

	/** Every record of the file set, one sorted line each. */
	static String dump() {
		// Reads every store on the calling thread: accounts by their table keys, each account's
		// transactions through a new TransactionIndex, then categories, investments and standing
		// orders by key, and regulars and currencies by position.
		List<String> l = new ArrayList<String>();
		for (Enumeration e = Jabp.as.ht.keys(); e.hasMoreElements();) {
			Account a = Jabp.as.getAccount((String) e.nextElement());
			l.add(line(a));
			TransactionIndex ti = new TransactionIndex(a);
			for (int i = 0; i < ti.size(); i++)
				l.add(line(ti.getTransaction(a, i)));
		}
		for (Enumeration e = Jabp.cs.ht.keys(); e.hasMoreElements();)
			l.add(line(Jabp.cs.getCategory((String) e.nextElement())));
		for (Enumeration e = Jabp.is.ht.keys(); e.hasMoreElements();)
			l.add(line(Jabp.is.getInvestment((String) e.nextElement())));
		for (Enumeration e = Jabp.sos.ht.keys(); e.hasMoreElements();)
			l.add(line(Jabp.sos.getStandingOrder((String) e.nextElement())));
		for (int i = 0; i < Jabp.rs.size(); i++)
			l.add(line(Jabp.rs.getRegular(i)));
		for (int i = 0; i < Jabp.ccys.size(); i++)
			l.add(line(Jabp.ccys.getCurrency(i)));
		// Sorting removes any dependence on hash table key order or index order, so two file sets
		// with the same records give the same text.
		Collections.sort(l);
		return String.join("\n", l);
	}

	static void store(Transaction t) {
		// The stored account replaces the one from tx before the index is built, so the index is
		// built from the account as Jabp.as holds it.
		t.account = Jabp.as.getAccount(t.account.name);
		TransactionIndex ti = new TransactionIndex(t.account);
		ti.addTransaction(t);
		// Writing the index file after adding means a TransactionIndex built later for the
		// account, as dump builds one, finds the transaction.
		ti.updateIndexFile(t.account);
	}

	static void order(String name, double amount, String acc, String cat) {
		// Stores an order directly, with no dialog: period 1 and interval 2 are fixed, and all
		// three dates share one instant so its line is stable.
		StandingOrder o = new StandingOrder();
		o.name = name;
		o.amount = amount;
		o.account = Jabp.as.getAccount(acc);
		o.category = Jabp.cs.getCategory(cat);
		o.period = 1;
		o.interval = 2;
		o.processingDate = o.startDate = o.endDate = new Date(1700000000000L);
		Jabp.sos.addStandingOrder2(o);
	}

	// Tools>Preferences Sync Mode: every change (here a new and an edited account) is written to Jabp.sync
	@Test
	public void syncModeWritesEachChangeToJabpSync() throws IOException {
		// Two dialogs are answered in turn: the Preferences one switching Sync Mode on, then the
		// sync setup asking for the directory and hours offset.
		Answers.then("OK", "Sync Mode=Yes");
		Answers.then("OK", "Directory=" + dir(), "Hours Offset=0");
		menu("Preferences");
		menu("Accounts");
		Answers.then("OK", "Name=Cash", "Type=Cash", "Opening balance=12.50");
		run(() -> Jabp.fm.av.processEvent("New"));
		// The cursor is put on the top row so that Edit acts on that account; the test expects it
		// to be the account at the last store index.
		run(() -> Jabp.fm.av.currentPos = Jabp.fm.av.startPos = 0);
		String last = get(() -> Jabp.as.getAccount(Jabp.as.size() - 1).name);
		Answers.then("OK", "Description=new text");
		run(() -> Jabp.fm.av.processEvent("Edit"));
		// Each record in Jabp.sync holds a time within a minute of now, a type, a length and the
		// account bytes. The new account gives type 1, and the edit gives type -1 with the old
		// text followed by type 1 with the new.
		DataInputStream in = new DataInputStream(new FileInputStream(new File(dir(), "Jabp.sync")));
		int[] types = { 1, -1, 1 };
		String[] texts = { "", "", "new text" };
		for (int i = 0; i < 3; i++) {
			assertTrue(Math.abs(in.readLong() - System.currentTimeMillis()) < 60000);
			assertEquals(types[i], in.readInt());
			byte[] b = new byte[in.readInt()];
			in.readFully(b);
			Account a = get(() -> Jabp.as.accountFromByteArray(b));
			assertEquals(i == 0 ? "Cash" : last, a.name);
			assertEquals(texts[i], a.description);
			if (i == 0)
				assertEquals(12.5, a.current, 0.001);
		}
		// The end of the stream right after the third record shows that exactly three records were
		// written.
		assertEquals(-1, in.read());
		in.close();
	}

	// Tools>Preferences Sync Mode with the setup cancelled: the saved directory is used, changes are still recorded
	@Test
	public void syncModeWithSetupCancelledUsesTheSavedDirectory() throws IOException {
		// Cancelling the sync setup keeps this directory, trailing "/" included, as the place
		// Jabp.sync is written.
		Jabp.jp.directory = dir() + "/";
		Answers.then("OK", "Sync Mode=Yes");
		Answers.then("Cancel");
		menu("Preferences");
		menu("Accounts");
		Answers.then("OK", "Name=Cash", "Type=Cash", "Opening balance=12.50");
		run(() -> Jabp.fm.av.processEvent("New"));
		DataInputStream in = new DataInputStream(new FileInputStream(new File(dir(), "Jabp.sync")));
		in.readLong();
		assertEquals(1, in.readInt());
		in.close();
	}

	/** Writes JabpLite.sync: type, record, type, record...; the record IDs are 1, 2, 3... */
	File writeSync(Object... a) throws IOException {
		File f = new File(dir(), "JabpLite.sync");
		DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
		// The arguments alternate an Integer type and a byte[] record. Each record gets an ID of i
		// / 2 + 1 (1, 2, 3...) where Jabp.sync holds a time.
		for (int i = 0; i < a.length; i += 2) {
			byte[] b = (byte[]) a[i + 1];
			out.writeLong(i / 2 + 1);
			out.writeInt((Integer) a[i]);
			out.writeInt(b.length);
			out.write(b);
		}
		out.close();
		return f;
	}

	// File>Sync JabpLite: records of JabpLite.sync add, edit and delete accounts, categories, currencies, orders and transactions
	@Test
	public void syncJabpLiteAppliesTheOtherSidesChanges() throws IOException {
		Account cash = new Account();
		cash.name = "Cash";
		cash.open = cash.current = cash.today = 20;
		Currency usd = new Currency();
		usd.code = "USD";
		usd.rate = 1.25;
		Transaction shop = tx("MyBank", "Shop", -30, "Split", null);
		split(shop, -20, "Food");
		split(shop, -10, "None");
		StandingOrder o = new StandingOrder();
		o.name = "Save";
		o.amount = 20;
		o.account = cash;
		o.category = TransactionStore.category("Transfer");
		// The file holds, in order: a Food category (2), the Cash account (1), USD (3), removal of
		// MySavings (-1), then transactions added (7) and removed (-7), and last one order (6).
		// transferFlag and transferAccount are set only around toByteArray so the order is written
		// as a transfer with MyBank, then reset.
		File f = writeSync(get(() -> {
			Jabp.sos.transferFlag = true;
			Jabp.sos.transferAccount = "MyBank";
			byte[] so = Jabp.sos.toByteArray(o);
			Jabp.sos.transferFlag = false;
			return new Object[] { 2, Jabp.cs.toByteArray(TransactionStore.category("Food")), 1, Jabp.as.toByteArray(cash), 3,
				Jabp.ccys.toByteArray(usd), -1, Jabp.as.toByteArray(Jabp.as.getAccount("MySavings")), 7,
				Jabp.ts.toByteArray(tx("Cash", "Lunch", -5, "Food", null)), 7, Jabp.ts.toByteArray(tx("Cash", "Taxi", -8, "Food", null)),
				-7, Jabp.ts.toByteArray(tx("Cash", "Taxi", -8, "Food", null)), 7, Jabp.ts.toByteArray(tx("Cash", "Taxi", -9, "Food", null)),
				7, Jabp.ts.toByteArray(shop), 7, Jabp.ts.toByteArray(tx("MyBank", "Move", -15, "Transfer", "Cash")), 7,
				Jabp.ts.toByteArray(tx("Cash", "Move", 15, "Transfer", "MyBank")), -7,
				Jabp.ts.toByteArray(tx("Cash", "Lunch", -5, "Food", null)), 6, so };
		}));
		// Sync JabpLite first asks for its setup, then shows a message that the following OK
		// closes.
		Answers.then("OK", "Directory=" + dir(), "Hours Offset=0");
		Answers.then("OK");
		menu("Sync JabpLite");
		assertFalse(f.exists());
		assertEquals(1, Jabp.jp.syncMode);
		run(() -> {
		assertNull(Jabp.as.getAccount("MySavings"));
		Account c = Jabp.as.getAccount("Cash");
		Account bank = Jabp.as.getAccount("MyBank");
		// Cash: 20 - 9 (Taxi -9; Lunch and Taxi -8 are removed) + 15 (Move) = 26. MyBank: Shop -30
		// plus Move -15 = -45. Food: Taxi 9 + Shop's split 20 = 29. The 4 transactions are Taxi,
		// Shop and the two Moves.
		assertEquals(26, c.current, 0.001);
		assertEquals(-45, bank.current, 0.001);
		assertEquals(29, Jabp.cs.getCategory("Food").current, 0.001);
		assertEquals(10, Jabp.cs.getCategory("None").current, 0.001);
		assertEquals(0, Jabp.cs.getCategory("Transfer").current, 0.001);
		assertEquals(1.25, Jabp.ccys.getCurrency("USD").rate, 0.0001);
		assertEquals(4, Jabp.ts.size());
		TransactionIndex ti = new TransactionIndex(c);
		// The index order of Cash's two transactions is not fixed, so Taxi is picked by its
		// description. Its uniqueID of 8 is the ID its record had in the file.
		Transaction taxi = ti.getTransaction(c, ti.getTransaction(c, 0).description.equals("Taxi") ? 0 : 1);
		assertEquals(-9, taxi.amount, 0.001);
		assertEquals(8, taxi.uniqueID);
		ti = new TransactionIndex(bank);
		Transaction t = ti.getTransaction(bank, ti.getTransaction(bank, 0).description.equals("Shop") ? 0 : 1);
		assertEquals(2, t.ss.size());
		// The one transfer order record gives two orders: "Save <" in Cash for 20 and "Save >" in
		// MyBank for -20, both with an empty reference.
		assertTrue(line(Jabp.sos.getStandingOrder("Save <")).startsWith("S Save <|20.0000||Cash|Transfer|"));
		assertTrue(line(Jabp.sos.getStandingOrder("Save >")).startsWith("S Save >|-20.0000||MyBank|Transfer|"));
		});
	}

	// File>Sync JabpLite: a transaction of an unknown account stops the import; JabpLite.sync is kept for another try
	@Test
	public void syncJabpLiteStopsAtAnUnknownAccount() throws IOException {
		// The category record comes before the transaction of the unknown account "Nobody". The
		// asserts below show that Fuel is kept while no transaction is stored.
		File f = writeSync(get(() -> new Object[] { 2, Jabp.cs.toByteArray(TransactionStore.category("Fuel")), 7,
				Jabp.ts.toByteArray(tx("Nobody", "Lunch", -5, "Fuel", null)) }));
		Jabp.jp.syncMode = 1;
		Jabp.jp.directory = dir() + "/";
		Answers.then("OK");
		menu("Sync JabpLite");
		assertTrue(f.exists());
		assertEquals("Fuel", get(() -> Jabp.cs.getCategory("Fuel").name));
		assertEquals(0, FileJobsTest.transactions());
	}

	// File>Import/Export JabpLite: JabpLite.dat written, then read back over the file set, gives the same data
	@Test
	public void exportThenImportJabpLiteGivesTheSameData() {
		// Fills every store, with balances set by hand so that dump sees non-zero values, and sets
		// a password that the import must ask for.
		run(() -> {
			Account bank = Jabp.as.getAccount("MyBank");
			bank.open = 100;
			bank.current = bank.today = 46.5;
			bank.reconciled = 96.5;
			bank.description = "High Street";
			Jabp.as.setAccount(bank, false);
			Category food = TransactionStore.category("Food");
			food.current = 23.5;
			Jabp.cs.addCategory2(food);
			Currency usd = new Currency();
			usd.code = "USD";
			usd.description = "Dollar";
			usd.rate = 1.25;
			Jabp.ccys.addCurrency2(usd);
			Investment inv = new Investment();
			inv.name = "Gold";
			inv.description = "Bars";
			inv.currency = "USD";
			inv.holding = 2.5;
			inv.price = 10.25;
			inv.priceDate = new Date(1600000000000L);
			Jabp.is.addInvestment2(inv);
			Regular r = new Regular();
			r.description = "Rent";
			r.amount = "-12.5";
			r.reference = "R1";
			r.category = "Food";
			Jabp.rs.addRegular2(r);
			order("Save >", -20, "MyBank", "Transfer");
			order("Save <", 20, "MySavings", "Transfer");
			order("Gym", -30, "MyBank", "Food");
			store(tx("MyBank", "Coffee", -3.5, "Food", null));
			store(tx("MyBank", "Move", -50, "Transfer", "MySavings"));
			store(tx("MySavings", "Move", 50, "Transfer", "MyBank"));
			Transaction shop = tx("MyBank", "Shop", -30, "Split", null);
			split(shop, -20, "Food");
			split(shop, -10, "None");
			store(shop);
			Jabp.password = "pw";
		});
		String before = get(SyncJobsTest::dump);
		// Export asks for the directory and the hours offset. Import asks for Overwrite with the
		// directory, the same hours and the password.
		Answers.then("Export");
		Answers.then("OK", "Directory=" + dir());
		Answers.then("OK", "Hours=3");
		menu("Import/Export JabpLite");
		assertTrue(new File(dir(), "JabpLite.dat").exists());
		Answers.then("Import");
		Answers.then("Overwrite", "Directory=" + dir());
		Answers.then("OK", "Hours=3");
		Answers.then("OK", "Password=pw");
		menu("Import/Export JabpLite");
		// Equal dumps show that the export and import keep every field (to four decimals) of every
		// record.
		assertEquals(before, get(SyncJobsTest::dump));
		assertEquals(4, FileJobsTest.transactions());
		assertEquals("pw", Jabp.password);
	}

	// The JabpLite records: each store's toByteArray is read back by its xFromByteArray, with an hours offset
	@Test
	public void byteArrayPairsReadWhatTheyWrite() {
		run(() -> {
			// Five hours in milliseconds is applied when writing and when reading, so dates come
			// back equal. Three and four decimal places hold the holding 2.125 and the price
			// 10.1234 exactly.
			Jabp.fm.hoursOffset = 5 * 3600000L;
			Jabp.jp.holdingDecimalPlacesJabpLite = 3;
			Jabp.jp.priceDecimalPlacesJabpLite = 4;
			Jabp.cs.addCategory2(TransactionStore.category("Food"));
			Account a = Jabp.as.getAccount("MyBank");
			a.open = 1.5;
			a.current = -2.25;
			a.reconciled = 3;
			assertEquals(line(a), line(Jabp.as.accountFromByteArray(Jabp.as.toByteArray(a))));
			Category c = Jabp.cs.getCategory("Food");
			c.current = 7.75;
			assertEquals(line(c), line(Jabp.cs.categoryFromByteArray(Jabp.cs.toByteArray(c))));
			Currency y = new Currency();
			y.code = "USD";
			y.description = "Dollar";
			y.rate = 1.23456;
			assertEquals(line(y), line(Jabp.ccys.currencyFromByteArray(Jabp.ccys.toByteArray(y))));
			// A rate of 1 reads back with the code GBP, the home currency JabpCase sets up.
			y.rate = 1;
			assertEquals("GBP", Jabp.ccys.currencyFromByteArray(Jabp.ccys.toByteArray(y)).code);
			Investment i = new Investment();
			i.name = "Gold";
			i.holding = 2.125;
			i.price = 10.1234;
			i.priceDate = new Date(1600000000000L);
			assertEquals(line(i), line(Jabp.is.investmentFromByteArray(Jabp.is.toByteArray(i))));
			Regular r = new Regular();
			r.description = "Rent";
			r.amount = "-12.5";
			r.category = "Transfer";
			assertEquals(line(r), line(Jabp.rs.regularFromByteArray(Jabp.rs.toByteArray(r))));
			StandingOrder o = new StandingOrder();
			o.name = "Save";
			o.amount = 20;
			o.account = a;
			o.category = c;
			// The transfer fields are cleared after writing, so the asserts below show that
			// reading the bytes sets them again.
			Jabp.sos.transferFlag = true;
			Jabp.sos.transferAccount = "MySavings";
			byte[] b = Jabp.sos.toByteArray(o);
			Jabp.sos.transferFlag = false;
			assertEquals(line(o), line(Jabp.sos.standingOrderFromByteArray(b)));
			assertTrue(Jabp.sos.transferFlag);
			assertEquals("MySavings", Jabp.sos.transferAccount);
			Transaction t = tx("MyBank", "Shop", -30, "Split", null);
			split(t, -20, "Food");
			split(t, -10, "Transfer").transferAccount = TransactionStore.account("MySavings");
			t.reconciled = true;
			Transaction t2 = Jabp.ts.transactionFromByteArray(Jabp.ts.toByteArray(t));
			assertEquals(line(t), line(t2));
			assertEquals("MySavings", t2.ss.getSplit(1).transferAccount.name);
			t = tx("MyBank", "Move", -50, "Transfer", "MySavings");
			assertEquals(line(t), line(Jabp.ts.transactionFromByteArray(Jabp.ts.toByteArray(t))));
			// The values are changed after preferencesToByteArray, so the asserts show that
			// preferencesFromByteArray restored each one.
			Jabp.password = "pw";
			Jabp.jp.dateType = 3;
			byte[] p = Jabp.fm.preferencesToByteArray();
			Jabp.password = "";
			Jabp.jp.dateType = 0;
			Jabp.jp.holdingDecimalPlacesJabpLite = 0;
			Jabp.fm.preferencesFromByteArray(p);
			assertEquals("pw", Jabp.password);
			assertEquals(3, Jabp.jp.dateType);
			assertEquals(3, Jabp.jp.holdingDecimalPlacesJabpLite);
			assertEquals(4, Jabp.jp.priceDecimalPlacesJabpLite);
		});
	}
}
