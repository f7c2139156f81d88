package Jabp;

import java.awt.TextField;

/**
 * A category. Its current balance is the expense total: debits (negative amounts) raise it. With b
 * true today and reconciled are kept as well, as for Account.
 */
class Category extends Balance {
	String name = "";
	TimedMessage tm;

	Category() {
	}

	Category getUserInput() {
		return dialog(this, "New category");
	}

	/**
	 * Renames c in place and returns it, or null; the special categories None, Split and Transfer
	 * keep their names.
	 */
	Category editCategory(Category c) {
		return dialog(c, "Edit category");
	}

	Category dialog(Category c, String title) {
		DialogManager dm = new DialogManager(title);
		TextField tf = null;
		boolean special = c.name.equals("None") || c.name.equals("Split") || c.name.equals("Transfer");
		if (special)
			dm.addText("Name", c.name);
		else
			tf = dm.addTextField("Name", c.name);
		dm.addOKCancelButtons();
		dm.centerShow();
		dm.dispose();
		if (!dm.checkButtons())
			return null;
		if (special)
			return c;
		if (dm.getUserText(tf).equals("")) {
			tm = new TimedMessage("No name supplied");
			return null;
		}
		c.name = dm.getUserText(tf);
		return c;
	}

	void showCategory(Category c) {
		DialogManager dm = new DialogManager("Show category");
		dm.addText("Name", c.name);
		dm.addText("Balance", Transaction.nf().format(c.current));
		dm.addButton("OK");
		dm.centerShow();
		dm.dispose();
	}

	void addTransactionToBalance(Transaction t, boolean b) {
		change(t, -t.amount, b);
	}

	void subtractTransactionFromBalance(Transaction t, boolean b) {
		change(t, t.amount, b);
	}

	void addSplitToBalance(Split s) {
		current -= s.amount;
	}

	void subtractSplitFromBalance(Split s) {
		current += s.amount;
	}
}
