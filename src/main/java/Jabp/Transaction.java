package Jabp;

import java.awt.Choice;
import java.awt.TextField;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One entry in an account. The amount is in the home currency, negative for a debit; currency and
 * currencyRate record the currency it was entered in and the rate used to convert it.
 */
class Transaction implements Cloneable {
	Account account;
	double amount;
	Category category;
	String currency = "";
	double currencyRate = 1.0;
	String description = "";
	boolean reconciled;
	String reference = "";
	SplitStore ss = new SplitStore();
	Date transactionDate = new Date();
	Account transferAccount;
	long uniqueID;
	TimedMessage tm;

	Transaction() {
	}

	/**
	 * The copy shares everything but its split list, whose splits are copies too.
	 */
	Transaction cloneTransaction(Transaction t) throws CloneNotSupportedException {
		Transaction c = (Transaction) t.clone();
		c.ss = new SplitStore();
		for (int i = 0; i < t.ss.size(); i++)
			c.ss.addSplit(t.ss.getSplit(i).cloneSplit(t.ss.getSplit(i)));
		return c;
	}

	/**
	 * The New transaction dialog for account a, prefilled from r when r is not null. The currency
	 * starts as the account's. Returns null when cancelled or no description is given.
	 */
	Transaction getUserInput(Account a, Regular r) {
		account = a;
		category = Jabp.cs.getCategory("None");
		currency = a.currency;
		Currency c = Jabp.ccys.getCurrency(currency);
		if (c != null)
			currencyRate = c.rate;
		if (r != null)
			useRegular(r);
		uniqueID = System.currentTimeMillis();
		return dialog(this, "New transaction", true);
	}

	/**
	 * Changes t in place and returns it, or null when cancelled or the description is empty.
	 */
	Transaction editTransaction(Transaction t) {
		return dialog(t, "Edit transaction", false);
	}

	/**
	 * Shown again after the date (">"), Match, Category and Regular buttons, with the values
	 * entered so far.
	 */
	Transaction dialog(Transaction t, String title, boolean isNew) {
		NumberFormat nf = nf();
		DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		DateFormat df2 = new SimpleDateFormat("dd/MM/yyyy HH");
		if (Jabp.ccys.getCurrency(t.currency) == null) {
			t.currency = Jabp.homeCurrency.code;
			t.currencyRate = 1.0;
		}
		if (t.category == null)
			t.category = Jabp.cs.getCategory("None");
		while (true) {
			DialogManager dm = new DialogManager(title);
			TextField tf1 = dm.addTextFieldWithButton("Description", t.description, "Match");
			TextField tf2 = dm.addTextField("Amount", t.amount == 0.0 ? "" : nf.format(Math.abs(t.amount * t.currencyRate)));
			Choice drcr = drcr(dm, t.amount);
			TextField tf3 = dm.addTextField("Reference", t.reference);
			TextField tf4 = dm.addTextFieldWithButton("Date", df.format(t.transactionDate), ">");
			Choice cat = choice(dm, "Category", keys(Jabp.cs.ht), t.category.name);
			Choice ccy = choice(dm, "Currency", codes(), t.currency);
			Choice rec = dm.addChoice("Reconciled");
			dm.addChoiceItem(rec, "No");
			dm.addChoiceItem(rec, "Yes");
			dm.setSelectedChoice(rec, t.reconciled ? 1 : 0);
			dm.addOKCancelButtons();
			dm.addButton("Category");
			if (isNew)
				dm.addButton("Regular");
			dm.centerShow();
			dm.dispose();
			String s = dm.checkButtonText();
			if (s.equals("Cancel"))
				return null;
			t.description = dm.getUserText(tf1);
			Currency c = Jabp.ccys.getCurrency(dm.getSelectedChoiceString(ccy));
			if (!c.code.equals(t.currency)) {
				t.currency = c.code;
				t.currencyRate = c.rate;
			}
			double d = dm.getUserDouble(tf2) / t.currencyRate;
			t.amount = dm.getSelectedChoiceItem(drcr) == 0 ? -d : d;
			t.reference = dm.getUserText(tf3);
			t.category = Jabp.cs.getCategory(dm.getSelectedChoiceString(cat));
			t.reconciled = dm.getSelectedChoiceItem(rec) == 1;
			try {
				t.transactionDate = df2.parse(dm.getUserText(tf4) + " 02");
			} catch (ParseException e) {
				tm = new TimedMessage("Date error");
				continue;
			}
			if (s.equals("OK")) {
				if (t.description.equals("")) {
					tm = new TimedMessage("No description supplied");
					return null;
				}
				return t;
			}
			if (s.equals(">")) {
				GregorianCalendar gc = new GregorianCalendar();
				gc.setTime(t.transactionDate);
				DateChooser dc = new DateChooser(Jabp.fm, gc);
				if (dc.showDateChooser() == 1)
					t.transactionDate = dc.getDate().getTime();
			}
			if (s.equals("Category")) {
				Category nc = new Category().getUserInput();
				if (nc != null) {
					if (Jabp.cs.getCategory(nc.name) == null) {
						Jabp.cs.addCategory2(nc);
						Jabp.fm.writeSyncRecord(Jabp.cs.toByteArray(nc), 2);
					}
					t.category = Jabp.cs.getCategory(nc.name);
				}
			}
			if (s.equals("Match"))
				t.match();
			if (s.equals("Regular")) {
				Regular r = new Regular().processRegular(t);
				if (r != null)
					t.useRegular(r);
			}
		}
	}

	/**
	 * Takes description, amount, category and reference from the newest transaction of the account
	 * whose description starts with the text typed (case ignored).
	 */
	void match() {
		String s = description.toLowerCase();
		for (int i = account.ti.size() - 1; i >= 0; i--) {
			Transaction m = account.ti.getTransaction2(account, i);
			if (m.description.toLowerCase().startsWith(s)) {
				description = m.description;
				amount = m.amount;
				reference = m.reference;
				category = Jabp.cs.getCategory(m.category.name);
				return;
			}
		}
		tm = new TimedMessage("No match found");
	}

	/**
	 * The regular's amount is taken as entered in this transaction's currency.
	 */
	void useRegular(Regular r) {
		description = r.description;
		amount = r.amount() / currencyRate;
		reference = r.reference;
		category = Jabp.cs.getCategory(r.category);
		if (category == null)
			category = Jabp.cs.getCategory("None");
	}

	/**
	 * Asks for the account to move to; null when cancelled.
	 */
	Account getMoveAccount() {
		return chooseAccount("Move to account", account.name, true);
	}

	/**
	 * Asks for the other account of a transfer and returns the matching entry there: same
	 * description, reference, date and currency, opposite amount, category Transfer. Null when no
	 * account was chosen.
	 */
	Transaction getTransferTransaction(Transaction t) {
		Account a = chooseAccount("Transfer account", t.account.name, false);
		if (a == null)
			return null;
		Transaction tt = new Transaction();
		tt.account = a;
		tt.transferAccount = t.account;
		tt.description = t.description;
		tt.amount = -t.amount;
		tt.reference = t.reference;
		tt.transactionDate = t.transactionDate;
		tt.currency = t.currency;
		tt.currencyRate = t.currencyRate;
		tt.category = Jabp.cs.getCategory("Transfer");
		tt.uniqueID = System.currentTimeMillis();
		return tt;
	}

	/**
	 * A choice of the accounts, preselecting the first one not named not. Without cancel (a
	 * transfer) there is only an OK button, as the caller asks again until one is chosen.
	 */
	Account chooseAccount(String title, String not, boolean cancel) {
		DialogManager dm = new DialogManager(title);
		Vector v = keys(Jabp.as.ht);
		Choice ch = choice(dm, "Account", v, "");
		for (int i = 0; i < v.size(); i++)
			if (!v.elementAt(i).equals(not)) {
				dm.setSelectedChoice(ch, i);
				break;
			}
		if (cancel)
			dm.addOKCancelButtons();
		else
			dm.addButton("OK");
		dm.centerShow();
		dm.dispose();
		if (!dm.checkButtons())
			return null;
		return Jabp.as.getAccount(dm.getSelectedChoiceString(ch));
	}

	/**
	 * Shows every detail of t. With so true a "Create S.O." button is added; returns true only
	 * when it is pressed.
	 */
	boolean showTransaction(Transaction t, boolean so) {
		NumberFormat nf = nf();
		DialogManager dm = new DialogManager("Show transaction");
		dm.addText("Date", new SimpleDateFormat("dd/MM/yyyy").format(t.transactionDate));
		dm.addText("Account", t.account.name);
		dm.addText("Description", t.description);
		dm.addText("Amount", nf.format(t.amount));
		dm.addText("Reference", t.reference);
		dm.addText("Category", t.category.name);
		if (t.transferAccount != null)
			dm.addText("Transfer account", t.transferAccount.name);
		if (t.category.name.equals("Split"))
			for (int i = 0; i < t.ss.size(); i++) {
				Split s = t.ss.getSplit(i);
				dm.addText("Split " + (i + 1), s.description + "  " + nf.format(s.amount) + "  " + s.category.name);
			}
		dm.addText("Currency", t.currency + " " + nf.format(t.amount * t.currencyRate));
		dm.addText("Reconciled", t.reconciled ? "Yes" : "No");
		dm.addButton("OK");
		if (so)
			dm.addButton("Create S.O.");
		dm.centerShow();
		dm.dispose();
		return dm.checkButtonText().equals("Create S.O.");
	}

	// Dialog helpers shared with Account, Category and Regular.

	static NumberFormat nf() {
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMinimumFractionDigits(2);
		nf.setMaximumFractionDigits(2);
		return nf;
	}

	/**
	 * A DR/CR choice: Debit (item 0) unless the amount is positive.
	 */
	static Choice drcr(DialogManager dm, double amount) {
		Choice ch = dm.addChoice("DR/CR");
		dm.addChoiceItem(ch, "Debit");
		dm.addChoiceItem(ch, "Credit");
		dm.setSelectedChoice(ch, amount > 0.0 ? 1 : 0);
		return ch;
	}

	/**
	 * A choice of the strings in v, sorted, with sel selected when present.
	 */
	static Choice choice(DialogManager dm, String label, Vector v, String sel) {
		Choice ch = dm.addChoice(label);
		Sort.sortString(v, 0, v.size() - 1, false);
		for (int i = 0; i < v.size(); i++)
			dm.addChoiceItem(ch, (String) v.elementAt(i));
		dm.setSelectedChoice(ch, sel);
		return ch;
	}

	static Vector keys(Hashtable ht) {
		Vector v = new Vector();
		for (Enumeration e = ht.keys(); e.hasMoreElements();)
			v.addElement(e.nextElement());
		return v;
	}

	static Vector codes() {
		Vector v = new Vector();
		for (int i = 0; i < Jabp.ccys.size(); i++)
			v.addElement(Jabp.ccys.getCurrency(i).code);
		return v;
	}
}
