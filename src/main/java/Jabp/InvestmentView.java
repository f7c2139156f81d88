/*
 * Draws the investments of Jabp.is on a canvas as a scrolling list: a heading row, a page of rows
 * in reverse store order, and a footer with the total value. Layout waits for the first paint,
 * when the canvas size is known. The cursor is held as startPos, the rows scrolled past, plus
 * currentPos, the row on the page; their sum maps to store index numItems-1-startPos-currentPos.
 * Mouse, keys, the popup menu and the Options dialog all send commands to processEvent. That
 * method updates the store, writes sync records and adjusts the running total and numItems.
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

/**
 * screen for manipulating investments, built like AccountView. Values are in the home currency.
 */
class InvestmentView extends Canvas implements ActionListener, MouseListener, KeyListener {

  /**
   * Set by showPage to the row under the cursor, and reset by processEvent to the investment being
   * worked on.
   */
  Investment selected;
  TimedMessage tm;
  UntimedMessage um;
  NumberFormat nf, nf4;
  Point point;
  PopupMenu pm;

  Font font;
  FontMetrics fm;
  /**
   * Layout is delayed to the first paint, because the canvas has no size in the constructor.
   */
  boolean start = true;
  /**
   * Set by a click that moves the cursor when the oneClick option is on; paint clears it and opens
   * the options once the moved cursor has been drawn.
   */
  boolean oneClickFlag = false;

  int width, height;
  int currentX, currentY;
  int oldX, oldY;
  int numItems, numItemsPage;
  int fontHeight, fontAdjust, fontWidth;
  int currentPos, startPos;
  int spacing;
  int investmentWidth;
  int numberWidth;
  int holdingPosition, pricePosition, valuePosition;
  int minInvestmentWidth;
  boolean showHolding; // dropped on narrow screens
  double total;

  String[] options = {"Price", "New", "Edit", "Delete", "Show", "Sort", "Cancel"};

  InvestmentView() {
    font = new Font(Jabp.jp.fontName, Jabp.jp.fontWeight, Jabp.jp.fontSize);
    setFont(font);
    fm = getFontMetrics(font);
    // Row height; fontAdjust below is the baseline offset within a row.
    fontHeight = fm.getHeight() + Jabp.jp.fontSpace;
    fontAdjust = Jabp.jp.fontSize + Jabp.jp.fontSpace / 2 + Jabp.jp.fontAdjustment;
    currentX = 0; currentY = fontHeight;
    currentPos = 0; startPos = 0;

// values to 2 places, holdings and prices to up to 4
    nf = NumberFormat.getInstance();
    nf.setMinimumFractionDigits(2);
    nf.setMaximumFractionDigits(2);
    nf.setGroupingUsed(Jabp.jp.isGroupingUsed != 0);
    nf4 = NumberFormat.getInstance();
    nf4.setMinimumFractionDigits(2);
    nf4.setMaximumFractionDigits(4);
    nf4.setGroupingUsed(Jabp.jp.isGroupingUsed != 0);
    addMouseListener(this);
    addKeyListener(this);

    // Counted once here; New and Delete then change it by one, so it keeps pace with the store.
    numItems = Jabp.is.size();
  }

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

  /**
   * Rows are listed in reverse store order, as in AccountView.
   */
  void showPage(Graphics g) {
    g.setColor(new Color(Jabp.jp.colorBackground));
    // Clears the area between the heading and footer rows before the rows are drawn.
    g.fillRect(0, fontHeight, width, (height-2*fontHeight));
    g.setColor(new Color(0));
    if (numItems == 0) {
      g.drawString("Click here to add investment", Jabp.jp.widthAdjustment, fontHeight +fontAdjust);
      return;
    }
    // Stops at the end of the page or at the last investment, whichever comes first.
    for (int i=0; ((i<numItemsPage) && (i+startPos<=numItems-1)); i++) {
      if (i == currentPos) {
        g.setColor(new Color(Jabp.jp.colorCursor));
        g.fillRect(0, fontHeight*i+fontHeight, width, fontHeight);
        g.setColor(new Color(0));
      }
      // Reverse order: with 5 investments and startPos 0, row 0 shows store index 4.
      selected = Jabp.is.getInvestment(numItems-1-i-startPos);
      buildLine(g, selected, fontHeight*i+fontHeight);
    }
    // Leaves selected on the cursor row whatever the loop drew last.
    selected = Jabp.is.getInvestment(numItems-1-startPos-currentPos);
  }

  void showHeader(Graphics g) {
    g.setColor(new Color(Jabp.jp.colorHeading));
    g.fillRect(0, 0, width, fontHeight);
    g.setColor(new Color(0));
    g.drawString("Investments", Jabp.jp.widthAdjustment, fontAdjust);
    if (showHolding) {
      // Column headings are right-aligned: start of column plus numberWidth minus the text width.
      g.drawString("Holding", holdingPosition +numberWidth -fm.stringWidth("Holding"), fontAdjust);
    }
    g.drawString("Price", pricePosition +numberWidth -fm.stringWidth("Price"), fontAdjust);
    g.drawString("Value", valuePosition +numberWidth -fm.stringWidth("Value"), fontAdjust);
  }

  void showFooter(Graphics g) {
    g.setColor(new Color(Jabp.jp.colorHeading));
    g.fillRect(0, (height-fontHeight), width, fontHeight);
    g.setColor(new Color(0));
    g.drawString("Total", Jabp.jp.widthAdjustment, height-fontHeight +fontAdjust);
    String s = nf.format(total);
    g.drawString(s, valuePosition +numberWidth -fm.stringWidth(s), height-fontHeight +fontAdjust);
  }

  void drawUp() {
    // Moves only while the cursor is not on the first investment.
    if (startPos+currentPos > 0) {
      oldY = currentY; currentY -= fontHeight; currentPos--;
      // The cursor would reach the heading, so the page scrolls up one row and currentPos is put
      // back, leaving the cursor on the top row.
      if (currentY < fontHeight) {
        currentY = fontHeight;
        startPos--;
        if (startPos < 0) {
          startPos = 0;
        }
        currentPos++;
        repaint();
      } else {
        // Only the new cursor row and the old one below it are redrawn.
        repaint(0, fontHeight*currentPos+fontHeight, width, fontHeight*2);
      }
    }
  }

  void drawDown() {
    if (startPos+currentPos < numItems-1) {
      oldY = currentY; currentY += fontHeight; currentPos++;
      // The cursor row would reach the footer, so the page scrolls down one row and the cursor
      // stays on the last row of the page.
      if (currentY+fontHeight*2 > height) {
        currentY -= fontHeight;
        startPos++;
        currentPos--;
        if (startPos > numItems-1) {
          startPos = numItems-1-currentPos;
        }
        repaint();
      } else {
        // Redraws the old cursor row and the new one below it.
        repaint(0, fontHeight*(currentPos-1)+fontHeight, width, fontHeight*2);
      }
    }
  }

  /**
   * The name is cut from the end until it fits investmentWidth.
   */
  void buildLine(Graphics g, Investment investment, int lineypos) {
    int len = investment.name.length();
    // Tries lengths from the full name down to one character, so a name whose first character is
    // wider than the column is not drawn at all.
    for (int j=0; j<len; j++) {
      int i = len-j;
      if (fm.stringWidth(investment.name.substring(0, i)) <= investmentWidth) {
        g.drawString(investment.name.substring(0, i), Jabp.jp.widthAdjustment, lineypos +fontAdjust);
        break;
      }
    }
    String s = "";
    if (showHolding) {
      s = nf4.format(investment.holding);
      g.drawString(s, holdingPosition +numberWidth -fm.stringWidth(s), lineypos +fontAdjust);
    }
    s = nf4.format(investment.price);
    g.drawString(s, pricePosition +numberWidth -fm.stringWidth(s), lineypos +fontAdjust);
    s = nf.format(investment.value);
    g.drawString(s, valuePosition +numberWidth -fm.stringWidth(s), lineypos +fontAdjust);
  }

  void setPositions() {
    width = getSize().width;
    // numItemsPage leaves out the heading and footer rows: a height of 300 with fontHeight 20
    // gives 15 - 2 = 13 rows.
    height = getSize().height -Jabp.jp.heightAdjustment;
    numItemsPage = height /fontHeight -2;
    spacing = 10;
    if (width > 500) {
      spacing = 20;
    }
    if (width > 640) {
      spacing = 30;
    }
    if (Jabp.jp.numberWidthInPixels == 0) {
      // Without a set pixel width, each number column is as wide as a sample six-digit value with
      // two decimals.
      numberWidth = fm.stringWidth((Jabp.jp.isGroupingUsed == 0) ? "999999.99" : "999,999.99");
    } else {
      numberWidth = Jabp.jp.numberWidthInPixels;
    }
    minInvestmentWidth = fm.stringWidth("Investments");
    showHolding = true;
    // Whatever is left after three number columns and three gaps goes to names. For example, width
    // 320, widthAdjustment 2, numberWidth 60 and spacing 10 give 320-4-180-30 = 106.
    investmentWidth = width -Jabp.jp.widthAdjustment*2 -numberWidth*3 -spacing*3;
    // If the names would be narrower than the word Investments, the holding column is dropped and
    // its width and gap go back to names.
    if (investmentWidth < minInvestmentWidth) {
      showHolding = false;
      investmentWidth += numberWidth +spacing;
    }
    holdingPosition = investmentWidth +Jabp.jp.widthAdjustment +spacing;
    // Without the holding column, the price takes its place.
    pricePosition = (showHolding) ? holdingPosition +numberWidth +spacing : holdingPosition;
    valuePosition = pricePosition +numberWidth +spacing;
  }

  /**
   * Full recount; the options then keep the total up to date.
   */
  void setTotals() {
    total = 0;
    for (int i = 0; i < numItems; i++) {
      total += Jabp.is.getInvestment(i).value;
    }
  }

  public void actionPerformed(ActionEvent e) {
    String s = e.getSource().toString();
    int i = s.indexOf("[");
    // Only sources whose text has "menu" right after the first "[" are handled, and that menu
    // item's label becomes the command.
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
   * Header pages up, footer pages down, a row moves the cursor and the highlighted row opens the
   * options, as in AccountView.
   */
  public void mousePressed(MouseEvent e) {
    point = e.getPoint();
    int ypos = point.y;
    if (ypos < fontHeight) {
      pageUp(); return;
    } else if (ypos > height-fontHeight) {
      pageDown(); return;
    }
    // Row clicked on the page: with fontHeight 20, y 65 gives (65-20)/20 = 2.
    int temp = (ypos-fontHeight)/fontHeight;
    // A click on another filled row moves the cursor. A click on the cursor row or below the list
    // opens the options, which with an empty list lets New run.
    if ((temp != currentPos) && (startPos+temp < numItems)) {
      currentPos = temp; currentY = (currentPos+1)*fontHeight; repaint();
      if (Jabp.jp.oneClick > 0) {
        oneClickFlag = true;
      }
    } else {
      showOptions();
    }
  }

  void pageUp() {
    // At the top of the list, Page Up moves the cursor to the first row; otherwise it scrolls back
    // a page and keeps the cursor's row on the page.
    if (startPos == 0) {
      currentPos = 0; currentY = fontHeight;
    } else {
      startPos -= numItemsPage;
      if (startPos < 0) {
        startPos = 0;
      }
    }
    repaint();
  }

  void pageDown() {
    if (numItems == 0) { return; }
    startPos += numItemsPage;
    // Past the end, the cursor goes to the last item. With 20 items, 13 per page, startPos 0 and
    // currentPos 10, the sum of 23 exceeds 19, so currentPos becomes 12 and startPos 7.
    if (startPos+currentPos > numItems-1) {
      currentPos = Math.min(numItems, numItemsPage)-1;
      startPos = (numItems-1)-currentPos;
      currentY = currentPos*fontHeight+fontHeight;
    }
    repaint();
  }

  void processOneClick() {
    if (!oneClickFlag) {
      return;
    }
    oneClickFlag = false;
    showOptions();
  }

  void showOptions() {
    // Setting 1 opens the Options dialog through an empty command; otherwise the popup menu is
    // used.
    if (Jabp.jp.optionsDisplay == 1) {
      processEvent("");
    } else {
      displayPopupMenu();
    }
  }

  public void mouseReleased(MouseEvent e) {
    point = e.getPoint();
  }

  void displayPopupMenu() {
    // The old popup is taken off the canvas before a new one with the same items is added.
    remove(pm);
    pm = new PopupMenu();
    for (int i = 0; i < options.length; i++) {
      MenuItem menuItem = new MenuItem(options[i]);
      menuItem.addActionListener(this);
      pm.add(menuItem);
    }
    add(pm);
    if (point == null) {
      pm.show(this, 0, 0);
    } else {
      pm.show(this, point.x, movePopup(options.length, 0)+point.y);
    }
  }

  int movePopup(int num, int offsetY) {
    // The popup height is taken as 4/3 of a row per item. With height 300, fontHeight 20 and 7
    // items it is 186, so a click at y 200 gets offset 300-186-200 = -86 and the popup opens at y
    // 114.
    int popupHeight = (fontHeight*num)*4/3;
    if (offsetY +point.y +popupHeight > height) {
      offsetY = height -popupHeight -point.y;
    }
    return offsetY;
  }

  /**
   * An empty command shows the Options dialog and uses the button pressed as the command. With no
   * investments, only New goes ahead. Sync records are written after the store is updated, because
   * InvestmentStore.toByteArray scales the holding and price of the object it is given.
   */
  void processEvent(String s) {
    if (s.equals("")) {
      DialogManager dialogManager = new DialogManager("Options");
      for (int i = 0; i < options.length; i++) {
        dialogManager.addButton(options[i]);
      }
      dialogManager.centerShow();
      s = dialogManager.checkButtonText();
      dialogManager.dispose();
    }
    if (s.equals("Cancel")) {
      return;
    }
    // With no investments, every command but New stops here with a message.
    if ((Jabp.is.size() == 0) && (!s.equals("New"))) {
      tm = new TimedMessage("Please enter an investment"); return;
    }
    // Store index of the cursor row, used by Price, Edit, Show and Delete.
    int index = Jabp.is.size()-1-startPos-currentPos;
    if (s.equals("Price") || s.equals("Edit")) {
      selected = Jabp.is.getInvestment(index);
      if (selected == null) { return; }
      // Kept for the old value in the total and for the sync record of the state being replaced.
      Investment beforeInvestment = Jabp.is.getInvestment(index);
      String oldName = selected.name;
      int oldLength = Jabp.is.calculateInvestmentLength(selected); // for reclaimSpace
      if (s.equals("Price")) {
        selected = selected.updatePrice(selected);
      } else {
        selected = selected.editInvestment(selected);
      }
      // A null result means the dialog was left without a change, so nothing is written.
      if (selected == null) { return; }
// a rename re-keys the index entry, keeping its Position
      if (!selected.name.equals(oldName)) {
        // A rename to a name already in the index is refused before anything is stored.
        if (Jabp.is.ht.containsKey(selected.name)) {
          tm = new TimedMessage("Investment "+selected.name+" already exists");
          return;
        }
        Jabp.is.ht.put(selected.name, Jabp.is.ht.remove(oldName));
      }
      Jabp.is.setInvestment2(selected, true);
      Jabp.jp.reclaimSpace += oldLength; // replaced data
      // Only the change in value is added, so the total stays current without a full recount.
      total += selected.value - beforeInvestment.value;
      // The old state is written with -4 and the new one with 4, the same codes Delete and New use
      // alone.
      Jabp.fm.writeSyncRecord(Jabp.is.toByteArray(beforeInvestment), -4);
      Jabp.fm.writeSyncRecord(Jabp.is.toByteArray(selected), 4);
      Jabp.fm.show();
      repaint();
    }
    if (s.equals("New")) {
      selected = new Investment();
      selected = selected.getUserInput();
      if (selected == null) { return; }
      // Duplicate names are refused before the store is touched.
      if (Jabp.is.ht.containsKey(selected.name)) {
        tm = new TimedMessage("Investment "+selected.name+" already exists");
        return;
      }
      Jabp.is.addInvestment2(selected);
      total += selected.value;
      Jabp.fm.writeSyncRecord(Jabp.is.toByteArray(selected), 4);
      tm = new TimedMessage("Investment "+selected.name+" added");
      Jabp.fm.show();
      numItems++;
      repaint();
    }
    if (s.equals("Show")) {
      selected = Jabp.is.getInvestment(index);
      if (selected == null) { return; }
      selected.showInvestment(selected);
    }
    if (s.equals("Delete")) {
      DialogManager dialogManager = new DialogManager("Delete");
      dialogManager.addText2("Are you sure?");
      dialogManager.addOKCancelButtons();
      dialogManager.centerShow();
      dialogManager.dispose();
      // The button text is still kept in the field after dispose, so it can be read here.
      if (dialogManager.checkButtonText().equals("Cancel")) { return; }
      selected = Jabp.is.getInvestment(index);
      if (selected == null) { return; }
      int oldLength = Jabp.is.calculateInvestmentLength(selected); // for reclaimSpace
      Jabp.is.deleteInvestment(selected);
      Jabp.jp.reclaimSpace += oldLength;
      total -= selected.value;
      Jabp.fm.writeSyncRecord(Jabp.is.toByteArray(selected), -4);
      Jabp.fm.show();
      numItems--;
      // If the cursor now lies past the last item, it moves up a row, or the page scrolls back one
      // row when the cursor is already on the top row.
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
      Jabp.is.sortInvestmentIndex();
      um.removeMessage();
      // Order changes after sorting, so the cursor goes back to the top of the list.
      startPos = 0; currentPos = 0; currentY = fontHeight;
      repaint();
    }
  }

  public void keyReleased(KeyEvent e) {  }

  public void keyPressed(KeyEvent e) {
    if ((e.getKeyCode() == KeyEvent.VK_LEFT) || (e.getKeyCode() == KeyEvent.VK_PAGE_UP)) {
      pageUp(); return;
    }
    if ((e.getKeyCode() == KeyEvent.VK_RIGHT) || (e.getKeyCode() == KeyEvent.VK_PAGE_DOWN)) {
      pageDown(); return;
    }
    if (e.getKeyCode() == KeyEvent.VK_HOME) {
      startPos = 0; currentPos = 0; currentY = fontHeight; repaint(); return;
    }
    if (e.getKeyCode() == KeyEvent.VK_END) {
      if (numItems == 0) { return; }
      currentPos = Math.min(numItems, numItemsPage)-1;
      startPos = (numItems-1)-currentPos;
      currentY = currentPos*fontHeight+fontHeight;
      repaint();
      return;
    }
// 63562 is a device-specific key code used on UIQ3
    if ((e.getKeyCode() == KeyEvent.VK_ENTER) ||
       ((e.getKeyCode() == 63562) && (Jabp.jp.machineType.equals("UIQ3")))) {
      // With no investments, Enter does nothing here, while a click on the empty row still opens
      // the options.
      if (numItems == 0) { return; }
      showOptions();
      return;
    }
    if (e.getKeyCode() == KeyEvent.VK_UP) {
      drawUp(); return;
    }
    if (e.getKeyCode() == KeyEvent.VK_DOWN) {
      drawDown(); return;
    }
    // Letter keys send commands straight to processEvent, bypassing the menu; Sort and Cancel have
    // no key.
    if (e.getKeyChar() == 'p') {
      processEvent("Price"); return;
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
