package Jabp;

import java.util.Date;

/**
 * Date of a transaction and the byte offset of its record in the transaction file.
 */
class DatePosition {
	Date date;
	int position;

	DatePosition(Date date, int position) {
		this.date = date;
		this.position = position;
	}
}
