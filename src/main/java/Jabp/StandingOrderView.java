/*
 * Draws the standing orders held in Jabp.sos as a scrollable list in an AWT canvas, with the
 * store's last entry at the top, and lets the user add, edit, delete, show, sort and process them.
 * On its first paint it works out the column layout from the canvas size. Each later paint draws
 * the header, the visible rows and the footer. Mouse and key handlers move the scroll offset
 * startPos and the cursor row currentPos, then repaint. Every action runs through processEvent,
 * reached from a popup menu, an options dialog or a key shortcut. The handlers keep the cached
 * count numItems in step with the store by hand.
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
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * The on-screen row r shows store index numItems-1-startPos-r, so the selected order is always at
 * size-1-startPos-currentPos, and each action recomputes that index.
 */
class StandingOrderView extends Canvas 
	implements ActionListener,MouseListener,KeyListener
{
	/**
	 * Set by showPage to the order under the cursor; processEvent fetches its own copy by index
	 * instead of reading this.
	 */
	StandingOrder currentOrder;
	StandingOrder transferOrder;
	StandingOrder order;
	TimedMessage timedMessage;
	UntimedMessage untimedMessage;
	Date selectedDate;
	NumberFormat nf;
	SimpleDateFormat sdf;
	Point point;
	PopupMenu pop;
	Font f;
	FontMetrics fm;

	/**
	 * Layout needs the real canvas size, which is only known once painting starts, so setPositions
	 * runs on the first paint only and is not redone on a later resize.
	 */
	boolean start = true;
	/**
	 * Set by a selecting click when the oneClick preference is on, and consumed at the end of the
	 * next paint, so the options appear after the new cursor row has been drawn.
	 */
	boolean oneClickFlag = false;

    	int width;
	int height;
	/**
	 * currentY is the pixel top of the cursor row and is kept equal to (currentPos+1)*fontHeight,
	 * because the header takes the first row.
	 */
	int currentX;
	int currentY;
	int oldX;
	int oldY;
	/**
	 * Cached store size; every add, delete and process must adjust it, or paging and drawing index
	 * past the list.
	 */
	int numItems;
	int numItemsPage;
	int fontHeight;
	int fontAdjust;
	int fontWidth;
	/**
	 * Cursor row within the visible page, counted from 0 below the header.
	 */
	int currentPos;
	/**
	 * Number of list entries scrolled off above the first visible row.
	 */
	int startPos;
	int spacing;
	int amountPosition;
	int accountWidth;
	int numberWidth;
	int categoryPosition;
	int accountPosition;
	/**
	 * Preference widths for the category and account columns; setPositions sets either to 0 when
	 * that column is dropped, and drawing then skips it.
	 */
	int categoryWidth = Jabp.jp.categoryWidthInPixels;
	int dateWidth;
	int namePosition;
	int nameWidth;
	int minNameWidth;

	StandingOrderView()
	{
		accountWidth = Jabp.jp.accountWidthInPixels;

		f = new Font(Jabp.jp.fontName,Jabp.jp.fontWeight,Jabp.jp.fontSize);
		setFont(f);
		fm = getFontMetrics(f);
		fontHeight = fm.getHeight() + Jabp.jp.fontSpace;
		// Baseline offset within a row: text is drawn at a row's top plus this value.
		fontAdjust = Jabp.jp.fontSize + (Jabp.jp.fontSpace / 2) + Jabp.jp.fontAdjustment;

    		// The width of the date column comes from the widest template for the chosen format:
    		// dd/MM or MM/dd for types 0 and 1, and a two-digit year added for types 2 and 3.
    		dateWidth = fm.stringWidth("99/99");
		if (Jabp.jp.dateType > 1)
		{
    			dateWidth = fm.stringWidth("99/99/99");
		}

		currentX = 0;
		currentY = fontHeight;
		currentPos = 0;
    		startPos = 0;

		nf = NumberFormat.getInstance();
		nf.setMinimumFractionDigits(2);
		nf.setMaximumFractionDigits(2);
		if (Jabp.jp.isGroupingUsed == 0)
		{
			nf.setGroupingUsed(false);
		}
		else
		{
			nf.setGroupingUsed(true);
		}

		if (Jabp.jp.dateType == 0)
		{
			sdf = new SimpleDateFormat("dd/MM");
		}

		if (Jabp.jp.dateType == 1)
		{
			sdf = new SimpleDateFormat("MM/dd");
		}

		if (Jabp.jp.dateType == 2)
		{
			sdf = new SimpleDateFormat("dd/MM/yy");
		}

		if (Jabp.jp.dateType == 3)
		{
			sdf = new SimpleDateFormat("MM/dd/yy");
		}

		addMouseListener(this);
		addKeyListener(this);

    		// Taken once here; later changes to the store are mirrored by hand in processEvent.
    		numItems = Jabp.sos.size();
	}

    public void paint(Graphics g)
    {
	g.setFont(f);

		if (start)
		{
			start = false;
			setPositions();
		}

		showHeader(g);
		showPage(g);
		showFooter(g);

		// Runs after drawing, so a pending one-click selection opens its options over the freshly
		// painted cursor.
		processOneClick();
    }

    void showPage(Graphics g)
    {
		int i;

		// draw background

		g.setColor(new Color(Jabp.jp.colorBackground));
		// Clears only the band between the header and footer rows.
		g.fillRect(0,fontHeight,width,height-(fontHeight * 2));
		g.setColor(new Color(0x000000));

		// With no orders, the body shows a prompt; clicking it reaches processEvent, where New is
		// the only action allowed on an empty store.
		if (numItems == 0)
		{
			g.drawString("Click here to add standing order",
				Jabp.jp.widthAdjustment,fontHeight+fontAdjust);
			return;
		}

		// draw records

		for (i=0;i<numItemsPage;i++)
		{
			// Stops on a short last page once the store runs out.
			if (i+startPos > numItems-1) break;

			if (i == currentPos)
			{
				g.setColor(new Color(Jabp.jp.colorCursor));
				g.fillRect(0,(fontHeight * (i)) + fontHeight,width,fontHeight);
				g.setColor(new Color(0x000000));
			}
	
			currentOrder = Jabp.sos.getStandingOrder(numItems-1-i-startPos);
			buildLine(g,currentOrder,(fontHeight * (i)) + fontHeight);
		}

		// Leaves currentOrder on the cursor row, using the same index rule as processEvent.
		currentOrder = Jabp.sos.getStandingOrder(numItems-1-startPos-currentPos);
    }

     void showHeader(Graphics g)
     {
		// draw background

		g.setColor(new Color(Jabp.jp.colorHeading));
		g.fillRect(0,0,width,fontHeight);
		g.setColor(new Color(0x000000));

		// draw header

		g.drawString("Standing Orders",Jabp.jp.widthAdjustment,fontAdjust);

		// Column titles appear only on canvases wider than 320 pixels, while row data for those
		// columns is drawn whenever their width is nonzero.
		if (width > 320)
		{
			if (categoryWidth > 0)
			{
				g.drawString("Category",categoryPosition,fontAdjust);
			}

			if (accountWidth > 0)
			{
				g.drawString("Account",accountPosition,fontAdjust);
			}
		}

		// Right-aligned so the title ends where amounts end, at amountPosition+numberWidth.
		g.drawString("Amount", amountPosition + numberWidth -
			fm.stringWidth("Amount"),fontAdjust);
     }

     void showFooter(Graphics g)
     {
		// draw background

		g.setColor(new Color(Jabp.jp.colorHeading));
		g.fillRect(0,height-fontHeight,width,fontHeight);
		g.setColor(new Color(0x000000));
    }

    void drawUp()
    {
	// Already on the first entry of the whole list.
	if (startPos+currentPos <= 0) return;

	oldY = currentY;
	currentY -= fontHeight;
	currentPos--;

	// move cursor
	if (currentY < fontHeight)
	{
		// scroll list
		currentY = fontHeight;
		startPos--;
		if (startPos < 0)
		{
			startPos = 0;
		}
		currentPos++;
		repaint();
	}
	else
	{
		// move cursor
		repaint(0,(fontHeight * currentPos) + 
			fontHeight,width,fontHeight*2);
	}
    }

    void drawDown()
    {
	// Already on the last entry.
	if (startPos+currentPos >= numItems-1) return;

	oldY = currentY;
	currentY += fontHeight;
	currentPos++;

	// move cursor
	if (currentY + (fontHeight*2) > height)
	{
		// scroll list
		currentY -= fontHeight;
		startPos++;
		currentPos--;
		if (startPos > numItems-1)
		{
			startPos = numItems-1 - currentPos;
		}
		repaint();
	}
	else
	{
		// move cursor
		repaint(0,(fontHeight * (currentPos-1)) + 
			fontHeight,width,fontHeight*2);
	}
    }

    void buildLine(Graphics g,StandingOrder so,int v)
    {
	int i;
	int j;
	int k;

	// date

	g.drawString(sdf.format(so.processingDate),
		Jabp.jp.widthAdjustment,v + fontAdjust);

	// name

	k = so.name.length();
	// Tries ever shorter prefixes, from the full name down to one character, and draws the first
	// that fits nameWidth; if even one character is too wide, or the name is empty, nothing is
	// drawn.
	for (i=0;i<k;i++)
	{
		if (fm.stringWidth(so.name.substring(0,k-i))
					<= nameWidth)
		{
			g.drawString(so.name.substring(0,k-i),
				namePosition,v + fontAdjust);
			break;
		}
	}
				
	// category

	if (categoryWidth > 0)
	{
		k = so.category.name.length();
		for (i=0;i<k;i++)
		{
			if (fm.stringWidth(so.category.name.substring(
			    0,k-i))
					<= categoryWidth)
			{
				g.drawString(so.category.name.substring(
					0,k-i),categoryPosition,v + fontAdjust);
				break;
			}
		}
	}

	// account

	if (accountWidth > 0)
	{
		k = so.account.name.length();
		for (i=0;i<k;i++)
		{
			if (fm.stringWidth(so.account.name.substring(0,k-i))
					<= accountWidth)
			{
				g.drawString(so.account.name.substring(
					0,k-i),accountPosition,v + fontAdjust);
				break;
			}
		}
	}

	// amount

	String s = nf.format(so.amount);
	// Amounts are right-aligned in a numberWidth-wide column by starting each string at
	// amountPosition + numberWidth - its own width.
	g.drawString(s,amountPosition + numberWidth -
		fm.stringWidth(s),v + fontAdjust);
    }

    void setPositions()
    {
    	width = getSize().width;
    	// heightAdjustment is taken off the usable height, and all row counts and footer placement
    	// use this reduced value.
    	height = getSize().height - Jabp.jp.heightAdjustment;

	// A preference of 0 means the amount column is sized from a six-digit sample amount, with or
	// without a grouping separator to match nf.
	if (Jabp.jp.numberWidthInPixels == 0)
	{
		if (Jabp.jp.isGroupingUsed == 0)
		{
			numberWidth = fm.stringWidth("999999.99");
		}
		else
		{
			numberWidth = fm.stringWidth("999,999.99");
		}
	}
	else
	{
		numberWidth = Jabp.jp.numberWidthInPixels;
	}

	minNameWidth = fm.stringWidth("Description");

	// Two rows are reserved, for the header and the footer.
	numItemsPage = (height / fontHeight) - 2;

	spacing = 10;
	if (width > 500) spacing = 20;
	if (width > 640) spacing = 30;

	// The name column gets whatever is left after the margins, the other columns and four gaps.
	// For example, width 480, margin 2, date 30, number 60, account 80, category 80 and spacing 10
	// give 480-4-30-60-80-80-40 = 186.
	nameWidth = width - (Jabp.jp.widthAdjustment * 2) - dateWidth - 
		numberWidth - accountWidth - categoryWidth - (spacing * 4);

	// A column that is switched off, or a name narrower than the width of "Description", gives up
	// its width and one gap to the name. For example, at width 320 the sum above gives 26, so the
	// category is dropped and the name becomes 26+80+10 = 116; the account is then checked the
	// same way.
	if (nameWidth < minNameWidth || categoryWidth == 0)
	{
		nameWidth += categoryWidth + spacing;
		categoryWidth = 0;
	}

	if (nameWidth < minNameWidth || accountWidth == 0)
	{
		nameWidth += accountWidth + spacing;
		accountWidth = 0;
	}

	namePosition = Jabp.jp.widthAdjustment + dateWidth + spacing;
	categoryPosition = namePosition + nameWidth + spacing;

	// Dropped columns take no space, so the next column starts where the dropped one would have.
	if (categoryWidth > 0)
	{
		accountPosition = categoryPosition + categoryWidth + spacing;
	}
	else
	{
		accountPosition = categoryPosition;
	}

	if (accountWidth > 0)
	{
		amountPosition = accountPosition + accountWidth + spacing;
	}
	else
	{
		amountPosition = accountPosition;
	}
    }

    // ActionListener

    public void actionPerformed(ActionEvent e)
    {
	String s;
	int i;

    	// identify the kind of event source, e.g. a menu item

	s = e.getSource().toString();
	// The source's toString is expected to hold a bracketed part; only sources whose bracketed
	// text begins with "menu", as default-named AWT menu items do, are passed on as their label.
	i = s.indexOf("[");

	s = s.substring(i+1,i+5);

	if (s.equals("menu"))
	{
		processEvent(((MenuItem)e.getSource()).getLabel());
	}

    }

    // MouseListener

    public void mouseClicked(MouseEvent e)
    {
	point = e.getPoint();
    }

    public void mouseEntered(MouseEvent e)
    {
	point = e.getPoint();
    }

    public void mouseExited(MouseEvent e)
    {
	point = e.getPoint();
    }

    public void mousePressed(MouseEvent e)
    {

    	point = e.getPoint();
    	int x = point.x;
    	int y = point.y;

   	// A press on the header row pages up: on the first page it only moves the cursor to the top,
   	// otherwise it scrolls back one page and keeps the cursor row, clamping startPos at 0.
   	if (y < fontHeight)
    	{
    		// page up

		if (startPos == 0)
    		{
			currentPos = 0;
			currentY = fontHeight;
		}
		else
		{
			startPos -= numItemsPage;
			if (startPos < 0)
			{
				startPos = 0;
			}
    		}

    		repaint();
    		return;
    	}

   	// A press on the footer row pages down one page; if the cursor would pass the last entry, the
   	// last page is shown with the cursor on its bottom row. For example, with 25 entries, 10 rows
   	// a page, startPos 20 and currentPos 3, paging gives startPos 30 and 33 > 24, so currentPos
   	// becomes 9 and startPos 15.
   	if (y > height - fontHeight)
    	{
    		// page down

		if (numItems == 0) return;
		startPos += numItemsPage;
		if (startPos + currentPos > numItems-1)
    		{
			currentPos = Math.min(numItems,numItemsPage)-1;
			startPos = numItems-1-currentPos;
			currentY = (currentPos * fontHeight) + fontHeight;
    		}

    		repaint();
    		return;
    	}


	// move cursor

	int i = (y - fontHeight) / fontHeight;
	// A press on a different row that holds an entry only moves the cursor. A press on the current
	// row, or below the end of the list, opens the actions.
	if (i != currentPos && startPos + i < numItems)
	{
		currentPos = i;
		currentY = (currentPos+1) * fontHeight;
		repaint();

		if (Jabp.jp.oneClick > 0) oneClickFlag = true;

		return;
	}

	// optionsDisplay 1 shows a button dialog; any other value shows the popup menu.
	if (Jabp.jp.optionsDisplay == 1)
	{
		processEvent("");
	}
	else
	{
		displayPopupMenu();
	}
    }

    void processOneClick()
    {
    	if (!oneClickFlag) return;

	oneClickFlag = false;

	if (Jabp.jp.optionsDisplay == 1)
	{
		processEvent("");
	}
	else
	{
		displayPopupMenu();
	}
    }

    public void mouseReleased(MouseEvent e)
    {
	point = e.getPoint();
    }

    void displayPopupMenu()
    {
	// A new popup is built for every call; the previous one is removed first so popups do not pile
	// up on the canvas.
	remove(pop);
	pop = new PopupMenu();

	MenuItem i1 = new MenuItem("New");
	MenuItem i2 = new MenuItem("Edit");
	MenuItem i3 = new MenuItem("Delete");
	MenuItem i4 = new MenuItem("Show");
	MenuItem i5 = new MenuItem("Sort");
	MenuItem i6 = new MenuItem("Process");
	MenuItem i7 = new MenuItem("Cancel");

	i1.addActionListener(this);
	i2.addActionListener(this);
	i3.addActionListener(this);
	i4.addActionListener(this);
	i5.addActionListener(this);
	i6.addActionListener(this);
	i7.addActionListener(this);

	pop.add(i1);
	pop.add(i2);
	pop.add(i3);
	pop.add(i4);
	pop.add(i5);
	pop.add(i6);
	pop.add(i7);

	add(pop);

	int x = 0;
	int y = 0;

	if (point == null)
	{
		pop.show(this,x,y);
	}
	else
	{
		int newy;

		// Seven is the number of menu items, used to estimate the popup height.
		newy = movePopup(7,y);

		pop.show(this,x+point.x,newy+point.y);
	}
    }

    int movePopup(int h,int newy)
    {
	// The popup height is estimated as h rows of 4/3 fontHeight each; if it would run past the
	// bottom, it is moved up. For example, fontHeight 15 and h 7 give p 140; at point.y 200 with
	// height 300, newy becomes -40, so the menu opens at 160.
	int p = ((h * fontHeight) * 4)/3;

	if (newy+point.y+p > height)
    	{
		newy = height - p - point.y;
	}

    	return newy;
    }

    /**
     * Returns false on Cancel; on OK it leaves the chosen date in selectedDate.
     */
    boolean getUserDate(Date defaultDate)
    {
	if (defaultDate == null)
	{
		defaultDate = new Date();
	}
	selectedDate = defaultDate;

  	DialogManager dm = new DialogManager("Specify date");

	DateFormat f = new SimpleDateFormat("dd/MM/yyyy");
	DateFormat f2 = new SimpleDateFormat("dd/MM/yyyy HH");

 	TextField tf = dm.addTextFieldWithButton("Date",
		f.format(selectedDate));

 	dm.addOKCancelButtons();
 	dm.centerShow();

	if (dm.checkButtons())
	{
	    	try
	   	{
			// Appending " 02" and parsing with an hour field sets the date to 02:00 on that day;
			// text that does not parse falls back to the current time.
			selectedDate = f2.parse(dm.getUserText(tf) + " 02");
		}
	    	catch (ParseException e)
		{
			selectedDate = new Date();
		}

		// The ">" button opens a date chooser starting at today. Its pick, or today if it is not
		// confirmed, refills the dialog through a recursive call, and that call's result is
		// returned.
		if (dm.checkButtonText().equals(">"))
		{
			GregorianCalendar c = new GregorianCalendar();
			DateChooser dc = new DateChooser(Jabp.fm,c);
			if (dc.showDateChooser() == 1)
			{
				c = dc.getDate();
			}

			selectedDate = c.getTime();
			return getUserDate(selectedDate);
		}

		return true;
	}
	else
	{
		return false;
	}
    }

    void processEvent(String s)
    {
	// An empty action asks the user to choose one from a button dialog, and the label of the
	// pressed button is used as the action.
	if (s.equals(""))
	{
 		DialogManager dm = new DialogManager("Options");

		dm.addButton("New");
		dm.addButton("Edit");
		dm.addButton("Delete");
		dm.addButton("Show");
		dm.addButton("Sort");
		dm.addButton("Process");
		dm.addButton("Cancel");

	 	dm.centerShow();
		s = dm.checkButtonText();
		dm.dispose();
	}

	if (s.equals("Cancel")) return;

	// With no orders, every action except New and Cancel only shows a prompt.
	if (Jabp.sos.size() == 0 && !s.equals("New"))
	{
		timedMessage = new TimedMessage("Please enter a standing order");
		return;
	}

	if (s.equals("New"))
	{
		Jabp.sos.transferFlag = false;
		Jabp.sos.transferAccount = "";

   		order = new StandingOrder();
		order = order.getUserInput();
		if (order == null)
		{
			return;
		}

    		if (order.category.name.equals("Split"))
    		{
			timedMessage = new TimedMessage(
				"Cannot use Split category");
			return;
    		}

   		// Names are the keys of the store's ht table, so a duplicate name is refused before
   		// anything is added.
   		if (Jabp.sos.ht.containsKey(order.name))
    		{
			timedMessage = new TimedMessage("Standing Order " +
				order.name + " already exists");
			return;
    		}


		// transfer

   		if (order.category.name.equals("Transfer"))
   		{
			if (Jabp.as.size() == 1)
			{
				timedMessage = new TimedMessage("Cannot create " +
					"transfer - only one account");
				return;
			}

   			// Keeps asking until the user picks an account different from the order's own; there
   			// is no way out of this loop without choosing one.
   			while (true)
   			{
				transferOrder = order.getTransferStandingOrder(
					order);

				if (transferOrder == null)
				{
					timedMessage = new TimedMessage(
						"Please enter an account");
					continue;
				}

				if (!transferOrder.account.name.equals(
					order.account.name))
				{
					break;
				}
				timedMessage = new TimedMessage(
					"Choose another account");
   			}


	    	if (Jabp.sos.ht.containsKey(transferOrder.name)) 
        	{
				timedMessage = new TimedMessage("Standing Order "
					+ transferOrder.name + " already exists");
				return;
        	}

			// The partner order is added first, and transferFlag and transferAccount are set on
			// the store before the main order is added; numItems counts the partner here and the
			// main order below.
			Jabp.sos.addStandingOrder2(transferOrder);
			Jabp.sos.transferFlag = true;
			Jabp.sos.transferAccount = transferOrder.account.name;
    			numItems++;
		}

		Jabp.sos.addStandingOrder2(order);

    		// user knows this as a credit/debit, so return to original
    		// name

		if (Jabp.sos.transferFlag)
		{
        		// For a transfer the last two characters of the name are removed before the sync
        		// record is written, so the record carries the name without them.
        		order.name = order.name.substring(0,
                		order.name.length()-2);
		}

		Jabp.fm.writeSyncRecord(Jabp.sos.toByteArray(order),
			6);

		// The transfer flags are cleared after use so the next action starts without them.
		Jabp.sos.transferFlag = false;
		Jabp.sos.transferAccount = "";

		timedMessage = new TimedMessage("Standing Order " +
			order.name + " added");
		numItems++;
    		repaint();
    	}

    	if (s.equals("Edit"))
    	{
		Jabp.sos.transferFlag = false;
		Jabp.sos.transferAccount = "";

		// Same index rule as showPage: the store's last entry is row 0 of page 0.
		int i = Jabp.sos.size()-1-startPos-currentPos;
		order = Jabp.sos.getStandingOrder(i);

		if (order == null) return;

		// for transfer, get original

       		StandingOrder oldOrder = Jabp.sos.getStandingOrder(i);

		// for transfers, update transfer order too.

    		String oldName = order.name;
    		// Stored length taken before editing; it is added to reclaimSpace once the edited
    		// order has been written.
    		int n = Jabp.sos.calculateStandingOrderLength(order);

		order = order.editStandingOrder(order);
		if (order == null) return;

    		if (order.category.name.equals("Split"))
    		{
			timedMessage = new TimedMessage(
				"Cannot use Split category");
			return;
    		}

   		// On a rename, the ht entry is moved to the new key and keeps its DateIndexPosition,
   		// unless the new name is already taken.
   		if (!order.name.equals(oldName))
    		{
    			if (Jabp.sos.ht.containsKey(order.name))
    			{
				timedMessage = new TimedMessage("Standing Order "
					+ order.name +" already exists");
				return;
    			}

			DateIndexPosition sodip = (DateIndexPosition)
				Jabp.sos.ht.get(oldName);
			Jabp.sos.ht.remove(oldName);
			Jabp.sos.ht.put(order.name,sodip);
    		}

		// update transfer order too.

		if (oldOrder.category.name.equals("Transfer"))
		{
			String transferName = oldOrder.name;

			// get corresponding transfer order

			if (oldOrder.name.endsWith(" >"))
			{
				transferName = oldOrder.name.substring(0,
					oldOrder.name.length()-2) + " <";
			}

			if (oldOrder.name.endsWith(" <"))
			{
				transferName = oldOrder.name.substring(0,
					oldOrder.name.length()-2) + " >";
			}

	    		StandingOrder matchingOrder;

			matchingOrder = Jabp.sos.getStandingOrder(transferName);
			if (matchingOrder != null)
			{
			// The partner's old length is added to reclaimSpace before it is rewritten.
			Jabp.jp.reclaimSpace += Jabp.sos.calculateStandingOrderLength(matchingOrder);

        		// additional fields for transfer order only

        		if (order.name.endsWith(">"))
        		{
                		matchingOrder.name = order.name.substring(0,
                        		order.name.length()-2) + " <";
        		}

        		if (order.name.endsWith("<"))
        		{
                		matchingOrder.name = order.name.substring(0,
                        		order.name.length()-2) + " >";
			}

			// mirror the edited fields, with the amount negated

			matchingOrder.amount = - order.amount;

        		matchingOrder.reference = order.reference;
        		matchingOrder.processingDate = order.processingDate;
        		matchingOrder.endDate = order.endDate;
        		matchingOrder.period = order.period;
        		matchingOrder.interval = order.interval;

       			// The partner's ht entry is re-keyed under its possibly new name before it is
       			// saved.
       			DateIndexPosition sodip = (DateIndexPosition) 
        		    	Jabp.sos.ht.get(transferName);

            		Jabp.sos.ht.remove(transferName);
            		Jabp.sos.ht.put(matchingOrder.name,sodip);

			Jabp.sos.setStandingOrder2(matchingOrder,true);

			Jabp.sos.transferFlag = true;
			Jabp.sos.transferAccount = matchingOrder.account.name;
			}
		}

		Jabp.sos.setStandingOrder2(order,true);

    		// user knows this as a credit/debit, so change back
    		// to original name

		if (Jabp.sos.transferFlag)
		{
        		oldOrder.name = oldOrder.name.substring(0,
                		oldOrder.name.length()-2);
			order.name = order.name.substring(0,
                		order.name.length()-2);
		}

		// The order before the edit is written with the -6 code that Delete uses, then the edited
		// one with the 6 code that New uses.
		Jabp.fm.writeSyncRecord(Jabp.sos.toByteArray(oldOrder),
			-6);
		Jabp.fm.writeSyncRecord(Jabp.sos.toByteArray(order),
			6);

		Jabp.jp.reclaimSpace += n;

		Jabp.sos.transferFlag = false;
		Jabp.sos.transferAccount = "";

    		repaint();
    	}

    	if (s.equals("Show"))
    	{
		int i = Jabp.sos.size()-1-startPos-currentPos;
		order = Jabp.sos.getStandingOrder(i);

		if (order == null) return;

		order.showStandingOrder(order);
    	}

    	if (s.equals("Delete"))
    	{
		Jabp.sos.transferFlag = false;
		Jabp.sos.transferAccount = "";

    		DialogManager dm = new DialogManager("Delete");
		dm.addText2("Are you sure?");
 		dm.addOKCancelButtons();
 		dm.centerShow();

		// Any answer other than Cancel goes ahead.
		if (dm.checkButtonText().equals("Cancel"))
		{
			return;
		}

		int i = Jabp.sos.size()-1-startPos-currentPos;
		order = Jabp.sos.getStandingOrder(i);

		if (order == null) return;

    		int n = Jabp.sos.calculateStandingOrderLength(order);

    		Jabp.sos.deleteStandingOrder(order);
		Jabp.jp.reclaimSpace += n;

    		// Deleting one side of a transfer also deletes its partner, found by swapping the " >"
    		// / " <" suffix, and decrements numItems once for it.
    		if (order.category.name.equals("Transfer"))
    		{
			String transferName = order.name;

			// get corresponding transfer order

			if (order.name.endsWith(" >"))
			{
				transferName = order.name.substring(0,
					order.name.length()-2) + " <";
			}

			if (order.name.endsWith(" <"))
			{
				transferName = order.name.substring(0,
					order.name.length()-2) + " >";
			}

	    		StandingOrder matchingOrder;

			matchingOrder = Jabp.sos.getStandingOrder(transferName);
			if (matchingOrder != null)
			{
				Jabp.jp.reclaimSpace += Jabp.sos.calculateStandingOrderLength(matchingOrder);

    				Jabp.sos.deleteStandingOrder(matchingOrder);
    				numItems--;
   				// If the selection now lies past the end, the cursor moves up a row, or on the top
   				// row the list scrolls back one entry.
   				if (numItems > 0 && startPos + currentPos > numItems-1)
    				{
					if (currentPos > 0)
					{
            					currentY -= fontHeight;
            					currentPos--;
					}
					else
					{
						startPos--;
					}
				}
			}

    			// user knows this as a credit/debit, so return to original
    			// name

			if (order.name.endsWith(" >") || order.name.endsWith(" <"))
			{
        			order.name = order.name.substring(
					0,order.name.length()-2);
			Jabp.fm.writeSyncRecord(Jabp.sos.toByteArray(order),
				-6);
			}
		}
		else
		{
			Jabp.fm.writeSyncRecord(Jabp.sos.toByteArray(order),
				-6);
		}

		numItems--;
    		// Same cursor adjustment as for the partner, applied after removing the selected order
    		// itself.
    		if (numItems > 0 && startPos + currentPos > numItems-1)
    		{
			if (currentPos > 0)
			{
            			currentY -= fontHeight;
            			currentPos--;
			}
			else
			{
				startPos--;
			}
		}
    		repaint();
    	}

	if (s.equals("Sort"))
	{
			untimedMessage = new UntimedMessage("Sorting...");
			Jabp.sos.sortStandingOrderIndex();
			untimedMessage.removeMessage();
			// Sorting changes which entry each row shows, so the view goes back to the top.
			startPos = 0;
			currentPos = 0;
			currentY = fontHeight;
			repaint();
	}

        if (s.equals("Process"))
        {
                if (!getUserDate(null)) return;

                // Jabp.fm.av is cleared before processing, so any non-null value seen afterwards
                // was set during processing and is then repainted.
                if (Jabp.fm.av != null)
                {
                        Jabp.fm.av = null;
                }

		Jabp.sos.processStandingOrders(selectedDate,false);

                currentY = fontHeight;
                currentPos = 0;
                startPos = 0;

                // The count is re-read from the store after processing instead of being adjusted
                // by hand.
                numItems = Jabp.sos.size();

                if (Jabp.fm.av != null)
                {
                        Jabp.fm.av.repaint();
                }

                repaint();
        }
    }

    // Key Listener

    public void keyReleased(KeyEvent e)
    {
    }

    public void keyPressed(KeyEvent e)
    {
    	// Left and PageUp page back just as a press on the header does.
    	if (e.getKeyCode() == KeyEvent.VK_LEFT || 
		e.getKeyCode() == KeyEvent.VK_PAGE_UP)
    	{
		if (startPos == 0)
    		{
			currentPos = 0;
			currentY = fontHeight;
		}
		else
		{
			startPos -= numItemsPage;
			if (startPos < 0)
			{
				startPos = 0;
			}
    		}

    		repaint();
    		return;
    	}

    	// Right and PageDown page forward just as a press on the footer does.
    	if (e.getKeyCode() == KeyEvent.VK_RIGHT || 
		e.getKeyCode() == KeyEvent.VK_PAGE_DOWN)
    	{
    		// page down

		if (numItems == 0) return;
		startPos += numItemsPage;
		if (startPos + currentPos > numItems-1)
    		{
			currentPos = Math.min(numItems,numItemsPage)-1;
			startPos = numItems-1-currentPos;
			currentY = (currentPos * fontHeight) + fontHeight;
    		}

    		repaint();
    		return;
    	}

    	if (e.getKeyCode() == KeyEvent.VK_HOME)
    	{
		// page to the start of records

    		startPos = 0;
		currentPos = 0;
		currentY = fontHeight;

    		repaint();
    		return;
    	}

    	if (e.getKeyCode() == KeyEvent.VK_END)
    	{
		// page to the end of records

		if (numItems == 0) return;
		// Shows the last page with the cursor on its final entry, for example 25 entries and 10
		// rows a page give currentPos 9 and startPos 15.
		currentPos = Math.min(numItems,numItemsPage)-1;
    		startPos = numItems-1-currentPos;
		currentY = (currentPos*fontHeight)+fontHeight;

    		repaint();
   		return;
    	}

	// Enter opens the actions; on machineType UIQ3, key code 63562 does the same.
	if (e.getKeyCode() == KeyEvent.VK_ENTER 
		|| (e.getKeyCode() == 63562 && Jabp.jp.machineType.equals("UIQ3")))
	{
		if (numItems == 0) return;

		if (Jabp.jp.optionsDisplay == 1)
		{
			processEvent("");
		}
		else
		{
			displayPopupMenu();
		}
		return;
	}


    	if (e.getKeyCode() == KeyEvent.VK_UP) 
	{
		drawUp();
		return;
	}

    	if (e.getKeyCode() == KeyEvent.VK_DOWN) 
	{
		drawDown();
		return;
	}

    	// Single-letter shortcuts run actions directly; Sort has no key.
    	if (e.getKeyChar() == 'n')
    	{
		processEvent("New");
		return;
    	}

    	if (e.getKeyChar() == 'e')
    	{
		processEvent("Edit");
		return;
    	}

    	if (e.getKeyChar() == 'd')
    	{
		processEvent("Delete");
		return;
    	}

    	if (e.getKeyChar() == 's')
    	{
		processEvent("Show");
		return;
    	}

    	if (e.getKeyChar() == 'p')
    	{
		processEvent("Process");
		return;
    	}
    }

    public void keyTyped(KeyEvent e)
    {
    }
}
