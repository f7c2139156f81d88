/*
 * Keeps a list of Regular entries in memory and persists them to a companion file beside the file
 * set. The constructor reads that file, and closeRegularFiles writes it back. Each record on disk
 * is four modified-UTF strings in order: description, amount, reference, category. Entries loaded
 * from disk are keyed by description, so a later duplicate replaces an earlier one, while
 * addRegular2 and setRegular re-sort the list by description. toByteArray and regularFromByteArray
 * convert one entry to and from a separate binary layout that stores the amount as whole cents and
 * adds transfer and split flags.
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
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Vector;

/**
 * Holds Regular entries for the file set, one per description when loaded from file, and saves them
 * to a file named after the file set.
 */
class RegularStore extends Vector {
    
    /**
     * Companion data file; set in the constructor and recomputed by closeRegularFiles from the
     * file set passed to it.
     */
    File rf;
    DataInputStream dis;
    DataOutputStream dos;
    TimedMessage tm;
    UntimedMessage um;
    
    RegularStore(File file) {
        String fileName = file.getAbsolutePath();
        // For a file set at /x/MyJabp this gives /x/MyJabp_RegularFile.jabp.
        rf = new File(fileName+"_RegularFile.jabp");
    // Loading needs rf set first; if no companion file exists yet the store simply starts empty.
    openRegularFiles(file);
  }
    
    /**
     * Linear scan by description: a match is overwritten in place, otherwise the entry is
     * appended, so descriptions stay unique through this path but order stays insertion order.
     */
    void addRegular(Regular regular) {
    String desc = regular.description;
    int foundAt = -1;
    for(int i=0; i<size(); i++) {
        if(desc.equals(getRegular(i).description)) {
        foundAt = i;
        break;
        }
    }
    if(foundAt==-1)
        addElement(regular);
    else
        setElementAt(regular, foundAt);
    }
    
    /**
     * Appends without checking for an equal description, then re-sorts the whole vector ascending
     * by description, so duplicates can coexist here.
     */
    void addRegular2(Regular regular) {
        addElement(regular);
        Sort.sortRegular(this, 0, size()-1, false);
    }
    
    /**
     * Replacing entry i can break the ordering, hence the full re-sort; afterwards index i may
     * hold a different entry.
     */
    void setRegular(Regular regular, int i) {
        setElementAt(regular, i);
        Sort.sortRegular(this, 0, size()-1, false);
    }
    
    Regular getRegular(int i) {
        return (Regular)elementAt(i);
    }
    
    /**
     * Returns the first entry whose description equals desc, or null when none does.
     */
    Regular getRegular(String desc) {
        for(int i=0; i<size(); i++) {
        if(desc.equals(getRegular(i).description))
          return getRegular(i);
        }
        return null;
    }
  
    /**
     * Removes only the first entry with a matching description.
     */
    void deleteRegular(Regular regular) {
    for(int i=0; i<size(); i++)
        if(regular.description.equals(getRegular(i).description)) {
        removeElementAt(i);
        break;
        }
    }
    
  void deleteRegular(int i) {
        removeElementAt(i);
  }

    void openRegularFiles(File file) {
    if(!rf.exists())
        return;
    try {
        dis = new DataInputStream(new BufferedInputStream(new FileInputStream(rf), 8*1024));
        // Reading ends when readUTF reaches end of file, so the EOFException is the normal exit; a
        // partly written last record is dropped because addRegular runs only after all four fields
        // are read.
        while(true) {
        // A fresh object per record matters because addRegular stores the reference itself.
        Regular r = new Regular();  // don't delete this line, else problems when reading
        r.description = dis.readUTF();
        r.amount = dis.readUTF();
        r.reference = dis.readUTF();
        r.category = dis.readUTF();
        addRegular(r);
      }
    } catch (EOFException eof) {
    } catch (IOException e) {
      tm = new TimedMessage(e + " in openRegularFiles");
      System.out.println(e);
    } finally {
      try {
        if(dis != null)
          dis.close();
      } catch (IOException e){
        tm = new TimedMessage(e + " in openRegularFiles");
        System.out.println(e);
      }
    }
    }
    
    void closeRegularFiles(File file, boolean message) {
        String fileName = file.getAbsolutePath();
        rf = new File(fileName+"_RegularFile.jabp");
    if(message){
            um = new UntimedMessage("Closing regular files...");
    }
    try {
        // FileOutputStream truncates any existing file, so the whole store is rewritten; an empty
        // store leaves an empty file, which loads back as no entries.
        dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(rf), 8*1024));
        for(int i=0; i<size(); i++) {
        Regular r = getRegular(i);
        dos.writeUTF(r.description);
        dos.writeUTF(r.amount);
        dos.writeUTF(r.reference);
        dos.writeUTF(r.category);
        }
        dos.close();
      } catch (IOException e) {
          tm = new TimedMessage(e + " in closeRegularFiles");
        System.out.println(e);
        try {
          if(dos != null)
            dos.close();
        } catch (IOException e2) {
        }
      }
    // um is only created when message is true, so removing it is guarded by the same flag.
    if(message){
            um.removeMessage();
    } 
  }
    
    
  void deleteRegularFiles() {
        rf.delete();
    }

    byte[] toByteArray(Regular regular) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(baos);
        NumberFormat nf = NumberFormat.getInstance();
    nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(2);
        double dd;
    // The amount text is parsed with the default locale's number format; text that cannot be
    // parsed becomes 0.0.
    try{
             dd = nf.parse(regular.amount).doubleValue(); 
    } catch(ParseException e) {
             dd = 0.0;
    }
    // Stored as whole cents rounded to the nearest value: "12.34" parses to 12.34, times 100 gives
    // 1234.
    int amount = (int) Math.rint(dd*100);
    try{
            out.writeUTF(regular.description);
            out.writeInt(amount);
            out.writeUTF(regular.reference);
            out.writeUTF(regular.category);
            // Only the exact category "Transfer" sets the transfer flag, which is followed by an
            // empty account name.
            if(regular.category.equals("Transfer")) {
                out.writeBoolean(true);
                out.writeUTF("");             // transferAccountName
        } else 
                out.writeBoolean(false);
            out.writeBoolean(false);          // no splits
            out.close();
        } catch (IOException e){}
        return baos.toByteArray();
    }
    
    Regular regularFromByteArray(byte[] ba) {
    Regular regular = new Regular();
    try{
        ByteArrayInputStream bais = new ByteArrayInputStream(ba);
        DataInputStream in = new DataInputStream(bais);
        regular.description = in.readUTF(); // description
        int amount = in.readInt();          // amount
        // Cents go back to text by string concatenation: 1234 gives "12.34" and 1200 gives "12.0",
        // so the text is not padded to two decimals.
        double dd = amount/100.0;
        regular.amount = ""+dd;
        regular.reference = in.readUTF();   // reference
        regular.category = in.readUTF();    // categoryName
        
        // The transfer account name and any split entries are read only to move past them; none of
        // their values end up on the Regular.
        boolean isTransfer = in.readBoolean();
        if(isTransfer) {
                String transferAccountName = in.readUTF();
        }
        boolean hasSplits;
        hasSplits = in.readBoolean();
        if(hasSplits) {
            int noOfSplits = in.readInt();
            for(int i=0; i<noOfSplits; i++) {
                int amt = in.readInt();
                String desc = in.readUTF();
            }
        }
            in.close();
        } catch (IOException e) {
            // On a read failure the partly filled Regular is still returned.
            System.err.println(e+" rs4a");
        }
        return regular;
    }
}
