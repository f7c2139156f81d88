package Jabp;

class Regular {
	String description = "";
	String amount = "";
	String category = "";
	String reference = "";

	Regular() {
	}

	Regular processRegular(Transaction t) { return null; }
}
