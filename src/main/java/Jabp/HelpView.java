/*
 * Shows the program's help text in a read-only, vertically scrolling text area, with a footer
 * panel below it. A footer command of "Index" opens a dialog listing 27 topics. When it is
 * confirmed, the text area is cleared, the chosen index is mapped to one topic method, and that
 * method builds the page through showText and newLine. The text area is the only shared state.
 * Every topic method only appends to it, so the clearing step in chooseHelpTopic must run first.
 * Cancelling the dialog, or a footer command of "Cancel", hands control back to the accounts view
 * through Jabp.fm.
 */
package Jabp;

import java.awt.BorderLayout;
import java.awt.Choice;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A help screen: one wrapping text area fills the panel and a footer sits at the bottom. The panel
 * also handles that footer's button events itself.
 */
class HelpView extends Panel implements ActionListener{

  /**
   * Holds the whole current help page. Every topic method appends to it and chooseHelpTopic
   * empties it, so it only ever holds one topic at a time.
   */
  TextArea ta;
  /**
   * Metrics for the same font the panel uses, measured once in the constructor.
   */
  FontMetrics fontMetrics;

  /**
   * Builds the panel in a fixed order: font first, then the text area in the centre, then the
   * footer in the south. Both footer buttons are wired to actionPerformed, which tells them apart
   * by action command, not by which button fired.
   */
  HelpView(){
    // Takes name, weight and size from the user's preferences held in Jabp.jp, so help text
    // matches the rest of the program; Jabp.jp must already be set when this panel is built, or
    // this line throws a NullPointerException.
    Font font=new Font(Jabp.jp.fontName,Jabp.jp.fontWeight,Jabp.jp.fontSize);
    // Set on the panel rather than on the text area; AWT children that have no font of their own
    // inherit the container's font, so the text area picks it up too.
    setFont(font);
    fontMetrics=getFontMetrics(font);
    // Zero rows and columns leave the size entirely to BorderLayout, which stretches the centre
    // component over all space the footer does not take. With only a vertical scrollbar, long
    // paragraphs wrap instead of scrolling sideways.
    ta=new TextArea("",0,0,TextArea.SCROLLBARS_VERTICAL_ONLY);
    setLayout(new BorderLayout());
    add(ta,BorderLayout.CENTER);
    // Read-only so the user cannot type into the help text; appending from code is unaffected.
    ta.setEditable(false);
    // The footer is created with "Index" as its argument, and actionPerformed listens for an
    // "Index" command to open the topic list.
    FooterPanel panel=new FooterPanel("Index");
    add(panel,BorderLayout.SOUTH);
    // Both buttons report to this panel; the command string, not the source, decides what happens.
    panel.b1.addActionListener(this);
    panel.b2.addActionListener(this);
  }

  /**
   * Shows a dialog with a single choice of topics and, on OK, replaces the text with the chosen
   * topic. Each item's position in the list is its index in the switch below, so the two lists
   * must be kept in the same order. Inserting a topic anywhere but the end means renumbering every
   * later case. For example, "View>Accounts" is the ninth item added, so the dialog returns 8 and
   * case 8 calls helpViewAccounts. On Cancel the view switches back to the accounts screen.
   */
  void chooseHelpTopic(){
    DialogManager dm=new DialogManager("Help topics");
    Choice choice=dm.addChoice("Topic");
    dm.addChoiceItem(choice,"General navigation");
    dm.addChoiceItem(choice,"File>New");   
    dm.addChoiceItem(choice,"File>Open");
    dm.addChoiceItem(choice,"File>Import QIF");
    dm.addChoiceItem(choice,"File>Export QIF");
    dm.addChoiceItem(choice,"File>Split Files");
    dm.addChoiceItem(choice,"File>Sync JabpLite");
    dm.addChoiceItem(choice,"File>Import/Export JabpLite");
    dm.addChoiceItem(choice,"View>Accounts");
    dm.addChoiceItem(choice,"View>Categories");
    dm.addChoiceItem(choice,"View>Standing Orders");
    dm.addChoiceItem(choice,"View>Investments");
    dm.addChoiceItem(choice,"View>Transactions");
    dm.addChoiceItem(choice,"View>Currencies");
    dm.addChoiceItem(choice,"View>Graphs");
    dm.addChoiceItem(choice,"View>Find");
    dm.addChoiceItem(choice,"View>Go To");
    dm.addChoiceItem(choice,"Tools>Preferences");
    dm.addChoiceItem(choice,"Tools>Compress");
    dm.addChoiceItem(choice,"Tools>Regenerate");
    dm.addChoiceItem(choice,"Tools>Password");
    dm.addChoiceItem(choice,"Tools>Future Balance");
    dm.addChoiceItem(choice,"Tools>Net Worth");
    dm.addChoiceItem(choice,"Tools>Information");
    dm.addChoiceItem(choice,"Tools>About");
    dm.addChoiceItem(choice,"Transferring Data");
    dm.addChoiceItem(choice,"Troubleshooting");
    // OK and Cancel are what checkButtons reports on afterwards; without them the dialog would
    // offer no way to confirm a choice.
    dm.addOKCancelButtons();
    // The result is read only after the dialog has been shown and disposed, so the OK state and
    // the selected index are taken from the DialogManager object, not from the live window.
    dm.centerShow();
    dm.dispose();
    // True means the user confirmed a topic; otherwise the else branch leaves help entirely.
    if(dm.checkButtons()){
      // Clearing is needed because every topic method only appends; without it a new topic would
      // be added below the old one.
      ta.setText("");
      // An index with no matching case writes nothing, leaving an empty page; the caret reset
      // still runs.
      switch(dm.getSelectedChoiceItem(choice)){
        case 0: helpGeneralNavigation();break;
        case 1: helpFileNew();break;
        case 2: helpFileOpen();break;
        case 3: helpFileImportQIF();break;
        case 4: helpFileExportQIF();break;
        case 5: helpFileSplit();break;
        case 6: helpFileSyncJabpLite();break;
        case 7: helpFileImportExportJabpLite();break;
        case 8: helpViewAccounts();break;
        case 9: helpViewCategories();break;
        case 10: helpViewStandingOrders();break;
        case 11: helpViewInvestments();break;
        case 12: helpViewTransactions();break;
        case 13: helpViewCurrencies();break;
        case 14: helpViewGraphs();break;
        case 15: helpViewFind();break;
        case 16: helpViewGoTo();break;
        case 17: helpToolsPreferences();break;
        case 18: helpToolsCompress();break;
        case 19: helpToolsRegenerate();break;
        case 20: helpToolsPassword();break;
        case 21: helpToolsFutureBalance();break;
        case 22: helpToolsNetWorth();break;
        case 23: helpToolsInformation();break;
        case 24: helpToolsAbout();break;
        case 25: helpTransferringData();break;
        case 26: helpTroubleshooting();break;
      }
      // Moves the caret to the first character so the page is shown from its heading rather than
      // from where the last append left it.
      ta.setCaretPosition(0);
    }else{
      // Dismissing the index returns to the accounts view; the text area keeps whatever page it
      // held.
      Jabp.fm.setAccountView();
    }
  }

  /**
   * Index 0. Writes a heading, a blank line, then two paragraphs on pen, mouse and keyboard use
   * and on paging by tapping header or footer. Like every topic method it assumes the area was
   * cleared first.
   */
  void helpGeneralNavigation(){
    showText("General navigation");newLine();
    // A whole paragraph goes in one showText call; the text area wraps it, so no manual line
    // breaks are needed.
    showText("Jabp is designed to be used primarily with a pen or with a mouse. Menu options are available, as described in this Help file. Also, you can tap on any entry within a View to bring up a series of options.  Keyboard options are available so that, for example, pressing 'n' in any view will initiate the 'New' option.");newLine();
    showText("Tapping on the header panel will go up a page, tapping on the footer panel will go down a page.");
  }

  /**
   * Index 1. The heading and an intro paragraph are followed by a file list with one bullet per
   * showText call and no blank lines between bullets. The list closes with newLine, and two more
   * explanatory paragraphs follow.
   */
  void helpFileNew(){
    showText("File>New");newLine();
    showText("Use this option to start a new Jabp data file. Your current data will be saved first. You will be presented with a File Save dialog - this is simply inviting you to give a filename. You will find that Jabp creates a directory called Jabp (except on Pocket PC) - you may wish to use this directory to store your data files. When you set up a new file, for example 'Mydata', the following files will be created:");newLine();
    // Consecutive showText calls with no newLine between them give one line per bullet, forming a
    // tight list.
    showText("* Mydata_AccountFile.jabp");
    showText("* Mydata_AccountIndex.jabp");
    showText("* Mydata_CategoryFile.jabp");
    showText("* Mydata_CategoryIndex.jabp");
    showText("* Mydata_TransactionFile.jabp");
    showText("* Mydata_TransactionIndex.jabp");
    showText("* Mydata_StandingOrderFile.jabp");
    showText("* Mydata_StandingOrderIndex.jabp");
    showText("* Mydata_InvestmentFile.jabp");
    showText("* Mydata_InvestmentIndex.jabp");
    // This newLine after the last bullet is what separates the list from the next paragraph by a
    // blank line.
    showText("* Mydata_CurrencyFile.jabp");newLine();
    showText("The files ending in 'File.jabp' contain your data. The files ending in 'Index.jabp' contain an index to your data. You may also see another file called:");newLine();
    showText("* Mydata_IntegrityCheck.jabp");newLine();
    // The last paragraph of a topic ends without newLine, so the page has no trailing blank line.
    showText("The IntegrityCheck file simply shows whether Jabp successfully closed last time. If it is missing, then Jabp did not close properly and when you next run the program, there will be a small delay while the index files are rebuilt.");
  }

  /**
   * Index 2. A heading and a single paragraph about picking a data file.
   */
  void helpFileOpen(){
    showText("File>Open");newLine();
    showText("This option will bring up a standard file selector. You can navigate to your data files and select one. Note that you can select any of the Jabp files shown.");
  }

  /**
   * Index 3. A heading, two paragraphs on what import does, then two tip paragraphs, each
   * separated by a blank line.
   */
  void helpFileImportQIF(){
    showText("File>Import QIF");newLine();
    showText("You can import any standard QIF file which has been produced by another banking program. Select Import from the Files menu or use CTRL+I. You will be presented with a standard file selector dialog, from which you can select your QIF file. Once you have selected the QIF file, you can choose the account, the start and end dates and whether an opening balance is used. Jabp will then import the entries. Depending on the size of the file, this may take some time.");newLine();
    showText("If the QIF file contains an opening balance, Jabp will set the Open Balance accordingly - providing you have selected this option. If the QIF file contains an account transfer, Jabp will import only one side - it will not create the entry in the other account. This is to avoid the potential duplication of entries if you subsequently import the other account.");newLine();
    // Tip paragraphs across the topics open with the same fixed leading character, followed by
    // "Tip:". Keep that prefix consistent if new tips are added.
    showText("\ufffd Tip: Jabp expects a QIF file which contains only account transactions. QIF files containing investments or a list of categories will not work.");newLine();
    showText("\ufffd Tip: check the date format which appears in your QIF file. The dates will either be European format (dd/mm/yy), American format (mm/dd/yy) or Universal format (yyyy-mm-dd). Ensure that you choose the correct date option when importing into Jabp.");
  }

  /**
   * Index 4. A heading, two paragraphs on exporting, then one tip on date formats.
   */
  void helpFileExportQIF(){
    showText("File>Export QIF");newLine();
    showText("This option produces a QIF file which can be read by other banking programs. Select Export from the Files menu or use CTRL+X. You will be presented with a standard 'file save' dialog - specify the name for your export file. You do not need to add '.qif' since the program does that automatically.");newLine();
    showText("You can choose the account and dates for the export. Entries between these dates will be written to the QIF file. Depending on the size of the file, this may take some time.");newLine();
    showText("\ufffd Tip: if you intend to use the QIF file in another financial program then check which date format the other program uses. The dates will either be European format (dd/mm/yy), American format (mm/dd/yy) or Universal format (yyyy-mm-dd). Ensure that you choose the correct date option when exporting from Jabp.");
  }

  /**
   * Index 5. The heading written here is shorter than the "File>Split Files" label shown in the
   * index. Four paragraphs follow, the last being a tip.
   */
  void helpFileSplit(){
    showText("File>Split");newLine();
    showText("At some point you will want to archive the older entries in your data files. Select Split Files from the Files menu or CTRL+Z. You will be asked to specify a new filename to store the older entries. You will then be asked for a date - any entry before this date will be moved to the file that you have just created. Any entries on or after this date will remain in the current file.");newLine();
    showText("Once you have split the files, you will find that your opening balances have changed, but your current, today and reconciled balances should be the same.");newLine();
    showText("Note that the Split Files option can take several minutes to complete on low-powered machines.");newLine();
    showText("\ufffd Tip: make sure that you backup your data before using this option.");
  }

  /**
   * Index 6. A heading and one long paragraph on synchronising with JabpLite.
   */
  void helpFileSyncJabpLite(){
    showText("File>Sync JabpLite");newLine();
    showText("This option synchronises data with JabpLite.  JabpLite is a personal finance program designed for mobile phones written in Java MIDP and available from ExampleWare.  When using this option, changes that been made in JabpLite are imported into Jabp from the file JabpLite.sync.  Normally JabpLite.sync will be stored on the memory card of your mobile phone and can be accessed by Jabp when connected via a USB lead.  You will be asked for a directory which will typically be something like J:/document/ where J: is the drive for your phone's memory card (mounted on your PC) and /document/ is the first writeable directory.  You will also need to use JabpSync on your mobile phone.  For full instructions, see the extra documentation in the distribution zip file.");
  }

  /**
   * Index 7. A heading followed by three paragraphs on full import and export with JabpLite.
   */
  void helpFileImportExportJabpLite(){
    showText("File>Import/Export JabpLite");newLine();
    // Each doubled backslash in this literal is a Java escape and shows as a single backslash in
    // the help text.
    showText("This option does a full data import from, or export to, JabpLite.  JabpLite is a personal finance program written in Java MIDP and available from ExampleWare.  When using this option, your current Jabp data will be exported to c:\\JabpLite\\JabpLite.dat (you can change the directory)");newLine();
    showText("JabpLite comes with a sister program called JabpFile which allows data to be exchanged with a Windows PC via a memory card.  Use the Export option to create JabpLite.dat and then copy to your phone's memory card.  Use the Import Data feature in JabpFile to load the file on your phone (see the documentation which is provided with JabpLite).  This backup file can also be read by the Import JabpLite option in Jabp.  For this reason, the Import JabpLite option is only relevant when you are running Jabp on a PC.");newLine();
    showText("When using this option all Accounts, Categories, Currencies, Investments, Standing Orders and Transactions from Jabp will be imported from or exported into JabpLite.  In the unlikely event that your imported data in Jabp shows different transaction dates from JabpLite, this is probably because of different default timezones.  Use the Time Offset option to adjust by the appropriate number of hours so that the dates agree.");
  }

  /**
   * Index 8. A heading, then three groups: balance definitions, a tip, and the tap options as
   * bullet lists, each group closed by a blank line. It ends with a note about renaming accounts.
   */
  void helpViewAccounts(){
    showText("View>Accounts");newLine();
    // The paragraph ends with a colon and newLine, so a blank line sits between it and the bullets
    // that follow.
    showText("This is the main screen where your accounts are shown. There should always be at least one account showing in this screen. Each account shows on a single line and the information shown will vary depending on the size of the screen on your computer. For wider screens, the Opening, Current, Today and Reconciled balances are shown. For narrower screens, just the Current, Today and Reconciled balances are shown. The definitions are as follows:");newLine();
    showText("* Opening Balance: the balance you entered when the account was set up");
    showText("* Current Balance: the most recent balance containing all the entries in the account, including possible future-dated entries");
    showText("* Today Balance: this balance excludes future-dated entries");
    showText("* Reconciled Balance: the balance that you have reconciled to some external source - normally a bank statement");newLine();
    showText("\ufffd Tip: you can vary the spacing on the screen using the Preferences option in the Tools menu or CTRL+Q.");newLine();
    showText("If you click or tap on an entry, the following options will pop up:");newLine();
    showText("* Entries: go to the entries for this account");
    showText("* New: creates a new account");
    showText("* Edit: edits an existing account");
    showText("* Show: shows details of the current account");
    showText("* Delete: deletes an account (which must have no entries)");
    showText("* Sort: sorts the accounts into alpha order");
    showText("* Cancel: cancels the dialog");newLine();
    showText("If you change the name of an account using the Edit option, then there will be a small delay while Jabp updates the relevant transactions with the new name.");
  }

  /**
   * Index 9. A heading, an intro about the three special categories, a bullet list of tap options,
   * then two paragraphs about delays.
   */
  void helpViewCategories(){
    showText("View>Categories");newLine();
    showText("This is the main screen where your categories are shown. There should always be at least three categories showing in this screen: namely the special categories None, Split and Transfer. See Transaction View for more details about these 3 categories. Clicking on one of these categories will bring up a dialog with the following details:");newLine();
    showText("* New: creates a new category");
    showText("* Edit: edits an existing category");
    showText("* Delete: deletes a category (which must have a zero balance)");
    showText("* Show: shows details of the current category");
    showText("* Filter: allows a date range to be specified");
    showText("* Sort: sorts the categories into alpha order");
    showText("* Find: shows the entries for the highlighted category");
    showText("* Top Expenses: shows the categories with the highest expenses");
    showText("* Cancel: cancels the dialog");newLine();
    showText("If you change the name of a category using the Edit option, then there will be a small delay while Jabp updates the relevant transactions with the new name.  When using the Filter option, there will be a small delay while the Jabp calculates totals for the date period you have specified.");newLine();
    showText("If you create a large number of categories, then you may notice a small delay on slow machines when you first open the Category View while Jabp builds the category list. If you subsequently return to this view then the display should refresh immediately.");
  }

  /**
   * Index 10. A heading, an options list, a second list of the fields for a new standing order,
   * then three closing paragraphs.
   */
  void helpViewStandingOrders(){
    showText("View>Standing Orders");newLine();
    showText("The first time you use this view, it will show that no standing orders have been set up. Clicking on this message will bring up the following options:");newLine();
    showText("* New: creates a new standing order");
    showText("* Edit: edits an existing standing order");
    showText("* Delete: deletes a standing order");
    showText("* Show: shows details of the current currency");
    showText("* Sort: sorts the standing orders into date order");
    showText("* Process: processes standing orders up to some date in the future which you specify");
    showText("* Cancel: cancels the dialog");newLine();
    showText("Entering a new standing order requires you to fill in the following details:");newLine();
    showText("* Name: the name of the standing order");
    showText("* Amount: the amount");
    showText("* DR/CR: either debit or credit");
    showText("* Reference: a reference for the standing order");
    showText("* Account: the account in which the entry will be created");
    showText("* Category: the category to be used");
    showText("* Processing Date: the next date this standing order is to be actioned");
    showText("* End Date: the last date for this standing order - after this date the standing order will be deleted");
    showText("* Currency: the currency");
    showText("* Period: either Yearly, Monthly, Weekly or Daily");
    // The blank line after the last field bullet separates the two lists from the closing
    // paragraphs.
    showText("* Interval: the interval - for example '3' means once every 3 periods, say once every 3 months");newLine();
    showText("If you create a new standing order which is a Transfer, then Jabp will prompt you for the transfer account.  It will then set up two separate standing orders, one for each account.");newLine();
    showText("Standing orders are checked each time Jabp runs. If a standing order is due, you will be given the option to either Defer or Process.");newLine();
    showText("You can also create a new standing order from an existing transaction.  In the Transaction View, highlight a transaction and select Show.  Then select the Create S.O. option.");
  }

  /**
   * Index 11. A heading and intro, a list of tap options, then a list of the fields for a new
   * investment. The last bullet ends the page with no blank line.
   */
  void helpViewInvestments(){
    showText("View>Investments");newLine();
    showText("Jabp allows you to track the current value of your investments.  These will be shown, along with your bank, credit card and other accounts in the Net Worth option.  The first time you use the Investment View, it will show that no investments have been set up. Clicking on this message will bring up the following options:");newLine();
    showText("* Price: updates a price for an investment");
    showText("* New: creates a new investment");
    showText("* Edit: edits an existing investment");
    showText("* Delete: deletes an investment");
    showText("* Show: shows details of the current investment");
    showText("* Sort: sorts the investments into alpha order");
    showText("* Cancel: cancels the dialog");newLine();
    showText("Entering a new investment requires you to fill in the following details:");newLine();
    showText("* Name: the name of the investment");
    showText("* Description: a description of the investment");
    showText("* Type: the type of the investment (for example Share)");
    showText("* Symbol: a code by which the investment is known");
    showText("* Holding: the quantity of this investment that you own");
    showText("* Price: the current price of this investment");
    showText("* Date: the date of the price for this investment");
    showText("* Currency: the currency");
  }

  /**
   * Index 12, the longest topic. A main section is followed by three sub-sections: "Regular
   * transactions", "Category" and "Match". Each sub-section heading is preceded by two blank
   * lines.
   */
  void helpViewTransactions(){
    showText("View>Transactions");newLine();
    // C:, T: and R: are the prefixes this paragraph explains for the balances shown in the
    // transaction view footer.
    showText("This view shows transactions for the currently-selected account. The balances in this account are shown at the bottom of the screen. The current balance is shown as C:, today's balance is shown as T: and the reconciled balance is shown as R:. If this account is based in a currency which is not your home currency, then the foreign currency balances will be shown with an asterisk.");newLine();
    showText("When you select this view for a new account, there will initially be no transactions shown. Click on the message to bring up a dialog with the following options:");newLine();
    showText("* New: creates a new transaction");
    showText("* Edit: edits an existing transaction");
    showText("* Regular: create or use a regular transaction (see below)");
    showText("* Delete: deletes a transaction");
    showText("* Reconcile: marks or unmarks a transaction as reconciled");
    showText("* Move: moves the transaction to a different account");
    showText("* Sort: sorts the transactions into date order");
    showText("* Go To Date: go to the specified date in this account");
    showText("* Show: show details of the current transaction (also allows a standing order to be created from the transaction)");
    showText("* View Split: view splits for a transaction (the category must be 'Split')");
    showText("* Cancel: cancels the dialog");newLine();
    showText("When you enter a new transaction, one of the fields will be Category. You can select any valid category from the list, but note the three special categories None, Split and Transfer. The purpose of these categories is as follows:");newLine();
    showText("* None: the default category. If you do not want to supply any category then just select None.");
    showText("* Split: indicates that a transaction has split (multiple) entries. The balance of the Split category should always be zero.");
    showText("* Transfer: indicates that the transaction represents a transfer between two accounts.");newLine();
    showText("If you selected Split, then after tapping OK to create the transaction you will be shown a new screen for the split (multiple) entries. These multiple entries must sum to the original amount of your transaction. When you have finished entering splits, tap on the list and select Close.");newLine();
    showText("\ufffd Tip: ensure that your splits agree to the total of the original transaction. If you go to another view without balancing the splits, then Jabp will show a warning message. Return to the original transaction and edit it, so that the total of the splits agree to the original transaction.");newLine();
    showText("If you selected Transfer, then after tapping OK to create the transaction you will be shown an extra dialog where you can enter the offsetting account.");newLine();
    // Together with the newLine ending the line above, this gives two blank lines, setting the
    // "Regular transactions" sub-section apart more than an ordinary paragraph break.
    newLine();
    
    // A sub-section heading is written with showText like any paragraph; the only thing marking it
    // as a heading is the extra blank line above it.
    showText("Regular transactions");newLine();
    showText("When you enter a new transaction, you will see an extra button called 'Regular' or 'Reg'. This button is used to record regularly-used transaction details. For example: if you have certain transactions that occur frequently, you can store the details and bring them up again with a couple of pen taps/mouse clicks. It works as follows.");newLine();
    // Numbered steps are written as separate showText calls so each starts on its own line; only
    // the last one is followed by a blank line.
    showText("1) Complete the relevant fields in the New Transaction dialog, then press the Regular button.");
    showText("2) Store the details as a new 'regular transaction'.");
    showText("3) Next time you press the Regular button, you can select this transaction and bring the details forward without needing to re-enter them.");newLine();
    showText("You also can edit, sort and delete Regular transactions using the displayed options.");newLine();

    // The second newLine in a row, giving the same double gap before the "Category" sub-section.
    newLine();
    showText("Category");newLine();
    showText("When you are entering a new transaction, you may wish to create a new category. To do this, press on the 'Category' or 'Cat' button. This is more convenient and quicker than creating the category in the Category View.");newLine();

    // The same double gap before the "Match" sub-section, which ends the page without a trailing
    // blank line.
    newLine();
    showText("Match");newLine();
    showText("When you are entering a new transaction, you can type a few characters and press Match.  Jabp will try to match to a recent transaction in this account.");
  }

  /**
   * Index 13. A heading and intro, a list of tap options, then two paragraphs on exchange rates
   * and renaming.
   */
  void helpViewCurrencies(){
    showText("View>Currencies");newLine();
    showText("This simple view will allow you to enter additional currencies. When you first select the Currency View, only your home currency will be shown. Click on the list to bring up the following options:");newLine();
    showText("* New: create a new currency");
    showText("* Edit: edit an existing currency");
    showText("* Delete: delete a currency which must not be in use by any account");
    showText("* Show: shows details of the current currency");
    showText("* Sort: sort the currencies into alpha order");
    showText("* Cancel: cancel the dialog");newLine();
    showText("When entering a new (foreign) currency you will be asked to specify an amount of the foreign currency and an amount of your home currency. These two amounts are used to calculate the exchange rate for the foreign currency. If you then enter a transaction using the foreign currency, the amount will automatically be converted and stored in your home currency.");newLine();
    showText("If you change the name of a currency using the Edit option, then there will be a small delay while Jabp updates the relevant transactions with the new name. Also, if you change the rate for a currency then the program will check if there is any account based in that currency. If so, the program will create an FX adjustment entry so that the correct total in the foreign currency is maintained.");
  }

  /**
   * Index 14. A heading and two paragraphs describing the three graph kinds and what tapping their
   * axes or legends shows.
   */
  void helpViewGraphs(){
    showText("View>Graphs");newLine();
    showText("There are 3 possible graphs to choose from.  You can select a bar chart which shows your top expense categories, a line graph which projects the future balance for an account, or a line graph which shows historical balances in an account.  The 'historical balance' option can take a long time to complete for large files on low-powered machines.");newLine();
    showText("In the category expense graph, tapping on the legends will bring up a dialog with the top expense categories.  In the future balance and account graphs, tapping to the left of the Y axis or below the X axis will show the maximum and minimum values and the dates on which they occurred.");
  }

  /**
   * Index 15. A heading, an intro ending in a colon, a list of the search criteria, and a closing
   * paragraph.
   */
  void helpViewFind(){
    showText("View>Find");newLine();
    showText("This option allows you to find all entries which match your specified criteria. This can be for a single account or for all accounts and for a range of dates. You can search by:");newLine();
    showText("* Category (whole or partial match)");
    showText("* Description");
    showText("* Reference");
    showText("* Unreconciled");
    showText("* Amount (exact)");
    showText("* Amount (range)");newLine();
    showText("On low-powered machines there may be a small delay while Jabp searches your data file. When the results are shown, you can click on an entry and press Show to display the entry or Close to end the Find View. You cannot edit any entries shown in this view.");
  }

  /**
   * Index 16. A heading, one paragraph and a single tip.
   */
  void helpViewGoTo(){
    showText("View>Go To");newLine();
    showText("When selecting this option you will be asked to choose an account. You will then be taken to the Transactions View for the account you have chosen.");newLine();
    showText("\ufffd Tip: using Go To (CTRL+G) is often the quickest way to move between the Transaction Views for different accounts.");
  }

  /**
   * Index 17. A heading, an intro paragraph and a short lead-in line. A bullet list follows with
   * one line per preference, with no blank lines until the end of the page.
   */
  void helpToolsPreferences(){
    showText("Tools>Preferences");newLine();
    showText("This option will allow you to change the screen layout for Jabp. The program is designed to run on a range of different machines, from Windows PCs to smartphones. When you first run Jabp, it will self-configure to the size of the machine that it is running on. Using Preferences, you can further customise the display. There are general options and machine-specific options (the latter are generally to code around bugs in the Java implementations on those machines).");newLine();
    showText("The general options are:");newLine();
    showText("* Machine Type: this option allows Jabp to customise itself for the device that you are using.");
    showText("* Font Name: you can select the font to use.");
    showText("* Font Size: you can increase or decrease the number shown. Depending on the device, you may need to close and then re-open Jabp to see the changes.");
    showText("* Font Weight: by default this is Normal. You can change it to Bold.");
    showText("* Date Type: choose between dd/mm, mm/dd, dd/mm/yy or mm/dd/yy. For wide screens, you may wish to include the year. For narrow screens, it is best to exclude it.");
    showText("* Reference Width: the number of pixels allowed for the references for transactions. Longer references will be truncated. Setting this number to zero will suppress the reference.");
    showText("* Number Width: the number of pixels allowed for all numbers in the display. Leaving this set to zero will use a default size.");
    showText("* Category Width: the number of pixels allowed for categories in the Transaction View. Longer categories will be truncated. Setting this number to zero will suppress the category.");
    showText("* Width Adjust: the number of blank pixels that are allowed on each side of the main display.");
    showText("* Height Adjust: use if the height of the display is mis-aligned.  Normally set to zero.");
    showText("* Font Space: use to increase space between lines.  Normally set to zero, but try setting to 4 if lines appear too close on the display.");
    showText("* Font Adjust: use if the font of the display is mis-aligned.  Normally set to zero.");
    showText("* Category Width: the number of pixels allowed for categories in the Transaction View. Longer categories will be truncated. Setting this number to zero will suppress the category.");
    showText("* Account Name Width: the number of pixels allowed for account names in the Account View. Longer names will be truncated.");
    showText("* Group Thousands: determines whether large numbers will be shown with a thousands separator. Typically set this to Yes for wide screens and No for narrow screens.");
    showText("* Options Display: you can choose whether to display options as buttons or as a popup menu.");
    showText("* Quick Entry: setting this option to Yes goes straight to the transaction entry screen for the last used account when starting Jabp.");
    showText("* One Click: setting this option to Yes immediately shows available options when you click on an entry in any view.");
    showText("* Show Running Total: setting this option to Yes displays a running total in the header pane of the Transaction View.");
    showText("* Sync Mode: use this mode to synchronise with JabpLite (see documentation).");
    showText("* Preferred Balance: on small screens give preference to either Current or Today balance.");
  }

  /**
   * Index 18. A heading and one paragraph about reclaiming space.
   */
  void helpToolsCompress(){
    showText("Tools>Compress");newLine();
    showText("When Jabp deletes or updates an entry, that entry is marked as deleted but is not immediately purged from the data file. You can periodically reclaim this space by using the Compress option. You can see how much space is reclaimable in the Information option.");
  }

  /**
   * Index 19. A heading and one paragraph about recalculating balances.
   */
  void helpToolsRegenerate(){
    showText("Tools>Regenerate");newLine();
    showText("In the unlikely event that your balances appear to be incorrect, you can use this option to recalculate all your account and category balances. The option may take a considerable time to run for large files on low powered machines.");
  }

  /**
   * Index 20. A heading and one paragraph about the data file password.
   */
  void helpToolsPassword(){
    showText("Tools>Password");newLine();
    showText("Use this option to set a password to protect your data. The password will be requested each time you open the data file.");
  }

  /**
   * Index 21. A heading and one paragraph about the future balance calculation and its cost for
   * far-off dates.
   */
  void helpToolsFutureBalance(){
    showText("Tools>Future Balance");newLine();
    showText("This option will calculate the future balance in your account(s) at some date that you specify. All future-dated transactions and future-dated standing orders will be included. Typically you would use this option to calculate your future balance out a couple of months. If you specify a date that is very far in the future, then the program will take a long time to complete the calculation.");
  }

  /**
   * Index 22. A heading and one paragraph describing the net worth totals.
   */
  void helpToolsNetWorth(){
    showText("Tools>Net Worth");newLine();
    showText("This option shows the total balances in each different type of account (banks, credit cards etc) and the current value of any investments plus a total net worth number.");
  }

  /**
   * Index 23. A heading and one paragraph on what the information screen lists.
   */
  void helpToolsInformation(){
    showText("Tools>Information");newLine();
    showText("This option shows the name of your data file and the number of accounts, categories, transactions, standing orders and currencies. It will also show you how much space can be reclaimed by using the Compress option.");
  }

  /**
   * Index 24. A heading and one short paragraph.
   */
  void helpToolsAbout(){
    showText("Tools>About");newLine();
    showText("This gives brief details of the program and author.");
  }

  /**
   * Index 25. The heading written here is longer than the "Transferring Data" label in the index.
   * A paragraph on moving files follows, then a tip.
   */
  void helpTransferringData(){
    showText("Transferring data between machines");newLine();
    showText("Your data files can be directly transferred between different machines. All the Jabp data files should be moved together. They should all reside in the same directory. On the new machine, run Jabp (you may need to go through the new file set-up process the first time) then use the File>Open (CTRL+O) option to navigate to the files that you have just transferred. Jabp always remembers your last-used file, so you can move data files between (say) a PC and a smartphone and, providing you keep the same filename, Jabp will open the file automatically.");newLine();
    showText("\ufffd Tip: options which take a long time on a PDA or smartphone - such as using Regenerate or Split File - can generally be completed in a few seconds on a Java-enabled PC.");
  }

  /**
   * Index 26, the last entry in the index. A paragraph on memory shortage comes first. A lead-in
   * and three bullet steps for recovery follow.
   */
  void helpTroubleshooting(){
    showText("Troubleshooting");newLine();
    showText("On PDA's or smartphones with limited memory, it is possible for Jabp to run out of memory. You could get an error message, or the program might not respond to your request. Try closing down other running applications to free up memory. If you can close Jabp using the Close option (CTRL+E), then do so. Check available memory and re-launch Jabp. Jabp can require around 700K of memory plus the Java runtime. For example, it is best to have around 3 megabytes of free memory to run Jabp on Symbian machines.");newLine();
    showText("In the unlikely event that a program error occurs, your data should be safe. Here are the recommended steps:");newLine();
    showText("* Close Jabp using CTRL+E. In the event that the program doesn't respond, then terminate the program from the Task Manager or, worst case, a soft reset.");
    showText("* Re-launch Jabp. If the program did not close normally then you will see a message that the index files need to be re-built. This will be done automatically. In most cases, normal operation is now restored.");
    showText("* In the very unlikely event that your account balances or category balances are incorrect, then use the Regenerate option (CTRL+R). Note: this option can take a long time to complete.");
  }

  /**
   * Adds one paragraph or list line. The trailing newline means the next call always starts on a
   * fresh line. For example, showText("A") then showText("B") gives "A\nB\n".
   */
  void showText(String s){
    // The text goes in with append rather than setText, which is what lets a topic be built from
    // many calls; clearing is left to chooseHelpTopic.
    ta.append(s);
    ta.append("\n");
  }

  /**
   * Adds only a newline. Since showText already ends its line, this leaves a blank line:
   * showText("A") then newLine() gives "A\n\n".
   */
  void newLine(){
    ta.append("\n");
  }

  /**
   * Reports the shared screen size from Jabp.fm rather than a size worked out from the text, so
   * the layout gives this panel the full screen area however long the topic is.
   */
  public Dimension getPreferredSize(){
    return Jabp.fm.screenSize;
  }

  /**
   * Returns the same size as the preferred size, so a layout manager honouring minimums cannot
   * shrink the panel below the screen area.
   */
  public Dimension getMinimumSize(){
    return Jabp.fm.screenSize;
  }

  /**
   * Handles both footer buttons by action command. The two tests are separate ifs, not an if-else.
   * A command matching neither string does nothing.
   */
  public void actionPerformed(ActionEvent e){
    if(e.getActionCommand().equals("Cancel")){
      // Leaving help goes to the accounts view; the current help page stays in the text area for
      // the next visit.
      Jabp.fm.setAccountView();
    }
    if(e.getActionCommand().equals("Index")){
      // Focus is moved to this panel before the modal topic dialog opens, so it is here when the
      // dialog closes.
      requestFocus();
      // Opens the topic list; on OK the page is replaced, and on Cancel the view switches to
      // accounts, as for the footer Cancel.
      chooseHelpTopic();
    }
  }

}
