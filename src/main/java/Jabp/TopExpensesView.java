/*
 * Paints a full-window table of categories: a heading row, one row per category in the order given
 * until the page is full, and a footer with the sum of every category's current value, including
 * rows that did not fit. Column positions are computed once, on the first paint, from the canvas
 * size and font metrics, and every later paint reuses them. A mouse press or the Enter key opens
 * the options, as a popup menu or, when optionsDisplay is 1, as a dialog. Choosing Close switches
 * the frame back to the account or category view, as byAccount says.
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
import java.util.Vector;

//
// TopExpensesView displays the categories with the highest expenses: as many of
//   the given categories (expenses in `current`, largest first) as fit, with the
//   amount and its percentage of the total of all of them; painted like FutureBalanceView
//
class TopExpensesView extends Canvas implements ActionListener,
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
    int numItemsPage;
    int fontHeight;
    int fontAdjust;
    int numberWidth;
    int percentWidth;
    int nameWidth;
    int amountPosition;
    int percentPosition;

    boolean byAccount;   // true when opened from the account view, where Close returns
    Vector items;        // Category objects
    double total;

    TopExpensesView(boolean byAccount, Vector v)
    {
        this.byAccount = byAccount;
        items = v;
        font = new Font(Jabp.jp.fontName, Jabp.jp.fontWeight, Jabp.jp.fontSize);
        setFont(font);
        fm = getFontMetrics(font);
        // fontHeight is the pitch of one row; fontAdjust is the baseline offset of text inside a
        // row.
        fontHeight = fm.getHeight() + Jabp.jp.fontSpace;
        fontAdjust = Jabp.jp.fontSize + Jabp.jp.fontSpace/2 + Jabp.jp.fontAdjustment;

        nf = NumberFormat.getInstance();
        nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(2);
        nf.setGroupingUsed(Jabp.jp.isGroupingUsed != 0);

        addMouseListener(this);
        addKeyListener(this);

        // The total covers all items, not just those that fit on the page, so each percentage is a
        // share of the whole list.
        for (int i = 0; i < items.size(); i++) {
            total += ((Category) items.elementAt(i)).current;
        }
    }

    public void paint(Graphics g)
    {
        g.setFont(font);
        // setPositions runs only here, so a resize after the first paint keeps the first layout.
        if (start) {
            start = false;
            setPositions();
        }
        showHeader(g);
        showPage(g);
        showFooter(g);
    }

    void showPage(Graphics g)
    {
        g.setColor(new Color(Jabp.jp.colorBackground));
        // Clears the band between the header and the footer, which is the height less two rows.
        g.fillRect(0, fontHeight, width, height - fontHeight * 2);
        g.setColor(new Color(0));
        for (int i = 0; i < items.size() && i < numItemsPage; i++) {
            // Row i sits at fontHeight * (i + 1), so the first item lands just below the header;
            // items past numItemsPage are not drawn at all.
            buildLine(g, (Category) items.elementAt(i), fontHeight * (i + 1));
        }
    }

    void showHeader(Graphics g)
    {
        g.setColor(new Color(Jabp.jp.colorHeading));
        g.fillRect(0, 0, width, fontHeight);
        g.setColor(new Color(0));
        g.drawString("Top Expenses", Jabp.jp.widthAdjustment, fontAdjust);
        g.drawString("Amount", amountPosition + numberWidth - fm.stringWidth("Amount"), fontAdjust);
        g.drawString("%", percentPosition + percentWidth - fm.stringWidth("%"), fontAdjust);
    }

    // shows the total of all expenses
    void showFooter(Graphics g)
    {
        g.setColor(new Color(Jabp.jp.colorHeading));
        g.fillRect(0, height - fontHeight, width, fontHeight);
        g.setColor(new Color(0));
        g.drawString("Total", Jabp.jp.widthAdjustment, height - fontHeight + fontAdjust);
        String s = nf.format(total);
        g.drawString(s, amountPosition + numberWidth - fm.stringWidth(s), height - fontHeight + fontAdjust);
    }

    // name cut to fit, amount, and percentage rounded as in GraphView
    void buildLine(Graphics g, Category c, int y)
    {
        int len = c.name.length();
        // Drops one character at a time from the end until the name fits nameWidth. If not even
        // the first character fits, or the name is empty, no name is drawn.
        for (int j = 0; j < len; j++) {
            if (fm.stringWidth(c.name.substring(0, len - j)) <= nameWidth) {
                g.drawString(c.name.substring(0, len - j), Jabp.jp.widthAdjustment, y + fontAdjust);
                break;
            }
        }
        String s = nf.format(c.current);
        g.drawString(s, amountPosition + numberWidth - fm.stringWidth(s), y + fontAdjust);
        // Adding 0.5 before truncating rounds to the nearest whole percent; for example, 123.45 of
        // 1000 gives 12.345 + 0.5, which is 12.
        s = String.valueOf((int) (c.current * 100 / total + 0.5));
        g.drawString(s, percentPosition + percentWidth - fm.stringWidth(s), y + fontAdjust);
    }

    void setPositions()
    {
        width = getSize().width;
        height = getSize().height - Jabp.jp.heightAdjustment;
        // The header and footer each take a row; for example, height 300 and fontHeight 20 give 15
        // - 2 = 13 item rows.
        numItemsPage = height / fontHeight - 2;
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
        percentWidth = fm.stringWidth("100");
        // For example, width 400, numberWidth 70, percentWidth 20, widthAdjustment 2 and
        // fixedWidth 10 give a nameWidth of 286, an amountPosition of 298 and a percentPosition of
        // 378.
        nameWidth = width - numberWidth - percentWidth - Jabp.jp.widthAdjustment * 2 - fixedWidth * 2;
        // on wide windows the amount columns move left, as in FutureBalanceView
        if (width > 500) {
            nameWidth = nameWidth - 250;
        }
        // Amounts and percentages are right-aligned so that they end at amountPosition +
        // numberWidth and percentPosition + percentWidth.
        amountPosition = nameWidth + Jabp.jp.widthAdjustment + fixedWidth;
        percentPosition = amountPosition + numberWidth + fixedWidth;
    }

    public void actionPerformed(ActionEvent ae)
    {
        String task = ae.getSource().toString();
        // The text after the first "[" in an AWT menu item's toString is its component name, which
        // starts with "menuitem". This test therefore lets menu item events through to
        // processEvent.
        int ix = task.indexOf("[") + 1;
        if (task.substring(ix, ix + 4).equals("menu")) {
            processEvent(((MenuItem) ae.getSource()).getLabel());
        }
    }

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
        if (Jabp.jp.optionsDisplay == 1) {
            processEvent("");
        }
        else {
            displayPopupMenu();
        }
    }

    void displayPopupMenu()
    {
        // The previous popup is detached before a new one is built and attached, so one popup
        // stays on the canvas.
        this.remove(pm);
        pm = new PopupMenu();
        MenuItem mi = new MenuItem("Close");
        mi.addActionListener(this);
        pm.add(mi);
        this.add(pm);
        // point is still null when Enter is pressed before any mouse event, so the menu opens at
        // the top left.
        if (point == null) {
            pm.show(this, 0, 0);
        }
        else {
            pm.show(this, point.x, point.y);
        }
    }

    void processEvent(String task)
    {
        if (task.equals("")) {
            DialogManager dm = new DialogManager("Options");
            dm.addButton("Close");
            dm.centerShow();
            // The label of the pressed button becomes the task, so the dialog style and the popup
            // style both end in the same Close handling below.
            task = dm.checkButtonText();
            dm.dispose();
        }
        if (task.equals("Close")) {
            if (byAccount) {
                Jabp.fm.setAccountView();
            }
            else {
                Jabp.fm.setCategoryView();
            }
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
