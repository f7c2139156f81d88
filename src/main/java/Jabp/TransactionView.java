/*
 * Shows one account's transactions on an AWT canvas as a scrolling list, newest at the top, with a
 * header row for the account name and an optional running balance and a footer row for the
 * current, today and reconciled balances. Display position p (0 = top of the list) maps to index
 * numItems-1-p in account.ti. startPos is the position of the first shown row and currentPos is
 * the cursor row on the page. Mouse and key handlers move these two and pass the old and new
 * positions to adjustRunningTotal. Commands reach processEvent from the popup menu, the Options
 * dialog or letter keys; they change the TransactionIndex, account and category balances (kept in
 * as and cs) and sync records (written through fm), and for transfers they also change the
 * matching transaction in the other account. Column positions and page size are computed once, on
 * the first paint.
 */
package Jabp;

import static Jabp.Jabp.as;
import static Jabp.Jabp.ccys;
import static Jabp.Jabp.cs;
import static Jabp.Jabp.fm;
import static Jabp.Jabp.homeCurrency;
import static Jabp.Jabp.jp;
import static Jabp.Jabp.sos;
import static Jabp.Jabp.ts;
import static Jabp.Utilities.dateToDays;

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
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * The view listens to itself: the constructor registers it for mouse and key events, and
 * displayPopupMenu registers it as the action listener of every menu item it builds.
 */
class TransactionView extends Canvas implements ActionListener, MouseListener, KeyListener{ 

// Data Control
Account account,otherAccount; 
/**
 * Currency record of the account; its rate multiplies the balances shown in the header and footer
 * when the account's currency code differs from the home currency's.
 */
Currency ccy;
SplitStore splitStore; 
/**
 * Set when a Split transaction is created, edited or viewed; the new SplitView replaces the
 * frame's components.
 */
SplitView splitView;
/**
 * oldSplit holds each split of an edited or deleted Split transaction while its category balance
 * is reversed.
 */
Split split,oldSplit; 
/**
 * Working slots shared across processEvent branches. showPage leaves currentTransaction on the
 * selected row, but adjustRunningTotal and several commands overwrite it, so it holds the
 * selection only straight after a paint.
 */
Transaction currentTransaction,transferTransaction,newTransaction,
      oldTransaction,savedTransaction; 
TransactionIndex transactionIndex;
/**
 * Assigned to give the user short feedback; each new TimedMessage replaces the reference to the
 * previous one.
 */
TimedMessage timedMessage;
/**
 * Set by Sort while sorting runs and removed when sorting ends.
 */
UntimedMessage untimedMessage;

// GUI 
NumberFormat numberFormat;
SimpleDateFormat dateFormat;
Point point;
/**
 * Rebuilt on every displayPopupMenu call; the previous menu is detached first.
 */
PopupMenu menu;
Calendar calendar;
Font font;
FontMetrics fontMetrics; 
/**
 * start stays true until the first paint has run setPositions. oneClickFlag is raised by a
 * selecting click and consumed by the next paint. qeFlag makes paint open New entry; New and
 * Regular clear it, so it fires once.
 */
boolean start=true,oneClickFlag=false,
        qeFlag; // Quick Entry
/**
 * Balance after the transaction at the cursor: account.current at position 0, minus the amounts of
 * every transaction above the cursor. adjustRunningTotal keeps it in step as the cursor moves.
 */
double runningBalance; 
/**
 * Pixel layout plus cursor state. currentY is the top edge of the cursor row and is kept equal to
 * (currentPos+1)*fontHeight, because row 0 sits under the header. numItems mirrors
 * account.ti.size() and is changed by hand after adds and deletes.
 */
int width,height,
    currentX,currentY,oldX,oldY,
    numItems,numItemsPage,
    fontHeight,fontAdjust,
    fontWidth,currentPos,
    startPos,
    dateWidth,numberWidth,
    reconciledWidth,
    descriptionWidth,descriptionPosition,
    amountPosition,spacing,
    referenceWidth,referencePosition,
    categoryWidth,categoryPosition,
    minDescriptionWidth;

/**
 * Sets up fonts, formats, listeners and the account's index. Column widths wait for setPositions,
 * which needs the canvas size and runs on the first paint.
 */
TransactionView(Account account,boolean qeFlag){ 

  this.qeFlag = qeFlag;  
  referenceWidth = jp.referenceWidthInPixels;
  categoryWidth = jp.categoryWidthInPixels; 
  calendar = Calendar.getInstance();   
  font = new Font(jp.fontName,jp.fontWeight,jp.fontSize);
   
  setFont(font);
  fontMetrics = getFontMetrics(font);    
  // Row height: every row, including header and footer, is this many pixels tall.
  fontHeight = fontMetrics.getHeight() + jp.fontSpace;  
  // Baseline offset inside a row. drawString takes a baseline, so text for a row whose top edge is
  // y is drawn at y + fontAdjust.
  fontAdjust = jp.fontSize 
               + jp.fontSpace/2
               + jp.fontAdjustment;
  
  currentX = 0;
  // The cursor starts on the first row under the header, at display position 0.
  currentY = fontHeight;
  currentPos = 0;
  startPos = 0;  
  // Position 0 is the newest transaction, so the balance after it is the account's current
  // balance.
  runningBalance = account.current;
  ccy = ccys.getCurrency(account.currency); 

  // dateType picks one of four patterns. Values 2 and 3 add a two-digit year, and setPositions
  // uses dateType > 1 to widen the date column to match.
  if(jp.dateType == 0)
    dateFormat = new SimpleDateFormat("dd/MM");
  if(jp.dateType == 1)
    dateFormat = new SimpleDateFormat("MM/dd");    
  if(jp.dateType == 2)
    dateFormat = new SimpleDateFormat("dd/MM/yy");
  if(jp.dateType == 3)
    dateFormat = new SimpleDateFormat("MM/dd/yy");

  // Amounts always show exactly two decimals. For example, 1234.5 becomes "1,234.50" with grouping
  // or "1234.50" without, in a locale with those separators.
  numberFormat = NumberFormat.getInstance(); 
  numberFormat.setMinimumFractionDigits(2);
  numberFormat.setMaximumFractionDigits(2); 

  if(jp.isGroupingUsed == 0)
    numberFormat.setGroupingUsed(false);
  else
    numberFormat.setGroupingUsed(true);

  this.account = account; 
  // Records this account as the last one opened.
  jp.lastUsedAccount = account.name;  
  addMouseListener(this);
  addKeyListener(this);

  // The index is rebuilt here and numItems copies its size once. processEvent later adjusts
  // numItems by hand rather than re-reading the size.
  account.ti = new TransactionIndex(account); 
  numItems = account.ti.size();
}
 
/**
 * Order matters. setPositions runs before anything is drawn, and processOneClick runs after the
 * new selection is painted so its menu or dialog refers to the highlighted row. Quick entry then
 * opens New once, since New clears qeFlag.
 */
public void paint(Graphics g){
  
  g.setFont(font);
  if(start){
     start = false;
     setPositions();
  }
  showHeader(g);
  showPage(g);
  showFooter(g);
  processOneClick();
  // Quick Entry
  if(qeFlag)processEvent("New");
}

/**
 * Fills the area between header and footer and draws up to numItemsPage rows. Row r shows index
 * numItems-1-r-startPos; with 10 items and startPos 3, row 0 shows index 6 and row 6 shows index
 * 0, the oldest.
 */
void showPage(Graphics g){
     g.setColor(new Color(jp.colorBackground));
     g.fillRect(0,fontHeight,width,height-fontHeight*2);
     g.setColor(new Color(0));
     // With no transactions only a prompt is drawn. A click on it maps to row 0, which is at or
     // past numItems, so mousePressed opens the options, where only New and Regular proceed.
     if(numItems == 0){
        g.drawString("Click here to add transaction",
                   jp.widthAdjustment,fontHeight + fontAdjust);
        return;
     }     
     // The second bound stops at the oldest transaction when the last page is only partly filled.
     for(int row = 0;
          row< numItemsPage && row+startPos <= numItems-1;
           ++row){
          // The cursor row is filled with the cursor colour before its text is drawn over it.
          if(row == currentPos){
             g.setColor(new Color(jp.colorCursor));
             g.fillRect(0,fontHeight*row+fontHeight,width,fontHeight);
             g.setColor(new Color(0));
          }
          currentTransaction = account.ti.getTransaction2(account,numItems-1-row-startPos);
          buildLine(g,currentTransaction,fontHeight*row+fontHeight);
     }
     // Leaves currentTransaction on the selected row once the page is drawn.
     currentTransaction = account.ti.getTransaction2(account,numItems-1-startPos-currentPos);     
}
 
void showHeader(Graphics g){

     g.setColor(new Color(jp.colorHeading));
     g.fillRect(0,0,width,fontHeight);
     g.setColor(new Color(0));
     g.drawString(account.name, jp.widthAdjustment,fontAdjust);
     // The running total is right-aligned to the same edge as the amount column. A
     // foreign-currency account shows it converted with ccy.rate and prefixed with the account's
     // currency code.
     if(jp.runningTotal > 0){
       String totalText;  
       if(account.currency.equals(homeCurrency.code))
          totalText = numberFormat.format(runningBalance);
       else
          totalText = account.currency+" " + numberFormat.format(runningBalance*ccy.rate);
       g.drawString(totalText,amountPosition+numberWidth-fontMetrics.stringWidth(totalText),fontAdjust);  
     }
}

void showFooter(Graphics g){

     g.setColor(new Color(jp.colorHeading));
     g.fillRect(0,height-fontHeight,width,fontHeight);
     double current = account.current;
     double today = account.today;
     double reconciled = account.reconciled;
     String prefix = "",balanceText="";          
     // Balances of a foreign-currency account are converted with ccy.rate, and "* " marks the
     // footer as converted.
     if(!account.currency.equals(homeCurrency.code)){
        current = current*ccy.rate;
        today = today*ccy.rate;
        reconciled = reconciled*ccy.rate;
        prefix = "* ";
     }
     balanceText = prefix
                 + "C:"
                 + numberFormat.format(current)
                 + " T:"
                 + numberFormat.format(today)
                 + " R:"
                 + numberFormat.format(reconciled); 
     // When the three balances do not fit, one is dropped: showBalanceType 1 keeps current and
     // reconciled, and any other value keeps today and reconciled.
     if(fontMetrics.stringWidth(balanceText) > 
                width - jp.widthAdjustment*2){
          if(jp.showBalanceType == 1){
               balanceText = prefix
                           + "C:"
                           + numberFormat.format(current)
                           + " R:"
                           + numberFormat.format(reconciled);
          }else{ 
                balanceText = prefix
                            + "T:"
                            + numberFormat.format(today)
                            + " R:"
                            + numberFormat.format(reconciled);
          }
     }
     // Above 600 pixels the long labels replace whatever short form was chosen above.
     if(width > 600)
        balanceText = prefix
                    + "Current: "
                    + numberFormat.format(current)
                    + "  Today: "
                    + numberFormat.format(today)
                    + "  Reconciled: "
                    + numberFormat.format(reconciled); 
     g.setColor(new Color(0));
     g.drawString(balanceText,jp.widthAdjustment,height-fontHeight+fontAdjust);    
}
 
/**
 * Moves the cursor up one row, scrolling the page when the cursor is already on the top row.
 */
void drawUp(){
     int oldPos;
     // Already at display position 0, the newest transaction.
     if(startPos + currentPos <= 0)return;
     oldPos = startPos + currentPos;
     oldY = currentY;
     currentY -= fontHeight;
     currentPos--; 
     // The cursor left the page. It is put back on row 0 and the page scrolls up by one instead,
     // which needs a full repaint.
     if(currentY < fontHeight){
        currentY = fontHeight;
        startPos--;
        if(startPos < 0)startPos = 0; 
        currentPos++;
        repaint();
     } else{// repaint only the two affected rows
            // Repaints just rows currentPos and currentPos+1: the new cursor row and the one it
            // left.
            repaint(0,fontHeight*currentPos+fontHeight,width,fontHeight*2);
     }   
     adjustRunningTotal(oldPos,startPos + currentPos);    
}
 
/**
 * Moves the cursor down one row, scrolling when the next row would reach the footer.
 */
void drawDown(){
     // +2 to keep current bar from bottom
     int oldPos;
     // Already on the oldest transaction.
     if((startPos+currentPos) >= (numItems-1))return;
     oldPos = startPos + currentPos;
     oldY = currentY;
     currentY += fontHeight;     
     currentPos++; 
     // This keeps the cursor above the footer. With height 300 and fontHeight 20, the cursor may
     // sit at currentY 260, the last row above the footer at 280; a move to 280 gives 320 > 300,
     // so the page scrolls instead.
     if((currentY+fontHeight*2) > height){
         currentY -= fontHeight;
         startPos++; 
         currentPos--;
         // Clamp for a scroll past the last item.
         if(startPos > numItems-1)startPos = numItems-1-currentPos; 
         repaint();
     } else{// repaint only the two affected rows
       // Repaints rows currentPos-1 and currentPos: the old cursor row and the new one.
       repaint(0,fontHeight*(currentPos-1)+fontHeight,width,fontHeight*2);
     } 
     adjustRunningTotal(oldPos,startPos + currentPos); 
}

/**
 * Marker for the reconciled column: "r" when reconciled, blank otherwise.
 */
String setReconciled(boolean reconciled){
	if(reconciled)
	    return "r";
	return "";
}

/**
 * Draws one transaction row at top edge lineY. Each text column is cut from the right until it
 * fits its width.
 */
void buildLine(Graphics g,Transaction t,int lineY){ 
     // Date   
     g.drawString(dateFormat.format(t.transactionDate),jp.widthAdjustment,lineY+fontAdjust); 
     // Description
     int length = t.description.length(),new_length,availableWidth=descriptionWidth;
     // A blank reference gives its column width to the description on this row only.
     if(referenceWidth > 0){
        if(t.reference.equals(""))
           availableWidth = descriptionWidth+referenceWidth;
     } 
     // Tries the whole description first, then one character fewer each pass, and draws the first
     // prefix that fits. If not even one character fits, nothing is drawn; an empty description
     // skips the loop.
     for(int ii=0;ii<length;++ii){
         new_length = length - ii;
         if(fontMetrics.stringWidth(t.description.substring(0,new_length)) <= availableWidth){
    	     g.drawString(t.description.substring(0,new_length),descriptionPosition,lineY+fontAdjust);
    	     break;
         } 
     }  
    // Reference 
     if(referenceWidth > 0){
         // Same cut-to-fit loop for the reference, drawn only when the reference column survived
         // setPositions.
         length = t.reference.length();
         for(int ii=0;ii<length;++ii){
             new_length = length - ii;
             if(fontMetrics.stringWidth(t.reference.substring(0,new_length)) <= referenceWidth){
  	                    g.drawString(t.reference.substring(0,new_length),referencePosition,lineY+fontAdjust);
  	                    break;
             } 
         }         
     }
     // Category 
     if(categoryWidth > 0){
         // Same cut-to-fit loop for the category name, within categoryWidth.
         length = t.category.name.length();
         for(int ii=0;ii<length;++ii){
             new_length = length - ii;
             if(fontMetrics.stringWidth(t.category.name.substring(0,new_length)) <= categoryWidth){
   	             g.drawString(t.category.name.substring(0,new_length),categoryPosition,lineY+fontAdjust); 
   	             break;
             } 
         }         
     }
    // Amount
    String amountText = numberFormat.format(t.amount);    
    // Amounts are right-aligned: the text ends at amountPosition + numberWidth, whatever its
    // width.
    g.drawString(amountText,amountPosition+numberWidth-fontMetrics.stringWidth(amountText),lineY+fontAdjust);
    // Reconciled
    g.drawString(setReconciled(t.reconciled),
         width-reconciledWidth-jp.widthAdjustment,lineY+fontAdjust);
}
 
/**
 * Computes page size and column geometry from the canvas size. Columns run left to right: date,
 * description, reference, category, amount, and the reconciled mark at the right edge.
 */
void setPositions(){

     width = getSize().width;
     height = getSize().height-jp.heightAdjustment;
     // A zero setting means the amount column is sized from a sample six-digit amount in the
     // current font, with or without a grouping comma.
     if(jp.numberWidthInPixels == 0){
	if(jp.isGroupingUsed == 0)
	    numberWidth = fontMetrics.stringWidth("999999.99"); 
	else
	    numberWidth = fontMetrics.stringWidth("999,999.99");
     }else{
    	 numberWidth = jp.numberWidthInPixels;
     }
     dateWidth = fontMetrics.stringWidth("99/99");
     if(jp.dateType > 1)
       dateWidth = fontMetrics.stringWidth("99/99/99");  
     reconciledWidth = fontMetrics.stringWidth("r");
     minDescriptionWidth = fontMetrics.stringWidth("Long Description"); 
     // Two rows are taken by header and footer. For example, height 300 and fontHeight 20 give 13
     // rows.
     numItemsPage = height/fontHeight - 2;     
     spacing = 10;    
     if(width > 500)
        spacing = 20; 
     if(width > 640)
        spacing = 30;  
     // The description takes what is left. For example, width 400, number 60, date 30, reconciled
     // 5, reference 50, category 60, widthAdjustment 2 and spacing 10 give 400-60-30-5-50-60-4-50
     // = 141.
     descriptionWidth = width - numberWidth - dateWidth - reconciledWidth
                        - referenceWidth - categoryWidth -
                        jp.widthAdjustment*2 - spacing*5; 
     // A description narrower than minDescriptionWidth, or a category column already off, folds
     // the category width plus one spacing into the description and sets categoryWidth to 0.
     // buildLine and later layouts then skip that column.
     if(descriptionWidth < minDescriptionWidth || categoryWidth == 0){
      descriptionWidth = descriptionWidth + categoryWidth + spacing;
         categoryWidth = 0;     
     }
     // The reference column is folded in the same way, after the category, so the category is
     // given up first.
     if(descriptionWidth < minDescriptionWidth || referenceWidth == 0){
        descriptionWidth = descriptionWidth + referenceWidth + spacing;
        referenceWidth = 0;  
     }
     // With the numbers above: description at 42, reference at 42+141+10 = 193, category at
     // 193+50+10 = 253, amount at 253+60+10 = 323, ending at 383.
     descriptionPosition = dateWidth + jp.widthAdjustment + spacing;
     referencePosition = descriptionPosition + descriptionWidth + spacing;  
     categoryPosition = referencePosition + referenceWidth;
     if(referenceWidth > 0)categoryPosition += spacing;
     amountPosition = categoryPosition + categoryWidth;
     if(categoryWidth > 0)amountPosition += spacing;    	  
}

/**
 * Moves runningBalance from display position oldPos to newPos by walking the transactions in
 * between. Moving down subtracts the amounts at positions oldPos..newPos-1, and moving up adds
 * back those at newPos..oldPos-1. From balance 100 with a top amount of 30, moving from 0 to 1
 * gives 70.
 */
void adjustRunningTotal(int oldPos,int newPos){

     int ii;
     double amount=0;
     // With the running total switched off the balance is not tracked at all.
     if(jp.runningTotal <= 0)return;
     if(oldPos == newPos)return;
     if(oldPos < newPos){
        for(ii=oldPos;ii<newPos;++ii){
              currentTransaction = account.ti.getTransaction2(account,numItems-1-ii);
              amount -= currentTransaction.amount;
        }
     } else{
             for(ii=newPos;ii<oldPos;++ii){
                 currentTransaction = account.ti.getTransaction2(account,numItems-1-ii);
                 amount += currentTransaction.amount;
             }  
     }
     runningBalance += amount; 
     // Only the header shows the running balance, so only the header is repainted.
     repaint(0,0,width,fontHeight);
}

/**
 * Asks for a date in a dialog with a text field and a ">" button. It returns the parsed date, null
 * on Cancel, or the current date with an error message when the text does not parse.
 */
Date findDate(Date date){
 
     DateChooser chooser;
     DialogManager dm = new DialogManager("Specify date");
     DateFormat basicDf = new SimpleDateFormat("dd/MM/yyyy");
     DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH");
     TextField dateTextField;  
     String dtString;
     GregorianCalendar gc;

     dateTextField = dm.addTextFieldWithButton("Date",basicDf.format(date),">");
     dm.addOKCancelButtons();
     dm.centerShow(); 
     if(dm.checkButtons()){
         try{
              // The hour 02 is appended so the parsed Date falls at 02:00 of that day rather than
              // at midnight.
              dtString = dm.getUserText(dateTextField) + " 02"; 
              date = df.parse(dtString);  
         }catch(ParseException e){
              // A bad entry gives up with today's date rather than asking again.
              timedMessage = new TimedMessage("Date error");
              return new Date();
         }
         // The text is parsed before this check, so ">" with unparseable text takes the error path
         // above. Otherwise a DateChooser opens on today; its date is used only when it returns 1,
         // and the dialog is shown again with that date filled in.
         if(dm.checkButtonText().equals(">")){
            gc = new GregorianCalendar();
            chooser = new DateChooser(fm,gc);
            if(chooser.showDateChooser() == 1)
              gc = chooser.getDate();
            // ask again with the chosen date filled in
            return findDate(gc.getTime());
         } 
         return date; 
     }
     // Cancel in the date dialog.
     return null;
}
 
/**
 * Handles clicks on popup menu items; the item's label is the command passed to processEvent.
 */
public void actionPerformed(ActionEvent event){

     String componentString = event.getSource().toString();
     int ptr = componentString.indexOf("[");
     // The four characters after the first "[" in the source's text must read "menu" before the
     // source is cast to MenuItem.
     String menuFlag = componentString.substring(ptr+1,ptr+5);
     if(menuFlag.equals("menu"))
        processEvent(((MenuItem)event.getSource()).getLabel()); 
}

/**
 * Mouse events only record the pointer position, which displayPopupMenu and movePopup use to place
 * the popup.
 */
public void mouseClicked(MouseEvent event){
          point = event.getPoint();
}

public void mouseEntered(MouseEvent event){
          point = event.getPoint();
}

public void mouseExited(MouseEvent event){
          point = event.getPoint();
}

/**
 * A press on the header pages back, a press on the footer pages forward, and a press on a row
 * selects it. A press on the selected row, or below the last item, opens the options.
 */
public void mousePressed(MouseEvent event){
    
     int oldPos;
     point = event.getPoint();
     int y=point.y;
     // Page back. On the first page the cursor jumps to row 0; otherwise the page moves up by
     // numItemsPage rows with the cursor row kept, stopping at 0 (startPos 5 with 13 rows per page
     // gives 0).
     if(y < fontHeight){// "page back"
        oldPos = startPos + currentPos;
        if(startPos == 0){
            currentPos = 0;
            currentY = fontHeight; 
        } else{// startPos != 0
               startPos -= numItemsPage;
               if(startPos < 0)startPos = 0; 
        }         
        adjustRunningTotal(oldPos,startPos + currentPos);
        repaint();
        return;
     }
     // Page forward by numItemsPage rows with the cursor row kept.
     if(y > height-fontHeight){// "page forward"
        if(numItems == 0)return;
        oldPos = startPos + currentPos;
        startPos += numItemsPage;
        // Past the end, the cursor goes to the last item at the bottom of a full page. For
        // example, 20 items, 13 rows, startPos 0 and currentPos 8: startPos 13 gives 21 > 19, so
        // currentPos 12 and startPos 7.
        if((startPos+currentPos) > numItems-1){// bottom 
           currentPos = Math.min(numItems,numItemsPage) - 1;
           startPos = numItems-1-currentPos; 
           currentY = currentPos * fontHeight + fontHeight;
        }
        adjustRunningTotal(oldPos,startPos + currentPos); 
        repaint();// redraw page, everything      
        return;
     } 
     // Row under the pointer. With fontHeight 20, y = 65 gives (65-20)/20 = row 2.
     int currentPosNew = (y-fontHeight)/fontHeight;
     // A second press on the selected row, or a press on empty rows below the list, opens the
     // Options dialog or the popup menu instead of moving the cursor.
     if(currentPosNew == currentPos || startPos+currentPosNew >= numItems){
             if(jp.optionsDisplay == 1)
                   processEvent("");
             else// pop up menu 
                displayPopupMenu();
        return;
     }//currentPosNew != currentPos
      // The running total moves before currentPos changes, because both positions are computed
      // from the old value.
      adjustRunningTotal(startPos + currentPos,startPos + currentPosNew);
      currentPos = currentPosNew;
      currentY = (currentPos + 1) * fontHeight;
      repaint();
      // With one-click mode on, the menu is opened by the next paint through processOneClick,
      // after the new selection is drawn.
      if(jp.oneClick > 0)oneClickFlag = true;//(selecting)
}//mousePressed()
 
/**
 * Opens the Options dialog or popup at most once per selecting click, then clears the flag.
 */
void processOneClick(){
   if(!oneClickFlag)return;
   oneClickFlag = false;
   if(jp.optionsDisplay == 1)
         processEvent("");
   else// pop up menu 
          displayPopupMenu(); 
}

public void mouseReleased(MouseEvent event){
        point = event.getPoint();
}

/**
 * Builds a fresh popup with the same eleven commands as the Options dialog, attaches it to the
 * canvas and shows it at the last mouse position, lowered or raised by movePopup.
 */
void displayPopupMenu(){               
       MenuItem mi1,mi2,mi3,mi4,mi5,mi6,mi7,mi8,mi9,mi10,mi11;
       // The previous popup is detached before a new one is added, so only one stays attached.
       remove(menu);
       menu = new PopupMenu();
	   mi1 = new MenuItem("New");
	   mi2 = new MenuItem("Edit");
	   mi3 = new MenuItem("Regular");
	   mi4 = new MenuItem("Delete");
	   mi5 = new MenuItem("Reconcile");
       mi6 = new MenuItem("Move");
	   mi7 = new MenuItem("Sort");
	   mi8 = new MenuItem("Go To Date");
	   mi9 = new MenuItem("Show");
	   mi10 = new MenuItem("View Split");
	   mi11 = new MenuItem("Cancel");
	   mi1.addActionListener(this);
	   mi2.addActionListener(this);
	   mi3.addActionListener(this);
	   mi4.addActionListener(this);
	   mi5.addActionListener(this);
       mi6.addActionListener(this);
	   mi7.addActionListener(this);
	   mi8.addActionListener(this);
	   mi9.addActionListener(this);
	   mi10.addActionListener(this);
	   mi11.addActionListener(this);
	   menu.add(mi1);
	   menu.add(mi2);
	   menu.add(mi3);
	   menu.add(mi4);
       menu.add(mi5);
       menu.add(mi6);
	   menu.add(mi7);
	   menu.add(mi8);
	   menu.add(mi9);
	   menu.add(mi10);
       menu.add(mi11);
       add(menu);
       int popupX,popupY;       
       // Without any mouse event yet, for example when opened by the Enter key, the popup appears
       // at the top left corner.
       if(point == null){
          popupX = 0;
          popupY = 0;
          menu.show(this,popupX,popupY); 
       }else{
             popupX = point.x;     
             popupY = point.y + movePopup(10,0);
             menu.show(this,popupX,popupY);
       }
}//displayPopupMenu()

/**
 * Returns a vertical offset that keeps a menu of the given number of lines inside the view, each
 * line taken as 4/3 of a row. With fontHeight 18 and 10 lines the menu is 240 pixels; at y 200 in
 * a 300-pixel view the offset is 300-240-200 = -140, showing it at y 60.
 */
int movePopup(int lines,int adjust){// keep popup menu within screen 
    int checkAmount = lines*fontHeight*4/3;     
    if((adjust+point.y+checkAmount) > height)
         adjust = height - checkAmount - point.y; 
    return adjust; 
}

/**
 * Runs one command by its label against the transaction under the cursor, or against the account
 * for New, Regular, Sort and Go To Date. An empty command first asks for one in the Options
 * dialog.
 */
void processEvent(String command){
        
     Date targetDate;
     int ti,size;    
    
     // The Options dialog offers the same labels as the popup, and the label of the pressed button
     // becomes the command.
     if(command.equals(""))
       {// showCommandDialog
           DialogManager dmCommand = new DialogManager("Options");
           dmCommand.addButton("New");
           dmCommand.addButton("Edit");
           dmCommand.addButton("Regular");
           dmCommand.addButton("Delete");
           dmCommand.addButton("Reconcile");
           dmCommand.addButton("Move");
           dmCommand.addButton("Sort");
           dmCommand.addButton("Go To Date");
           dmCommand.addButton("Show");
           dmCommand.addButton("View Split");
           dmCommand.addButton("Cancel");
           dmCommand.centerShow();
           command = dmCommand.checkButtonText();
           dmCommand.dispose();
       }//showCommandDialog
       
       if(command.equals("Cancel"))return;  

       // Commands that need a selected transaction are refused while the account is empty.
       if(account.ti.size() == 0 
          && !command.equals("New") && !command.equals("Regular")){
                     timedMessage = new TimedMessage("Please enter a transaction");
                     return;
       }
       // New and Regular differ only in whether the entry form is prefilled from a regular
       // transaction chosen through Regular.processRegular.
       if(command.equals("New") || command.equals("Regular")){
           qeFlag = false;// Quick Entry 
           newTransaction = new Transaction();          
           if(command.equals("New"))
              newTransaction = newTransaction.getUserInput(account,null);
           else{ 
            Regular regular = new Regular();// Show regular 
            regular = regular.processRegular(newTransaction);           
            newTransaction = newTransaction.getUserInput(account,regular);   
           }           
           // Null means the entry was cancelled.
           if(newTransaction == null)return;
	   // A transfer needs a mirror transaction in another account, so a single-account setup is
	   // refused.
	   if(newTransaction.category.name.equals("Transfer")){
	       if(as.size() == 1){
	           timedMessage = new TimedMessage("Cannot create transfer - only one account");
	           return;
	       }
	       // Asks for the other account until it differs from this one. A null answer shows a
	       // message and asks again, so the loop ends only when a different account is chosen.
	       while(true){
	             transferTransaction = newTransaction.getTransferTransaction(newTransaction); 
	             if(transferTransaction == null){
	                 timedMessage = new TimedMessage("Please enter an account");
	                 continue;
	             }
	             if(!(transferTransaction.account.name.equals(account.name))){
	                 break;
	             }else{
	                   timedMessage = new TimedMessage("Choose another account");
	             }
	       }
           // The mirror is added to the other account's freshly rebuilt index and saved with its
           // balance, its category balance and a sync record, before the main transaction is
           // stored.
           otherAccount = transferTransaction.account; 
           newTransaction.transferAccount = otherAccount; 
	   otherAccount.ti = new TransactionIndex(otherAccount); 
	   otherAccount.ti.addTransaction(transferTransaction);
	   otherAccount.ti.updateIndexFile(otherAccount);
	   otherAccount.addTransactionToBalance(transferTransaction,true);
	   as.setAccount(otherAccount,false);
	   transferTransaction.category.addTransactionToBalance(transferTransaction,false); 
           cs.setCategory(transferTransaction.category,false);
	   fm.writeSyncRecord(ts.toByteArray(transferTransaction),7);
	   timedMessage = new TimedMessage("Updated " + otherAccount.name);         
	   }// category name is "Transfer"	     
	    // addTransaction returns the index the new transaction got; size-ti-1 below turns it into
	    // its display position for the SplitView.
	    ti = account.ti.addTransaction(newTransaction);
	    account.ti.updateIndexFile(account);
	    account.addTransactionToBalance(newTransaction,true);	    
	    as.setAccount(account,false);
	    // A Split transaction goes to a SplitView in the main frame. Its category balance and sync
	    // record are not written in this branch.
	    if(newTransaction.category.name.equals("Split")){
                fm.hideComponents();
                fm.setTitle("Splits for " + newTransaction.description);
                splitView = new SplitView(newTransaction,
                              account.ti.size()-ti-1,
                               true);
                fm.add("Center", splitView);
                fm.show();
                splitView.requestFocus();
            } else {
                   newTransaction.category = cs.getCategory(newTransaction.category.name);
                   newTransaction.category.addTransactionToBalance(newTransaction,false);
                   cs.setCategory(newTransaction.category,false); 
                   fm.writeSyncRecord(ts.toByteArray(newTransaction),7);
            }
           // Kept in step with account.ti by hand, because numItems is not re-read from the index.
           numItems++;
           // Before the first paint there is no layout to update.
           if(start)
               return;
           // The new transaction can land anywhere in the list, so the running total is rebuilt
           // from the top: current balance, then walked down to the cursor.
           runningBalance = account.current;
           adjustRunningTotal(0,startPos + currentPos);
           repaint();
       }// New or Regular 
       // Edit replaces the transaction under the cursor. Balances are moved by adding the edited
       // copy and subtracting a clone of the original, and a linked transfer in another account is
       // updated or created to match.
       if(command.equals("Edit")){
          // Display position to index: with 10 items, startPos 3 and currentPos 2, position 5 is
          // index 10-3-2-1 = 4.
          ti = account.ti.size() - startPos - currentPos - 1;
          newTransaction = account.ti.getTransaction(account,ti);
          if(newTransaction == null)return;
          // The record length is taken before editing; it is added to jp.reclaimSpace once the
          // record is replaced.
          int transactionLength = ts.calculateTransactionLength(newTransaction);
          newTransaction.account = account;
          // The clone keeps the pre-edit values, used to reverse its balances, sync record and
          // category totals after the edit.
          oldTransaction = new Transaction();
          try{
              oldTransaction = oldTransaction.cloneTransaction(newTransaction);
          }catch(CloneNotSupportedException e){}
          newTransaction = newTransaction.editTransaction(newTransaction); 
          if(newTransaction != null){
	  // A transaction that has just become a transfer gets a new mirror in another account, built
	  // the same way as for New.
	  if(newTransaction.category.name.equals("Transfer")
             && !oldTransaction.category.name.equals("Transfer")){
                if(as.size() == 1){                 
	           timedMessage = new TimedMessage("Cannot create transfer - only one account");
		   return;
	        }
	        while(true){
	              transferTransaction = newTransaction.getTransferTransaction(newTransaction); 
	              if(transferTransaction == null){
	                 timedMessage = new TimedMessage("Please enter an account");
	                 continue;
	              }
	              if(!transferTransaction.account.name.equals(account.name)){
	                  break;
	              }else{ 
		            timedMessage = new TimedMessage("Choose another account");  
	              }
	        }
	        otherAccount = transferTransaction.account;	
	        newTransaction.transferAccount = otherAccount; 
	        // other account set up; previously was not a transfer
	        otherAccount.ti = new TransactionIndex(otherAccount); 
	        otherAccount.ti.addTransaction(transferTransaction);
	        otherAccount.ti.updateIndexFile(otherAccount);
	        otherAccount.addTransactionToBalance(transferTransaction,true);
	        as.setAccount(otherAccount,false);
	        transferTransaction.category.addTransactionToBalance(transferTransaction,false); 
                cs.setCategory(transferTransaction.category,false);
	        fm.writeSyncRecord(ts.toByteArray(transferTransaction),7);
	        timedMessage = new TimedMessage("Updated " + otherAccount.name);	  
           }// Transfer category next
	   // Change in description, amount and/or date   	       
           if(newTransaction.category.name.equals("Transfer")
              && oldTransaction.category.name.equals("Transfer")
                 && oldTransaction.transferAccount != null 
                    && !oldTransaction.transferAccount.name.equals(newTransaction.account.name)
		        && !oldTransaction.transferAccount.name.equals("")){
		        // As the description, amount and date can be changed, must find old transaction
		        otherAccount = oldTransaction.transferAccount; 
	            // The mirror is searched for by the old date, amount and account, since the edit
	            // may have changed all three. The other account's index is rebuilt first so its
	            // size and date table are current.
	            otherAccount.ti = new TransactionIndex(otherAccount); 
                size = otherAccount.ti.size();                
                boolean alreadyFound = false;                                
                // Dates are compared as whole days via dateToDays.
                long days = dateToDays(oldTransaction.transactionDate);
	        	// Scans from the highest index down. The loop stops at the first entry dated
	        	// before the old transaction, so it relies on the index being in date order, and
	        	// it skips entries of other days.
	        	for(int otherTi=size-1;otherTi >= 0;--otherTi)
                {
		             DatePosition datePosition = (DatePosition)otherAccount.ti.ht.get(new Integer(otherTi));
                                 long indexDays = dateToDays(datePosition.date); 
                                 if(days > indexDays)
                                 	break;
                                 if(days != indexDays) 
                                    continue;
		        	transferTransaction = otherAccount.ti.getTransaction(otherAccount,otherTi);
        		        // A mirror must be a Transfer whose account is the old transfer account
        		        // and whose amount is the exact negative; a transfer of 50.00 out matches
        		        // -50.00 in that account.
        		        if(!transferTransaction.category.name.equals("Transfer")
                		     || !oldTransaction.transferAccount.name.equals(transferTransaction.account.name)
				          || oldTransaction.amount != -(transferTransaction.amount)){					  
				          continue;
				}  
                                int transferLength = ts.calculateTransactionLength(transferTransaction);								
          		        // The mirror's old balances and sync record are removed before its
          		        // description, amount and date are changed, then added back with the new
          		        // values.
          		        otherAccount.subtractTransactionFromBalance(transferTransaction,true); 
                	        transferTransaction.category.subtractTransactionFromBalance(transferTransaction,false); 
				fm.writeSyncRecord(ts.toByteArray(transferTransaction),-7);
				transferTransaction.description = newTransaction.description; 
				// The mirror keeps the opposite sign of the edited amount.
				transferTransaction.amount = -newTransaction.amount;
                                transferTransaction.transactionDate = newTransaction.transactionDate;                                
                        	// The record length taken before the change is added to
                        	// jp.reclaimSpace after the replacement.
                        	otherAccount.ti.setTransaction2(transferTransaction,otherTi,0);
                		jp.reclaimSpace += transferLength;
                		otherAccount.ti.updateIndexFile(otherAccount);						
                		otherAccount.addTransactionToBalance(transferTransaction,true);
                		transferTransaction.category.addTransactionToBalance(transferTransaction,false);
				fm.writeSyncRecord(ts.toByteArray(transferTransaction),7);
				as.setAccount(otherAccount,false);
                                cs.setCategory(transferTransaction.category,false);				
                        	alreadyFound = true;  
                                break;
		        }
	        	// Reports whether a matching mirror was found and updated.
	        	if(alreadyFound)
                {
         	      timedMessage = new TimedMessage("Updated " + otherAccount.name); 
		           
		        }  else     
                           timedMessage = new TimedMessage("Did not update " + otherAccount.name);                        
        }
        // Update; a transaction that is no longer a Split keeps no splits
        if(!newTransaction.category.name.equals("Split"))newTransaction.ss = new SplitStore();
        // setTransaction2 returns the new index of the edited transaction, which can differ from
        // ti after a date change; the SplitView below uses it.
        int newPos = account.ti.setTransaction2(newTransaction,ti,0);
	// Adds the old record's length, taken before editing, to jp.reclaimSpace.
	jp.reclaimSpace += transactionLength;
	// Update index file, no resorting
	account.ti.updateIndexFile(account); 
	// The edited copy is added and the original subtracted, so any change of amount, date or
	// reconciled state reaches every account balance.
	account.addTransactionToBalance(newTransaction,true);
	account.subtractTransactionFromBalance(oldTransaction,true);
	as.setAccount(account,false);
	// The original's sync record is written with -7 here; the new one is written with 7 below, or
	// not at all in this branch when it is a Split.
	fm.writeSyncRecord(ts.toByteArray(oldTransaction),-7);
    	// Set old category balance
	if(!oldTransaction.category.name.equals("Split")){
	        // A non-Split original has its amount taken off its category. When it was a Split and
	        // no longer is, each split's amount is taken off its own category instead. When both
	        // are Splits, no category balance changes in this branch.
	        oldTransaction.category = cs.getCategory(oldTransaction.category.name);
        	oldTransaction.category.subtractTransactionFromBalance(oldTransaction,false);
                cs.setCategory(oldTransaction.category,false);
        } else if(!newTransaction.category.name.equals("Split")){
           for(int ix=0;ix<oldTransaction.ss.size();++ix){
                oldSplit = oldTransaction.ss.getSplit(ix);
                oldSplit.category = cs.getCategory(oldSplit.category.name);
                oldSplit.category.subtractSplitFromBalance(oldSplit);
                cs.setCategory(oldSplit.category,false);
           }
        }
        // New split
	if(newTransaction.category.name.equals("Split")){
            // An edited Split goes to a SplitView at its new display position, computed from
            // newPos.
            fm.hideComponents();
            splitView = new SplitView(newTransaction,
                          account.ti.size()-newPos-1,
                           true);
            fm.add("Center", splitView);
            fm.show();
            splitView.requestFocus();

        } else{// New category balance
               newTransaction.category = cs.getCategory(newTransaction.category.name);
               // An unknown category name ends the command here, before the view is refreshed.
               if(newTransaction.category == null)return;
	       newTransaction.category.addTransactionToBalance(newTransaction,false);
               cs.setCategory(newTransaction.category,false);
               fm.writeSyncRecord(ts.toByteArray(newTransaction),7);
       }
       }
       // Rebuilds the running total from the top, as after New.
       runningBalance = account.current;
       adjustRunningTotal(0,startPos + currentPos);
       repaint();        
   }// Edit  
   // Move takes the transaction under the cursor out of this account and adds it to another one
   // that the user chooses. For a transfer, the mirror's transferAccount is pointed at the new
   // account.
   if(command.equals("Move")){   
       ti = account.ti.size() - startPos - currentPos - 1;              
       newTransaction = account.ti.getTransaction(account,ti);
       if(newTransaction == null)return;
       int transactionLength = ts.calculateTransactionLength(newTransaction);    
       newTransaction.account = account;
       Account toAccount = null;
       // Asks again while the choice is this account or, for a transfer, the account already
       // holding the mirror. A null choice cancels the move.
       while(true){
	         Account chosenAccount = newTransaction.getMoveAccount();
                 if(chosenAccount == null)return;
                 if(chosenAccount.name.equals(account.name)){
                    timedMessage  = new TimedMessage("Choose another account"); 
                  }else if(!newTransaction.category.name.equals("Transfer")){
                           toAccount = chosenAccount; 
                           break;

                        } else{
                               if(!chosenAccount.name.equals(newTransaction.transferAccount.name)){
                                   toAccount = chosenAccount;
                                   break;
                               }
                               timedMessage  = new TimedMessage("Account being used for Transfer");
                        }
	}
	// The mirror is found with the same day-by-day scan and match rules as in Edit, using the
	// transaction's current date and amount.
	if(newTransaction.category.name.equals("Transfer")){
	   if(newTransaction.transferAccount != null && !newTransaction.transferAccount.name.equals("")){        
	     	  otherAccount = newTransaction.transferAccount;
		  otherAccount.ti = new TransactionIndex(otherAccount); 
                  size = otherAccount.ti.size();                  
                  long days = dateToDays(newTransaction.transactionDate); 
                  for(int otherTi=size-1;otherTi >= 0;--otherTi){
		                 DatePosition datePosition = (DatePosition)otherAccount.ti.ht.get(new Integer(otherTi));
                         long indexDays = dateToDays(datePosition.date);
                         if(days > indexDays)
	    			     break;
                         if(days != indexDays) 
	    			         continue; 
		                 transferTransaction = otherAccount.ti.getTransaction(otherAccount,otherTi); 
				 if(!transferTransaction.category.name.equals("Transfer")
				    || !newTransaction.transferAccount.name.equals(transferTransaction.account.name)		
		    		      || newTransaction.amount != -(transferTransaction.amount)){
		    		     continue;
			         }
                                 int transferLength = ts.calculateTransactionLength(transferTransaction); 
				 fm.writeSyncRecord(ts.toByteArray(transferTransaction),-7);				 
			         // Only the mirror's link changes, so its balances are left alone; its sync
			         // record is rewritten around the change.
			         transferTransaction.transferAccount = toAccount; 
								  		 
                                 otherAccount.ti.setTransaction2(transferTransaction,otherTi,0);
                                 jp.reclaimSpace += transferLength;
                                 otherAccount.ti.updateIndexFile(otherAccount);  
								   
				 fm.writeSyncRecord(ts.toByteArray(transferTransaction),7); 
			         as.setAccount(otherAccount,false);
				 break;      
	          } // for 	
           }
        }// category name is "Transfer"
       // The transaction leaves this account's balance and index, then is added to toAccount,
       // the account chosen above. Category balances are not changed.
       account.subtractTransactionFromBalance(newTransaction,true);
       // The transaction's balance is removed from this account before it is deleted from the
       // index.
       as.setAccount(account,false); 
       account.ti.deleteTransaction(ti);
       jp.reclaimSpace += transactionLength;
       // Modified, no resorting
       account.ti.updateIndexFile(account);
       fm.writeSyncRecord(ts.toByteArray(newTransaction),-7); 
       numItems--;
       // Keeps the cursor on a real row after the last item is removed. For example, with 5 items
       // left, startPos 3 and currentPos 2, position 5 > 4, so the cursor moves up to row 1.
       if(numItems > 0 && startPos+currentPos > numItems-1){
             if(currentPos > 0){currentY -= fontHeight; currentPos--;}
             else startPos--; 
       }  
       // The running total is rebuilt from the top over the shortened list.
       runningBalance = account.current;
       adjustRunningTotal(0,startPos + currentPos);
       // The same Transaction object is moved to toAccount's rebuilt index and added to that
       // account's balance.
       newTransaction.account = toAccount;
       toAccount.ti = new TransactionIndex(toAccount);
       toAccount.ti.addTransaction(newTransaction);
       toAccount.ti.updateIndexFile(toAccount);
       toAccount.addTransactionToBalance(newTransaction,true);
       as.setAccount(toAccount,false);       
       fm.writeSyncRecord(ts.toByteArray(newTransaction),7); 
	   timedMessage = new TimedMessage("Moved to " + toAccount.name);  
           repaint();
   } //Move               
   // Show displays the selected transaction. When showTransaction returns true, a standing order
   // prefilled from it is offered for editing and saved.
   if(command.equals("Show")){
         ti = account.ti.size() - startPos - currentPos - 1; 
         currentTransaction = account.ti.getTransaction(account,ti);                
         if(currentTransaction == null)return; 
         currentTransaction.account = account;
         if(!currentTransaction.showTransaction(currentTransaction,true))return;//true=standingOrder        
         // Start, processing and end dates all begin as the transaction's date; the reference is
         // copied only when present.
         StandingOrder standingOrder2 = new StandingOrder(); 
         standingOrder2.name = currentTransaction.description;
         standingOrder2.amount = currentTransaction.amount;
         standingOrder2.category = new Category();       
         standingOrder2.category.name = currentTransaction.category.name;
         standingOrder2.account = new Account();
         standingOrder2.account.name = currentTransaction.account.name;
         if(!(currentTransaction.reference.equals("")))
             standingOrder2.reference = currentTransaction.reference;
         standingOrder2.startDate = currentTransaction.transactionDate;
         standingOrder2.processingDate = currentTransaction.transactionDate;
         standingOrder2.endDate = currentTransaction.transactionDate; 
       
         standingOrder2 = standingOrder2.editStandingOrder(standingOrder2);
         if(standingOrder2 == null)return;
         // A standing order with the Split category is refused.
         if(standingOrder2.category.name.equals("Split")){
           timedMessage = new TimedMessage("Cannot use Split category");
           return;
         }
         // Standing orders are keyed by name in sos.ht, so a duplicate name is refused.
         boolean nameExists = sos.ht.containsKey(standingOrder2.name);
         if(nameExists){// key found
             timedMessage = new TimedMessage("Standing Order " + standingOrder2.name + " already exists");               
             return;
         }
         // Standing Order, category name "Transfer" 
         if(standingOrder2.category.name.equals("Transfer")){
           // A Transfer standing order needs a counterpart order on another account with a unique
           // name, chosen in the same loop style as transfer transactions.
           if(as.size() == 1){
              timedMessage = new TimedMessage("Cannot create transfer - only one account");
              return;
           }
           while(true){
                 StandingOrder transferOrder = standingOrder2.getTransferStandingOrder(standingOrder2); 
                 if(transferOrder == null){
                    timedMessage = new TimedMessage("Please enter an account"); 
                    continue;
                 }
                 if(!(transferOrder.account.name.equals(standingOrder2.account.name))){
                     nameExists = sos.ht.containsKey(transferOrder.name);
                     if(nameExists){// key found
                       timedMessage = new TimedMessage("Standing Order " + transferOrder.name + " already exists");
                       return;
                     }//Standing Order "Transfer"     
                     // The counterpart is stored and synced before the main order. fm.sov is the
                     // standing order view when one is open, and its item count is bumped to
                     // match.
                     sos.addStandingOrder2(transferOrder);
                     fm.writeSyncRecord(sos.toByteArray(transferOrder),6);
                     if(fm.sov != null)fm.sov.numItems++;
                     break; 
                 } else{
                        timedMessage = new TimedMessage("Choose another account");
                 }
           }
        } //category.name is "Transfer"
        // The main standing order is stored, synced and counted in the open standing order view.
        sos.addStandingOrder2(standingOrder2);            
        fm.writeSyncRecord(sos.toByteArray(standingOrder2),6);
        timedMessage = new TimedMessage("Standing Order " + standingOrder2.name + " added");
        if(fm.sov != null)fm.sov.numItems++;
   }//  Show
   // Delete asks for confirmation, then removes the selected transaction with its account balance,
   // category or split balances and any matching transfer mirror.
   if(command.equals("Delete")){ 
      // Confirm with user
        DialogManager dmDelete = new DialogManager("Delete");
        dmDelete.addText2("Are you sure?");
        dmDelete.addOKCancelButtons();
        dmDelete.centerShow();
        if(dmDelete.checkButtonText().equals("Cancel")){
           dmDelete.dispose();
           return;   
        }    
        dmDelete.dispose();
        // Same display-position-to-index mapping as Edit.
        ti = account.ti.size() - startPos - currentPos - 1;
        oldTransaction = account.ti.getTransaction(account,ti);
        if(oldTransaction == null)return;
        // The length is taken from currentTransaction, which showPage left on the selected row.
        int transactionLength = ts.calculateTransactionLength(currentTransaction); 
        // The account balance is reduced first, before the mirror search and category updates.
        account.subtractTransactionFromBalance(oldTransaction,true); 
        as.setAccount(account,false);
        // A transfer's mirror is found with the same day-by-day scan as Edit and deleted from the
        // other account together with its balances and sync record.
        if(oldTransaction.category.name.equals("Transfer")
	     && oldTransaction.transferAccount != null 
		 && !oldTransaction.transferAccount.name.equals(oldTransaction.account.name)
                    && !oldTransaction.transferAccount.name.equals("")){	     
            otherAccount = oldTransaction.transferAccount;
	        otherAccount.ti = new TransactionIndex(otherAccount); 
            size = otherAccount.ti.size();             
         	boolean alreadyFound = false;
            long days = dateToDays(oldTransaction.transactionDate);
	    	for(int otherTi=size-1;otherTi >= 0;--otherTi){
		             DatePosition datePosition = (DatePosition)otherAccount.ti.ht.get(new Integer(otherTi));
                             long indexDays = dateToDays(datePosition.date); 
                             if(days > indexDays)
                                 break;
                             if(days != indexDays) 
                                continue;
	    		     transferTransaction =  otherAccount.ti.getTransaction(otherAccount,otherTi); 
			     if(!transferTransaction.category.name.equals("Transfer")
			        || !oldTransaction.transferAccount.name.equals(transferTransaction.account.name)
			          ||  oldTransaction.amount != -(transferTransaction.amount)){
			  	 continue;
		          }
                          int transferLength = ts.calculateTransactionLength(transferTransaction);
		          otherAccount.subtractTransactionFromBalance(transferTransaction,true);
		          transferTransaction.category.subtractTransactionFromBalance(transferTransaction,false);
		          as.setAccount(otherAccount,false); 
		          cs.setCategory(transferTransaction.category,false);
		          otherAccount.ti.deleteTransaction(otherTi);
                          jp.reclaimSpace += transferLength;
		          otherAccount.ti.updateIndexFile(otherAccount);
		          fm.writeSyncRecord(ts.toByteArray(transferTransaction),-7); 
			  alreadyFound = true; 
                          break;
                                
            }// for
             // Reports whether a mirror was found and removed.
             if(alreadyFound)
             { 
              timedMessage = new TimedMessage("Updated " + otherAccount.name); 
              
		    } else  
                timedMessage = new TimedMessage("Did not update " + otherAccount.name); 
        } // oldTransaction category name is equal to "Transfer"
        // A Split transaction's amount is spread over its splits, so each split's category is
        // reduced. Any other transaction reduces its single category.
        if(oldTransaction.category.name.equals("Split")){
           for(int ix=0;ix<oldTransaction.ss.size();++ix){
                oldSplit = oldTransaction.ss.getSplit(ix);
                oldSplit.category = cs.getCategory(oldSplit.category.name);
                if(oldSplit.category == null)return;
                oldSplit.category.subtractSplitFromBalance(oldSplit);
                cs.setCategory(oldSplit.category,false);
           }   
	} else{
              oldTransaction.category = cs.getCategory(oldTransaction.category.name);
              if(oldTransaction.category == null)return;
              oldTransaction.category.subtractTransactionFromBalance(oldTransaction,false); 
              cs.setCategory(oldTransaction.category,false);      
       } // update category balance 
       // The transaction leaves the index, its length is added to jp.reclaimSpace and its sync
       // record is written with -7.
       account.ti.deleteTransaction(ti);
       jp.reclaimSpace += transactionLength;
       // Update index file, no resorting
       account.ti.updateIndexFile(account);
       fm.writeSyncRecord(ts.toByteArray(oldTransaction),-7); 
       numItems--;
       // Same cursor clamp as Move, after the last item disappears.
       if(numItems > 0 && startPos+currentPos > numItems-1){
             if(currentPos > 0){currentY -= fontHeight; currentPos--;}
             else startPos--; 
       } 
       // The running total is rebuilt from the top over the shortened list.
       runningBalance = account.current;
       adjustRunningTotal(0,startPos + currentPos);
       repaint();
    }// Delete 
    // Reconcile flips the reconciled mark of the selected transaction and moves its effect on
    // account and category balances by subtracting the clone and adding the flipped copy.
    if(command.equals("Reconcile")){
        ti = account.ti.size() - startPos - currentPos - 1;
        currentTransaction = account.ti.getTransaction(account,ti);
        if(currentTransaction == null)
        {
             untimedMessage.removeMessage();
             return;
        }         
        oldTransaction = new Transaction();
        try{ 
              oldTransaction = oldTransaction.cloneTransaction(currentTransaction);
        }catch(CloneNotSupportedException e){}
        if(currentTransaction.reconciled == false)
           currentTransaction.reconciled = true;
        else 
             currentTransaction.reconciled = false;
        // setTransaction stores the change at the same index.
        account.ti.setTransaction(currentTransaction,ti);        
        account.subtractTransactionFromBalance(oldTransaction,true);
        account.addTransactionToBalance(currentTransaction,true);
        as.setAccount(account,false);
        currentTransaction.category.subtractTransactionFromBalance(oldTransaction,false);
        currentTransaction.category.addTransactionToBalance(currentTransaction,false); 
        cs.setCategory(currentTransaction.category,false);
        // The old record is written with -7 and the new one with 7, as when any transaction is
        // replaced.
        fm.writeSyncRecord(ts.toByteArray(oldTransaction),-7);                        
	    fm.writeSyncRecord(ts.toByteArray(currentTransaction),7); 
	    // Only the reconciled cell of the cursor row and the footer change, so only they are
	    // repainted.
	    repaint(width-reconciledWidth-jp.widthAdjustment,fontHeight * currentPos + fontHeight,
                     reconciledWidth,fontHeight); // row      
            repaint(0,height-fontHeight,width,fontHeight); // footer 
    }//if Reconcile
    // Sort re-sorts the index and shows the top of the list again.
    if(command.equals("Sort")){
        untimedMessage = new UntimedMessage("Sorting...");                
        account.ti.sortTransactions(account);        
        untimedMessage.removeMessage();
        // After sorting, the view returns to the top, the newest transaction with the current balance.
        startPos = 0; currentPos = 0; currentY = fontHeight;
        // At position 0 the running balance is the current balance.
        runningBalance = account.current;
        repaint();
    } // "Sort"
    // Go To Date puts on the top row the newest transaction dated on or before a chosen day.
    if(command.equals("Go To Date")){
        int oldPos = startPos + currentPos;                         
        targetDate = findDate(new Date());
        if(targetDate == null)return;
        int toTi = -1;
        long days = dateToDays(targetDate);        
	// Scans from the highest index down for the first entry whose day is on or before the target
	// day; this relies on the index being in date order.
	for(ti=account.ti.size()-1;ti >= 0;--ti){
               DatePosition datePosition = (DatePosition)account.ti.ht.get(new Integer(ti));
               long indexDays = dateToDays(datePosition.date); 
   		   if(days >= indexDays){
	          toTi = ti; 
	          break;
	       }	    
        }
        // No transaction is on or before the target, so every entry is later and the view stays
        // put.
        if(toTi == -1){
          timedMessage = new TimedMessage("Try a later date");
        } else {
               // Index to display position: with 10 items and toTi 6, startPos 3 puts that
               // transaction on row 0.
               startPos = account.ti.size() - 1 - toTi;
               currentPos = 0;  currentY = fontHeight;
               adjustRunningTotal(oldPos,startPos + currentPos);
        }
        repaint(); 
    }// "Go To Date"
    // View Split opens the split lines of the selected transaction in a SplitView; other
    // categories are refused.
    if(command.equals("View Split")){
      ti = account.ti.size() - startPos - currentPos - 1;
      currentTransaction = account.ti.getTransaction(account,ti);
      if(currentTransaction == null)return;
      if(!currentTransaction.category.name.equals("Split")){
          timedMessage = new TimedMessage("This is not a split transaction"); 
          return;
       }
       fm.hideComponents();
       // Passes ti, the index in account.ti, together with false as the third argument.
       splitView = new SplitView(currentTransaction,ti,false);
       fm.add("Center", splitView);
       fm.show();
       splitView.requestFocus();
    }// View Split 

}// processEvent()
 
/**
 * Left and Page Up page back and Right and Page Down page forward, like clicks on the header and
 * footer. Home and End jump to the ends of the list, Up and Down move one row, and Enter opens the
 * options. The letters n, e, d, r, g, s and v run New, Edit, Delete, Reconcile, Go To Date, Show
 * and View Split.
 */
public void keyPressed(KeyEvent event){
     
     int oldPos;
     if(event.getKeyCode() == KeyEvent.VK_LEFT ||
           event.getKeyCode() == KeyEvent.VK_PAGE_UP){
    	// Same page-back rules as a press on the header.
    	oldPos = startPos + currentPos;
        if(startPos == 0){
          currentPos = 0;
          currentY = fontHeight;     
        } else{// startPos != 0
              startPos -= numItemsPage;
              if(startPos < 0)startPos = 0;
        }
        adjustRunningTotal(oldPos,startPos + currentPos);
        repaint();
        return;
         
     }else if(event.getKeyCode() == KeyEvent.VK_RIGHT ||
                 event.getKeyCode() == KeyEvent.VK_PAGE_DOWN){
                 // Same page-forward rules as a press on the footer, including placing the cursor
                 // on the last item at the bottom of a full page.
                 if(numItems == 0)return;
                 oldPos = startPos + currentPos;
                 startPos += numItemsPage;
                 if(startPos+currentPos > numItems-1){// bottom
                   currentPos = Math.min(numItems,numItemsPage) - 1;
                   startPos = numItems-1-currentPos;
                   currentY = currentPos * fontHeight + fontHeight;
                 }
                 adjustRunningTotal(oldPos,startPos + currentPos);
                 repaint();
                 return;                   
     } else if(event.getKeyCode() == KeyEvent.VK_HOME){
     	        // Home shows the newest transaction on row 0, where the running balance equals the
     	        // current balance.
     	        startPos = 0;
                currentPos = 0;
                currentY = fontHeight;
                runningBalance = account.current;
                repaint();//entire screen redrawn
                return;
     } else if(event.getKeyCode() == KeyEvent.VK_END){
                // End puts the cursor on the oldest transaction at the bottom of the last page.
                if(numItems == 0)return;
                currentPos =  Math.min(numItems,numItemsPage) - 1;// bottom
                startPos = numItems-1-currentPos;
                currentY = currentPos * fontHeight + fontHeight;
                currentTransaction = account.ti.getTransaction2(account,0);
                // The balance after the oldest transaction (index 0) is the opening balance plus
                // its amount; for example, open 500 and amount -20 give 480.
                runningBalance = account.open + currentTransaction.amount;
           	    repaint();
          	    return;               
     } else if(event.getKeyCode() == KeyEvent.VK_ENTER
                 || (event.getKeyCode() == 63562 && jp.machineType.equals("UIQ3"))){// Enter, or menu key on UIQ3
     	        // With a UIQ3 machine type, key code 63562 acts like Enter. Nothing opens while
     	        // the list is empty.
     	        if(numItems == 0)
                     return;
         	if(jp.optionsDisplay == 1)
                   processEvent("");
                else// pop up menu 
                   displayPopupMenu();
                return;               
     } else if(event.getKeyCode() == KeyEvent.VK_UP){
                // Up and Down move one row and scroll at the page edges.
                drawUp();
                return;
     } else if(event.getKeyCode() == KeyEvent.VK_DOWN){               
                drawDown();
                return;                 
     } else if(event.getKeyChar() == 'n'){processEvent("New"); return;    
	 } else if(event.getKeyChar() == 'e'){processEvent("Edit"); return;   
         } else if(event.getKeyChar() == 'd'){processEvent("Delete"); return;
	 } else if(event.getKeyChar() == 'r'){processEvent("Reconcile"); return;  
	 } else if(event.getKeyChar() == 'g'){processEvent("Go To Date"); return;        
	 } else if(event.getKeyChar() == 's'){processEvent("Show"); return; 
         } else if(event.getKeyChar() == 'v'){processEvent("View Split"); return;
        }else{ 
               return;
        }
} 

/**
 * Only keyPressed reacts to keys.
 */
public void keyReleased(KeyEvent arg0) {
}

public void keyTyped(KeyEvent arg0) {
}

}
