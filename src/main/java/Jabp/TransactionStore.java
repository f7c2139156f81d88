package Jabp;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Hashtable;

class TransactionStore {
	Hashtable ht = new Hashtable();
	File af, ai;
	RandomAccessFile raf;

	TransactionStore(File f) { }

	int calculateTransactionLength(Transaction t) { return 0; }
	void closeTransactionFiles() { }
	void compressTransactionFiles() { }
	void decrementSize() { }
	void incrementSize() { }
	void deleteTransactionFiles() { }
	void exportCSV(Account a, File f, Date d1, Date d2, boolean b1, int i1, int i2, boolean b2, int i3, boolean b3) { }
	void exportFile(Account a, File f, Date d1, Date d2, boolean b1, int i1, int i2, boolean b2) { }
	double futureTransactions(Date d, Account a, boolean b) { return 0; }
	void importFile(Account a, File f, Date d1, Date d2, boolean b, int i) { }
	void reGenerate() { }
	void recreateTransactionIndex() { }
	int size() { return 0; }
	void splitFilesOne(Date d, File f) { }
	void splitFilesTwo(Date d) { }
	byte[] toByteArray(Transaction t) { return null; }
	Transaction transactionFromByteArray(byte[] b) { return null; }
	void updateTransactionFile(String s1, String s2, boolean b) { }
}
