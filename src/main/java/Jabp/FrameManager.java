/*
 * Runs the main Jabp window: it builds the File, View and Tools menus, dispatches each menu
 * command by its label text, and swaps the view shown in the frame's "Center" among cached and
 * freshly built views. It also drives whole-file operations on the stores reached through Jabp,
 * such as Jabp.as, Jabp.cs, Jabp.ts and Jabp.sos: new, open, close, compress, split, regenerate
 * and re-index. Data moves to and from JabpLite two ways: exportJabpLite and importJabpLite write
 * and read a full JabpLite.dat dump of count- and length-prefixed records, while writeSyncRecord
 * appends change records to Jabp.sync and syncJabpLite replays JabpLite.sync. After the operations
 * that reopen or rewrite the stores, the view fields are set to null so the next set...View call
 * rebuilds them from fresh data.
 */
package Jabp;

import java.awt.Choice;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Vector;

/**
 * One Frame serves as the WindowListener for its own close event and as the ActionListener for
 * every menu item built in createMenu, so all user commands enter through actionPerformed.
 */
class FrameManager extends Frame implements WindowListener, ActionListener {

	/**
	 * Screen size capped at 640x480 by getScreenSize; getPreferredSize returns it, so every pack()
	 * sizes the frame to it, and setTransactionView uses its width to choose a long or short
	 * title.
	 */
	static Dimension screenSize;

	double futureOrders;
	double futureTransactions;

	/**
	 * Views cached between visits: av, cv, sov, iv and ccv are built only when null and reused
	 * otherwise, and callers set them to null to force a rebuild. fbv, nwv, tev, gv, hv and fv are
	 * built anew on every visit; tv here is only ever set to null, the live transaction view being
	 * held on the selected account instead.
	 */
	AccountView av;
	CategoryView cv;
	StandingOrderView sov;
	InvestmentView iv;
	TransactionView tv;
	CurrencyView ccv;
	FutureBalanceView fbv;
	NetWorthView nwv;
	TopExpensesView tev;
	FindView fv;
	GraphView gv;
	HelpView hv;
	/**
	 * tm holds the latest TimedMessage and um the UntimedMessage used for progress during imports
	 * and exports; each progress step removes the old um before assigning a new one.
	 */
	TimedMessage tm;
	UntimedMessage um;

	/**
	 * Input stream shared by the receive helpers and by importJabpLite; syncJabpLite and
	 * importJabpLite each open it on their own file before reading.
	 */
	DataInputStream dis;
	/**
	 * Output stream that exportJabpLite opens on JabpLite.tmp.
	 */
	DataOutputStream dos;
	/**
	 * Jabp.sync, opened for appending by openSyncFile and written by writeSyncRecord and the snd
	 * helpers; closeFiles closes it, and openSyncFile closes any earlier one before reopening.
	 */
	RandomAccessFile raf;
	Account account;
	Transaction t;
	Font font;

	//Hours offset in milliseconds
	long hoursOffset;

	Menu file;
	MenuItem miOpenUIQ3;
	/**
	 * Date shared with the date dialogs: getSplitDate keeps its last good date here, and
	 * askForDate leaves its parsed date here for calculateFuture to hand to FutureBalanceView.
	 */
	Date date;
	/**
	 * Path of Jabp.sync, set by openSyncFile from Jabp.jp.directory.
	 */
	File syncFile;

	/**
	 * Set by any receive helper whose read throws an IOException, EOFException included, and
	 * cleared by syncJabpLite before its read loop; callers test it after each read rather than
	 * trusting the returned value.
	 */
	boolean eofflag;

	/**
	 * The screen size is fetched before setSize uses it, and the font field is set before
	 * createMenu because createMenu applies it to the menu bar; show() comes last, once the menu
	 * is in place.
	 */
	FrameManager(String title) {
		super(title);
		setResizable(false);
		getScreenSize();
		setSize(screenSize);

		//Create font
		font = new Font("dialog", Font.PLAIN, 12);
		setFont(font);
		addWindowListener(this);

		createMenu();

		show();
	}

	/**
	 * actionPerformed dispatches by comparing label strings, so each label built here must match
	 * its string there exactly; renaming an item means changing both places. Each item also gets a
	 * MenuShortcut on its letter key.
	 */
	void createMenu() {

		MenuBar mb = new MenuBar();
		mb.setFont(font);
		setMenuBar(mb);

		//File menu
		file = new Menu("File");
		MenuItem miNew = new MenuItem("New", new MenuShortcut(KeyEvent.VK_N));
		MenuItem miOpen = new MenuItem("Open", new MenuShortcut(KeyEvent.VK_O));
		MenuItem miImport = new MenuItem("Import QIF",
				new MenuShortcut(KeyEvent.VK_I));
		MenuItem miExport = new MenuItem("Export QIF",
				new MenuShortcut(KeyEvent.VK_X));
		MenuItem miSplit = new MenuItem("Split Files",
				new MenuShortcut(KeyEvent.VK_Z));
		MenuItem miSync = new MenuItem("Sync JabpLite",
				new MenuShortcut(KeyEvent.VK_U));
		MenuItem miImportExport = new MenuItem("Import/Export JabpLite",
				new MenuShortcut(KeyEvent.VK_D));
		MenuItem miClose = new MenuItem("Close",
				new MenuShortcut(KeyEvent.VK_E));
		miNew.addActionListener(this);
		miOpen.addActionListener(this);
		miImport.addActionListener(this);
		miExport.addActionListener(this);
		miSplit.addActionListener(this);
		miSync.addActionListener(this);
		miImportExport.addActionListener(this);
		miClose.addActionListener(this);

		file.add(miNew);
		file.add(miOpen);
		file.add(miImport);
		file.add(miExport);
		file.add(miSplit);
		file.add(miSync);
		file.add(miImportExport);
		file.add(miClose);
		mb.add(file);

		//View menu
		Menu viewMenu = new Menu("View");
		MenuItem miAccounts = new MenuItem("Accounts",
				new MenuShortcut(KeyEvent.VK_A));
		MenuItem miCategories = new MenuItem("Categories",
				new MenuShortcut(KeyEvent.VK_C));
		MenuItem miStandingOrders = new MenuItem("Standing Orders",
				new MenuShortcut(KeyEvent.VK_S));
		MenuItem miInvestments = new MenuItem("Investments",
				new MenuShortcut(KeyEvent.VK_V));
		MenuItem miTransactions = new MenuItem("Transactions",
				new MenuShortcut(KeyEvent.VK_T));
		MenuItem miCurrencies = new MenuItem("Currencies",
				new MenuShortcut(KeyEvent.VK_L));
		MenuItem miGraphs = new MenuItem("Graphs",
				new MenuShortcut(KeyEvent.VK_J));
		MenuItem miFind = new MenuItem("Find", new MenuShortcut(KeyEvent.VK_F));
		MenuItem miGoto = new MenuItem("Go to",
				new MenuShortcut(KeyEvent.VK_G));
		miAccounts.addActionListener(this);
		miCategories.addActionListener(this);
		miStandingOrders.addActionListener(this);
		miInvestments.addActionListener(this);
		miTransactions.addActionListener(this);
		miCurrencies.addActionListener(this);
		miGraphs.addActionListener(this);
		miFind.addActionListener(this);
		miGoto.addActionListener(this);
		viewMenu.add(miAccounts);
		viewMenu.add(miCategories);
		viewMenu.add(miStandingOrders);
		viewMenu.add(miInvestments);
		viewMenu.add(miTransactions);
		viewMenu.add(miCurrencies);
		viewMenu.add(miGraphs);
		viewMenu.add(miFind);
		viewMenu.add(miGoto);
		mb.add(viewMenu);

		//Tools menu
		Menu toolsMenu = new Menu("Tools");
		MenuItem miPreferences = new MenuItem("Preferences",
				new MenuShortcut(KeyEvent.VK_Q));
		MenuItem miCompress = new MenuItem("Compress",
				new MenuShortcut(KeyEvent.VK_K));
		MenuItem miRegenerate = new MenuItem("Regenerate",
				new MenuShortcut(KeyEvent.VK_R));
		MenuItem miPassword = new MenuItem("Password",
				new MenuShortcut(KeyEvent.VK_P));
		MenuItem miFuture = new MenuItem("Future Balance",
				new MenuShortcut(KeyEvent.VK_B));
		MenuItem miNetWorth = new MenuItem("Net Worth",
				new MenuShortcut(KeyEvent.VK_W));
		MenuItem miInformation = new MenuItem("Information",
				new MenuShortcut(KeyEvent.VK_M));
		MenuItem miHelp = new MenuItem("Help", new MenuShortcut(KeyEvent.VK_H));
		MenuItem miAbout = new MenuItem("About",
				new MenuShortcut(KeyEvent.VK_Y));
		miPreferences.addActionListener(this);
		miCompress.addActionListener(this);
		miRegenerate.addActionListener(this);
		miPassword.addActionListener(this);
		miFuture.addActionListener(this);
		miInformation.addActionListener(this);
		miNetWorth.addActionListener(this);
		miHelp.addActionListener(this);
		miAbout.addActionListener(this);
		toolsMenu.add(miPreferences);
		toolsMenu.add(miCompress);
		toolsMenu.add(miRegenerate);
		toolsMenu.add(miPassword);
		toolsMenu.add(miFuture);
		toolsMenu.add(miNetWorth);
		toolsMenu.add(miInformation);
		toolsMenu.add(miHelp);
		toolsMenu.add(miAbout);
		mb.add(toolsMenu);
	}

	/**
	 * While Jabp.balancedSplitFlag is false a reminder is shown, and if the most recently added
	 * component is a SplitView, recognised by its toString text, it is brought back and the
	 * command is dropped; otherwise the command still runs. The label tests below are independent
	 * ifs, but only one can match because the labels differ.
	 */
	public void actionPerformed(ActionEvent ae) {

		if (!Jabp.balancedSplitFlag) {
			tm = new TimedMessage("Check splits, then select Close");

			//If SplitView visible, show it
			Component c = getComponent(getComponentCount() - 1);
			if (c.toString().indexOf("SplitView") > -1) {
				c.setVisible(true);
				c.requestFocus();
				return;
			}
		}

		// The cast relies on the event source being a MenuItem, as every listener registration in
		// createMenu is.
		MenuItem menuItem = (MenuItem) ae.getSource();
		if (menuItem.getLabel().equals("New")) {
			newFiles(true, true);
		}
		if (menuItem.getLabel().equals("Open")) {
			openFiles(false);
		}
		// Opens the hand-built directory browser of getUIQFile with choice false, so a valid pick
		// replaces the open file.
		if (menuItem.getLabel().equals("Open(UIQ3)")) {
			getUIQFile(false);
		}
		if (menuItem.getLabel().equals("Import QIF")) {
			// Both date fields start at the current date; setImportFile re-enters itself when a
			// chooser button is used.
			setImportFile(new Date(), new Date());
		}
		if (menuItem.getLabel().equals("Export QIF")) {
			setExportFile(new Date(), new Date());
		}
		if (menuItem.getLabel().equals("Split Files")) {
			splitFiles();
		}
		if (menuItem.getLabel().equals("Sync JabpLite")) {
			syncJabpLite();
		}
		if (menuItem.getLabel().equals("Import/Export JabpLite")) {
			importExportJabpLite();
		}
		// closeFiles saves the stores, properties and integrity check file before the process
		// exits; windowClosing takes the same path.
		if (menuItem.getLabel().equals("Close")) {
			closeFiles();
			System.exit(0);
		}
		if (menuItem.getLabel().equals("Accounts")) {
			setAccountView();
		}
		if (menuItem.getLabel().equals("Categories")) {
			setCategoryView();
		}
		if (menuItem.getLabel().equals("Standing Orders")) {
			setStandingOrderView();
		}
		if (menuItem.getLabel().equals("Investments")) {
			setInvestmentView();
		}
		if (menuItem.getLabel().equals("Transactions")) {
			setTransactionView(false);
		}
		if (menuItem.getLabel().equals("Currencies")) {
			setCurrencyView();
		}
		if (menuItem.getLabel().equals("Graphs")) {
			setGraphView();
		}
		if (menuItem.getLabel().equals("Find")) {
			setFindView(null);
		}
		if (menuItem.getLabel().equals("Go to")) {
			goToChosenAccount();
		}
		if (menuItem.getLabel().equals("Preferences")) {
			setPreferences();
		}
		if (menuItem.getLabel().equals("Compress")) {
			compressFiles();
		}
		if (menuItem.getLabel().equals("Regenerate")) {
			reGenerate();
		}
		if (menuItem.getLabel().equals("Password")) {
			setPassword();
		}
		if (menuItem.getLabel().equals("Future Balance")) {
			calculateFuture();
		}
		if (menuItem.getLabel().equals("Net Worth")) {
			showNetWorth();
		}
		if (menuItem.getLabel().equals("Information")) {
			showInformation();
		}
		if (menuItem.getLabel().equals("Help")) {
			setHelpView();
		}
		if (menuItem.getLabel().equals("About")) {
			showAbout();
		}
	}

	/**
	 * With choice true the user names a new file and the current files are kept; with choice false
	 * the current base name Jabp.jabpFile is reused and its files are deleted first, which is how
	 * importJabpLite's Overwrite option starts afresh. The name is asked for before closeFiles, so
	 * cancelling leaves the open data untouched. Passing false for setAccountView lets the caller
	 * keep the display hidden while it fills the new files.
	 */
	void newFiles(boolean setAccountView, boolean choice) {

		//Create new empty files
		File tempFile = null;
		if (choice) {
			tempFile = getNewFileName("New Jabp file", "Enter new filename",
					"eg. MyJabp");
			if (tempFile == null) {
				tm = new TimedMessage("Cancelled");
				return;
			}
		}
		// closeFiles also closes the sync log, so openSyncFile reopens it at once when sync mode
		// is on.
		closeFiles();
		openSyncFile();
		if (choice) {
			Jabp.jabpFile = tempFile;

			//Remove suffix
			String filename = tempFile.getAbsolutePath();
			// Both cuts use the first "." or "_" in the file name, not in its directory.
			// "/d/MyJabp.jabp" becomes "/d/MyJabp".
			int ix = filename.indexOf(".", filename.lastIndexOf(File.separator));
			if (ix > -1) {
				Jabp.jabpFile = new File(filename.substring(0, ix));
			}

			//Remove any archive suffix
			ix = filename.indexOf("_", filename.lastIndexOf(File.separator));

			// Both searches read the unchanged filename, so when the name holds "_" this cut
			// replaces the dot cut: "/d/Old_IntegrityCheck.jabp" gives "/d/Old".
			if (ix > -1) {
				Jabp.jabpFile = new File(filename.substring(0, ix));
			}

		} else {

			//Delete old files
			deleteFiles();
		}
		// removeAll drops every child of the frame, so the cached views are nulled to be rebuilt
		// against the new files; the password is cleared so the new files start with none, which
		// checkPassword treats as no password.
		removeAll();
		av = null;
		cv = null;
		iv = null;
		tv = null;
		ccv = null;
		sov = null;
		fv = null;
		Jabp.password = "";

		Jabp.setJabpFiles(Jabp.jabpFile, false, choice);

		if (setAccountView) {
			setAccountView();
		}
	}

	/**
	 * With choice true the picked base name is only stored in Jabp.jabpFile and nothing is closed
	 * or reopened, letting a caller use this as a file picker; with choice false the current files
	 * are closed and the pick is opened. After an invalid pick the dialog repeats until a valid
	 * one or Cancel.
	 */
	void openFiles(boolean choice) {
		while (true) {
			FileDialog fileDialog = new FileDialog(Jabp.fm, "Choose Jabp file",
					FileDialog.LOAD);
			// The dialog starts in the directory of the open file, so Jabp.jabpFile must already
			// be set.
			fileDialog.setDirectory(Jabp.jabpFile.getParent());
			fileDialog.setFile(Jabp.jabpFile.getAbsolutePath());
			fileDialog.show();
			if (fileDialog.getFile() == null) {
				tm = new TimedMessage("Cancelled");
				return;
			}
			String filepath = fileDialog.getDirectory() + fileDialog.getFile();
			// A valid choice is any ".jabp" file with "_" in its name, and the base name is
			// everything before the name's first "_". "/d/MyJabp_IntegrityCheck.jabp" gives "/d/MyJabp".
			int ix = filepath.indexOf("_", filepath.lastIndexOf(File.separator));
			if (ix > -1 && filepath.endsWith(".jabp")) {
				if (choice) {

					//Return it
					Jabp.jabpFile = new File(filepath.substring(0, ix));
					return;
				}
				// The old files are closed under the old name before Jabp.jabpFile changes, then
				// the frame is cleared and Jabp.openExistingFile opens the new base name.
				closeFiles();
				openSyncFile();
				Jabp.jabpFile = new File(filepath.substring(0, ix));
				removeAll();
				av = null;
				cv = null;
				iv = null;
				tv = null;
				ccv = null;
				sov = null;
				fv = null;
				Jabp.openExistingFile(Jabp.jabpFile);
				return;
			}
			tm = new TimedMessage("Not a valid Jabp file");
		}
	}

	/**
	 * Directory browser built from DialogManager: each pass lists Jabp.jp.UIQDirectory into a
	 * choice, Refresh or a null listing re-lists whatever directory was typed, and choosing a
	 * subdirectory descends into it. A chosen ".jabp" file with "_" in its name is handled exactly
	 * as in openFiles.
	 */
	void getUIQFile(boolean choice) {
		while (true) {
			DialogManager dm = new DialogManager("Get File");
			TextField tf0 = dm.addTextField("Dir", Jabp.jp.UIQDirectory);
			File file1 = new File(Jabp.jp.UIQDirectory);
			String[] dirList = file1.list();
			Choice ch1 = dm.addChoice("Files");
			// File.list returns null when the path does not name a directory or cannot be read;
			// the choice is then left empty.
			if (file1.list() == null) {
				tm = new TimedMessage("Empty directory");
			} else {
				for (int jj = 0; jj < dirList.length; jj++)
					dm.addChoiceItem(ch1, dirList[jj]);
			}
			dm.addButton("Refresh");
			dm.addOKCancelButtons();
			dm.centerShow();
			if (!dm.checkButtons()) {
				dm.dispose();
				tm = new TimedMessage("Cancelled");
				return;
			}
			Jabp.jp.UIQDirectory = dm.getUserText(tf0);
			// file1 still names the directory listed before the user edited the text, so a newly
			// typed directory is listed on the next pass; OK over a null listing also re-lists
			// rather than opening anything.
			if (dm.checkButtonText().equals("Refresh") || file1.list() == null) {
				dm.dispose();
				continue;
			}
			// The slash is added before joining, so "d:/Jabp" and "x" give "d:/Jabp/x" rather than
			// "d:/Jabpx".
			if (!Jabp.jp.UIQDirectory.endsWith("/"))
				Jabp.jp.UIQDirectory = Jabp.jp.UIQDirectory + "/";
			String selfil = Jabp.jp.UIQDirectory
					+ dm.getSelectedChoiceString(ch1);
			File file2 = new File(selfil);
			// A chosen subdirectory becomes the new listing directory, without a trailing slash
			// until the next OK adds one.
			if (file2.isDirectory()) {
				Jabp.jp.UIQDirectory = selfil;
				dm.dispose();
				continue;
			}
			dm.dispose();
			String filepath = selfil;
			int ix = filepath.indexOf("_", filepath.lastIndexOf(File.separator));
			if (ix > -1 && filepath.endsWith(".jabp")) {
				if (choice) {

					//Return it
					Jabp.jabpFile = new File(filepath.substring(0, ix));
					return;
				}
				closeFiles();
				openSyncFile();
				Jabp.jabpFile = new File(filepath.substring(0, ix));
				removeAll();
				av = null;
				cv = null;
				iv = null;
				tv = null;
				ccv = null;
				sov = null;
				fv = null;
				Jabp.openExistingFile(Jabp.jabpFile);
				return;
			}
			tm = new TimedMessage("Not a valid Jabp file");
		}
	}

	/**
	 * Two dialogs run in turn: dates first, then account, opening-balance and date-type options,
	 * then a FileDialog for the QIF file. The "1>" and "2>" buttons open a DateChooser and
	 * re-enter this method with the chosen date in that field; if the chooser does not return 1,
	 * the calendar keeps the current date.
	 */
	void setImportFile(Date fromDate, Date toDate) {
		DialogManager dialogManager = new DialogManager("Import dates");
		Date from = fromDate;
		Date to = toDate;
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
		SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd/MM/yyyy HH");
		TextField tf1 = dialogManager.addTextFieldWithButton("From date",
				dateFormat.format(from), "1>");
		TextField tf2 = dialogManager.addTextFieldWithButton("To date", dateFormat
				.format(to), "2>");
		dialogManager.addOKCancelButtons();
		dialogManager.centerShow();
		if (!dialogManager.checkButtons()) {
			return;
		}
		if (dialogManager.checkButtonText().equals("1>")) {
			GregorianCalendar gc = new GregorianCalendar();
			DateChooser dateChooser = new DateChooser(Jabp.fm, gc);
			if (dateChooser.showDateChooser() == 1)
				gc = dateChooser.getDate();
			setImportFile(gc.getTime(), to);
			return;
		}
		if (dialogManager.checkButtonText().equals("2>")) {
			GregorianCalendar gc = new GregorianCalendar();
			DateChooser dateChooser = new DateChooser(Jabp.fm, gc);
			if (dateChooser.showDateChooser() == 1)
				gc = dateChooser.getDate();
			setImportFile(from, gc.getTime());
			return;
		}
		try {

			//Parse with an hour of 02 appended
			from = dateTimeFormat.parse(dialogManager.getUserText(tf1) + " 02");
			// Text that fails to parse in either field sends both dates to the current time below.
			to = dateTimeFormat.parse(dialogManager.getUserText(tf2) + " 02");
		} catch (ParseException pe) {
			from = new Date();
			to = new Date();
		}

		DialogManager dm = new DialogManager("Import options");

		//Choose account first
		Choice cb2 = dm.addChoice("Account");
		// Names come from the keys of Jabp.as.ht and are sorted with Sort.sortString over indexes
		// 0 to size()-1; the loop below reads size() entries, so it expects one key per account.
		// The account selected in the account view, if any, is preselected.
		Vector v = new Vector();

		//Compile vector of account names
		Enumeration en = Jabp.as.ht.keys();
		while (en.hasMoreElements()) {
			v.addElement(en.nextElement());
		}

		//Sort vector
		Sort.sortString(v, 0, Jabp.as.size() - 1, false);

		for (int jj = 0; jj < Jabp.as.size(); jj++) {
			String accountName = (String) v.elementAt(jj);
			dm.addChoiceItem(cb2, accountName);
			if (av != null && av.selected != null) {
				if (av.selected.name.equals(accountName)) {
					dm.setSelectedChoice(cb2, accountName);
				}
			}
		}

		// Index 0 is Yes and 1 is No; only index 1 turns includeOpen off.
		Choice cb3 = dm.addChoice("Include open bal");
		dm.addChoiceItem(cb3, "Yes");
		dm.addChoiceItem(cb3, "No");

		// The position of each format in this list is the int stored in Jabp.jp.importDateType and
		// passed on as dateType, so the order must not change; setExportFile builds the same list
		// and shares the setting.
		Choice cb4 = dm.addChoice("Date type");
		dm.addChoiceItem(cb4, "dd/mm/yy");
		dm.addChoiceItem(cb4, "mm/dd/yy");
		dm.addChoiceItem(cb4, "dd.mm.yy");
		dm.addChoiceItem(cb4, "mm.dd.yy");
		dm.addChoiceItem(cb4, "dd/mm/yyyy");
		dm.addChoiceItem(cb4, "mm/dd/yyyy");
		dm.addChoiceItem(cb4, "yyyy-mm-dd");
		dm.setSelectedChoice(cb4, Jabp.jp.importDateType);

		dm.addOKCancelButtons();

		dm.centerShow();
		if (dm.checkButtons()) {

			String accName = dm.getSelectedChoiceString(cb2);
			// A null lookup for the chosen name ends the import with a message before any file is
			// asked for.
			Account a = Jabp.as.getAccount(accName);
			if (a == null) {
				tm = new TimedMessage("Could not find account");
				dm.dispose();
				return;
			}

			boolean includeOpen = true;
			int ix = dm.getSelectedChoiceItem(cb3);
			if (ix == 1) {
				includeOpen = false;
			}

			int dateType = dm.getSelectedChoiceItem(cb4);
			Jabp.jp.importDateType = dateType;

			FileDialog fileDialog = new FileDialog(Jabp.fm, "Choose import file",
					FileDialog.LOAD);
			fileDialog.setDirectory(Jabp.jabpFile.getParent());
			fileDialog.setFile(Jabp.jabpFile.getAbsolutePath());
			fileDialog.show();
			if (fileDialog.getFile() == null) {
				tm = new TimedMessage("Cancelled");
				return;
			}
			String filepath = fileDialog.getDirectory() + fileDialog.getFile();
			File file = new File(filepath);

			//Import file
			Jabp.ts.importFile(a, file, from, to, includeOpen, dateType);
		}
		dm.dispose();
	}

	/**
	 * Same date dialog as setImportFile, then the export name is asked through getNewFileName
	 * before the options dialog, so cancelling the name ends the export early. The options choose
	 * one file or one per account, and QIF, CSV or TAB output.
	 */
	void setExportFile(Date fromDate, Date toDate) {
		DialogManager dialogManager = new DialogManager("Export dates");
		Date from = fromDate;
		Date to = toDate;
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
		SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd/MM/yyyy HH");
		TextField tf1 = dialogManager.addTextFieldWithButton("From date",
				dateFormat.format(from), "1>");
		TextField tf2 = dialogManager.addTextFieldWithButton("To date", dateFormat
				.format(to), "2>");
		dialogManager.addOKCancelButtons();
		dialogManager.centerShow();
		if (!dialogManager.checkButtons()) {
			return;
		}
		if (dialogManager.checkButtonText().equals("1>")) {
			GregorianCalendar gc = new GregorianCalendar();
			DateChooser dateChooser = new DateChooser(Jabp.fm, gc);
			if (dateChooser.showDateChooser() == 1)
				gc = dateChooser.getDate();
			setExportFile(gc.getTime(), to);
			return;
		}
		if (dialogManager.checkButtonText().equals("2>")) {
			GregorianCalendar gc = new GregorianCalendar();
			DateChooser dateChooser = new DateChooser(Jabp.fm, gc);
			if (dateChooser.showDateChooser() == 1)
				gc = dateChooser.getDate();
			setExportFile(from, gc.getTime());
			return;
		}
		try {

			from = dateTimeFormat.parse(dialogManager.getUserText(tf1) + " 02");
			to = dateTimeFormat.parse(dialogManager.getUserText(tf2) + " 02");
		} catch (ParseException pe) {
			from = new Date();
			to = new Date();
		}

		//Get export filename
		boolean all = false;
		Account a = null;

		File file = getNewFileName("Export filename", "Enter export filename",
				"eg. MyExport");
		if (file == null) {
			tm = new TimedMessage("Cancelled");
			return;
		}

		DialogManager dm = new DialogManager("Export options");

		//Choose account first
		Choice cb1 = dm.addChoice("Account");
		Vector v = new Vector();

		//Compile vector of account names
		Enumeration en = Jabp.as.ht.keys();
		while (en.hasMoreElements()) {
			v.addElement(en.nextElement());
		}

		//Sort vector
		Sort.sortString(v, 0, Jabp.as.size() - 1, false);

		for (int jj = 0; jj < Jabp.as.size(); jj++) {
			String accountName = (String) v.elementAt(jj);
			dm.addChoiceItem(cb1, accountName);
			if (av != null && av.selected != null) {
				if (av.selected.name.equals(accountName)) {
					dm.setSelectedChoice(cb1, accountName);
				}
			}
		}
		// "All Accounts" goes only into the Choice, after the sorted names, so v keeps just
		// account names for the per-account loops below.
		dm.addChoiceItem(cb1, "All Accounts");

		// Indexes 0, 1 and 2 select QIF, CSV and TAB; exportCSV later receives fileType - 1, so
		// CSV passes 0 and TAB passes 1.
		Choice cb5 = dm.addChoice("File type");
		dm.addChoiceItem(cb5, "QIF");
		dm.addChoiceItem(cb5, "CSV");
		dm.addChoiceItem(cb5, "TAB");

		Choice cb3 = dm.addChoice("Include open bal");
		dm.addChoiceItem(cb3, "Yes");
		dm.addChoiceItem(cb3, "No");

		Choice cb4 = dm.addChoice("Date type");
		dm.addChoiceItem(cb4, "dd/mm/yy");
		dm.addChoiceItem(cb4, "mm/dd/yy");
		dm.addChoiceItem(cb4, "dd.mm.yy");
		dm.addChoiceItem(cb4, "mm.dd.yy");
		dm.addChoiceItem(cb4, "dd/mm/yyyy");
		dm.addChoiceItem(cb4, "mm/dd/yyyy");
		dm.addChoiceItem(cb4, "yyyy-mm-dd");
		dm.setSelectedChoice(cb4, Jabp.jp.importDateType);

		// No is index 0 and Yes index 1, matching the test that sets separateSplits.
		Choice cb6 = dm.addChoice("Separate splits");
		dm.addChoiceItem(cb6, "No");
		dm.addChoiceItem(cb6, "Yes");

		// The selected index, 0 for All, 1 for Reconciled or 2 for Unreconciled, is passed
		// unchanged as transFilter.
		Choice cb7 = dm.addChoice("Transactions");
		dm.addChoiceItem(cb7, "All");
		dm.addChoiceItem(cb7, "Reconciled");
		dm.addChoiceItem(cb7, "Unreconciled");

		dm.addOKCancelButtons();

		dm.centerShow();

		if (dm.checkButtons()) {
			String accName = dm.getSelectedChoiceString(cb1);
			if (accName.equals("All Accounts")) {
				all = true;
			} else {
				a = Jabp.as.getAccount(accName);
				if (a == null) {
					tm = new TimedMessage("Could not find account");
					dm.dispose();
					return;
				}
			}

			int fileType = dm.getSelectedChoiceItem(cb5);

			boolean includeOpen = true;
			int ix = dm.getSelectedChoiceItem(cb3);
			if (ix == 1) {
				includeOpen = false;
			}

			int dateType = dm.getSelectedChoiceItem(cb4);
			Jabp.jp.importDateType = dateType;

			ix = dm.getSelectedChoiceItem(cb6);
			boolean separateSplits = false;
			if (ix == 1) {
				separateSplits = true;
			}

			int transFilter = dm.getSelectedChoiceItem(cb7);

			//Ensure correct suffix
			String f1 = file.getAbsolutePath();
			if (fileType == 0 && (!f1.endsWith(".qif") && !f1.endsWith(".QIF"))) {
				f1 = f1 + ".qif";
			}
			if (fileType == 1 && (!f1.endsWith(".csv") && !f1.endsWith(".CSV"))) {
				f1 = f1 + ".csv";
			}
			if (fileType == 2 && (!f1.endsWith(".tab") && !f1.endsWith(".TAB"))) {
				f1 = f1 + ".tab";
			}

			File f = new File(f1);

			//Export file
			if (fileType == 0) {

				// In all-accounts mode the typed name only supplies the directory: each account
				// gets its own file there, so "/h/Jabp/Any" and account "Bank" give
				// "/h/Jabp/Bank.qif". The all flag is passed on to exportFile as well.
				if (all) {
					for (int j = 0; j < Jabp.as.size(); j++) {
						String accountName = (String) v.elementAt(j);
						Account a2 = Jabp.as.getAccount(accountName);
						f1 = file.getParent();
						if (!f1.endsWith("/"))
							f1 = f1 + "/";
						f1 = f1 + a2.name + ".qif";
						File f2 = new File(f1);
						Jabp.ts.exportFile(a2, f2, from, to, includeOpen, dateType,
								transFilter, all);
					}
				} else {
					Jabp.ts.exportFile(a, f, from, to, includeOpen, dateType,
							transFilter, all);
				}
			} else {

				//CSV or TAB
				if (all) {
					for (int j = 0; j < Jabp.as.size(); j++) {
						String accountName = (String) v.elementAt(j);
						Account a2 = Jabp.as.getAccount(accountName);
						f1 = file.getParent();
						if (!f1.endsWith("/"))
							f1 = f1 + "/";
						// Same per-account naming as the QIF branch, with ".csv" or ".tab" chosen
						// by fileType.
						if (fileType == 1) {
							f1 = f1 + a2.name + ".csv";
						}
						if (fileType == 2) {
							f1 = f1 + a2.name + ".tab";
						}
						File f2 = new File(f1);
						Jabp.ts.exportCSV(a2, f2, from, to, includeOpen, dateType,
								fileType - 1, separateSplits, transFilter, all);
					}
				} else {
					Jabp.ts
							.exportCSV(a, f, from, to, includeOpen, dateType, fileType - 1,
									separateSplits, transFilter, all);
				}
			}
		}
		dm.dispose();
	}

	/**
	 * Splits the data at a chosen date between the current file and a named archive. After
	 * confirmation sync mode is switched off, the archive name has its suffixes stripped, and
	 * statusFile, the unstripped name plus "temp", holds intermediate copies of the account and
	 * category files. The calls below run in a fixed order across the current base name,
	 * statusFile and the archive name, and end with every file reopened by Jabp.setJabpFiles.
	 */
	void splitFiles() {
		Date now = new java.util.Date();
		DialogManager cd = new DialogManager("Jabp message");
		cd.addText2("Please backup your data");
		cd.addText2("before using this option");
		if (Jabp.jp.syncMode == 1) {
			cd.addText2("Sync mode will be turned off");
			cd.addText2("Use File>Export JabpLite when finished");
		}
		cd.addOKCancelButtons();
		cd.centerShow();
		if (!cd.checkButtons()) {
			cd.dispose();
			return;
		} else {
			cd.dispose();

			//Ensure that we are not using sync mode
			Jabp.jp.syncMode = 0;
		}

		//Get split date
		Date splitDate = getSplitDate(now);
		if (splitDate == null) {
			return;
		}

		File file = getNewFileName("Archive filename",
				"Enter archive filename", "eg. OldData");
		if (file == null) {
			tm = new TimedMessage("Cancelled");
			return;
		}
		String filename = file.getAbsolutePath();
		// Compared before the suffixes are stripped, so only a path identical to the current base
		// name is refused.
		if (file.getAbsolutePath().equals(Jabp.jabpFile.getAbsolutePath())) {
			tm = new TimedMessage("You cannot use the current filename");
			return;
		}

		//Remove suffix
		int ix = filename.indexOf(".", filename.lastIndexOf(File.separator));

		if (ix > -1) {
			file = new File(filename.substring(0, ix));
		}

		//Remove any archive suffix
		ix = filename.indexOf("_", filename.lastIndexOf(File.separator));

		if (ix > -1) {
			file = new File(filename.substring(0, ix));
		}

		// Built from the unstripped name: "/h/Jabp/Old.jabp" gives "/h/Jabp/Old.jabptemp" while
		// file becomes "/h/Jabp/Old".
		File statusFile = new File(filename + "temp");

		hideComponents();

		av = null;
		cv = null;
		tv = null;
		sov = null;
		iv = null;
		ccv = null;
		fv = null;

		//Close data files
		Jabp.ccys.closeCurrencyFiles(Jabp.jabpFile, true);
		Jabp.rs.closeRegularFiles(Jabp.jabpFile, true);
		// Before splitFilesOne the account and category files pass through compressAccountFiles2
		// and compressCategoryFiles2 between the current base name and statusFile, and both stores
		// are then reopened for random access.
		Jabp.as.compressAccountFiles2(Jabp.jabpFile, statusFile, false);
		Jabp.cs.compressCategoryFiles2(Jabp.jabpFile, statusFile, false);
		Jabp.as.openRandomAccessFile();
		Jabp.cs.openRandomAccessFile();

		// splitFilesOne receives the split date and the stripped archive base name.
		Jabp.ts.splitFilesOne(splitDate, file);

		// The currency, regular, account and category files are then written for the archive name,
		// and the archive gets its own integrity check file so openFiles can select it later.
		Jabp.ccys.closeCurrencyFiles(file, true);
		Jabp.rs.closeRegularFiles(file, true);
		Jabp.as.compressAccountFiles2(Jabp.jabpFile, file, false);
		Jabp.cs.compressCategoryFiles2(Jabp.jabpFile, file, false);

		createIntegrityCheckFile(file);

		// statusFile is now passed back toward the current base name, after which its copies are
		// deleted and the account and category stores reopened before splitFilesTwo runs.
		Jabp.as.compressAccountFiles2(statusFile, Jabp.jabpFile, false);
		Jabp.cs.compressCategoryFiles2(statusFile, Jabp.jabpFile, false);

		//Delete unwanted files
		Jabp.as.deleteFiles(statusFile);
		Jabp.cs.deleteFiles(statusFile);

		Jabp.as.openRandomAccessFile();
		Jabp.cs.openRandomAccessFile();

		Jabp.ts.splitFilesTwo(splitDate);

		//Compress files
		Jabp.is.compressInvestmentFiles2(Jabp.jabpFile, file, false);

		//Close remaining files
		Jabp.sos.closeStandingOrderFiles();

		//Reset free space
		Jabp.jp.reclaimSpace = 0;
		// reclaimSpace is zeroed as in compressFiles, and setJabpFiles reopens everything under
		// the current name.
		Jabp.setJabpFiles(Jabp.jabpFile, false, true);

		setAccountView();
	}

	/**
	 * Loops until a date parses or Cancel returns null; bad text shows a message and redisplays
	 * the last good date, kept in this.date. The ">" button opens a DateChooser and restarts with
	 * the chosen date, which also becomes the default.
	 */
	Date getSplitDate(Date date) {

		//Set default date

		this.date = date;
		while (true) {
			DialogManager dialogManager = new DialogManager("Date for split");

			SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
			SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd/MM/yyyy HH");
			TextField tf1 = dialogManager.addTextFieldWithButton("Date",
					dateFormat.format(this.date));
			dialogManager.addOKCancelButtons();
			dialogManager.centerShow();
			if (!dialogManager.checkButtons()) {
				return null;
			}
			if (dialogManager.checkButtonText().equals(">")) {
				GregorianCalendar gc = new GregorianCalendar();
				DateChooser dateChooser = new DateChooser(Jabp.fm, gc);
				if (dateChooser.showDateChooser() == 1)
					gc = dateChooser.getDate();
				this.date = gc.getTime();
				return getSplitDate(this.date);
			} else {

				try {
					// Hour 02 is appended as in the import and export dialogs, so text in
					// dd/MM/yyyy form parses to 02:00 on that day.
					this.date = dateTimeFormat.parse(dialogManager.getUserText(tf1)
							+ " 02");
					dialogManager.dispose();
				} catch (ParseException pe) {
					dialogManager.dispose();
					tm = new TimedMessage("Invalid date - try again");
					continue;
				}
			}
			return this.date;
		}
	}

	/**
	 * Reads one length-prefixed record: an int count n, then up to n bytes into a new array. An
	 * IOException during the body sets eofflag but still returns the array, so callers must test
	 * eofflag.
	 */
	byte[] receiveRecord() {
		int i = receiveNumber();
		// A file that ends within the length gives an empty record, with eofflag set.
		if (eofflag)
			return new byte[0];
		byte[] ba = new byte[i];
		try {
			dis.read(ba, 0, i);
		} catch (IOException e) {
			eofflag = true;
		}
		return ba;
	}

	/**
	 * Returns -1 when the read fails, which is also a valid long, so eofflag rather than the value
	 * tells failure apart.
	 */
	long receiveLong() {
		long ln = -1;
		try {
			ln = dis.readLong();
		} catch (IOException e) {
			eofflag = true;
		}
		return ln;
	}

	/**
	 * Same rule as receiveLong: -1 comes back on failure and eofflag is set.
	 */
	int receiveNumber() {
		int ln = -1;
		try {
			ln = dis.readInt();
		} catch (IOException e) {
			eofflag = true;
		}
		return ln;
	}

	/**
	 * Returns false on failure, with eofflag set.
	 */
	boolean receiveBoolean() {
		boolean bln = false;
		try {
			bln = dis.readBoolean();
		} catch (IOException e) {
			eofflag = true;
		}
		return bln;
	}

	/**
	 * Writes the int-length-then-bytes layout that receiveRecord reads, into raf at its current
	 * position; errors are printed and otherwise ignored.
	 */
	void sndRecord(byte[] ba) {
		try {
			raf.writeInt(ba.length);
			raf.write(ba, 0, ba.length);
		} catch (IOException e) {
			System.out.println(e);
		}
	}

	/**
	 * sndNumber, sndLong and sndBoolean each append one field to raf with the same
	 * print-and-continue handling; unlike writeSyncRecord they do not check Jabp.jp.syncMode.
	 */
	void sndNumber(int i) {
		try {
			raf.writeInt(i);
		} catch (IOException e) {
			System.out.println(e);
		}
	}

	void sndLong(long l) {
		try {
			raf.writeLong(l);
		} catch (IOException e) {
			System.out.println(e);
		}
	}

	void sndBoolean(boolean b) {
		try {
			raf.writeBoolean(b);
		} catch (IOException e) {
			System.out.println(e);
		}
	}

	/**
	 * Passes the rename from a1 to a2 to the transaction and standing order files, with true as
	 * the flag. Each store is recreated from Jabp.jabpFile after its rewrite so later reads come
	 * from the rewritten files, the standing order index is re-sorted, and sov is nulled so its
	 * view is rebuilt.
	 */
	void updateAccountName(String a1, String a2) {

		//Update transaction file and re-open
		Jabp.ts.updateTransactionFile(a1, a2, true);
		Jabp.ts = new TransactionStore(Jabp.jabpFile);

		//Update standing order file and re-open
		Jabp.sos.updateStandingOrderFile(a1, a2, true);
		Jabp.sos = new StandingOrderStore(Jabp.jabpFile);
		Jabp.sos.sortStandingOrderIndex();
		Jabp.fm.sov = null;
	}

	/**
	 * The same steps as updateAccountName with false in place of true for both file updates.
	 */
	void updateCategoryName(String c1, String c2) {

		//Update transaction file and re-open
		Jabp.ts.updateTransactionFile(c1, c2, false);
		Jabp.ts = new TransactionStore(Jabp.jabpFile);

		//Update standing order file and re-open
		Jabp.sos.updateStandingOrderFile(c1, c2, false);
		Jabp.sos = new StandingOrderStore(Jabp.jabpFile);
		Jabp.sos.sortStandingOrderIndex();
		Jabp.fm.sov = null;
	}

	/**
	 * Returns false when sync mode is off or the dialog is cancelled. On OK it stores the settings
	 * and opens the sync file; on Cancel it opens it with the settings kept, as a restart would.
	 */
	boolean setUpSync() {
		if (Jabp.jp.syncMode == 0) {
			return false;
		}
		DialogManager dm = new DialogManager("Sync parameters");
		TextField tf1 = dm.addTextField("Directory", Jabp.jp.directory);

		// Items -23 to 23 occupy indexes 0 to 46, so the stored offset maps to index 23 + offset:
		// an offset of -5 selects index 18, and index 18 reads back as 18 - 23 = -5.
		Choice cb1 = dm.addChoice("Hours Offset");
		for (int j = -23; j < 24; j++) {
			dm.addChoiceItem(cb1, String.valueOf(j));
		}
		dm.setSelectedChoice(cb1, 23 + Jabp.jp.hoursOffset);

		Choice cb2 = dm.addChoice("Decimal Places for Holdings");
		dm.addChoiceItem(cb2, "0");
		dm.addChoiceItem(cb2, "1");
		dm.addChoiceItem(cb2, "2");
		dm.addChoiceItem(cb2, "3");
		// Holding places 0 to 3 sit at the same index; price places 2 to 5 sit at index places -
		// 2, so 4 places selects index 2 and reads back as 2 + 2.
		dm.setSelectedChoice(cb2, Jabp.jp.holdingDecimalPlacesJabpLite);

		Choice cb3 = dm.addChoice("Decimal Places for Prices");
		dm.addChoiceItem(cb3, "2");
		dm.addChoiceItem(cb3, "3");
		dm.addChoiceItem(cb3, "4");
		dm.addChoiceItem(cb3, "5");
		dm.setSelectedChoice(cb3, Jabp.jp.priceDecimalPlacesJabpLite - 2);

		dm.addOKCancelButtons();
		dm.centerShow();
		if (!dm.checkButtons()) {
			dm.dispose();
			openSyncFile();
			return false;
		}
		// A trailing slash is ensured below so "Jabp.sync" and "JabpLite.sync" can be appended
		// directly to the directory.
		Jabp.jp.directory = dm.getUserText(tf1);

		//Add '/' if missing
		if (!Jabp.jp.directory.endsWith("/"))
			Jabp.jp.directory = Jabp.jp.directory + "/";

		Jabp.jp.hoursOffset = (dm.getSelectedChoiceItem(cb1) - 23);
		// 3600000 milliseconds per hour: an offset of 2 gives 7200000, and the largest, 23, gives
		// 82800000, well within int range.
		this.hoursOffset = Jabp.jp.hoursOffset * 3600000;

		Jabp.jp.holdingDecimalPlacesJabpLite = dm.getSelectedChoiceItem(cb2);
		Jabp.jp.priceDecimalPlacesJabpLite = dm.getSelectedChoiceItem(cb3) + 2;

		dm.dispose();
		openSyncFile();
		return true;
	}

	/**
	 * Does nothing when sync mode is off. On failure sync mode is forced off and a modal notice
	 * points the user back to the sync directory setting.
	 */
	void openSyncFile() {

		if (Jabp.jp.syncMode == 0) {
			return;
		}
		syncFile = new File(Jabp.jp.directory + "Jabp.sync");
		try {
			// A sync file still open from before is closed first.
			if (raf != null)
				raf.close();
			//RandomAccessFile for writing sync records
			raf = new RandomAccessFile(syncFile, "rw");
			// Positioned at the end so each session appends after the records already in the file.
			raf.seek(raf.length());
		} catch (IOException ie) {

			//Force sync mode off
			Jabp.jp.syncMode = 0;
			DialogManager dialogManager = new DialogManager("Could not open sync file");
			dialogManager.addText("Could not open sync file");
			dialogManager.addText("Sync mode turned off");
			dialogManager.addText("Go to File > Sync JabpLite");
			dialogManager.addText("and check directory");
			dialogManager.addButton("OK");
			dialogManager.centerShow();
			dialogManager.dispose();
		}
	}

	/**
	 * Appends one record: the current time in milliseconds as its ID, the type, the byte count,
	 * then the bytes, the field order syncJabpLite reads from JabpLite.sync. In that reader a
	 * negative type means delete, and the ID becomes the uniqueID of a type 7 or 8 transaction.
	 * Does nothing when sync mode is off.
	 */
	void writeSyncRecord(byte[] ba, int type) {

		if (Jabp.jp.syncMode == 0) {
			return;
		}

		long recordID = System.currentTimeMillis();
		int len = ba.length;

		try {
			raf.writeLong(recordID);
			raf.writeInt(type);
			raf.writeInt(len);
			raf.write(ba, 0, len);
		} catch (IOException ie) {
			System.out.println("Error writing sync record: " + ie);
		}
	}

	// import sync records
	void syncJabpLite() {
		if (Jabp.jp.syncMode == 0) {

			//Force sync mode on for future
			Jabp.jp.syncMode = 1;
			// If sync was off it is turned on for good first; cancelling setUpSync keeps it on,
			// and only a failure to open Jabp.sync, which turns it off inside openSyncFile, ends
			// the import here.
			setUpSync();
			if (Jabp.jp.syncMode == 0) {
				return;
			}
			tm = new TimedMessage("Sync mode turned on");
		}

		long recordID;

		DialogManager cd = new DialogManager("Synchronise");
		cd.addText2("Import sync records from JabpLite");
		cd.addOKCancelButtons();
		cd.addButton("Setup");
		cd.centerShow();
		if (!cd.checkButtons()) {
			cd.dispose();
			return;
		} else {
			// Setup reruns the sync dialog, and cancelling it there ends the import.
			if (cd.checkButtonText().equals("Setup")) {
				if (!setUpSync()) {
					return;
				}
			}
			cd.dispose();
		}
		//If JabpLite.sync does not exist, report it
		File syncFile = new File(Jabp.jp.directory + "JabpLite.sync");
		if (!syncFile.exists()) {
			tm = new TimedMessage(Jabp.jp.directory
					+ "JabpLite.sync does not exist");
			return;
		}
		hideComponents();

		if (av.selected != null) {
			if (av.selected.tv != null) {

				//Also ensure that we update cursor when we go back
				av.selected.tv = null;
			}
		}
		av = null;
		cv = null;
		tv = null;
		sov = null;
		iv = null;
		ccv = null;
		fv = null;

		try {
			dis = null;
			// On machine type "UIQ2" the file is read unbuffered; elsewhere through an 8192-byte
			// buffer.
			if (Jabp.jp.machineType.equals("UIQ2")) {
				dis = new DataInputStream(new FileInputStream(syncFile));
			} else {
				dis = new DataInputStream(new BufferedInputStream(
						new FileInputStream(syncFile), 8192));
			}
		} catch (IOException e) {
			System.out.println("Error opening JabpLite.sync: " + e);
			setAccountView();
			tm = new TimedMessage("Error opening JabpLite.sync: " + e);
			return;
		}

		byte[] ba;
		// Cleared here because an earlier read loop leaves it set.
		eofflag = false;
		int n = 0;
		um = new UntimedMessage("Importing sync records");
		// Each pass reads one record in the writeSyncRecord layout. A file that ends between or
		// within records stops here before the unfinished record is applied.
		while (!eofflag) {

			//Get record ID
			recordID = receiveLong();
			if (eofflag)
				break;

			//Get type of file
			int ix = receiveNumber();

			//Get byte array
			ba = receiveRecord();
			if (eofflag)
				break;

			//Update number of sync records
			n = n + 1;

			// Integer division makes this true only for multiples of 100: n = 250 gives 200, so no
			// update, while n = 300 matches, so the progress text changes every hundred records.
			if ((n / 100) * 100 == n) {
				um.removeMessage();
				um = new UntimedMessage(n + " records read");
			}

			// A negative type marks a deletion of that record kind: -4 deletes an investment, 4
			// adds one.
			boolean bln = true;
			if (ix < 0) {
				bln = false;
				ix = -ix;
			}
			if (ix == 1) {

				//Import account
				Account accn = Jabp.as.accountFromByteArray(ba);

				//Check currency
				if (Jabp.ccys.getCurrency(accn.currency) == null) {

					//Invalid currency - set to home
					accn.currency = Jabp.homeCurrency.code;
				}
				if (bln) {
					Jabp.as.addAccount2(accn);
				} else {
					// A deletion decodes the record only for its name and looks up the stored
					// account; its length is measured before deleteAccount and added to
					// Jabp.jp.reclaimSpace, the figure showInformation reports and compressFiles
					// resets. A name that is not found is ignored.
					accn = Jabp.as.getAccount(accn.name);
					if (accn != null) {
						int oldLength = Jabp.as.calculateAccountLength(accn);
						Jabp.as.deleteAccount(accn);
						Jabp.jp.reclaimSpace = Jabp.jp.reclaimSpace + oldLength;
					}
				}
			}
			if (ix == 2) {

				//Import category
				Category cat = Jabp.cs.categoryFromByteArray(ba);
				if (bln) {
					Jabp.cs.addCategory2(cat);
				} else {
					cat = Jabp.cs.getCategory(cat.name);
					if (cat != null) {
						int oldLength = Jabp.cs.calculateCategoryLength(cat);
						Jabp.cs.deleteCategory(cat);
						Jabp.jp.reclaimSpace = Jabp.jp.reclaimSpace + oldLength;
					}
				}
			}
			if (ix == 3) {

				//Import currency
				Currency ccy = Jabp.ccys.currencyFromByteArray(ba);

				// Adds skip rates within 0.0001 of 1, the rule importJabpLite also applies, and a
				// currency deletion adds nothing to reclaimSpace.
				if (bln) {
					//Don't import a rate of 1
					if (Math.abs(ccy.rate - 1.0) > 0.0001) {
						Jabp.ccys.addCurrency2(ccy);
					}
				} else {
					ccy = Jabp.ccys.getCurrency(ccy.code);
					if (ccy != null) {
						Jabp.ccys.deleteCurrency(ccy);
					}
				}
			}
			if (ix == 4) {

				//Import investment
				Investment inv = Jabp.is.investmentFromByteArray(ba);

				//Check currency
				if (Jabp.ccys.getCurrency(inv.currency) == null) {

					//Invalid currency - set to home
					inv.currency = Jabp.homeCurrency.code;
				}

				if (bln) {
					Jabp.is.addInvestment2(inv);
				} else {
					inv = Jabp.is.getInvestment(inv.name);
					if (inv != null) {
						int oldLength = Jabp.is.calculateInvestmentLength(inv);
						Jabp.is.deleteInvestment(inv);
						Jabp.jp.reclaimSpace = Jabp.jp.reclaimSpace + oldLength;
					}
				}
			}
			if (ix == 5) {

				//Import regular
				Regular regular = Jabp.rs.regularFromByteArray(ba);

				// Regulars are matched by description for deletion, and deleting one leaves
				// reclaimSpace unchanged.
				if (bln) {
					Jabp.rs.addRegular2(regular);
				} else {
					regular = Jabp.rs.getRegular(regular.description);
					if (regular != null) {
						Jabp.rs.deleteRegular(regular);
					}
				}
			}
			if (ix == 6) {

				//Import standing order
				StandingOrder st = Jabp.sos.standingOrderFromByteArray(ba);

				// When Jabp.sos.transferFlag is set after decoding, the order is stored as two
				// halves in category "Transfer": a decoded "Rent" of -500 is stored as "Rent >" at
				// -500, then negated to 500, its last character swapped to give "Rent <", moved to
				// the account named by Jabp.sos.transferAccount and stored again.
				if (bln) {
					if (Jabp.sos.transferFlag) {
						st.category = Jabp.cs.getCategory("Transfer");
						//Change names to "xxx >" or "xxx <" and write out
						if (st.amount < 0) {
							st.name = st.name + " >";
						} else {
							st.name = st.name + " <";
						}
					}

					Jabp.sos.addStandingOrder2(st);

					if (Jabp.sos.transferFlag) {
						//Reverse amount and write
						st.amount = -st.amount;

						//Change names to "xxx <" or "xxx >" and write out
						if (st.amount < 0) {
							st.name = st.name.substring(0, st.name.length() - 1) + ">";
						} else {
							st.name = st.name.substring(0, st.name.length() - 1) + "<";
						}
						st.account = Jabp.as.getAccount(Jabp.sos.transferAccount);
						Jabp.sos.addStandingOrder2(st);
					}
				} else {

					//Delete standing order
					if (Jabp.sos.transferFlag) {

						//Look up 1st part
						StandingOrder st2 = Jabp.sos.getStandingOrder(st.name + " <");
						// A transfer deletion removes "name <" first and looks for "name >" only
						// if that half was found; each length found goes to reclaimSpace.
						if (st2 != null) {
							int oldLength = Jabp.sos.calculateStandingOrderLength(st2);
							Jabp.sos.deleteStandingOrder(st2);
							Jabp.jp.reclaimSpace = Jabp.jp.reclaimSpace + oldLength;

							//Look up 2nd part
							st2 = Jabp.sos.getStandingOrder(st.name + " >");
							if (st2 != null) {
								oldLength = Jabp.sos.calculateStandingOrderLength(st2);
								Jabp.sos.deleteStandingOrder(st2);
								Jabp.jp.reclaimSpace = Jabp.jp.reclaimSpace + oldLength;
							}
						}
					} else {

						//Look up
						st = Jabp.sos.getStandingOrder(st.name);
						if (st != null) {
							int oldLength = Jabp.sos.calculateStandingOrderLength(st);
							Jabp.sos.deleteStandingOrder(st);
							Jabp.jp.reclaimSpace = Jabp.jp.reclaimSpace + oldLength;
						}
					}
				}
			}
			// Type 7 changes the account's transaction index and the account and category
			// balances; type 8 changes only the index, and the account and categories are saved
			// with balances untouched.
			if (ix == 7 || ix == 8) {

				//Import transaction
				Transaction b = Jabp.ts.transactionFromByteArray(ba);

				//Restore unique ID
				b.uniqueID = recordID;

				//Get account
				Account a = Jabp.as.getAccount(b.account.name);
				// The record's leading long has already replaced the decoded uniqueID, so the ID
				// written with the record becomes the transaction's ID. The account is looked up
				// by the name in the record, and if none exists the replay stops through
				// abortSync.
				if (a == null) {
					abortSync("Null account found - aborting");
					return;
				}

				if (bln) {

					//Add transaction to the account index
					TransactionIndex ti = new TransactionIndex(a);

					//Add transaction
					ti.addTransaction(b);

					// updateIndexFile writes this account's changed index back before any balance
					// is touched.
					ti.updateIndexFile(a);

					//Update account balance for type 7 only
					if (ix == 7) {
						a.addTransactionToBalance(b, true);
					}

					Jabp.as.setAccount(a, false);

					//Now categories
					Category c = Jabp.cs.getCategory(b.category.name);
					if (c == null) {
						abortSync("Null category found - aborting");
						return;
					}

					//If split transaction, update categories for splits
					if (c.name.equals("Split")) {
						for (int j = 0; j < b.ss.size(); j++) {
							Split s = b.ss.getSplit(j);
							Category c2 = Jabp.cs.getCategory(s.category.name);

							//Update category balance for type 7 only
							if (ix == 7) {
								c2.addSplitToBalance(s);
							}
							Jabp.cs.setCategory(c2, false);
						}
					} else {

						//Update category balance for type 7 only
						if (ix == 7) {
							c.addTransactionToBalance(b, false);
						}

						Jabp.cs.setCategory(c, false);
					}
					c = null;
				} else {

					//Find the matching stored transaction, newest first, and delete it
					TransactionIndex ti = new TransactionIndex(a);

					int count = ti.size();

					for (int k = 0; k < count; k++) {
						Transaction stored = ti.getTransaction(a, count - 1 - k);

						// A match needs the same description, the same day by
						// Utilities.dateToDays, the same category name and an amount within 0.001.
						// Only the newest match is deleted before the loop breaks; no match leaves
						// the data unchanged.
						if (stored.description.equals(b.description)
								&& Utilities.dateToDays(stored.transactionDate) == Utilities
										.dateToDays(b.transactionDate)
								&& stored.category.name.equals(b.category.name)
								&& Math.abs(stored.amount - b.amount) < 0.001) {

							// Measured before deletion, while the stored record still exists.
							int oldLength = Jabp.ts.calculateTransactionLength(stored);

							//Delete transaction
							ti.deleteTransaction(count - 1 - k);
							ti.updateIndexFile(a);

							Jabp.jp.reclaimSpace = Jabp.jp.reclaimSpace + oldLength;

							//Update account balance.
							if (ix == 7) {
								// The reversal uses the stored transaction rather than the decoded
								// record, so the stored amount and splits are the ones taken off.
								a.subtractTransactionFromBalance(stored, true);
							}
							Jabp.as.setAccount(a, false);

							//Now categories
							Category c = Jabp.cs.getCategory(stored.category.name);
							if (c == null) {
								abortSync("Null category found - aborting");
								return;
							}

							//If split transaction, update categories for splits
							if (c.name.equals("Split")) {
								for (int j = 0; j < stored.ss.size(); j++) {
									Split s = stored.ss.getSplit(j);
									Category c2 = Jabp.cs.getCategory(s.category.name);

									//Update category balance.
									if (ix == 7) {
										c2.subtractSplitFromBalance(s);
									}
									Jabp.cs.setCategory(c2, false);
								}
							} else {

								//Update category balance.
								if (ix == 7) {
									c.subtractTransactionFromBalance(stored, false);
								}
								Jabp.cs.setCategory(c, false);
							}
							c = null;
							break;
						}
					}
				}
			}
		}
		// JabpLite.sync is deleted only after the loop ends by reaching the end of the file;
		// abortSync leaves it in place.
		try {
			dis.close();
			syncFile.delete();
		} catch (IOException e) {
			System.out.println("Error closing JabpLite.sync: " + e);
		}

		um.removeMessage();

		//Refresh display
		setAccountView();

		// n counts every record read, including types no branch handles and deletions that found
		// nothing.
		tm = new TimedMessage(n + " records imported");
	}

	/** Ends an aborted sync import: the records applied so far stay, and so does JabpLite.sync. */
	void abortSync(String message) {
		try {
			dis.close();
		} catch (IOException e) {
			System.out.println("Error closing JabpLite.sync: " + e);
		}
		um.removeMessage();
		// setAccountView rebuilds the account view, since syncJabpLite nulled every view before
		// reading.
		setAccountView();
		tm = new TimedMessage(message);
	}

	/**
	 * Three buttons: Cancel ends, Import runs importJabpLite, and any other answer, Export
	 * included, runs exportJabpLite.
	 */
	void importExportJabpLite() {
		DialogManager cd = new DialogManager("Import/Export JabpLite");
		cd.addText2("Choose import or export");
		cd.addButton("Cancel");
		cd.addButton("Import");
		cd.addButton("Export");
		cd.centerShow();
		if (cd.checkButtonText().equals("Cancel")) {
			cd.dispose();
			return;
		}
		if (cd.checkButtonText().equals("Import")) {
			importJabpLite();
		} else {
			exportJabpLite();
		}
		cd.dispose();
	}

	/**
	 * Reads a full JabpLite.dat dump from a chosen directory into new or overwritten files. Save
	 * calls newFiles with choice true so the user names new files and the current ones stay;
	 * Overwrite calls it with choice false, deleting the current files and reusing their name. The
	 * hours offset is set before reading, and after the import the imported password is checked
	 * before the accounts are shown.
	 */
	void importJabpLite() {
		boolean b = false;
		File file;

		//Get directory containing Jabplite.dat file
		DialogManager cd = new DialogManager("Import from JabpLite");
		cd.addText2("Press Save to save your current data");
		cd.addText2("or Overwrite to overwrite them");
		cd.addText2("See Help File for details");
		TextField tf1 = cd.addTextField("Directory", Jabp.jp.directory);
		cd.addButton("Cancel");
		cd.addButton("Save");
		cd.addButton("Overwrite");
		cd.centerShow();

		if (cd.checkButtonText().equals("Cancel")) {
			cd.dispose();
			return;
		} else {
			if (cd.checkButtonText().equals("Save")) {
				b = true;
			}
		}

		Jabp.jp.directory = cd.getUserText(tf1);

		//Add '/' if missing
		if (!Jabp.jp.directory.endsWith("/"))
			Jabp.jp.directory = Jabp.jp.directory + "/";

		cd.dispose();
		file = new File(Jabp.jp.directory + "JabpLite.dat");
		if (!file.exists()) {
			DialogManager dialogManager = new DialogManager("Missing data file");
			dialogManager.addText2(Jabp.jp.directory
					+ "JabpLite.dat does not exist");
			dialogManager.addButton("OK");
			dialogManager.centerShow();
			dialogManager.dispose();
			return;
		}

		//Ask for time offset
		DialogManager dialogManager = new DialogManager("Time Offset");
		dialogManager.addText2("See Help for details.  Normally leave");
		dialogManager.addText2("this option set to zero");
		Choice cb1 = dialogManager.addChoice("Hours");
		for (int j = -23; j < 24; j++) {
			dialogManager.addChoiceItem(cb1, String.valueOf(j));
		}
		dialogManager.setSelectedChoice(cb1, 23 + Jabp.jp.hoursOffset);
		dialogManager.addOKCancelButtons();
		dialogManager.centerShow();

		if (!dialogManager.checkButtons()) {
			dialogManager.dispose();
			return;
		}

		Jabp.jp.hoursOffset = (dialogManager.getSelectedChoiceItem(cb1) - 23);
		this.hoursOffset = Jabp.jp.hoursOffset * 3600000;
		dialogManager.dispose();

		// newFiles is repeated until the store reached through Jabp.ts starts with no
		// transactions, so a name that already holds transactions is refused; when the static
		// DialogManager.cb is false after the notice, the account view returns and the import
		// ends.
		while (true) {

			//Prompt for file name unless we want to save existing data
			newFiles(false, b);
			if (Jabp.ts.size() == 0) {
				break;
			}
			dialogManager = new DialogManager("User information");
			dialogManager.addText2("Please choose a new filename");
			dialogManager.addText2("or Cancel to quit");
			dialogManager.addOKCancelButtons();
			dialogManager.centerShow();
			if (!DialogManager.cb) {
				setAccountView();
				return;
			}
			dialogManager.dispose();
		}

		hideComponents();

		av = null;
		cv = null;
		tv = null;
		sov = null;
		iv = null;
		ccv = null;
		fv = null;

		// The dump holds seven sections in fixed order, accounts, categories, currencies, standing
		// orders, regulars, investments and transactions, each an int count then per record an int
		// length and the bytes, followed by one length-prefixed preferences record; exportJabpLite
		// writes the same order.
		try {
			dis = null;
			if (Jabp.jp.machineType.equals("UIQ2")) {
				dis = new DataInputStream(new FileInputStream(file));
			} else {
				dis = new DataInputStream(new BufferedInputStream(
						new FileInputStream(file), 8192));
			}

			um = new UntimedMessage("Importing accounts");

			//Delete any default accounts
			Account ar;
			int max = Jabp.as.size();
			for (int i = 0; i < max; i++) {
				ar = Jabp.as.getAccount(i);
				Jabp.as.deleteAccount(ar);
			}

			int n = dis.readInt();
			for (int j = 0; j < n; j++) {
				int len = dis.readInt();
				byte b1[] = new byte[len];
				dis.read(b1, 0, len);
				Account ac = Jabp.as.accountFromByteArray(b1);
				Jabp.as.addAccount2(ac);
			}

			um.removeMessage();
			um = new UntimedMessage("Importing categories");

			//Delete any default categories
			Category cr;
			max = Jabp.cs.size();
			for (int i = 0; i < max; i++) {
				cr = Jabp.cs.getCategory(i);
				Jabp.cs.deleteCategory(cr);

			}

			n = dis.readInt();
			for (int j = 0; j < n; j++) {
				int len = dis.readInt();
				byte b1[] = new byte[len];
				dis.read(b1, 0, len);
				Category cc = Jabp.cs.categoryFromByteArray(b1);
				Jabp.cs.addCategory2(cc);
			}

			//Make sure that special categories exist.
			Category newCategory = new Category();
			if (Jabp.cs.getCategory("Transfer") == null) {
				newCategory.name = "Transfer";
				Jabp.cs.addCategory2(newCategory);
			}
			if (Jabp.cs.getCategory("Split") == null) {
				newCategory.name = "Split";
				Jabp.cs.addCategory2(newCategory);
			}
			if (Jabp.cs.getCategory("None") == null) {
				newCategory.name = "None";
				Jabp.cs.addCategory2(newCategory);
			}

			um.removeMessage();
			um = new UntimedMessage("Importing currencies");

			//Only delete currencies whose rate is not 1
			Currency ccy;
			max = Jabp.ccys.size();
			for (int i = 0; i < max; i++) {
				ccy = Jabp.ccys.getCurrency(i);
				if (Math.abs(ccy.rate - 1.0) > 0.0001) {
					Jabp.ccys.deleteCurrency(ccy);
				}
			}

			n = dis.readInt();
			for (int j = 0; j < n; j++) {
				int len = dis.readInt();
				byte b1[] = new byte[len];
				dis.read(b1, 0, len);
				Currency cc = Jabp.ccys.currencyFromByteArray(b1);

				//Only import rates other than 1
				if (Math.abs(cc.rate - 1.0) > 0.0001) {
					Jabp.ccys.addCurrency2(cc);
				}
			}

			um.removeMessage();
			um = new UntimedMessage("Importing standing orders");

			//Delete any default standing orders
			StandingOrder os;
			max = Jabp.sos.size();
			for (int i = 0; i < max; i++) {
				os = Jabp.sos.getStandingOrder(i);
				Jabp.sos.deleteStandingOrder(os);
			}
			n = dis.readInt();
			for (int j = 0; j < n; j++) {
				int len = dis.readInt();
				byte b1[] = new byte[len];
				dis.read(b1, 0, len);
				StandingOrder m = Jabp.sos.standingOrderFromByteArray(b1);

				// Transfer halves are rebuilt exactly as in syncJabpLite: "Rent" of -500 becomes
				// "Rent >" and then "Rent <" at 500 in the account named by
				// Jabp.sos.transferAccount.
				if (Jabp.sos.transferFlag) {
					m.category = Jabp.cs.getCategory("Transfer");
					//Change names to "xxx >" or "xxx <" and write out
					if (m.amount < 0) {
						m.name = m.name + " >";
					} else {
						m.name = m.name + " <";
					}
				}
				Jabp.sos.addStandingOrder2(m);

				//If transfer, do it again
				if (Jabp.sos.transferFlag) {

					//Reverse amount and write
					m.amount = -m.amount;

					//Change names to "xxx <" or "xxx >" and write out
					if (m.amount < 0) {
						m.name = m.name.substring(0, m.name.length() - 1) + ">";
					} else {
						m.name = m.name.substring(0, m.name.length() - 1) + "<";
					}

					m.account = Jabp.as.getAccount(Jabp.sos.transferAccount);
					Jabp.sos.addStandingOrder2(m);
				}
			}

			um.removeMessage();
			um = new UntimedMessage("Importing regulars");

			//Delete any default regular files
			Regular rgg;
			max = Jabp.rs.size();
			for (int i = 0; i < max; i++) {
				rgg = Jabp.rs.getRegular(i);
				Jabp.rs.deleteRegular(rgg);
			}
			n = dis.readInt();
			for (int j = 0; j < n; j++) {
				int len = dis.readInt();
				byte b1[] = new byte[len];
				dis.read(b1, 0, len);
				Regular rg = Jabp.rs.regularFromByteArray(b1);
				Jabp.rs.addRegular2(rg);
			}
			// Jabp.jp.regularNumber is set to the number of regulars read.
			Jabp.jp.regularNumber = n;

			um.removeMessage();
			um = new UntimedMessage("Importing investments");

			//Delete any default investment files
			Investment ir;
			max = Jabp.is.size();
			for (int i = 0; i < max; i++) {
				ir = Jabp.is.getInvestment(i);
				Jabp.is.deleteInvestment(ir);
			}

			n = dis.readInt();
			for (int j = 0; j < n; j++) {
				int len = dis.readInt();
				byte b1[] = new byte[len];
				dis.read(b1, 0, len);
				Investment inv = Jabp.is.investmentFromByteArray(b1);
				Jabp.is.addInvestment2(inv);
			}

			um.removeMessage();
			um = new UntimedMessage("Importing transactions");

			//Close current transaction file and re-open
			Jabp.ts.closeTransactionFiles();
			Jabp.ts = new TransactionStore(Jabp.jabpFile);

			//Import transactions
			n = dis.readInt();

			int m = 0;
			for (int j = 0; j < n; j++) {
				int len = dis.readInt();
				byte b1[] = new byte[len];
				dis.read(b1, 0, len);
				Transaction b2 = Jabp.ts.transactionFromByteArray(b1);

				//Find account
				Account a = b2.account;

				TransactionIndex ti = new TransactionIndex(a);

				ti.addTransaction(b2);
				ti.updateIndexFile(a);
				a = null;

				m++;
				// The progress text changes every 100 transactions, by the same integer-division
				// test as in syncJabpLite.
				if (m == (m / 100) * 100) {
					um.removeMessage();
					um = new UntimedMessage(m + " transactions");
				}
			}

			um.removeMessage();
			um = new UntimedMessage("Importing Preferences");

			int len = dis.readInt();
			byte b2[] = new byte[len];
			dis.read(b2, 0, len);
			// preferencesFromByteArray takes the password, date type and decimal places from this
			// final record.
			preferencesFromByteArray(b2);

			//Ensure that all accounts and investments have valid currencies
			um.removeMessage();
			um = new UntimedMessage("Updating home currency");

			//Check accounts
			Enumeration en = Jabp.as.ht.keys();
			while (en.hasMoreElements()) {
				String key = (String) en.nextElement();
				Account a = Jabp.as.getAccount(key);
				if (Jabp.ccys.getCurrency(a.currency) == null) {
					a.currency = Jabp.homeCurrency.code;
					Jabp.as.setAccount(a, true);
				}
			}

			//Check investments
			en = Jabp.is.ht.keys();
			while (en.hasMoreElements()) {
				String key = (String) en.nextElement();
				Investment i = Jabp.is.getInvestment(key);
				if (Jabp.ccys.getCurrency(i.currency) == null) {
					i.currency = Jabp.homeCurrency.code;
					Jabp.is.setInvestment(i, true);
				}
			}

			um.removeMessage();
			dis.close();
		} catch (java.io.IOException e) {
			System.out.println("Error reading JabpLite.dat");
		}

		//Ask for password
		if (!checkPassword()) {
			closeFiles();
			System.exit(0);
		}
		setAccountView();
	}

	/**
	 * Writes the open data as JabpLite.dat in the layout importJabpLite reads. The bytes go to
	 * JabpLite.tmp first, and only after the stream closes is any old JabpLite.dat deleted and the
	 * temp file renamed, so an IOException while writing leaves the old file in place.
	 */
	void exportJabpLite() {
		File file;

		DialogManager cd = new DialogManager("Export to JabpLite");
		cd.addText2("See Help for details.  Your current data");
		cd.addText2("will be exported to file JabpLite.dat");
		TextField tf1 = cd.addTextField("Directory", Jabp.jp.directory);
		cd.addOKCancelButtons();
		cd.centerShow();

		if (!cd.checkButtons()) {
			cd.dispose();
			return;
		}

		Jabp.jp.directory = cd.getUserText(tf1);
		//Add '/' if missing
		if (!Jabp.jp.directory.endsWith("/"))
			Jabp.jp.directory = Jabp.jp.directory + "/";

		cd.dispose();

		(new File(Jabp.jp.directory)).mkdirs();
		file = new File(Jabp.jp.directory + "JabpLite.tmp");

		//Ask for time offset and decimal places
		DialogManager dialogManager = new DialogManager("Time Offset");
		dialogManager.addText2("See Help for details.  Normally leave");
		dialogManager.addText2("this option set to zero");
		Choice cb1 = dialogManager.addChoice("Hours");
		for (int j = -23; j < 24; j++) {
			dialogManager.addChoiceItem(cb1, String.valueOf(j));
		}
		dialogManager.setSelectedChoice(cb1, 23 + Jabp.jp.hoursOffset);

		Choice cb2 = dialogManager.addChoice("Decimal Places for Holdings");
		dialogManager.addChoiceItem(cb2, "0");
		dialogManager.addChoiceItem(cb2, "1");
		dialogManager.addChoiceItem(cb2, "2");
		dialogManager.addChoiceItem(cb2, "3");
		dialogManager.setSelectedChoice(cb2, Jabp.jp.holdingDecimalPlacesJabpLite);

		Choice cb3 = dialogManager.addChoice("Decimal Places for Prices");
		dialogManager.addChoiceItem(cb3, "2");
		dialogManager.addChoiceItem(cb3, "3");
		dialogManager.addChoiceItem(cb3, "4");
		dialogManager.addChoiceItem(cb3, "5");
		dialogManager.setSelectedChoice(cb3, Jabp.jp.priceDecimalPlacesJabpLite - 2);

		dialogManager.addOKCancelButtons();
		dialogManager.centerShow();
		if (!dialogManager.checkButtons()) {
			dialogManager.dispose();
			return;
		}

		Jabp.jp.hoursOffset = (dialogManager.getSelectedChoiceItem(cb1) - 23);
		this.hoursOffset = Jabp.jp.hoursOffset * 3600000;

		Jabp.jp.holdingDecimalPlacesJabpLite = dialogManager.getSelectedChoiceItem(
				cb2);
		Jabp.jp.priceDecimalPlacesJabpLite = dialogManager.getSelectedChoiceItem(cb3) + 2;

		dialogManager.dispose();

		hideComponents();

		av = null;
		cv = null;
		tv = null;
		sov = null;
		iv = null;
		ccv = null;
		fv = null;

		try {
			dos = null;

			if (Jabp.jp.machineType.equals("UIQ2")) {
				dos = new DataOutputStream(new FileOutputStream(file));
			} else {
				dos = new DataOutputStream(new BufferedOutputStream(
						new FileOutputStream(file), 8192));
			}

			um = new UntimedMessage("Exporting Accounts");

			int total = Jabp.as.size();
			dos.writeInt(total);
			Account ar;

			//Export accounts
			//Close old RandomAccessFile
			Jabp.as.closeRandomAccessFile();
			Jabp.as.openDataInputStream();
			for (int i = 0; i < total; i++) {
				ar = Jabp.as.getAccount2();
				byte[] b1 = Jabp.as.toByteArray(ar);
				dos.writeInt(b1.length);
				dos.write(b1, 0, b1.length);
			}
			Jabp.as.closeDataInputStream();
			Jabp.as.openRandomAccessFile2();

			um.removeMessage();
			um = new UntimedMessage("Exporting Categories");

			//Export categories
			total = Jabp.cs.size();
			dos.writeInt(total);

			Jabp.cs.closeRandomAccessFile();
			Jabp.cs.openDataInputStream();
			Category cr;
			for (int i = 0; i < total; i++) {
				cr = Jabp.cs.getCategory2();
				byte[] b1 = Jabp.cs.toByteArray(cr);
				dos.writeInt(b1.length);
				dos.write(b1, 0, b1.length);
			}
			Jabp.cs.closeDataInputStream();
			Jabp.cs.openRandomAccessFile2();

			um.removeMessage();
			um = new UntimedMessage("Exporting Currencies");

			//Export currencies
			total = Jabp.ccys.size();
			dos.writeInt(total);

			Currency ccy;
			for (int i = 0; i < total; i++) {
				ccy = Jabp.ccys.getCurrency(i);
				byte[] b1 = Jabp.ccys.toByteArray(ccy);
				dos.writeInt(b1.length);
				dos.write(b1, 0, b1.length);
			}

			um.removeMessage();
			um = new UntimedMessage("Exporting Standing Orders");

			//Export standing orders
			//Paired transfer orders are written once, so count only one half
			Jabp.sos.closeRandomAccessFile();
			Jabp.sos.openDataInputStream();
			total = Jabp.sos.size();
			int subtract = 0;
			// The first pass only counts names ending ">", one per pair, so halves "Rent <" and
			// "Rent >" count as 2 - 1 = 1 record. The stream is then reopened so the second pass
			// starts again at the first record.
			for (int j = 0; j < total; j++) {
				StandingOrder os2 = Jabp.sos.getStandingOrder2();
				if (os2.name.endsWith(">")) {
					subtract = subtract + 1;
				}
			}
			dos.writeInt(total - subtract);

			Jabp.sos.closeDataInputStream();
			Jabp.sos.openDataInputStream();
			//Use this vector to hold older records
			Vector v = new Vector();

			// Each half loses its last two characters, " <" or " >", and the first half seen waits
			// in v. When its partner arrives, the waiting half's account name goes into
			// Jabp.sos.transferAccount, transferFlag is set, the waiting half is dropped, and the
			// partner alone is serialized. Both fields are reset before every record, so ordinary
			// orders are written with them cleared; a half whose partner never appears is not
			// written.
			for (int j = 0; j < total; j++) {
				Jabp.sos.transferAccount = "";
				Jabp.sos.transferFlag = false;
				StandingOrder os = Jabp.sos.getStandingOrder2();

				//Remove '<' or '>' from the name
				if (os.name.endsWith("<") || os.name.endsWith(">")) {
					os.name = os.name.substring(0, os.name.length() - 2);
					if (v.size() > 0) {

						for (int k = 0; k < v.size(); k++) {
							StandingOrder osl = (StandingOrder) v.elementAt(k);

							if (os.name.equals(osl.name)) {

								//Get account that payment is transferred to.
								Jabp.sos.transferAccount = osl.account.name;
								Jabp.sos.transferFlag = true;

								v.removeElementAt(k);
							}
						}
					}
					if (Jabp.sos.transferFlag) {
						//Matching half found - write this record
					} else {
						v.addElement(os);
						continue;
					}
				}
				byte[] b1 = Jabp.sos.toByteArray(os);
				dos.writeInt(b1.length);
				dos.write(b1, 0, b1.length);
			}
			Jabp.sos.closeDataInputStream();
			Jabp.sos.openRandomAccessFile2();
			um.removeMessage();
			um = new UntimedMessage("Exporting Regulars");

			//Export regulars
			total = Jabp.rs.size();
			dos.writeInt(total);
			Regular rgg;

			for (int j = 0; j < total; j++) {
				// Regulars are read by index through elementAt, with no stream switch.
				rgg = (Regular) Jabp.rs.elementAt(j);
				byte[] b1 = Jabp.rs.toByteArray(rgg);
				dos.writeInt(b1.length);
				dos.write(b1, 0, b1.length);
			}

			um.removeMessage();
			um = new UntimedMessage("Exporting Investments");

			//Export investments
			total = Jabp.is.size();
			dos.writeInt(total);

			Jabp.is.closeRandomAccessFile();
			Jabp.is.openDataInputStream();
			Investment ir;
			for (int j = 0; j < total; j++) {
				ir = Jabp.is.getInvestment2();
				byte[] b1 = Jabp.is.toByteArray(ir);
				dos.writeInt(b1.length);
				dos.write(b1, 0, b1.length);
			}
			Jabp.is.closeDataInputStream();
			Jabp.is.openRandomAccessFile2();

			um.removeMessage();
			um = new UntimedMessage("Exporting Transactions");

			//Export transactions
			total = Jabp.ts.size();
			dos.writeInt(total);
			Transaction b;
			int k = 0;
			//Go through the accounts
			Enumeration e = Jabp.as.ht.keys();
			while (e.hasMoreElements()) {
				String s = (String) e.nextElement();
				//Get account
				Account ar1 = Jabp.as.getAccount(s);

				TransactionIndex ti = new TransactionIndex(ar1);

				//Export transactions for this account
				for (int k2 = 0; k2 < ti.size(); k2++) {
					b = ti.getTransaction(ar1, k2);
					byte[] b1 = Jabp.ts.toByteArray(b);
					dos.writeInt(b1.length);
					dos.write(b1, 0, b1.length);

					k++;
					if (k == (k / 100) * 100) {
						um.removeMessage();
						um = new UntimedMessage(k + " transactions");
					}
				}
			}

			um.removeMessage();
			um = new UntimedMessage("Creating Preferences");

			//Get preferences
			byte[] b2 = preferencesToByteArray();
			dos.writeInt(b2.length);
			dos.write(b2, 0, b2.length);
			um.removeMessage();

			// Closing flushes the 8192-byte buffer before the rename.
			dos.close();

			//Delete old file
			File file2;
			file2 = new File(Jabp.jp.directory + "JabpLite.dat");
			if (file2.exists()) {
				file2.delete();
			}

			//Rename temp file as JabpLite
			file.renameTo(file2);
		} catch (java.io.IOException e) {
			System.out.println("Error writing JabpLite.dat");
		}
		setAccountView();
	}

	/**
	 * Builds the final preferences record: only the home currency code, a password flag with the
	 * password, Jabp.jp.dateType and the two JabpLite decimal-place settings carry live values,
	 * and every other field is a fixed value. preferencesFromByteArray reads the fields back in
	 * the same order and types, so both methods must change together.
	 */
	byte[] preferencesToByteArray() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try {

			dos.writeUTF(Jabp.homeCurrency.code);
			dos.writeBoolean(true);
			dos.writeInt(0);
			dos.writeInt(0);
			dos.writeInt(0x80ff80);
			dos.writeInt(0x8080ff);
			dos.writeInt(0xffffff);
			// The flag is false for an empty password; the password string is written either way.
			if (Jabp.password.equals("")) {
				dos.writeBoolean(false);
			} else {
				dos.writeBoolean(true);
			}
			dos.writeUTF(Jabp.password);
			dos.writeInt(Jabp.jp.dateType);
			dos.writeInt(0);
			dos.writeBoolean(true);
			dos.writeBoolean(false);
			dos.writeBoolean(false);
			dos.writeUTF("");
			dos.writeBoolean(false);
			dos.writeBoolean(false);
			dos.writeBoolean(false);
			dos.writeBoolean(false);
			dos.writeBoolean(true);
			dos.writeBoolean(false);
			dos.writeBoolean(false);
			dos.writeBoolean(false);
			dos.writeBoolean(false);
			dos.writeBoolean(false);
			dos.writeBoolean(false);
			dos.writeInt(Jabp.jp.holdingDecimalPlacesJabpLite);
			dos.writeInt(Jabp.jp.priceDecimalPlacesJabpLite);
			dos.close();
		} catch (IOException ie) {
		}
		return bos.toByteArray();
	}

	/**
	 * Skips the home currency code and the fixed fields, and keeps the password only when its flag
	 * is true, so an exported "" imports as no password. A read error leaves the later fields at
	 * their old values and prints the exception.
	 */
	void preferencesFromByteArray(byte[] ba) {

		boolean bln;

		try {
			DataInputStream dataInputStream = new DataInputStream(
					new ByteArrayInputStream(ba));

			dataInputStream.readUTF();
			dataInputStream.readBoolean();
			dataInputStream.readInt();
			dataInputStream.readInt();
			dataInputStream.readInt();
			dataInputStream.readInt();
			dataInputStream.readInt();

			bln = dataInputStream.readBoolean();
			String s = dataInputStream.readUTF();
			Jabp.password = "";
			if (bln) {
				Jabp.password = s;
			}

			Jabp.jp.dateType = dataInputStream.readInt();
			dataInputStream.readInt();
			dataInputStream.readBoolean();
			dataInputStream.readBoolean();
			dataInputStream.readBoolean();
			dataInputStream.readUTF();
			dataInputStream.readBoolean();
			dataInputStream.readBoolean();
			dataInputStream.readBoolean();
			dataInputStream.readBoolean();
			dataInputStream.readBoolean();
			dataInputStream.readBoolean();
			dataInputStream.readBoolean();
			dataInputStream.readBoolean();
			dataInputStream.readBoolean();
			dataInputStream.readBoolean();
			dataInputStream.readBoolean();
			Jabp.jp.holdingDecimalPlacesJabpLite = dataInputStream.readInt();
			Jabp.jp.priceDecimalPlacesJabpLite = dataInputStream.readInt();
			dataInputStream.close();
		} catch (IOException ie) {
			System.err.println(ie + " ps4a");
		}
	}

	/**
	 * Closes every file and records the session: Jabp.sync if open, then each store, with the
	 * currency and regular files written under Jabp.jabpFile. Properties are saved, and the
	 * integrity check file is recreated so openFiles can later select this base name.
	 */
	void closeFiles() {

		//Close loose RandomAccessFile
		if (raf != null) {
			try {
				raf.close();
			} catch (IOException e) {
			}

		}

		Jabp.ts.closeTransactionFiles();
		Jabp.sos.closeStandingOrderFiles();
		Jabp.is.closeInvestmentFiles();
		Jabp.cs.closeCategoryFiles();
		Jabp.as.closeAccountFiles();
		Jabp.ccys.closeCurrencyFiles(Jabp.jabpFile, true);
		Jabp.rs.closeRegularFiles(Jabp.jabpFile, true);

		Jabp.jp.saveJabpProperties();

		//Create integrity check file
		createIntegrityCheckFile(Jabp.jabpFile);
	}

	/**
	 * newFiles calls this with choice false, after closeFiles and before setJabpFiles creates the
	 * files again.
	 */
	void deleteFiles() {
		Jabp.rs.deleteRegularFiles();
		Jabp.ts.deleteTransactionFiles();
		Jabp.sos.deleteStandingOrderFiles();
		Jabp.is.deleteInvestmentFiles();
		Jabp.cs.deleteCategoryFiles();
		Jabp.as.deleteAccountFiles();
		Jabp.ccys.deleteCurrencyFiles();
	}

	void setAccountView() {
		hideComponents();
		setTitle("Jabp: Account view");
		// Built once and reused; every other child of the frame stays added but hidden by
		// hideComponents.
		if (av == null) {
			av = new AccountView();
			add("Center", av);
		}
		// Balances may have changed in other views (transactions, FX adjustments) since the last paint.
		av.setTotals();
		pack();
		show();
		av.setVisible(true);
		av.requestFocus();
	}

	/**
	 * Builds the account view but leaves it hidden, giving goToChosenAccount an av to set a
	 * selection on before switching to the transaction view.
	 */
	void setAccountView2() {
		hideComponents();
		setTitle("Jabp: Account view");
		if (av == null) {
			av = new AccountView();
			add("Center", av);
		}

		av.setVisible(false);
		pack();
	}

	/**
	 * Same pattern for categories, and for the standing order, investment and currency views
	 * below: hide everything, build the view only if its field is null, pack to screenSize, then
	 * show and focus it.
	 */
	void setCategoryView() {
		hideComponents();
		setTitle("Jabp: Category view");
		if (cv == null) {
			cv = new CategoryView();
			add("Center", cv);
		}
		pack();
		show();
		cv.setVisible(true);
		cv.requestFocus();
	}

	void setStandingOrderView() {
		hideComponents();
		setTitle("Jabp: Standing Order view");
		if (sov == null) {
			sov = new StandingOrderView();
			add("Center", sov);
		}
		pack();
		show();
		sov.setVisible(true);
		sov.requestFocus();
	}

	void setInvestmentView() {
		hideComponents();
		setTitle("Jabp: Investment view");
		if (iv == null) {
			iv = new InvestmentView();
			add("Center", iv);
		}
		pack();
		show();
		iv.setVisible(true);
		iv.requestFocus();
	}

	/**
	 * With no selected account this asks for one through goToChosenAccount, which selects it and
	 * calls back here with false. Otherwise a new TransactionView is built every time and stored
	 * on the selected account's tv, where syncJabpLite clears it.
	 */
	void setTransactionView(boolean directionForward) {

		if (av == null || av.selected == null || av.selected.name == null) {

			//Prompt user to select an account
			goToChosenAccount();
		} else {
			hideComponents();

			//Display full account name if possible
			if (screenSize.width > 320)
				setTitle("Jabp: Transactions for " + av.selected.name);
			else
				setTitle("Jabp: " + av.selected.name);

			av.selected.tv = new TransactionView(av.selected, directionForward);
			add("Center", av.selected.tv);
			pack();
			show();
			av.selected.tv.setVisible(true);
			av.selected.tv.requestFocus();
		}
	}

	/**
	 * Selects an account by name, building av first if needed, then opens its transactions with
	 * direction true. A name getAccount cannot find makes the selection null, so the call falls
	 * back to the account prompt.
	 */
	void setTransactionView(String account) {

		Account a = Jabp.as.getAccount(account);
		if (av == null) {
			av = new AccountView();
			add("Center", av);
			pack();
		}
		av.selected = a;
		setTransactionView(true);
	}

	void setCurrencyView() {
		hideComponents();
		setTitle("Jabp: Currency view");
		if (ccv == null) {
			ccv = new CurrencyView();
			add("Center", ccv);
		}
		pack();
		show();
		ccv.setVisible(true);
		ccv.requestFocus();
	}

	/**
	 * The graph, find and help views are created anew on each visit and added beside the hidden
	 * older children.
	 */
	void setGraphView() {
		hideComponents();
		setTitle("Jabp: Graph view");
		gv = new GraphView();
		add("Center", gv);
		pack();
		show();
		gv.requestFocus();
	}

	void setFindView(Find f) {
		hideComponents();
		setTitle("Jabp: Find view");
		fv = new FindView(f);
		add("Center", fv);
		pack();
		show();
		fv.requestFocus();
	}

	/**
	 * Lists the sorted account names with the current selection preselected; on OK the chosen
	 * account becomes av.selected and its transactions open with direction false. Cancel disposes
	 * the dialog and leaves the display as it was.
	 */
	void goToChosenAccount() {

		DialogManager dialogManager = new DialogManager("Go to account");

		//Choose account first
		Choice cb1 = dialogManager.addChoice("Account");
		Vector v = new Vector();

		//Compile vector of account names
		Enumeration en = Jabp.as.ht.keys();
		while (en.hasMoreElements()) {
			v.addElement(en.nextElement());
		}

		//Sort vector
		Sort.sortString(v, 0, Jabp.as.size() - 1, false);

		for (int jj = 0; jj < Jabp.as.size(); jj++) {
			String accountName = (String) v.elementAt(jj);
			dialogManager.addChoiceItem(cb1, accountName);
			if (av != null && av.selected != null) {
				if (av.selected.name.equals(accountName)) {
					//Set to currently selected account
					dialogManager.setSelectedChoice(cb1, accountName);
				}
			}
		}
		dialogManager.addOKCancelButtons();
		dialogManager.centerShow();
		if (dialogManager.checkButtons()) {
			String accountName = dialogManager.getSelectedChoiceString(cb1);

			//Get account
			Account a = Jabp.as.getAccount(accountName);
			if (a == null) {
				tm = new TimedMessage("Could not find account");
				dialogManager.dispose();
				return;
			}

			//Prevent failure if accountView not set up
			if (av == null) {
				setAccountView2();
			}
			av.selected = a;
			setTransactionView(false);
		}
		dialogManager.dispose();
	}

	// Call preferences dialog box
	void setPreferences() {

		//Remember current sync mode
		int tempSync = Jabp.jp.syncMode;

		// Only when Jabp.jp.setProperties returns true are the views rebuilt, and the sync log is
		// set up only when sync mode went from off to on.
		if (Jabp.jp.setProperties()) {
			av = null;
			cv = null;
			tv = null;
			sov = null;
			iv = null;
			ccv = null;
			fv = null;
			setAccountView();

			//Open sync file if appropriate
			if (Jabp.jp.syncMode == 1 && tempSync == 0) {

				//Open sync file
				setUpSync();
			}
		}
	}

	/**
	 * Compresses each store's files, closes the currency and regular files with false, zeroes
	 * reclaimSpace, the figure showInformation says Compress recovers, and reopens all files under
	 * the same name. Views are nulled first and the account view rebuilt last.
	 */
	void compressFiles() {
		hideComponents();
		av = null;
		cv = null;
		tv = null;
		sov = null;
		iv = null;
		ccv = null;
		fv = null;

		Jabp.is.compressInvestmentFiles();
		Jabp.sos.compressStandingOrderFiles();
		Jabp.ts.compressTransactionFiles();
		Jabp.cs.compressCategoryFiles();
		Jabp.as.compressAccountFiles();

		Jabp.ccys.closeCurrencyFiles(Jabp.jabpFile, false);
		Jabp.rs.closeRegularFiles(Jabp.jabpFile, false);

		//Reset free space
		Jabp.jp.reclaimSpace = 0;
		Jabp.setJabpFiles(Jabp.jabpFile, false, true);

		//Display accounts
		setAccountView();
	}

	/**
	 * Runs the five recreate...Index calls, closes the currency and regular files and reopens
	 * everything; unlike compressFiles it does not redisplay, leaving that to its caller.
	 */
	void reIndex() {

		hideComponents();
		av = null;
		cv = null;
		tv = null;
		sov = null;
		iv = null;
		ccv = null;
		fv = null;

		Jabp.as.recreateAccountIndex();
		Jabp.cs.recreateCategoryIndex();
		Jabp.sos.recreateStandingOrderIndex();
		Jabp.is.recreateInvestmentIndex();
		Jabp.ts.recreateTransactionIndex();
		Jabp.ccys.closeCurrencyFiles(Jabp.jabpFile, false);
		Jabp.rs.closeRegularFiles(Jabp.jabpFile, false);

		Jabp.setJabpFiles(Jabp.jabpFile, false, true);
	}

	/**
	 * Balances are reset in the account and category files, both stores are recreated from disk so
	 * they start from those reset values, the transactions and then the standing orders are
	 * applied again through their reGenerate methods, and every file is closed and reopened before
	 * the account view returns.
	 */
	void reGenerate() {

		DialogManager cd = new DialogManager("Jabp message");
		cd.addText2("Use this option if");
		cd.addText2("your balances are incorrect");
		cd.addText2("This option can take several");
		cd.addText2("minutes to complete");
		cd.addOKCancelButtons();
		cd.centerShow();
		if (!cd.checkButtons()) {
			cd.dispose();
			return;
		} else {
			cd.dispose();
		}

		hideComponents();

		av = null;
		cv = null;
		tv = null;
		sov = null;
		iv = null;
		ccv = null;
		fv = null;

		//Reset all account and category balances
		Jabp.as.resetBalances();
		Jabp.cs.resetBalances();

		//Re-open account and category stores
		Jabp.as = new AccountStore(Jabp.jabpFile);

		Jabp.cs = new CategoryStore(Jabp.jabpFile);

		//Apply all transactions
		Jabp.ts.reGenerate();

		//Apply all standing orders

		Jabp.sos.reGenerate();

		//Close, save and re-open other files
		Jabp.ccys.closeCurrencyFiles(Jabp.jabpFile, true);
		Jabp.rs.closeRegularFiles(Jabp.jabpFile, true);

		Jabp.as.closeAccountFiles();
		Jabp.cs.closeCategoryFiles();
		Jabp.sos.closeStandingOrderFiles();
		Jabp.is.closeInvestmentFiles();

		//Re-open all files
		Jabp.setJabpFiles(Jabp.jabpFile, false, true);

		//Display accounts
		setAccountView();
	}

	/**
	 * Hides every child rather than removing it, so cached views keep their state and the frame
	 * can hold several hidden views at once.
	 */
	void hideComponents() {

		//Hide all components
		if (getComponentCount() == 0) {
			return;
		} else {
			for (int i = 0; i < getComponentCount(); i++) {
				getComponent(i).setVisible(false);
			}
		}
	}

	/**
	 * Shows every child, not only the last view, then the frame; checkPassword and setPassword use
	 * it after a password dialog.
	 */
	void showComponents() {

		//Show all components
		if (getComponentCount() == 0) {
			return;
		} else {
			for (int i = 0; i < getComponentCount(); i++) {
				getComponent(i).setVisible(true);
			}
		}
		show();
	}

	/**
	 * Asks for the current password, then loops until both entries match or Cancel keeps the old
	 * one. Matching empty entries set the password to "", which checkPassword treats as no password.
	 */
	void setPassword() {

		//Ask for password first
		if (!checkPassword()) {
			return;
		}

		for (;;) {
			DialogManager dialogManager = new DialogManager("Set password");
			TextField tf1 = dialogManager.addTextField("New Password", "");
			tf1.setEchoChar('*');
			TextField tf2 = dialogManager.addTextField("Type Again", "");
			tf2.setEchoChar('*');
			dialogManager.addOKCancelButtons();
			dialogManager.centerShow();
			if (!dialogManager.checkButtons()) {
				dialogManager.dispose();
				return;
			}
			if (dialogManager.getUserText(tf1).equals(dialogManager.getUserText(tf2))) {
				Jabp.password = dialogManager.getUserText(tf1);
				//Display accounts
				showComponents();
				dialogManager.dispose();
				return;
			}
			tm = new TimedMessage("Passwords do not match");
			dialogManager.dispose();
		}
	}

	/**
	 * An empty password passes at once. Otherwise the frame's children are hidden and up to three
	 * dialogs compare the typed text exactly with Jabp.password; a match shows them again and
	 * returns true, and three misses return false with everything still hidden.
	 */
	boolean checkPassword() {

		//Return true if no password set
		if (Jabp.password.equals("")) {
			return true;
		}
		hideComponents();

		for (int j = 0; j < 3; j++) {
			DialogManager dialogManager = new DialogManager("Check password");
			dialogManager.addText2("Attempt " + (j + 1) + " of 3");
			TextField tf1 = dialogManager.addTextField("Password", "");
			tf1.setEchoChar('*');
			dialogManager.addButton("OK");
			dialogManager.centerShow();
			if (dialogManager.getUserText(tf1).equals(Jabp.password)) {

				//Display all components
				dialogManager.dispose();
				showComponents();
				return true;
			}
			dialogManager.dispose();
		}
		return false;
	}

	/**
	 * askForDate returns the chosen account name, possibly "All Accounts", or "" on Cancel or a
	 * bad date; the parsed date it leaves in the date field is what FutureBalanceView receives.
	 */
	void calculateFuture() {
		String accName = "";
		if (Jabp.fm.av != null) {
			if (Jabp.fm.av.selected != null) {
				accName = Jabp.fm.av.selected.name;
			}
		}
		String s = askForDate(new Date(), accName);
		if (s.equals("")) {
			return;
		}
		hideComponents();
		setTitle("Jabp: Future Balance");
		fbv = new FutureBalanceView(s, date);
		add("Center", fbv);
		pack();
		show();
		fbv.setVisible(true);
	}

	/**
	 * The date text uses day-first formats when Jabp.jp.dateType is 0 or 2 and month-first when it
	 * is 1 or 3, with hour 02 added on parsing. The text is parsed before the ">" button is
	 * checked, so bad text ends the dialog even when the button was pressed; otherwise ">" opens a
	 * DateChooser and restarts with the chosen date and account.
	 */
	String askForDate(Date dt, String accName) {

		//Specify account
		DialogManager dialogManager = new DialogManager("Specify processing date");
		Choice cb1 = dialogManager.addChoice("Account");
		Vector v = new Vector();

		//Compile vector of account names
		Enumeration en = Jabp.as.ht.keys();
		while (en.hasMoreElements()) {
			v.addElement(en.nextElement());
		}

		//Sort vector
		Sort.sortString(v, 0, Jabp.as.size() - 1, false);

		// "All Accounts" is appended after sorting, so the loop runs to size() + 1 to include it.
		v.addElement("All Accounts");

		for (int jj = 0; jj < Jabp.as.size() + 1; jj++) {
			String accountName = (String) v.elementAt(jj);
			dialogManager.addChoiceItem(cb1, accountName);

		}
		//Set account name to value set in calling method
		dialogManager.setSelectedChoice(cb1, accName);

		//Set date properties
		SimpleDateFormat dateFormat = null;
		SimpleDateFormat dateTimeFormat = null;

		if ((Jabp.jp.dateType == 0) || (Jabp.jp.dateType == 2)) {

			dateFormat = new SimpleDateFormat("dd/MM/yyyy");
			dateTimeFormat = new SimpleDateFormat("dd/MM/yyyy HH");
		}

		if ((Jabp.jp.dateType == 1) || (Jabp.jp.dateType == 3)) {

			dateFormat = new SimpleDateFormat("MM/dd/yyyy");
			dateTimeFormat = new SimpleDateFormat("MM/dd/yyyy HH");
		}

		TextField tf1 = dialogManager.addTextFieldWithButton("Date", dateFormat
				.format(dt));

		dialogManager.addOKCancelButtons();
		dialogManager.centerShow();
		if (dialogManager.checkButtons()) {
			try {
				date = dateTimeFormat
						.parse(dialogManager.getUserText(tf1) + " 02");
			} catch (ParseException pe) {
				tm = new TimedMessage("Date error");
				return "";
			}
			String accountName = dialogManager.getSelectedChoiceString(cb1);
			if (dialogManager.checkButtonText().equals(">")) {
				GregorianCalendar gc = new GregorianCalendar();
				DateChooser dateChooser = new DateChooser(Jabp.fm, gc);
				if (dateChooser.showDateChooser() == 1)
					gc = dateChooser.getDate();
				return askForDate(gc.getTime(), accountName);
			} else {
				dialogManager.dispose();
			}
			return accountName;
		}
		dialogManager.dispose();
		return "";
	}

	//Create directory if necessary and return new file
	File getNewFileName(String heading, String prompt1, String prompt2) {

		// The base directory is the user home, treated as empty when it is ".", with a slash
		// added, or "d:/" when the machine type is "UIQ3"; a Jabp folder is created under it. The
		// typed name is placed beside the open file, or in that folder when none is open, and a
		// save FileDialog confirms it; the dialog's directory and file form the result, and Cancel
		// there returns null.
		String f = "";
		String homeDirectory = System.getProperty("user.home");
		if (homeDirectory.equals(".")) {
			homeDirectory = "";
		}
		if (!homeDirectory.endsWith("/") && !homeDirectory.endsWith("\\")) {
			homeDirectory = homeDirectory + "/";
		}
		// Use d:/ on UIQ3
		if (Jabp.jp.machineType.equals("UIQ3")) {
			homeDirectory = "d:/";
		}
		// Add Jabp directory to home directory
		File directory = new File(homeDirectory + "Jabp");
		directory.mkdirs();
		DialogManager dialogManager = new DialogManager(heading);
		dialogManager.addText2(prompt1);
		dialogManager.addText2(prompt2);
		dialogManager.addText2("");
		TextField tf1 = dialogManager.addTextField("Name", "");
		dialogManager.addOKCancelButtons();
		dialogManager.centerShow();
		// Cancel or an empty name returns null.
		if (!dialogManager.checkButtons() || dialogManager.getUserText(tf1).equals("")) {
			return null;
		}
		dialogManager.dispose();

		//Create initial filename
		if (Jabp.jabpFile == null) {
			f = directory.getAbsolutePath() + "/" + dialogManager.getUserText(tf1);
		} else {
			f = Jabp.jabpFile.getParent() + "/" + dialogManager.getUserText(tf1);
		}

		FileDialog fileDialog = new FileDialog(Jabp.fm, "Confirm file",
				FileDialog.SAVE);

		File temp = new File(f);
		fileDialog.setDirectory(temp.getParent());

		fileDialog.setFile(dialogManager.getUserText(tf1));
		dialogManager.dispose();
		fileDialog.show();
		if (fileDialog.getFile() == null) {
			return null;
		}
		f = fileDialog.getDirectory() + fileDialog.getFile();
		return new File(f);
	}

	// Limit screen size to 640x480
	void getScreenSize() {
		// Each side is capped separately: 1024x768 becomes 640x480, while 320x240 is kept as it
		// is.
		screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		if (screenSize.width > 640) {
			screenSize.width = 640;
		}
		if (screenSize.height > 480) {
			screenSize.height = 480;
		}
	}

	/**
	 * pack() in every view switch asks for this size, so the frame keeps the capped screen size.
	 */
	public Dimension getPreferredSize() {
		return screenSize;
	}

	/**
	 * Net worth and top expenses views are built new on each call, like the graph view.
	 */
	void showNetWorth() {
		hideComponents();
		setTitle("Jabp: Net Worth");
		nwv = new NetWorthView();
		add("Center", nwv);
		pack();
		show();
		nwv.setVisible(true);
	}

	void showTopExpenses(boolean byAccount, Vector v) {
		hideComponents();
		setTitle("Jabp: Top Expenses");
		tev = new TopExpensesView(byAccount, v);
		add("Center", tev);
		pack();
		show();
		tev.setVisible(true);
	}

	/**
	 * Data size sums the data files of seven stores; index size covers five, as no index file of
	 * Jabp.ccys or Jabp.rs is counted. Memory figures come from Runtime at the moment of display.
	 */
	void showInformation() {
		DialogManager cd = new DialogManager("Jabp Information");
		cd.addText2("File: " + Jabp.jabpFile.getAbsolutePath());
		cd.addText2(Jabp.jp.reclaimSpace + " bytes are reclaimable");
		cd.addText2("by using Compress option");
		cd.addText2("");
		cd.addText2(Jabp.as.size() + " accounts");
		cd.addText2(Jabp.cs.size() + " categories");
		cd.addText2(Jabp.ts.size() + " transactions");
		cd.addText2(Jabp.sos.size() + " standing orders");
		cd.addText2(Jabp.is.size() + " investments");
		cd.addText2(Jabp.ccys.size() + " currencies");
		cd.addText2("");
		long dataSize = Jabp.as.accountFile.length() + Jabp.cs.af.length()
				+ Jabp.ccys.cf.length() + Jabp.is.af.length() + Jabp.ts.af.length()
				+ Jabp.sos.af.length() + Jabp.rs.rf.length();
		long indexSize = Jabp.as.indexFile.length() + Jabp.cs.ai.length()
				+ Jabp.is.ai.length() + Jabp.ts.ai.length() + Jabp.sos.ai.length();

		cd.addText2(dataSize + " data file size");
		cd.addText2(indexSize + " index size");
		cd.addText2("");
		cd.addText2(Runtime.getRuntime().freeMemory() + " free memory");
		cd.addText2(Runtime.getRuntime().totalMemory() + " total memory");
		cd.addText2("");
		cd.addText2(System.getProperty("os.name"));
		cd.addText2(System.getProperty("os.arch"));
		cd.addText2(System.getProperty("os.version"));
		cd.addText2("" + screenSize.width + "x" + screenSize.height + " (to Java)");

		cd.addButton("OK");
		cd.centerShow();
		cd.dispose();

	}

	/**
	 * The help topic chooser opens only after the view is shown and focused.
	 */
	void setHelpView() {
		hideComponents();
		setTitle("Jabp: Help");
		hv = new HelpView();
		add("Center", hv);
		pack();
		show();
		hv.requestFocus();
		hv.chooseHelpTopic();
	}

	void showAbout() {
		DialogManager cd = new DialogManager("About Jabp");
		cd.addText2("Jabp version " + Jabp.version);
		cd.addText2("(c) A. N. Author 2002 - 2009");
		cd.addText2("http://www.jabp.example");
		cd.addText2("email author@jabp.example");
		cd.addButton("OK");
		cd.centerShow();
		cd.dispose();
	}

	/**
	 * Creates an empty file named after the base path plus "_IntegrityCheck.jabp", truncating any
	 * existing one: "/h/Jabp/MyJabp" gives "/h/Jabp/MyJabp_IntegrityCheck.jabp". That name ends in
	 * ".jabp" and holds "_", which is what openFiles requires, so it is how a base name is picked
	 * there. A failure only shows a message.
	 */
	void createIntegrityCheckFile(File f) {
		FileWriter fw;
		String s = f.getAbsolutePath() + "_IntegrityCheck.jabp";
		File file = new File(s);
		try {
			fw = new FileWriter(file);
			fw.close();
		} catch (IOException e) {
			tm = new TimedMessage("Could not create Integrity Check File");
			System.out.println(e);
		}
	}

	/**
	 * Of the WindowListener methods only windowClosing acts; the rest are empty.
	 */
	public void windowActivated(WindowEvent e) {
	}

	public void windowClosed(WindowEvent e) {
	}

	/**
	 * Closing the window saves through closeFiles and exits, just like the Close menu item.
	 */
	public void windowClosing(WindowEvent e) {

		closeFiles();

		System.exit(0);
	}

	public void windowDeactivated(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowOpened(WindowEvent e) {
	}
}
