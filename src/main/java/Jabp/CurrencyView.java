/*
 * Shows the currency list as a scrolling table on an AWT canvas, one line per currency, and lets
 * the user add, edit, delete, show and sort currencies. Rows are drawn from the end of Jabp.ccys
 * backwards, so the cursor row maps to list index size-1-startPos-currentPos, and every action
 * finds its currency with that same formula. Mouse and key handlers move the cursor state
 * (startPos, currentPos, currentY) and call repaint. paint then redraws the header, rows and
 * footer, and may open the options. Options come from a popup menu routed through actionPerformed
 * or from a dialog, and both end in processEvent.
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

class CurrencyView extends Canvas 
   implements ActionListener, MouseListener,  KeyListener
{
   /**
    * ccy is shared state: showPage leaves it pointing at the cursor's currency, and processEvent
    * reuses and overwrites it.
    */
   Currency ccy, oldccy; 
 
   TimedMessage tm;
   UntimedMessage um;

   NumberFormat nf;

   Point point;
   PopupMenu menu;
 
   Font font;

   FontMetrics fm;


   /**
    * Layout depends on getSize(), which is only meaningful once the canvas is shown, so the first
    * paint computes it.
    */
   boolean start=true;             
   /**
    * Set when a new row is selected by mouse with the oneClick option on; the next paint consumes
    * it to open the options after the new highlight is drawn.
    */
   boolean oneClickFlag=false;
  
   int width,height;                        // dimensions of page

   /**
    * currentY is the pixel top of the cursor row and is kept equal to (currentPos+1)*fontHeight,
    * the extra row being the header.
    */
   int currentX,currentY,oldX,oldY;         // X and Y position of current cursor
   int numItems, numItemsPage;              // number of items in total and on this page
   int fontHeight,fontAdjust,fontWidth;     // dimensions of font   
   /**
    * startPos counts rows scrolled off the top; currentPos is the cursor's row within the page,
    * from 0 to numItemsPage-1.
    */
   int currentPos,startPos;                 // Index of current Item and Index of 1st Item in page
   int spacing;                             // space between currency and number 
   int numberWidth,currencyWidth;           // number and currency column widths
   int ratePosition;                        // X position of rate number


   CurrencyView()
   {
      // Font settings come from the shared preferences in Jabp.jp.
      font = new Font(Jabp.jp.fontName, Jabp.jp.fontWeight, Jabp.jp.fontSize);

      setFont(font);                       // set style from above
   
      fm = getFontMetrics(font);           // get current font metrics

      // Each row is the font's line height plus the configured extra spacing; fontAdjust is the
      // baseline offset inside a row.
      fontHeight=fm.getHeight()+Jabp.jp.fontSpace;
      fontAdjust = Jabp.jp.fontSize + Jabp.jp.fontSpace/2 + Jabp.jp.fontAdjustment;

      currentX=0;
      currentY=fontHeight;

      currentPos=0;
      startPos=0;

      // Rates always show exactly four decimals, so 1.5 prints as 1.5000 in a locale using a dot.
      nf = NumberFormat.getInstance();
      nf.setMinimumFractionDigits(4);
      nf.setMaximumFractionDigits(4);
      if (Jabp.jp.isGroupingUsed==0) 
         nf.setGroupingUsed(false);
      else 
         nf.setGroupingUsed(true);

      addMouseListener(this);
      addKeyListener(this);
 
      // Cached count that New and Delete keep in step with the list.
      numItems = Jabp.ccys.size();
   }

   public void paint(Graphics g)
   {  
      // This method is called once when the canvas is displayed and
      // thereafter when repaint() is issued
    
      g.setFont(font);

      if (start) {
         start=false;
         setPositions();
      }

      showHeader(g);
      showPage(g);
      showFooter(g);
  
      // Runs last so any menu or dialog opens over a screen that already shows the new cursor.
      processOneClick();
   }

   void showPage(Graphics g)
   { 
      g.setColor(new Color(Jabp.jp.colorBackground));
      // Clears only the band between header and footer.
      g.fillRect(0, fontHeight,width,height-2*fontHeight);
                                                  
      g.setColor(new Color(0));
           
      if (numItems == 0) { 
         g.drawString("Click here to add currency",Jabp.jp.widthAdjustment
                      ,fontHeight+fontAdjust);
         return;
      }
      // Stops at the page size or at the list's first element, whichever comes first, so a short
      // last page leaves blank rows.
      for (int i=0; i<numItemsPage && i+startPos<=numItems-1; i++) {
         if (i == currentPos) {
            g.setColor(new Color(Jabp.jp.colorCursor));
            g.fillRect(0, fontHeight*(i)+fontHeight,width,fontHeight);
            g.setColor(new Color(0));
         }
         // Row i shows list index size-1-i-startPos, so the last-added currency appears at the
         // top.
         ccy = Jabp.ccys.getCurrency(Jabp.ccys.size()-1-i-startPos);
         buildLine(g, ccy, fontHeight*(i)+fontHeight);
      }
      ccy = Jabp.ccys.getCurrency(Jabp.ccys.size()-1-startPos-currentPos);
   }

   void showHeader(Graphics g) {
      
      g.setColor(new Color(Jabp.jp.colorHeading));
      g.fillRect(0, 0,width,fontHeight);
                                                   
      g.setColor(new Color(0));
      g.drawString("Currency",Jabp.jp.widthAdjustment,fontAdjust);
      // Right-aligns the heading with the numbers in the rate column.
      g.drawString("Rate",ratePosition+numberWidth-fm.stringWidth("Rate"),fontAdjust);
   }

   void showFooter(Graphics g) {
      
      g.setColor(new Color(Jabp.jp.colorHeading));
      g.fillRect(0, height-fontHeight,width,fontHeight);
                                                  
      g.setColor(new Color(0));
   }

   void drawUp()
   {
      // Already on the first item overall, so there is nothing above.
      if (startPos+currentPos <= 0) 
         return;
      oldY = currentY;
      currentY -= fontHeight;
      currentPos--;
      // The cursor was on the top row, so the page scrolls up one row instead and the cursor stays
      // on the top row, which needs a full repaint.
      if (currentY < fontHeight) { 
         currentY = fontHeight;
         startPos--;
         if (startPos<0) 
            startPos=0;
         currentPos++;              // Force a new page because this one is at top
         repaint();
      }
      else
         repaint(0,fontHeight*(currentPos)+fontHeight,width,2*fontHeight);
   }

   void drawDown()
   {
      // Already on the last item overall.
      if (startPos+currentPos >= numItems-1) 
         return; 
  
      oldY = currentY;
      currentY += fontHeight;
      currentPos++;
      // Moving down would push the row into the footer, so the page scrolls one row and the cursor
      // stays put.
      if (currentY + 2*fontHeight > height) {
         currentY -= fontHeight;
         startPos++;
         currentPos--;
         if (startPos > numItems-1) 
            startPos = numItems-1 - currentPos;
         repaint();
      }
      else
         repaint(0,fontHeight*(currentPos-1)+fontHeight,width,2*fontHeight);
   }

   void buildLine(Graphics g, Currency ccy, int yPos) 
   {
      String buf;

      // first draw the currency
      int len = ccy.code.length();
      // Cuts characters off the end of the code until it fits currencyWidth; if not even one
      // character fits, no code is drawn.
      for (int i=0; i<len; i++) {
         if (fm.stringWidth(ccy.code.substring(0,len-i)) <= currencyWidth) {
            g.drawString(ccy.code.substring(0,len-i),Jabp.jp.widthAdjustment,yPos+fontAdjust);
            break;
         }
      }

      // now draw the amount
      buf = nf.format(ccy.rate);
      // Right-aligns the rate so its last digit sits at ratePosition+numberWidth.
      g.drawString(buf,ratePosition+numberWidth-fm.stringWidth(buf),yPos+fontAdjust);
   }
                  
   void setPositions() {  
      
      width = getSize().width;
      height = getSize().height - Jabp.jp.heightAdjustment;  // drawable area

      // For example a 300-pixel height with 20-pixel rows gives 15-2 = 13 item rows.
      numItemsPage = height/fontHeight - 2;                  // subtract header + footer

      spacing = 10;
      if (width > 500)
         spacing = 20;                                       // put more in on large screen

      if (Jabp.jp.numberWidthInPixels==0) {
         if (Jabp.jp.isGroupingUsed==0) 
            numberWidth = fm.stringWidth("999999.99");
         else
            numberWidth = fm.stringWidth("999,999.99");
      }
      else
         numberWidth = Jabp.jp.numberWidthInPixels;

      // For example width 240, numberWidth 60, widthAdjustment 2 and spacing 10 give 240-60-4-10 =
      // 166 pixels for the code.
      currencyWidth = width - numberWidth - 2*Jabp.jp.widthAdjustment - spacing;    

      // Wide screens use a rate column at x=400 where it fits; narrow ones put it straight after
      // the code column.
      if (width > 320)                                        // large screen
         ratePosition = Math.min(400, currencyWidth + Jabp.jp.widthAdjustment);
      else
         ratePosition = currencyWidth + Jabp.jp.widthAdjustment;
   }

   public void actionPerformed(ActionEvent evt)
   {
      
      // only handle events coming from menu items

      String s = evt.getSource().toString();
      int p=s.indexOf("[");
      // Acts only on sources whose toString text has "menu" right after the first bracket, as the
      // popup's menu items do; the source is then treated as a MenuItem.
      if ((s.substring(p+1,p+5)).equals("menu")) {
         processEvent(((MenuItem)evt.getSource()).getLabel());
      }
   }

   public void mouseClicked(MouseEvent evt) 
   {
      // Stored so the popup menu can open where the mouse was.
      point = evt.getPoint();
   }

   public void mouseEntered(MouseEvent evt) 
   {
      point = evt.getPoint();
   }

   public void mouseExited(MouseEvent evt) 
   {
      point = evt.getPoint();
   }

   public void mousePressed(MouseEvent evt) 
   {
      point = evt.getPoint();
      int x=point.x;
      int y=point.y;

      // A press in the header pages up; if already on the first page it moves the cursor to the
      // top row.
      if (y < fontHeight) {                      // header - scroll up

         if (startPos == 0) {
            currentPos = 0;
            currentY = fontHeight;
         }
         else {
            startPos -= numItemsPage;
            if (startPos < 0)
               startPos = 0;
         }
         repaint();
         return;
      }
      
      // A press in the footer pages down. If that passes the end, the last page is aligned to the
      // list end with the cursor on its last row: 30 items, 13 per page, startPos 13 and
      // currentPos 5 give startPos 26, then 31 > 29, so currentPos 12, startPos 17 and currentY
      // 260.
      if (y > height - fontHeight) {             // footer - scroll down
         if (numItems==0) return;

         startPos += numItemsPage;
         if (startPos + currentPos > numItems-1) {
            currentPos = Math.min(numItems, numItemsPage)-1;
            startPos = numItems-1 - currentPos;
            currentY = currentPos * fontHeight + fontHeight;
         }
         repaint();
         return;
      }

      // Converts the press to a page row, for example y=65 with 20-pixel rows gives row 2.
      int i = (y-fontHeight)/fontHeight;

      // Pressing the row already selected, or empty space below the last item, opens the options
      // instead of moving the cursor.
      if (i == currentPos || startPos+i >= numItems) {    // second click on current item or beyond
         if (Jabp.jp.optionsDisplay == 1) {
            processEvent("");
         }
         else { 
            displayPopupMenu();
         }
      }
      else {                                     // new item has been clicked on
         currentPos = i;
         currentY = (currentPos+1) * fontHeight;
         repaint();
         if (Jabp.jp.oneClick > 0)
            oneClickFlag=true;
      }
   }

   
   void processOneClick() {

      // adds additional click level
      // where screen is updated before 
      // selection menu is displayed
      if (!oneClickFlag) return;
      
      oneClickFlag = false;

      if (Jabp.jp.optionsDisplay == 1) {
         processEvent("");
      }
      else { 
         displayPopupMenu();
      }
   }

   public void mouseReleased(MouseEvent evt) 
   {
      point = evt.getPoint();
   }

   void displayPopupMenu() {

      // Drops the previous popup before a new one is attached to the canvas.
      remove(menu);
      menu = new PopupMenu();
      MenuItem newItem;
      MenuItem editItem;
      MenuItem deleteItem;
      MenuItem showItem;
      MenuItem sortItem;
      MenuItem cancelItem;

      newItem = new MenuItem("New");
      editItem = new MenuItem("Edit");
      deleteItem = new MenuItem("Delete");
      showItem = new MenuItem("Show");
      sortItem = new MenuItem("Sort");

      cancelItem = new MenuItem("Cancel");

      newItem.addActionListener(this);
      editItem.addActionListener(this);
      deleteItem.addActionListener(this);
      showItem.addActionListener(this);
      sortItem.addActionListener(this);
      cancelItem.addActionListener(this);

      menu.add(newItem);
      menu.add(editItem);
      menu.add(deleteItem);
      menu.add(showItem);
      menu.add(sortItem);
      menu.add(cancelItem);

      add (menu);
 
      int X=0;		
      int Y=0;

      // Keyboard-opened menus have no point to anchor to, so they open at the canvas corner.
      if (point == null) {
         menu.show(this, X, Y);  // no mouse click - keyboard selection
      }
      else {
         menu.show(this, X+point.x, movePopup(5, Y)+point.y);  // mouse click
      }
   }
  
   /**
    * Returns a vertical shift that keeps the menu bottom above the drawable height. With 5 options
    * and 20-pixel rows the menu height is 5*20*4/3 = 133; at point.y 250 and height 300 it returns
    * 300-133-250 = -83, so the menu opens at y 167.
    */
   int movePopup(int optionCount, int Y) { 
     
      // work out number of pixels to shift popup menu
      int menuHeight = optionCount*fontHeight * 4/3 ;
     
      if (Y+point.y+menuHeight > height)
         return height - menuHeight - point.y;
      else 
         return Y;      
   }

   void processEvent(String buttonText) {

      // this method processes menu selection directly
      // or via the dialog manager

      if (buttonText.equals("")) {                            // no menu selected..put up dialog
         DialogManager dm = new DialogManager("Options");
         dm.addButton("New");
         dm.addButton("Edit");
         dm.addButton("Delete");
         dm.addButton("Show");
         dm.addButton("Sort");
         dm.addButton("Cancel");
         dm.centerShow();
         buttonText=dm.checkButtonText();
         dm.dispose();
      }
      
      if (buttonText.equals("Cancel")) 
         return;

      // With no currencies only New has something to act on.
      if (Jabp.ccys.size()==0 && !buttonText.equals("New"))
         return;

      if (buttonText.equals("New")) {
         ccy = new Currency();
         ccy= ccy.getUserInput();
         // Null means the user cancelled the input.
         if (ccy==null) return;
         // Currency codes must be unique across the list.
         for (int i=0; i<Jabp.ccys.size(); i++) {
            if (Jabp.ccys.getCurrency(i).code.equals(ccy.code)) {
               tm = new TimedMessage("Currency "+ccy.code+" already exists");
               return;
            }
         }
         Jabp.ccys.addCurrency2(ccy);
         // Queues the new currency as a sync record of type 3.
         Jabp.fm.writeSyncRecord(Jabp.ccys.toByteArray(ccy),3);
         tm = new TimedMessage("Currency "+ccy.code+" added");
         numItems++;
         repaint();
      }
      
      if (buttonText.equals("Edit")) {
         // The currency at the cursor, by the same reversed-index formula as showPage.
         oldccy = Jabp.ccys.getCurrency(Jabp.ccys.size()-1-startPos-currentPos);
         String oldCode=oldccy.code;
         ccy = new Currency();
         ccy = ccy.editCurrency(oldccy);
         if (ccy==null) return;        // cancel pressed
         // A clash is checked only when the code changed, so keeping the same code never matches
         // itself.
         if (ccy.code.equals(oldCode)==false) {
            for (int i=0; i<Jabp.ccys.size(); i++) { 
               if (Jabp.ccys.getCurrency(i).code.equals(ccy.code)) {
                  tm = new TimedMessage("Currency "+ccy.code+" already exists");  // new code used by someone else
                  return;
               }
            }
         }
         if (oldCode.equals(Jabp.homeCurrency.code))
            Jabp.homeCurrency.code = ccy.code;             // change home currency code too

         // The old values go out as a -3 record and the new ones as a 3 record before the list
         // entry is replaced.
         Jabp.fm.writeSyncRecord(Jabp.ccys.toByteArray(oldccy),-3);
         Jabp.fm.writeSyncRecord(Jabp.ccys.toByteArray(ccy),3);
         Jabp.ccys.setCurrency(ccy, Jabp.ccys.size()-1-startPos-currentPos);
                  
         um = new UntimedMessage("Updating accounts");           // set all accounts using old code to new code
 
         Account acc;
         String accKey;
         // Every account still on the old code is rewritten to the new code and saved through
         // setAccount.
         for (Enumeration e=Jabp.as.ht.keys(); e.hasMoreElements();) { 
            accKey = (String)e.nextElement();
            acc=Jabp.as.getAccount(accKey);
            if (acc.currency.equals(oldccy.code)) {
               acc.currency = ccy.code;
               Jabp.as.setAccount(acc, true);
            }
         }
         um.removeMessage();
         
         um = new UntimedMessage("Updating investments");       // set all investments using old code to new code
 
         Investment inv;
         String invKey;
         // Investments get the same code change as accounts.
         for (Enumeration e=Jabp.is.ht.keys(); e.hasMoreElements();) { 
            invKey = (String)e.nextElement();
            inv=Jabp.is.getInvestment(invKey);
            if (inv.currency.equals(oldccy.code)) {
               inv.currency = ccy.code;
               Jabp.is.setInvestment(inv, true);
            }
         }
         um.removeMessage();

         double diff = Math.abs(ccy.rate-oldccy.rate);
         // Rate changes within 0.0001 are ignored; larger ones are handed to processFXAdjustment
         // with the new and old currency.
         if (diff > 0.0001)                                    // enter transactions to adjust for FX change
            Jabp.ccys.processFXAdjustment(ccy, oldccy);

        repaint();
      }
   
      if (buttonText.equals("Show")) {
         int ipos =  Jabp.ccys.size()-1-startPos-currentPos;
         ccy = Jabp.ccys.getCurrency(ipos);
         if (ccy==null) return;
         ccy.showCurrency(ccy); 
      }

      if (buttonText.equals("Delete")) {
         DialogManager dm = new DialogManager("Delete");
         dm.addText2("Are you sure?");
         dm.addOKCancelButtons();
         dm.centerShow();
         // Anything other than Cancel goes ahead.
         if (dm.checkButtonText().equals("Cancel")) return;

         int ipos = Jabp.ccys.size()-1-startPos-currentPos;
         String code = Jabp.ccys.getCurrency(ipos).code;

         // The home currency and any currency used by an account or investment cannot be deleted.
         if (code.equals(Jabp.homeCurrency.code)) {
            tm = new TimedMessage("Cannot delete home currency");
            return;
         }

         Account acc;
         String accKey;
         for (Enumeration e=Jabp.as.ht.keys(); e.hasMoreElements();) { 
            accKey = (String)e.nextElement();
            acc=Jabp.as.getAccount(accKey);
            if (code.equals(acc.currency)) {
               tm = new TimedMessage("Currency used by account");
               return;
            }
         }
         
         Investment inv;
         String invKey;
         for (Enumeration e=Jabp.is.ht.keys(); e.hasMoreElements();) {
            invKey = (String)e.nextElement();
            inv=Jabp.is.getInvestment(invKey);
            if (code.equals(inv.currency)) {
               tm = new TimedMessage("Currency used by investment");
               return;
            }
         }
             
         Jabp.ccys.deleteCurrency(Jabp.ccys.size()-1-startPos-currentPos);
         // ccy here still holds the cursor's currency as last set by showPage.
         Jabp.fm.writeSyncRecord(Jabp.ccys.toByteArray(ccy),-3);
         numItems--;
         // If the deleted item was the last one, the cursor moves up a row, or the page scrolls up
         // when the cursor was on the top row.
         if (numItems > 0 && startPos+currentPos > numItems-1 ) {
            if (currentPos > 0) {
               currentY -= fontHeight;
               currentPos--;
            }
            else
               startPos--;
         }
         repaint();
      }
 

      if (buttonText.equals("Sort")) {

         um = new UntimedMessage("Sorting...");
         Sort.sortCurrency(Jabp.ccys, 0, Jabp.ccys.size()-1, true);
         um.removeMessage();

         // Sorting reorders the list, so the cursor goes back to the first row.
         startPos=0;
         currentPos=0;
         currentY = fontHeight; 

         repaint();
      }
   }

   public void keyReleased(KeyEvent e) {}

   public void keyPressed(KeyEvent e)
   {
      // Left and Page Up behave like a press on the header.
      if (e.getKeyCode() == KeyEvent.VK_LEFT || e.getKeyCode() == KeyEvent.VK_PAGE_UP) {          
         if (startPos == 0) {
            currentPos = 0;
            currentY = fontHeight;
         }
         else {
            startPos -= numItemsPage;
            if (startPos < 0)
               startPos = 0;
         }
         repaint();
      }
      else if (e.getKeyCode() == KeyEvent.VK_RIGHT || e.getKeyCode() == KeyEvent.VK_PAGE_DOWN) {
         if (numItems==0) return;
         startPos += numItemsPage;
         if (startPos + currentPos > numItems-1) {
            currentPos = Math.min(numItems, numItemsPage)-1;
            startPos = numItems-1 - currentPos;
            currentY = currentPos * fontHeight + fontHeight;
         }
         repaint();
      }
      else if (e.getKeyCode() == KeyEvent.VK_HOME) {      // Move to top
         startPos=0;
         currentPos=0;
         currentY=fontHeight;
         repaint();
      }    
      else if (e.getKeyCode() == KeyEvent.VK_END) {       // move to bottom
            
         if (numItems==0) return;
         // Places the last item on the cursor, which is on the page's last row, or on the last
         // filled row when the list is shorter than a page.
         currentPos = Math.min(numItems, numItemsPage)-1;
         startPos = numItems-1 - currentPos;
         currentY = currentPos * fontHeight + fontHeight;
         repaint();
      }               
      else if (e.getKeyCode() == KeyEvent.VK_ENTER || (e.getKeyCode() == 63562 && Jabp.jp.machineType.equals("UIQ3"))) {   // enter key or Select key
         if (numItems==0) return;
         if (Jabp.jp.optionsDisplay == 1) {
            processEvent("");
         }
         else {              
            displayPopupMenu();
         }
      }
      else if (e.getKeyCode() == KeyEvent.VK_UP) {        // move Up
         drawUp();
      }
      else if (e.getKeyCode() == KeyEvent.VK_DOWN) {      // move Down
         drawDown();
      }
      else if (e.getKeyChar() == 'n') {                   // add New currency
         processEvent("New");
      }
      else if (e.getKeyChar() == 'e') {                   // Edit currency
         processEvent("Edit");
      }
      else if (e.getKeyChar() == 'd') {                   // Delete currency
         processEvent("Delete");
      }
      else if (e.getKeyChar() == 's') {                   // Show currency   
         processEvent("Show");
      }
   }
   public void keyTyped(KeyEvent e) {}   

}
