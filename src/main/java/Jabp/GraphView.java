/*
 * Shows one of three graphs of the finance data on an AWT canvas: expense categories as percentage
 * bars, an account's balance over a chosen date range, or an account's projected balance up to a
 * future date. The constructor asks for the graph type and calls a prepare method. That method
 * runs its own dialogs, gathers data into shared fields (items, vdate/vamount, maxSize/minSize
 * with their dates, finishingBalance) and may reset graphType. paint then passes the Graphics to
 * the matching draw method, and the two line graphs call setScales first for the axes and grid.
 * graphType -1 marks the view as closed: cancels, rejected data, Escape and Close set it and call
 * Jabp.fm.setAccountView, after which paint draws nothing. Mouse presses open an options dialog or
 * a popup menu, and their choices reach processEvent, which shows summaries built from the same
 * fields.
 */
package Jabp;

import java.awt.Canvas;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Vector;

/**
 * The canvas is its own listener: key presses close it on Escape, mouse presses open the options,
 * and popup menu items report back through actionPerformed.
 */
class GraphView extends Canvas implements ActionListener, KeyListener, MouseListener{

	TimedMessage timedMessage;
	UntimedMessage untimedMessage;
	NumberFormat numberFormat;
	/**
	 * Reused for two purposes. While an account dialog is built it holds the sorted account names.
	 * For the expense graph it holds the Category objects with a positive current value, which
	 * drawCategoryBlockGraph and processEvent read by index.
	 */
	Vector items;
	/**
	 * Parallel with vamount: index i of each list gives one future entry's date and amount, and
	 * Sort.sortDateAmount sorts the two lists together.
	 */
	Vector vdate;
	Vector vamount;
	/**
	 * One letter per bar, A to J, indexed by bar position; set when the block graph is drawn and
	 * read again by the Top Expenses summary.
	 */
	String letters;

	Account account;

	/**
	 * Sum of the positive category totals; the denominator of each bar's percentage.
	 */
	double total;
	/**
	 * Balance at fromDate for the account graph: the opening balance plus every transaction dated
	 * before fromDate, summed while drawing.
	 */
	double openingBalance;
	double finishingBalance;
	/**
	 * Highest and lowest running balance found by a prepare method; setScales fits the vertical
	 * scale to them, and the summaries print them with maxDate and minDate.
	 */
	double maxSize;
	double minSize;

	Date fromDate;
	Date toDate;
	Date maxDate;
	Date minDate;

	/**
	 * Last mouse position, updated by every mouse callback; while it is still null the popup opens
	 * at the origin.
	 */
	Point point;
	PopupMenu pm;

	Font font;
	FontMetrics fm;

	/**
	 * Days from the left end of the time axis to the current step, advanced as a line graph is
	 * drawn.
	 */
	int daycount;
	int numberOfItems;
	/**
	 * Days covered by the horizontal axis; every x position divides by it, so it must be nonzero
	 * when setScales and the draw loops run.
	 */
	int numberOfDays;
	int fontHeight;
	/**
	 * 0 expense blocks, 1 future balance, 2 account balance, -1 closed; taken in the constructor
	 * from the dialog's choice index.
	 */
	int graphType;
	
	/**
	 * x position of the category legend, worked out in drawCategoryBlockGraph.
	 */
	int textStart;
	/**
	 * Top and bottom of the vertical scale in whole units, set by setScales; every y position maps
	 * a balance linearly between them.
	 */
	int maxScale;
	int minScale;
	/**
	 * Plot area taken from getBounds minus margins, recomputed on each draw.
	 */
	int availableWidth;
	int availableHeight;

	/**
	 * Canvas size recorded once, on the first paint; height excludes Jabp.jp.heightAdjustment.
	 * Only movePopup reads these.
	 */
	int width;
	int height;

	/**
	 * True until the first paint, which then records width and height.
	 */
	boolean start = true;

	GraphView(){

		// fontHeight adds the configured spacing to the font's line height; movePopup uses it to
		// estimate the menu size.
		font = new Font(Jabp.jp.fontName, Jabp.jp.fontWeight, Jabp.jp.fontSize);
		setFont(font);
		fm = getFontMetrics(font); 
		fontHeight = fm.getHeight() + Jabp.jp.fontSpace;
		addMouseListener(this);
		addKeyListener(this);

		// The choice index becomes graphType, so the order of these three items must match the 0,
		// 1 and 2 tests in paint, displayPopupMenu and processEvent.
		DialogManager dmanager = new DialogManager("Graph type");
		Choice type = dmanager.addChoice("Type");
		dmanager.addChoiceItem(type, "Expenses");      
		dmanager.addChoiceItem(type, "Future balance");      
		dmanager.addChoiceItem(type, "Account (slow!)");      
		dmanager.addOKCancelButtons();
		dmanager.centerShow();
		// Cancelling closes the view before any data is gathered.
		if(!dmanager.checkButtons()){ 
			dmanager.dispose();
			Jabp.fm.setAccountView();
			graphType = -1;
			return;
		}
		graphType = dmanager.getSelectedChoiceItem(type);
		dmanager.dispose();

		// Each prepare method may set graphType back to -1 when the user cancels or the data
		// cannot be graphed.
		if(graphType == 0) getTopCategories();
		if(graphType == 1) prepareFutureGraph(new Date(),"");
		if(graphType == 2) prepareAccountGraph(new Date(),new Date(),"");
		
	}
	
	/* 
	***************
	Graph Account Balance
	*************** 
	*/
	void prepareAccountGraph(Date fdate, Date tdate, String name){

		// Asks for an account and a date window, then walks the account's sorted transactions once
		// to find the running balance's extremes and the balance at toDate. fdate, tdate and name
		// prefill the dialog, so a date-picker button can reopen it with the picked date and the
		// chosen account kept. The results go to account, fromDate, toDate, maxSize, minSize,
		// maxDate, minDate and finishingBalance.
		DialogManager dmanager = new DialogManager("Choose account");
		Choice ac = dmanager.addChoice("Account");
		items = new Vector();
		for(Enumeration e = Jabp.as.ht.keys(); e.hasMoreElements(); ){
			String key = (String)e.nextElement();
			items.addElement(key);
		}
		// Sorts the account names; the range end Jabp.as.size() - 1 and the loop below both assume
		// the name list and the account set have the same size.
		Sort.sortString(items, 0, Jabp.as.size() - 1, false);
		for(int i = 0; i < Jabp.as.size(); i++){
			dmanager.addChoiceItem(ac, (String)items.elementAt(i));      
		}
		dmanager.setSelectedChoice(ac,name);
		fromDate = fdate;
		toDate = tdate;
		
		DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
		DateFormat dateHourFormat = new SimpleDateFormat("dd/MM/yyyy HH");
		
		// "1>" and "2>" label the buttons beside the two fields; checkButtonText below tells them
		// apart.
		TextField fromField = dmanager.addTextFieldWithButton("From date", dateFormat.format(fromDate),"1>"); 

		TextField toField = dmanager.addTextFieldWithButton("To date", dateFormat.format(toDate),"2>");

		dmanager.addOKCancelButtons();
		dmanager.centerShow();
		if(!dmanager.checkButtons()){ 
			dmanager.dispose();
			Jabp.fm.setAccountView();
			graphType = -1;
			return;
		}
		
		account = Jabp.as.getAccount(dmanager.getSelectedChoiceString(ac));

		try{
			// Appending " 02" and parsing with the hour pattern sets each bound to 02:00 on the
			// typed day; that is the instant the before/after tests below compare against. If
			// either field fails to parse, both bounds become the current time.
			fromDate = dateHourFormat.parse(dmanager.getUserText(fromField) + " 02");
			toDate = dateHourFormat.parse(dmanager.getUserText(toField) + " 02");
		}catch(ParseException pe){
			fromDate = new Date();
			toDate = new Date();
		}

		// A date-picker button was pressed. The chooser starts at today, and if it returns 1 its
		// date replaces that bound. The method then calls itself to show the dialog again with the
		// new date and returns, so nothing below runs on this pass.
		if(dmanager.checkButtonText().equals("1>")){
			GregorianCalendar gc = new GregorianCalendar();
			DateChooser dc = new DateChooser(Jabp.fm, gc);
			if(dc.showDateChooser() == 1){
				gc = dc.getDate();
			}
			fromDate = gc.getTime();
			prepareAccountGraph(fromDate,toDate,account.name);
			return;
		}else if(dmanager.checkButtonText().equals("2>")){
			GregorianCalendar gc = new GregorianCalendar();
			DateChooser dc = new DateChooser(Jabp.fm, gc);
			if(dc.showDateChooser() == 1){
				gc = dc.getDate();
			}
			toDate = gc.getTime();
			prepareAccountGraph(fromDate,toDate,account.name);
			return;
		}
		
		dmanager.dispose();

		// Builds a fresh index and sorts it; the scan below depends on ascending date order to
		// group equal dates and to fold everything before fromDate into the first group.
		account.ti = new TransactionIndex(account);
		if(account.ti.size() == 0){
			timedMessage = new TimedMessage("No entries in account");
			Jabp.fm.setAccountView();
			graphType = -1;
			return;
		}

		account.ti.sortTransactions(account);

		// The extremes start at the opening balance and their dates at the first transaction, so
		// an account whose balance only moves one way keeps the opening value as one of its
		// extremes.
		maxSize = account.open;
		minSize = account.open;
		double total1 = account.open;
		double total2 = 0;
		Date d1 = new Date(0);
		Transaction t; 

		minDate = account.ti.getTransaction(account,0).transactionDate;
		maxDate = minDate;
		untimedMessage = new UntimedMessage("Getting transactions");

		for(int i = 0; i < account.ti.size(); i++){
			t = account.ti.getTransaction(account,i);
			// Transactions before the window are only summed into total2, so the first in-window
			// group adds them to the opening balance in one step. Transactions after toDate are
			// skipped rather than ending the loop, so the walk runs to the end of the index.
			if(t.transactionDate.before(fromDate)){
				total2 = total2 + t.amount;
				untimedMessage.removeMessage();
				continue;
			}else if(t.transactionDate.after(toDate)){
				untimedMessage.removeMessage();
				continue;
			}
			// A date different from the current group's date closes that group. total1 then
			// includes the group dated d1, so d1 is the date recorded for a new extreme. d1 starts
			// at Date(0), so the first in-range transaction always closes a group: the balance at
			// the window's start, which is dated fromDate.
			if(t.transactionDate.before(d1) || t.transactionDate.after(d1))
			{
				total1 = total1 + total2;
				if(total1 > maxSize){
					maxSize = total1;
					maxDate = d1.before(fromDate) ? fromDate : d1;
				}
				if(total1 < minSize){
					minSize = total1;
					minDate = d1.before(fromDate) ? fromDate : d1;
				}
				// total2 restarts with the new transaction and d1 moves to its date. Only entries
				// equal to d1 to the millisecond join a group, so two entries on the same day at
				// different times make separate steps.
				total2 = t.amount;
				d1 = t.transactionDate;
			}else{
				total2 = total2 + t.amount;
			}
			// Integer division makes this test true only when i + 1 is a multiple of 50. For i =
			// 49, 50 / 50 * 50 = 50, which matches; for i = 50, 51 / 50 * 50 = 50, not 51. On a
			// match the progress message shows the count.
			if(((i + 1)/50 * 50) == (i + 1)){
				untimedMessage.removeMessage();
				untimedMessage = new UntimedMessage(""+(i + 1)+" transactions");
			}
		}
		untimedMessage.removeMessage();

		// Folds in the last group, which the loop leaves open. If no transaction fell in the
		// window, d1 is still Date(0), so any new extreme is dated fromDate.
		total1 = total1 + total2;
		if(total1 > maxSize) {
			maxSize = total1;
			maxDate = d1.before(fromDate) ? fromDate : d1;
		}
		if(total1 < minSize) {
			minSize = total1;
			minDate = d1.before(fromDate) ? fromDate : d1;
		}

		finishingBalance = total1;
			
	}
	
	/*
	***************
	Graph Future Balance
	***************
	*/
	void prepareFutureGraph(Date d1, String name){

		// Projects an account's balance from now to a chosen date. It asks for the account and end
		// date, collects the existing transactions dated in that span and the standing-order
		// payments due by then, sorts them, and finds the extremes and final balance starting from
		// account.today. d1 and name prefill the dialog for the date-picker round trip, as in
		// prepareAccountGraph.
		DialogManager dmanager = new DialogManager("Choose account");
		Choice ac = dmanager.addChoice("Account");
		items = new Vector();
		for(Enumeration e = Jabp.as.ht.keys(); e.hasMoreElements(); ){
			String key = (String)e.nextElement();
			items.addElement(key);
		}
		Sort.sortString(items, 0, Jabp.as.size() - 1, false);
		for(int i = 0; i < Jabp.as.size(); i++){
			dmanager.addChoiceItem(ac, (String)items.elementAt(i));      
		}
		dmanager.setSelectedChoice(ac,name);
		toDate = d1;
		
		DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
		DateFormat dateHourFormat = new SimpleDateFormat("dd/MM/yyyy HH");
		
		TextField toField = dmanager.addTextFieldWithButton("To date", dateFormat.format(toDate));

		dmanager.addOKCancelButtons();
		dmanager.centerShow();
		if(!dmanager.checkButtons()){ 
			dmanager.dispose();
			Jabp.fm.setAccountView();
			graphType = -1;
			return;
		}
		
		account = Jabp.as.getAccount(dmanager.getSelectedChoiceString(ac));

		try{
			// As in prepareAccountGraph, the bound is set to 02:00 on the typed day, and an
			// unreadable date becomes the current time.
			toDate = dateHourFormat.parse(dmanager.getUserText(toField) + " 02");
		}catch(ParseException pe){
			toDate = new Date();
		}

		// The ">" button beside the field opens the picker; its result reopens the dialog through
		// a recursive call, and this pass returns.
		if(dmanager.checkButtonText().equals(">")){
			GregorianCalendar gc = new GregorianCalendar();
			DateChooser dc = new DateChooser(Jabp.fm, gc);
			if(dc.showDateChooser() == 1){
				gc = dc.getDate();
			}
			toDate = gc.getTime();
			prepareFutureGraph(toDate,account.name);
			return;
		}

		dmanager.dispose();

		Date today = new Date();
		// The span must be from 1 to 365 days after today as counted by calculateDayDifference;
		// outside that range the view closes with a message.
		if(calculateDayDifference(today,toDate) > 365){
			timedMessage = new TimedMessage("Too far in the future");
			Jabp.fm.setAccountView();
			graphType = -1;
			return;		
		}
		if(calculateDayDifference(today,toDate) < 1){
			timedMessage = new TimedMessage("Please specify a future date");
			Jabp.fm.setAccountView();
			graphType = -1;
			return;		
		}

		account.ti = new TransactionIndex(account);
		account.ti.sortTransactions(account);

		// today and toDate go in with zero amounts, so the line's first and last steps fall on the
		// two ends of the axis even when no real entry lands there.
		vdate = new Vector();
		vamount = new Vector();
		vdate.addElement(today);
		vamount.addElement(new Double(0));
		vdate.addElement(toDate);
		vamount.addElement(new Double(0));
		Transaction t;
		untimedMessage = new UntimedMessage("Getting transactions");
		// Walks the index from the newest transaction backwards and breaks at the first one dated
		// before today, which relies on the ascending order from sortTransactions. Entries after
		// toDate are passed over.
		for(int i = 0; i < account.ti.size(); i++){
			t = account.ti.getTransaction(account,(account.ti.size() - i - 1));
			if(t.transactionDate.before(today) || t.transactionDate.after(toDate)){
			}else{
 				vdate.addElement(t.transactionDate);
 				vamount.addElement(new Double(t.amount));
			}
			if(t.transactionDate.before(today)) break;
		}
		untimedMessage.removeMessage();

		Calendar c1 = Calendar.getInstance();
		c1.setTime(toDate);
		// Dates become an ordinal of (year - 1970) * 366 + day of year. This is not a true day
		// count, but it keeps order because no year has more than 366 days, so <= tests between
		// ordinals compare calendar days and ignore the time of day. For example, 2 January 1971
		// gives 366 + 2 = 368.
		long year4 = (c1.get(Calendar.YEAR) - 1970) * 366;
		long daysLeft = year4 + (c1.get(Calendar.DAY_OF_YEAR));
		untimedMessage = new UntimedMessage("Checking standing orders...");
		Jabp.sos.openDataInputStream();
		// Reads the standing orders in turn from a stream opened here and closed after the loop.
		// Each order is stepped from its processingDate through its following due dates. Every due
		// date up to toDate for this account becomes an entry; orders for other accounts are
		// stepped but not recorded.
		for(int i = 0; i < Jabp.sos.size(); i++){
			StandingOrder so = Jabp.sos.getStandingOrder2();
			if(so == null){
				untimedMessage.removeMessage();
				return;
			}
			while(true){

				Calendar c2 = Calendar.getInstance();
				c2.setTime(so.processingDate);
				Calendar c3 = Calendar.getInstance();
				c3.setTime(so.startDate);

				long year1 = (c2.get(Calendar.YEAR) - 1970) * 366;
				long daysGone1 = year1 + (c2.get(Calendar.DAY_OF_YEAR));
				if(daysGone1 <= daysLeft){
					if(so.account.name.equals(account.name)){
		 				vdate.addElement(so.processingDate);
		 				vamount.addElement(new Double(so.amount));
					}
					// period 0 adds years, 1 months, 2 weeks through WEEK_OF_MONTH, and 3 days;
					// interval is how many of those units to add.
					if(so.period == 0){
						c2.add(Calendar.YEAR,so.interval);
					}
					if(so.period == 1){
						c2.add(Calendar.MONTH,so.interval);
						// Calendar clamps a month step to the end of a short month, so an order
						// starting on the 31st lands on 28 February. The next step gives 28 March,
						// and this block moves it forward by 31 - 28 = 3 days to 31 March. In
						// 30-day months the start day is capped at 30; February gets no
						// adjustment.
						int a1 = c3.get(Calendar.DATE);
						int a2 = c2.get(Calendar.DATE);
						int a3 = c2.get(Calendar.MONTH);
						if(a3 == Calendar.JANUARY || a3 == Calendar.MARCH || a3 == Calendar.MAY || a3 == Calendar.JULY  || a3 == Calendar.AUGUST || a3 == Calendar.OCTOBER  || a3 == Calendar.DECEMBER){
	  						if(a1 > a2){
	  							c2.add(Calendar.DATE,a1 - a2);
  							}
	  					}else if(a3 == Calendar.APRIL || a3== Calendar.JUNE || a3== Calendar.SEPTEMBER || a3 == Calendar.NOVEMBER){
	  						a1 = Math.min(a1,30);
	  						if(a1 > a2){
	  							c2.add(Calendar.DATE,a1 - a2);
  							}
	  					}
					}
					if(so.period == 2){
						c2.add(Calendar.WEEK_OF_MONTH,so.interval);
					}
					if(so.period == 3){
						c2.add(Calendar.DATE,so.interval);
					}

					long year2 = (c2.get(Calendar.YEAR) - 1970) * 366;
					long daysGone2 = year2 + (c2.get(Calendar.DAY_OF_YEAR));

					Calendar c4 = Calendar.getInstance();
					c4.setTime(so.endDate);
					long year3 = (c4.get(Calendar.YEAR) - 1970) * 366;
					long daysGone3 = year3 + (c4.get(Calendar.DAY_OF_YEAR));
					// The stepped date replaces so.processingDate only while it is on or before
					// the order's end date; otherwise the order is finished. A date past toDate is
					// stored first and then ends the loop through the outer test.
					if(daysGone2 <= daysGone3){

						so.processingDate = c2.getTime();				
					}else{
						break;
					}
				}else{
					break;
				}
			}
		}
		Jabp.sos.closeDataInputStream();
		untimedMessage.removeMessage();
		if(vdate.size() < 2){
			timedMessage = new TimedMessage("Too few future entries");
			Jabp.fm.setAccountView();
			graphType = -1;
			return;		
		}

		// Sorts dates and amounts together in ascending order, so equal dates sit next to each
		// other for the grouping below.
		Sort.sortDateAmount(vdate, vamount, 0, vdate.size() - 1, true);

		// Same grouping as the account scan, but starting from today's balance with no window to
		// clip. d2 starts at Date(0), so the first entry opens a group, and the fold made at that
		// point adds a total2 of zero.
		maxSize = account.today;
		minSize = account.today;
		maxDate = today;
		minDate = today;
		double total1 = account.today;
		double total2 = 0;
		Date d2 = new Date(0);
		double tempd;
		Date tempd1;
		for(int i = 0; i < vdate.size(); i++){
			tempd1 = (Date)vdate.elementAt(i);
			tempd = (Double)vamount.elementAt(i);
			if(tempd1.before(d2) || tempd1.after(d2)){
				total1 = total1 + total2;
				if(total1 > maxSize){
					maxSize = total1;
					maxDate = d2;
				}
				if(total1 < minSize){
					minSize = total1;
					minDate = d2;
				}
				total2 = tempd;
				d2 = tempd1;
			}else{
				total2 = total2 + tempd;
			}
		}
		// Folds in the last group; the result is the projected balance at toDate.
		total1 = total1 + total2;
		if(total1 > maxSize){
			maxSize = total1;
			maxDate = d2;
		}
		if(total1 < minSize){
			minSize = total1;
			minDate = d2;
		}

		finishingBalance = total1;

	}
	
	void getTopCategories(){

		// Gathers expense categories for the block graph: keeps each one with a positive current
		// value, sums them into total, and orders them with Sort.sortCategory.
		// drawCategoryBlockGraph then treats element 0 as the bar that sets the percentage scale.
		total = 0;
		numberOfItems = 0;
		
		untimedMessage = new UntimedMessage("Getting categories...");

		items = new Vector();
		for(Enumeration e = Jabp.cs.ht.keys(); e.hasMoreElements(); ){
			String key = (String)e.nextElement();
			Balance c1 = Jabp.cs.getCategory(key);
			if(c1.current > 0){
				items.addElement(c1);
				total = total + c1.current;
				numberOfItems++;
			}
		}
		untimedMessage.removeMessage();

		// A total under 0.001 counts as zero; the drawing and the summary both divide by total.
		if(Math.abs(total) < 0.001){
			timedMessage = new TimedMessage("Expense category total is zero");
			Jabp.fm.setAccountView();
			graphType = -1;
			return;		
		}
		// Fewer than two positive categories closes the view with a message.
		if(numberOfItems < 2){
			timedMessage = new TimedMessage("Less than two expense categories");
			Jabp.fm.setAccountView();
			graphType = -1;
			return;		
		}

		untimedMessage = new UntimedMessage("Sorting...");
		Sort.sortCategory(items, 0, numberOfItems - 1, true);
		untimedMessage.removeMessage();

	}
	
	void drawAccountLineGraph(Graphics g1){

		// Draws the account balance as a step line: each group of same-time transactions gives a
		// horizontal run at the previous balance and a vertical jump to the new one. It repeats
		// the grouping used in prepareAccountGraph, so the extremes found there fit the scale that
		// setScales builds.
		Jabp.fm.setTitle("Jabp: Account Graph");

		Font font = new Font(Jabp.jp.fontName, Jabp.jp.fontWeight, Jabp.jp.fontSize);
		g1.setFont(font);
		
		// The axis runs from the later of the first transaction and fromDate to the earlier of the
		// last transaction and toDate.
		Date da1 = account.ti.getTransaction(account,0).transactionDate;
		Date da2 = account.ti.getTransaction(account,account.ti.size() - 1).transactionDate;
		
		if(fromDate.after(da1)) da1 = fromDate;
		if(toDate.before(da2)) da2 = toDate;
		
		// at least one day, so a window of a single day still has a width
		numberOfDays = Math.max(1,calculateDayDifference(da1,da2));

		setScales(g1,da1,da2);
		// setScales sets graphType to -1 when the balance range is under one unit, and drawing
		// stops.
		if(graphType == -1) return;
		
		g1.setColor(new Color(0,0,255));
		int u = 35;
		// Balance to y: availableHeight - 20 is the bottom of the plot and availableHeight - 40
		// its height. With availableHeight 300, minScale 0 and maxScale 1000, a balance of 250
		// maps to 280 - 280 * 250 / 1000 = 210. The balance is truncated to int first.
		int v = availableHeight - 20 - ((availableHeight - 40) * ((int)account.open - minScale) / (maxScale - minScale));
		int i1 = 0;
		int i2 = 0;
		daycount = 0;			
		double total1 = account.open;
		openingBalance = account.open;
		double total2 = 0;
		Date d1 = new Date(0);
	
		Transaction t; 
		for(int i = 0; i < account.ti.size(); i++){
			t = account.ti.getTransaction(account,i);
			if(t.transactionDate.before(fromDate)){
				total2 = total2 + t.amount;
				// openingBalance collects the same pre-window sum as total2, giving the balance at
				// fromDate for the Account Balances summary.
				openingBalance = openingBalance + t.amount;
				continue;
			}else if(t.transactionDate.after(toDate)){
				continue;
			}

			if(t.transactionDate.before(d1) || t.transactionDate.after(d1))
			{
				total1 = total1 + total2;
				// x is 35 plus daycount's share of the axis width. It is computed before daycount
				// advances, so each jump sits at the date of the group it closes. On the first
				// group d1 is still Date(0), and calculateDayDifference returns 0 whenever its
				// first date maps to day zero.
				i1 = 35 + (daycount * (availableWidth - 40) / numberOfDays);
				i2 = availableHeight - 20 - ((availableHeight - 40) * ((int)total1 - minScale) / (maxScale - minScale));
				g1.drawLine(u,v,i1,v);
				g1.drawLine(i1,v,i1,i2);
				u = i1;
				v = i2;
				total2 = t.amount;
				daycount = daycount + calculateDayDifference(d1,t.transactionDate);
				d1 = t.transactionDate;
			}else{
				total2 = total2 + t.amount;
			}
		}
		// Closes the last group, then extends its level to the right end of the axis at
		// availableWidth - 5.
		total1 = total1 + total2;
		i1 = 35 + (daycount * (availableWidth - 40) / numberOfDays);			
		i2 = availableHeight - 20 - ((availableHeight - 40) * ((int)total1 - minScale) / (maxScale - minScale));			
		g1.drawLine(u,v,i1,v);
		g1.drawLine(i1,v,i1,i2);
		u = i1;
		v = i2;
		g1.drawLine(u,v,35 + availableWidth - 40,v);			

	}

	void drawFutureLineGraph(Graphics g1){

		// Draws the projected balance as a step line from now to toDate. It walks the sorted vdate
		// and vamount lists with the same grouping and coordinate mapping as drawAccountLineGraph,
		// starting from account.today.
		Jabp.fm.setTitle("Jabp: Future Balance Graph");

		Font font = new Font(Jabp.jp.fontName, Jabp.jp.fontWeight, Jabp.jp.fontSize);
		g1.setFont(font);

		Date d = new Date();
		// fromDate is reset to the current time on every paint, and numberOfDays counts from then
		// to toDate.
		fromDate = d;
		numberOfDays = calculateDayDifference(d,toDate);

		setScales(g1,d,toDate);
		if(graphType == -1) return;
			
		g1.setColor(new Color(0,0,255));
		int u = 35;
		int v = availableHeight - 20 - ((availableHeight - 40) * ((int)account.today - minScale) / (maxScale - minScale));
		int i1 = 0;
		int i2 = 0;
		daycount = 0;			
		double total1 = account.today;
		double total2 = 0;
		Date d1 = new Date(0);
		double tempd;
		Date tempd1;
		for(int i = 0; i < vdate.size(); i++){
			tempd1 = (Date)vdate.elementAt(i);
			tempd = (Double)vamount.elementAt(i);
			if(tempd1.before(d1) || tempd1.after(d1))
			{
				total1 = total1 + total2;
				i1 = 35 + (daycount * (availableWidth - 40) / numberOfDays);
				i2 = availableHeight - 20 - ((availableHeight - 40) * ((int)total1 - minScale) / (maxScale - minScale));
				g1.drawLine(u,v,i1,v);
				g1.drawLine(i1,v,i1,i2);
				u = i1;
				v = i2;
				total2 = tempd;
				daycount = daycount + calculateDayDifference(d1,tempd1);
				d1 = tempd1;

			}else{
				total2 = total2 + tempd;
			}
		}
		// Closes the last group; the line ends at its jump, with no run drawn past it.
		total1 = total1 + total2;
		i1 = 35 + (daycount * (availableWidth - 40) / numberOfDays);			
		i2 = availableHeight - 20 - ((availableHeight - 40) * ((int)total1 - minScale) / (maxScale - minScale));			
		g1.drawLine(u,v,i1,v);
		g1.drawLine(i1,v,i1,i2);

	}

	void drawCategoryBlockGraph(Graphics g1){

		// Draws up to ten bars, each labelled with its rounded percentage above it and its letter
		// below it. It also draws a legend of letter and name, adding the amount on screens wider
		// than 320.
		Jabp.fm.setTitle("Jabp: Expense Categories");

		textStart = 0;
		letters = "ABCDEFGHIJ";
		Color c1 = new Color(0,0,0);
		String s1 = new String();

		Font font = new Font(Jabp.jp.fontName, Jabp.jp.fontWeight, Jabp.jp.fontSize);
		FontMetrics fm = g1.getFontMetrics(font);
		g1.setFont(font);
		
		g1.setColor(new Color(0,0,255));

		// Letters and colours exist for ten bars only, so the count is capped at 10; numberOfItems
		// stays capped for the Top Expenses summary.
		numberOfItems = Math.min(10,numberOfItems);
		
		availableHeight = getBounds().height - 25;
		availableWidth = getBounds().width - 20;
		// On a screen wider than 320 but lower than 320, the bars take the left half and the
		// legend the right half.
		if(FrameManager.screenSize.width > 320 && FrameManager.screenSize.height < 320) availableWidth = getBounds().width/2 - 20;

		// m is the top of the percentage axis: the first item's whole percentage rounded up to the
		// next multiple of 20, capped at 100. 37% gives (1 + 1) * 20 = 40, 60% gives 80, and 100%
		// would give 120, so it is capped at 100.
		int m = Math.min(((int)(((Category)items.elementAt(0)).current * 100/total)/20 + 1) * 20,100);

		// Pixels per unit of money, chosen so that m percent of total fills availableHeight: with
		// total 1000 and m 40, 400 units span the full height.
		double scale = availableHeight / (total * m/100);
		int barWidth = availableWidth/numberOfItems;					
		
		for(int i = 0; i < numberOfItems; i++){
			// Bar heights and the printed percentages use the whole-number part of each amount.
			double d = (int)((Category)items.elementAt(i)).current;
			int j = (int)(d * scale);
			switch(i){
				case 0 : c1 = new Color(255,0,0); break;
				case 1 : c1 = new Color(0,255,0); break;
				case 2 : c1 = new Color(0,0,255); break;
				case 3 : c1 = new Color(0,255,255); break;
				case 4 : c1 = new Color(255,0,255); break;
				case 5 : c1 = new Color(128,128,0); break;
				case 6 : c1 = new Color(128,0,0); break;
				case 7 : c1 = new Color(0,128,0); break;
				case 8 : c1 = new Color(0,0,128); break;
				case 9 : c1 = new Color(0,128,128); break;
			}
			g1.setColor(c1);
			// Bars grow up from availableHeight + 5 with a 5-pixel gap between neighbours; the
			// percentage is drawn just above each bar's top and the letter near the canvas bottom.
			g1.fill3DRect(20 + (barWidth * i), availableHeight - j + 5, barWidth - 5, j , true);
			g1.drawString(String.valueOf((int)(d * 100/total + 0.5)),20 + (barWidth * i) + ((barWidth - 5)/2) - 5, availableHeight - j  - 2);
			g1.drawString(letters.substring(i,i + 1),20 + (barWidth * i) + ((barWidth - 5)/2) - 3, getBounds().height - 5);

			// The legend takes one line of fontSize + 2 per item from the top. A bar tall enough
			// to reach that band moves textStart past its right side, so the legend starts right
			// of the last such bar.
			if(j > availableHeight - (numberOfItems * (Jabp.jp.fontSize + 2)) -25){
				textStart = 30 + (barWidth * i) + barWidth;
			}
		}

		g1.setColor(new Color(0,0,255));

		numberFormat = NumberFormat.getInstance();
		numberFormat.setMinimumFractionDigits(2);
		numberFormat.setMaximumFractionDigits(2);

		int maxLength = 0;
		for(int i = 0; i < numberOfItems; i++){
			s1 = letters.substring(i,i + 1)+". "+((Category)items.elementAt(i)).name;
			if(FrameManager.screenSize.width > 320)
			s1 = s1 + "  " + numberFormat.format(((Category)items.elementAt(i)).current);
			maxLength = Math.max(maxLength,fm.stringWidth(s1));
		}
		
		// If the widest legend line fits, the legend is moved right so it ends 20 pixels before
		// availableWidth, but never to the left of textStart.
		if((availableWidth - maxLength - 20) > textStart)
		{
		    	textStart = availableWidth - maxLength - 20;
		}

		// In the split layout the legend position is fixed in the right half, overriding both
		// rules above.
		if(FrameManager.screenSize.width > 320 && FrameManager.screenSize.height < 320) textStart = getBounds().width/2 + 20;

		for(int i = 0; i < numberOfItems; i++){
			s1 = letters.substring(i,i + 1)+". "+((Category)items.elementAt(i)).name;
			if(FrameManager.screenSize.width > 320)
			s1 = s1 + "  " + numberFormat.format(((Category)items.elementAt(i)).current);
			g1.drawString(s1,textStart,(i + 1) * (Jabp.jp.fontSize + 2));
		}

		// Percentage labels at the top and at the three quarter lines, with "%" at the bottom.
		g1.drawString(""+m,0,20);
		g1.drawString(""+(m*3/4),0,20 + ((availableHeight - 20) * 1/4));
		g1.drawString(""+(m*2/4),0,20 + ((availableHeight - 20) * 2/4));
		g1.drawString(""+(m*1/4),0,20 + ((availableHeight - 20) * 3/4));
		g1.drawString("%",0,20 + ((availableHeight - 20) * 4/4));

	}
	
	void setScales(Graphics g1,Date d1,Date d2){

		// Fits a vertical scale to maxSize and minSize and draws its five labels, the date ticks
		// and labels along the bottom, the grid, a zero line and the axes. It must run before the
		// draw loops, which read the minScale, maxScale and available sizes it sets.
		availableHeight = getBounds().height - 25;
		availableWidth = getBounds().width - 20;

		maxScale = 0;
		minScale = 0;
	
		int i = (int)(maxSize - minSize);
		if(i < 1){
			timedMessage = new TimedMessage("Minimum & maximum values identical");
			Jabp.fm.setAccountView();
			graphType = -1;
			return;		
		}
		// The span is rounded up to a step that depends on the range: 20, 200, 2000 and so on.
		// Each step divides evenly by 4, so i1 below is a whole quarter of the span.
		if(i <= 100){
			maxScale = ((i / 20) + 1) * 20; // range up to 100
		}
		if((i > 100) && (i <= 1000)){ 
			maxScale = ((i / 200) + 1) * 200; // range between 100 and 1000
		}
		if((i > 1000) && (i <= 10000)){ 
			maxScale = ((i / 2000) + 1) * 2000; // range between 1K and 10K
		}
		if((i > 10000) && (i <= 100000)){ 
			maxScale = ((i / 20000) + 1) * 20000; // range between 10K and 100K
		}
		if((i > 100000) && (i <= 1000000)){ 
			maxScale = ((i / 200000) + 1) * 200000; // range between 100K and 1M
		}
		if(i > 1000000){ 
			maxScale = ((i / 2000000) + 1) * 2000000; // range above 1M
		}
		// These walks leave maxScale at the smallest multiple of i1 at or above the truncated
		// maxSize, and minScale is four quarters lower. Example: maxSize 950 and minSize 120 give
		// a range of 830 and a span of 1000, so i1 is 250. maxScale falls to 750, climbs back to
		// 1000, and minScale is 0.
		int i1 = maxScale / 4;
		while(maxScale > (int)maxSize){
			maxScale = maxScale - i1;
		}
		while(maxScale < (int)maxSize){
			maxScale = maxScale + i1;
		}
		minScale = maxScale - (i1 * 4);
		// If the minimum is still below minScale, the scale widens by two quarters at each end,
		// and i1 becomes a quarter of the new span.
		if(minScale > (int)minSize){
			minScale = minScale - (i1 * 2);
			maxScale = maxScale + (i1 * 2);
			i1 = (maxScale - minScale) / 4;
		}				
		// Labels that are whole thousands end in "000" and are shortened: 1000 becomes "1K" and
		// 20000 becomes "20K".
		String s1 = String.valueOf(maxScale);
		if(s1.endsWith("000")){
			s1 = String.valueOf(maxScale/1000) + "K";
		}
		g1.drawString(s1,0, 20);			
		s1 = String.valueOf(maxScale - i1);
		if(s1.endsWith("000")){
			s1 = String.valueOf((maxScale - i1)/1000) + "K";
		}
		g1.drawString(s1,0, 20 + ((availableHeight - 40) * 1/4));			
		s1 = String.valueOf(maxScale - (i1 * 2));
		if(s1.endsWith("000")){
			s1 = String.valueOf((maxScale - (i1 * 2))/1000) + "K";
		}
		g1.drawString(s1,0, 20 + ((availableHeight - 40) * 2/4));			
		s1 = String.valueOf(maxScale - (i1 * 3));
		if(s1.endsWith("000")){
			s1 = String.valueOf((maxScale - (i1 * 3))/1000) + "K";
		}
		g1.drawString(s1,0, 20 + ((availableHeight - 40) * 3/4));			
		s1 = String.valueOf(maxScale - (i1 * 4));
		if(s1.endsWith("000")){
			s1 = String.valueOf((maxScale - (i1 * 4))/1000) + "K";
		}
		g1.drawString(s1,0, 20 + ((availableHeight - 40)));			

		// Date axis: starting at d1, each pass puts a tick at d's x position, then steps d forward
		// by a week or to the first of the next month.
		Date d = d1;
		// pixels per day: above 5 mark weeks, otherwise months
		int u = ((availableWidth - 40) / numberOfDays);
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		SimpleDateFormat dateFormat = new SimpleDateFormat("MMM");
		SimpleDateFormat dayFormat = new SimpleDateFormat("dd");
		i1 = -1;
		int i3 = 0;
		s1 = "";
		String s2 = "";
		while(true){
			i3 = 35 + (calculateDayDifference(d1,d) * (availableWidth - 40) / numberOfDays);
			if(i3 <= availableWidth - 5){
				g1.drawLine(i3,availableHeight - 20,i3,availableHeight - 14);
			}

			// A label is drawn only when more than 20 pixels have passed since the previous one.
			// When the gap is over 30, minor ticks split it: six ticks into sevenths for weeks, or
			// three ticks into quarters for months.
			if(i3 - i1 > 20){

				if(i1 > -1 && i3 - i1 > 30){
					if(u > 5){
						if(i3 - ((i3 - i1) * 6/7) <= availableWidth - 5) g1.drawLine(i3 - ((i3 - i1) * 6/7),availableHeight - 20,i3 - ((i3 - i1) * 6/7),availableHeight - 17);
						if(i3 - ((i3 - i1) * 5/7) <= availableWidth - 5) g1.drawLine(i3 - ((i3 - i1) * 5/7),availableHeight - 20,i3 - ((i3 - i1) * 5/7),availableHeight - 17);
						if(i3 - ((i3 - i1) * 4/7) <= availableWidth - 5) g1.drawLine(i3 - ((i3 - i1) * 4/7),availableHeight - 20,i3 - ((i3 - i1) * 4/7),availableHeight - 17);
						if(i3 - ((i3 - i1) * 3/7) <= availableWidth - 5) g1.drawLine(i3 - ((i3 - i1) * 3/7),availableHeight - 20,i3 - ((i3 - i1) * 3/7),availableHeight - 17);
						if(i3 - ((i3 - i1) * 2/7) <= availableWidth - 5) g1.drawLine(i3 - ((i3 - i1) * 2/7),availableHeight - 20,i3 - ((i3 - i1) * 2/7),availableHeight - 17);
						if(i3 - ((i3 - i1) * 1/7) <= availableWidth - 5) g1.drawLine(i3 - ((i3 - i1) * 1/7),availableHeight - 20,i3 - ((i3 - i1) * 1/7),availableHeight - 17);
					}else{
						if(i3 - ((i3 - i1) * 3/4) <= availableWidth - 5) g1.drawLine(i3 - ((i3 - i1) * 3/4),availableHeight - 20,i3 - ((i3 - i1) * 3/4),availableHeight - 17);
						if(i3 - ((i3 - i1) * 2/4) <= availableWidth - 5) g1.drawLine(i3 - ((i3 - i1) * 2/4),availableHeight - 20,i3 - ((i3 - i1) * 2/4),availableHeight - 17);
						if(i3 - ((i3 - i1) * 1/4) <= availableWidth - 5) g1.drawLine(i3 - ((i3 - i1) * 1/4),availableHeight - 20,i3 - ((i3 - i1) * 1/4),availableHeight - 17);
					}
				}	

				s1 = dateFormat.format(d);
				String s3 = dayFormat.format(d);
				if(u > 5){
					if(s1.length() > 1){
						if(i3 - 6 <= availableWidth - 5) g1.drawString(s3,i3 - 6,availableHeight);
					}else{
						if(i3 - 3 <= availableWidth - 5) g1.drawString(s3,i3 - 3,availableHeight);
					}
					// month name only when it changes
					if(!s1.equals(s2)){
						if(i3 - 10 <= availableWidth - 5) g1.drawString(s1,i3 - 10,availableHeight + Jabp.jp.fontSize);
					}
				}else{
					// Monthly labels stack the first three characters of the month abbreviation in
					// three rows; the substrings expect an abbreviation of at least three
					// characters.
					if(i3 - 3 <= availableWidth - 5) g1.drawString(s1.substring(0,1),i3 - 3,availableHeight);
					if(i3 - 3 <= availableWidth - 5) g1.drawString(s1.substring(1,2),i3 - 3,availableHeight + Jabp.jp.fontSize);
					if(i3 - 3 <= availableWidth - 5) g1.drawString(s1.substring(2,3),i3 - 3,availableHeight + (Jabp.jp.fontSize * 2));
					
				}

				i1 = i3;
				s2 = s1;
			}
				
			// The end test comes after the drawing, so the first step past d2 is still placed;
			// each drawing call checks x against availableWidth - 5 to stay off the right margin.
			if(d.after(d2)) break;
			c.setTime(d);
			if(u > 5){
				c.add(Calendar.DATE,7);
			}else{
				// The first monthly step starts from d1 itself; after it, every date falls on the
				// first of a month.
				c.set(Calendar.DATE,1);
				c.add(Calendar.MONTH,1);
			}
			d = c.getTime();
		}
		// Yellow grid lines at the top and the quarter heights, a red line at zero when the scale
		// spans it, then the black axes.
		g1.setColor(new Color(255,255,0));
		u = 20;
		g1.drawLine(35,u,availableWidth - 5,u);			
		u = 20 + ((availableHeight - 40) * 1/4);
		g1.drawLine(35,u,availableWidth - 5,u);			
		u = 20 + ((availableHeight - 40) * 2/4);
		g1.drawLine(35,u,availableWidth - 5,u);			
		u = 20 + ((availableHeight - 40) * 3/4);
		g1.drawLine(35,u,availableWidth - 5,u);			
		if(minScale < 0 && maxScale > 0){
			g1.setColor(new Color(255,0,0));
			int v = availableHeight - 20 - ((availableHeight - 40) * (0 - minScale) / (maxScale - minScale));			
			g1.drawLine(35,v,availableWidth - 5,v);			
		}
		g1.setColor(new Color(0,0,0));
		g1.drawLine(35,20,35,availableHeight - 20);
		g1.drawLine(35,availableHeight - 20, availableWidth - 5, availableHeight - 20);

	}					

	/**
	 * Days from da1 to da2, as the difference of their Utilities.dateToDays values truncated to
	 * int; a first date that maps to day zero gives 0 whatever the second date is.
	 */
	int calculateDayDifference(Date da1, Date da2){
		long days1 = Utilities.dateToDays(da1);
		if(days1 == 0){
			return 0;
		}else{
			long days2 = Utilities.dateToDays(da2);
			return (int)(days2 - days1);
		}
	}
	
	/**
	 * Records the canvas size for movePopup; paint calls this only on the first paint.
	 */
	void setPositions() {
		width = getSize().width;
		height = getSize().height - Jabp.jp.heightAdjustment;
	}

	/**
	 * Dispatches on graphType; -1 or any other value draws nothing.
	 */
	public void paint(Graphics g) {

		if (start) {
			start = false;
			setPositions();
		}

		if(graphType == 0) drawCategoryBlockGraph(g);
		if(graphType == 1) drawFutureLineGraph(g);
		if(graphType == 2) drawAccountLineGraph(g);

	}
	
	// for KeyListener
	public void keyReleased(KeyEvent e){}
	public void keyPressed(KeyEvent k) {

		// Escape closes the graph and returns to the account view.
		if(k.getKeyCode() == KeyEvent.VK_ESCAPE){ 
			Jabp.fm.setAccountView();
			graphType = -1;
		}
	}
	public void keyTyped(KeyEvent e) {}

	/**
	 * Replaces the previous popup with a two-item menu for the current graph, one item for the
	 * summary and one for Close. The menu opens at the last mouse point, moved up if it would pass
	 * the bottom. The three branches differ only in the first label.
	 */
	void displayPopupMenu(){
		remove(pm);
		if(graphType == 0){
			pm = new PopupMenu();
			MenuItem m1 = new MenuItem("Top Expenses");
			MenuItem m2 = new MenuItem("Close");
			m1.addActionListener(this);
			m2.addActionListener(this);
			pm.add(m1);
			pm.add(m2);
			add(pm);

			int menuX = 0;
			int menuY = 0;
			if(point == null){
				pm.show(this,menuX,menuY);
			}else{
				menuY = movePopup(2,menuY);			
				pm.show(this,menuX + point.x, menuY + point.y);
			}
		}
		if(graphType == 1){
			pm = new PopupMenu();
			MenuItem m1 = new MenuItem("Future Balances");
			MenuItem m2 = new MenuItem("Close");
			m1.addActionListener(this);
			m2.addActionListener(this);
			pm.add(m1);
			pm.add(m2);
			add(pm);

			int menuX = 0;
			int menuY = 0;
			if(point == null){
				pm.show(this,menuX,menuY);
			}else{
				menuY = movePopup(2, menuY);			
				pm.show(this,menuX + point.x, menuY + point.y);
			}
		}
		if(graphType == 2){
			pm = new PopupMenu();
			MenuItem m1 = new MenuItem("Account Balances");
			MenuItem m2 = new MenuItem("Close");
			m1.addActionListener(this);
			m2.addActionListener(this);
			pm.add(m1);
			pm.add(m2);
			add(pm);

			int menuX = 0;
			int menuY = 0;
			if(point == null){
				pm.show(this,menuX,menuY);
			}else{
				menuY = movePopup(2 ,menuY);			
				pm.show(this,menuX + point.x, menuY + point.y);
			}
		}
	}
	
	/**
	 * Estimates the menu height as items * fontHeight * 4 / 3 and moves menuY up so the menu ends
	 * at the canvas bottom. With fontHeight 15 and 2 items the height is 40; with height 300 and
	 * point.y 280, 40 + 280 > 300, so menuY becomes 300 - 40 - 280 = -20 and the menu opens at y
	 * 260. point must not be null.
	 */
	int movePopup(int items, int menuY){
		int menuHeight = items * fontHeight * 4/3;
		if((menuHeight + menuY + point.y) > height){
			menuY = height - menuHeight - point.y;
		}
		return menuY;
	}

	// for options menu
	void processEvent(String s1) { 
		// An empty label comes from a mouse press when options are shown as a dialog; the pressed
		// button's text replaces s1 and is handled below like a menu choice.
		if(s1.equals("")){
			if(graphType == 0){
				DialogManager dmanager = new DialogManager("Options");
				dmanager.addButton("Top Expenses");
				dmanager.addButton("Close");
				dmanager.centerShow();
				s1 = dmanager.checkButtonText(); 
				dmanager.dispose();
			}
			if(graphType == 1){
				DialogManager dmanager = new DialogManager("Options");
				dmanager.addButton("Future Balances");
				dmanager.addButton("Close");
				dmanager.centerShow();
				s1 = dmanager.checkButtonText(); 
				dmanager.dispose();
			}
			if(graphType == 2){
				DialogManager dmanager = new DialogManager("Options");
				dmanager.addButton("Account Balances");
				dmanager.addButton("Close");
				dmanager.centerShow();
				s1 = dmanager.checkButtonText(); 
				dmanager.dispose();
			}
		}
		if(s1.equals("Top Expenses")){
			String s3 = "";

		 	// Lists whole-unit amounts and rounded percentages, one line per bar with its letter;
		 	// the letters string is set by drawCategoryBlockGraph.
		 	numberFormat = NumberFormat.getInstance();
		 	numberFormat.setMinimumFractionDigits(0);
		 	numberFormat.setMaximumFractionDigits(0);
		
			DialogManager dmanager = new DialogManager("Top expenses");
			for(int i = 0; i < numberOfItems; i++) {
				double d = (int)((Category)items.elementAt(i)).current;
				s3 = String.valueOf((int)(d * 100/total + 0.5));
				dmanager.addText(letters.substring(i,i + 1)+". "+((Category)items.elementAt(i)).name+"  "+numberFormat.format(d)+"  "+s3+"%");
			}
			dmanager.addText("Total expenses: "+numberFormat.format(total));

			dmanager.addButton("OK");
			dmanager.centerShow();
			dmanager.dispose();
		}
		if(s1.equals("Future Balances")){
			DialogManager dmanager = new DialogManager("Future Balances");
			dmanager.setFont(new Font(Jabp.jp.fontName, Jabp.jp.fontWeight, Jabp.jp.fontSize));

			NumberFormat numberFormat = NumberFormat.getInstance();
			numberFormat.setMinimumFractionDigits(2);
			numberFormat.setMaximumFractionDigits(2);
			if(Jabp.jp.isGroupingUsed == 0){
				numberFormat.setGroupingUsed(false);
			}else{
				numberFormat.setGroupingUsed(true);
			}
			// Right-aligns the amounts: j is the longest formatted value, and each line is padded
			// with j minus its own length in spaces taken from ca1. With "1,234.56" and "-12.00",
			// j is 8 and the shorter value gets 2 spaces.
			int i = numberFormat.format(account.today).length();
			int j = i;
			j = Math.max(j,numberFormat.format(maxSize).length());
			j = Math.max(j,numberFormat.format(minSize).length());
			j = Math.max(j,numberFormat.format(finishingBalance).length());
			String ca1 = "            ";
			s1 = "  Today's balance:      "+ca1.substring(0,j-i)+numberFormat.format(account.today);
			dmanager.addText(s1);	
			DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
			s1 = "  Balance @ "+dateFormat.format(toDate)+": "+ca1.substring(0,j-numberFormat.format(finishingBalance).length())+numberFormat.format(finishingBalance);
			dmanager.addText(s1);	
			s1 = "  Minimum @ "+dateFormat.format(minDate)+": "+ca1.substring(0,j-numberFormat.format(minSize).length())+numberFormat.format(minSize);
			dmanager.addText(s1);	
			s1 = "  Maximum @ "+dateFormat.format(maxDate)+": "+ca1.substring(0,j-numberFormat.format(maxSize).length())+numberFormat.format(maxSize);
			dmanager.addText(s1);	
			
			dmanager.addButton("OK");
			dmanager.centerShow();
			dmanager.dispose();
			
		}
		if(s1.equals("Account Balances")){
			DialogManager dmanager = new DialogManager("Account Balances");
			dmanager.setFont(new Font(Jabp.jp.fontName, Jabp.jp.fontWeight, Jabp.jp.fontSize));

			NumberFormat numberFormat = NumberFormat.getInstance();
			numberFormat.setMinimumFractionDigits(2);
			numberFormat.setMaximumFractionDigits(2);
			if(Jabp.jp.isGroupingUsed == 0){
				numberFormat.setGroupingUsed(false);
			}else{
				numberFormat.setGroupingUsed(true);
			}
			
			int i = numberFormat.format(openingBalance).length();
			int j = i;
			j = Math.max(j,numberFormat.format(maxSize).length());
			j = Math.max(j,numberFormat.format(minSize).length());
			j = Math.max(j,numberFormat.format(finishingBalance).length());
			
			DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
			String ca1 = "            ";
			String s2 = "  Opening balance:      ";
			// The first line reads "Opening balance" unless the window starts after the first
			// transaction, in which case it shows the balance at fromDate.
			if(fromDate.after(account.ti.getTransaction(account,0).transactionDate)){
				s2 = "  Balance @ "+dateFormat.format(fromDate)+": ";
			}
			
			s1 = s2+ca1.substring(0,j-numberFormat.format(openingBalance).length())+numberFormat.format(openingBalance);
			dmanager.addText(s1);	

			s1 = "  Balance @ "+dateFormat.format(toDate)+": "+ca1.substring(0,j-numberFormat.format(finishingBalance).length())+numberFormat.format(finishingBalance);
			dmanager.addText(s1);	
			s1 = "  Minimum @ "+dateFormat.format(minDate)+": "+ca1.substring(0,j-numberFormat.format(minSize).length())+numberFormat.format(minSize);
			dmanager.addText(s1);	
			s1 = "  Maximum @ "+dateFormat.format(maxDate)+": "+ca1.substring(0,j-numberFormat.format(maxSize).length())+numberFormat.format(maxSize);
			dmanager.addText(s1);	
			
			dmanager.addButton("OK");
			dmanager.centerShow();
			dmanager.dispose();
			
		}
		if(s1.equals("Close")){
			Jabp.fm.setAccountView();
			graphType = -1;
		}
	}

	public void actionPerformed(ActionEvent ae) {
		// Menu items are recognised by their toString: the four characters after the first "["
		// read "menu" when the source has the default AWT MenuItem name. The item's label then
		// goes to processEvent.
		String s1 = ae.getSource().toString();
		int i = s1.indexOf("[");
		s1 = s1.substring(i + 1,i + 5);
		if(s1.equals("menu")) processEvent(((MenuItem)ae.getSource()).getLabel());
	}

	public void mousePressed(MouseEvent m) { 
		// Stores the point, then shows either the options dialog or the popup, depending on
		// Jabp.jp.optionsDisplay.
		point = m.getPoint();
		if(Jabp.jp.optionsDisplay == 1){
			processEvent(""); 
		}else{
			displayPopupMenu();
		}
	}
	public void mouseReleased(MouseEvent m) { 
		// The other mouse callbacks only track the pointer, which sets where the popup opens.
		point = m.getPoint();
	}
	public void mouseClicked(MouseEvent m) { 
		point = m.getPoint();
	}
	public void mouseEntered(MouseEvent m) { 
		point = m.getPoint();
	}
	public void mouseExited(MouseEvent m){ 
		point = m.getPoint();
	}
	
}
