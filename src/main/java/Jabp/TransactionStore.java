package Jabp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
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
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * Every transaction of a file set in one file of records laid out as TransactionIndex.writeTransaction
 * writes them. ht maps an account name to its index (Integer 0..n-1 -> DatePosition); the index file
 * holds the count of live transactions, the number of accounts, then per account its name, entry
 * count and per entry the date in milliseconds and the record's offset.
 */
class TransactionStore {
	Hashtable ht = new Hashtable();
	File af, ai;
	RandomAccessFile raf;
	String base;
	int size, count;
	boolean valid;
	Hashtable da, dc; // balance changes per account and per category, filled by scan
	TimedMessage tm;
	UntimedMessage um;
	static final String[] FORMATS = { "dd/MM/yy", "MM/dd/yy", "dd.MM.yy", "MM.dd.yy", "dd/MM/yyyy",
			"MM/dd/yyyy", "yyyy-MM-dd" };

	TransactionStore(File f) {
		base = f.getAbsolutePath();
		af = new File(base + "_TransactionFile.jabp");
		ai = new File(base + "_TransactionIndex.jabp");
		if (ai.exists())
			loadIndex();
		try {
			raf = new RandomAccessFile(af, "rw");
		} catch (IOException ex) {
			tm = new TimedMessage(ex + " in TransactionStore");
			System.out.println(ex);
		}
	}

	void loadIndex() {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(ai), 8192));
			size = in.readInt();
			for (int i = in.readInt(); i > 0; i--) {
				Hashtable h = table(ht, in.readUTF());
				for (int j = in.readInt(); j > 0; j--)
					h.put(new Integer(h.size()), new DatePosition(new Date(in.readLong()), in.readInt()));
			}
			in.close();
		} catch (IOException ex) {
			tm = new TimedMessage(ex + " loading transaction index");
			System.out.println(ex);
		}
	}

	void saveIndex(File f, Hashtable h, int n) {
		try {
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f), 8192));
			out.writeInt(n);
			out.writeInt(h.size());
			for (Enumeration e = h.keys(); e.hasMoreElements();) {
				String s = (String) e.nextElement();
				Hashtable t = (Hashtable) h.get(s);
				out.writeUTF(s);
				out.writeInt(t.size());
				for (int i = 0; i < t.size(); i++) {
					DatePosition dp = (DatePosition) t.get(new Integer(i));
					out.writeLong(dp.date.getTime());
					out.writeInt(dp.position);
				}
			}
			out.close();
		} catch (IOException ex) {
			tm = new TimedMessage(ex + " saving transaction index");
			System.out.println(ex);
		}
	}

	static Hashtable table(Hashtable h, String name) {
		if (!h.containsKey(name))
			h.put(name, new Hashtable());
		return (Hashtable) h.get(name);
	}

	int size() {
		return size;
	}

	void incrementSize() {
		size++;
	}

	void decrementSize() {
		size--;
	}

	/** Bytes written by writeUTF for s: the 2-byte length plus modified UTF-8. */
	static int utf(String s) {
		int n = 2;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			n += c > 0 && c < 0x80 ? 1 : c < 0x800 ? 2 : 3;
		}
		return n;
	}

	/** Length of the record as TransactionIndex.writeTransaction writes it. */
	int calculateTransactionLength(Transaction t) {
		int n = 1 + utf(t.account.name) + utf(t.description) + 8 + utf(t.reference) + utf(t.category.name)
				+ utf(t.currency) + 8 + 8 + 1 + 8 + 4;
		if (t.category.name.equals("Transfer"))
			n += utf(t.transferAccount.name);
		for (int i = 0; i < t.ss.size(); i++) {
			Split s = t.ss.getSplit(i);
			n += utf(s.description) + 8 + utf(s.category.name);
			if (s.category.name.equals("Transfer"))
				n += utf(s.transferAccount.name);
		}
		return n;
	}

	static Account account(String name) {
		Account a = new Account();
		a.name = name;
		return a;
	}

	static Category category(String name) {
		Category c = new Category();
		c.name = name;
		return c;
	}

	/**
	 * Reads one record at the current place; account, categories and transfer accounts are new
	 * objects holding only the stored names. The active flag is left in valid.
	 */
	Transaction read(DataInput in) throws IOException {
		Transaction t = new Transaction();
		valid = in.readBoolean();
		t.account = account(in.readUTF());
		t.description = in.readUTF();
		t.amount = in.readDouble();
		t.reference = in.readUTF();
		t.category = category(in.readUTF());
		t.currency = in.readUTF();
		t.currencyRate = in.readDouble();
		t.transactionDate = new Date(in.readLong());
		t.reconciled = in.readBoolean();
		if (t.category.name.equals("Transfer"))
			t.transferAccount = account(in.readUTF());
		t.uniqueID = in.readLong();
		for (int i = in.readInt(); i > 0; i--) {
			Split s = new Split();
			s.transaction = t;
			s.description = in.readUTF();
			s.amount = in.readDouble();
			s.category = category(in.readUTF());
			if (s.category.name.equals("Transfer"))
				s.transferAccount = account(in.readUTF());
			t.ss.addSplit(s);
		}
		return t;
	}

	void write(DataOutput out, Transaction t, boolean active) throws IOException {
		out.writeBoolean(active);
		out.writeUTF(t.account.name);
		out.writeUTF(t.description);
		out.writeDouble(t.amount);
		out.writeUTF(t.reference);
		out.writeUTF(t.category.name);
		out.writeUTF(t.currency);
		out.writeDouble(t.currencyRate);
		out.writeLong(t.transactionDate.getTime());
		out.writeBoolean(t.reconciled);
		if (t.category.name.equals("Transfer"))
			out.writeUTF(t.transferAccount.name);
		out.writeLong(t.uniqueID);
		out.writeInt(t.ss.size());
		for (int i = 0; i < t.ss.size(); i++) {
			Split s = t.ss.getSplit(i);
			out.writeUTF(s.description);
			out.writeDouble(s.amount);
			out.writeUTF(s.category.name);
			if (s.category.name.equals("Transfer"))
				out.writeUTF(s.transferAccount.name);
		}
	}

	Transaction readAt(DatePosition dp) throws IOException {
		raf.seek(Math.abs(dp.position));
		return read(raf);
	}

	static DataInputStream input(File f) throws IOException {
		return new DataInputStream(new BufferedInputStream(new FileInputStream(f), 8192));
	}

	static DataOutputStream output(File f) throws IOException {
		return new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f), 8192));
	}

	void closeTransactionFiles() {
		um = new UntimedMessage("Closing transaction files...");
		try {
			raf.close();
		} catch (IOException ex) {
			tm = new TimedMessage(ex + " in closeTransactionFiles");
			System.out.println(ex);
		}
		saveIndex(ai, ht, size);
		um.removeMessage();
	}

	void deleteTransactionFiles() {
		af.delete();
		ai.delete();
	}

	void compressTransactionFiles() {
		rewrite(null, null, false, true);
	}

	/** Renames an account (account, transfer accounts, index key) or a category in every record. */
	void updateTransactionFile(String s1, String s2, boolean b) {
		rewrite(s1, s2, b, false);
	}

	static String swap(String s, String s1, String s2) {
		return s.equals(s1) ? s2 : s;
	}

	/**
	 * Copies the records to a new file (only the live ones when compressing), renaming s1 to s2 if
	 * s1 is given, moves every index position to the record's new offset and saves the index. The
	 * random access file is left closed, as AccountStore.compressAccountFiles2 leaves its own.
	 */
	void rewrite(String s1, String s2, boolean isAccount, boolean compress) {
		File tmp = new File(base + "_TransactionTemp.jabp");
		Hashtable map = new Hashtable();
		um = new UntimedMessage(compress ? "Compressing transactions..." : "Updating transactions...");
		try {
			raf.close();
			DataInputStream in = input(af);
			DataOutputStream out = output(tmp);
			int pos = 0, newPos = 0;
			try {
				while (true) {
					Transaction t = read(in);
					int length = calculateTransactionLength(t);
					if (valid || !compress) {
						if (s1 != null && isAccount) {
							t.account.name = swap(t.account.name, s1, s2);
							if (t.transferAccount != null)
								t.transferAccount.name = swap(t.transferAccount.name, s1, s2);
						} else if (s1 != null)
							t.category.name = swap(t.category.name, s1, s2);
						for (int i = 0; s1 != null && i < t.ss.size(); i++) {
							Split s = t.ss.getSplit(i);
							if (isAccount && s.transferAccount != null)
								s.transferAccount.name = swap(s.transferAccount.name, s1, s2);
							if (!isAccount)
								s.category.name = swap(s.category.name, s1, s2);
						}
						map.put(new Integer(pos), new Integer(newPos));
						write(out, t, valid);
						newPos += calculateTransactionLength(t);
					}
					pos += length;
				}
			} catch (EOFException e) {
			}
			in.close();
			out.close();
			af.delete();
			if (!tmp.renameTo(af)) {
				um.removeMessage();
				tm = new TimedMessage("Could not rename TransactionFile");
				return;
			}
		} catch (IOException ex) {
			um.removeMessage();
			tm = new TimedMessage(ex + " in compressTransactionFiles");
			System.out.println(ex);
			return;
		}
		for (Enumeration e = ht.elements(); e.hasMoreElements();)
			for (Enumeration e2 = ((Hashtable) e.nextElement()).elements(); e2.hasMoreElements();) {
				DatePosition dp = (DatePosition) e2.nextElement();
				dp.position = ((Integer) map.get(new Integer(Math.abs(dp.position)))).intValue();
			}
		if (isAccount && ht.containsKey(s1))
			ht.put(s2, ht.remove(s1));
		saveIndex(ai, ht, size);
		um.removeMessage();
	}

	/**
	 * Rebuilds ht from the live records of accounts that exist, each account's entries sorted by
	 * date, and saves it. The random access file is left closed.
	 */
	void recreateTransactionIndex() {
		ht = new Hashtable();
		size = 0;
		um = new UntimedMessage("Recreating transaction index...");
		try {
			raf.close();
			DataInputStream in = input(af);
			int pos = 0;
			try {
				while (true) {
					Transaction t = read(in);
					if (valid && Jabp.as.ht.containsKey(t.account.name)) {
						Hashtable h = table(ht, t.account.name);
						h.put(new Integer(h.size()), new DatePosition(t.transactionDate, pos));
						size++;
					}
					pos += calculateTransactionLength(t);
				}
			} catch (EOFException e) {
			}
			in.close();
		} catch (IOException ex) {
			tm = new TimedMessage(ex + " in recreateTransactionIndex");
			System.out.println(ex);
		}
		for (Enumeration e = ht.keys(); e.hasMoreElements();) {
			Account a = account((String) e.nextElement());
			new TransactionIndex(a).sortTransactions(a);
		}
		saveIndex(ai, ht, size);
		um.removeMessage();
	}

	static Object get(Hashtable h, String name, boolean isAccount) {
		if (!h.containsKey(name))
			h.put(name, isAccount ? new Account() : new Category());
		return h.get(name);
	}

	/**
	 * Reads every indexed transaction. Those dated before d (all when d is null) have their effect
	 * on account and category balances summed in da and dc. When f is given, the archived ones
	 * (archive true) or the others are written to f; the returned index points into f and count
	 * holds its number of entries.
	 */
	Hashtable scan(Date d, boolean archive, File f) throws IOException {
		da = new Hashtable();
		dc = new Hashtable();
		count = 0;
		Hashtable nht = new Hashtable();
		DataOutputStream out = f == null ? null : output(f);
		int pos = 0;
		for (Enumeration e = ht.keys(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			Hashtable h = (Hashtable) ht.get(name), nh = table(nht, name);
			for (int i = 0; i < h.size(); i++) {
				Transaction t = readAt((DatePosition) h.get(new Integer(i)));
				boolean before = d == null
						|| Utilities.dateToDays(t.transactionDate) < Utilities.dateToDays(d);
				if (before) {
					((Account) get(da, name, true)).addTransactionToBalance(t, true);
					if (t.category.name.equals("Split"))
						for (int j = 0; j < t.ss.size(); j++) {
							Split s = t.ss.getSplit(j);
							((Category) get(dc, s.category.name, false)).addSplitToBalance(s);
						}
					else
						((Category) get(dc, t.category.name, false)).addTransactionToBalance(t, false);
				}
				if (out != null && before == archive) {
					nh.put(new Integer(nh.size()), new DatePosition(t.transactionDate, pos));
					write(out, t, true);
					pos += calculateTransactionLength(t);
					count++;
				}
			}
		}
		if (out != null)
			out.close();
		return nht;
	}

	/**
	 * Applies da and dc to the stored accounts and categories: added to the balances (regenerate),
	 * as the balances over the opening balance (archive), or added to the opening balance (open).
	 */
	void apply(boolean archive, boolean open) {
		for (Enumeration e = Jabp.as.ht.keys(); e.hasMoreElements();) {
			String s = (String) e.nextElement();
			Account a = Jabp.as.getAccount(s);
			apply(a, (Account) get(da, s, true), archive, open);
			Jabp.as.setAccount(a, false);
		}
		for (Enumeration e = Jabp.cs.ht.keys(); e.hasMoreElements();) {
			String s = (String) e.nextElement();
			Category c = Jabp.cs.getCategory(s);
			apply(c, (Category) get(dc, s, false), archive, open);
			Jabp.cs.setCategory(c, false);
		}
	}

	static void apply(Balance b, Balance x, boolean archive, boolean open) {
		if (open)
			b.open += x.current;
		else {
			if (archive)
				b.current = b.today = b.reconciled = b.open;
			b.current += x.current;
			b.today += x.today;
			b.reconciled += x.reconciled;
		}
	}

	/** Applies every transaction to the balances that FrameManager.reGenerate has reset, then closes. */
	void reGenerate() {
		um = new UntimedMessage("Regenerating balances...");
		try {
			scan(null, false, null);
			apply(false, false);
		} catch (IOException ex) {
			tm = new TimedMessage(ex + " in reGenerate");
			System.out.println(ex);
		}
		um.removeMessage();
		closeTransactionFiles();
	}

	/**
	 * Writes the transactions dated before d to the archive file set f and gives the accounts and
	 * categories the balances of those transactions only (FrameManager.splitFiles then copies them
	 * to the archive).
	 */
	void splitFilesOne(Date d, File f) {
		um = new UntimedMessage("Archiving transactions...");
		try {
			String s = f.getAbsolutePath();
			Hashtable h = scan(d, true, new File(s + "_TransactionFile.jabp"));
			saveIndex(new File(s + "_TransactionIndex.jabp"), h, count);
			apply(true, false);
		} catch (IOException ex) {
			tm = new TimedMessage(ex + " in splitFilesOne");
			System.out.println(ex);
		}
		um.removeMessage();
	}

	/**
	 * Keeps only the transactions dated on or after d and moves the archived ones into the opening
	 * balances, so current, today and reconciled balances stay the same. Closes the files.
	 */
	void splitFilesTwo(Date d) {
		um = new UntimedMessage("Splitting transactions...");
		try {
			File tmp = new File(base + "_TransactionTemp.jabp");
			Hashtable h = scan(d, false, tmp);
			raf.close();
			af.delete();
			if (!tmp.renameTo(af)) {
				um.removeMessage();
				tm = new TimedMessage("Could not rename TransactionFile");
				return;
			}
			ht = h;
			size = count;
			apply(false, true);
		} catch (IOException ex) {
			tm = new TimedMessage(ex + " in splitFilesTwo");
			System.out.println(ex);
		}
		saveIndex(ai, ht, size);
		um.removeMessage();
	}

	/** Sum of the amounts dated after today up to d, for account a or for all accounts. */
	double futureTransactions(Date d, Account a, boolean b) {
		double sum = 0;
		long today = Utilities.dateToDays(new Date()), end = Utilities.dateToDays(d);
		try {
			for (Enumeration e = ht.keys(); e.hasMoreElements();) {
				String name = (String) e.nextElement();
				if (!b && !name.equals(a.name))
					continue;
				Hashtable h = (Hashtable) ht.get(name);
				for (int i = 0; i < h.size(); i++) {
					DatePosition dp = (DatePosition) h.get(new Integer(i));
					long day = Utilities.dateToDays(dp.date);
					if (day > today && day <= end)
						sum += readAt(dp).amount;
				}
			}
		} catch (IOException ex) {
			tm = new TimedMessage(ex + " in futureTransactions");
			System.out.println(ex);
		}
		return sum;
	}

	/**
	 * JabpLite layout: account, date (less the JabpLite hours offset, which the reader adds), description,
	 * amount in int hundredths, reference, category, reconciled, transfer flag and account, splits
	 * flag, count and per split amount in hundredths, description, category and transfer account
	 * if "Transfer". The unique ID travels in the sync record, not here.
	 */
	byte[] toByteArray(Transaction t) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeUTF(t.account.name);
			dos.writeLong(t.transactionDate.getTime() - Jabp.fm.hoursOffset);
			dos.writeUTF(t.description);
			dos.writeInt((int) Math.rint(t.amount * 100d));
			dos.writeUTF(t.reference);
			dos.writeUTF(t.category.name);
			dos.writeBoolean(t.reconciled);
			dos.writeBoolean(t.category.name.equals("Transfer"));
			if (t.category.name.equals("Transfer"))
				dos.writeUTF(t.transferAccount.name);
			dos.writeBoolean(t.ss.size() > 0);
			if (t.ss.size() > 0) {
				dos.writeInt(t.ss.size());
				for (int i = 0; i < t.ss.size(); i++) {
					Split s = t.ss.getSplit(i);
					dos.writeInt((int) Math.rint(s.amount * 100d));
					dos.writeUTF(s.description);
					dos.writeUTF(s.category.name);
					if (s.category.name.equals("Transfer"))
						dos.writeUTF(s.transferAccount.name);
				}
			}
			dos.close();
		} catch (IOException ex) {
		}
		return baos.toByteArray();
	}

	/**
	 * Reads toByteArray's layout; account, categories and transfer accounts are new objects holding
	 * only the names, as read does (syncJabpLite looks them up and reports unknown ones).
	 */
	Transaction transactionFromByteArray(byte[] b) {
		Transaction t = new Transaction();
		try {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));
			t.account = account(dis.readUTF());
			t.transactionDate = new Date(dis.readLong() + Jabp.fm.hoursOffset);
			t.description = dis.readUTF();
			t.amount = dis.readInt() / 100d;
			t.reference = dis.readUTF();
			t.category = category(dis.readUTF());
			t.reconciled = dis.readBoolean();
			if (dis.readBoolean())
				t.transferAccount = account(dis.readUTF());
			if (dis.readBoolean())
				for (int i = dis.readInt(); i > 0; i--) {
					Split s = new Split();
					s.transaction = t;
					s.amount = dis.readInt() / 100d;
					s.description = dis.readUTF();
					s.category = category(dis.readUTF());
					if (s.category.name.equals("Transfer"))
						s.transferAccount = account(dis.readUTF());
					t.ss.addSplit(s);
				}
			t.uniqueID = System.currentTimeMillis();
			dis.close();
		} catch (IOException ex) {
			System.err.println(ex + " ts4a");
		}
		return t;
	}

	static double rate(String code) {
		Currency c = Jabp.ccys.getCurrency(code);
		return c == null ? 1.0 : c.rate;
	}

	static String amount(double d) {
		return String.format(Locale.US, "%.2f", d);
	}

	/** Day, month and year from the digits of s in the order of FrameManager's "Date type" choice. */
	static Date parseDate(String s, int type) {
		String[] p = s.trim().split("[^0-9]+");
		int a = Integer.parseInt(p[0]), b = Integer.parseInt(p[1]), y = Integer.parseInt(p[2]);
		if (type == 6) {
			int t = y;
			y = a;
			a = t;
		} else if (type % 2 == 1) {
			int t = a;
			a = b;
			b = t;
		}
		if (y < 100)
			y += y < 50 ? 2000 : 1900;
		return new GregorianCalendar(y, b - 1, a, 2, 0).getTime();
	}

	/**
	 * The category for a QIF "L" or "S" name: [Name] of another existing account is a transfer to
	 * it, any other name a category, created when new; none is "None".
	 */
	Category qifCategory(String name, Account a, Transaction t, Split s) {
		if (name.startsWith("[") && name.endsWith("]")) {
			name = name.substring(1, name.length() - 1);
			Account ta = Jabp.as.getAccount(name);
			if (ta != null && !ta.name.equals(a.name)) {
				if (s == null)
					t.transferAccount = ta;
				else
					s.transferAccount = ta;
				name = "Transfer";
			}
		}
		if (name.equals(""))
			name = "None";
		if (Jabp.cs.getCategory(name) == null)
			Jabp.cs.addCategory2(category(name));
		return Jabp.cs.getCategory(name);
	}

	/**
	 * Imports the QIF records of one account dated from d1 to d2 into a, as TransactionView adds a
	 * new transaction; an "Opening Balance" record sets a's opening balance when b is true. Amounts
	 * are in a's currency.
	 */
	void importFile(Account a, File f, Date d1, Date d2, boolean b, int i) {
		int n = 0;
		double r = rate(a.currency);
		um = new UntimedMessage("Importing...");
		try {
			BufferedReader in = new BufferedReader(new FileReader(f));
			a.ti = new TransactionIndex(a);
			Transaction t = new Transaction();
			Split s = null;
			String line, cat = "", memo = "";
			Vector cats = new Vector();
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("!"))
					continue;
				String v = line.substring(1).trim();
				char c = line.charAt(0);
				if (c == '^') {
					if (t.transactionDate == null) {
					} else if (t.description.equalsIgnoreCase("Opening Balance")) {
						if (b) {
							double x = t.amount - a.open;
							a.open += x;
							a.current += x;
							a.today += x;
							a.reconciled += x;
							Jabp.as.setAccount(a, false);
						}
					} else if (Utilities.dateToDays(t.transactionDate) >= Utilities.dateToDays(d1)
							&& Utilities.dateToDays(t.transactionDate) <= Utilities.dateToDays(d2)) {
						addImported(a, t, cat, memo, cats);
						n++;
					}
					t = new Transaction();
					s = null;
					cat = "";
					memo = "";
					cats = new Vector();
				}
				// A line that cannot be read (bad date or amount) drops its record.
				try {
					if (c == 'D')
						t.transactionDate = parseDate(v, i);
					if (c == 'T')
						t.amount = Double.parseDouble(v.replace(",", "")) / r;
					if (c == 'P')
						t.description = v;
					if (c == 'N')
						t.reference = v;
					if (c == 'L')
						cat = v;
					if (c == 'C')
						t.reconciled = v.equals("X") || v.equals("*");
					if (c == 'M')
						memo = v;
					if (c == 'S') {
						s = new Split();
						s.transaction = t;
						t.ss.addSplit(s);
						cats.addElement(v);
					}
					if (c == '$' && s != null)
						s.amount = Double.parseDouble(v.replace(",", "")) / r;
					if (c == 'E' && s != null)
						s.description = v;
				} catch (RuntimeException ex) {
					t.transactionDate = null;
				}
			}
			in.close();
		} catch (IOException ex) {
			tm = new TimedMessage(ex + " in importFile");
			System.out.println(ex);
		}
		um.removeMessage();
		FrameManager fm = Jabp.fm;
		fm.hideComponents();
		fm.av = null;
		fm.cv = null;
		fm.tv = null;
		fm.fv = null;
		fm.setAccountView();
		tm = new TimedMessage(n + " transactions imported");
	}

	void addImported(Account a, Transaction t, String cat, String memo, Vector cats) {
		t.account = a;
		t.currency = a.currency;
		t.currencyRate = rate(a.currency);
		t.uniqueID = System.currentTimeMillis();
		if (t.description.equals(""))
			t.description = memo;
		for (int j = 0; j < t.ss.size(); j++) {
			Split s = t.ss.getSplit(j);
			s.category = qifCategory((String) cats.elementAt(j), a, t, s);
		}
		t.category = t.ss.size() > 0 ? Jabp.cs.getCategory("Split") : qifCategory(cat, a, t, null);
		a.ti.addTransaction(t);
		a.ti.updateIndexFile(a);
		a.addTransactionToBalance(t, true);
		Jabp.as.setAccount(a, false);
		if (t.ss.size() > 0)
			for (int j = 0; j < t.ss.size(); j++) {
				Category c = Jabp.cs.getCategory(t.ss.getSplit(j).category.name);
				c.addSplitToBalance(t.ss.getSplit(j));
				Jabp.cs.setCategory(c, false);
			}
		else {
			Category c = Jabp.cs.getCategory(t.category.name);
			c.addTransactionToBalance(t, false);
			Jabp.cs.setCategory(c, false);
		}
		Jabp.fm.writeSyncRecord(toByteArray(t), 7);
	}

	/**
	 * The account's transactions from d1 to d2 that pass the filter (0 all, 1 reconciled, 2
	 * unreconciled); element 0 is the balance before d1 as a Double.
	 */
	Vector select(Account a, Date d1, Date d2, int filter) throws IOException {
		Vector v = new Vector();
		double open = a.open;
		Hashtable h = ht.containsKey(a.name) ? (Hashtable) ht.get(a.name) : new Hashtable();
		for (int i = 0; i < h.size(); i++) {
			Transaction t = readAt((DatePosition) h.get(new Integer(i)));
			long day = Utilities.dateToDays(t.transactionDate);
			if (day < Utilities.dateToDays(d1))
				open += t.amount;
			else if (day <= Utilities.dateToDays(d2) && (filter == 0 || t.reconciled == (filter == 1)))
				v.addElement(t);
		}
		v.insertElementAt(new Double(open), 0);
		return v;
	}

	static String qifName(Category c, Account ta) {
		return c.name.equals("Transfer") ? "[" + ta.name + "]" : c.name;
	}

	/**
	 * Writes a QIF file of a's transactions from d1 to d2 (dates in FORMATS[i1], amounts in a's
	 * currency), with an "Opening Balance" record holding the balance before d1 when b1 is true;
	 * i2 filters as in select. b2 (all accounts, one file each) names the account in the message.
	 */
	void exportFile(Account a, File f, Date d1, Date d2, boolean b1, int i1, int i2, boolean b2) {
		SimpleDateFormat sdf = new SimpleDateFormat(FORMATS[i1]);
		double r = rate(a.currency);
		um = new UntimedMessage("Exporting...");
		try {
			Vector v = select(a, d1, d2, i2);
			PrintWriter out = new PrintWriter(new FileWriter(f));
			out.println("!Type:Bank");
			if (b1)
				out.println("D" + sdf.format(d1) + "\nT" + amount(((Double) v.elementAt(0)).doubleValue() * r)
						+ "\nCX\nPOpening Balance\nL[" + a.name + "]\n^");
			for (int j = 1; j < v.size(); j++) {
				Transaction t = (Transaction) v.elementAt(j);
				out.println("D" + sdf.format(t.transactionDate) + "\nT" + amount(t.amount * r));
				if (t.reconciled)
					out.println("CX");
				if (!t.reference.equals(""))
					out.println("N" + t.reference);
				out.println("P" + t.description);
				if (t.ss.size() == 0 && !t.category.name.equals("None"))
					out.println("L" + qifName(t.category, t.transferAccount));
				for (int k = 0; k < t.ss.size(); k++) {
					Split s = t.ss.getSplit(k);
					out.println("S" + qifName(s.category, s.transferAccount) + "\nE" + s.description + "\n$"
							+ amount(s.amount * r));
				}
				out.println("^");
			}
			out.close();
			um.removeMessage();
			tm = new TimedMessage((v.size() - 1) + " transactions exported" + (b2 ? " for " + a.name : ""));
		} catch (IOException ex) {
			um.removeMessage();
			tm = new TimedMessage(ex + " in exportFile");
			System.out.println(ex);
		}
	}

	static String field(String s, int type) {
		return type == 0 ? "\"" + s.replace("\"", "\"\"") + "\"" : s;
	}

	static void row(PrintWriter out, int type, String... f) {
		String s = f[0];
		for (int i = 1; i < f.length; i++)
			s += (type == 0 ? "," : "\t") + f[i];
		out.println(s);
	}

	/**
	 * Writes a's transactions from d1 to d2 as comma (i2 0) or tab (i2 1) separated rows: date in
	 * FORMATS[i1], reference, description, category ([Name] for transfers), amount in a's
	 * currency, R when reconciled. b1 adds an "Opening Balance" row, b2 gives each split its own
	 * row, i3 filters as in select, b3 (all accounts) names the account in the message.
	 */
	void exportCSV(Account a, File f, Date d1, Date d2, boolean b1, int i1, int i2, boolean b2, int i3, boolean b3) {
		SimpleDateFormat sdf = new SimpleDateFormat(FORMATS[i1]);
		double r = rate(a.currency);
		um = new UntimedMessage("Exporting...");
		try {
			Vector v = select(a, d1, d2, i3);
			PrintWriter out = new PrintWriter(new FileWriter(f));
			row(out, i2, "Date", "Reference", "Description", "Category", "Amount", "Reconciled");
			if (b1)
				row(out, i2, sdf.format(d1), field("", i2), field("Opening Balance", i2), field("", i2),
						amount(((Double) v.elementAt(0)).doubleValue() * r), "R");
			for (int j = 1; j < v.size(); j++) {
				Transaction t = (Transaction) v.elementAt(j);
				String d = sdf.format(t.transactionDate), ref = field(t.reference, i2), rec = t.reconciled ? "R" : "";
				if (b2 && t.ss.size() > 0)
					for (int k = 0; k < t.ss.size(); k++) {
						Split s = t.ss.getSplit(k);
						row(out, i2, d, ref, field(s.description, i2), field(qifName(s.category, s.transferAccount), i2),
								amount(s.amount * r), rec);
					}
				else
					row(out, i2, d, ref, field(t.description, i2), field(qifName(t.category, t.transferAccount), i2),
							amount(t.amount * r), rec);
			}
			out.close();
			um.removeMessage();
			tm = new TimedMessage((v.size() - 1) + " transactions exported" + (b3 ? " for " + a.name : ""));
		} catch (IOException ex) {
			um.removeMessage();
			tm = new TimedMessage(ex + " in exportCSV");
			System.out.println(ex);
		}
	}
}
