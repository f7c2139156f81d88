package Jabp;

import java.awt.Choice;
import java.awt.TextField;
import java.text.NumberFormat;
import java.text.ParseException;

/**
 * Stored details of a frequently used transaction (kept in Jabp.rs). The amount is text in the
 * default number format, negative for a debit, as entered in the transaction dialog.
 */
class Regular {
	String description = "";
	String amount = "";
	String category = "";
	String reference = "";
	TimedMessage tm;

	Regular() {
	}

	/**
	 * Shows the list of regular transactions and returns the one picked with OK, or null. New
	 * stores the details of t (the fields of the transaction being entered) after the user checks
	 * them; Edit, Delete and Sort work on the list and show it again.
	 */
	Regular processRegular(Transaction t) {
		while (true) {
			DialogManager dm = new DialogManager("Regular transactions");
			Choice ch = dm.addChoice("Regular");
			for (int i = 0; i < Jabp.rs.size(); i++)
				dm.addChoiceItem(ch, Jabp.rs.getRegular(i).description);
			String[] buttons = {"OK", "New", "Edit", "Delete", "Sort", "Cancel"};
			for (int i = 0; i < buttons.length; i++)
				dm.addButton(buttons[i]);
			dm.centerShow();
			dm.dispose();
			String s = dm.checkButtonText();
			int i = dm.getSelectedChoiceItem(ch);
			if (s.equals("Cancel"))
				return null;
			if (s.equals("New")) {
				Regular r = new Regular();
				r.description = t.description;
				r.amount = t.amount == 0.0 ? "" : Transaction.nf().format(t.amount * t.currencyRate);
				r.category = t.category == null ? "None" : t.category.name;
				r.reference = t.reference;
				if (r.dialog("New regular") != null) {
					Jabp.rs.addRegular(r);
					Jabp.fm.writeSyncRecord(Jabp.rs.toByteArray(r), 5);
				}
				continue;
			}
			if (i < 0) {
				tm = new TimedMessage("No regular transactions");
				continue;
			}
			Regular r = Jabp.rs.getRegular(i);
			if (s.equals("OK"))
				return r;
			if (s.equals("Edit")) {
				byte[] old = Jabp.rs.toByteArray(r);
				if (r.dialog("Edit regular") != null) {
					Jabp.rs.setRegular(r, i);
					Jabp.fm.writeSyncRecord(old, -5);
					Jabp.fm.writeSyncRecord(Jabp.rs.toByteArray(r), 5);
				}
			}
			if (s.equals("Delete")) {
				DialogManager dmd = new DialogManager("Delete");
				dmd.addText2("Are you sure?");
				dmd.addOKCancelButtons();
				dmd.centerShow();
				dmd.dispose();
				if (dmd.checkButtons()) {
					Jabp.fm.writeSyncRecord(Jabp.rs.toByteArray(r), -5);
					Jabp.rs.deleteRegular(i);
				}
			}
			if (s.equals("Sort"))
				Sort.sortRegular(Jabp.rs, 0, Jabp.rs.size() - 1, false);
		}
	}

	/**
	 * Edits this regular in place: description, amount with DR/CR, category and reference.
	 * Returns null when cancelled or the description is empty.
	 */
	Regular dialog(String title) {
		double d = amount();
		DialogManager dm = new DialogManager(title);
		TextField tf1 = dm.addTextField("Description", description);
		TextField tf2 = dm.addTextField("Amount", amount.equals("") ? "" : Transaction.nf().format(Math.abs(d)));
		Choice drcr = Transaction.drcr(dm, d);
		Choice cat = Transaction.choice(dm, "Category", Transaction.keys(Jabp.cs.ht), category);
		TextField tf3 = dm.addTextField("Reference", reference);
		dm.addOKCancelButtons();
		dm.centerShow();
		dm.dispose();
		if (!dm.checkButtons())
			return null;
		if (dm.getUserText(tf1).equals("")) {
			tm = new TimedMessage("No description supplied");
			return null;
		}
		description = dm.getUserText(tf1);
		d = dm.getUserDouble(tf2);
		amount = Transaction.nf().format(dm.getSelectedChoiceItem(drcr) == 0 ? -d : d);
		category = dm.getSelectedChoiceString(cat);
		reference = dm.getUserText(tf3);
		return this;
	}

	/**
	 * The amount as a number, as RegularStore reads it; text that does not parse gives 0.
	 */
	double amount() {
		try {
			return NumberFormat.getInstance().parse(amount).doubleValue();
		} catch (ParseException e) {
			return 0.0;
		}
	}
}
