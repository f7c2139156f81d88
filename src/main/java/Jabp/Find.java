package Jabp;

import java.util.Date;

/**
 * A search: its type (the item chosen in FindView), the account to search, the text and the
 * amount range, and the date range.
 */
class Find {
	int findType;
	String accountName;
	String string;
	double minAmount;
	double maxAmount;
	Date fromDate;
	Date toDate;

	Find(int findType, String accountName, String string, double minAmount, double maxAmount,
			Date fromDate, Date toDate) {
		this.findType = findType;
		this.accountName = accountName;
		this.string = string;
		this.minAmount = minAmount;
		this.maxAmount = maxAmount;
		this.fromDate = fromDate;
		this.toDate = toDate;
	}
}
