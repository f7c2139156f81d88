package Jabp;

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
}
