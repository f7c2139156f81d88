/*
 * Shows a modal month grid for picking a day, starting from the month of the given calendar's
 * time. The constructor builds the frame and fills the grid, and each month change rebuilds it.
 * showDateChooser blocks until a day, Cancel or the window close hides the dialog. A chosen day is
 * written into gc, which getDate then hands back.
 */
package Jabp;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A month calendar dialog. "<" and ">" change the month; pressing a day chooses it.
 */
class DateChooser extends Dialog implements ActionListener {

	/**
	 * Working date: its year and month pick the grid shown, and a chosen day is written into it.
	 */
	GregorianCalendar gc = new GregorianCalendar();
	/**
	 * Set to 1 only by pressing a day, so Cancel and the window close both leave 0.
	 */
	int result = 0;
	Label monthLabel = new Label("", Label.CENTER);
	Panel days = new Panel(new GridLayout(0, 7));

	DateChooser(Frame f, Calendar c) {
		super(f, "Choose date", true);
		gc.setTime(c.getTime());
		setLayout(new BorderLayout());
		Panel top = new Panel(new BorderLayout());
		Button prev = new Button("<");
		Button next = new Button(">");
		prev.addActionListener(this);
		next.addActionListener(this);
		top.add(prev, BorderLayout.WEST);
		top.add(monthLabel, BorderLayout.CENTER);
		top.add(next, BorderLayout.EAST);
		add(top, BorderLayout.NORTH);
		add(days, BorderLayout.CENTER);
		Button cancel = new Button("Cancel");
		cancel.addActionListener(this);
		add(cancel, BorderLayout.SOUTH);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				setVisible(false);
			}
		});
		fillMonth();
	}

	void fillMonth() {
		// Rebuilt from empty each time, so old day buttons never pile up across months.
		days.removeAll();
		monthLabel.setText(new SimpleDateFormat("MMMM yyyy").format(gc.getTime()));
		String[] names = { "Su", "Mo", "Tu", "We", "Th", "Fr", "Sa" };
		for (int i = 0; i < 7; i++)
			days.add(new Label(names[i], Label.CENTER));
		GregorianCalendar first = new GregorianCalendar(gc.get(Calendar.YEAR), gc.get(Calendar.MONTH), 1);
		// DAY_OF_WEEK counts Sunday as 1, so a month starting on Wednesday (4) gets 3 blank cells
		// before day 1.
		for (int i = 1; i < first.get(Calendar.DAY_OF_WEEK); i++)
			days.add(new Label(""));
		for (int d = 1; d <= gc.getActualMaximum(Calendar.DAY_OF_MONTH); d++) {
			Button b = new Button(String.valueOf(d));
			b.addActionListener(this);
			days.add(b);
		}
		validate();
	}

	public void actionPerformed(ActionEvent e) {
		String s = e.getActionCommand();
		if (s.equals("<") || s.equals(">")) {
			// The day is reset to 1 before the shift, so gc holds day 1 of the new month until a
			// day is chosen.
			gc.set(Calendar.DAY_OF_MONTH, 1);
			gc.add(Calendar.MONTH, s.equals("<") ? -1 : 1);
			fillMonth();
			pack();
			return;
		}
		if (!s.equals("Cancel")) {
			// A day button's action command is its label, so the text parses straight to the day
			// of the month.
			gc.set(Calendar.DAY_OF_MONTH, Integer.parseInt(s));
			result = 1;
		}
		setVisible(false);
	}

	/**
	 * Shows the calendar and returns 1 when a day was chosen, 0 otherwise.
	 */
	int showDateChooser() {
		pack();
		setLocationRelativeTo(getOwner());
		// Blocks here because the dialog is modal, returning once actionPerformed or the close
		// handler hides it.
		setVisible(true);
		dispose();
		return result;
	}

	GregorianCalendar getDate() {
		// Returns the dialog's own calendar object.
		return gc;
	}
}
