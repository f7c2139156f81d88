package Jabp;

import java.io.File;

/**
 * The main class: holds the stores, the frame, the home currency, the file set and the password.
 */
class Jabp {
	static JabpProperties jp;
	static AccountStore as;
	static CategoryStore cs;
	static TransactionStore ts;
	static StandingOrderStore sos;
	static InvestmentStore is;
	static CurrencyStore ccys;
	static RegularStore rs;
	static FrameManager fm;
	static Currency homeCurrency;
	static File jabpFile;
	static String password = "";
	static String version = "";
	static boolean balancedSplitFlag = true;

	public static void main(String[] args) {
	}

	static void setJabpFiles(File f, boolean b1, boolean b2) {
	}

	static void openExistingFile(File f) {
	}
}
