package Jabp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class StartJobsTest extends JabpCase {

	/** File>Close, the window going with the exit: every file saved, the IntegrityCheck file made. */
	static void close() {
		run(() -> {
			Jabp.fm.closeFiles();
			Jabp.fm.dispose();
		});
	}

	/** A later run of the program: main's start opens the last-used file set. */
	static void start() {
		run(Jabp::start);
	}

	static String day(int n, String format) {
		return new SimpleDateFormat(format).format(new Date(System.currentTimeMillis() + n * 86400000L));
	}

	File file(String suffix) {
		return new File(base + suffix);
	}

	@Test(timeout = 60000) // File>Close then start: the set reopens as it was, without a rebuild
	public void closeThenStartReopens() throws IOException {
		FileJobsTest.importQif(FileJobsTest.write(file(".qif"), FileJobsTest.QIF), "MyBank");
		close();
		assertTrue(file("_IntegrityCheck.jabp").exists());
		start();
		assertFalse(file("_IntegrityCheck.jabp").exists());
		assertEquals(base.getAbsolutePath(), Jabp.jabpFile.getAbsolutePath());
		assertTrue(Jabp.fm.av.isVisible());
		FileJobsTest.balances("MyBank", 100, 814.5, 814.5, 1100);
		assertEquals(4, FileJobsTest.transactions());
	}

	@Test(timeout = 60000) // Start after a crash (no IntegrityCheck file): message, indexes rebuilt
	public void missingIntegrityCheckRebuildsIndexes() throws IOException {
		FileJobsTest.importQif(FileJobsTest.write(file(".qif"), FileJobsTest.QIF), "MyBank");
		close();
		file("_IntegrityCheck.jabp").delete();
		file("_TransactionIndex.jabp").delete();
		file("_AccountIndex.jabp").delete();
		Answers.then("OK");
		start();
		assertTrue(FileJobsTest.shown("Jabp did not close properly"));
		assertEquals(3, (int) get(() -> Jabp.as.size()));
		assertEquals(4, FileJobsTest.transactions());
		run(() -> {
			Account a = Jabp.as.getAccount("MyBank");
			a.ti = new TransactionIndex(a);
			assertEquals("Grocer", a.ti.getTransaction(a, 0).description);
			assertEquals("Shop", a.ti.getTransaction(a, 3).description);
		});
		FileJobsTest.balances("MyBank", 100, 814.5, 814.5, 1100);
	}

	@Test(timeout = 60000) // Start with a due standing order: Defer leaves it, Process makes its transaction
	public void dueStandingOrdersDeferOrProcess() {
		menu("Standing Orders");
		Answers.then("OK", "Name=Rent", "Amount=50", "Processing Date=" + day(-3, "dd/MM/yyyy"), "Period=Yearly");
		run(() -> Jabp.fm.sov.processEvent("New"));
		close();
		Answers.then("Defer");
		start();
		assertTrue(FileJobsTest.shown("Standing orders are due"));
		assertEquals(0, FileJobsTest.transactions());
		close();
		Answers.then("Process");
		start();
		assertEquals(1, FileJobsTest.transactions());
		FileJobsTest.balances("MyBank", 0, -50, -50, 0);
		assertEquals(day(362, "dd/MM/yyyy"), StandingOrderJobsTest.fmt(StandingOrderJobsTest.so("Rent").processingDate));
	}

	@Test(timeout = 60000) // Quick Entry: start opens the New transaction dialog of the last-used account
	public void quickEntryOpensLastUsedAccount() throws InterruptedException {
		Answers.then("OK", "Quick Entry=Yes");
		menu("Preferences");
		Answers.then("OK", "Account=MySavings");
		menu("Go to");
		close();
		Answers.then("OK", "Description=Cash", "Amount=5");
		start();
		Answers.thread.join();
		run(() -> {
		});
		assertEquals("Jabp: Transactions for MySavings", Jabp.fm.getTitle());
		FileJobsTest.balances("MySavings", 0, -5, -5, 0);
	}

	@Test(timeout = 60000) // Start brings today balances up to date: transactions come due as days pass
	public void startUpdatesTodayBalances() throws IOException {
		String qif = "!Type:Bank\nD" + day(-3, "dd/MM/yy") + "\nT-10.00\nPPast\n^\nD" + day(3, "dd/MM/yy")
				+ "\nT-7.00\nPFuture\n^\n";
		FileJobsTest.importQif(FileJobsTest.write(file(".qif"), qif), "MyBank");
		FileJobsTest.balances("MyBank", 0, -17, -10, 0);
		run(() -> {
			Account a = Jabp.as.getAccount("MyBank");
			a.today = 0;
			Jabp.as.setAccount(a, false);
		});
		close();
		start();
		FileJobsTest.balances("MyBank", 0, -17, -10, 0);
	}

	@Test(timeout = 60000) // Start of a set with a password: asked (three tries) before it opens
	public void passwordAskedAtStart() {
		Answers.then("OK", "New Password=pw", "Type Again=pw");
		menu("Password");
		close();
		Answers.then("OK", "Password=bad");
		Answers.then("OK", "Password=pw");
		start();
		assertEquals("pw", Jabp.password);
		assertTrue(Jabp.fm.av.isVisible());
	}
}
