package Jabp;

import java.util.Date;

class StandingOrder {
	String name = "";
	double amount;
	Account account;
	Category category;
	String reference = "";
	Date processingDate, startDate, endDate;
	int period = 1;
	int interval = 1;

	StandingOrder() {
	}

	StandingOrder getUserInput() { return null; }
	StandingOrder editStandingOrder(StandingOrder s) { return null; }
	void showStandingOrder(StandingOrder s) { }
	StandingOrder getTransferStandingOrder(StandingOrder s) { return null; }
}
