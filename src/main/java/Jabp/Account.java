package Jabp;

import java.awt.Choice;
import java.awt.TextField;
import java.text.NumberFormat;

/**
 * An account. Balances are in the home currency: the opening balance plus the amounts of its
 * transactions. The opening balance is entered in the account's currency and divided by its rate.
 */
class Account extends Balance {
	String name = "";
	String description = "";
	String currency = "";
	String type = "";
	TransactionIndex ti;
	TransactionView tv;
	TimedMessage tm;

	Account() {
		if (Jabp.homeCurrency != null)
			currency = Jabp.homeCurrency.code;
	}

	Account getUserInput() {
		type = "Bank";
		return dialog(this, "New account");
	}

	/**
	 * Changes a in place and returns it (null when cancelled or the name is empty); a new opening
	 * balance moves the other balances by the same difference. A rename is handled by AccountView.
	 */
	Account editAccount(Account a) {
		return dialog(a, "Edit account");
	}

	Account dialog(Account a, String title) {
		NumberFormat nf = Transaction.nf();
		Currency ccy = Jabp.ccys.getCurrency(a.currency);
		double rate = ccy == null ? 1.0 : ccy.rate;
		DialogManager dm = new DialogManager(title);
		TextField tf1 = dm.addTextField("Name", a.name);
		TextField tf2 = dm.addTextField("Description", a.description);
		Choice ch1 = dm.addChoice("Type");
		String types = "Bank,Cash,Credit Card,Asset,Liability";
		for (String s : types.split(","))
			dm.addChoiceItem(ch1, s);
		if (!("," + types + ",").contains("," + a.type + ","))
			dm.addChoiceItem(ch1, a.type);
		dm.setSelectedChoice(ch1, a.type);
		Choice ch2 = Transaction.choice(dm, "Currency", Transaction.codes(), a.currency);
		TextField tf3 = dm.addTextField("Opening balance", nf.format(a.open * rate));
		dm.addOKCancelButtons();
		dm.centerShow();
		dm.dispose();
		if (!dm.checkButtons())
			return null;
		if (dm.getUserText(tf1).equals("")) {
			tm = new TimedMessage("No name supplied");
			return null;
		}
		a.name = dm.getUserText(tf1);
		a.description = dm.getUserText(tf2);
		a.type = dm.getSelectedChoiceString(ch1);
		a.currency = dm.getSelectedChoiceString(ch2);
		double d = dm.getUserDouble(tf3) / Jabp.ccys.getCurrency(a.currency).rate - a.open;
		a.open += d;
		a.current += d;
		a.today += d;
		a.reconciled += d;
		return a;
	}

	void showAccount(Account a) {
		NumberFormat nf = Transaction.nf();
		DialogManager dm = new DialogManager("Show account");
		dm.addText("Name", a.name);
		dm.addText("Description", a.description);
		dm.addText("Type", a.type);
		dm.addText("Currency", a.currency);
		dm.addText("Opening balance", nf.format(a.open));
		dm.addText("Current balance", nf.format(a.current));
		dm.addText("Today balance", nf.format(a.today));
		dm.addText("Reconciled balance", nf.format(a.reconciled));
		dm.addButton("OK");
		dm.centerShow();
		dm.dispose();
	}

	/**
	 * Adds the amount to current; with b also to today (unless dated after today) and to
	 * reconciled (when reconciled).
	 */
	void addTransactionToBalance(Transaction t, boolean b) {
		change(t, t.amount, b);
	}

	void subtractTransactionFromBalance(Transaction t, boolean b) {
		change(t, -t.amount, b);
	}
}
