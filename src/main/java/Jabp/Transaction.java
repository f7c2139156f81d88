package Jabp;

import java.util.Date;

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

	Transaction() {
	}

	Transaction cloneTransaction(Transaction t) throws CloneNotSupportedException { return null; }
	Transaction editTransaction(Transaction t) { return null; }
	Account getMoveAccount() { return null; }
	Transaction getTransferTransaction(Transaction t) { return null; }
	Transaction getUserInput(Account a, Regular r) { return null; }
	boolean showTransaction(Transaction t, boolean b) { return false; }
}
