package Jabp;

import java.util.Date;

/**
 * Processing date, rank and byte offset of a standing order in its store's index.
 */
class DateIndexPosition {
	Date date;
	int index;
	int position;

	DateIndexPosition(Date date, int index, int position) {
		this.date = date;
		this.index = index;
		this.position = position;
	}
}
