package Jabp;

import java.awt.Choice;
import java.awt.TextField;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

/**
 * A payment made into or out of an account every interval periods (period 0..3 = Yearly, Monthly,
 * Weekly, Daily). The amount is in the home currency, debits negative. A transfer is kept as two
 * orders, "name >" (the debit, amount negative) and "name <" (the credit), one per account.
 * startDate keeps the day of month that monthly orders return to after short months.
 */
class StandingOrder {
	String name = "";
	double amount;
	Account account;
	Category category;
	String reference = "";
	Date processingDate, startDate, endDate;
	int period = 1;
	int interval = 1;
	TimedMessage tm;

	static final String[] PERIODS = { "Yearly", "Monthly", "Weekly", "Daily" };

	StandingOrder() {
		processingDate = new Date();
		startDate = processingDate;
		// Without an end date chosen, an order runs for ten years.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.YEAR, 10);
		endDate = c.getTime();
	}

	StandingOrder getUserInput() {
		StandingOrder s = new StandingOrder();
		return showDialog(s, "New standing order", true);
	}

	/**
	 * Changes s in place and returns it, or returns null on Cancel or bad input.
	 */
	StandingOrder editStandingOrder(StandingOrder s) {
		return showDialog(s, "Edit standing order", false);
	}

	/**
	 * The dialog of getUserInput and editStandingOrder. The amount shown is the absolute home
	 * currency amount; one entered in another currency is divided by that currency's rate, as in
	 * Split. The "1>" and "2>" buttons choose the processing and end dates and show the dialog
	 * again. A changed processing date also becomes the start date.
	 */
	StandingOrder showDialog(StandingOrder s, String title, boolean isNew) {
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMinimumFractionDigits(2);
		nf.setMaximumFractionDigits(2);
		DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		DateFormat df2 = new SimpleDateFormat("dd/MM/yyyy HH");

		DialogManager dm = new DialogManager(title);
		TextField nameTF = dm.addTextField("Name", s.name);
		TextField amountTF = dm.addTextField("Amount", isNew && s.amount == 0.0 ? "" : nf.format(Math.abs(s.amount)));
		Choice drcr = dm.addChoice("DR/CR");
		dm.addChoiceItem(drcr, "Debit");
		dm.addChoiceItem(drcr, "Credit");
		dm.setSelectedChoice(drcr, s.amount > 0.0 ? 1 : 0);
		TextField referenceTF = dm.addTextField("Reference", s.reference);
		Choice accountCh = dm.addChoice("Account");
		addSortedChoice(dm, accountCh, Jabp.as.ht.keys(), s.account == null ? "" : s.account.name);
		Choice categoryCh = dm.addChoice("Category");
		addSortedChoice(dm, categoryCh, Jabp.cs.ht.keys(), s.category == null ? "None" : s.category.name);
		TextField processingTF = dm.addTextFieldWithButton("Processing Date", df.format(s.processingDate), "1>");
		TextField endTF = dm.addTextFieldWithButton("End Date", df.format(s.endDate), "2>");
		Choice currencyCh = dm.addChoice("Currency");
		Vector codes = new Vector();
		for (int i = 0; i < Jabp.ccys.size(); i++)
			codes.addElement(Jabp.ccys.getCurrency(i).code);
		addSortedChoice(dm, currencyCh, codes.elements(), Jabp.homeCurrency.code);
		Choice periodCh = dm.addChoice("Period");
		for (int i = 0; i < PERIODS.length; i++)
			dm.addChoiceItem(periodCh, PERIODS[i]);
		dm.setSelectedChoice(periodCh, s.period);
		TextField intervalTF = dm.addTextField("Interval", String.valueOf(s.interval));
		dm.addOKCancelButtons();
		dm.centerShow();

		if (!dm.checkButtons()) {
			dm.dispose();
			return null;
		}
		s.name = dm.getUserText(nameTF);
		if (s.name.equals("")) {
			tm = new TimedMessage("No name supplied");
			dm.dispose();
			return null;
		}
		s.amount = dm.getUserDouble(amountTF);
		if (dm.getSelectedChoiceItem(drcr) == 0)
			s.amount = -s.amount;
		Currency ccy = Jabp.ccys.getCurrency(dm.getSelectedChoiceString(currencyCh));
		if (ccy != null)
			s.amount /= ccy.rate;
		s.reference = dm.getUserText(referenceTF);
		s.account = Jabp.as.getAccount(dm.getSelectedChoiceString(accountCh));
		s.category = Jabp.cs.getCategory(dm.getSelectedChoiceString(categoryCh));
		s.period = dm.getSelectedChoiceItem(periodCh);
		s.interval = (int) dm.getUserDouble(intervalTF);
		if (s.interval < 1) {
			tm = new TimedMessage("Interval must be 1 or more");
			dm.dispose();
			return null;
		}
		// Text that does not parse leaves the date as it was.
		try {
			setProcessingDate(s, df2.parse(dm.getUserText(processingTF) + " 02"), isNew);
		} catch (ParseException e) {
		}
		try {
			s.endDate = df2.parse(dm.getUserText(endTF) + " 02");
		} catch (ParseException e) {
		}

		String button = dm.checkButtonText();
		dm.dispose();
		if (button.equals("1>") || button.equals("2>")) {
			GregorianCalendar c = new GregorianCalendar();
			c.setTime(button.equals("1>") ? s.processingDate : s.endDate);
			DateChooser dc = new DateChooser(Jabp.fm, c);
			if (dc.showDateChooser() == 1) {
				if (button.equals("1>"))
					setProcessingDate(s, dc.getDate().getTime(), isNew);
				else
					s.endDate = dc.getDate().getTime();
			}
			return showDialog(s, title, isNew);
		}
		return s;
	}

	void setProcessingDate(StandingOrder s, Date d, boolean isNew) {
		if (isNew || StandingOrderStore.days(d) != StandingOrderStore.days(s.processingDate))
			s.startDate = d;
		s.processingDate = d;
	}

	void addSortedChoice(DialogManager dm, Choice ch, java.util.Enumeration e, String selected) {
		Vector v = new Vector();
		while (e.hasMoreElements())
			v.addElement(e.nextElement());
		Sort.sortString(v, 0, v.size() - 1, false);
		for (int i = 0; i < v.size(); i++)
			dm.addChoiceItem(ch, (String) v.elementAt(i));
		dm.setSelectedChoice(ch, selected);
	}

	void showStandingOrder(StandingOrder s) {
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMinimumFractionDigits(2);
		nf.setMaximumFractionDigits(2);
		DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		DialogManager dm = new DialogManager("Show standing order");
		dm.addText("Name", s.name);
		dm.addText("Amount", nf.format(s.amount));
		dm.addText("Reference", s.reference);
		dm.addText("Account", s.account.name);
		dm.addText("Category", s.category.name);
		dm.addText("Processing Date", df.format(s.processingDate));
		dm.addText("End Date", df.format(s.endDate));
		dm.addText("Period", PERIODS[s.period]);
		dm.addText("Interval", String.valueOf(s.interval));
		dm.addButton("OK");
		dm.centerShow();
		dm.dispose();
	}

	/**
	 * Asks for the other account of a transfer and returns its order: same details, amount negated.
	 * s is renamed "name >" when it is the debit (amount negative) and "name <" otherwise, and the
	 * counterpart gets the other ending; a name already ending so is not extended again, so callers
	 * may ask again. Returns null on Cancel.
	 */
	StandingOrder getTransferStandingOrder(StandingOrder s) {
		DialogManager dm = new DialogManager("Transfer");
		Choice accountCh = dm.addChoice("Account");
		addSortedChoice(dm, accountCh, Jabp.as.ht.keys(), "");
		dm.addOKCancelButtons();
		dm.centerShow();
		if (!dm.checkButtons()) {
			dm.dispose();
			return null;
		}
		Account a = Jabp.as.getAccount(dm.getSelectedChoiceString(accountCh));
		dm.dispose();
		if (a == null)
			return null;
		String base = s.name;
		if (base.endsWith(" >") || base.endsWith(" <"))
			base = base.substring(0, base.length() - 2);
		StandingOrder t = new StandingOrder();
		s.name = base + (s.amount < 0 ? " >" : " <");
		t.name = base + (s.amount < 0 ? " <" : " >");
		t.amount = -s.amount;
		t.account = a;
		t.category = s.category;
		t.reference = s.reference;
		t.processingDate = s.processingDate;
		t.startDate = s.startDate;
		t.endDate = s.endDate;
		t.period = s.period;
		t.interval = s.interval;
		return t;
	}
}
