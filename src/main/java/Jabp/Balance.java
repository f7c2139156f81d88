package Jabp;

import java.util.Date;

/**
 * Totals of the opening, current, today and reconciled balances.
 */
class Balance {
	double open;
	double current;
	double today;
	double reconciled;

	Balance() {
	}

	/**
	 * Adds d to current; when b is true also to today unless t is dated after today, and to
	 * reconciled when t is reconciled.
	 */
	void change(Transaction t, double d, boolean b) {
		current += d;
		if (!b)
			return;
		if (Utilities.dateToDays(t.transactionDate) <= Utilities.dateToDays(new Date()))
			today += d;
		if (t.reconciled)
			reconciled += d;
	}
}
