/*
 * Draws an AWT canvas listing every account in the account store in reverse index order, so the
 * last stored account sits on the top row, with a heading row, a scrolling page of account rows
 * and a footer of column totals. Column layout and totals are worked out on the first paint,
 * because the canvas size is not known earlier. Keys and mouse presses move two counters, startPos
 * (rows scrolled off the top) and currentPos (highlighted row on the page); the highlighted
 * account is always store index size-1-startPos-currentPos. Commands from the popup menu, the
 * options dialog or key shortcuts all pass through processEvent as label strings, which also keeps
 * totals and numItems in step with the store.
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
import java.util.Enumeration;

/**
 * screen for manipulating accounts
 */
class AccountView extends Canvas implements ActionListener, MouseListener, KeyListener {

  /**
   * Reused as scratch by showPage, setTotals and processEvent; after a paint it refers to the
   * highlighted account.
   */
  Account selected;
  Balance totals;
  TimedMessage tm;
  UntimedMessage um;
  NumberFormat nf;
  /**
   * Last mouse position from any listener method, used to place the popup menu.
   */
  Point point;
  /**
   * Rebuilt on every popup display; the previous one is removed from the canvas first.
   */
  PopupMenu pm;

  Font font;
  FontMetrics fm;
  /**
   * True until the first paint, which then computes layout and totals once.
   */
  boolean start = true;
  /**
   * Set by a row click when the one-click option is on, and consumed by processOneClick at the end
   * of the next paint.
   */
  boolean oneClickFlag = false;

  int width, height;
  int currentX, currentY;
  int oldX, oldY;
  /**
   * numItems counts accounts and is set once in the constructor, then only changed by New and
   * Delete; numItemsPage is the number of account rows between heading and footer.
   */
  int numItems, numItemsPage;
  int fontHeight, fontAdjust, fontWidth;
  int currentPos, startPos;
  int spacing;
  int accountWidth;
  int numberWidth;
  /**
   * Left edge of each number column; values are right-aligned by drawing at
   * position+numberWidth-stringWidth, so all right edges line up.
   */
  int openPosition, currentPosition, todayPosition, reconciledPosition;
  int minAccountWidth;
  int accountDisplayType; // 0=all, 1=no open, 2=current/rec or today/rec

  AccountView() {
    font = new Font(Jabp.jp.fontName, Jabp.jp.fontWeight, Jabp.jp.fontSize);
    setFont(font);
    fm = getFontMetrics(font);
// adjust after changing screen font
    fontHeight = fm.getHeight() + Jabp.jp.fontSpace;
    // Baseline offset inside a row, added to a row's top y for every drawString.
    fontAdjust = Jabp.jp.fontSize + Jabp.jp.fontSpace / 2 + Jabp.jp.fontAdjustment;
    currentX = 0; currentY = fontHeight;
    currentPos = 0; startPos = 0;

// setup number formatter
    nf = NumberFormat.getInstance();
    nf.setMinimumFractionDigits(2);
    nf.setMaximumFractionDigits(2);
    if (Jabp.jp.isGroupingUsed == 0) {
      nf.setGroupingUsed(false);
    } else {
      nf.setGroupingUsed(true);
    }
// setup listeners
    addMouseListener(this);
    addKeyListener(this);

    numItems = Jabp.as.size();
    totals = new Balance();
  }

  /**
   * Layout waits for the first paint because setPositions reads getSize(); processOneClick runs
   * last so any menu opens over the already repainted highlight.
   */
  public void paint(Graphics g) {
    g.setFont(font);
    if (start) {
      start = false;
      setPositions();
      setTotals();
    }
    showHeader(g);
    showPage(g);
    showFooter(g);
    processOneClick();
  }

  void showPage(Graphics g) {
// paint background and display items
    g.setColor(new Color(Jabp.jp.colorBackground));
    // Clears the whole area between the heading row and the footer row.
    g.fillRect(0, fontHeight, width, (height-2*fontHeight)); // to bottom
    g.setColor(new Color(0));
// show page, highlighting the current item
    if (numItems == 0) {
      g.drawString("Click here to add account", Jabp.jp.widthAdjustment, fontHeight +fontAdjust);
      return;
    }
    // Stops at the page size or at the last account. Row i is drawn at y=fontHeight*(i+1) because
    // row 0 is the heading, and maps to index numItems-1-i-startPos, e.g. numItems 5, startPos 2,
    // i 0 shows index 2.
    for (int i=0; ((i<numItemsPage) && (i+startPos<=numItems-1)); i++) {
      if (i == currentPos) {
        g.setColor(new Color(Jabp.jp.colorCursor));
        g.fillRect(0, fontHeight*i+fontHeight, width, fontHeight);
        g.setColor(new Color(0));
      }
      selected = Jabp.as.getAccount(numItems-1-i-startPos);
      buildLine(g, selected, fontHeight*i+fontHeight);
    }
    selected = Jabp.as.getAccount(numItems-1-startPos-currentPos);
  }

  /**
   * Picks columns by accountDisplayType: type 0 shows all four, type 1 drops Open, type 2 shows
   * Current or Today per showBalanceType plus a shortened Rec heading.
   */
  void showHeader(Graphics g) {
// display header
    g.setColor(new Color(Jabp.jp.colorHeading));
    g.fillRect(0, 0, width, fontHeight);
    g.setColor(new Color(0));
    g.drawString("Accounts", Jabp.jp.widthAdjustment, fontAdjust);
    if (accountDisplayType == 0) {
      g.drawString("Open", openPosition +numberWidth -fm.stringWidth("Open"), fontAdjust);
    }
    if (accountDisplayType <= 1) {
      g.drawString("Current", currentPosition +numberWidth -fm.stringWidth("Current"), fontAdjust);
      g.drawString("Today", todayPosition +numberWidth -fm.stringWidth("Today"), fontAdjust);
      g.drawString("Reconciled", reconciledPosition +numberWidth -fm.stringWidth("Reconciled"), fontAdjust);
    } else {
      if (Jabp.jp.showBalanceType == 1) {
        g.drawString("Current", currentPosition +numberWidth -fm.stringWidth("Current"), fontAdjust);
      } else {
        g.drawString("Today", todayPosition +numberWidth -fm.stringWidth("Today"), fontAdjust);
      }
      g.drawString("Rec", reconciledPosition +numberWidth -fm.stringWidth("Rec"), fontAdjust);
    }
  }

  /**
   * Totals row follows the same column choice as the heading and the account rows.
   */
  void showFooter(Graphics g) {
// display footer
    g.setColor(new Color(Jabp.jp.colorHeading));
    g.fillRect(0, (height-fontHeight), width, fontHeight);
    g.setColor(new Color(0));
    g.drawString("Totals", Jabp.jp.widthAdjustment, height-fontHeight +fontAdjust);
    String s = "";
    if (accountDisplayType == 0) {
      s = nf.format(totals.open);
      g.drawString(s, openPosition +numberWidth -fm.stringWidth(s), height-fontHeight +fontAdjust);
    }
    if (accountDisplayType <= 1) {
      s = nf.format(totals.current);
      g.drawString(s, currentPosition +numberWidth -fm.stringWidth(s), height-fontHeight +fontAdjust);
      s = nf.format(totals.today);
      g.drawString(s, todayPosition +numberWidth -fm.stringWidth(s), height-fontHeight +fontAdjust);
    } else {
      if (Jabp.jp.showBalanceType == 1) {
        s = nf.format(totals.current);
        g.drawString(s, currentPosition +numberWidth -fm.stringWidth(s), height-fontHeight +fontAdjust);
      } else {
        s = nf.format(totals.today);
        g.drawString(s, todayPosition +numberWidth -fm.stringWidth(s), height-fontHeight +fontAdjust);
      }
    }
    s = nf.format(totals.reconciled);
    g.drawString(s, reconciledPosition +numberWidth -fm.stringWidth(s), height-fontHeight +fontAdjust);
  }

  /**
   * Moving above the top item row scrolls the list back one row and puts currentPos back to 0, so
   * the highlight stays on the top row and the whole canvas repaints; otherwise only the new row
   * and the old row below it are repainted.
   */
  void drawUp() {
    if (startPos+currentPos > 0) {
      oldY = currentY; currentY -= fontHeight; currentPos--;
      if (currentY < fontHeight) {
        currentY = fontHeight;
        startPos--;
        if (startPos < 0) {
          startPos = 0;
        }
        currentPos++;
        repaint();
      } else {
        repaint(0, fontHeight*currentPos+fontHeight, width, fontHeight*2);
      }
    }
  }

  /**
   * Scrolls when the next row would overlap the footer, keeping the highlight on the bottom row;
   * otherwise repaints just the old row and the new one beneath it.
   */
  void drawDown() {
    if (startPos+currentPos < numItems-1) {
      oldY = currentY; currentY += fontHeight; currentPos++;
      if (currentY+fontHeight*2 > height) {
        currentY -= fontHeight;
        startPos++;
        currentPos--;
        if (startPos > numItems-1) {
          startPos = numItems-1-currentPos;
        }
        repaint();
      } else {
        repaint(0, fontHeight*(currentPos-1)+fontHeight, width, fontHeight*2);
      }
    }
  }

  /**
   * Shortens the name from the end, one character at a time starting with the full name, until the
   * prefix fits accountWidth; if even one character is too wide, no name is drawn.
   */
  void buildLine(Graphics g, Account account, int lineypos) {
    int len = account.name.length();
    for (int j=0; j<len; j++) {
      int i = len-j;
      if (fm.stringWidth(account.name.substring(0, i)) <= accountWidth) {
        g.drawString(account.name.substring(0, i), Jabp.jp.widthAdjustment, lineypos +fontAdjust);
        break;
      }
    }
    String s = "";
    if (accountDisplayType == 0) {
      s = nf.format(account.open);
      g.drawString(s, openPosition +numberWidth -fm.stringWidth(s), lineypos +fontAdjust);
    }
    if (accountDisplayType <= 1) {
      s = nf.format(account.current);
      g.drawString(s, currentPosition +numberWidth -fm.stringWidth(s), lineypos +fontAdjust);
      s = nf.format(account.today);
      g.drawString(s, todayPosition +numberWidth -fm.stringWidth(s), lineypos +fontAdjust);
    } else {
      if (Jabp.jp.showBalanceType == 1) {
        s = nf.format(account.current);
        g.drawString(s, currentPosition +numberWidth -fm.stringWidth(s), lineypos +fontAdjust);
      } else {
        s = nf.format(account.today);
        g.drawString(s, todayPosition +numberWidth -fm.stringWidth(s), lineypos +fontAdjust);
      }
    }
    s = nf.format(account.reconciled);
    g.drawString(s, reconciledPosition +numberWidth -fm.stringWidth(s), lineypos +fontAdjust);
  }

  /**
   * Height excludes heightAdjustment, and two rows are taken by heading and footer, e.g. height
   * 300 and fontHeight 20 give 13 account rows.
   */
  void setPositions() {
// set start positions for amounts
    width = getSize().width;
    height = getSize().height -Jabp.jp.heightAdjustment;
    numItemsPage = height /fontHeight -2;
// allow 10/20/30px between each column
    spacing = 10;
    if (width > 500) {
      spacing = 20;
    }
    if (width > 640) {
      spacing = 30;
    }
// allow option to override calculated value
    if (Jabp.jp.numberWidthInPixels == 0) {
      if (Jabp.jp.isGroupingUsed == 0) {
        numberWidth = fm.stringWidth("999999.99");
      } else {
        numberWidth = fm.stringWidth("999,999.99");
      }
    } else {
      numberWidth = Jabp.jp.numberWidthInPixels;
    }
// adjust column width depending on width
    minAccountWidth = fm.stringWidth("My Accounts"); // at least this
    accountDisplayType = 0; // all columns
    // The name column gets whatever is left after four number columns, their spacing and both
    // margins. E.g. width 320, widthAdjustment 2, numberWidth 60, spacing 10 gives 36; with
    // minAccountWidth 70 the Open column is dropped and 36+70=106 is enough, so type 1 is used.
    accountWidth = width -Jabp.jp.widthAdjustment*2 -numberWidth*4 -spacing*4;
// adjust for less than acceptable width
    if (accountWidth < minAccountWidth) {
      accountDisplayType = 1; // drop open
      accountWidth += numberWidth +spacing;
    }
    if (accountWidth < minAccountWidth) {
      accountDisplayType = 2; // one of either current or today
      accountWidth += numberWidth +spacing;
    }
    // Columns are chained left to right, each starting numberWidth+spacing after the previous one.
    if (accountDisplayType == 0) {
      openPosition = accountWidth +Jabp.jp.widthAdjustment +spacing;
      currentPosition = openPosition +numberWidth +spacing;
      todayPosition = currentPosition +numberWidth +spacing;
      reconciledPosition = todayPosition +numberWidth +spacing;
    } else if (accountDisplayType == 1) {
      currentPosition = accountWidth +Jabp.jp.widthAdjustment +spacing;
      todayPosition = currentPosition +numberWidth +spacing;
      reconciledPosition = todayPosition +numberWidth +spacing;
    } else {
      if (Jabp.jp.showBalanceType == 1) {
        currentPosition = accountWidth +Jabp.jp.widthAdjustment +spacing;
        reconciledPosition = currentPosition +numberWidth +spacing;
      } else {
        todayPosition = accountWidth +Jabp.jp.widthAdjustment +spacing;
        reconciledPosition = todayPosition +numberWidth +spacing;
      }
    }
  }

  /**
   * Full recount over every store index, run only on the first paint; later changes adjust totals
   * incrementally in processEvent.
   */
  void setTotals() {
// set the totals
    totals.open = 0; totals.current = 0; totals.today = 0; totals.reconciled = 0;
    if (numItems > 0) {
      for (int i = 0; i < numItems; i++) {
        selected = Jabp.as.getAccount(i);
        totals.open += selected.open;
        totals.current += selected.current;
        totals.today += selected.today;
        totals.reconciled += selected.reconciled;
      }
    }
  }

  /**
   * Only sources whose string form has "menu" right after its first '[' are handled, and the item
   * label is passed on as the command.
   */
  public void actionPerformed(ActionEvent e) {

    String s = e.getSource().toString();
    int i = s.indexOf("[");
    if (s.substring(i+1, i+5).equals("menu")) {
      processEvent(((MenuItem)e.getSource()).getLabel());
    }
  }

  public void mouseClicked(MouseEvent e) {
    point = e.getPoint();
  }

  public void mouseEntered(MouseEvent e) {
    point = e.getPoint();
  }

  public void mouseExited(MouseEvent e) {
    point = e.getPoint();
  }

  /**
   * A press on the heading pages up, or goes to the top row on the first page; a press on the
   * footer pages down. A press elsewhere selects the row under it.
   */
  public void mousePressed(MouseEvent e) {
// single click
    point = e.getPoint();
    int ypos = point.y;
    if (ypos < fontHeight) {
      if (startPos == 0) {
        currentPos = 0; currentY = fontHeight;
      } else {
        startPos -= numItemsPage;
        if (startPos < 0) {
          startPos = 0;
        }
      }
      repaint(); return;
    } else if (ypos > height-fontHeight) {
      // If paging down runs past the end, the last page is aligned so the final account sits on
      // the bottom row, e.g. numItems 20, page 13, currentPos 8: 13+8>19, so currentPos becomes 12
      // and startPos 7.
      if (numItems == 0) { return; }
      startPos += numItemsPage;
      if (startPos+currentPos > numItems-1) {
        currentPos = Math.min(numItems, numItemsPage)-1;
        startPos = (numItems-1)-currentPos;
        currentY = currentPos*fontHeight+fontHeight;
      }
      repaint(); return;
    }
// can click on previous highlights
    int temp = (ypos-fontHeight)/fontHeight;
    // A press on a different existing row moves the highlight; a press on the highlighted row, or
    // below the last account, opens the options instead.
    if ((temp != currentPos) && (startPos+temp < numItems)) {
      currentPos = temp; currentY = (currentPos+1)*fontHeight; repaint();
      if (Jabp.jp.oneClick > 0) {
        oneClickFlag = true;
      }
    } else {
// click again to call options menu
      if (Jabp.jp.optionsDisplay == 1) {
        processEvent("");
      } else {
        displayPopupMenu();
      }
    }
  }

  /**
   * The flag is cleared before the menu opens, so one click opens it only once, after the repaint
   * has moved the highlight.
   */
  void processOneClick() {
// process single click if value greater than zero
    if (!oneClickFlag) {
      return;
    }
    oneClickFlag = false;
// show options menu
    if (Jabp.jp.optionsDisplay == 1) {
      processEvent("");
    } else {
      displayPopupMenu();
    }
  }

  public void mouseReleased(MouseEvent e) {
    point = e.getPoint();
  }

  /**
   * Item labels match the command strings in processEvent, since actionPerformed forwards the
   * label unchanged. Without a recorded pointer position the menu opens at the canvas origin.
   */
  void displayPopupMenu() {
    remove(pm);
    pm = new PopupMenu();
    MenuItem menuItem1 = new MenuItem("Entries");
    MenuItem menuItem2 = new MenuItem("New");
    MenuItem menuItem3 = new MenuItem("Edit");
    MenuItem menuItem4 = new MenuItem("Delete");
    MenuItem menuItem5 = new MenuItem("Show");
    MenuItem menuItem6 = new MenuItem("Sort");
    MenuItem menuItem7 = new MenuItem("Cancel");

    menuItem1.addActionListener(this);
    menuItem2.addActionListener(this);
    menuItem3.addActionListener(this);
    menuItem4.addActionListener(this);
    menuItem5.addActionListener(this);
    menuItem6.addActionListener(this);
    menuItem7.addActionListener(this);
    pm.add(menuItem1);
    pm.add(menuItem2);
    pm.add(menuItem3);
    pm.add(menuItem4);
    pm.add(menuItem5);
    pm.add(menuItem6);
    pm.add(menuItem7);
    add(pm);
    int offsetX = 0, offsetY = 0;
    if (point == null) {
      pm.show(this, offsetX, offsetY);
    } else {
      offsetY = movePopup(7, offsetY);
      pm.show(this, offsetX+point.x, offsetY+point.y);
    }
  }

  /**
   * Estimates the popup height as num rows at 4/3 of the line height and shifts it up so it ends
   * at the canvas bottom, e.g. fontHeight 15, num 7, y 250, height 300 give height 140 and offset
   * -90, so the menu opens at 160.
   */
  int movePopup(int num, int offsetY) {
    int popupHeight = (fontHeight*num)*4/3;
    if (offsetY +point.y +popupHeight > height) {
      offsetY = height -popupHeight -point.y;
    }
    return offsetY;
  }

  /**
   * An empty command shows the options dialog and uses the pressed button's text. With an empty
   * store only New goes ahead; every other command shows a message.
   */
  void processEvent(String s) {
    if (s.equals("")) {
      DialogManager dialogManager = new DialogManager("Options");
      dialogManager.addButton("Entries");
      dialogManager.addButton("New");
      dialogManager.addButton("Edit");
      dialogManager.addButton("Delete");
      dialogManager.addButton("Show");
      dialogManager.addButton("Sort");
      dialogManager.addButton("Cancel");
      dialogManager.centerShow();
      s = dialogManager.checkButtonText();
      dialogManager.dispose();
    }
    if (s.equals("Cancel")) {
      return;
    }
    if ((Jabp.as.size() == 0) && (!s.equals("New"))) {
      tm = new TimedMessage("Please enter an account"); return;
    }
    if (s.equals("Entries")) {
      Enumeration en = Jabp.as.ht.keys();
      // Same index formula as the highlight in showPage.
      int index = Jabp.as.size()-1-startPos-currentPos;
      selected = Jabp.as.getAccount(index);
      if (selected == null) { return; }
// different titles for different screen sizes
      Jabp.fm.hideComponents();
      if (FrameManager.screenSize.width > 320) {
        Jabp.fm.setTitle("Jabp: Transactions for "+selected.name);
      } else {
        Jabp.fm.setTitle("Jabp: "+selected.name);
      }
      selected.tv = new TransactionView(selected, false);
      Jabp.fm.add("Center", selected.tv);
      selected.tv.setVisible(true);
      Jabp.fm.show();
      selected.tv.requestFocus();
    }
    // Duplicate names are rejected by the hashtable key check. After adding, a sync record is
    // written with 1, and totals and numItems are updated directly instead of recounting.
    if (s.equals("New")) {
      selected = new Account();
      selected = selected.getUserInput();
      if (selected == null) { return; }
      if (Jabp.as.ht.containsKey(selected.name)) {
        tm = new TimedMessage("Account "+selected.name+" already exists");
        return;
      }
      Jabp.as.addAccount2(selected);
      Jabp.fm.writeSyncRecord(Jabp.as.toByteArray(selected), 1);
      tm = new TimedMessage("Account "+selected.name+" added");
      totals.open += selected.open;
      totals.current += selected.current;
      totals.today += selected.today;
      totals.reconciled += selected.reconciled;
      Jabp.fm.show();
      numItems++;
      repaint();
    }
    // The old length and balances are captured before editAccount, since the totals update below
    // needs the difference between old and new values.
    if (s.equals("Edit")) {
      int index = Jabp.as.size()-1-startPos-currentPos;
      selected = Jabp.as.getAccount(index);
      if (selected == null) { return; }
      Account beforeAccount = Jabp.as.getAccount(index);
      String oldName = selected.name;
      int oldLength; // for reclaimSpace
      oldLength = Jabp.as.calculateAccountLength(selected); // for reclaimSpace
      Balance oldBalances = new Balance();
      oldBalances.open = selected.open;
      oldBalances.current = selected.current;
      oldBalances.today = selected.today;
      oldBalances.reconciled = selected.reconciled;
      selected = selected.editAccount(selected);
      if (selected == null) { return; }
      // A rename must not clash with an existing key. Transaction and standing order files are
      // rewritten with the new name and both stores are reloaded; the hashtable entry is moved to
      // the new key with the same Position.
      if (!selected.name.equals(oldName)) {
        if (Jabp.as.ht.containsKey(selected.name)) {
          tm = new TimedMessage("Account "+selected.name+" already exists");
          return;
        }
// update transaction store with new name
        Jabp.ts.updateTransactionFile(oldName, selected.name, true);
        Jabp.ts = new TransactionStore(Jabp.jabpFile);
        Jabp.fm.sov = null; // delete reference
// update standing order store with new name
        Jabp.sos.updateStandingOrderFile(oldName, selected.name, true);
        Jabp.sos = new StandingOrderStore(Jabp.jabpFile);
        Jabp.sos.sortStandingOrderIndex();
// update name in hashtable
        Position pos = (Position) Jabp.as.ht.get(oldName);
        Jabp.as.ht.remove(oldName);
        Jabp.as.ht.put(selected.name, pos);
      }
      // A -1 sync record for the before state and a 1 record for the edited account; the old
      // length is added to reclaimSpace because setAccount2 replaces the stored data.
      Jabp.fm.writeSyncRecord(Jabp.as.toByteArray(beforeAccount), -1);
      Jabp.fm.writeSyncRecord(Jabp.as.toByteArray(selected), 1);
      Jabp.as.setAccount2(selected, true);
      Jabp.jp.reclaimSpace += oldLength; // replaced data
// update totals with newly entered values
      totals.open += selected.open - oldBalances.open;
      totals.current += selected.current - oldBalances.current;
      totals.today += selected.today - oldBalances.today;
      totals.reconciled += selected.reconciled - oldBalances.reconciled;
// always refresh balances after editing account
      Jabp.fm.show();
      repaint();
    }
    if (s.equals("Show")) {
      int index = Jabp.as.size()-1-startPos-currentPos;
      selected = Jabp.as.getAccount(index);
      if (selected == null) { return; }
      selected.showAccount(selected);
    }
    // Asks for confirmation first, then refuses while the account has transactions or any standing
    // order names it. The untimed message is removed on each exit path.
    if (s.equals("Delete")) {
      DialogManager dialogManager = new DialogManager("Delete");
      dialogManager.addText2("Are you sure?");
      dialogManager.addOKCancelButtons();
      dialogManager.centerShow();
      if (dialogManager.checkButtonText().equals("Cancel")) { return; }
      int index = Jabp.as.size()-1-startPos-currentPos;
      selected = Jabp.as.getAccount(index);
      if (selected == null) { return; }
      String oldName = selected.name;
      int oldLength; // for reclaimSpace
      oldLength = Jabp.as.calculateAccountLength(selected); // for reclaimSpace
      selected.ti = new TransactionIndex(selected);
      um = new UntimedMessage("Checking...");
      if (selected.ti.size() > 0) {
        um.removeMessage();
        tm = new TimedMessage("Cannot delete - there are transactions");
        return;
      }
// check standing order file for account
      Enumeration en = Jabp.sos.ht.keys();
      while (en.hasMoreElements()) {
        String stEntry = (String)en.nextElement();
        StandingOrder so = Jabp.sos.getStandingOrder(stEntry);
        if (so.account.name.equals(selected.name)) {
          um.removeMessage();
          tm = new TimedMessage("Cannot delete - there are orders");
          return;
        }
      }
      um.removeMessage();
      // Totals drop by the account's balances before it is removed, and a -1 sync record is
      // written for it.
      totals.open -= selected.open;
      totals.current -= selected.current;
      totals.today -= selected.today;
      totals.reconciled -= selected.reconciled;
      Jabp.as.deleteAccount(selected);
      Jabp.jp.reclaimSpace += oldLength; // replaced data
     selected.ti.deleteIndexFile(selected);
     Jabp.fm.writeSyncRecord(Jabp.as.toByteArray(selected), -1);
     Jabp.fm.show();
// scroll up when last items on page
      (numItems)--;
      // If the highlight now points past the last account, it moves up one row, or the page
      // scrolls back one when it was on the top row, e.g. 6 to 5 accounts with startPos 0 and
      // currentPos 5 gives currentPos 4.
      if ((numItems > 0) && (startPos+currentPos > numItems-1)) {
        if (currentPos > 0) {
          currentY -= fontHeight; currentPos--;
        } else {
          startPos--;
        }
      }
      repaint();
    }

    if (s.equals("Sort")) {
      um = new UntimedMessage("Sorting...");
      Jabp.as.sortAccountIndex();
      um.removeMessage();
      // Sorting reorders the indexes, so the view returns to the first row.
      startPos = 0; currentPos = 0; currentY = fontHeight;
      repaint();
    }
  }

  public void keyReleased(KeyEvent e) {  }

  /**
   * Left and PageUp act like a heading click and Right and PageDown like a footer click, using the
   * same start and position rules as mousePressed.
   */
  public void keyPressed(KeyEvent e) {
    if ((e.getKeyCode() == KeyEvent.VK_LEFT) || (e.getKeyCode() == KeyEvent.VK_PAGE_UP)) {
      if (startPos == 0) {
        currentPos = 0; currentY = fontHeight;
      } else {
        startPos -= numItemsPage;
        if (startPos < 0) {
          startPos = 0;
        }
      }
      repaint();
      return;
    }
    if ((e.getKeyCode() == KeyEvent.VK_RIGHT) || (e.getKeyCode() == KeyEvent.VK_PAGE_DOWN)) {
      if (numItems == 0) { return; }
      startPos += numItemsPage;
      if (startPos+currentPos > numItems-1) {
        currentPos = Math.min(numItems, numItemsPage)-1;
        startPos = (numItems-1)-currentPos;
        currentY = currentPos*fontHeight+fontHeight;
      }
      repaint();
      return;
    }
    if (e.getKeyCode() == KeyEvent.VK_HOME) {
      startPos = 0; currentPos = 0; currentY = fontHeight; repaint(); return;
    }
    if (e.getKeyCode() == KeyEvent.VK_END) {
      if (numItems == 0) { return; }
      // Puts the last account on the bottom row of the last page, e.g. 5 accounts and a 13-row
      // page give currentPos 4 and startPos 0.
      currentPos = Math.min(numItems, numItemsPage)-1;
      startPos = (numItems-1)-currentPos;
      currentY = currentPos*fontHeight+fontHeight;
      repaint();
      return;
    }
// 63562 is a device-specific key code used on UIQ3
    if ((e.getKeyCode() == KeyEvent.VK_ENTER) ||
       ((e.getKeyCode() == 63562) && (Jabp.jp.machineType.equals("UIQ3")))) {
      if (numItems == 0) { return; }
// direct call to options menu if flag set, otherwise pop-up menu
      if (Jabp.jp.optionsDisplay == 1) {
        processEvent("");
      } else {
        displayPopupMenu();
      }
      return;
    }
    if (e.getKeyCode() == KeyEvent.VK_UP) {
      drawUp(); return;
    }
    if (e.getKeyCode() == KeyEvent.VK_DOWN) {
      drawDown(); return;
    }

// shortcuts
    if (e.getKeyChar() == '1') {
      processEvent("Entries"); return;
    }
    if (e.getKeyChar() == 'n') {
      processEvent("New"); return;
    }
    if (e.getKeyChar() == 'e') {
      processEvent("Edit"); return;
    }
    if (e.getKeyChar() == 'd') {
      processEvent("Delete"); return;
    }
    if (e.getKeyChar() == 's') {
      processEvent("Show"); return;
    }
  }

  public void keyTyped(KeyEvent e) {
  }

}
