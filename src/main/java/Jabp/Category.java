package Jabp;

class Category extends Balance {
	String name = "";

	Category() {
	}

	void addTransactionToBalance(Transaction t, boolean b) { }
	void subtractTransactionFromBalance(Transaction t, boolean b) { }
	void addSplitToBalance(Split s) { }
	void subtractSplitFromBalance(Split s) { }
}
