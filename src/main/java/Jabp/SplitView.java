/*
 * Shows the splits of one transaction on an AWT canvas as a scrolling list, with a header holding
 * the transaction description and a footer holding either the running total and remainder (when
 * editing) or the plain total. paint lays out the columns once, then draws header, visible page
 * and footer. Mouse and key handlers move a cursor made of startPos (first visible split) and
 * currentPos (row within the page), and send commands to processEvent, either from popup menu
 * labels via actionPerformed or from an options dialog. New, Edit and Delete keep category
 * balances in Jabp.cs in step with the split list. Close requires the splits to sum to the
 * transaction amount when editing, then writes the transaction back to the account index and
 * returns the frame to the account's transaction view.
 */
package Jabp;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

class SplitView extends Canvas implements ActionListener,MouseListener,KeyListener {

	/**
	 * Scratch sum of split amounts, recomputed by showFooter and by the Close command.
	 */
	double tempamount;
	Account a,a1;
	/**
	 * s is the split last drawn, and showPage leaves it on the selected split; s2 holds the split
	 * being created or edited; olds holds the pre-edit copy or the deleted split whose amount
	 * comes off its category.
	 */
	Split s,s2,olds;
	Transaction t,t1;
	boolean actionLock, itemLock;
	int iSelected, iSelected2;
	int setPosition;
	TimedMessage tm;
	NumberFormat nf;
	boolean balancedSplitFlag;
	boolean isEditingAllowed;
	SimpleDateFormat sdf;
	Point point;
	PopupMenu pm;
	Calendar calendar = Calendar.getInstance();
	Font font;
	FontMetrics fm;
	String msg = "";

	/**
	 * True until the first paint, because setPositions needs the canvas size, which is only known
	 * once the canvas is laid out.
	 */
	boolean start = true;
	/**
	 * Set when a click moves the cursor with the one-click option on; the next paint then opens
	 * the options.
	 */
	boolean oneClickFlag = false;
	/**
	 * currentY is kept at (currentPos + 1) * fontHeight, because row 0 sits just below the header
	 * row.
	 */
	int width, height, currentX, currentY, oldX, oldY, numItems;
	int numItemsPage, fontHeight, fontAdjust, fontWidth;
	int currentPos, startPos;
	int dateWidth, numberWidth, reconciledWidth, descriptionWidth;
	int descriptionPosition, amountPosition;
	int referenceWidth = Jabp.jp.referenceWidthInPixels;
	int referencePosition, categoryWidth = Jabp.jp.categoryWidthInPixels;
	int categoryPosition;

	SplitView(Transaction t, int setPosition, boolean isEditingAllowed) {
		font = new Font(Jabp.jp.fontName, Jabp.jp.fontWeight, Jabp.jp.fontSize);
		setFont(font);
		fm = getFontMetrics(font);
		fontHeight = fm.getHeight() + Jabp.jp.fontSpace;
		// Baseline offset of text within a row; for example fontSize 12, fontSpace 4 and
		// fontAdjustment 0 give 14.
		fontAdjust = Jabp.jp.fontSize + Jabp.jp.fontSpace / 2 + Jabp.jp.fontAdjustment;
		dateWidth = fm.stringWidth("99/99");
		// Date types 2 and 3 include a two-digit year, so the column is measured from the longer
		// template.
		if (Jabp.jp.dateType > 1) {
			dateWidth = fm.stringWidth("99/99/99");
		}
				reconciledWidth = fm.stringWidth(" r");
		currentX = 0;
		currentY = fontHeight;
		currentPos = 0;
		startPos = 0;
		this.isEditingAllowed = isEditingAllowed;
		if (Jabp.jp.dateType == 0) {
			sdf = new SimpleDateFormat("dd/MM");
		}
		if (Jabp.jp.dateType == 1) {
			sdf = new SimpleDateFormat("MM/dd");
		}
		if (Jabp.jp.dateType == 2) {
			sdf = new SimpleDateFormat("dd/MM/yy");
		}
		if (Jabp.jp.dateType == 3) {
			sdf = new SimpleDateFormat("MM/dd/yy");
		}
		nf = NumberFormat.getInstance();
		nf.setMinimumFractionDigits(2);
		nf.setMaximumFractionDigits(2);
		if (Jabp.jp.isGroupingUsed == 0) {
			nf.setGroupingUsed(false);
		} else {
			nf.setGroupingUsed(true);
		}
		this.setPosition = setPosition;
		this.t = t;
		a = t.account;
		addMouseListener(this);
		addKeyListener(this);
		// Cached split count; New and Delete adjust it alongside t.ss so paging needs no recount.
		numItems = t.ss.size();
		Jabp.fm.setTitle("Splits for " + t.description);
		Jabp.jp.reclaimSpace += Jabp.ts.calculateTransactionLength(t);
		// Cleared here and set true only by Close, after the split total check has passed.
		Jabp.balancedSplitFlag = false;
	}

	/**
	 * Layout runs before the first draw; processOneClick runs last so any dialog or popup opens
	 * after the list is redrawn with the new cursor.
	 */
	public void paint(Graphics g) {
		g.setFont(font);
		if (start) {
			start = false;
			setPositions();

		}
		showHeader(g);
		showPage(g);
		showFooter(g);
		processOneClick();
	}

	void showPage(Graphics g) {
		g.setColor(new Color(Jabp.jp.colorBackground));
		g.fillRect(0,fontHeight, width, height - 2 * fontHeight);
		g.setColor(new Color(0));
		// With no splits the prompt fills row 0; a press there lands on currentPos 0 and opens the
		// options, where only New goes ahead.
		if (numItems == 0) {
			g.drawString("Click here to add split", Jabp.jp.widthAdjustment, fontHeight + fontAdjust);
			return;
		}
		for (int i = 0; i < numItemsPage; i++) {
			// Stops early on the last page when fewer splits remain than rows.
			if (i + startPos > numItems - 1) {
				break;
			}
			if (i == currentPos) {
				g.setColor(new Color(Jabp.jp.colorCursor));
				g.fillRect(0, fontHeight + i * fontHeight , width, fontHeight);
				g.setColor(new Color(0));
			}
			s = t.ss.getSplit(i + startPos);
			buildLine(g, s, fontHeight +  i * fontHeight);
		}
		s = t.ss.getSplit(startPos + currentPos);
	}

	void showHeader(Graphics g) {
		g.setColor(new Color(Jabp.jp.colorHeading));
		g.fillRect(0,0,width,fontHeight);
		g.setColor(new Color(0));
		g.drawString("Splits for " + t.description,Jabp.jp.widthAdjustment, fontAdjust);
	}

	void showFooter(Graphics g) {
		g.setColor(new Color(Jabp.jp.colorHeading));
		g.fillRect(0,height - fontHeight, width, fontHeight);
		String s1;
		if (isEditingAllowed) {
			// Sums every split, not just the visible ones; for a 100.00 transaction with splits
			// 30.00 and 45.50 the footer reads "So far: 75.50 Left: 24.50".
			tempamount = 0d;
			for (int i = 0; i < t.ss.size() ; i++) {
				s = t.ss.getSplit(i);
				tempamount += s.amount;
			}
			s1 = "So far: " + nf.format(tempamount) + " Left: " + nf.format(t.amount - tempamount);
		} else {
			s1 = "Total: " + nf.format(t.amount) ;
		}
		g.setColor(new Color(0));
		g.drawString(s1,Jabp.jp.widthAdjustment, height - fontHeight + fontAdjust);
	}

	/**
	 * Moves the cursor up one split; when it would pass above row 0 the page scrolls back by one
	 * instead, so the cursor stays in row 0.
	 */
	void drawUp() {
		if (startPos + currentPos > 0 ) {
			oldY = currentY;
			currentY -= fontHeight;
			currentPos -= 1;
			if (currentY < fontHeight) {
				currentY = fontHeight;
				startPos -= 1;
				if (startPos < 0) startPos = 0;
				currentPos += 1;
			}
			repaint();
		}
	}

	/**
	 * Moves down one split; when the row would reach the footer row the page scrolls forward by
	 * one and the cursor stays on its row.
	 */
	void drawDown() {
		if (startPos + currentPos < numItems - 1 ) {
			oldY = currentY;
			currentY += fontHeight;
			currentPos += 1;
			if ((currentY + fontHeight * 2) > height ) {
				currentY -= fontHeight;
				startPos += 1;
				currentPos -= 1;
				if (startPos > (numItems - 1)) {
					startPos = numItems - 1- currentPos;
				}
			}
			repaint();
		}
	}

	String setReconciled(boolean b) {
		if (b) {
			return " r";
		} else {
			return "";
		}
	}

	void buildLine(Graphics g, Split s, int y) {
		int i, j, k, l;
		String s1;
		// Date, reference and reconciled mark come from the parent transaction; only description,
		// category and amount come from the split.
		g.drawString(sdf.format(t.transactionDate), Jabp.jp.widthAdjustment, y + fontAdjust);

		l = s.description.length();
		// Tries the longest prefix first and drops one character at a time until it fits the
		// column; an empty text draws nothing.
		for (i = 0 ; i < l ; i++) {
			j = l - i;
			s1 = s.description.substring(0,j);
			k = fm.stringWidth(s1);
			if ( k <= descriptionWidth) {
				g.drawString(s1,descriptionPosition, y + fontAdjust);
				break;
			}
		}
		if (referenceWidth > 0) {
			l = t.reference.length();
			for (i = 0 ; i < l ; i++) {
				j = l - i;
				s1 = t.reference.substring(0,j);
				k = fm.stringWidth(s1);
				if ( k <= referenceWidth) {
					g.drawString(s1,referencePosition, y + fontAdjust);
					break;
				}
			}
		}


		if (categoryWidth > 0) {
			l = s.category.name.length();
			for (i = 0 ; i < l ; i++) {
				j = l - i;
				s1 = s.category.name.substring(0,j);
				k = fm.stringWidth(s1);
				if ( k <= categoryWidth) {
					g.drawString(s1,categoryPosition, y + fontAdjust);
					break;
				}
			}
		}


		s1 = nf.format(s.amount);
		// Right-aligns the amount so its right edge is amountPosition + numberWidth.
		j = amountPosition + numberWidth - fm.stringWidth(s1);
		g.drawString(s1, j , y + fontAdjust);
		// The reconciled mark is pinned to the right edge, outside the computed columns.
		j = width - reconciledWidth - Jabp.jp.widthAdjustment;
		g.drawString(setReconciled(t.reconciled), j , y + fontAdjust);
	}

	/**
	 * Columns run date, description, reference, category, amount, reconciled, with gap k;
	 * description takes whatever is left. For width 400, k 10, numberWidth 60, dateWidth 30,
	 * reconciledWidth 8, widthAdjustment 2 and no reference or category, descriptionWidth is 268,
	 * descriptionPosition 42, and reference, category and amount positions are all 320.
	 */
	void setPositions() {
		width = getSize().width;
		height = getSize().height - Jabp.jp.heightAdjustment;
		// Rows between header and footer; height 300 and fontHeight 20 give 13.
		numItemsPage = ( (height/fontHeight) - 2  );
		int k = 10;
		if (width > 500) {
			k = 20;
		}
		// A configured width of 0 means measure a template wide enough for six integer digits.
		if (Jabp.jp.numberWidthInPixels == 0 ) {
			if (Jabp.jp.isGroupingUsed == 0) {
				numberWidth = fm.stringWidth("999999.99"); // amount width
			} else {
				numberWidth = fm.stringWidth("999,999.99"); // amount width
			}
		} else {
			numberWidth = Jabp.jp.numberWidthInPixels;
		}
		descriptionWidth = width - numberWidth - dateWidth - reconciledWidth - referenceWidth - categoryWidth - (Jabp.jp.widthAdjustment * 2) - 3 * k ;
		if (referenceWidth > 0) {
			descriptionWidth -= k;
		}
		amountPosition = categoryPosition + categoryWidth;
		if (categoryWidth > 0) {
			descriptionWidth -= k;
		}
		descriptionPosition = dateWidth + Jabp.jp.widthAdjustment + k ;
		referencePosition = descriptionPosition + descriptionWidth + k;
		categoryPosition = referencePosition + referenceWidth;
		if (referenceWidth > 0) {
			categoryPosition += k;
		}
		amountPosition = categoryPosition + categoryWidth;
		if (categoryWidth > 0) {
			amountPosition += k;
		}
	}

	public void actionPerformed(ActionEvent ae) {
		String s2, s3;
		s2 = ae.getSource().toString();
		// only events from menu items are handled
		int i = s2.indexOf("[");
		// Compares the four characters after the first '[' of the source's string form with
		// "menu"; a MenuItem's label is then used as the command.
		s3 = s2.substring(i+1,i+5);
		if (s3.equals("menu")) {
			MenuItem mi = (MenuItem) ae.getSource();
			s3 = mi.getLabel();
			processEvent(s3);
		}
	}

	public void mouseClicked(MouseEvent me) {
		point = me.getPoint();
	}

	public void mouseEntered(MouseEvent me) {
		point = me.getPoint();
	}

	public void mouseExited(MouseEvent me) {
		point = me.getPoint();
	}

	/**
	 * Press in the header pages back (or goes to the top on the first page); press in the footer
	 * pages forward; press on another row selects it; press on the selected row opens the options.
	 */
	public void mousePressed(MouseEvent me) {
		point = me.getPoint();
		int y = point.y;
		if (y < fontHeight) {
			if (startPos == 0 ) {
				currentPos = 0;
				currentY = fontHeight;
			} else {
				startPos -= numItemsPage;
				if (startPos < 0) {
					startPos = 0;
				}
			}
			repaint();
			return;
		}
		if (y > (height - fontHeight)) {
			if (numItems == 0) return;
			startPos += numItemsPage;
			// Paging past the end lands on the last full page with the cursor on the last split;
			// with 30 splits, 13 rows and cursor row 5 at startPos 13, this gives startPos 17 and
			// currentPos 12.
			if (startPos + currentPos > numItems - 1) {
				currentPos = Math.min(numItems, numItemsPage) - 1;
				startPos = numItems - 1 - currentPos;
				currentY = currentPos * fontHeight + fontHeight;
			}
			repaint();
			return;
		}
		// Row under the pointer; with fontHeight 20, y 65 gives row 2.
		int yy = (y - fontHeight)/fontHeight;
		if (yy != currentPos && startPos + yy < numItems) {
			currentPos = yy;
			currentY = (currentPos + 1) * fontHeight;
			repaint();
			if (Jabp.jp.oneClick > 0) {
				oneClickFlag = true;
			}
			return;
		}

		// optionsDisplay 1 means a modal button dialog instead of the popup menu.
		if (Jabp.jp.optionsDisplay == 1) {
			processEvent("");
		} else {
			displayPopupMenu();
		}
		repaint();
	}

	void processOneClick() {
		if (!oneClickFlag) {
			return;
		}
		oneClickFlag = false;
		if (Jabp.jp.optionsDisplay == 1) {
			processEvent("");
		} else {
			displayPopupMenu();
		}
	}

	public void mouseReleased(MouseEvent me) {
		point = me.getPoint();
	}

	/**
	 * The menu is rebuilt on each call; editing adds New, Edit and Delete ahead of Close and
	 * Cancel, and the menu opens at the last pointer point, raised by movePopup.
	 */
	void displayPopupMenu() {
		remove(pm);
		pm = new PopupMenu();
		MenuItem mi1,mi2,mi3,mi4,mi5;
		if (isEditingAllowed) {
			mi3 = new MenuItem("New");
			mi4 = new MenuItem("Edit");
			mi5 = new MenuItem("Delete");
			mi3.addActionListener(this);
			mi4.addActionListener(this);
			mi5.addActionListener(this);
			pm.add(mi3);
			pm.add(mi4);
			pm.add(mi5);
		}
		mi1 = new MenuItem("Close");
		mi2 = new MenuItem("Cancel");
		mi1.addActionListener(this);
		mi2.addActionListener(this);
		pm.add(mi1);
		pm.add(mi2);
		add(pm);
		int j;
		int x = 0;
		int y = 0;
		if (point == null) {
			pm.show(this,x,y);
		} else {
			if (isEditingAllowed) {
				j = movePopup(5, y);
			} else {
				j = movePopup(2, y);
			}
			pm.show(this , x + point.x , j + point.y);
		}
	}

	/**
	 * Estimates the menu height as n items of 4/3 font rows; with n 5 and fontHeight 18, l is 120,
	 * so a click at y 250 on a 300-high canvas returns -70 and the menu opens at 180.
	 */
	int movePopup(int n, int y) {
		int l = (n * fontHeight * 4 ) / 3;
		if ( y + point.y + l > height ) {
			y = (height - l - point.y);
		}
		return y;
	}

	void processEvent(String s) {
		int n;
		// An empty command asks through a dialog, and the pressed button's text then follows the
		// same path as a menu label.
		if (s.equals("")) {
			DialogManager dm = new DialogManager("Options");
			if (isEditingAllowed) {
				dm.addButton("New");
				dm.addButton("Edit");
				dm.addButton("Delete");
			}
			dm.addButton("Close");
			dm.addButton("Cancel");
			dm.centerShow();
			s = dm.checkButtonText();
			dm.dispose();
		}
		if (s.equals("Cancel")) {
			return;
		}
		// With no splits, only New is allowed.
		if (t.ss.size() == 0 && !s.equals("New")) {
			tm = new TimedMessage("Please enter a split");
			return;
		}

		if (s.equals("New")) {
			s2 = new Split();
			s2 = s2.getUserInput(t);
			if (s2 == null) return;
			if (s2.category.name.equals("Split")) {
				tm = new TimedMessage("Cannot create split within split");
				return;
			}
			// A transfer split also creates a counter transaction in another account; the loop
			// repeats until the user picks an account other than this one.
			if (s2.category.name.equals("Transfer")) {
				if (Jabp.as.size() == 1) {
					tm = new TimedMessage("Cannot create transfer - only one account");
					return;
				}
				Transaction tt = new Transaction();
				tt.account = a;
				tt.description = s2.description;
				tt.amount = s2.amount;
				tt.category = s2.category;
				do {
					t1 = tt.getTransferTransaction(tt);
					if (t1 == null) {
						tm = new TimedMessage("Please enter an account");
					} else if ( t1.account.name.equals(a.name)) {
						tm = new TimedMessage("Choose another account");
					} else {
						break;
					}
				} while (true);
				a1 = t1.account;
				s2.transferAccount = a1;
				// The other account's index is rebuilt, given the new transaction and written out,
				// and that account and the transfer category balances are updated and stored.
				a1.ti = new TransactionIndex(a1);
				a1.ti.addTransaction(t1);
				a1.ti.updateIndexFile(a1);
				a1.addTransactionToBalance(t1, true);
				Jabp.as.setAccount(a1,false);
				t1.category.addTransactionToBalance(t1, false);
				Jabp.cs.setCategory(t1.category,false);
				tm = new TimedMessage("Updated " + a1.name );
			}
			t.ss.addSplit(s2);
			// The category is fetched again by name so the balance change lands on the instance
			// held by Jabp.cs.
			s2.category = Jabp.cs.getCategory(s2.category.name);
			s2.category.addSplitToBalance(s2);
			Jabp.cs.setCategory(s2.category,false);
			numItems++;
			repaint();
		}
		if (s.equals("Edit")) {
			n = startPos + currentPos;
			s2 = t.ss.getSplit(n);
			// The copy is taken before editSplit so a rejected edit can be put back with setSplit
			// and the old amount can be taken off the old category.
			olds = new Split();
			try {
				olds = olds.cloneSplit(s2);
			} catch (java.lang.CloneNotSupportedException e) {}
			s2 = s2.editSplit(s2);
			if (s2 == null) return;
			if (s2.category.name.equals("Transfer") && !olds.category.name.equals("Transfer")) {
				tm = new TimedMessage("Cannot change category to Transfer");
				t.ss.setSplit(olds,n);
				return;
			}
			if (s2.category.name.equals("Split")) {
				tm = new TimedMessage("Cannot change category to Split");
				t.ss.setSplit(olds,n);
				return;
			}
			t.ss.setSplit(s2,n);
			// Categories are looked up again by name, so the balances change on the instances held
			// by Jabp.cs.
			olds.category = Jabp.cs.getCategory(olds.category.name);
			// If the old category name is not found, the edited split stays in place but no
			// balances change.
			if (olds.category == null) return;
			olds.category.subtractSplitFromBalance(olds);
			Jabp.cs.setCategory(olds.category,false);
			s2.category = Jabp.cs.getCategory(s2.category.name);
			s2.category.addSplitToBalance(s2);
			Jabp.cs.setCategory(s2.category,false);
			// Editing a transfer split does not touch the other account; the message tells the
			// user so.
			if ( s2.category.name.equals("Transfer") && s2.transferAccount != null) {
				tm = new TimedMessage("Did not update " + s2.transferAccount.name);
			}
		 	repaint();
		}
		if (s.equals("Delete")) {
			DialogManager dm = new DialogManager("Delete");
			dm.addText2("Are you sure?");
			dm.addOKCancelButtons();
			dm.centerShow();
			if (dm.checkButtonText().equals("Cancel")) {
				return;
			}
			n = startPos + currentPos;
			olds = t.ss.getSplit(n);
			olds.category = Jabp.cs.getCategory(olds.category.name);
			if (olds.category == null) return;
			olds.category.subtractSplitFromBalance(olds);
			Jabp.cs.setCategory(olds.category,false);
			t.ss.deleteSplit(n);
			numItems -= 1;
			// If the selection now points past the last split, the cursor moves up a row, or the
			// page scrolls back one when it is already in row 0.
			if (numItems > 0 && (startPos + currentPos) > (numItems - 1)) {
				if (currentPos > 0) {
					currentY -= fontHeight;
					currentPos -= 1;
				} else {
					startPos -= 1;
				}
			}
			repaint();
		}
		if (s.equals("Close")) {
			tempamount = 0d;
			for (int i = 0; i < t.ss.size() ; i++) {
				s2 = t.ss.getSplit(i);
				tempamount += s2.amount;
			}
			// Allows a 0.001 difference for floating-point sums; view-only mode skips the check.
			if (Math.abs(t.amount - tempamount) > 0.001 && isEditingAllowed) {
				tm = new TimedMessage("Splits not equal to transaction");
				return;
			}
			Jabp.balancedSplitFlag = true;
			// Writes the transaction back at the index position passed to the constructor, then
			// saves the account's index file.
			a.ti.setTransaction(t, setPosition);
			a.ti.updateIndexFile(a);
			if (isEditingAllowed) {
				Jabp.fm.writeSyncRecord(Jabp.ts.toByteArray(t), 7);
			}
			Jabp.fm.remove(this);
			Jabp.fm.hideComponents();
			// Screens 320 wide or less get a shorter title.
			if (FrameManager.screenSize.width > 320) {
				Jabp.fm.setTitle("Jabp: Transactions for " + a.name);
			} else {
				Jabp.fm.setTitle("Jabp: " + a.name);
			}
			Jabp.fm.pack();
			Jabp.fm.show();
			a.tv.setVisible(true);
			a.tv.requestFocus();
			return;
		}
	}

	public void keyReleased(KeyEvent ke) {}

	public void keyPressed(KeyEvent ke) {
		// Left/PageUp and Right/PageDown behave like presses in the header and footer rows.
		if (ke.getKeyCode() == KeyEvent.VK_LEFT || ke.getKeyCode() == KeyEvent.VK_PAGE_UP) {
			if (startPos == 0 ) {
				currentPos = 0;
				currentY = fontHeight;
			} else {
				startPos -= numItemsPage;
				if (startPos < 0) {
					startPos = 0;
				}
			}
			repaint();
			return;
		}

		if (ke.getKeyCode() == KeyEvent.VK_RIGHT || ke.getKeyCode() == KeyEvent.VK_PAGE_DOWN) {
			if (numItems == 0) return;
			startPos += numItemsPage;
			if (startPos + currentPos > numItems - 1) {
				currentPos = Math.min(numItems, numItemsPage) - 1;
				startPos = numItems - 1 - currentPos;
				currentY = currentPos * fontHeight + fontHeight;
			}
			repaint();
			return;
		}

		if (ke.getKeyCode() == KeyEvent.VK_HOME) {
			startPos = 0;
			currentPos = 0;
			currentY = fontHeight;
			repaint();
			return;
		}

		if (ke.getKeyCode() == KeyEvent.VK_END) {
			if (numItems == 0) return;
			// Jumps to the last split; with 5 splits and 13 rows, currentPos is 4 and startPos 0.
			currentPos = Math.min(numItems, numItemsPage) - 1;
			startPos = numItems - 1 - currentPos;
			currentY = currentPos * fontHeight + fontHeight;
			repaint();
			return;
		}

		// Key code 63562 acts as Enter only when machineType is "UIQ3".
		if (ke.getKeyCode() == KeyEvent.VK_ENTER || (ke.getKeyCode() == 63562 && Jabp.jp.machineType.equals("UIQ3"))) {
			if (numItems == 0 ) return;
			if (Jabp.jp.optionsDisplay == 1) {
				processEvent("");
			} else {
				displayPopupMenu();
			}
			return;
		}

		if (ke.getKeyCode() == KeyEvent.VK_UP) {
			drawUp();
			return;
		}

		if (ke.getKeyCode() == KeyEvent.VK_DOWN) {
			drawDown();
			return;
		}

		// The n, e and d shortcuts work only when editing; c closes in either mode.
		if (isEditingAllowed) {
			if (ke.getKeyChar() == 'n') {
				processEvent("New");
				return;
			}
			if (ke.getKeyChar() == 'e') {
				processEvent("Edit");
				return;
			}
			if (ke.getKeyChar() == 'd') {
				processEvent("Delete");
				return;
			}
		}
		if (ke.getKeyChar() == 'c') {
			processEvent("Close");
			return;
		}
	}

	public void keyTyped(KeyEvent ke) {}

}
