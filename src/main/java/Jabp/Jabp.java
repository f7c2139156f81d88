package Jabp;

import java.awt.EventQueue;
import java.awt.MenuItem;
import java.io.File;
import java.util.Date;

/**
 * The main class: holds the stores, the frame, the home currency, the file set and the password.
 */
class Jabp {
	static JabpProperties jp;
	static AccountStore as;
	static CategoryStore cs;
	static TransactionStore ts;
	static StandingOrderStore sos;
	static InvestmentStore is;
	static CurrencyStore ccys;
	static RegularStore rs;
	static FrameManager fm;
	// Filled by CurrencyStore.openCurrencyFiles, which sets the code of an existing file set here.
	static Currency homeCurrency = new Currency();
	static File jabpFile;
	static String password = "";
	static String version = "1.0";
	// False while a SplitView shows splits that do not add up to their transaction.
	static boolean balancedSplitFlag = true;

	/**
	 * Opens the last-used file set, or on first run (or when its files are gone) asks for the name of
	 * a new one; CurrencyStore then asks for its home currency.
	 */
	public static void main(String[] args) {
		// On the event thread, like every menu command: a view painting meanwhile (AccountView
		// resets fm.av.selected when painted) cannot race with the start-up.
		EventQueue.invokeLater(Jabp::start);
	}

	static void start() {
		jp = new JabpProperties();
		fm = new FrameManager("Jabp");
		setOpenUIQ3();
		// The sync hours offset chosen in File>Sync JabpLite setup (in milliseconds, as setUpSync sets it).
		fm.hoursOffset = jp.hoursOffset * 3600000L;
		fm.openSyncFile();
		if (!jp.jabpFile.equals("") && new File(jp.jabpFile + "_AccountFile.jabp").exists()) {
			openExistingFile(new File(jp.jabpFile));
			return;
		}
		File f = fm.getNewFileName("New Jabp file", "Enter new filename", "eg. MyJabp");
		if (f == null) {
			System.exit(0);
		}
		// The base name is the file name up to its first "." or "_".
		String name = f.getName();
		int ix = name.indexOf(".");
		if (ix > 0) {
			name = name.substring(0, ix);
		}
		ix = name.indexOf("_");
		if (ix > 0) {
			name = name.substring(0, ix);
		}
		setJabpFiles(new File(f.getParentFile(), name), true, true);
		fm.setAccountView();
	}

	/**
	 * Opens (creating any missing file) every store of the file set f and makes it the last-used
	 * file set. showProgress shows a message while the files open; ask lets CurrencyStore ask for
	 * the home currency when the set has no currency file (otherwise the current one is kept).
	 */
	static void setJabpFiles(File f, boolean showProgress, boolean ask) {
		UntimedMessage um = null;
		if (showProgress) {
			um = new UntimedMessage("Opening files...");
		}
		jabpFile = f;
		// Currencies first: a new Account takes the home currency's code.
		ccys = new CurrencyStore(f);
		ccys.openCurrencyFiles(f, ask);
		as = new AccountStore(f);
		cs = new CategoryStore(f);
		ts = new TransactionStore(f);
		sos = new StandingOrderStore(f);
		is = new InvestmentStore(f);
		rs = new RegularStore(f);
		if (showProgress) {
			um.removeMessage();
		}
		jp.jabpFile = f.getAbsolutePath();
		jp.saveJabpProperties();
	}

	/**
	 * Opens the existing file set f: three wrong passwords end the program. A missing
	 * IntegrityCheck file means the last run did not close properly, so the indexes are rebuilt;
	 * an existing one is deleted until closeFiles makes it again. Then due standing orders are
	 * offered and the account view (or, with Quick Entry, the last-used account) is shown.
	 */
	static void openExistingFile(File f) {
		setJabpFiles(f, true, true);
		if (!fm.checkPassword()) {
			System.exit(0);
		}
		File check = new File(f.getAbsolutePath() + "_IntegrityCheck.jabp");
		if (check.exists()) {
			check.delete();
		} else {
			DialogManager dm = new DialogManager("Jabp message");
			dm.addText2("Jabp did not close properly");
			dm.addText2("The index files will be rebuilt");
			dm.addButton("OK");
			dm.centerShow();
			dm.dispose();
			fm.reIndex();
		}
		// Transactions dated after the last run may have come due since.
		as.updateTodayBalances();
		sos.processStandingOrders(new Date(), true);
		if (jp.quickEntry == 1) {
			fm.setTransactionView(jp.lastUsedAccount);
		} else {
			fm.setAccountView();
		}
	}

	/**
	 * The File menu has "Open(UIQ3)" after "Open" only while the machine type is UIQ3.
	 */
	static void setOpenUIQ3() {
		boolean uiq3 = jp.machineType.equals("UIQ3");
		if (uiq3 && fm.miOpenUIQ3 == null) {
			fm.miOpenUIQ3 = new MenuItem("Open(UIQ3)");
			fm.miOpenUIQ3.addActionListener(fm);
			fm.file.insert(fm.miOpenUIQ3, 2);
		} else if (!uiq3 && fm.miOpenUIQ3 != null) {
			fm.file.remove(fm.miOpenUIQ3);
			fm.miOpenUIQ3 = null;
		}
	}
}
