/*
 * Draws the category list on a canvas, with a heading row, a footer row and the cursor row
 * highlighted, and turns mouse clicks, keys, popup-menu picks and Options-dialog buttons into
 * commands for processEvent. processEvent reads and changes categories through Jabp.cs and records
 * each change with Jabp.fm.writeSyncRecord. startPos (rows scrolled off the top) and currentPos
 * (cursor row on the page) together pick the store rank numItems-1-startPos-currentPos, so the
 * highest rank is listed first. Layout sizes are worked out at the first paint, once the canvas
 * has a size. While setFilter's totals are present, they replace balances both in the list and in
 * Top Expenses.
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
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

/**
 * screen for manipulating categories, built like AccountView. A category's balance is its
 * current value, the expense total (debits make it positive).
 */
class CategoryView extends Canvas implements ActionListener, MouseListener, KeyListener {

  /**
   * The category under the cursor, reread from the store at the end of each showPage, or the
   * category a command has just read or built.
   */
  Category selected;
  TimedMessage tm;
  UntimedMessage um;
  NumberFormat nf;
  Point point;
  PopupMenu pm;

  Font font;
  FontMetrics fm;
  /**
   * Defers setPositions to the first paint, because getSize is only meaningful once the canvas is
   * laid out.
   */
  boolean start = true;
  /**
   * Set by mousePressed when a click moves the cursor and the one-click preference is on; paint
   * clears it and opens the options after the new cursor row is drawn.
   */
  boolean oneClickFlag = false;

  int width, height;
  int currentX, currentY;
  int oldX, oldY;
  int numItems, numItemsPage;
  int fontHeight, fontAdjust, fontWidth;
  /**
   * currentPos is the cursor's row on the page (0 is the first row under the heading) and startPos
   * is how many rows are scrolled off the top; page row i shows rank numItems-1-i-startPos.
   */
  int currentPos, startPos;
  int spacing;
  int categoryWidth;
  int numberWidth;
  int balancePosition;

  // While a filter is set, each category shows its total for fromDate..toDate (name -> Double)
  // instead of its balance.
  Hashtable filter;
  /**
   * Both start as the current time, so the first Filter dialog proposes a single day, today.
   */
  Date fromDate = new Date(), toDate = new Date();

  /**
   * The labels are the commands processEvent compares against, and this order is the order of both
   * the popup menu and the Options dialog buttons.
   */
  String[] options = {"New", "Edit", "Delete", "Show", "Filter", "Sort", "Find", "Top Expenses", "Cancel"};

  CategoryView() {
    font = new Font(Jabp.jp.fontName, Jabp.jp.fontWeight, Jabp.jp.fontSize);
    setFont(font);
    fm = getFontMetrics(font);
    fontHeight = fm.getHeight() + Jabp.jp.fontSpace;
    // Baseline offset from the top of a row, used in every drawString on this canvas.
    fontAdjust = Jabp.jp.fontSize + Jabp.jp.fontSpace / 2 + Jabp.jp.fontAdjustment;
    currentX = 0; currentY = fontHeight;
    currentPos = 0; startPos = 0;

    nf = NumberFormat.getInstance();
    nf.setMinimumFractionDigits(2);
    nf.setMaximumFractionDigits(2);
    nf.setGroupingUsed(Jabp.jp.isGroupingUsed != 0);
    addMouseListener(this);
    addKeyListener(this);

    // Cached count; paint refreshes it and New and Delete adjust it, so scrolling limits match the
    // store.
    numItems = Jabp.cs.size();
  }

  public void paint(Graphics g) {
    g.setFont(font);
    // The view is kept while hidden, and transaction dialogs can add categories meanwhile.
    numItems = Jabp.cs.size();
    if (start) {
      start = false;
      setPositions();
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
    // Clears only the list area between the heading row and the footer row.
    g.fillRect(0, fontHeight, width, (height-2*fontHeight));
    g.setColor(new Color(0));
    if (numItems == 0) {
      g.drawString("Click here to add category", Jabp.jp.widthAdjustment, fontHeight +fontAdjust);
      return;
    }
    // Stops when the page is full or the lowest rank is drawn; for example numItems 5, startPos 3
    // and numItemsPage 10 draw two rows, ranks 1 and 0.
    for (int i=0; ((i<numItemsPage) && (i+startPos<=numItems-1)); i++) {
      if (i == currentPos) {
        g.setColor(new Color(Jabp.jp.colorCursor));
        g.fillRect(0, fontHeight*i+fontHeight, width, fontHeight);
        g.setColor(new Color(0));
      }
      // Each row is read from the category file, so a full repaint does one record read per
      // visible row.
      selected = Jabp.cs.getCategory(numItems-1-i-startPos);
      buildLine(g, selected, fontHeight*i+fontHeight);
    }
    selected = Jabp.cs.getCategory(numItems-1-startPos-currentPos);
  }

  void showHeader(Graphics g) {
    g.setColor(new Color(Jabp.jp.colorHeading));
    g.fillRect(0, 0, width, fontHeight);
    g.setColor(new Color(0));
    g.drawString("Categories", Jabp.jp.widthAdjustment, fontAdjust);
    String s = (filter == null) ? "Balance" : "Filtered";
    // Right-aligns the caption to the same column end as the amounts drawn by buildLine.
    g.drawString(s, balancePosition +numberWidth -fm.stringWidth(s), fontAdjust);
  }

  /**
   * Shows the filter's dates while a filter is set.
   */
  void showFooter(Graphics g) {
    g.setColor(new Color(Jabp.jp.colorHeading));
    g.fillRect(0, (height-fontHeight), width, fontHeight);
    g.setColor(new Color(0));
    if (filter != null) {
      // An even dateType puts the day first.
      SimpleDateFormat sdf = new SimpleDateFormat((Jabp.jp.dateType % 2 == 0) ? "dd/MM/yy" : "MM/dd/yy");
      g.drawString(sdf.format(fromDate)+" - "+sdf.format(toDate), Jabp.jp.widthAdjustment, height-fontHeight +fontAdjust);
    }
  }

  /**
   * When the cursor is on the top row, the page scrolls one row and the cursor stays on that row;
   * otherwise only the new cursor row and the row below it are repainted.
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
   * Scrolls one row instead of moving the cursor when the next row would run into the footer;
   * otherwise repaints only the old cursor row and the new one.
   */
  void drawDown() {
    if (startPos+currentPos < numItems-1) {
      oldY = currentY; currentY += fontHeight; currentPos++;
      if (currentY+fontHeight*2 > height) {
        currentY -= fontHeight;
        startPos++;
        currentPos--;
        if (startPos > numItems-1) {
          // Keeps the cursor on the last rank if startPos ever passes the end.
          startPos = numItems-1-currentPos;
        }
        repaint();
      } else {
        repaint(0, fontHeight*(currentPos-1)+fontHeight, width, fontHeight*2);
      }
    }
  }

  /**
   * The name is cut from the end until it fits categoryWidth.
   */
  void buildLine(Graphics g, Category category, int lineypos) {
    // Tries the full name first, then one character shorter each time; a name with no prefix that
    // fits, or an empty name, draws no text.
    int len = category.name.length();
    for (int j=0; j<len; j++) {
      int i = len-j;
      if (fm.stringWidth(category.name.substring(0, i)) <= categoryWidth) {
        g.drawString(category.name.substring(0, i), Jabp.jp.widthAdjustment, lineypos +fontAdjust);
        break;
      }
    }
    String s = nf.format(amount(category));
    g.drawString(s, balancePosition +numberWidth -fm.stringWidth(s), lineypos +fontAdjust);
  }

  /**
   * The balance, or the filtered total (0 when the category has no entry in the range).
   */
  double amount(Category category) {
    if (filter == null) {
      return category.current;
    }
    Double d = (Double)filter.get(category.name);
    return (d == null) ? 0 : d.doubleValue();
  }

  void setPositions() {
    // The usable height leaves out the preference's heightAdjustment.
    width = getSize().width;
    height = getSize().height -Jabp.jp.heightAdjustment;
    // Heading and footer take one row each; for example a height of 300 with rows of 20 gives 15 -
    // 2 = 13 list rows.
    numItemsPage = height /fontHeight -2;
    spacing = 10;
    if (width > 500) {
      spacing = 20;
    }
    if (Jabp.jp.numberWidthInPixels == 0) {
      // Without a set pixel width, the column is sized to hold a sample six-digit amount in the
      // chosen grouping style.
      numberWidth = fm.stringWidth((Jabp.jp.isGroupingUsed == 0) ? "999999.99" : "999,999.99");
    } else {
      numberWidth = Jabp.jp.numberWidthInPixels;
    }
    // The name column gets what remains after both margins, the number column and the gap.
    categoryWidth = width -Jabp.jp.widthAdjustment*2 -numberWidth -spacing;
    balancePosition = categoryWidth +Jabp.jp.widthAdjustment +spacing;
  }

  /**
   * Totals each category's transactions (a Split transaction's splits go to their own
   * categories) dated fromDate..toDate, with the sign of a category balance. Each account's index
   * is in date order, so an account is read only up to toDate.
   */
  void setFilter() {
    um = new UntimedMessage("Calculating totals...");
    // A fresh table each time, so changing the dates never adds to earlier totals.
    filter = new Hashtable();
    long d1 = Utilities.dateToDays(fromDate), d2 = Utilities.dateToDays(toDate);
    for (int i = 0; i < Jabp.as.size(); i++) {
      Account a = Jabp.as.getAccount(i);
      // ti.ht maps each position 0..size-1 to a DatePosition whose date is read without loading
      // the transaction.
      TransactionIndex ti = new TransactionIndex(a);
      for (int j = 0; j < ti.size(); j++) {
        long d = Utilities.dateToDays(((DatePosition)ti.ht.get(new Integer(j))).date);
        if (d > d2) {
          break;
        }
        if (d < d1) {
          continue;
        }
        Transaction t = ti.getTransaction(a, j);
        // For a Split transaction, only its splits are totalled; the parent's own amount is not
        // added to the Split category.
        if (t.category.name.equals("Split")) {
          for (int k = 0; k < t.ss.size(); k++) {
            addToFilter(t.ss.getSplit(k).category.name, t.ss.getSplit(k).amount);
          }
        } else {
          addToFilter(t.category.name, t.amount);
        }
      }
    }
    um.removeMessage();
  }

  void addToFilter(String name, double amount) {
    Double d = (Double)filter.get(name);
    // Subtracting makes debits positive, as Category.addTransactionToBalance does; debits of -10
    // and -5.5 total 15.5.
    filter.put(name, new Double(((d == null) ? 0 : d.doubleValue()) - amount));
  }

  /**
   * Asks for the filter dates as FrameManager.setImportFile does: "1>" and "2>" open a DateChooser
   * and ask again. Sets fromDate and toDate on OK and returns the button pressed (OK, Clear,
   * Cancel).
   */
  String getFilterDates(Date from, Date to) {
    // The fields are shown and parsed as dd/MM/yyyy whatever dateType is set.
    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
    DialogManager dialogManager = new DialogManager("Filter dates");
    TextField tf1 = dialogManager.addTextFieldWithButton("From date", sdf.format(from), "1>");
    TextField tf2 = dialogManager.addTextFieldWithButton("To date", sdf.format(to), "2>");
    dialogManager.addOKCancelButtons();
    dialogManager.addButton("Clear");
    dialogManager.centerShow();
    String s = dialogManager.checkButtonText();
    // The dialog is closed before the DateChooser opens; a new dialog is then built from the from
    // and to arguments, so text typed into either field beforehand is not carried over, and a
    // chooser closed without OK keeps the old date.
    if (s.equals("1>") || s.equals("2>")) {
      dialogManager.dispose();
      GregorianCalendar gc = new GregorianCalendar();
      gc.setTime(s.equals("1>") ? from : to);
      DateChooser dateChooser = new DateChooser(Jabp.fm, gc);
      if (dateChooser.showDateChooser() == 1) {
        gc = dateChooser.getDate();
      }
      if (s.equals("1>")) {
        return getFilterDates(gc.getTime(), to);
      }
      return getFilterDates(from, gc.getTime());
    }
    if (s.equals("OK")) {
      // hour 02 as elsewhere, so that a small time shift keeps the day
      sdf = new SimpleDateFormat("dd/MM/yyyy HH");
      try {
        fromDate = sdf.parse(dialogManager.getUserText(tf1) + " 02");
        toDate = sdf.parse(dialogManager.getUserText(tf2) + " 02");
      } catch (ParseException pe) {
        fromDate = new Date();
        toDate = new Date();
      }
    }
    dialogManager.dispose();
    return s;
  }

  static boolean isSpecial(String name) {
    return name.equals("None") || name.equals("Split") || name.equals("Transfer");
  }

  public void actionPerformed(ActionEvent e) {
    // Only events whose source's string form has "menu" right after the first "[" are taken as
    // menu picks; the item's label becomes the command.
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
    // Turns the click into a page row; with rows of 20, y 65 gives row 2.
    int temp = (ypos-fontHeight)/fontHeight;
    // A click on the cursor row, or below the last category, opens the options instead of moving
    // the cursor.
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
    // On the first page only the cursor moves to the top; otherwise the page moves up by a page
    // and the cursor keeps its row.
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
    // If the cursor would pass the last rank, the last page is shown full instead; with 25
    // categories, 10 rows, startPos 10 and currentPos 7, startPos becomes 15 and currentPos 9.
    startPos += numItemsPage;
    if (startPos+currentPos > numItems-1) {
      // Math.min keeps a list shorter than a page from leaving the cursor below the last row.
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
    // The previous menu is detached before a new one is built and attached.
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
    // Estimates the menu height as 4/3 of its rows and returns a negative offset when it would
    // pass the bottom; 9 items at 20 pixels give 240, so with a height of 300 and a click at y 200
    // the menu opens at y 60.
    int popupHeight = (fontHeight*num)*4/3;
    if (offsetY +point.y +popupHeight > height) {
      offsetY = height -popupHeight -point.y;
    }
    return offsetY;
  }

  /**
   * An empty command shows the Options dialog and uses the button pressed as the command.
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
    if ((Jabp.cs.size() == 0) && (!s.equals("New"))) {
      tm = new TimedMessage("Please enter a category"); return;
    }
    // The cursor row's rank, worked out before any command changes the store.
    int index = Jabp.cs.size()-1-startPos-currentPos;
    if (s.equals("New")) {
      selected = new Category();
      selected = selected.getUserInput();
      if (selected == null) { return; }
      // Names are the index keys, so a duplicate is refused before addCategory2 inserts it.
      if (Jabp.cs.ht.containsKey(selected.name)) {
        tm = new TimedMessage("Category "+selected.name+" already exists");
        return;
      }
      Jabp.cs.addCategory2(selected);
      // Each change is sent as sync records: type 2 carries the new data and -2 the data being
      // replaced or removed.
      Jabp.fm.writeSyncRecord(Jabp.cs.toByteArray(selected), 2);
      tm = new TimedMessage("Category "+selected.name+" added");
      Jabp.fm.show();
      numItems++;
      repaint();
    }
    if (s.equals("Edit")) {
      selected = Jabp.cs.getCategory(index);
      if (selected == null) { return; }
      // A second copy is read because editCategory changes selected in place, and the -2 record
      // needs the old name and balances.
      Category beforeCategory = Jabp.cs.getCategory(index);
      String oldName = selected.name;
      // Measured before editing, as it is the old record whose bytes become dead space.
      int oldLength = Jabp.cs.calculateCategoryLength(selected); // for reclaimSpace
      selected = selected.editCategory(selected);
      if (selected == null) { return; }
      // A rename (editCategory keeps the special names) is applied to the transaction and standing
      // order files, and the index entry is re-keyed under the new name, keeping its Position.
      if (!selected.name.equals(oldName)) {
        if (Jabp.cs.ht.containsKey(selected.name)) {
          tm = new TimedMessage("Category "+selected.name+" already exists");
          return;
        }
        um = new UntimedMessage("Updating transactions...");
        Jabp.fm.updateCategoryName(oldName, selected.name);
        um.removeMessage();
        // The index entry is moved to the new name before setCategory, which finds the category by
        // name.
        Jabp.cs.ht.put(selected.name, Jabp.cs.ht.remove(oldName));
        if ((filter != null) && filter.containsKey(oldName)) {
          filter.put(selected.name, filter.remove(oldName));
        }
      }
      Jabp.fm.writeSyncRecord(Jabp.cs.toByteArray(beforeCategory), -2);
      Jabp.fm.writeSyncRecord(Jabp.cs.toByteArray(selected), 2);
      // Appending marks the old record deleted and writes the new one at the end, so the old
      // record's length is added to reclaimSpace.
      Jabp.cs.setCategory(selected, true);
      Jabp.jp.reclaimSpace += oldLength; // replaced data
      Jabp.fm.show();
      repaint();
    }
    if (s.equals("Show")) {
      selected = Jabp.cs.getCategory(index);
      if (selected == null) { return; }
      selected.showCategory(selected);
    }
    if (s.equals("Delete")) {
      DialogManager dialogManager = new DialogManager("Delete");
      dialogManager.addText2("Are you sure?");
      dialogManager.addOKCancelButtons();
      dialogManager.centerShow();
      dialogManager.dispose();
      // The category is read only after the user confirms.
      if (dialogManager.checkButtonText().equals("Cancel")) { return; }
      selected = Jabp.cs.getCategory(index);
      if (selected == null) { return; }
      if (isSpecial(selected.name)) {
        tm = new TimedMessage("Cannot delete "+selected.name);
        return;
      }
      // Anything from half a cent upward counts as a balance, so rounding residue below that does
      // not block a delete.
      if (Math.abs(selected.current) >= 0.005) {
        tm = new TimedMessage("Cannot delete - balance is not zero");
        return;
      }
      int oldLength = Jabp.cs.calculateCategoryLength(selected); // for reclaimSpace
      Jabp.cs.deleteCategory(selected);
      Jabp.jp.reclaimSpace += oldLength;
      Jabp.fm.writeSyncRecord(Jabp.cs.toByteArray(selected), -2);
      Jabp.fm.show();
      numItems--;
      // When the deleted category was on the last row, the cursor moves up a row, or the page
      // scrolls back if the cursor was on its top row; with 4 left, startPos 0 and currentPos 4,
      // currentPos becomes 3.
      if ((numItems > 0) && (startPos+currentPos > numItems-1)) {
        if (currentPos > 0) {
          currentY -= fontHeight; currentPos--;
        } else {
          startPos--;
        }
      }
      repaint();
    }
    if (s.equals("Filter")) {
      // Cancel leaves both the dates and any filter as they were.
      String button = getFilterDates(fromDate, toDate);
      if (button.equals("Clear")) {
        filter = null;
      }
      if (button.equals("OK")) {
        setFilter();
      }
      repaint();
    }
    if (s.equals("Sort")) {
      um = new UntimedMessage("Sorting...");
      Jabp.cs.sortCategoryIndex();
      um.removeMessage();
      // Ranks change with the sort, so the view returns to the top.
      startPos = 0; currentPos = 0; currentY = fontHeight;
      repaint();
    }
    // Find covers all dates, or the filter's dates while a filter is set; FindView's Close
    // returns here.
    if (s.equals("Find")) {
      selected = Jabp.cs.getCategory(index);
      if (selected == null) { return; }
      Jabp.fm.setFindView(new Find(0, "All accounts", selected.name, 0.0, 0.0,
          (filter == null) ? new Date(0) : fromDate, (filter == null) ? new Date(Long.MAX_VALUE) : toDate));
    }
    // Categories with a positive balance (or filtered total) are expenses, largest first.
    if (s.equals("Top Expenses")) {
      Vector v = new Vector();
      for (int i = 0; i < Jabp.cs.size(); i++) {
        Category c = Jabp.cs.getCategory(i);
        // getCategory builds a new object from the file, so overwriting current changes only the
        // copy handed to the sort, not the store.
        c.current = amount(c);
        if (c.current > 0) {
          v.addElement(c);
        }
      }
      if (v.size() == 0) {
        tm = new TimedMessage("No expense categories");
        return;
      }
      Sort.sortCategory(v, 0, v.size()-1, true);
      Jabp.fm.showTopExpenses(false, v);
    }
  }

  public void keyReleased(KeyEvent e) {  }

  public void keyPressed(KeyEvent e) {
    // Left and Right page like Page Up and Page Down.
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
      // End uses the same placement as pageDown does when it reaches the last rank.
      currentPos = Math.min(numItems, numItemsPage)-1;
      startPos = (numItems-1)-currentPos;
      currentY = currentPos*fontHeight+fontHeight;
      repaint();
      return;
    }
// 63562 is a device-specific key code used on UIQ3
    if ((e.getKeyCode() == KeyEvent.VK_ENTER) ||
       ((e.getKeyCode() == 63562) && (Jabp.jp.machineType.equals("UIQ3")))) {
      // Unlike a mouse click, Enter on an empty list opens nothing.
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
