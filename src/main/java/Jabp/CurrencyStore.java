/*
 * Keeps the list of currencies in a Vector and stores it in a binary file beside the given data
 * file. The file holds the password, then the home currency code, then a code, description and
 * double rate for each currency, read until the end of the file. When no file exists,
 * openCurrencyFiles creates the home currency and writes the file straight away.
 * processFXAdjustment posts balancing transactions and revalues investments after a rate change,
 * and the two byte-array methods pack single currencies into sync records with the rate held as a
 * scaled integer.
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
import java.util.Enumeration;
import java.util.Vector;

class CurrencyStore extends Vector {
   File cf;
   TimedMessage tm;
   UntimedMessage um;
   DataOutputStream dos;
   DataInputStream dis; 

   CurrencyStore(File file) {
      String fn = file.getAbsolutePath();
      // The store file is the data file's absolute path plus a fixed suffix, so each data file has
      // its own currency list.
      cf = new File(fn+"_CurrencyFile.jabp");
   }   

   void addCurrency(Currency ccy) {
      addElement(ccy);
   }
   
   
   /**
    * Returns the new currency's position counted from the end of the sorted list: with five
    * entries and the match at index 1 it returns 3, or -1 if no code matches.
    */
   int addCurrency2(Currency ccy) {
      addElement(ccy);
      Sort.sortCurrency(Jabp.ccys, 0, (Jabp.ccys.size() - 1), true);
      for (int i=0; i<size(); i++) {
         Currency c = (Currency)elementAt(i);
         if (c.code.equals(ccy.code)) {
            return size()-i-1;
         }
      }
      return -1;
   }
   
   /**
    * The list is sorted again after the replacement because an edit can change the code that sets
    * the order.
    */
   void setCurrency(Currency ccy, int i) {
      setElementAt(ccy, i);
      Sort.sortCurrency(Jabp.ccys, 0, (Jabp.ccys.size() - 1), true);
   }
   
   
   Currency getCurrency(int i) {
      return (Currency)elementAt(i);
   }
   
   
   /**
    * Returns the first currency whose code matches, or null when none does.
    */
   Currency getCurrency(String code) {
      for (int i=0; i<size(); i++) {
         if (code.equals(getCurrency(i).code)) {
            return getCurrency(i);
         }
      }
      return null;
   }
   
   
   void deleteCurrency(Currency ccy) {
      for (int i=0; i<size(); i++) {
         if (ccy.code.equals(getCurrency(i).code)) {
            removeElementAt(i);
            break;
         }
      }
   }
   
   void deleteCurrency(int i) {
      removeElementAt(i);
   }
   
   
   void openCurrencyFiles(File file, boolean ask) {
      if (!cf.exists()) { // If no currency file, it is first login, make home currency and save to currency file.
         Currency newCurrency;
         if (ask) {
            // Repeats until a home currency with a non-empty code is entered, since Cancel or a
            // blank code gives no usable home currency.
            while (true) {
               Currency  currency = new Currency();
               tm = new TimedMessage("Please enter your home currency");
               newCurrency = currency.getHomeCurrencyUserInput();
               if (newCurrency == null || newCurrency.code.equals("")) {
                  tm = new TimedMessage("You must enter a home currency");
                  continue;
               }
               break;
            }
         } else {
            newCurrency = Jabp.homeCurrency;   
         }
         Jabp.ccys.addCurrency(newCurrency);
         Jabp.homeCurrency = newCurrency; 
         // Writes the file at once, so the next start reads it instead of asking again.
         closeCurrencyFiles(file, false);
         return;
      }  
      try {
         dis = new DataInputStream(new BufferedInputStream(new FileInputStream(cf), 8192));
         Jabp.password = dis.readUTF();
         Jabp.homeCurrency.code = dis.readUTF();
         Jabp.homeCurrency.rate = 1.0;
         // The loop stops only by an exception; EOFException marks the normal end of the list and
         // is caught with no message.
         while (true) {// Get all currencies including home   
            Currency currency = new Currency();
            currency.code = dis.readUTF();
            currency.description = dis.readUTF();
            currency.rate = dis.readDouble();
            Jabp.ccys.addCurrency(currency);
         }
      } catch (EOFException ex) {
      } catch (IOException ex) {
         tm = new TimedMessage(ex + " in openCurrencyFiles");
         System.out.println(ex);
      } finally {
         try {
            if (dis != null) {
               dis.close();
            }
         } catch (IOException ex) {
            tm = new TimedMessage(ex + " in openCurrencyFiles");
            System.out.println(ex);
         }
      }      
   } 

   
   void closeCurrencyFiles(File file, boolean showProgress) {
      UntimedMessage um = null;
      String fn = file.getAbsolutePath();
      cf = new File(fn+"_CurrencyFile.jabp");
      if (showProgress) {
         um = new UntimedMessage("Closing currency files...");
      }
      try {
         dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(cf), 8192));
         dos.writeUTF(Jabp.password);
         dos.writeUTF(Jabp.homeCurrency.code);
         // The loop bound is the size of Jabp.ccys while items come from this store, so each
         // record is written by getCurrency on this list.
         for (int i=0; i<Jabp.ccys.size(); i++) {
            Currency c = getCurrency(i);
            dos.writeUTF(c.code);
            dos.writeUTF(c.description);
            dos.writeDouble(c.rate);
         }      
         dos.close();
      } catch (IOException ex) {
         tm = new TimedMessage(ex + " in closeCurrencyFiles");
         System.out.println(ex);
         try {
            if (dos != null) {
               dos.close();
            }
         } catch (IOException ex2) {
         }
      }
      if (showProgress) {
         um.removeMessage();
      }
   }
   
   
   void deleteCurrencyFiles() {
      cf.delete();
   }   
   
   
   void processFXAdjustment(Currency newCurrency, Currency oldCurrency) {
      Category fxCategory;
      Account account;
      Investment investment;
      um = new UntimedMessage("Processing FX adjustments...");
      Enumeration e = Jabp.as.ht.keys();
      while (e.hasMoreElements()) {
         String key = (String)e.nextElement();
         account = Jabp.as.getAccount(key);
         // Only accounts held in the changed currency get an adjustment; other currencies'
         // balances are untouched.
         if (account.currency.equals(newCurrency.code)) { // This requires an adjusting transaction
            account.ti = new TransactionIndex(account);// Need to load the transaction index for this account
            // The balance is turned into home terms with the new rate and back with the old one: a
            // balance of 100 with a new rate 2.0 and old rate 1.5 gives 75, so a delta of -25 is
            // posted.
            double newAmount = account.current/newCurrency.rate;
            newAmount *= oldCurrency.rate;
            double delta = newAmount - account.current;
            Transaction t = new Transaction();
            t.account = account;
            t.description = "FX Adjustment";
            t.amount = delta;
            // The FX Adjustment category is created the first time it is needed and reused after
            // that.
            fxCategory = Jabp.cs.getCategory("FX Adjustment");
            if (fxCategory == null) {
               fxCategory = new Category();
               fxCategory.name = "FX Adjustment";
               Jabp.cs.addCategory(fxCategory);
            }
            t.category = fxCategory;
            t.reconciled = true;
            // The current time in milliseconds serves as the transaction's unique ID.
            t.uniqueID = System.currentTimeMillis();
            account.ti.addTransaction(t);
            account.addTransactionToBalance(t, true);
            Jabp.as.setAccount(account, false);
            // The transaction is added to the index, the account balance and the category balance,
            // then written as a sync record with type 7, so every stored copy holds it.
            account.ti.updateIndexFile(account);
            t.category.addTransactionToBalance(t, false);
            Jabp.cs.setCategory(t.category, false);
            Jabp.fm.writeSyncRecord(Jabp.ts.toByteArray(t), 7);       
         }
      }
      
      e = Jabp.is.ht.keys();
      while (e.hasMoreElements()) {
         String key = (String)e.nextElement();
         investment = Jabp.is.getInvestment(key);
         if (investment.currency.equals(newCurrency.code)) {// This requires an adjustment to the value
            // Investment values are worked out again from holding and price using the new rate;
            // they get no transaction.
            investment.value = investment.holding * investment.price / newCurrency.rate;
            Jabp.is.setInvestment(investment, false);
         }
      }
      Jabp.fm.av.selected = null;
      Jabp.fm.iv = null;
      Jabp.fm.tv = null;
      um.removeMessage();  
   } 
   
   
   byte[] toByteArray(Currency currency) {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      try {
         dos.writeUTF(currency.code);
         dos.writeUTF(currency.description);
         // The rate is stored as a rounded int scaled by 100000, so five decimals survive:
         // 1.234567 is written as 123457 and read back as 1.23457.
         dos.writeInt((int)Math.rint(100000.0*currency.rate));
         dos.writeInt(0); // Dummy
         dos.close();
      } catch (IOException ex) { }
      return baos.toByteArray();
   }
   
   
   Currency currencyFromByteArray(byte[] ba) {
      Currency c = new Currency();
      try {
         DataInputStream dis = new DataInputStream(new ByteArrayInputStream(ba));
         c.code = dis.readUTF();
         c.description = dis.readUTF();  
         c.rate = dis.readInt();
         c.rate /= 100000.0;
         dis.readInt(); // Dummy
         // A rate within 0.0001 of 1.0 is taken to be the home currency, and the record gets the
         // home code in place of its stored one.
         if (Math.abs((c.rate) - 1.0) < 0.0001) {
            c.code = Jabp.homeCurrency.code;
         }
         dis.close();         
      } catch (IOException ex) {System.err.println(ex+" ccy4a");}
      return c;
   }
}
