/*
 * Keeps accounts as variable-length records in a random-access file and finds them through an
 * in-memory Hashtable that maps each account name to a Position holding a rank and a byte offset;
 * the table is saved to a companion index file. Each record is a validity flag, four writeUTF
 * strings and four doubles. An update either overwrites a record in place, or marks it deleted and
 * appends a fresh copy, so dead records build up until compression copies only the valid ones to a
 * new file and rewrites the offsets. Ranks are assigned by addAccount, addAccount2, setAccount2
 * and sortAccountIndex, and deleteAccount closes the gap a removal leaves. The serial readers and
 * the index load and save share the dataIn and dataOut fields, so only one such stream can be in
 * use at a time.
 */
package Jabp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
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

class AccountStore {

	/**
	 * Account index: name to Position, where index is the account's rank and pos is the byte
	 * offset of its live record in accountFile.
	 */
	Hashtable ht = new Hashtable();
	File accountFile;
	File accountFile2;
	File indexFile;
	RandomAccessFile accountRaf;
	RandomAccessFile accountRaf2;
	DataInputStream dataIn;
	DataOutputStream dataOut;
	TimedMessage tm;
	UntimedMessage um;
	/**
	 * size counts the records kept during compression or reindexing; length holds the byte length
	 * last computed by calculateAccountLength.
	 */
	int size, length;
	/**
	 * Set by readAccountSerially: the flag of the record just read, and whether the stream ended
	 * before a full record.
	 */
	boolean validRecord, EOFFlag;
	Account a;

	/**
	 * The index is loaded before the data file is opened, and a new, empty data file gets the
	 * three starter accounts.
	 */
	AccountStore(File f) {
		String jabpName = f.getAbsolutePath();
		accountFile = new File(jabpName + "_AccountFile.jabp");
		indexFile = new File(jabpName + "_AccountIndex.jabp");
		if (indexFile.exists())
			loadIndex(indexFile);
		try {
			accountRaf = new RandomAccessFile(accountFile, "rw");
			if (accountRaf.length() == 0)
				setUpAccounts();
		} catch (IOException ex) {
			tm = new TimedMessage(ex + " in AccountStore");
			System.out.println(ex);
		}
	}

	/**
	 * One Account object is reused because each addAccount call writes its record to disk before
	 * the fields change, so the three records stay distinct. They get ranks 0, 1 and 2 in the
	 * order added.
	 */
	void setUpAccounts() {
		Account a = new Account();
		a.name = "MySavings";
		a.type = "Asset";
		addAccount(a);
		a.name = "MyCreditCard";
		a.type = "Credit Card";
		addAccount(a);
		a.name = "MyBank";
		a.type = "Bank";
		addAccount(a);
	}

	void addAccount(Account a) {
		int index;

		// The new rank is size(), one past the highest when ranks run from 0 to size()-1; with
		// three accounts, the fourth gets rank 3.
		index = size() - 1;
		index++;

		try {
			// The offset is read from the file length before seeking there and writing, so it
			// points at the start of the record appended next. The int cast limits offsets to
			// files under 2 GiB.
			ht.put(a.name, new Position(index, (int) accountRaf.length()));
			accountRaf.seek(accountRaf.length());
		} catch (IOException ex) {
			tm = new TimedMessage(ex + " in addAccount");
			System.out.println(ex);
			return;
		}

		writeAccount(accountRaf, a);
	}

	/**
	 * Inserts in name order instead of at the end. Every existing name that compares lower than
	 * the new one moves up a rank, and the new account takes the lowest rank those names held, or
	 * size() when there are none. For example, with Z at 0, M at 1 and A at 2, adding N moves M to
	 * 2 and A to 3 and gives N rank 1, so ranks run from the highest-comparing name down.
	 */
	void addAccount2(Account a) {
		int ix;

		ix = size();
		try {
			for (Enumeration enumeration = ht.keys(); enumeration
					.hasMoreElements();) {
				String accountName = (String) enumeration.nextElement();
				if (a.name.compareTo(accountName) > 0) {
					Position p = (Position) ht.get(accountName);
					if (p.index < ix)
						ix = p.index;
					p.index++;
					ht.put(accountName, p);
				}
			}
			ht.put(a.name, new Position(ix, (int) accountRaf.length()));
			accountRaf.seek(accountRaf.length());
		} catch (IOException ex) {
			tm = new TimedMessage(ex + " in addAccount2");
			System.out.println(ex);
			return;
		}

		writeAccount(accountRaf, a);
	}

	/**
	 * The name is the lookup key, so it must already be indexed. With append, the old record's
	 * flag byte is cleared and a copy is written at the end under the same rank. Without append,
	 * the record is rewritten at its old offset, which keeps the file intact only when the new
	 * record has the same byte length as the old one, as when only balances change.
	 */
	void setAccount(Account a, boolean append) {

		if (!ht.containsKey(a.name)) {
			System.out.println("Could not find " + a.name + " in setAccount");
			return;
		}
		Position p = (Position)ht.get(a.name);
		int index = p.index;
		if (append) {
			ht.remove(a.name); //removes old pointer to old position
			try {
				// The new offset is read before writing; marking the old record deleted rewrites
				// one byte and leaves the file length unchanged.
				ht.put(a.name, new Position(index, (int) accountRaf.length()));
				accountRaf.seek(p.pos);
				markDeletedAccount(accountRaf);
				accountRaf.seek(accountRaf.length());
			} catch (IOException ex) {
				tm = new TimedMessage(ex + " in setAccount");
				System.out.println(ex + " in setAccount");
				return;
			}
			writeAccount(accountRaf, a);
		} else {
			try {
				accountRaf.seek(p.pos);
			} catch (IOException ex) {
				tm = new TimedMessage(ex + " in setAccount");
				System.out.println(ex + " in setAccount");
				return;
			}
			writeAccount(accountRaf, a);
		}
	}

	/**
	 * Writes like setAccount, then recomputes the rank. The old rank is removed and every higher
	 * rank drops by one, then the account is reinserted by the same rule as addAccount2 under its
	 * new offset.
	 */
	void setAccount2(Account a, boolean append) {

		if (!ht.containsKey(a.name)) {
			System.out.println("Could not find " + a.name + " in setAccount2");
			return;
		}
		Position po = (Position)ht.get(a.name);
		int pos = po.pos;
		try {
			if (append) {
				accountRaf.seek(pos);
				markDeletedAccount(accountRaf);
				accountRaf.seek(accountRaf.length());
				// This equals the length just sought to, so pos is where the appended copy starts.
				pos = (int) accountRaf.length();
			} else {
				accountRaf.seek(pos);
			}
		} catch (IOException ex) {
			tm = new TimedMessage(ex + " in setAccount2");
			System.out.println(ex + " in setAccount2");
			return;
		}
		writeAccount(accountRaf, a);

		//re-positioning

		int i = po.index;
		ht.remove(a.name); //removes old name from account index
		for (Enumeration enumeration = ht.keys(); enumeration.hasMoreElements();) {
			String accountName = (String) enumeration.nextElement();
			Position p = (Position) ht.get(accountName);
			// Closing the gap: with ranks 0 to 3 and this account at 1, ranks 2 and 3 become 1 and
			// 2.
			if (p.index > i) {
				p.index--;
				ht.put(accountName, p);
			}
		}
		int ix = size();
		for (Enumeration enumeration = ht.keys(); enumeration.hasMoreElements();) {
			String accountName = (String) enumeration.nextElement();
			if (a.name.compareTo(accountName) > 0) {
				Position p = (Position) ht.get(accountName);
				if (p.index < ix)
					ix = p.index;
				p.index++;
				ht.put(accountName, p);
			}
		}

		ht.put(a.name, new Position(ix, pos));
	}

	/**
	 * Linear search for the Position with the given rank. If no rank matches, name keeps the last
	 * key enumerated and that account is returned; on an empty index, name stays empty and the
	 * lookup returns null.
	 */
	Account getAccount(int accountIndex) {
		String name = "";
		for (Enumeration enumeration = ht.keys(); enumeration.hasMoreElements();) {
			name = (String) enumeration.nextElement();
			Position p = (Position) ht.get(name);
			if (accountIndex == p.index)
				break;
		}

		return getAccount(name);
	}

	/**
	 * Returns null for an unknown name, on a seek error, or when the record at the stored offset
	 * is flagged deleted.
	 */
	Account getAccount(String accountName) {

		if (!ht.containsKey(accountName))
			return null;

		Position p = (Position)ht.get(accountName);
		try {
			accountRaf.seek(p.pos);
		} catch (IOException ex) {
			tm = new TimedMessage(ex + " in getAccount");
			System.out.println(ex + " in getAccount");
			return null;
		}
		return readAccount(accountRaf);
	}

	/**
	 * Returns the next valid record from the serial stream, which openDataInputStream must have
	 * opened; returns null at end of file.
	 */
	Account getAccount2() {
		return readAccount2(dataIn);
	}

	/**
	 * The record's flag byte is cleared, but its bytes stay in the file until compression. The
	 * name is also dropped from Jabp.ts.ht, and every higher rank drops by one.
	 */
	void deleteAccount(Account a) {

		if (!ht.containsKey(a.name))
			return;
		Position po = (Position)ht.get(a.name);
		int i = po.index;
		int pos = po.pos;
		try {
			accountRaf.seek(pos);
			markDeletedAccount(accountRaf);
		} catch (IOException ex) {
			tm = new TimedMessage(ex + " in deleteAccount");
			System.out.println(ex + " in deleteAccount");
			return;
		}

		//re-indexing
		ht.remove(a.name); //removes old name from account index
		Jabp.ts.ht.remove(a.name);
		for (Enumeration enumeration = ht.keys(); enumeration.hasMoreElements();) {
			String accountName = (String) enumeration.nextElement();
			Position p = (Position) ht.get(accountName);
			if (p.index > i) {
				p.index--;
				ht.put(accountName, p);
			}
		}
	}

	/**
	 * Reads one record at the current file pointer, which must be a record start. A deleted record
	 * gives null after only its flag byte has been read.
	 */
	Account readAccount(RandomAccessFile raf) {

		Account a = new Account();

		try {
			boolean validRecord = raf.readBoolean();
			if (validRecord == false)
				return null;
			a.name = raf.readUTF();
			a.description = raf.readUTF();
			a.currency = raf.readUTF();
			a.type = raf.readUTF();
			a.open = raf.readDouble();
			a.current = raf.readDouble();
			a.today = raf.readDouble();
			a.reconciled = raf.readDouble();
		} catch (IOException e) {
			tm = new TimedMessage(e + " in readAccount");
			System.out.println(e + " in readAccount");
			return null;
		}

		return a;

	}

	/**
	 * Reads whole records and discards each one whose flag is false, so the stream stays on a
	 * record boundary. Reaching the end, even while skipping, gives null.
	 */
	Account readAccount2(DataInputStream in) {
		Account a = new Account();
		boolean flag = false;
		try {
			// skips deleted records until a valid one is read
			while (!flag) {
				flag = in.readBoolean();
				a.name = in.readUTF();
				a.description = in.readUTF();
				a.currency = in.readUTF();
				a.type = in.readUTF();
				a.open = in.readDouble();
				a.current = in.readDouble();
				a.today = in.readDouble();
				a.reconciled = in.readDouble();
			}
		} catch (IOException e) {
			tm = new TimedMessage(e + " in readAccount2");
			System.out.println(e + " in readAccount2");
			return null;
		}
		return a;
	}

	/**
	 * Record layout shared by every reader here: a true flag; name, description, currency and type
	 * as writeUTF strings with two-byte length prefixes; then open, current, today and reconciled
	 * as eight-byte doubles. A write error is reported and may leave the record partly written.
	 */
	void writeAccount(RandomAccessFile raf, Account a) {

		boolean validRecord = true;

		try {
			raf.writeBoolean(validRecord);
			raf.writeUTF(a.name);
			raf.writeUTF(a.description);
			raf.writeUTF(a.currency);
			raf.writeUTF(a.type);
			raf.writeDouble(a.open);
			raf.writeDouble(a.current);
			raf.writeDouble(a.today);
			raf.writeDouble(a.reconciled);
		} catch (IOException e) {
			tm = new TimedMessage(e + " in writeAccount");
			System.out.println(e + " in writeAccount");
			return;
		}

	}

	/**
	 * Overwrites only the flag byte at the current pointer, so the caller must first seek to the
	 * record start. The rest of the record is untouched, which lets the serial readers still step
	 * over it.
	 */
	void markDeletedAccount(RandomAccessFile raf) {
		boolean validRecord = false;
		try {
			raf.writeBoolean(validRecord);
		} catch (IOException e) {
			tm = new TimedMessage(e + " in markDeletedAccount");
			System.out.println(e + " in markDeletedAccount");
			return;
		}

	}

	void closeRandomAccessFile() {

		try {
			accountRaf.close();
		} catch (IOException ex) {
			System.out.println(ex);
		}
	}

	void openDataInputStream() {
		try {
			dataIn = new DataInputStream(new BufferedInputStream(new FileInputStream(accountFile),8192));
		} catch (IOException ex) {
			tm = new TimedMessage(ex + " in openDataInputStream");
			System.out.println(ex + " in openDataInputStream");
		}
	}

	void closeDataInputStream() {

		try {
			dataIn.close();
		} catch (IOException ex) {
			System.out.println(ex);
		}

	}

	/**
	 * Reloads the index from disk after reopening, which replaces any in-memory entries that were
	 * not saved.
	 */
	void openRandomAccessFile() {
		openRandomAccessFile2();
		if (indexFile.exists())
			loadIndex(indexFile);
	}

	void openRandomAccessFile2() {
		try {
			accountRaf = new RandomAccessFile(accountFile, "rw");
		} catch (IOException ex) {
			tm = new TimedMessage(ex + " in openRandomAccessFile");
			System.out.println(ex + " in openRandomAccessFile");
		}
	}

	/**
	 * The index is saved on every close so that the offsets on disk match the records just
	 * written.
	 */
	void closeAccountFiles() {
		um = new UntimedMessage("Closing account files...");
		try {
			accountRaf.close();
		} catch (IOException ex) {
			tm = new TimedMessage(ex + " in closeAccountFiles");
			System.out.println(ex + " in closeAccountFiles");
		}
		saveIndex(indexFile);
		um.removeMessage();
	}

	void deleteAccountFiles() {
		accountFile.delete();
		indexFile.delete();
	}

	/**
	 * Rewrites the file with current, today and reconciled set to each account's opening balance,
	 * dropping deleted records along the way.
	 */
	void resetBalances() {
		compressAccountFiles2(Jabp.jabpFile, Jabp.jabpFile, true);
	}

	void compressAccountFiles() {
		compressAccountFiles2(Jabp.jabpFile, Jabp.jabpFile, false);
	}

	/**
	 * Copies the valid records from f1's account file to a temp file, moves that over f2's account
	 * file and saves the adjusted index beside it. Ranks are kept, and each offset becomes the
	 * running total of the records already copied: records of 50 and 60 bytes, then a deleted one,
	 * then one of 45 bytes, get offsets 0, 50 and 110. accountRaf stays closed on return.
	 */
	void compressAccountFiles2(File f1, File f2, boolean resetBalances) {
		int offset;
		boolean failed = false;
		// Besides keeping the old offsets on disk, this must run before dataOut is reassigned,
		// because saveIndex uses that field.
		saveIndex(indexFile);

		size = 0;

		// The base path is cut at the first underscore of the file name so a path to any companion
		// file gives the same base.
		String s = f1.getAbsolutePath();
		// For /data/books_AccountFile.jabp the cut gives /data/books; a path with no underscore in
		// its last part is used whole.
		if (s.indexOf("_", s.lastIndexOf(File.separator)) > -1) {
			s = s.substring(0, s.indexOf("_", s.lastIndexOf(File.separator)));
		}
		File accountFile1 = new File(s + "_AccountFile.jabp");
		s = f2.getAbsolutePath();
		if (s.indexOf("_", s.lastIndexOf(File.separator)) > -1) {
			s = s.substring(0, s.indexOf("_", s.lastIndexOf(File.separator)));
		}
		File accountFile2 = new File(s + "_AccountFile.jabp");
		File accountIndexFile2 = new File(s + "_AccountIndex.jabp");
		File tempFile = new File(s + "_AccountTemp.jabp");

		if (tempFile.exists())
			tempFile.delete();

		try {

			accountRaf.close();
			um = new UntimedMessage("Compressing accounts...");

			dataIn = new DataInputStream(new BufferedInputStream(new FileInputStream(accountFile1), 8192));
			dataOut = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile), 8192));

			offset = 0;
			while (true) {
				Account a = readAccountSerially();

				if (EOFFlag)
					break;

				length = calculateAccountLength(a);

				// only valid records are copied, so only they advance the offset
				if (validRecord) {
					if (resetBalances) {
						a.current = a.open;
						a.today = a.open;
						a.reconciled = a.open;
					}
					writeAccountSerially(a);
					// Every valid record's name must already be in the index; only its offset is
					// replaced.
					Position p = (Position) ht.get(a.name);
					int i = p.index;
					ht.put(a.name, new Position(i, offset));
					offset += length;
					size += 1;
				}
			}

		} catch (IOException ex) {
			failed = true;
			um.removeMessage();
			tm = new TimedMessage(ex + " in compressAccountFiles");
			System.out.println(ex + " in compressAccountFiles");
			return;
		} finally {

			try {
				if (dataIn != null)
					dataIn.close();
				dataOut.close();
				// After a failed copy the old file and index stay as they were.
				if (failed)
					return;
				if (accountFile2.exists())
					accountFile2.delete();
				um.removeMessage();
				// The old target is deleted first because File.renameTo can fail when the
				// destination exists.
				if (!tempFile.renameTo(accountFile2)) {
					tm = new TimedMessage("Could not rename AccountFile");
					System.out.println("Could not rename AccountFile");
					return;
				}
				um = new UntimedMessage("Writing account index file...");
				saveIndex(accountIndexFile2);
			} catch (IOException ex) {
				um.removeMessage();
				tm = new TimedMessage(ex + " in compressAccountFiles");
				System.out.println(ex + " in compressAccountFiles");
			}
			um.removeMessage();
		}
	}

	/**
	 * Unlike compression, the path is used as the base exactly as given, with no cut at an
	 * underscore.
	 */
	void deleteFiles(File f) {

		String s = f.getAbsolutePath();
		File accountFile1 = new File(s + "_AccountFile.jabp");
		File accountIndexFile1 = new File(s + "_AccountIndex.jabp");
		if (accountFile1.exists()) accountFile1.delete();
		if (accountIndexFile1.exists()) accountIndexFile1.delete();

	}

	/**
	 * Rebuilds the index by scanning the data file. Each valid record is ranked in file order at
	 * its own offset, then the ranks are re-sorted by name and the index is saved. A name found
	 * valid twice keeps the later offset. accountRaf is closed and not reopened.
	 */
	void recreateAccountIndex() {

		ht = new Hashtable();
		try {
			accountRaf.close();
			um = new UntimedMessage("Recreating account index...");
			dataIn = new DataInputStream(new BufferedInputStream(new FileInputStream(accountFile), 8192));
			size = 0;
			int offset = 0;
			while (true) {
				Account a = readAccountSerially();
				if (EOFFlag)
					break;

				length = calculateAccountLength(a);

				if (validRecord) {
					ht.put(a.name, new Position(size, offset));
					size += 1;
				}
				// Deleted records advance the offset too, because they remain in the file: a valid
				// 50-byte record, a deleted 60-byte one and a valid 45-byte one give offsets 0 and
				// 110.
				offset += length;
			}

		} catch (IOException ex) {
			tm = new TimedMessage(ex + " in recreateAccountIndex");
			// The index is kept as saved, so the sort and save below leave the positions in place.
			loadIndex(indexFile);
		} finally {
			try {
				dataIn.close();
			} catch (IOException ex) {
				tm = new TimedMessage(ex + " in recreateAccountIndex");
				System.out.println(ex + " in recreateAccountIndex");
			}
			um.removeMessage();
			um = new UntimedMessage("Sorting...");
			sortAccountIndex();
			um.removeMessage();
			um = new UntimedMessage("Writing account index file...");
			saveIndex(indexFile);
			um.removeMessage();
		}

	}

	/**
	 * Works on Jabp.as rather than this instance, so it only re-ranks this index when this is
	 * that instance. Positions are changed in place and reinserted under the same name.
	 */
	void sortAccountIndex() {

		Vector v = new Vector();
		for (Enumeration e = Jabp.as.ht.keys(); e.hasMoreElements();)
			v.addElement(e.nextElement());
		Sort.sortString(v, 0, Jabp.as.size() - 1, true);

		// Each name's rank becomes its position in the sorted vector.
		for (int i = 0; i < Jabp.as.size(); i++) {
			String s = (String)v.elementAt(i);
			Position p = (Position)Jabp.as.ht.get(s);
			p.index = i;
			Jabp.as.ht.remove(s);
			Jabp.as.ht.put(s, p);
		}
	}

	/**
	 * The returned Account is also kept in the field a. An end of file inside a record also sets
	 * EOFFlag, so callers drop a truncated last record.
	 */
	Account readAccountSerially() {

		validRecord = false;
		EOFFlag = false;

		a = new Account();

		try {
			validRecord = dataIn.readBoolean();
			a.name = dataIn.readUTF();
			a.description = dataIn.readUTF();
			a.currency = dataIn.readUTF();
			a.type = dataIn.readUTF();
			a.open = dataIn.readDouble();
			a.current = dataIn.readDouble();
			a.today = dataIn.readDouble();
			a.reconciled = dataIn.readDouble();
		} catch (EOFException e) {
			EOFFlag = true;
		} catch (IOException e) {
		}

		return a;
	}

	/**
	 * Always writes a true flag, since only valid records reach here. The exception is rethrown so
	 * that compression stops and keeps the old files.
	 */
	void writeAccountSerially(Account a) throws IOException {

		try {
			dataOut.writeBoolean(true);
			dataOut.writeUTF(a.name);
			dataOut.writeUTF(a.description);
			dataOut.writeUTF(a.currency);
			dataOut.writeUTF(a.type);
			dataOut.writeDouble(a.open);
			dataOut.writeDouble(a.current);
			dataOut.writeDouble(a.today);
			dataOut.writeDouble(a.reconciled);
		} catch (IOException e) {
			tm = new TimedMessage(e + " in writeAccountSerially");
			System.out.println(e + " in writeAccountSerially");
			throw e;
		}

	}

	/**
	 * For example, name MyBank, type Bank and an empty description and currency give 41 + 6 + 0 +
	 * 0 + 4 = 51 bytes. The result is also stored in the length field.
	 */
	int calculateAccountLength(Account a) {

		// 1 flag byte + 4 UTF length prefixes of 2 bytes + 4 doubles of 8 bytes = 41
		try {
			length = 41 + a.name.getBytes("UTF8").length +
						  a.description.getBytes("UTF8").length +
						  a.currency.getBytes("UTF8").length +
						  a.type.getBytes("UTF8").length;
		} catch (UnsupportedEncodingException ex) {}

		return length;

	}

	/**
	 * Index file layout: an int count, then for each entry the name as writeUTF, followed by its
	 * rank and offset as ints. The table is replaced before reading, so on an error only the
	 * entries read so far remain. This reassigns dataIn, so it must not run during a serial read.
	 */
	void loadIndex(File indexFile) {

		ht = new Hashtable();

		try {
			dataIn = new DataInputStream(new  BufferedInputStream(new FileInputStream(indexFile), 8192));
			int hashTableSize = dataIn.readInt();
			for (int i = 0; i < hashTableSize; i++) {
				String name = dataIn.readUTF();
				int index = dataIn.readInt();
				int pos = dataIn.readInt();
				ht.put(name, new Position(index, pos));
			}
			dataIn.close();
		} catch (IOException ex) {
			System.out.println(ex + " loading account index");
			tm = new TimedMessage(ex + " loading account index");
		}
	}

	/**
	 * Entries are written in Hashtable order; the stored ranks, not the file order, carry the
	 * sort. This overwrites the file and reassigns dataOut.
	 */
	void saveIndex(File indexFile) {

		try {
			dataOut = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(indexFile), 8192));
			dataOut.writeInt(ht.size());
			for (Enumeration e = ht.keys(); e.hasMoreElements(); ) {
				String name = (String)e.nextElement();
				dataOut.writeUTF(name);
				Position p = (Position)ht.get(name);
				dataOut.writeInt(p.index);
				dataOut.writeInt(p.pos);
			}
			dataOut.close();
		} catch (IOException ex) {
			System.out.println(ex + " saving account index");
			tm = new TimedMessage(ex + " saving account index");
		}
	}

	/**
	 * Compact form without the flag byte: balances become ints of hundredths. Math.rint rounds the
	 * product, so 1233.9999 becomes 1234 instead of being cut to 1233. The int range bounds
	 * balances at about 21.47 million, and the cast clamps larger values. Write errors are ignored
	 * and whatever was written is returned.
	 */
	byte[] toByteArray(Account a) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeUTF(a.name);
			dos.writeUTF(a.description);
			dos.writeUTF(a.currency);
			dos.writeUTF(a.type);
			dos.writeInt((int)Math.rint(a.open * 100d));
			dos.writeInt((int)Math.rint(a.current * 100d));
			dos.writeInt((int)Math.rint(a.today * 100d));
			dos.writeInt((int)Math.rint(a.reconciled * 100d));
			dos.close();
		} catch (IOException ex) {}
		return baos.toByteArray();
	}

	/**
	 * Reverses toByteArray, dividing each int by 100, so 1234 becomes 12.34. A short array leaves
	 * the later fields as new Account() set them.
	 */
	Account accountFromByteArray(byte [] data) {
		Account a = new Account();
		try {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			a.name = dis.readUTF();
			a.description = dis.readUTF();
			a.currency = dis.readUTF();
			a.type = dis.readUTF();
			a.open = dis.readInt(); a.open /= 100d;
			a.current = dis.readInt(); a.current /= 100d;
			a.today = dis.readInt(); a.today /= 100d;
			a.reconciled = dis.readInt(); a.reconciled /= 100d;
			dis.close();
		} catch (IOException e) {
			System.err.println(e + " as4a");
		}
		return a;
	}

	/**
	 * For each account named in Jabp.ts.ht, sets today to current less every transaction dated
	 * after today. Each per-account table maps Integer keys 0 to n-1 to a DatePosition. The walk
	 * from n-1 downward stops at the first entry dated on or before today, so it depends on the
	 * keys rising with date.
	 */
	void updateTodayBalances() {
		um = new UntimedMessage("Checking today balances");
		Calendar cal = Calendar.getInstance();
		Calendar cal2 = Calendar.getInstance();
		cal.setTime(new Date());
		// day number used only for ordering dates
		long referenceDate = (cal.get(Calendar.YEAR) - 1970) * 366 + cal.get(Calendar.DAY_OF_YEAR);
		for (Enumeration e = Jabp.ts.ht.keys(); e.hasMoreElements(); ) {
			String accountName = (String)e.nextElement();
			// Every account name in Jabp.ts.ht must also be in this index, or getAccount returns
			// null here.
			Account a = getAccount(accountName);
			a.today = a.current;
			a.ti = new TransactionIndex(a);
			// This local ht shadows the account index field; here it is one account's transaction
			// table.
			Hashtable ht = (Hashtable)(Jabp.ts.ht.get(accountName));
			if (ht.size() > 0) {
				// walk back from the latest transaction, removing those dated after today
				for (int i = ht.size() - 1; i >= 0; i--) {
					DatePosition dp = (DatePosition)ht.get(new Integer(i));
					cal2.setTime(dp.date);
					int tDays = (cal2.get(Calendar.YEAR) - 1970) * 366 + cal2.get(Calendar.DAY_OF_YEAR);
					if (tDays <= referenceDate) {
						break;
					} else {
						Transaction t = a.ti.getTransaction(a, i);
						a.today -= t.amount;
					}
				}
				// Only balances change, so the record keeps its length and can be rewritten in
				// place. Accounts with no transactions are not written, so their stored today
				// balance stays as it was.
				setAccount(a, false);
			}
			a.ti = null;
		}
		if (Jabp.fm.av != null) Jabp.fm.av.setTotals();
		um.removeMessage();
		return;
	}

	/**
	 * Number of indexed accounts; new ranks are taken from it.
	 */
	int size() {
		return ht.size();
	}
}
