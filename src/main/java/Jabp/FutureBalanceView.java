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
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

//
// FutureBalanceView displays figures for today's balance and future balance
// The view displays the figures for the chosen account (or all accounts)
//   and their future postings up to the given date
//
class FutureBalanceView extends Canvas implements ActionListener,
    MouseListener, KeyListener 
{
    TimedMessage tm;
    UntimedMessage um;
    
    NumberFormat nf;
    
    Point point;
    PopupMenu pm;

    Font font;
    FontMetrics fm;
    
    // set to true after paint is called the first time
    //   deals with the problem that getSize() returns 0 width and height
    //   until display is showing
    boolean start = true;
    
    int width;
    int height;
    
    int currentX;
    int currentY;

    int oldX;
    int oldY;
    
    int numItems;            // total number of items
    int numItemsPage;        // number of items on a page
    
    int fontHeight;  // pixel height of the line on display
    int fontAdjust;      // pixel adjustment for fontHeight
    int fontWidth;       // pixel width of font
    
    int currentPos;      // currently highlighted item
    int startPos;      // first item shown on the page

    int numberWidth;      // pixel width of number column
    int nameWidth;      // pixel width of name column
    
    int amountPosition;      // start of amount field
    
    String chosenAccount;
    
    double totalAmount;
    
    Date date;

    // Constructor
    FutureBalanceView(String chosenAccountIn, Date dateIn)
    {
        // load details of account record
        chosenAccount = chosenAccountIn;
        
        // set date
        date = dateIn;
        
        // set up font
        font =
            new Font(
                Jabp.jp.fontName,
                Jabp.jp.fontWeight,
                Jabp.jp.fontSize);
        setFont(font);
        
        // set for font
        fm = getFontMetrics(font);
        fontHeight = fm.getHeight() + Jabp.jp.fontSpace;
        // Offset from the top of a row to the text baseline, including half the extra line
        // spacing.
        fontAdjust = Jabp.jp.fontSize
                        + Jabp.jp.fontSpace/2
                        + Jabp.jp.fontAdjustment;
        currentX = 0;
        currentY = fontHeight;
        currentPos = 0;
        startPos = 0;

        // get number format
        nf = NumberFormat.getInstance();
        nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(2);
        if (Jabp.jp.isGroupingUsed == 0) {
            nf.setGroupingUsed(false);
        }
        else {
            nf.setGroupingUsed(true);
        }

        // add listeners
        addMouseListener(this);
        addKeyListener(this);
    }
    
    public void paint(Graphics g)
    {
        // set font
        g.setFont(font);
        
        // if first entry then initialise settings
        if (start) {
            // The start flag is cleared before the first layout, so positions are computed on the
            // first paint only; a later resize keeps the width and height measured then.
            start = false;
            setPositions();
        }

        // display header, page and footer
        showHeader(g);
        // The page must be drawn before the footer, because showPage sets totalAmount and
        // showFooter prints it.
        showPage(g);
        showFooter(g);
    }

    void showPage(Graphics g)
    {
        // get graphics context
        Graphics gr = g;
        Account a;
        
        double todaysBalance;
        todaysBalance = 0.0;
        double futureTransactions;
        double futureStandingOrders;

        // clear page area
        gr.setColor(new Color(Jabp.jp.colorBackground));
        // Clears only the space between header and footer, which starts one row down and is two
        // rows shorter than the page.
        gr.fillRect(0, fontHeight, width, height - fontHeight * 2);
        gr.setColor(new Color(0));
        
        // initialise start of next line
        currentY = fontHeight;

        // size
        int asSize = Jabp.as.size();
        
        // calculate todays balance
        for(int id = 0; id < asSize; id++) {
            a = Jabp.as.getAccount(id);
            if (chosenAccount.equals(a.name) || 
                chosenAccount.equals("All Accounts")) {
                    // Today's balance adds the today figure of every account whose name matches,
                    // or of every account when all are chosen.
                    todaysBalance = todaysBalance + a.today;
            }
        }
        
        // set all accounts futureTransaction flag
        boolean fAll;
        fAll = false;
        // "All Accounts" is a reserved name. It selects every account here, and fAll tells the
        // transaction and standing order totals to do the same.
        if (chosenAccount.equals("All Accounts")) {
            fAll = true;
        }
        
        // calculate future balance
        a = Jabp.as.getAccount(chosenAccount);
        futureTransactions = Jabp.ts.futureTransactions(date, a, fAll);
        futureStandingOrders = Jabp.sos.futureStandingOrders(date, a, fAll);
        // Kept in a field so that showFooter can print the same total as the last page line.
        totalAmount = todaysBalance + futureTransactions + futureStandingOrders;
        
        // display
        buildLine(g, "Today's Balance", todaysBalance);
        buildLine(g, "Future Transactions", futureTransactions);
        buildLine(g, "Future S. Orders", futureStandingOrders);
        buildLine(g, "Future Balance", totalAmount);        
    }

    void showHeader(Graphics g)
    {
        // get graphics context
        Graphics gr = g;
        
        // clear heading
        gr.setColor(new Color(Jabp.jp.colorHeading));
        gr.fillRect(0, 0, width, fontHeight);
        gr.setColor(new Color(0));
        
        // display data
        gr.drawString                   // title
            ("Future Balance",
                Jabp.jp.widthAdjustment,
                fontAdjust);
        
        // Amounts are right-aligned to the end of the number column: x = amountPosition +
        // numberWidth - text width. With 200, 70 and a 40-pixel text, x is 230 and the text ends
        // at 270.
        gr.drawString                   // amount
            ("Amount", 
                amountPosition + 
                    numberWidth - 
                    fm.stringWidth("Amount"),
                fontAdjust);
    }
    
    // shows the footer with the date and future balance
    void showFooter(Graphics g)
    {
        // get graphics context
        Graphics gr = g;
        
        // clear footer
        gr.setColor(new Color(Jabp.jp.colorHeading));
        gr.fillRect(0, height - fontHeight, width, fontHeight);
        gr.setColor(new Color(0));
        
        // set balance string
        String outstring = "Balance";
        // Narrow windows use a shorter label so the date and balance fit beside each other.
        if (width < 320) {
            outstring = "Bal.";
        }

        // fetch date format
        DateFormat df = null;
        // Date types 0 and 2 print day first; types 1 and 3 print month first.
        if (Jabp.jp.dateType == 0 ||
            Jabp.jp.dateType == 2) {
            df = new SimpleDateFormat("dd/MM/yyyy");
        }
        if (Jabp.jp.dateType == 1 ||
            Jabp.jp.dateType == 3) {
            df = new SimpleDateFormat("MM/dd/yyyy");
        }

        // display date and full balance (to 2dp)
        gr.drawString                   // balance date
            (outstring + " on " + df.format(date),
                Jabp.jp.widthAdjustment, 
                height - 
                    fontHeight + 
                    fontAdjust);
        outstring = nf.format(totalAmount);// balance
        gr.drawString                      
            (outstring, 
                amountPosition + 
                    numberWidth -  
                    fm.stringWidth(outstring),
                height - 
                    fontHeight + 
                    fontAdjust);
    }
    
    // displays a line
    void buildLine
        (Graphics g, String name, double transactionAmount)
    {
        // Each entry moves down two rows, one before drawing and one after, so there is a blank
        // row between entries. With fontHeight 20 the four entries sit at rows starting 40, 80,
        // 120 and 160.
        currentY = currentY + fontHeight;
        
        // get graphics context
        Graphics gr = g;
        
        // display data
        gr.drawString                   // name
            (name, 
                Jabp.jp.widthAdjustment, 
                currentY + fontAdjust);
        
        gr.drawString                   // amount
            (nf.format(transactionAmount), 
                amountPosition + 
                    numberWidth -  
                    fm.stringWidth(nf.format(transactionAmount)),
                currentY + fontAdjust);

        currentY = currentY + fontHeight;
    }
    
    void setPositions() 
    {
        // set width and height of page
        width = getSize().width;
        // Rows per page leave out header and footer. With height 300 and fontHeight 20 this gives
        // 300/20-2 = 13.
        height = getSize().height
                          - Jabp.jp.heightAdjustment;
                          
        // set number of items that can be viewed at any one time
        // deduct two for header and footer
        numItemsPage =
            height / fontHeight
                          - 2;
                          
        // set width of name (description) field
        // start with fixed width from side and between two fields
        int fixedWidth = 10;      
        if (width > 500) {
            fixedWidth = 20;
        }
        
        // set width of amount column
        if (Jabp.jp.numberWidthInPixels == 0) {
            // The sample text sets the column for six integer digits and two decimals. It has a
            // separator only when grouping is used, to match the number format.
            if (Jabp.jp.isGroupingUsed == 0)
                numberWidth = fm.stringWidth("999999.99");
            else
                numberWidth = fm.stringWidth("999,999.99");
        }
        else {
            numberWidth = Jabp.jp.numberWidthInPixels;
        }
                
        // set initial width of name field
        nameWidth = width - 
                    numberWidth -
                    Jabp.jp.widthAdjustment * 2 -
                    fixedWidth;

        // adjust if window is wide
        // reduce width of name field so number field remains fixed
        if (width > 500) {
            // On wide windows the name field loses 250 pixels, which moves the amount column left.
            // With width 600, numberWidth 70, widthAdjustment 5 and fixedWidth 20: nameWidth =
            // 600-70-10-20-250 = 250, and the column starts at 250+5+20 = 275.
            nameWidth = nameWidth - 250;
        }

        // set amount column start position
        amountPosition = 
            nameWidth + 
            Jabp.jp.widthAdjustment +
            fixedWidth;
    }

    public void actionPerformed(ActionEvent ae)
    {
        // get label of selected menu item
        String task = ae.getSource().toString();
        // Only a source whose text reads "menu" just after the first "[" is cast to MenuItem and
        // has its label passed on.
        int ix = task.indexOf("[")+1;
        String tmpstring = task.substring(ix, ix+4);
        if (tmpstring.equals("menu")) {
            task = ((MenuItem)ae.getSource()).getLabel();
            processEvent(task);
        }
    }

    public void mouseClicked(MouseEvent m)
    {
        // record position of mouse click
        point = m.getPoint();
    }

    public void mouseEntered(MouseEvent m)
    {
        // record position of mouse
        point = m.getPoint();
    }

    public void mouseExited(MouseEvent m)
    {
        // record position of mouse
        point = m.getPoint();
    }

    public void mousePressed(MouseEvent m)
    {
        // record position of mouse press
        point = m.getPoint();
        
        // display pop-up window or dialog box
        if (Jabp.jp.optionsDisplay == 1) {
            processEvent("");       
        }
        else {
            displayPopupMenu();
        }
     }

    public void mouseReleased(MouseEvent m)
    {
        // record position of mouse release
        point = m.getPoint();
    }

    void displayPopupMenu()
    {
        this.remove(pm);
        pm = new PopupMenu();
        
        MenuItem mi;
        
        mi = new MenuItem("Close");
        mi.addActionListener(this);
        pm.add(mi);
        // A popup must belong to this component before show can place it over it.
        this.add(pm);
        
        int xoff = 0;
        int yoff = 0;
        // Point stays null until a mouse event arrives, for example when Enter is pressed first.
        // The menu then opens at the top-left corner.
        if (point == null) {
            pm.show(this, xoff, yoff);
        }
        else {
            pm.show(this, point.x + xoff, point.y + yoff);
        }
    }

    void processEvent(String task)
    {
        // display dialog box
        if (task.equals("")) {
            // An empty task opens the options dialog. The label of the button pressed there then
            // becomes the task.
            DialogManager dm = new DialogManager("Options");
            dm.addButton("Close");
            dm.centerShow();
            task = dm.checkButtonText(); 
            dm.dispose();
        }
        
        // test which menu option was chosen
        if (task.equals("Close")) {
            Jabp.fm.setAccountView();
        }
        
    }
    
    public void keyReleased(KeyEvent ke) {}

    public void keyPressed(KeyEvent ke)
    {
        if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
            // display options when return is pressed
            if (Jabp.jp.optionsDisplay == 1) {
                processEvent("");       
            }
            else {
                displayPopupMenu();
            }
            return;
        }
    }

    public void keyTyped(KeyEvent ke){}
    
}
