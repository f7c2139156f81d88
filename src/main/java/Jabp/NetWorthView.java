/*
 * Sums, once at construction, the current balance of the accounts in Jabp.as for each account
 * type, and the value of the investments in Jabp.is. It then paints them as a table: a heading
 * band, one row per type in sorted order, an Investments row and a footer band with their sum.
 * Column positions are worked out on the first paint, once the canvas has a size. A mouse press or
 * Enter opens either a popup menu or a dialog, as optionsDisplay chooses, and their Close returns
 * the frame to the account view.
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
import java.util.Hashtable;
import java.util.Vector;

//
// NetWorthView displays the total current balance of each type of account,
//   the value of the investments (both in home currency) and their sum,
//   the net worth; painted like FutureBalanceView
//
class NetWorthView extends Canvas implements ActionListener,
    MouseListener, KeyListener
{
    NumberFormat nf;
    Point point;
    PopupMenu pm;
    Font font;
    FontMetrics fm;

    // positions are set on the first paint, when getSize() is known
    boolean start = true;

    int width;
    int height;
    int currentY;
    int fontHeight;
    int fontAdjust;
    int numberWidth;
    int nameWidth;
    int amountPosition;

    Vector types = new Vector();          // account types in alpha order
    Hashtable balances = new Hashtable(); // type -> Double total current balance
    double investments;
    double netWorth;

    NetWorthView()
    {
        font = new Font(Jabp.jp.fontName, Jabp.jp.fontWeight, Jabp.jp.fontSize);
        setFont(font);
        fm = getFontMetrics(font);
        // Row height is the font height plus the configured spacing; fontAdjust is the baseline
        // offset inside a row.
        fontHeight = fm.getHeight() + Jabp.jp.fontSpace;
        fontAdjust = Jabp.jp.fontSize + Jabp.jp.fontSpace/2 + Jabp.jp.fontAdjustment;

        nf = NumberFormat.getInstance();
        nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(2);
        nf.setGroupingUsed(Jabp.jp.isGroupingUsed != 0);

        addMouseListener(this);
        addKeyListener(this);

        // total the accounts by type
        for (int i = 0; i < Jabp.as.size(); i++) {
            Account a = Jabp.as.getAccount(i);
            // The first account of a type adds the type to types and starts its total at 0, e.g.
            // Bank 100, Bank 50 and Card -20 give Bank 150, Card -20 and netWorth 130 before
            // investments.
            Double d = (Double) balances.get(a.type);
            if (d == null) {
                types.addElement(a.type);
                d = new Double(0);
            }
            balances.put(a.type, new Double(d.doubleValue() + a.current));
            netWorth += a.current;
        }
        Sort.sortString(types, 0, types.size() - 1, false);

        // value of the investments
        for (int i = 0; i < Jabp.is.size(); i++) {
            investments += Jabp.is.getInvestment(i).value;
        }
        // The totals are fixed here, so balances that change while the view is open show only in a
        // newly made view.
        netWorth += investments;
    }

    public void paint(Graphics g)
    {
        g.setFont(font);
        if (start) {
            start = false;
            setPositions();
        }
        showHeader(g);
        showPage(g);
        showFooter(g);
    }

    // one line for each account type, then the investments
    void showPage(Graphics g)
    {
        g.setColor(new Color(Jabp.jp.colorBackground));
        // Clears only the band between heading and footer; the first row lands just below the
        // heading because buildLine advances currentY before it draws.
        g.fillRect(0, fontHeight, width, height - fontHeight * 2);
        g.setColor(new Color(0));
        currentY = 0;
        for (int i = 0; i < types.size(); i++) {
            String s = (String) types.elementAt(i);
            buildLine(g, s, ((Double) balances.get(s)).doubleValue());
        }
        buildLine(g, "Investments", investments);
    }

    void showHeader(Graphics g)
    {
        g.setColor(new Color(Jabp.jp.colorHeading));
        g.fillRect(0, 0, width, fontHeight);
        g.setColor(new Color(0));
        g.drawString("Net Worth", Jabp.jp.widthAdjustment, fontAdjust);
        g.drawString("Amount", amountPosition + numberWidth - fm.stringWidth("Amount"), fontAdjust);
    }

    // shows the net worth
    void showFooter(Graphics g)
    {
        g.setColor(new Color(Jabp.jp.colorHeading));
        g.fillRect(0, height - fontHeight, width, fontHeight);
        g.setColor(new Color(0));
        g.drawString("Net Worth", Jabp.jp.widthAdjustment, height - fontHeight + fontAdjust);
        String s = nf.format(netWorth);
        g.drawString(s, amountPosition + numberWidth - fm.stringWidth(s), height - fontHeight + fontAdjust);
    }

    // displays a line below the previous one
    void buildLine(Graphics g, String name, double amount)
    {
        currentY = currentY + fontHeight;
        g.drawString(name, Jabp.jp.widthAdjustment, currentY + fontAdjust);
        String s = nf.format(amount);
        // Amounts are right-aligned, each ending at amountPosition + numberWidth whatever its
        // width.
        g.drawString(s, amountPosition + numberWidth - fm.stringWidth(s), currentY + fontAdjust);
    }

    void setPositions()
    {
        width = getSize().width;
        height = getSize().height - Jabp.jp.heightAdjustment;
        // With width 400, numberWidth 70 and widthAdjustment 2, nameWidth is 400-70-4-10 = 316 and
        // amountPosition 328, so amounts end at 398; with width 600 it is 600-70-4-20-250 = 256
        // and amountPosition 278, ending at 348.
        int fixedWidth = 10;
        if (width > 500) {
            fixedWidth = 20;
        }
        if (Jabp.jp.numberWidthInPixels == 0) {
            numberWidth = fm.stringWidth((Jabp.jp.isGroupingUsed == 0) ? "999999.99" : "999,999.99");
        }
        else {
            numberWidth = Jabp.jp.numberWidthInPixels;
        }
        nameWidth = width - numberWidth - Jabp.jp.widthAdjustment * 2 - fixedWidth;
        // on wide windows the amount column moves left, as in FutureBalanceView
        if (width > 500) {
            nameWidth = nameWidth - 250;
        }
        amountPosition = nameWidth + Jabp.jp.widthAdjustment + fixedWidth;
    }

    public void actionPerformed(ActionEvent ae)
    {
        String task = ae.getSource().toString();
        int ix = task.indexOf("[") + 1;
        // Only sources whose text after "[" starts with "menu", as the popup's MenuItem does, are
        // handled, by their label.
        if (task.substring(ix, ix + 4).equals("menu")) {
            processEvent(((MenuItem) ae.getSource()).getLabel());
        }
    }

    /**
     * Each mouse event records its point, so the popup opens where the pointer last was.
     */
    public void mouseClicked(MouseEvent m) { point = m.getPoint(); }
    public void mouseEntered(MouseEvent m) { point = m.getPoint(); }
    public void mouseExited(MouseEvent m) { point = m.getPoint(); }
    public void mouseReleased(MouseEvent m) { point = m.getPoint(); }

    public void mousePressed(MouseEvent m)
    {
        point = m.getPoint();
        showOptions();
    }

    void showOptions()
    {
        // 1 is the Buttons choice of Preferences' Options Display; any other value shows a popup
        // menu.
        if (Jabp.jp.optionsDisplay == 1) {
            processEvent("");
        }
        else {
            displayPopupMenu();
        }
    }

    void displayPopupMenu()
    {
        // The menu is rebuilt on each call after the previous one is detached from the canvas.
        this.remove(pm);
        pm = new PopupMenu();
        MenuItem mi = new MenuItem("Close");
        mi.addActionListener(this);
        pm.add(mi);
        this.add(pm);
        // With no recorded point, as when Enter comes before any mouse event, the menu shows at
        // the top left corner.
        if (point == null) {
            pm.show(this, 0, 0);
        }
        else {
            pm.show(this, point.x, point.y);
        }
    }

    void processEvent(String task)
    {
        // An empty task (the Buttons display) asks with a dialog whose button text becomes the
        // task; only Close does anything.
        if (task.equals("")) {
            DialogManager dm = new DialogManager("Options");
            dm.addButton("Close");
            dm.centerShow();
            task = dm.checkButtonText();
            dm.dispose();
        }
        if (task.equals("Close")) {
            Jabp.fm.setAccountView();
        }
    }

    public void keyReleased(KeyEvent ke) {}

    public void keyPressed(KeyEvent ke)
    {
        // Enter shows the options
        if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
            showOptions();
        }
    }

    public void keyTyped(KeyEvent ke) {}

}
