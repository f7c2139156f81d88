/*
 * Keeps a date-ordered index for one account's transactions and reads and writes their records in
 * the random access file shared through Jabp.ts. The index ht maps Integer slots 0..size()-1 to a
 * DatePosition holding the transaction date and the byte offset of its record. Records are only
 * ever appended: a change writes a new record at the end of the file and marks the old one
 * inactive by overwriting its first byte. The index of each account lives in Jabp.ts.ht under the
 * account name, and updateIndexFile or sortTransactions stores this object's ht there.
 */
package Jabp;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

class TransactionIndex
{
  Account account;
  Transaction transaction;

  File af;
  RandomAccessFile raf;
  DataInputStream dis;
  ObjectInputStream ois;
  ObjectOutputStream oos;
  TimedMessage tm;
  UntimedMessage um;

  /**
   * Slot number to DatePosition; the shifting loops below rely on the keys being exactly
   * 0..size()-1 with no gaps.
   */
  Hashtable ht;
  
  Vector vdate, vpos;  // only used for sortTransactions

  long longToday = Utilities.dateToDays(new Date());

  /**
   * Uses the file handle shared through Jabp.ts. When the account already has an index, ht is that
   * same table, so later edits change it directly; otherwise the new empty table is stored only by
   * updateIndexFile.
   */
  TransactionIndex( Account account )
  { 
    af = Jabp.ts.af;
    raf = Jabp.ts.raf;

    if (Jabp.ts.ht.containsKey ( account.name )) {
      ht = (Hashtable) Jabp.ts.ht.get(account.name);
    } else {
      ht = new Hashtable();
    }
  }

  /**
   * Walks from the last slot down, moving each later entry up one slot until it finds one whose
   * day is not after the new one, and puts the new entry just after it. For days [10,20,30] and a
   * new 20: 30 moves to slot 3, 20 >= 20 at slot 1, so the new entry takes slot 2 and the method
   * returns 4-2-1 = 1. The result counts from the newest end, and -1 means an I/O error.
   */
  int addTransaction( Transaction transaction )
  {
    int position, i, index = -1;
    long days;

    days = Utilities.dateToDays(transaction.transactionDate);

    try {
      // The record's offset is the current file length, taken before the write because the record
      // is appended there.
      position = (int) raf.length(); // position is in bytes
      for (i=size()-1; i>=0; i--) {
        if (days >= Utilities.dateToDays(((DatePosition) ht.get(new Integer(i))).date)) {
          ht.put(new Integer(i+1),new DatePosition(transaction.transactionDate,position));
          index = i+1;
          break;
        }
        DatePosition dp = (DatePosition) ht.get(new Integer(i));
        ht.put(new Integer(i+1),dp);
      }
      if (index == -1) {  // transaction must be added at the beginning
        ht.put(new Integer(0),new DatePosition(transaction.transactionDate,position));
        index = 0;
      }
      raf.seek(raf.length());
    } catch (IOException e) { 
      System.out.println(e);
      tm = new TimedMessage( e + " in addTransaction2" );
      return -1;
    }

    writeTransaction( raf, transaction );

    Jabp.ts.incrementSize();
    return size() - index - 1;
  }

  /* Replaces the transaction at the given index, keeping its place in the index;
     the old record is marked deleted and the new one appended to the file
  */
  void setTransaction( Transaction transaction, int indx )
  {
    int pos,position;

    // The old record's offset must be read before the slot is replaced.
    pos = Math.abs(((DatePosition) ht.get(new Integer(indx))).position);

    ht.remove(new Integer(indx));

    try {
      position = (int) raf.length();
      ht.put(new Integer(indx),new DatePosition(transaction.transactionDate,position));
      raf.seek(pos);
      markDeletedTransaction ( raf );
      raf.seek(raf.length());
    } catch (IOException e) { 
      tm = new TimedMessage(e + " in setTransaction");
      System.out.println(e); 
      return; 
    }

    writeTransaction( raf, transaction );
  }


  /**
   * Removes the entry at indx by moving every later entry down one slot, then inserts the new
   * entry by date as addTransaction does, but searching only down to slot limit. If the new day is
   * earlier than every entry from limit up, it goes at limit. The count is unchanged, so Jabp.ts
   * is not told of a new size; the return value counts from the newest end.
   */
  int setTransaction2( Transaction transaction, int indx, int limit )
  {
    int pos,newPosition,position=0,i;
    long days;

    days = Utilities.dateToDays(transaction.transactionDate);

    pos = Math.abs(((DatePosition) ht.get(new Integer(indx))).position);

    if (indx == size()-1) {
      ht.remove(new Integer(indx));
    } else {
      Date ds = new Date();
      for (i=indx; i<size()-1; i++) {
        newPosition = ((DatePosition) ht.get(new Integer(i+1))).position;
        ds = ((DatePosition) ht.get(new Integer(i+1))).date;
        ht.remove(new Integer(i));
        ht.put(new Integer(i),new DatePosition(ds,newPosition));
      }
      ht.remove(new Integer(size()-1));
    }

    int index = -1;
    try {
      position = (int) raf.length();
      for (i=size()-1; i>=limit; i--) {
        if (days >= Utilities.dateToDays(((DatePosition) ht.get(new Integer(i))).date)) {
          ht.put(new Integer(i+1),new DatePosition(transaction.transactionDate,position));
          index = i+1;
          break;
        }
        DatePosition dp = (DatePosition) ht.get(new Integer(i));
        ht.put(new Integer(i+1),dp);
      }
      if (index == -1) {  // transaction must be added at the limit
        ht.put(new Integer(limit),new DatePosition(transaction.transactionDate,position));
        index = limit;
      }
      // The old record is marked only after the index is rebuilt, and the new record is appended
      // last.
      raf.seek(pos);
      markDeletedTransaction ( raf );
      raf.seek(raf.length());
    } catch (IOException e) { 
      tm = new TimedMessage(e + " in setTransaction2");
      System.out.println(e); 
      return -1; 
    }

    writeTransaction( raf, transaction );

    return size() - index - 1;
  }


  Transaction getTransaction( Account account, int pos )
  {
    int position;

    position = Math.abs(((DatePosition) ht.get(new Integer(pos))).position);

    try { raf.seek(position); }
    catch (IOException e) { 
      tm = new TimedMessage(e + " in getTransaction");
      System.out.println(e); 
      return null; 
    }

    return readTransaction( raf, account );
  }

  /**
   * Reads only the short form of the record through readTransaction2.
   */
  Transaction getTransaction2( Account account, int pos )
  {
    int position;

    position = Math.abs(((DatePosition) ht.get(new Integer(pos))).position);

    try { raf.seek(position); }
    catch (IOException e) { 
      tm = new TimedMessage(e + " in getTransaction2");
      System.out.println(e); 
      return null; 
    }

    return readTransaction2( raf, account );
  }

  /**
   * Marks the record inactive in the file, then closes the gap by moving every later slot down
   * one, so the keys stay contiguous.
   */
  void deleteTransaction ( int pos )
  {
    int i,position;

    position = Math.abs(((DatePosition) ht.get(new Integer(pos))).position);

    try { 
      raf.seek(position); 
      markDeletedTransaction ( raf );
    }
    catch (IOException e) { 
      tm = new TimedMessage(e + " in deleteTransaction");
      System.out.println(e); 
      return; 
    }

    if (pos == size()-1) {
      ht.remove(new Integer(pos));
      Jabp.ts.decrementSize();
    } else {
      Date ds = new Date();
      for (i=pos; i<size()-1; i++) {
        position = ((DatePosition) ht.get(new Integer(i+1))).position;
        ds = ((DatePosition) ht.get(new Integer(i+1))).date;
        ht.remove(new Integer(i));
        ht.put(new Integer(i),new DatePosition(ds,position));
      }
      ht.remove(new Integer(size()-1));
      Jabp.ts.decrementSize();
    }

  }

  /**
   * Reads the record at the current file position, in the same field order that writeTransaction
   * writes. Returns null when the active flag is false or on an I/O error. With a null account,
   * the account is looked up by the stored name.
   */
  Transaction readTransaction( RandomAccessFile raf, Account account )
  {
    boolean active;
    Transaction transaction = new Transaction();
    String s;
    int i,j;

    try {
      active = raf.readBoolean();
      if (! active) return null;
      else {
        s = raf.readUTF();
        if (account == null) {
          transaction.account = Jabp.as.getAccount( s );
        } else {
          transaction.account = account;
        }

        transaction.description = raf.readUTF();
        transaction.amount = raf.readDouble();
        transaction.reference = raf.readUTF();

        s = raf.readUTF();
        transaction.category = Jabp.cs.getCategory( s );

        transaction.currency = raf.readUTF();
        transaction.currencyRate = raf.readDouble();

        transaction.transactionDate = new Date(raf.readLong());

        transaction.reconciled = raf.readBoolean();

        // The transfer account name is present only when the category is named "Transfer", so
        // reading it must follow the same test used when writing.
        if (transaction.category.name.equals("Transfer")) {
          s = raf.readUTF();
          transaction.transferAccount = Jabp.as.getAccount( s );
        }
        transaction.uniqueID = raf.readLong();
        j = raf.readInt();

        // The split count is written for every record, 0 when there are none.
        if (j > 0) {  // read splits
          for ( i=0; i<j; i++ ) {
            Split split = new Split();
            split.transaction = transaction;
            split.description = raf.readUTF();
            split.amount = raf.readDouble();
            s = raf.readUTF();
            split.category = Jabp.cs.getCategory( s );
            if (split.category.name.equals("Transfer")) {
              s = raf.readUTF();
              split.transferAccount = Jabp.as.getAccount( s );
            }
            transaction.ss.addSplit( split );
          }
        }
        return transaction;
      }
    } catch (IOException e) { 
      tm = new TimedMessage(e + " in readTransaction");
      System.out.println(e); 
    }
    return null;
  }


  /**
   * Reads the record only up to the transfer account name, skipping the unique ID and splits. The
   * category and transfer account are new objects holding just their names rather than lookups.
   */
  Transaction readTransaction2( RandomAccessFile raf, Account account )
  {
    boolean active;
    Transaction transaction = new Transaction();
    String s;

    try {
      active = raf.readBoolean();
      if (! active) return null;
      else {
        s = raf.readUTF();
        if (account == null) {
          transaction.account = Jabp.as.getAccount( s );
        } else {
          transaction.account = account;
        }

        transaction.description = raf.readUTF();
        transaction.amount = raf.readDouble();
        transaction.reference = raf.readUTF();

        transaction.category = new Category();
        transaction.category.name = raf.readUTF();

        transaction.currency = raf.readUTF();
        transaction.currencyRate = raf.readDouble();

        transaction.transactionDate = new Date(raf.readLong());

        transaction.reconciled = raf.readBoolean();

        if (transaction.category.name.equals("Transfer")) {
          transaction.transferAccount = new Account();
          transaction.transferAccount.name = raf.readUTF();
        }
        return transaction;
      }
    } catch (IOException e) { 
      tm = new TimedMessage(e + " in readTransaction2");
      System.out.println(e); 
    }
    return null;
  }


  /**
   * Writes at the current file position, so callers seek to the end first. Layout: active flag,
   * account name, description, amount, reference, category name, currency, rate, date in
   * milliseconds, reconciled, optional transfer name, unique ID, split count, then each split's
   * description, amount, category name and optional transfer name.
   */
  void writeTransaction( RandomAccessFile raf, Transaction transaction )
  {
    int i, j = 0;

    try {
      raf.writeBoolean(true);
      raf.writeUTF(transaction.account.name);
      raf.writeUTF(transaction.description);
      raf.writeDouble(transaction.amount);
      raf.writeUTF(transaction.reference);
      raf.writeUTF(transaction.category.name);
      raf.writeUTF(transaction.currency);
      raf.writeDouble(transaction.currencyRate);
      raf.writeLong(transaction.transactionDate.getTime());
      raf.writeBoolean(transaction.reconciled);

      if (transaction.category.name.equals("Transfer")) {
        raf.writeUTF(transaction.transferAccount.name);
      }

      raf.writeLong(transaction.uniqueID);

      if (transaction.ss == null) {
        raf.writeInt(0);
      } else {
        raf.writeInt(transaction.ss.size());

        if (transaction.ss.size() > 0) {
          for (i=0; i<transaction.ss.size(); i++) {
            Split split = transaction.ss.getSplit( i );
            raf.writeUTF( split.description );
            raf.writeDouble( split.amount );
            raf.writeUTF( split.category.name );
            if (split.category.name.equals("Transfer")) {
              raf.writeUTF( split.transferAccount.name );
            }
          }
        }
      }
    }
    catch (IOException e) { 
      tm = new TimedMessage(e + " in writeTransaction");
      System.out.println(e); 
    }
  }

  /**
   * Overwrites only the leading active flag, so the caller must first seek to the start of the
   * record.
   */
  void markDeletedTransaction( RandomAccessFile raf )
  {
    try { raf.writeBoolean(false); } 
    catch (IOException e) { 
      tm = new TimedMessage(e + " in markDeletedTransaction");
      System.out.println(e); 
    }
  }

  void updateIndexFile( Account account )
  {
    if (Jabp.ts.ht.containsKey ( account.name )) {
      Jabp.ts.ht.remove(account.name);
    }
    Jabp.ts.ht.put(account.name,ht);
  }

  void deleteIndexFile( Account account )
  {
    if (Jabp.ts.ht.containsKey ( account.name )) {
      Jabp.ts.ht.remove(account.name);
    }
  }

  /**
   * Copies the dates and offsets into two parallel vectors, sorts them together by date, and
   * writes them back into slots 0..size()-1 before storing the table under the account name.
   */
  void sortTransactions( Account account )
  {
    int position,i;
    Date date = new Date();

    vdate = new Vector( size() );
    vpos = new Vector( size() );

    for ( i=0; i<size(); i++ ) {
      Integer iobj = new Integer( i );
      date   = ((DatePosition) ht.get(iobj)).date;
      position   = ((DatePosition) ht.get(iobj)).position;
      vdate.addElement( date );
      // The int is boxed to Integer here, which the cast when reading it back relies on.
      vpos.addElement( position );
    }

    Sort.sortDatePos( vdate, vpos, 0, size()-1, true );

    for ( i=0; i<size(); i++ ) {
      ht.remove( new Integer(i) );
      date   = (Date) vdate.elementAt(i);
      position = ((Integer) vpos.elementAt(i)).intValue();
      ht.put( new Integer(i), new DatePosition( date, position ) );
    }

    if (Jabp.ts.ht.containsKey ( account.name )) {
      Jabp.ts.ht.remove(account.name);
    }
    Jabp.ts.ht.put( account.name, ht );
  }

  int size()
  {
    return ht.size();
  }

}
