package Jabp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Label;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class FileJobsTest extends JabpCase {

	/**
	 * Answers the next native FileDialog as a choice of file f: sets its directory and file, then
	 * hides it (getFile() keeps the value set). The answers of the dialogs after it are queued only
	 * then, since Answers would take the FileDialog for one of its own.
	 */
	static void file(File f, String[]... then) {
		Thread t = new Thread(() -> {
			FileDialog fd = null;
			while (fd == null) {
				Answers.sleep(20);
				for (Window w : Window.getWindows())
					if (w instanceof FileDialog && w.isShowing() && !Answers.answered.contains(w))
						fd = (FileDialog) w;
			}
			Answers.answered.add(fd);
			Answers.sleep(300);
			for (String[] a : then)
				Answers.then(a[0], Arrays.copyOfRange(a, 1, a.length));
			fd.setDirectory(f.getParent() + "/");
			fd.setFile(f.getName());
			fd.setVisible(false);
		});
		t.setDaemon(true);
		t.start();
	}

	static String[] a(String... s) {
		return s;
	}

	/** True when the last dialog answered shows a label containing s. */
	static boolean shown(String s) {
		List<Component> all = new ArrayList<Component>();
		Answers.flatten(Answers.answered.get(Answers.answered.size() - 1), all);
		for (Component c : all)
			if (c instanceof Label && ((Label) c).getText().contains(s))
				return true;
		return false;
	}

	static File write(File f, String text) throws IOException {
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f;
	}

	static final String QIF = "!Type:Bank\nD01/01/20\nT100.00\nCX\nPOpening Balance\nL[MyBank]\n^\n"
			+ "D05/03/20\nT-25.50\nPGrocer\nLFood\n^\nD10/04/20\nT1,000.00\nPSalary\nLWages\nCX\n^\n"
			+ "D15/05/20\nT-200.00\nPTo savings\nL[MySavings]\n^\n"
			+ "D20/06/20\nT-60.00\nPShop\nSFood\nEVeg\n$-40.00\nSHousehold\nESoap\n$-20.00\n^\n";

	/** File>Import QIF of f (dates dd/mm/yy) into account, with its opening balance. */
	static void importQif(File f, String account) {
		Answers.then("OK", "From date=01/01/2000", "To date=31/12/2099");
		Answers.then("OK", "Account=" + account, "Include open bal=Yes", "Date type=dd/mm/yy");
		file(f);
		menu("Import QIF");
	}

	void importQif() throws IOException {
		importQif(write(new File(tmp.getRoot(), "in.qif"), QIF), "MyBank");
	}

	/** Asserts open, current, today and reconciled of account, read on the event thread. */
	static void balances(String account, double open, double current, double today, double reconciled) {
		Account a = AccountJobsTest.account(account);
		assertEquals(open, a.open, 0.001);
		assertEquals(current, a.current, 0.001);
		assertEquals(today, a.today, 0.001);
		assertEquals(reconciled, a.reconciled, 0.001);
	}

	static double cat(String name) {
		return category(name).current;
	}

	static Category category(String name) {
		return get(() -> Jabp.cs.getCategory(name));
	}

	static int transactions() {
		return get(() -> Jabp.ts.size());
	}

	File set(String name, String suffix) {
		return new File(base.getParentFile(), name + suffix);
	}

	@Test // File>Import QIF: opening balance, amounts, reconciled, categories, splits and transfers
	public void importQifSetsBalances() throws IOException {
		importQif();
		balances("MyBank", 100, 814.5, 814.5, 1100);
		assertEquals(4, transactions());
		assertEquals(65.5, cat("Food"), 0.001);
		assertEquals(20, cat("Household"), 0.001);
		assertEquals(-1000, cat("Wages"), 0.001);
		assertEquals(200, cat("Transfer"), 0.001);
		balances("MySavings", 0, 0, 0, 0);
	}

	@Test // File>Export QIF and CSV: the QIF imports back to the same balances
	public void exportQifReimportsAndCsvListsRows() throws IOException {
		importQif();
		File out = set("out", "");
		for (String type : new String[] { "QIF", "CSV" }) {
			Answers.then("OK", "From date=01/01/2000", "To date=31/12/2099");
			Answers.then("OK", "Name=out");
			file(out, a("OK", "Account=MyBank", "File type=" + type, "Include open bal=Yes", "Date type=dd/mm/yyyy"));
			menu("Export QIF");
		}
		List<String> csv = Files.readAllLines(set("out", ".csv").toPath());
		assertEquals(6, csv.size());
		assertEquals("05/03/2020,\"\",\"Grocer\",\"Food\",-25.50,", csv.get(2));
		importQif(set("out", ".qif"), "MyCreditCard");
		balances("MyCreditCard", 100, 814.5, 814.5, 1100);
		assertEquals(131, cat("Food"), 0.001);
		assertEquals(8, transactions());
	}

	@Test // File>Split Files: old entries go to the archive; both sets keep current/today/reconciled
	public void splitFilesKeepsBalances() throws IOException {
		importQif();
		Answers.then("OK");
		Answers.then("OK", "Date=01/05/2020");
		Answers.then("OK", "Name=Old");
		file(set("Old", ""));
		menu("Split Files");
		balances("MyBank", 1074.5, 814.5, 814.5, 1100);
		assertEquals(2, transactions());
		assertEquals(65.5, cat("Food"), 0.001);
		assertEquals(25.5, category("Food").open, 0.001);
		assertTrue(set("Old", "_IntegrityCheck.jabp").exists());
		file(set("Old", "_AccountFile.jabp"));
		menu("Open");
		assertEquals(set("Old", ""), Jabp.jabpFile);
		balances("MyBank", 100, 1074.5, 1074.5, 1100);
		assertEquals(2, transactions());
		assertEquals(25.5, cat("Food"), 0.001);
		assertEquals(-1000, cat("Wages"), 0.001);
	}

	@Test // File>New makes an empty set (old one closed); File>Open goes back to the old one
	public void newThenOpenSwitchFileSets() throws IOException {
		importQif();
		Answers.then("OK", "Name=Other");
		file(set("Other", ""), a("OK", "Code=EUR", "Description=Euro"));
		menu("New");
		assertEquals(set("Other", ""), Jabp.jabpFile);
		assertTrue(set("Other", "_AccountFile.jabp").exists());
		assertTrue(set("T", "_IntegrityCheck.jabp").exists());
		assertEquals("EUR", Jabp.homeCurrency.code);
		assertEquals(0, transactions());
		balances("MyBank", 0, 0, 0, 0);
		file(set("T", "_TransactionFile.jabp"));
		menu("Open");
		assertEquals(base, Jabp.jabpFile);
		assertFalse(set("T", "_IntegrityCheck.jabp").exists());
		assertTrue(set("Other", "_IntegrityCheck.jabp").exists());
		assertEquals("GBP", Jabp.homeCurrency.code);
		balances("MyBank", 100, 814.5, 814.5, 1100);
	}

	@Test // Tools>Preferences: machine type UIQ3 adds File>Open(UIQ3), which opens a set from its folder list
	public void preferencesUiq3OpensThroughOpenUiq3() throws IOException {
		Answers.then("OK", "Machine Type=UIQ3", "Font Size=14");
		menu("Preferences");
		assertEquals("Open(UIQ3)", Jabp.fm.file.getItem(2).getLabel());
		JabpProperties saved = new JabpProperties();
		assertEquals("UIQ3", saved.machineType);
		assertEquals(14, saved.fontSize);
		importQif();
		Answers.then("Refresh", "Dir=" + base.getParent());
		Answers.then("OK", "Files=T_CategoryFile.jabp");
		menu("Open(UIQ3)");
		assertEquals(base, Jabp.jabpFile);
		assertEquals(base.getParent() + "/", Jabp.jp.UIQDirectory);
		assertFalse(set("T", "_IntegrityCheck.jabp").exists());
		balances("MyBank", 100, 814.5, 814.5, 1100);
		Answers.then("OK", "Machine Type=PC");
		menu("Preferences");
		assertEquals("Import QIF", Jabp.fm.file.getItem(2).getLabel());
	}

	@Test // Tools>Compress drops deleted records and keeps the rest and the balances
	public void compressReclaimsDeletedTransactions() throws IOException {
		importQif();
		run(() -> {
			Account a = Jabp.as.getAccount("MyBank");
			a.ti = new TransactionIndex(a);
			Transaction t = a.ti.getTransaction(a, 0);
			a.ti.deleteTransaction(0);
			a.ti.updateIndexFile(a);
			a.subtractTransactionFromBalance(t, true);
			Jabp.as.setAccount(a, false);
			Jabp.jp.reclaimSpace += Jabp.ts.calculateTransactionLength(t);
		});
		long before = get(() -> Jabp.ts.af.length());
		int reclaim = Jabp.jp.reclaimSpace;
		menu("Compress");
		assertEquals(before - reclaim, (long) get(() -> Jabp.ts.af.length()));
		assertEquals(0, Jabp.jp.reclaimSpace);
		assertEquals(3, transactions());
		balances("MyBank", 100, 840, 840, 1100);
		run(() -> {
			Account a = Jabp.as.getAccount("MyBank");
			a.ti = new TransactionIndex(a);
			assertEquals("Shop", a.ti.getTransaction(a, 2).description);
			assertEquals(2, a.ti.getTransaction(a, 2).ss.size());
		});
		// A temporary file that cannot be made leaves the accounts as they were
		assertTrue(new File(set("T", "_AccountTemp.jabp"), "x").mkdirs());
		menu("Compress");
		balances("MyBank", 100, 840, 840, 1100);
	}

	@Test // Tools>Regenerate rebuilds account and category balances from the transactions
	public void regenerateRepairsBalances() throws IOException {
		importQif();
		run(() -> {
			Account a = Jabp.as.getAccount("MyBank");
			a.current = a.today = a.reconciled = 5;
			Jabp.as.setAccount(a, false);
			Category c = Jabp.cs.getCategory("Food");
			c.current = 1;
			Jabp.cs.setCategory(c, false);
		});
		Answers.then("Cancel");
		menu("Regenerate");
		balances("MyBank", 100, 5, 5, 5);
		Answers.then("OK");
		menu("Regenerate");
		balances("MyBank", 100, 814.5, 814.5, 1100);
		assertEquals(65.5, cat("Food"), 0.001);
		assertEquals(0, cat("Split"), 0.001);
	}

	@Test // Tools>Password: asks the old one first; Cancel keeps it; matching entries set it
	public void passwordIsSetAndCancelKeepsIt() {
		Answers.then("OK", "New Password=pw", "Type Again=pw");
		menu("Password");
		assertEquals("pw", Jabp.password);
		Answers.then("OK", "Password=pw");
		Answers.then("OK", "New Password=a", "Type Again=b");
		Answers.then("Cancel");
		menu("Password");
		assertEquals("pw", Jabp.password);
		Answers.then("OK", "Password=bad");
		Answers.then("OK", "Password=bad");
		Answers.then("OK", "Password=bad");
		menu("Password");
		assertEquals("pw", Jabp.password);
	}

	@Test // Tools>Information, Help and About show the file set, the topic and the version
	public void informationHelpAndAbout() throws IOException {
		importQif();
		Answers.then("OK");
		menu("Information");
		assertTrue(shown("File: " + base.getAbsolutePath()));
		assertTrue(shown("4 transactions"));
		assertTrue(shown("6 categories"));
		Answers.then("OK", "Topic=File>Split Files");
		menu("Help");
		assertTrue(Jabp.fm.hv.ta.getText().contains("current, today and reconciled balances should be the same"));
		Answers.then("OK");
		menu("About");
		assertTrue(shown("Jabp version " + Jabp.version));
	}
}
