package Jabp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * ht maps a standing order name to a DateIndexPosition holding its processing date, its rank and
 * the byte offset of its record. Ranks run from the latest processing date (0) to the earliest, so
 * the view, which draws the highest rank first, shows the next order due at the top. Each record
 * is a valid flag, name, amount, account name, category name, reference, processing, start and end
 * dates, period and interval.
 */
class StandingOrderStore {

	Hashtable ht = new Hashtable();
	File af, ai;
	String jabpName;
	RandomAccessFile raf;
	DataInputStream dis;
	DataOutputStream dos;
	TimedMessage tm;
	UntimedMessage um;
	int length;
	boolean validRecord;
	// Set by callers around toByteArray and by standingOrderFromByteArray: the JabpLite record of a
	// transfer carries the account at the other end.
	boolean transferFlag;
	String transferAccount = "";

	StandingOrderStore(File f) {
		jabpName = f.getAbsolutePath();
		af = new File(jabpName + "_StandingOrderFile.jabp");
		ai = new File(jabpName + "_StandingOrderIndex.jabp");
		// As in AccountStore, the index is loaded, so closeStandingOrderFiles must have saved it.
		if (ai.exists())
			loadIndex(ai);
		openRandomAccessFile2();
	}

	/**
	 * Orders dated earlier than the new one move up one rank and the new order takes the smallest
	 * rank they held, or size() if there are none; this keeps ranks in processing-date order.
	 */
	void addStandingOrder2(StandingOrder s) {
		try {
			insertIndex(s.name, s.processingDate, (int) raf.length());
			raf.seek(raf.length());
		} catch (IOException ex) {
			tm = new TimedMessage(ex + " in addStandingOrder2");
			System.out.println(ex);
			return;
		}
		writeRecord(raf, s);
	}

	void insertIndex(String name, Date date, int pos) {
		int ix = size();
		for (Enumeration e = ht.keys(); e.hasMoreElements();) {
			DateIndexPosition dip = (DateIndexPosition) ht.get(e.nextElement());
			if (dip.date.before(date)) {
				if (dip.index < ix)
					ix = dip.index;
				dip.index++;
			}
		}
		ht.put(name, new DateIndexPosition(date, ix, pos));
	}

	/**
	 * Rewrites the order found under s.name, in place or (append) at the end of the file with the
	 * old record marked deleted, and re-ranks it by its processing date.
	 */
	void setStandingOrder2(StandingOrder s, boolean append) {
		if (!ht.containsKey(s.name)) {
			System.out.println("Could not find " + s.name + " in setStandingOrder2");
			return;
		}
		DateIndexPosition dip = (DateIndexPosition) ht.get(s.name);
		int pos = dip.position;
		try {
			raf.seek(pos);
			if (append) {
				raf.writeBoolean(false);
				pos = (int) raf.length();
				raf.seek(pos);
			}
		} catch (IOException ex) {
			tm = new TimedMessage(ex + " in setStandingOrder2");
			System.out.println(ex + " in setStandingOrder2");
			return;
		}
		writeRecord(raf, s);
		removeIndex(s.name);
		insertIndex(s.name, s.processingDate, pos);
	}

	void removeIndex(String name) {
		DateIndexPosition dip = (DateIndexPosition) ht.remove(name);
		for (Enumeration e = ht.elements(); e.hasMoreElements();) {
			DateIndexPosition p = (DateIndexPosition) e.nextElement();
			if (p.index > dip.index)
				p.index--;
		}
	}

	/**
	 * As AccountStore.getAccount(int): when no rank matches, the last name enumerated is read, so
	 * a loop deleting ranks 0..size()-1 in turn still deletes every order.
	 */
	StandingOrder getStandingOrder(int i) {
		String name = "";
		for (Enumeration e = ht.keys(); e.hasMoreElements();) {
			name = (String) e.nextElement();
			if (((DateIndexPosition) ht.get(name)).index == i)
				break;
		}
		return getStandingOrder(name);
	}

	StandingOrder getStandingOrder(String name) {
		if (!ht.containsKey(name))
			return null;
		try {
			raf.seek(((DateIndexPosition) ht.get(name)).position);
			StandingOrder s = readRecord(raf);
			return validRecord ? s : null;
		} catch (IOException ex) {
			tm = new TimedMessage(ex + " in getStandingOrder");
			System.out.println(ex + " in getStandingOrder");
			return null;
		}
	}

	/**
	 * Reads the next valid record after openDataInputStream, skipping deleted ones.
	 */
	StandingOrder getStandingOrder2() {
		try {
			StandingOrder s;
			do {
				s = readRecord(dis);
			} while (!validRecord);
			return s;
		} catch (IOException ex) {
			tm = new TimedMessage(ex + " in getStandingOrder2");
			System.out.println(ex + " in getStandingOrder2");
			return null;
		}
	}

	void deleteStandingOrder(StandingOrder s) {
		if (!ht.containsKey(s.name))
			return;
		try {
			raf.seek(((DateIndexPosition) ht.get(s.name)).position);
			raf.writeBoolean(false);
		} catch (IOException ex) {
			tm = new TimedMessage(ex + " in deleteStandingOrder");
			System.out.println(ex + " in deleteStandingOrder");
			return;
		}
		removeIndex(s.name);
	}

	/**
	 * Account and category are read as objects holding only their names; callers that need
	 * balances get them from Jabp.as and Jabp.cs.
	 */
	StandingOrder readRecord(DataInput in) throws IOException {
		StandingOrder s = new StandingOrder();
		validRecord = in.readBoolean();
		s.name = in.readUTF();
		s.amount = in.readDouble();
		s.account = new Account();
		s.account.name = in.readUTF();
		s.category = new Category();
		s.category.name = in.readUTF();
		s.reference = in.readUTF();
		s.processingDate = new Date(in.readLong());
		s.startDate = new Date(in.readLong());
		s.endDate = new Date(in.readLong());
		s.period = in.readInt();
		s.interval = in.readInt();
		return s;
	}

	void writeRecord(DataOutput out, StandingOrder s) {
		try {
			out.writeBoolean(true);
			out.writeUTF(s.name);
			out.writeDouble(s.amount);
			out.writeUTF(s.account.name);
			out.writeUTF(s.category.name);
			out.writeUTF(s.reference);
			out.writeLong(s.processingDate.getTime());
			out.writeLong(s.startDate.getTime());
			out.writeLong(s.endDate.getTime());
			out.writeInt(s.period);
			out.writeInt(s.interval);
		} catch (IOException ex) {
			tm = new TimedMessage(ex + " in writeStandingOrder");
			System.out.println(ex + " in writeStandingOrder");
		}
	}

	/**
	 * 1 flag byte + 4 UTF length prefixes of 2 bytes + amount 8 + 3 dates of 8 + 2 ints of 4 = 49,
	 * plus the UTF-8 bytes of name, account, category and reference.
	 */
	int calculateStandingOrderLength(StandingOrder s) {
		try {
			length = 49 + s.name.getBytes("UTF8").length + s.account.name.getBytes("UTF8").length
					+ s.category.name.getBytes("UTF8").length + s.reference.getBytes("UTF8").length;
		} catch (UnsupportedEncodingException ex) {}
		return length;
	}

	void openDataInputStream() {
		try {
			dis = new DataInputStream(new BufferedInputStream(new FileInputStream(af), 8192));
		} catch (IOException ex) {
			tm = new TimedMessage(ex + " in openDataInputStream");
			System.out.println(ex + " in openDataInputStream");
		}
	}

	void closeDataInputStream() {
		try {
			dis.close();
		} catch (IOException ex) {
			System.out.println(ex);
		}
	}

	void openRandomAccessFile2() {
		try {
			raf = new RandomAccessFile(af, "rw");
		} catch (IOException ex) {
			tm = new TimedMessage(ex + " in openRandomAccessFile");
			System.out.println(ex + " in openRandomAccessFile");
		}
	}

	void closeRandomAccessFile() {
		try {
			raf.close();
		} catch (IOException ex) {
			System.out.println(ex);
		}
	}

	void closeStandingOrderFiles() {
		um = new UntimedMessage("Closing standing order files...");
		closeRandomAccessFile();
		saveIndex(ai);
		um.removeMessage();
	}

	void deleteStandingOrderFiles() {
		af.delete();
		ai.delete();
	}

	void compressStandingOrderFiles() {
		updateStandingOrderFile(null, null, false);
	}

	/**
	 * Copies the valid records to a new file, replacing the account name (isAccount) or category
	 * name oldName by newName when oldName is not null, and saves the index with the new offsets.
	 * Ranks are kept. As in AccountStore, the random access file is left closed: callers reopen
	 * the store.
	 */
	void updateStandingOrderFile(String oldName, String newName, boolean isAccount) {
		File tempFile = new File(jabpName + "_StandingOrderTemp.jabp");
		if (tempFile.exists())
			tempFile.delete();
		um = new UntimedMessage(oldName == null ? "Compressing standing orders..." : "Updating standing orders...");
		try {
			raf.close();
			dis = new DataInputStream(new BufferedInputStream(new FileInputStream(af), 8192));
			dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile), 8192));
			int offset = 0;
			while (true) {
				StandingOrder s;
				try {
					s = readRecord(dis);
				} catch (EOFException e) {
					break;
				}
				if (!validRecord || !ht.containsKey(s.name))
					continue;
				if (oldName != null && isAccount && s.account.name.equals(oldName))
					s.account.name = newName;
				if (oldName != null && !isAccount && s.category.name.equals(oldName))
					s.category.name = newName;
				writeRecord(dos, s);
				((DateIndexPosition) ht.get(s.name)).position = offset;
				offset += calculateStandingOrderLength(s);
			}
			dis.close();
			dos.close();
			af.delete();
			if (!tempFile.renameTo(af)) {
				tm = new TimedMessage("Could not rename StandingOrderFile");
				System.out.println("Could not rename StandingOrderFile");
			}
			saveIndex(ai);
		} catch (IOException ex) {
			tm = new TimedMessage(ex + " in updateStandingOrderFile");
			System.out.println(ex + " in updateStandingOrderFile");
		}
		um.removeMessage();
	}

	/**
	 * Rebuilds the index from the valid records of the file, ranks them by processing date and
	 * saves it. The random access file is left closed, as in AccountStore.recreateAccountIndex.
	 */
	void recreateStandingOrderIndex() {
		ht = new Hashtable();
		um = new UntimedMessage("Recreating standing order index...");
		try {
			raf.close();
			dis = new DataInputStream(new BufferedInputStream(new FileInputStream(af), 8192));
			int offset = 0;
			while (true) {
				StandingOrder s;
				try {
					s = readRecord(dis);
				} catch (EOFException e) {
					break;
				}
				if (validRecord)
					ht.put(s.name, new DateIndexPosition(s.processingDate, size(), offset));
				offset += calculateStandingOrderLength(s);
			}
			dis.close();
		} catch (IOException ex) {
			tm = new TimedMessage(ex + " in recreateStandingOrderIndex");
			System.out.println(ex + " in recreateStandingOrderIndex");
		}
		sortStandingOrderIndex();
		saveIndex(ai);
		um.removeMessage();
	}

	/**
	 * Standing orders hold no balances: the transactions they created are already in the
	 * transaction file and were re-applied by TransactionStore.reGenerate, so applying the orders
	 * again would count them twice. Here the index is rebuilt from the file so that it agrees with
	 * it when FrameManager saves it before reopening the files.
	 */
	void reGenerate() {
		recreateStandingOrderIndex();
	}

	/**
	 * Ranks by processing date, latest first (rank 0), as addStandingOrder2 keeps them.
	 */
	void sortStandingOrderIndex() {
		Vector dates = new Vector();
		Vector names = new Vector();
		for (Enumeration e = ht.keys(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			names.addElement(name);
			dates.addElement(((DateIndexPosition) ht.get(name)).date);
		}
		Sort.sortDateName(dates, names, 0, size() - 1, false);
		for (int i = 0; i < names.size(); i++)
			((DateIndexPosition) ht.get(names.elementAt(i))).index = i;
	}

	void loadIndex(File f) {
		ht = new Hashtable();
		try {
			dis = new DataInputStream(new BufferedInputStream(new FileInputStream(f), 8192));
			// Format: entry count, then name, processing date, rank and offset per entry.
			int n = dis.readInt();
			for (int i = 0; i < n; i++) {
				String name = dis.readUTF();
				Date date = new Date(dis.readLong());
				int index = dis.readInt();
				ht.put(name, new DateIndexPosition(date, index, dis.readInt()));
			}
			dis.close();
		} catch (IOException ex) {
			System.out.println(ex + " loading standing order index");
			tm = new TimedMessage(ex + " loading standing order index");
		}
	}

	void saveIndex(File f) {
		try {
			dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f), 8192));
			dos.writeInt(ht.size());
			for (Enumeration e = ht.keys(); e.hasMoreElements();) {
				String name = (String) e.nextElement();
				DateIndexPosition dip = (DateIndexPosition) ht.get(name);
				dos.writeUTF(name);
				dos.writeLong(dip.date.getTime());
				dos.writeInt(dip.index);
				dos.writeInt(dip.position);
			}
			dos.close();
		} catch (IOException ex) {
			System.out.println(ex + " saving standing order index");
			tm = new TimedMessage(ex + " saving standing order index");
		}
	}

	/**
	 * JabpLite layout: name, amount in int hundredths, reference, account, category, transfer flag
	 * (from transferFlag) followed by transferAccount when set, processing, start and end dates
	 * shifted back by the hours offset, period and interval.
	 */
	byte[] toByteArray(StandingOrder s) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baos);
		try {
			out.writeUTF(s.name);
			out.writeInt((int) Math.rint(s.amount * 100d));
			out.writeUTF(s.reference);
			out.writeUTF(s.account.name);
			out.writeUTF(s.category.name);
			out.writeBoolean(transferFlag);
			if (transferFlag)
				out.writeUTF(transferAccount);
			out.writeLong(s.processingDate.getTime() - Jabp.fm.hoursOffset);
			out.writeLong(s.startDate.getTime() - Jabp.fm.hoursOffset);
			out.writeLong(s.endDate.getTime() - Jabp.fm.hoursOffset);
			out.writeInt(s.period);
			out.writeInt(s.interval);
			out.close();
		} catch (IOException ex) {}
		return baos.toByteArray();
	}

	/**
	 * Reads toByteArray's layout and sets transferFlag and transferAccount from it.
	 */
	StandingOrder standingOrderFromByteArray(byte[] b) {
		StandingOrder s = new StandingOrder();
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
			s.name = in.readUTF();
			s.amount = in.readInt() / 100d;
			s.reference = in.readUTF();
			s.account = new Account();
			s.account.name = in.readUTF();
			s.category = new Category();
			s.category.name = in.readUTF();
			transferFlag = in.readBoolean();
			transferAccount = transferFlag ? in.readUTF() : "";
			s.processingDate = new Date(in.readLong() + Jabp.fm.hoursOffset);
			s.startDate = new Date(in.readLong() + Jabp.fm.hoursOffset);
			s.endDate = new Date(in.readLong() + Jabp.fm.hoursOffset);
			s.period = in.readInt();
			s.interval = in.readInt();
			in.close();
		} catch (IOException ex) {
			System.err.println(ex + " sos4a");
		}
		return s;
	}

	/**
	 * Day key as GraphView computes it: (year - 1970) * 366 + day of year, in local time.
	 */
	static long days(Date d) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		return (c.get(Calendar.YEAR) - 1970) * 366 + c.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * The occurrence after s.processingDate, stepped by period and interval as GraphView does:
	 * monthly orders move back towards the start date's day in 31-day months, and towards at most
	 * 30 in 30-day months.
	 */
	static Date nextDate(StandingOrder s) {
		Calendar c2 = Calendar.getInstance();
		c2.setTime(s.processingDate);
		if (s.period == 0)
			c2.add(Calendar.YEAR, s.interval);
		if (s.period == 1) {
			Calendar c3 = Calendar.getInstance();
			c3.setTime(s.startDate);
			c2.add(Calendar.MONTH, s.interval);
			int a1 = c3.get(Calendar.DATE);
			int a2 = c2.get(Calendar.DATE);
			int a3 = c2.get(Calendar.MONTH);
			if (a3 == Calendar.JANUARY || a3 == Calendar.MARCH || a3 == Calendar.MAY || a3 == Calendar.JULY
					|| a3 == Calendar.AUGUST || a3 == Calendar.OCTOBER || a3 == Calendar.DECEMBER) {
				if (a1 > a2)
					c2.add(Calendar.DATE, a1 - a2);
			} else if (a3 == Calendar.APRIL || a3 == Calendar.JUNE || a3 == Calendar.SEPTEMBER
					|| a3 == Calendar.NOVEMBER) {
				a1 = Math.min(a1, 30);
				if (a1 > a2)
					c2.add(Calendar.DATE, a1 - a2);
			}
		}
		if (s.period == 2)
			c2.add(Calendar.WEEK_OF_MONTH, s.interval);
		if (s.period == 3)
			c2.add(Calendar.DATE, s.interval);
		return c2.getTime();
	}

	/**
	 * The total of every occurrence from each order's processing date up to d and not past its
	 * end date, for account a or, when all is true, for every account.
	 */
	double futureStandingOrders(Date d, Account a, boolean all) {
		double total = 0.0;
		long limit = days(d);
		for (Enumeration e = ht.keys(); e.hasMoreElements();) {
			StandingOrder s = getStandingOrder((String) e.nextElement());
			if (s == null || !(all || s.account.name.equals(a.name)))
				continue;
			long end = days(s.endDate);
			while (days(s.processingDate) <= limit && days(s.processingDate) <= end) {
				total += s.amount;
				s.processingDate = nextDate(s);
			}
		}
		return total;
	}

	/**
	 * Creates a transaction for every occurrence due up to d, moves each order's processing date
	 * past d and deletes orders that have passed their end date. When check is true (the start-up
	 * check), nothing happens unless an order is due, and the user is first offered Defer or
	 * Process; Defer leaves everything as it is.
	 */
	void processStandingOrders(Date d, boolean check) {
		long limit = days(d);
		Vector v = new Vector();
		Hashtable accounts = new Hashtable();
		boolean due = false;
		for (Enumeration e = ht.keys(); e.hasMoreElements();) {
			StandingOrder s = getStandingOrder((String) e.nextElement());
			if (s == null)
				continue;
			v.addElement(s);
			accounts.put(s.name, s.account.name);
			if (days(s.processingDate) <= limit)
				due = true;
		}
		if (check) {
			if (!due)
				return;
			DialogManager dm = new DialogManager("Standing orders");
			dm.addText2("Standing orders are due");
			dm.addButton("Defer");
			dm.addButton("Process");
			dm.centerShow();
			String button = dm.checkButtonText();
			dm.dispose();
			if (!button.equals("Process"))
				return;
		}
		um = new UntimedMessage("Processing standing orders...");
		long id = System.currentTimeMillis();
		for (int i = 0; i < v.size(); i++) {
			StandingOrder s = (StandingOrder) v.elementAt(i);
			long end = days(s.endDate);
			Account a = Jabp.as.getAccount(s.account.name);
			Category c = Jabp.cs.getCategory(s.category.name);
			Account other = null;
			if (s.category.name.equals("Transfer") && s.name.length() > 2) {
				String base = s.name.substring(0, s.name.length() - 2);
				String name = s.name.endsWith(" >") ? base + " <" : base + " >";
				if (accounts.containsKey(name))
					other = Jabp.as.getAccount((String) accounts.get(name));
			}
			boolean changed = false;
			while (a != null && c != null && days(s.processingDate) <= limit && days(s.processingDate) <= end) {
				Transaction t = new Transaction();
				t.description = s.name;
				t.amount = s.amount;
				t.category = c;
				t.reference = s.reference;
				t.currency = Jabp.homeCurrency.code;
				t.account = a;
				t.transferAccount = other;
				t.transactionDate = s.processingDate;
				t.uniqueID = id++;
				a.ti = new TransactionIndex(a);
				a.ti.addTransaction(t);
				a.ti.updateIndexFile(a);
				a.addTransactionToBalance(t, true);
				Jabp.as.setAccount(a, false);
				c.addTransactionToBalance(t, false);
				Jabp.cs.setCategory(c, false);
				Jabp.fm.writeSyncRecord(Jabp.ts.toByteArray(t), 7);
				s.processingDate = nextDate(s);
				changed = true;
			}
			if (days(s.processingDate) > end) {
				Jabp.jp.reclaimSpace += calculateStandingOrderLength(s);
				deleteStandingOrder(s);
			} else if (changed) {
				setStandingOrder2(s, false);
			}
		}
		um.removeMessage();
	}

	int size() {
		return ht.size();
	}
}
