package Jabp;

class Account {
	String name = "";
	String description = "";
	String currency = "";
	String type = "";
	double open, current, today, reconciled;
	TransactionIndex ti;
	TransactionView tv;

	Account() {
	}

	Account getUserInput() { return null; }
	Account editAccount(Account a) { return null; }
	void showAccount(Account a) { }
	void addTransactionToBalance(Transaction t, boolean b) { }
	void subtractTransactionFromBalance(Transaction t, boolean b) { }
}
