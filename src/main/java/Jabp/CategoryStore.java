package Jabp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * ht maps a category name to a Position holding its rank and the byte offset of its record. Each
 * record is a valid flag, the name as a UTF string and four doubles (open, current, today,
 * reconciled). Built like AccountStore.
 */
class CategoryStore {

	Hashtable ht = new Hashtable();
	File af, ai;
	RandomAccessFile categoryRaf;
	DataInputStream dataIn;
	DataOutputStream dataOut;
	TimedMessage tm;
	UntimedMessage um;
	int size, length;
	boolean validRecord, EOFFlag;
	Category c;

	CategoryStore(File f) {
		String jabpName = f.getAbsolutePath();
		af = new File(jabpName + "_CategoryFile.jabp");
		ai = new File(jabpName + "_CategoryIndex.jabp");
		// The index is loaded, not rebuilt, so it must have been saved by closeCategoryFiles.
		if (ai.exists())
			loadIndex(ai);
		try {
			categoryRaf = new RandomAccessFile(af, "rw");
			if (categoryRaf.length() == 0)
				setUpCategories();
		} catch (IOException ex) {
			tm = new TimedMessage(ex + " in CategoryStore");
			System.out.println(ex);
		}
	}

	/**
	 * A new file set holds the special categories None, Split and Transfer. They are added in
	 * descending order, the rank order that addCategory2 and sortCategoryIndex keep (views list
	 * from the highest rank down).
	 */
	void setUpCategories() {
		Category c = new Category();
		c.name = "Transfer";
		addCategory(c);
		c.name = "Split";
		addCategory(c);
		c.name = "None";
		addCategory(c);
	}

	/**
	 * A new category is ranked last.
	 */
	void addCategory(Category c) {
		try {
			ht.put(c.name, new Position(size(), (int) categoryRaf.length()));
			categoryRaf.seek(categoryRaf.length());
		} catch (IOException ex) {
			tm = new TimedMessage(ex + " in addCategory");
			System.out.println(ex);
			return;
		}
		writeCategory(categoryRaf, c);
	}

	/**
	 * Keeps ranks contiguous while inserting, as AccountStore.addAccount2 does.
	 */
	void addCategory2(Category c) {
		int ix = size();
		try {
			for (Enumeration enumeration = ht.keys(); enumeration.hasMoreElements();) {
				String categoryName = (String) enumeration.nextElement();
				if (c.name.compareTo(categoryName) > 0) {
					Position p = (Position) ht.get(categoryName);
					if (p.index < ix)
						ix = p.index;
					p.index++;
					ht.put(categoryName, p);
				}
			}
			ht.put(c.name, new Position(ix, (int) categoryRaf.length()));
			categoryRaf.seek(categoryRaf.length());
		} catch (IOException ex) {
			tm = new TimedMessage(ex + " in addCategory2");
			System.out.println(ex);
			return;
		}
		writeCategory(categoryRaf, c);
	}

	/**
	 * Keeps the category's rank; only its file position changes when appending.
	 */
	void setCategory(Category c, boolean append) {
		if (!ht.containsKey(c.name)) {
			System.out.println("Could not find " + c.name + " in setCategory");
			return;
		}
		Position p = (Position) ht.get(c.name);
		try {
			if (append) {
				ht.put(c.name, new Position(p.index, (int) categoryRaf.length()));
				categoryRaf.seek(p.pos);
				markDeletedCategory(categoryRaf);
				categoryRaf.seek(categoryRaf.length());
			} else {
				categoryRaf.seek(p.pos);
			}
		} catch (IOException ex) {
			tm = new TimedMessage(ex + " in setCategory");
			System.out.println(ex + " in setCategory");
			return;
		}
		writeCategory(categoryRaf, c);
	}

	/**
	 * When no rank matches, the last name enumerated is looked up instead.
	 */
	Category getCategory(int categoryIndex) {
		String name = "";
		for (Enumeration enumeration = ht.keys(); enumeration.hasMoreElements();) {
			name = (String) enumeration.nextElement();
			Position p = (Position) ht.get(name);
			if (categoryIndex == p.index)
				break;
		}
		return getCategory(name);
	}

	Category getCategory(String categoryName) {
		if (!ht.containsKey(categoryName))
			return null;
		Position p = (Position) ht.get(categoryName);
		try {
			categoryRaf.seek(p.pos);
		} catch (IOException ex) {
			tm = new TimedMessage(ex + " in getCategory");
			System.out.println(ex + " in getCategory");
			return null;
		}
		return readCategory(categoryRaf);
	}

	/**
	 * Reads the next valid record from the stream opened by openDataInputStream; null at end of
	 * file.
	 */
	Category getCategory2() {
		return readCategory2(dataIn);
	}

	void deleteCategory(Category c) {
		if (!ht.containsKey(c.name))
			return;
		Position po = (Position) ht.get(c.name);
		try {
			categoryRaf.seek(po.pos);
			markDeletedCategory(categoryRaf);
		} catch (IOException ex) {
			tm = new TimedMessage(ex + " in deleteCategory");
			System.out.println(ex + " in deleteCategory");
			return;
		}

		//re-indexing
		ht.remove(c.name);
		for (Enumeration enumeration = ht.keys(); enumeration.hasMoreElements();) {
			String categoryName = (String) enumeration.nextElement();
			Position p = (Position) ht.get(categoryName);
			if (p.index > po.index)
				p.index--;
		}
	}

	Category readCategory(RandomAccessFile raf) {
		Category c = new Category();
		try {
			// A deleted record reads as null.
			if (!raf.readBoolean())
				return null;
			c.name = raf.readUTF();
			c.open = raf.readDouble();
			c.current = raf.readDouble();
			c.today = raf.readDouble();
			c.reconciled = raf.readDouble();
		} catch (IOException e) {
			tm = new TimedMessage(e + " in readCategory");
			System.out.println(e + " in readCategory");
			return null;
		}
		return c;
	}

	/**
	 * Skips deleted records. Reaching end of file shows a message and returns null.
	 */
	Category readCategory2(DataInputStream in) {
		Category c = new Category();
		boolean flag = false;
		try {
			while (!flag) {
				flag = in.readBoolean();
				c.name = in.readUTF();
				c.open = in.readDouble();
				c.current = in.readDouble();
				c.today = in.readDouble();
				c.reconciled = in.readDouble();
			}
		} catch (IOException e) {
			tm = new TimedMessage(e + " in readCategory2");
			System.out.println(e + " in readCategory2");
			return null;
		}
		return c;
	}

	/**
	 * Writes a valid record at the file pointer (or serially, to dataOut).
	 */
	void writeCategory(DataOutput out, Category c) {
		try {
			out.writeBoolean(true);
			out.writeUTF(c.name);
			out.writeDouble(c.open);
			out.writeDouble(c.current);
			out.writeDouble(c.today);
			out.writeDouble(c.reconciled);
		} catch (IOException e) {
			tm = new TimedMessage(e + " in writeCategory");
			System.out.println(e + " in writeCategory");
		}
	}

	/**
	 * Writes only the flag byte, so the file pointer must be at the start of the record.
	 */
	void markDeletedCategory(RandomAccessFile raf) {
		try {
			raf.writeBoolean(false);
		} catch (IOException e) {
			tm = new TimedMessage(e + " in markDeletedCategory");
			System.out.println(e + " in markDeletedCategory");
		}
	}

	void closeRandomAccessFile() {
		try {
			categoryRaf.close();
		} catch (IOException ex) {
			System.out.println(ex);
		}
	}

	void openDataInputStream() {
		try {
			dataIn = new DataInputStream(new BufferedInputStream(new FileInputStream(af), 8192));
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

	void openRandomAccessFile() {
		openRandomAccessFile2();
		if (ai.exists())
			loadIndex(ai);
	}

	void openRandomAccessFile2() {
		try {
			categoryRaf = new RandomAccessFile(af, "rw");
		} catch (IOException ex) {
			tm = new TimedMessage(ex + " in openRandomAccessFile");
			System.out.println(ex + " in openRandomAccessFile");
		}
	}

	void closeCategoryFiles() {
		um = new UntimedMessage("Closing category files...");
		try {
			categoryRaf.close();
		} catch (IOException ex) {
			tm = new TimedMessage(ex + " in closeCategoryFiles");
			System.out.println(ex + " in closeCategoryFiles");
		}
		saveIndex(ai);
		um.removeMessage();
	}

	void deleteCategoryFiles() {
		af.delete();
		ai.delete();
	}

	void resetBalances() {
		compressCategoryFiles2(Jabp.jabpFile, Jabp.jabpFile, true);
	}

	void compressCategoryFiles() {
		compressCategoryFiles2(Jabp.jabpFile, Jabp.jabpFile, false);
	}

	/**
	 * Copies the valid records of f1's category file to f2's and writes f2's index, as
	 * AccountStore.compressAccountFiles2 does. The random access file is left closed.
	 */
	void compressCategoryFiles2(File f1, File f2, boolean resetBalances) {
		int offset;
		boolean failed = false;
		saveIndex(ai);
		size = 0;

		// The base path is cut at the first underscore of the file name so a path to any companion
		// file gives the same base.
		String s = f1.getAbsolutePath();
		if (s.indexOf("_", s.lastIndexOf(File.separator)) > -1)
			s = s.substring(0, s.indexOf("_", s.lastIndexOf(File.separator)));
		File categoryFile1 = new File(s + "_CategoryFile.jabp");
		s = f2.getAbsolutePath();
		if (s.indexOf("_", s.lastIndexOf(File.separator)) > -1)
			s = s.substring(0, s.indexOf("_", s.lastIndexOf(File.separator)));
		File categoryFile2 = new File(s + "_CategoryFile.jabp");
		File categoryIndexFile2 = new File(s + "_CategoryIndex.jabp");
		File tempFile = new File(s + "_CategoryTemp.jabp");

		if (tempFile.exists())
			tempFile.delete();

		try {
			categoryRaf.close();
			um = new UntimedMessage("Compressing categories...");
			dataIn = new DataInputStream(new BufferedInputStream(new FileInputStream(categoryFile1), 8192));
			dataOut = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile), 8192));

			offset = 0;
			while (true) {
				Category c = readCategorySerially();
				if (EOFFlag)
					break;
				length = calculateCategoryLength(c);
				// only valid records are copied, so only they advance the offset
				if (validRecord) {
					if (resetBalances) {
						c.current = c.open;
						c.today = c.open;
						c.reconciled = c.open;
					}
					writeCategory(dataOut, c);
					Position p = (Position) ht.get(c.name);
					ht.put(c.name, new Position(p.index, offset));
					offset += length;
					size += 1;
				}
			}
		} catch (IOException ex) {
			failed = true;
			um.removeMessage();
			tm = new TimedMessage(ex + " in compressCategoryFiles");
			System.out.println(ex + " in compressCategoryFiles");
			return;
		} finally {
			try {
				if (dataIn != null)
					dataIn.close();
				dataOut.close();
				// After a failed copy the old file and index stay as they were.
				if (failed)
					return;
				if (categoryFile2.exists())
					categoryFile2.delete();
				um.removeMessage();
				if (!tempFile.renameTo(categoryFile2)) {
					tm = new TimedMessage("Could not rename CategoryFile");
					System.out.println("Could not rename CategoryFile");
					return;
				}
				um = new UntimedMessage("Writing category index file...");
				saveIndex(categoryIndexFile2);
			} catch (IOException ex) {
				um.removeMessage();
				tm = new TimedMessage(ex + " in compressCategoryFiles");
				System.out.println(ex + " in compressCategoryFiles");
			}
			um.removeMessage();
		}
	}

	void deleteFiles(File f) {
		String s = f.getAbsolutePath();
		File categoryFile1 = new File(s + "_CategoryFile.jabp");
		File categoryIndexFile1 = new File(s + "_CategoryIndex.jabp");
		if (categoryFile1.exists()) categoryFile1.delete();
		if (categoryIndexFile1.exists()) categoryIndexFile1.delete();
	}

	void recreateCategoryIndex() {
		ht = new Hashtable();
		try {
			categoryRaf.close();
			um = new UntimedMessage("Recreating category index...");
			dataIn = new DataInputStream(new BufferedInputStream(new FileInputStream(af), 8192));
			size = 0;
			int offset = 0;
			while (true) {
				Category c = readCategorySerially();
				if (EOFFlag)
					break;
				length = calculateCategoryLength(c);
				// Deleted records stay in the file, so the offset advances past them too.
				if (validRecord) {
					ht.put(c.name, new Position(size, offset));
					size += 1;
				}
				offset += length;
			}
		} catch (IOException ex) {
			tm = new TimedMessage(ex + " in recreateCategoryIndex");
			// The index is kept as saved, so the sort and save below leave the positions in place.
			loadIndex(ai);
		} finally {
			try {
				dataIn.close();
			} catch (IOException ex) {
				tm = new TimedMessage(ex + " in recreateCategoryIndex");
				System.out.println(ex + " in recreateCategoryIndex");
			}
			um.removeMessage();
			um = new UntimedMessage("Sorting...");
			sortCategoryIndex();
			um.removeMessage();
			um = new UntimedMessage("Writing category index file...");
			saveIndex(ai);
			um.removeMessage();
		}
	}

	/**
	 * Ranks the categories in descending alpha order, as AccountStore.sortAccountIndex does.
	 */
	void sortCategoryIndex() {
		Vector v = new Vector();
		for (Enumeration e = ht.keys(); e.hasMoreElements();)
			v.addElement(e.nextElement());
		Sort.sortString(v, 0, size() - 1, true);
		for (int i = 0; i < size(); i++)
			((Position) ht.get(v.elementAt(i))).index = i;
	}

	/**
	 * Only EOFException sets EOFFlag; validRecord holds the flag read.
	 */
	Category readCategorySerially() {
		validRecord = false;
		EOFFlag = false;
		c = new Category();
		try {
			validRecord = dataIn.readBoolean();
			c.name = dataIn.readUTF();
			c.open = dataIn.readDouble();
			c.current = dataIn.readDouble();
			c.today = dataIn.readDouble();
			c.reconciled = dataIn.readDouble();
		} catch (EOFException e) {
			EOFFlag = true;
		} catch (IOException e) {
		}
		return c;
	}

	/**
	 * 1 flag byte + 1 UTF length prefix of 2 bytes + 4 doubles of 8 bytes = 35, plus the name
	 * bytes (exact while the name holds no NUL or supplementary characters).
	 */
	int calculateCategoryLength(Category c) {
		try {
			length = 35 + c.name.getBytes("UTF8").length;
		} catch (UnsupportedEncodingException ex) {}
		return length;
	}

	void loadIndex(File indexFile) {
		ht = new Hashtable();
		try {
			dataIn = new DataInputStream(new BufferedInputStream(new FileInputStream(indexFile), 8192));
			// Format: entry count, then name, rank and offset per entry, as written by saveIndex.
			int hashTableSize = dataIn.readInt();
			for (int i = 0; i < hashTableSize; i++) {
				String name = dataIn.readUTF();
				int index = dataIn.readInt();
				int pos = dataIn.readInt();
				ht.put(name, new Position(index, pos));
			}
			dataIn.close();
		} catch (IOException ex) {
			System.out.println(ex + " loading category index");
			tm = new TimedMessage(ex + " loading category index");
		}
	}

	void saveIndex(File indexFile) {
		try {
			dataOut = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(indexFile), 8192));
			dataOut.writeInt(ht.size());
			for (Enumeration e = ht.keys(); e.hasMoreElements();) {
				String name = (String) e.nextElement();
				dataOut.writeUTF(name);
				Position p = (Position) ht.get(name);
				dataOut.writeInt(p.index);
				dataOut.writeInt(p.pos);
			}
			dataOut.close();
		} catch (IOException ex) {
			System.out.println(ex + " saving category index");
			tm = new TimedMessage(ex + " saving category index");
		}
	}

	/**
	 * JabpLite layout: the name, then open, current, today and reconciled as rounded int
	 * hundredths, with no valid flag.
	 */
	byte[] toByteArray(Category c) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeUTF(c.name);
			dos.writeInt((int) Math.rint(c.open * 100d));
			dos.writeInt((int) Math.rint(c.current * 100d));
			dos.writeInt((int) Math.rint(c.today * 100d));
			dos.writeInt((int) Math.rint(c.reconciled * 100d));
			dos.close();
		} catch (IOException ex) {}
		return baos.toByteArray();
	}

	Category categoryFromByteArray(byte[] data) {
		Category c = new Category();
		try {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			c.name = dis.readUTF();
			c.open = dis.readInt(); c.open /= 100d;
			c.current = dis.readInt(); c.current /= 100d;
			c.today = dis.readInt(); c.today /= 100d;
			c.reconciled = dis.readInt(); c.reconciled /= 100d;
			dis.close();
		} catch (IOException e) {
			System.err.println(e + " in categoryFromByteArray");
		}
		return c;
	}

	int size() {
		return ht.size();
	}
}
