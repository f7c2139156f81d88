/*
 * Shows the transactions that match a search, with their total, in a scrollable canvas, and lets
 * the user open the selected one or leave the view. The constructor takes a given Find or builds
 * one through a chain of dialogs: first a date range, then the search type and account, then
 * values for that type. displayFindResults then reads the whole transaction file once, in order,
 * and fills ht with date-ordered DatePosition entries whose positions are offsets later handed to
 * raf.seek. Painting reads each visible row back from raf through getFoundResult, newest first.
 * startPos, currentPos and currentY hold the scroll and cursor state, which the key, mouse and
 * paint handlers all share. setPositions must run before any row is drawn, and paint runs it on
 * its first call.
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
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

class FindView extends Canvas implements ActionListener,MouseListener,KeyListener {
    /**
     * raf is only used for single-record reads after a seek in getFoundResult, while af is
     * streamed once from start to end in displayFindResults; both are taken from the shared
     * transaction store.
     */
    RandomAccessFile raf;
    File af;
    DataInputStream dis;
    Transaction t;
    int numItems;
    int numItemsPage;
    /**
     * startPos counts rows scrolled past, counting from the newest match; currentPos is the
     * cursor's row within the page, and currentY is that row's top edge in pixels, which the page
     * moves reset to (currentPos+1)*fontHeight.
     */
    int startPos;
    int currentPos;
    Date date1;
    Date date2;
    /**
     * exactAmount also serves as the temporary when getUserInput swaps a reversed amount range.
     */
    double exactAmount,minAmount,maxAmount;
    double totalValue;
    boolean categoryFlag;
    boolean start,oneClickFlag;
    int width,height;
    int currentX,currentY,oldX,oldY;
    Font font;
    FontMetrics fm;
    Find find1;
    UntimedMessage um;
    TextField text,description,reference,amount,amount2;
    NumberFormat nf;
    int fontHeight,fontAdjust,fontWidth;
    /**
     * lastPos and nextSplit let repeated getFoundResult calls for the same record position walk
     * forward through its matching splits instead of returning the first one each time.
     */
    int lastPos=-1,nextSplit=0;
    /**
     * ht maps Integer keys 0..size-1 to DatePosition entries in ascending date order, so key
     * size-1 is the newest match and every key below it is filled.
     */
    Hashtable ht;
    int dateWidth,numberWidth,reconciledWidth;
    int descriptionWidth,descriptionPosition,amountPosition,spacing;
    int referenceWidth,referencePosition;
    int categoryWidth,categoryPosition;
    TransactionIndex ti;
    Calendar calendar;
    Point point;
    PopupMenu popup;
    String string;
    SimpleDateFormat sdf;
    TimedMessage tm;

    FindView(Find find1) {
        start=true;
        this.find1=find1;
        oneClickFlag=false;
        referenceWidth=Jabp.jp.referenceWidthInPixels;
        categoryWidth=Jabp.jp.categoryWidthInPixels;
        calendar=Calendar.getInstance();    
        font=new Font("Dialog",Jabp.jp.fontWeight,Jabp.jp.fontSize);
        setFont(font);
        fm=getFontMetrics(font);
        // fontHeight is the pitch of every row, including the header and footer bands; fontAdjust
        // is the baseline offset of text within a row.
        fontHeight=fm.getHeight()+Jabp.jp.fontSpace;    
        fontAdjust=Jabp.jp.fontSize+(Jabp.jp.fontSpace/2)+Jabp.jp.fontAdjustment;
        // The width fits the shortest date pattern; date types above 1 add the year, so the wider
        // sample is measured.
        dateWidth=fm.stringWidth("99/99");
		if (Jabp.jp.dateType>1) dateWidth=fm.stringWidth("99/99/99");
		reconciledWidth=fm.stringWidth(" r");
        currentX=0;
        currentY=fontHeight;
        currentPos=0;
        startPos=0;
	    if (Jabp.jp.dateType==0) sdf=new SimpleDateFormat("dd/MM");
	    if (Jabp.jp.dateType==1) sdf=new SimpleDateFormat("MM/dd");
	    if (Jabp.jp.dateType==2) sdf=new SimpleDateFormat("dd/MM/yy");
	    if (Jabp.jp.dateType==3) sdf=new SimpleDateFormat("MM/dd/yy");
        nf=NumberFormat.getInstance();
        nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(2);
		if (Jabp.jp.isGroupingUsed==0) nf.setGroupingUsed(false); else nf.setGroupingUsed(true);
        addMouseListener(this);
        addKeyListener(this);
        raf=Jabp.ts.raf;
        af=Jabp.ts.af;
        categoryFlag=false;
        // A null Find means no criteria were supplied, so the user is prompted. A given Find marks
        // the view as opened from the category view, and Close returns there.
        if (this.find1==null) this.find1=getUserInput();
        else categoryFlag=true;
        // If the prompts were cancelled, ht is left empty, numItems stays 0 and the frame switches
        // back to the account view.
        if (this.find1==null) { ht=new Hashtable(); Jabp.fm.setAccountView(); }
        else {
            // ti is only used to decode records from raf; displayFindResults must fill ht before
            // numItems is taken from its size.
            ti=new TransactionIndex(new Account());
            displayFindResults();
            numItems=ht.size();
        }
    }

    public void paint(Graphics g) {
        g.setFont(font);
        // Sizes and column positions are measured only on the first paint; a later resize does not
        // re-run setPositions.
        if (start) { start=false; setPositions(); }
        showHeader(g);
        showPage(g);
        showFooter(g);
        // Runs after the rows are drawn, so a one-click selection shows its options only once the
        // new cursor row has been painted.
        processOneClick();
    }

    void showPage(Graphics g) {
        g.setColor(new Color(Jabp.jp.colorBackground));
        // Clears only the body between the header band and the footer band; those bands are filled
        // by their own methods.
        g.fillRect(0,fontHeight,width,height-(fontHeight*2));
        g.setColor(new Color(0));
        if (numItems==0) { g.drawString("No Find Results to Display",Jabp.jp.widthAdjustment,fontHeight+fontAdjust); return; }
        for (int i=0; i<numItemsPage; i++) {
            // Stops early on a short final page, where fewer matches remain than numItemsPage.
            if (i+startPos>(numItems-1)) break;
            if (i==currentPos) {
                g.setColor(new Color(Jabp.jp.colorCursor));
                g.fillRect(0,(fontHeight*i)+fontHeight,width,fontHeight);
                g.setColor(new Color(0));
            }
            // Row i shows key (numItems-1)-i-startPos, so the newest match comes first; with 30
            // matches and startPos 13, row 0 shows key 16.
            t=getFoundResult(((DatePosition)ht.get(new Integer((numItems-1)-i-startPos))).position);
            buildLine(g,t,(fontHeight*i)+fontHeight);
        }
        // Leaves t holding the cursor row's transaction; processEvent's Show uses it as the
        // receiver of showTransaction.
        t=getFoundResult(((DatePosition)ht.get(new Integer((numItems-1-startPos)-currentPos))).position);
    }

    void showHeader(Graphics g) {
        g.setColor(new Color(Jabp.jp.colorHeading));
        g.fillRect(0,0,width,fontHeight);
        g.setColor(new Color(0));
        g.drawString(""+ht.size()+" matching transactions",Jabp.jp.widthAdjustment,fontAdjust);
    }

    void showFooter(Graphics g) {
        g.setColor(new Color(Jabp.jp.colorHeading));
        g.fillRect(0,height-fontHeight,width,fontHeight);
        g.setColor(new Color(0));
        g.drawString("Total",Jabp.jp.widthAdjustment,height-fontHeight+fontAdjust);
        String s=nf.format(totalValue);
        // Right-aligns the total to the same edge as each row's amount, at
        // amountPosition+numberWidth.
        g.drawString(s,amountPosition+numberWidth-fm.stringWidth(s),height-fontHeight+fontAdjust);
    }

    void drawUp() {
        // Does nothing on the first match overall. On the top row of the page it scrolls back one
        // and keeps the cursor on row 0 with a full repaint. Otherwise it repaints just the two
        // rows that hold the old and new cursor.
        if (startPos+currentPos>0) {
            oldY=currentY;
            currentY-=fontHeight;
            currentPos--;
            if (currentY<fontHeight) {
                currentY=fontHeight;
                startPos--;
                if (startPos<0) startPos=0;
                currentPos++;
                repaint();
            } else repaint(0,(fontHeight*currentPos)+fontHeight,width,fontHeight*2);
        }
    }

    void drawDown() {
        if ((startPos+currentPos)<numItems-1) {
            oldY=currentY;
            currentY+=fontHeight;
            currentPos++;
            // The cursor may not move onto the footer row. With height 300 and fontHeight 20,
            // moving to currentY 280 gives 320>300, so the page scrolls by one row and the cursor
            // stays where it was.
            if (currentY+(fontHeight*2)>height) {
                currentY-=fontHeight;
                startPos++;
                currentPos--;
                // Clamps startPos so the cursor row still maps to an existing match.
                if (startPos>(numItems-1)) startPos=(numItems-1)-currentPos;
                repaint();
            } else repaint(0,fontHeight*(currentPos-1)+fontHeight,width,fontHeight*2);
        }
    }

    /**
     * The returned text fills the narrow column at the right edge, sized from " r" in the
     * constructor.
     */
    String setReconciled(boolean b) {
        if (b) return " r";
        return "";
    }

    void buildLine(Graphics g,Transaction t,int y) {
        String s,s1;
        s=sdf.format(t.transactionDate);
        g.drawString(s,Jabp.jp.widthAdjustment,y+fontAdjust);
        s=t.description;
        // Tries ever shorter prefixes, from the full text down to one character, and draws the
        // first that fits the column. An empty text, or one whose first character is already too
        // wide, draws nothing.
        int l=s.length();
        for (int i=0; i<l; i++) {
            int j=l-i;
            s1=s.substring(0,j);
		    if (fm.stringWidth(s1)<=descriptionWidth) {
		        g.drawString(s.substring(0,j),descriptionPosition,y+fontAdjust);
			    break;
		    }
		}
        // The reference and category columns are drawn only when their configured pixel width is
        // above zero.
        if (referenceWidth>0) {
            s=t.reference;
            l=s.length();
            for (int i=0; i<l; i++) {
                int j=l-i;
                s1=s.substring(0,j);
    		    if (fm.stringWidth(s1)<=referenceWidth) {
    		        g.drawString(s.substring(0,j),referencePosition,y+fontAdjust);
    			    break;
    		    }
    		}
    	}
		if (categoryWidth>0) {
		    s=t.category.name;
		    l=s.length();
		    for (int i=0; i<l; i++) {
		        int j=l-i;
		        s1=s.substring(0,j);
			    if (fm.stringWidth(s1)<=categoryWidth) {
			        g.drawString(s.substring(0,j),categoryPosition,y+fontAdjust);
    				break;
		        }
            }
        }
        // The amount is right-aligned within the numberWidth column, so the decimal points line
        // up.
        s=nf.format(t.amount);
        g.drawString(s,amountPosition+numberWidth-fm.stringWidth(s),y+fontAdjust);
        s=setReconciled(t.reconciled);
        // The reconciled mark is anchored to the right edge of the canvas, not to the column
        // chain.
        g.drawString(s,width-reconciledWidth-Jabp.jp.widthAdjustment,y+fontAdjust);
    }

    void setPositions() {
        width=getSize().width;
        height=getSize().height-Jabp.jp.heightAdjustment;
        // Rows left after the header and footer: height 300 with fontHeight 20 gives 15-2=13 rows
        // per page.
        numItemsPage=(height/fontHeight)-2;
        spacing=10;
        // Canvases wider than 500 pixels get 20 pixels between columns instead of 10.
        if (width>500) spacing=20;
		if (Jabp.jp.numberWidthInPixels==0) {
			if (Jabp.jp.isGroupingUsed==0) numberWidth=fm.stringWidth("999999.99");
			else numberWidth=fm.stringWidth("999,999.99");
		} else numberWidth=Jabp.jp.numberWidthInPixels;
        // Description takes whatever width the fixed columns leave. With width 400, numberWidth
        // 60, dateWidth 30, reconciledWidth 10, no reference or category, widthAdjustment 2 and
        // spacing 10, that is 400-60-30-10-4-30=266 pixels.
        descriptionWidth=width-numberWidth-dateWidth-reconciledWidth-referenceWidth-categoryWidth-(Jabp.jp.widthAdjustment*2)-(spacing*3);
        if (referenceWidth>0) descriptionWidth-=spacing;
        amountPosition=categoryPosition+categoryWidth;
		if (categoryWidth>0) descriptionWidth-=spacing;
        // The columns chain left to right, each starting after the previous one plus spacing:
        // date, description, reference, category, amount.
        descriptionPosition=dateWidth+Jabp.jp.widthAdjustment+spacing;
        referencePosition=descriptionPosition+descriptionWidth+spacing;
        categoryPosition=referencePosition+referenceWidth;
        if (referenceWidth>0) categoryPosition+=spacing;
        amountPosition=categoryPosition+categoryWidth;
		if (categoryWidth>0) amountPosition+=spacing;
    }

    boolean getUserDates(Date indate1,Date indate2) {
        // A null first date means first use, so both fields default to today.
        if (indate1==null) { indate1=new Date(); indate2=new Date(); }
        date1=indate1;
        date2=indate2;
    	DialogManager dm=new DialogManager("Find between dates");
        DateFormat dateFormat1=new SimpleDateFormat("dd/MM/yyyy");
        DateFormat dateFormat2=new SimpleDateFormat("dd/MM/yyyy HH");
        // The "1>" and "2>" buttons open a calendar picker for the matching field instead of
        // confirming the dialog.
        TextField tf1=dm.addTextFieldWithButton("From date",dateFormat1.format(date1),"1>");
        TextField tf2=dm.addTextFieldWithButton("To date",dateFormat1.format(date2),"2>");
        dm.addOKCancelButtons();
        dm.centerShow();
        if (dm.checkButtons()) {
            // The picker starts at today, and if it is not confirmed the date becomes today
            // anyway. The dialog is then shown again, recursively, with the updated pair, and that
            // call's result is returned.
            if (dm.checkButtonText().equals("1>")) {
                GregorianCalendar gc=new GregorianCalendar();
                DateChooser dc=new DateChooser(Jabp.fm,gc);
                if (dc.showDateChooser()==1) gc=dc.getDate();
                date1=gc.getTime();
                return getUserDates(date1,date2);
            }
            if (dm.checkButtonText().equals("2>")) {
                GregorianCalendar gc=new GregorianCalendar();
                DateChooser dc=new DateChooser(Jabp.fm,gc);
                if (dc.showDateChooser()==1) gc=dc.getDate();
                date2=gc.getTime();
                return getUserDates(date1,date2);
            }
            // The typed day is parsed with hour 02 appended, so each bound lands at 02:00 on that
            // day. Unparseable text sets both bounds to now.
            try {
                date1=dateFormat2.parse(dm.getUserText(tf1)+" 02");
                date2=dateFormat2.parse(dm.getUserText(tf2)+" 02");
            } catch (ParseException e) { date1=new Date(); date2=new Date(); }
            dm.dispose();
        } else { dm.dispose(); return false; }
        return true;
    }

    Find getUserInput() {
        // A cancelled date dialog cancels the whole search.
        if (!getUserDates(null,null)) return null;
        exactAmount=0;
    	DialogManager dm=new DialogManager("Find options");
    	Choice choice=dm.addChoice("Find type");
    	dm.addChoiceItem(choice,"Category");
    	dm.addChoiceItem(choice,"Description");
    	dm.addChoiceItem(choice,"Reference");
    	dm.addChoiceItem(choice,"Unreconciled");
    	dm.addChoiceItem(choice,"Amount (Exact)");
    	dm.addChoiceItem(choice,"Amount (Range)");
    	Choice choice1=dm.addChoice("Account filter");
    	dm.addChoiceItem(choice1,"All accounts");
    	Vector v=new Vector();
        // Account names come from the account store's keys, sorted before listing, after the "All
        // accounts" entry.
        Enumeration enum1=Jabp.as.ht.keys();
        while (enum1.hasMoreElements()) {
            v.addElement(enum1.nextElement());
        }
        Sort.sortString(v,0,Jabp.as.size()-1,false);
		for (int i=0; i<Jabp.as.size(); i++) dm.addChoiceItem(choice1,(String)v.elementAt(i));
    	dm.addOKCancelButtons();
    	dm.centerShow();
    	if (dm.checkButtons()) {
    	    int findItem=dm.getSelectedChoiceItem(choice);
    	    String accountName=dm.getSelectedChoiceString(choice1);
    	    dm.dispose();
    	    // findItem is the index of the chosen type in the order the items were added: 0
    	    // Category, 1 Description, 2 Reference, 3 Unreconciled, 4 exact amount, 5 range.
    	    // Unreconciled asks nothing further.
    	    if (findItem==0) {
            	DialogManager dm1=new DialogManager("Choose category");
            	Choice choice2=dm1.addChoice("Select");
            	Vector v1=new Vector();
                Enumeration enum2=Jabp.cs.ht.keys();
                while (enum2.hasMoreElements()) {
                    v1.addElement(enum2.nextElement());
                }
                Sort.sortString(v1,0,Jabp.cs.size()-1,false);
                for (int i=0; i<Jabp.cs.size(); i++) {
                    String s=(String)v1.elementAt(i);
                    dm1.addChoiceItem(choice2,s);
                    // The category named "None" is preselected when it exists.
                    if (s.equals("None")) dm1.setSelectedChoice(choice2,s);
                }
        		dm1.addText2("or");
            	text=dm1.addTextField("Match","");
            	dm1.addOKCancelButtons();
            	dm1.centerShow();
            	if (dm1.checkButtons()==false) { dm1.dispose(); return null; }
            	string=dm1.getUserText(text);
            	// Typed text takes precedence over the list. It is marked with a "&&" prefix,
            	// which displayFindResults treats as a case-insensitive substring match, while a
            	// list choice must match exactly.
            	if (string.equals("")) string=dm1.getSelectedChoiceString(choice2);
            	else string="&&"+string;
            	dm1.dispose();
    	    }
    	    if (findItem==1) {
        		DialogManager dm1=new DialogManager("Enter description");
	        	description=dm1.addTextField("Description","");
        		dm1.addOKCancelButtons();
        		dm1.centerShow();
        		if (dm1.checkButtons()==false) { dm1.dispose(); return null; }
        		string=dm1.getUserText(description);
        		dm1.dispose();
	        }
    	    if (findItem==2) {
        		DialogManager dm1=new DialogManager("Enter reference");
	        	reference=dm1.addTextField("Reference","");
        		dm1.addOKCancelButtons();
        		dm1.centerShow();
        		if (dm1.checkButtons()==false) { dm1.dispose(); return null; }
        		string=dm1.getUserText(reference);
        		dm1.dispose();
	        }
    	    if (findItem==4) {
        		DialogManager dm1=new DialogManager("Enter amount");
	        	amount=dm1.addTextField("Amount","");
	        	Choice choice2=dm1.addChoice("DR/CR");
	        	dm1.addChoiceItem(choice2,"Debit");
	        	dm1.addChoiceItem(choice2,"Credit");
        		dm1.addOKCancelButtons();
        		dm1.centerShow();
        		if (dm1.checkButtons()==false) { dm1.dispose(); return null; }
        		// Debits are held as negative amounts, so choosing Debit negates the typed value.
        		if (dm1.getSelectedChoiceItem(choice2)==0) exactAmount=-dm1.getUserDouble(amount);
        		else exactAmount=dm1.getUserDouble(amount);
        		dm1.dispose();
	        }
    	    if (findItem==5) {
        		DialogManager dm1=new DialogManager("Enter amount range");
	        	amount=dm1.addTextField("From amount","");
	        	Choice choice2=dm1.addChoice("DR/CR");
	        	dm1.addChoiceItem(choice2,"Debit");
	        	dm1.addChoiceItem(choice2,"Credit");
	        	amount2=dm1.addTextField("To amount","");
	        	Choice choice3=dm1.addChoice("DR/CR");
	        	dm1.addChoiceItem(choice3,"Debit");
	        	dm1.addChoiceItem(choice3,"Credit");
        		dm1.addOKCancelButtons();
        		dm1.centerShow();
        		if (dm1.checkButtons()==false) { dm1.dispose(); return null; }
        		if (dm1.getSelectedChoiceItem(choice2)==0) minAmount=-dm1.getUserDouble(amount);
        		else minAmount=dm1.getUserDouble(amount);
        		if (dm1.getSelectedChoiceItem(choice3)==0) maxAmount=-dm1.getUserDouble(amount2);
        		else maxAmount=dm1.getUserDouble(amount2);
		        // Bounds entered in reverse order are swapped, so minAmount<=maxAmount always
		        // holds for the range test.
		        if (maxAmount<minAmount) {
		            // swap 'em
		            exactAmount=maxAmount;
		            maxAmount=minAmount;
		            minAmount=exactAmount;
			    }
        		dm1.dispose();
    	    }
    	    // Types below 5 pass exactAmount as the first amount and zero as the second; the range
    	    // type passes both bounds.
    	    if (findItem<5) return(new Find(findItem,accountName,string,exactAmount,0.00,date1,date2));
    	    else return(new Find(findItem,accountName,string,minAmount,maxAmount,date1,date2));
        }
    	dm.dispose();
        return null;
    }

    public void actionPerformed(ActionEvent e) {
        // Treats the source as a menu item only when the text after the first '[' in its toString
        // begins with "menu", and then dispatches on the item's label.
        String s=e.getSource().toString();
        int i=s.indexOf("[");
        if (s.substring(i+1,i+5).equals("menu")) {
            String s1=((MenuItem)e.getSource()).getLabel();
            processEvent(s1);
        }
    }
    
    public void mouseClicked(MouseEvent e) { point=e.getPoint(); }
    public void mouseEntered(MouseEvent e) { point=e.getPoint(); }
    public void mouseExited(MouseEvent e) { point=e.getPoint(); }
    public void mousePressed(MouseEvent e) {
        point=e.getPoint();
        int y=point.y;
        // A press in the header band pages up, or jumps the cursor to the first row when already
        // on the first page. A press in the footer band pages down. A press in the body selects a
        // row.
        if (y<fontHeight) {
			if (startPos==0) { currentPos=0; currentY=fontHeight; }
			else {
				startPos-=numItemsPage;
				if (startPos<0) startPos=0;
			}
            repaint();
        } else if (y>(height-fontHeight)) {
			startPos+=numItemsPage;
			if ((startPos+currentPos)>(numItems-1)) {
				// Paging past the end puts the cursor on the last match at the bottom of a full
				// page. With 30 matches and 13 rows, startPos 26 and currentPos 5 exceed 29, so
				// currentPos becomes 12 and startPos 17.
				currentPos=Math.min(numItems,numItemsPage)-1;
				startPos=(numItems-1)-currentPos;
				currentY=(currentPos*fontHeight)+fontHeight;
			}
            repaint();
        } else {
            // Converts the pixel y into a page row; a row beyond the last match is ignored.
            int newi=(y-fontHeight)/fontHeight;
            if (newi!=currentPos&&startPos+newi<numItems) {
                currentPos=newi;
                currentY=(currentPos+1)*fontHeight;
                repaint();
                // With one-click enabled, the options open on the next paint; otherwise a second
                // press on the same row opens them.
                if (Jabp.jp.oneClick>0) oneClickFlag=true;
                return;
            }
       	    // optionsDisplay 1 uses a modal button dialog; any other value uses the popup menu at
       	    // the pointer.
       	    if (Jabp.jp.optionsDisplay==1) processEvent("");
       	    else displayPopupMenu();
        }
    }

    /**
     * Clears the flag before acting, so each selection opens the options at most once.
     */
    void processOneClick() {
        if (!oneClickFlag) return;
        oneClickFlag=false;
       	if (Jabp.jp.optionsDisplay==1) processEvent("");
       	else displayPopupMenu();
    }

    public void mouseReleased(MouseEvent e) { point=e.getPoint(); }

	void displayPopupMenu() {
		// The previous popup is detached before a fresh one is built, so the canvas never holds
		// more than one.
		remove(popup);
		popup=new PopupMenu();
		MenuItem menuItem=new MenuItem("Show");
        menuItem.addActionListener(this);
        popup.add(menuItem);
		menuItem=new MenuItem("Close");
        menuItem.addActionListener(this);
        popup.add(menuItem);
		add(popup);
		int dx=0;
		int dy=0;
		if (point==null) popup.show(this,dx,dy);
		else {
            // Adjusts the popup's vertical offset so it does not extend below the drawable height.
            int newdy=movePopup(2,dy);
			popup.show(this,dx+point.x,newdy+point.y);
        }
	}

    int movePopup(int menuItems,int dy) {
		// Estimates the popup height as a third taller than its rows. With 2 items and fontHeight
		// 18 it is 48; at point.y 280 and height 300, dy becomes 300-48-280=-28, so the menu shows
		// at y 252.
		int popupHeight=(menuItems*fontHeight)*4/3;    
		if (dy+point.y+popupHeight>height) dy=height-popupHeight-point.y;
		return dy;
    }

	void processEvent(String s) {
		// An empty command first asks which action to take through a modal dialog.
		if (s.equals("")) {
			DialogManager dm=new DialogManager("Options");
			dm.addButton("Show");
			dm.addButton("Close");
			dm.centerShow();
			s=dm.checkButtonText();
			dm.dispose();
		}
		// As with Enter, an empty result has no row to show.
		if (s.equals("Show")&&numItems>0) {
            // Uses the same newest-first key mapping as showPage to find the cursor row's record
            // position.
            int i=(ht.size()-1)-startPos-currentPos;
            int pos1=((DatePosition)ht.get(new Integer(i))).position;
			t.showTransaction(getFoundResult(pos1),false);
		}
		if (s.equals("Close")) {
		    // Drops the results and returns to the view this search was opened from.
		    ht=null;
			if (categoryFlag) Jabp.fm.setCategoryView();
			else Jabp.fm.setAccountView();
			return;
		}
	}

    // keeps ht ordered by date, shifting later entries up one slot
    void addIndex(Transaction t,int pos) {
        // Scans from the newest entry down, shifting each later entry up one key until one is not
        // later. Days [10,20,30] with a new 20: 30 moves to key 3, the new entry goes to key 2,
        // after the existing 20. An entry earlier than all others ends at key 0.
        long d1=Utilities.dateToDays(t.transactionDate);
        int pos1=-1;
        for (int i=ht.size()-1; i>=0; i--) {
            long d2=Utilities.dateToDays(((DatePosition)ht.get(new Integer(i))).date);
            if (d1>=d2) {
                ht.put(new Integer(i+1),new DatePosition(t.transactionDate,pos));
                pos1=i+1;
                break;
            }
            DatePosition dp=(DatePosition)ht.get(new Integer(i));
            ht.put(new Integer(i+1),dp);
        }
        if (pos1==-1) ht.put(new Integer(0),new DatePosition(t.transactionDate,pos));
    }
 
    void displayFindResults() {
        int l=0,num=0;
        int trPosition=0;
        ht=new Hashtable();
        // The total covers every match added below, including individual split lines.
        totalValue=0;
        try {
            um=new UntimedMessage("Displaying found entries...");
            // Streams the file sequentially; trPosition tracks each record's start offset for
            // later random reads.
            dis=new DataInputStream(new BufferedInputStream(new FileInputStream(af),8192));
            while (true) {
                t=new Transaction();
                // Every record begins with this flag. Only flagged records are tested and counted
                // toward the stop condition, but every record is read in full so the stream stays
                // aligned.
                boolean matchFlag=dis.readBoolean();
                t.account=new Account();
                t.account.name=dis.readUTF();
                t.description=dis.readUTF();
                t.amount=dis.readDouble();
                t.reference=dis.readUTF();
		        t.category=new Category();
		        t.category.name=dis.readUTF();
		        t.currency=dis.readUTF();
                t.currencyRate=dis.readDouble();
                t.transactionDate=new Date(dis.readLong());
                t.reconciled=dis.readBoolean();
                // Only "Transfer" records carry the extra account name, so this read must stay
                // conditional to keep the stream aligned.
                if (t.category.name.equals("Transfer")) {
                    t.transferAccount=new Account();
                    t.transferAccount.name=dis.readUTF();
                }
                t.uniqueID=dis.readLong();
                int numSplits=dis.readInt();
                // Split lines follow the record; each split line carries an account name only when
                // its own category is "Transfer".
                if (numSplits>0) {
		            t.ss=new SplitStore();
		            for (int i2=0; i2<numSplits; i2++) {
		                Split sp=new Split();
		                sp.description=dis.readUTF();
		                sp.amount=dis.readDouble();
		                sp.category=new Category();
		                sp.category.name=dis.readUTF();
                        if (sp.category.name.equals("Transfer")) {
                            sp.transferAccount=new Account();
                            sp.transferAccount.name=dis.readUTF();
                        }
            		    t.ss.addSplit(sp);
            	    }
                }
                if (matchFlag) {
                    // Both date bounds are inclusive.
                    if (t.transactionDate.before(find1.fromDate)==false&&t.transactionDate.after(find1.toDate)==false) {
                        if (find1.accountName.equals("All accounts")||t.account.name.equals(find1.accountName)) {
                            // A "&&" prefix means a case-insensitive substring match on the
                            // category name; otherwise the name must be equal.
                            if (find1.findType==0&&find1.string.startsWith("&&")) {
							    if (t.category.name.toLowerCase().indexOf(find1.string.substring(2).toLowerCase())>-1) {
								    addIndex(t,trPosition);
								    totalValue+=t.amount;
								    num++;
							    }
							} else if (find1.findType==0) { //category
							    if (t.category.name.equals(find1.string)) {
								    addIndex(t,trPosition);
								    totalValue+=t.amount;
								    num++;
							    }
					        }
                            // For category searches, each matching split line of a split record
                            // becomes its own result. It uses the parent's date and position and
                            // the split's description, amount and category, so several entries can
                            // point at one record.
                            if (find1.findType==0&&t.category.name.equals("Split")) {
                                int splitSize=t.ss.size();
                                for (int k=0; k<splitSize; k++) {
            						Split sp=t.ss.getSplit(k);
                                    if (find1.string.startsWith("&&")) {
            						    if (sp.category.name.toLowerCase().indexOf(find1.string.substring(2).toLowerCase())>-1) {
            					            Transaction t_=new Transaction();
            					            t_.description=sp.description;
            					            t_.amount=sp.amount;
            					            t_.category=new Category();
            					            t_.category.name=sp.category.name;
            					            t_.transactionDate=t.transactionDate;
            					            t_.reconciled=t.reconciled;
                                            addIndex(t_,trPosition);
            						        totalValue+=t_.amount;
            						        num++;
            					        }
                                    } else if (sp.category.name.equals(find1.string)) {
        					            Transaction t_=new Transaction();
        					            t_.description=sp.description;
        					            t_.amount=sp.amount;
        					            t_.category=new Category();
        					            t_.category.name=sp.category.name;
        					            t_.transactionDate=t.transactionDate;
        					            t_.reconciled=t.reconciled;
                                        addIndex(t_,trPosition);
        						        totalValue+=t_.amount;
    						            num++;
            					    }
                                }
                            }
                            // Description and reference searches are case-insensitive substring
                            // matches.
                            if (find1.findType==1&&t.description.toLowerCase().indexOf(find1.string.toLowerCase())>-1) {
                                addIndex(t,trPosition);
    					        totalValue+=t.amount;
   						        num++;
                            }
                            if (find1.findType==2&&t.reference.toLowerCase().indexOf(find1.string.toLowerCase())>-1) {
                                addIndex(t,trPosition);
    					        totalValue+=t.amount;
   						        num++;
                            }
                            if (find1.findType==3&&t.reconciled==false) {
                                addIndex(t,trPosition);
    					        totalValue+=t.amount;
   						        num++;
                            }
                            // The exact amount is compared within 0.001 against find1.minAmount,
                            // which absorbs floating-point rounding.
                            if (find1.findType==4&&Math.abs(t.amount-find1.minAmount)<0.001) {
                                addIndex(t,trPosition);
    					        totalValue+=t.amount;
   						        num++;
                            }
                            // The range search is inclusive at both ends.
                            if (find1.findType==5&&t.amount>=find1.minAmount&&t.amount<=find1.maxAmount) {
                                addIndex(t,trPosition);
    					        totalValue+=t.amount;
   						        num++;
   						    }
                        }
                    }
                    // Reading stops once as many flagged records as the store's size have been
                    // read; an IOException, such as running off the end of the stream, also ends
                    // the scan.
                    l++;
                    if (l==Jabp.ts.size()) { dis.close(); um.removeMessage(); return; }
                }
                // Advances the offset by this record's length, whether or not the record matched.
                trPosition+=Jabp.ts.calculateTransactionLength(t);
            }
        } catch(IOException ioe) { System.out.println(ioe); um.removeMessage(); try { if (dis!=null) dis.close(); } catch(IOException e) { } }
    }

    Transaction getFoundResult(int pos) {
        try {
	        // A failed seek returns null, and no record is read.
	        raf.seek(pos);
	    } catch(IOException ioe) {
	        System.out.println("Error "+ioe.toString()+" in getFoundResult()");
	        return null;
        }
        Transaction t=ti.readTransaction(raf,null);
        // For category searches, a split record is presented as its next matching split line, not
        // as the parent.
        if (find1.findType==0&&t.category.name.equals("Split")) {
            int i2=t.ss.size();
            // A new position restarts at the first split. Repeated calls for the same position
            // continue after the last match: with splits Food, Fuel, Food and "Food", the calls
            // give split 0, then split 2. When none remain, the parent is returned unchanged.
            if (lastPos!=pos) nextSplit=0;
            for (int i3=nextSplit; i3<i2; i3++) {
                Split sp=t.ss.getSplit(i3);
                if (find1.string.startsWith("&&")) {
				    if (sp.category.name.toLowerCase().indexOf(find1.string.substring(2).toLowerCase())>-1) {
			            t.description=sp.description;
			            t.amount=sp.amount;
			            t.category=new Category();
			            t.category.name=sp.category.name;
			            nextSplit=i3+1;
			            break;
				    }
                } else if (sp.category.name.equals(find1.string)) {
                    t.description=sp.description;
		            t.amount=sp.amount;
		            t.category=new Category();
		            t.category.name=sp.category.name;
		            nextSplit=i3+1;
		            break;
			    }
            }
        }
        // Remembered so the next call can tell whether it is reading the same record again.
        lastPos=pos;
        return t;
    }

    public void keyReleased(KeyEvent e) { }
    public void keyPressed(KeyEvent ke) {
        // Left and Page Up page back, or go to the first row when already on the first page; Right
        // and Page Down page forward with the same end clamp as the footer press.
        if (ke.getKeyCode()==KeyEvent.VK_LEFT||ke.getKeyCode()==KeyEvent.VK_PAGE_UP) {
			if (startPos==0) { currentPos=0; currentY=fontHeight; }
			else {
				startPos-=numItemsPage;
				if (startPos<0) startPos=0;
			}
            repaint();
            return;
        }
        if (ke.getKeyCode()==KeyEvent.VK_RIGHT||ke.getKeyCode()==KeyEvent.VK_PAGE_DOWN) {
			startPos+=numItemsPage;
			if ((startPos+currentPos)>(numItems-1)) {
				currentPos=Math.min(numItems,numItemsPage)-1;
				startPos=(numItems-1)-currentPos;
				currentY=(currentPos*fontHeight)+fontHeight;
			}
            repaint();
            return;
        }
        if (ke.getKeyCode()==KeyEvent.VK_HOME) {
			startPos=0;
			currentPos=0;
    		currentY=fontHeight;
            repaint();
            return;
        }
        if (ke.getKeyCode()==KeyEvent.VK_END) {
			// End shows the last full page with the cursor on the oldest match.
			currentPos=Math.min(numItems,numItemsPage)-1;
			startPos=(numItems-1)-currentPos;
			currentY=(currentPos*fontHeight)+fontHeight;
            repaint();
            return;
        }
        // Enter, or the extra key code accepted on the UIQ3 machine type, opens the options only
        // when there is at least one result.
        if (ke.getKeyCode()==KeyEvent.VK_ENTER||(ke.getKeyCode()==63562&&Jabp.jp.machineType.equals("UIQ3"))) {
            if (numItems==0) return;
           	if (Jabp.jp.optionsDisplay==1) processEvent("");
           	else displayPopupMenu();
            return;
        }
        if (ke.getKeyCode()==KeyEvent.VK_UP) { drawUp(); return; }
        if (ke.getKeyCode()==KeyEvent.VK_DOWN) { drawDown(); return; }
        // Typing 'c' closes the view directly, with no options prompt.
        if (ke.getKeyChar()=='c') { processEvent("Close"); return; }
    }
    public void keyTyped(KeyEvent ke) { }

}
