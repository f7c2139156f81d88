package Jabp;

import java.io.File;
import java.util.Date;
import java.util.Hashtable;

class StandingOrderStore {
	Hashtable ht = new Hashtable();
	File af, ai;
	boolean transferFlag;
	String transferAccount = "";

	StandingOrderStore(File f) { }

	void addStandingOrder2(StandingOrder s) { }
	int calculateStandingOrderLength(StandingOrder s) { return 0; }
	void closeDataInputStream() { }
	void closeRandomAccessFile() { }
	void closeStandingOrderFiles() { }
	void compressStandingOrderFiles() { }
	void deleteStandingOrder(StandingOrder s) { }
	void deleteStandingOrderFiles() { }
	double futureStandingOrders(Date d, Account a, boolean b) { return 0; }
	StandingOrder getStandingOrder(String s) { return null; }
	StandingOrder getStandingOrder(int i) { return null; }
	StandingOrder getStandingOrder2() { return null; }
	void openDataInputStream() { }
	void openRandomAccessFile2() { }
	void processStandingOrders(Date d, boolean b) { }
	void reGenerate() { }
	void recreateStandingOrderIndex() { }
	void setStandingOrder2(StandingOrder s, boolean b) { }
	int size() { return ht.size(); }
	void sortStandingOrderIndex() { }
	StandingOrder standingOrderFromByteArray(byte[] b) { return null; }
	byte[] toByteArray(StandingOrder s) { return null; }
	void updateStandingOrderFile(String s1, String s2, boolean b) { }
}
