/*
 * Keeps investment records in a random-access data file and a name-keyed index, both named from
 * one base path. Each record is a valid flag followed by five UTF strings, three doubles and a
 * long. Deleting, or updating with history, sets the old record's flag to false instead of
 * removing bytes, so the file grows until compressInvestmentFiles2 copies only valid records to a
 * temporary file and renames it over the data file. The index maps each name to a Position holding
 * an ordinal index, used for listing by number, and the record's byte offset; saveIndex and
 * loadIndex write it to and read it from its own file. Several methods share the raf, dis and dos
 * fields, so a stream opened by one method is replaced when another assigns the same field.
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
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class  InvestmentStore {
      
   /**
    * Last record built by readInvestmentSerially; the scanning loops use it through the return
    * value.
    */
   Investment inv;
   /**
    * Maps an investment name to a Position whose index is its place in the listing order and whose
    * pos is the byte offset of its current record in the data file.
    */
   Hashtable ht = new Hashtable();
   File af, af2, ai;
   RandomAccessFile raf, raf2;
   /**
    * Shared input stream: openDataInputStream, loadIndex, compressInvestmentFiles2 and
    * recreateInvestmentIndex each assign it, so any of these replaces a stream opened for
    * getInvestment2.
    */
   DataInputStream dis;
   /**
    * Shared output stream, assigned by saveIndex and compressInvestmentFiles2.
    */
   DataOutputStream dos;
   TimedMessage tm;
   UntimedMessage um;
   /**
    * size counts records copied or indexed during compression or recreation and is separate from
    * size(), which counts index entries; length holds the last value from
    * calculateInvestmentLength.
    */
   int size, length;
   /**
    * Set by readInvestmentSerially: validRecord is the flag byte of the record just read, and
    * EOFFlag is true once the stream has ended.
    */
   boolean validRecord, EOFFlag;

   /**
    * Both file names come from appending fixed suffixes to the given path, e.g. /home/u/Accounts
    * gives /home/u/Accounts_InvestmentFile.jabp and /home/u/Accounts_InvestmentIndex.jabp. The
    * index is loaded before the data file is opened; with no index file the table stays empty.
    * Mode "rw" creates the data file if it does not exist.
    */
   InvestmentStore (File file) {
   
      String filePath = file.getAbsolutePath();
   
      af = new File(filePath + "_InvestmentFile.jabp");
      ai = new File(filePath + "_InvestmentIndex.jabp");
   
      if (ai.exists()) {
         loadIndex(ai);
      }
   
      try {
         raf = new RandomAccessFile(af,"rw");
      }
      catch (IOException e) {
         tm = new TimedMessage(e + " in InvestmentStore");
         System.out.println(e);
      }
   }

   /**
    * Appends the record at the end of the data file and gives it the next ordinal index, so it is
    * listed last. The offset is read from raf.length() before writing, which is where the seek
    * then places the record.
    */
   void addInvestment (Investment inv) {
   
      int i;
   
      // Ends as size(), one past the highest index when indexes run from 0 to size()-1.
      i = size()-1;
      i++;	
      
      try {
         ht.put(inv.name,new Position(i, (int) raf.length()));
         raf.seek(raf.length());
      
         // Write record
         writeInvestment (raf, inv);
      }
      catch (IOException e) {
         tm = new TimedMessage(e + " in addInvestment");
         System.out.println(e);
      }
   }
   
   /**
    * Appends the record like addInvestment, but places it in the listing by name comparison. Every
    * key that compares lower than the new name moves up one place, and the new entry takes the
    * lowest index any of them held, or size() if there are none. Example: with C at 0, B at 1 and
    * A at 2, inserting BB shifts B to 2 and A to 3 and puts BB at 1.
    */
   void addInvestment2 (Investment inv) {
   
      int i;
      Position p;
   
      i = size();
   
      try { 
         // Change other positions
         Enumeration e = Jabp.is.ht.keys();
     
         // Keys are enumerated from the table of the store held in Jabp.is, while Positions are
         // read and written in this store's ht.
         while (e.hasMoreElements()) {
            String s = (String) e.nextElement();
            if (inv.name.compareTo(s) > 0) {
               p = (Position) ht.get(s);
               if (p.index < i) {
                  i = p.index;
               }        
               p.index++;
               ht.put(s, p);
            }
         }
      
         // If raf.length() or the seek throws, the method returns with the other entries already
         // shifted and no record written.
         ht.put(inv.name,new Position(i, (int) raf.length()));
         raf.seek(raf.length());
      }
      catch (IOException e) {
         tm = new TimedMessage(e + " in addInvestment2");
         System.out.println(e);
         return;
      }  

      // Write record
      writeInvestment (raf, inv);
   }
   
   /**
    * Rewrites an existing record. With keepHistory the old record's flag is cleared and the new
    * one appended, keeping the same listing index but a new offset; without it the new record is
    * written from the old offset. A name not in the index is only reported on the console.
    */
   void setInvestment (Investment inv, boolean keepHistory) {
   
      Position p;
      int index;
   
      if (ht.containsKey(inv.name) != true) {
         System.out.println("Could not find " + inv.name + " in setInvestment");
         return;
      }
   
      p = (Position) ht.get(inv.name);
      index = p.index;
   
      if (keepHistory) {
         ht.remove(inv.name);
      }
      
      try {
         if (keepHistory) {
            // The new offset is raf.length() read before anything is appended, which is where the
            // later seek puts the record.
            ht.put(inv.name, new Position(index, (int) raf.length()));
            raf.seek(p.pos);
            markDeletedInvestment (raf);
            raf.seek(raf.length());
         }
         else {
            raf.seek(p.pos);
         }
      
         writeInvestment (raf, inv);
      }
      catch (IOException e) {
         tm = new TimedMessage(e + " in setInvestment");
         System.out.println(e + " in setInvestment");
      }
   }
   
   /**
    * Works like setInvestment but also re-places the entry in the listing. After the record is
    * written, the entry is removed, indexes above its old one drop by one to close the gap, and it
    * is reinserted by the same name comparison addInvestment2 uses. A failed seek returns before
    * any write or index change.
    */
   void setInvestment2 (Investment inv, boolean keepHistory) {
   
      Position p;
      int index, pos, insertInd;
      String key;
   
      if (ht.containsKey(inv.name) != true) {
         System.out.println("Could not find " + inv.name + " in setInvestment2");
         return;
      }
   
      p = (Position) ht.get(inv.name);
      index = p.index;
      pos = p.pos;
    
      try {
         if (keepHistory) {
            raf.seek(pos);
            markDeletedInvestment (raf);
            raf.seek(raf.length());
            // Captured before writing, so pos is the start of the appended record.
            pos = (int) raf.length();
         }
         else {
            raf.seek(pos);
         }
      }
      catch (IOException e) {
         tm = new TimedMessage(e + " in setInvestment2");
         System.out.println(e + " in setInvestment2");
         return;
      }  
   
      writeInvestment (raf, inv);				                

      ht.remove(inv.name);
   
      // Fix up index
      Enumeration e = ht.keys();
   
      while (e.hasMoreElements()) {
         key = (String) e.nextElement();
         p = (Position) ht.get(key);
         // Example: removing index 1 from 0..3 turns 2 and 3 into 1 and 2.
         if (p.index > index) {
            p.index--;
            ht.put(key, p);
         }
      }
   
      // Reinsert into index
      insertInd = size();
   
      e = ht.keys();
   
      while (e.hasMoreElements()) {
         key = (String) e.nextElement();
         // Same rule as addInvestment2: lower-comparing keys move up one and the entry takes the
         // lowest index they held; size() here counts the entries without the removed one.
         if (inv.name.compareTo(key) > 0) {
            p = (Position) ht.get(key);
            if (p.index < insertInd) {
               insertInd = p.index;
            }
         
            p.index++;
            ht.put(key, p);
         }
      }
   
      ht.put(inv.name,new Position(insertInd, pos));				        
   }
   
   /**
    * Finds the name whose index equals number by a linear scan and reads its record. If no entry
    * has that index, the loop ends on whichever key the enumeration gave last, and that record is
    * returned.
    */
   Investment getInvestment (int number) {
   
      Position p;
      String key = "";
   
      Enumeration e = ht.keys();
     
      while (e.hasMoreElements()) {
         key = (String) e.nextElement();
        
         p = (Position) ht.get(key);
         if (number == p.index) {
            break;
         }
      }
   
      return getInvestment(key);
   }

   /**
    * Seeks to the indexed offset and reads one record; returns null for an unknown name, a failed
    * seek, or a record whose flag is false.
    */
   Investment getInvestment (String name) {
   
      Position p;
   
      if (ht.containsKey(name) != true) {
         return null;
      }
   
      p = (Position) ht.get(name);
   
      // Get record from investmentFile
      try {
         raf.seek(p.pos);
      }   
      catch (IOException e) {
         tm = new TimedMessage(e + " in getInvestment");
         System.out.println(e + " in getInvestment");
         return null;
      }
   
      return readInvestment(raf);
   }
   
   /**
    * Reads the next valid record from dis, so openDataInputStream must be called first. Successive
    * calls walk the data file in file order, and null marks the end or an error.
    */
   Investment getInvestment2 () {
      
      return readInvestment2(dis);
   }   

   /**
    * Clears the record's flag in place, removes its entry, then decrements every index above the
    * removed one so the indexes stay contiguous. An unknown name does nothing, and a failed seek
    * leaves the index unchanged.
    */
   void deleteInvestment (Investment inv) {
   
      Position p;
      int index, pos;
      String key;
   
      if (ht.containsKey(inv.name) != true) {
         return;
      }
   
      p = (Position) ht.get(inv.name);
      index = p.index;
      pos = p.pos;
   
      // Delete record from investmentFile
      try {
         raf.seek(pos);
         markDeletedInvestment (raf);
      }
      catch (IOException e) {
         tm = new TimedMessage(e + " in deleteInvestment");
         System.out.println(e + " in deleteInvestment");
         return;
      }
   
      // Delete Investment from index
      ht.remove(inv.name);
   
      // Fix up index
      Enumeration e = ht.keys();
   
      while (e.hasMoreElements()) {
         key = (String) e.nextElement();
         p = (Position) ht.get(key);
         if (p.index > index) {
            p.index--;
            ht.put(key, p);
         }
      }
   }

   /**
    * Reads one record at the current file position. A false flag returns null after reading only
    * that byte; any read error also returns null.
    */
   Investment readInvestment (RandomAccessFile r) {
   
      Investment inv = new Investment();
   
      try {
         boolean validRecord = r.readBoolean();
         if (validRecord != true) {
            return null;
         }
      
         inv.name = r.readUTF();
         inv.description = r.readUTF();
         inv.currency = r.readUTF (); 
         inv.type = r.readUTF (); 
         inv.symbol = r.readUTF (); 
         inv.holding = r.readDouble ();
         inv.price = r.readDouble ();
         inv.priceDate = new Date (r.readLong ());	         
         inv.value = r.readDouble();
      }
      catch (IOException e) {
         tm = new TimedMessage(e + " in readInvestment");
         System.out.println(e + " in readInvestment");
         return null;
      }
      
      return inv;
   }
   
   /**
    * Reads records until one has a true flag and returns it. Records with a false flag are still
    * read in full, which keeps the stream aligned on the next record. At the end of the stream the
    * EOFException makes it return null.
    */
   Investment readInvestment2 (DataInputStream d) {
      
      boolean done = false;
      Investment inv = new Investment();
   
      try {
         while (!done) {
            done = d.readBoolean();
                  
            inv.name = d.readUTF();
            inv.description = d.readUTF();
            inv.currency = d.readUTF (); 
            inv.type = d.readUTF (); 
            inv.symbol = d.readUTF (); 
            inv.holding = d.readDouble ();
            inv.price = d.readDouble ();
            inv.priceDate = new Date (d.readLong ());	         
            inv.value = d.readDouble();
         }
      }
      catch (IOException e) {
         tm = new TimedMessage(e + " in readInvestment2");
         System.out.println(e + " in readInvestment2");
         return null;
      }

      return inv;
   }
  
   /**
    * Writes, at the current position, the layout every reader here expects: a true flag, then
    * name, description, currency, type and symbol as UTF strings, then holding, price, the date in
    * milliseconds and value. calculateInvestmentLength must agree with this layout for compression
    * offsets to be right.
    */
   void writeInvestment (RandomAccessFile r, Investment inv) {
   
      try {
         r.writeBoolean(true);
      
         r.writeUTF (inv.name);
         r.writeUTF (inv.description);
         r.writeUTF (inv.currency);
         r.writeUTF (inv.type);
         r.writeUTF (inv.symbol);
         r.writeDouble (inv.holding);
         r.writeDouble (inv.price);
         r.writeLong (inv.priceDate.getTime ());
         r.writeDouble (inv.value);
      }
      catch (IOException e) {
         tm = new TimedMessage(e + " in writeInvestment");
         System.out.println(e + " in writeInvestment");
      }
      return;
   }

   /**
    * Overwrites only the flag byte at the current position; the rest of the record stays, so
    * serial readers can still read past it.
    */
   void markDeletedInvestment (RandomAccessFile r) {
   
      try {
         r.writeBoolean(false);
      }
      catch (IOException e) {
         tm = new TimedMessage(e + " in markDeletedInvestment");
         System.out.println(e + " in markDeletedInvestment");
      }
   }
   
   void closeRandomAccessFile() {
   
      try {
         raf.close();
      }
      catch (IOException e) {
         System.out.println(e);
      }
   }
   
   void openDataInputStream() {
   
      try {
         dis = new DataInputStream(new BufferedInputStream(new FileInputStream(af),8192));
      }
      catch (IOException e) {
         tm = new TimedMessage(e + " in openDataInputStream");
         System.out.println(e + " in openDataInputStream");
      }
   }
   
   void closeDataInputStream() {
   
      try {
         dis.close();
      }
      catch (IOException e) {
         System.out.println(e);
      }
   }
   
   /**
    * Reopens the data file and then reloads the index from the index file, so index changes not
    * yet saved by saveIndex are replaced by the saved ones.
    */
   void openRandomAccessFile() {
   
      openRandomAccessFile2();
   
      if (ai.exists()) {
         loadIndex(ai);
      }
   }
   
   /**
    * Reopens the data file only and leaves the in-memory index as it is; raf stays closed after
    * compressInvestmentFiles2 and recreateInvestmentIndex until something reopens it.
    */
   void openRandomAccessFile2() {
    
      try {
         raf = new RandomAccessFile(af,"rw");
      }
      catch (IOException e) {
         tm = new TimedMessage(e + " in openRandomAccessFile");
         System.out.println(e + " in openRandomAccessFile");
      }
   }
   
   /**
    * Closes the data file and writes the index file; the index is saved even when closing fails.
    * After this, random access needs openRandomAccessFile or openRandomAccessFile2.
    */
   void closeInvestmentFiles() {
   
      um = new UntimedMessage("Closing investment files...");
   
      try {
         raf.close();
      }
      catch (IOException e) {
         tm = new TimedMessage(e + " in closeInvestmentFiles");
         System.out.println(e + " in closeInvestmentFiles");
      }
   
      saveIndex(ai);   
   
      um.removeMessage();
   }
       
   void deleteInvestmentFiles() {
   
      af.delete();
      ai.delete();
   }
   
   /**
    * Both wrappers pass Jabp.jabpFile as both paths, so the compressed file replaces the one it
    * was read from.
    */
   void resetBalances() {
    
      compressInvestmentFiles2(Jabp.jabpFile, Jabp.jabpFile, true);
   }

   void compressInvestmentFiles() {
   
      compressInvestmentFiles2(Jabp.jabpFile, Jabp.jabpFile, false);
   }
   
   /**
    * Copies every valid record from the data file of partFilePath into a temporary file beside
    * fullFilePath, storing each copied record's new offset in the index. It then renames the
    * temporary file to the data file of fullFilePath and saves the index there. The current index
    * is saved first, so a failed copy leaves a saved index that matches the unchanged old data
    * file. raf is closed at the start and is not reopened here.
    */
   void compressInvestmentFiles2(File partFilePath, File fullFilePath, boolean resetBalances) {
   
      saveIndex(ai);
   
      // Counts copied records; reset because it is only incremented in the loop below.
      size = 0;
   
      String filePath = partFilePath.getAbsolutePath();  
   
      // Everything from the first underscore in the file name is dropped. The fixed suffixes are
      // then appended.
      if (filePath.indexOf("_", filePath.lastIndexOf(File.separator)) > -1) {
         // Example: /data/Accounts_InvestmentFile.jabp becomes /data/Accounts.
         filePath = filePath.substring(0, filePath.indexOf("_", filePath.lastIndexOf(File.separator)));     
      }
   
      // These local af and af2 hide the fields of the same names, which stay unchanged.
      File af = new File(filePath + "_InvestmentFile.jabp");
   
      String filePath2 = fullFilePath.getAbsolutePath();
   
      if (filePath2.indexOf("_", filePath2.lastIndexOf(File.separator)) > -1) {
         filePath2 = filePath2.substring(0, filePath2.indexOf("_", filePath2.lastIndexOf(File.separator)));     
      }
   
      File af2 = new File(filePath2 + "_InvestmentFile.jabp");
      File ai2 = new File(filePath2 + "_InvestmentIndex.jabp"); 
      File af3 = new File(filePath2 + "_InvestmentTemp.jabp");
   
      // A leftover temporary file is removed so the output starts empty.
      if (af3.exists()) {
         af3.delete();
      }
   
      Investment inv;
      int j = 0;
      boolean failed = false;
   
      try {
      
         raf.close();
      
         um = new UntimedMessage("Compressing investments...");
      
         dis = new DataInputStream(new BufferedInputStream(new FileInputStream(af), 8192));
         dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(af3), 8192));
      
         while (true) {
            inv = readInvestmentSerially();
            if (EOFFlag) {
               break;
            }
            
            // Length is computed for every record but added to j only for copied ones, because j
            // is the offset in the new file. Example: copied records of 49 and 60 bytes start at 0
            // and 49, and the next starts at 109.
            length = calculateInvestmentLength(inv);
         
            if (validRecord) {		
               writeInvestmentSerially(inv);	  
            
               // Only pos changes; the entry keeps its listing index.
               Position p = (Position) ht.get(inv.name);
               ht.put(inv.name,new Position(p.index, j));
               j += length;
               size++;
            }
         }
      }
      catch (IOException e) {
         failed = true;
         um.removeMessage();
         tm = new TimedMessage(e + " in compressInvestmentFiles");
         System.out.println(e + " in compressInvestmentFiles");
      }
      finally {
         try {
            if (dis != null) {
               dis.close();
            }
            dos.close();
            // After a failed copy the old file and index stay as they were.
            if (failed) {
               return;
            }
         
            // The existing data file is deleted before the rename. If the rename then fails, the
            // copied records remain only in the temporary file.
            if (af2.exists()) {
               af2.delete();
            }
         
            um.removeMessage();
            if (!af3.renameTo(af2)) {
               tm = new TimedMessage("Could not rename InvestmentFile");
               System.out.println("Could not rename InvestmentFile");
               return;
            }
         
            um = new UntimedMessage("Writing investment index file...");
         
            saveIndex(ai2);
         }
         catch (IOException e) {
            um.removeMessage();
            tm = new TimedMessage(e + " in compressInvestmentFiles");
            System.out.println(e + " in compressInvestmentFiles");
         }
      
         um.removeMessage();
      }   
   }
  
   /**
    * Deletes the data and index files for a base path taken as given, without the underscore
    * stripping used in compression.
    */
   void deleteFiles(File filePath) {
   
      String filePathString = filePath.getAbsolutePath();  
   
      File af3 = new File(filePathString + "_InvestmentFile.jabp");
      File ai3 = new File(filePathString + "_InvestmentIndex.jabp"); 
   
      if (af3.exists()) {
         af3.delete();
      }
     
      if (ai3.exists()) {
         ai3.delete();
      }
   }
   
   /**
    * Rebuilds the index from the data file alone. Each valid record gets its name, a provisional
    * index in file order and its offset; then the entries are sorted and the index saved. An
    * IOException here reloads the saved index, and the sort and save still run. raf is closed here
    * and is not reopened.
    */
   void recreateInvestmentIndex() {
   
      Investment inv;
      int j = 0;
   
      ht = new Hashtable();
   
      try {
      
         raf.close();
      
         um = new UntimedMessage("Recreating investment index...");
      
         dis = new DataInputStream(new BufferedInputStream(new FileInputStream(af), 8192));
      
         size = 0;
      
         while (true) {
            inv = readInvestmentSerially();
            if (EOFFlag) {
               break;
            }
         
            length = calculateInvestmentLength(inv);
         
            if (validRecord) {		
               ht.put(inv.name,new Position(size, j));
               size++;
            }
         
            // j advances for every record, valid or not, because it locates records in the
            // existing file.
            j += length;
         }
      }
      catch (IOException e) {
         tm = new TimedMessage(e + " in recreateInvestmentIndex");
         // The index is kept as saved. Closing, sorting and saving it happen in finally
         loadIndex(ai);
      }
      finally {
         try {
            dis.close();
         }
         catch (IOException e) {
            tm = new TimedMessage(e + " in recreateInvestmentIndex");
            System.out.println(e + " in recreateInvestmentIndex");
         }
      
         um.removeMessage();     
      
         um = new UntimedMessage("Sorting...");
         sortInvestmentIndex();
         um.removeMessage();
      
         um = new UntimedMessage("Writing investment index file...");
      
         saveIndex(ai);
      
         um.removeMessage();
      }
   }
   
   /**
    * Reassigns indexes 0..n-1 in the order Sort.sortString gives the names. It reads and changes
    * the store held in Jabp.is, which is not necessarily this object.
    */
   void sortInvestmentIndex() {
   
      Vector v = new Vector();
      String p;
      Position ip;
   
      Enumeration e1 = Jabp.is.ht.keys();
                  
      while (e1.hasMoreElements()) {
         v.addElement(e1.nextElement());
      } 
      
      Sort.sortString(v, 0, Jabp.is.size()-1, true);
      
      for (int j = 0; j < Jabp.is.size(); j++) {
         p = (String) v.elementAt(j);
         ip = (Position) Jabp.is.ht.get(p);
         ip.index = j;
      
         Jabp.is.ht.remove(p);
         Jabp.is.ht.put(p, ip);
      }
   }	
     
   // Serial
   Investment readInvestmentSerially () {
   
      // Reads one record from dis whatever its flag, so deleted records are consumed and the
      // stream stays aligned; callers check validRecord and stop on EOFFlag. The flags are reset
      // first, so a stream that ends before the flag byte leaves validRecord false and EOFFlag
      // true.
      validRecord = false;
      EOFFlag = false;
      inv = new Investment();
   
      try {
         validRecord = dis.readBoolean();
      
         inv.name = dis.readUTF();
         inv.description = dis.readUTF();
         inv.currency = dis.readUTF (); 
         inv.type = dis.readUTF (); 
         inv.symbol = dis.readUTF (); 
         inv.holding = dis.readDouble ();
         inv.price = dis.readDouble ();
         inv.priceDate = new Date (dis.readLong ());	         
         inv.value = dis.readDouble();
      }
      catch (EOFException e) {
         EOFFlag = true;
      }
      catch (IOException e) {
      }
      return inv;
   }
  
   /**
    * Writes the same layout as writeInvestment to dos, always with a true flag, and rethrows
    * errors so compressInvestmentFiles2 marks the copy as failed.
    */
   void writeInvestmentSerially (Investment inv) throws IOException { 
   
      try {
         dos.writeBoolean(true);
      
         dos.writeUTF (inv.name);
         dos.writeUTF (inv.description);
         dos.writeUTF (inv.currency);
         dos.writeUTF (inv.type);
         dos.writeUTF (inv.symbol);
         dos.writeDouble (inv.holding);
         dos.writeDouble (inv.price);
         dos.writeLong (inv.priceDate.getTime ());
         dos.writeDouble (inv.value);
      }
      catch (IOException e) {
         tm = new TimedMessage(e + " in writeInvestmentSerially");
         System.out.println(e + " in writeInvestmentSerially");
         throw e;
      }
   }   

   /**
    * Builds a shorter layout: name, description and currency as UTF strings, holding and price as
    * ints scaled by the configured decimal places, and the date shifted by Jabp.fm.hoursOffset;
    * type, symbol and value are not written. holding and price of the passed object are scaled in
    * place, so the caller's object keeps the scaled values. Example: holding 10.5 with two decimal
    * places is stored as 1050.
    */
   byte[] toByteArray (Investment inv) {
   
      ByteArrayOutputStream baos = new ByteArrayOutputStream ();
      DataOutputStream dos2 = new DataOutputStream (baos);
   
      try {
         dos2.writeUTF (inv.name);
         dos2.writeUTF (inv.description);
         dos2.writeUTF (inv.currency); 
         inv.holding *= Math.pow (10, Jabp.jp.holdingDecimalPlacesJabpLite);
         dos2.writeInt ((int) (Math.rint (inv.holding)));
         inv.price *= Math.pow (10, Jabp.jp.priceDecimalPlacesJabpLite);
         dos2.writeInt ((int) (Math.rint (inv.price)));
         dos2.writeLong (inv.priceDate.getTime () - Jabp.fm.hoursOffset);
         // Closing flushes the stream into baos; a write error is swallowed, and the bytes written
         // so far are returned.
         dos2.close (); 
      }
      catch (IOException e) {
      }
      return baos.toByteArray ();
   }

   /**
    * Reverses toByteArray: the ints are divided by 10 to the power of the decimal places, the
    * offset is added back to the date, and value is derived as holding times price divided by the
    * currency rate, using rate 1 when the currency is not found. Example: 1050 and 200 with two
    * places each and rate 2 give holding 10.5, price 2.0 and value 10.5. Fields not in the layout
    * stay as a new Investment has them.
    */
   Investment investmentFromByteArray (byte data[]) {
      
      Currency ccy;
      Investment inv = new Investment();
   
      try {
         DataInputStream dis2 = new DataInputStream(new ByteArrayInputStream(data));
         inv.name = dis2.readUTF();
         inv.description = dis2.readUTF();
         inv.currency = dis2.readUTF (); 
         ccy = Jabp.ccys.getCurrency(inv.currency);
         if (ccy == null) {
            ccy = new Currency();
            ccy.rate = 1;
         }
      
         inv.holding = dis2.readInt();
         inv.holding /= Math.pow(10, Jabp.jp.holdingDecimalPlacesJabpLite);
         inv.price = dis2.readInt();
         inv.price /= Math.pow(10, Jabp.jp.priceDecimalPlacesJabpLite);
         inv.priceDate = new Date (dis2.readLong () + Jabp.fm.hoursOffset);
         inv.value = inv.holding * inv.price / ccy.rate;
         dis2.close();
      }
      catch (IOException e) {
         System.err.println(e + " is4a");
      }
      return inv;
   }
     
   /**
    * Predicts a record's size in bytes as written by writeInvestment: 43 is the flag byte, five
    * two-byte string length prefixes and four eight-byte numbers (1 + 10 + 32), plus each string's
    * UTF-8 bytes. Example: name ABC, currency GBP and the other strings empty give 49.
    */
   int calculateInvestmentLength (Investment inv) {

      try {
         length = 43 + inv.name.getBytes("UTF8").length + inv.description.getBytes("UTF8").length
            + inv.currency.getBytes("UTF8").length + inv.type.getBytes("UTF8").length 
            + inv.symbol.getBytes("UTF8").length;			
      }
      catch (UnsupportedEncodingException e) {
      }
      return length;
   }
   
   /**
    * Reads the index file: an entry count, then for each entry the name as a UTF string and index
    * and pos as ints. The table is replaced before reading, so a read error leaves only the
    * entries read so far. This assigns the shared dis field.
    */
   void loadIndex(File fileName) {
   
      Position p;
      String key;
      int ind;
      ht = new Hashtable();
   
      try {
         dis = new DataInputStream(new BufferedInputStream(new FileInputStream(fileName), 8192));
         int n = dis.readInt();
         for (int j = 0; j < n; j++) {
            key = dis.readUTF();
            ind = dis.readInt();
            p = new Position(ind, dis.readInt());
            ht.put(key, p);
         }
         dis.close();
      }
      catch (IOException e) {
         System.out.println (e + " loading investment index");
         tm = new TimedMessage (e + " loading investment index");
      }
   }
   
   /**
    * Writes the format loadIndex reads, in hashtable order rather than index order; the stored
    * index values carry the listing order. This assigns the shared dos field.
    */
   void saveIndex(File fileName) {
   
      Position p;
      String key;   
   
      try {
         dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fileName), 8192));
      
         dos.writeInt(ht.size());
         Enumeration e = ht.keys();
      
         while (e.hasMoreElements()) {
            key = (String) e.nextElement();
            dos.writeUTF(key);
            p = (Position) ht.get(key);
            dos.writeInt(p.index);
            dos.writeInt(p.pos);
         }
      
         dos.close();
      }
      catch (IOException e) {
         System.out.println (e + " saving investment index");
         tm = new TimedMessage (e + " saving investment index");
      }
   }

   /**
    * Number of indexed names, not the size field.
    */
   int size() {
      return ht.size();
   }
}
