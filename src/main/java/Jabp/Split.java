/*
 * Represents one part of a transaction, holding a description, a signed amount and a category, and
 * builds or edits such parts through modal dialogs. Both dialogs read category names from the keys
 * of the shared category store's table and currency codes from the shared currency list, sort
 * them, and fill choice lists. On OK, a Debit choice makes the amount negative and the amount is
 * divided by the chosen currency's rate. getUserInput returns a new split tied to the given
 * transaction, or null on cancel or empty description; editSplit updates and returns the split it
 * was given, or null on cancel.
 */
package Jabp;

import java.awt.Choice;
import java.awt.TextField;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Vector;

class Split implements Cloneable {
    
    String description;
    double amount;
    String textAmount;
    String debitOrCredit;
    Category  category;
    Transaction transaction = null;
    Account transferAccount;
    TimedMessage tm;
    boolean flag;
    
    String string;
    
    /**
     * Category starts null, so toString and editSplit need a category set before use.
     */
    Split() {
        description = "";
        amount = 0.0;
        category = null;
        transferAccount = null;
    }
    
    /**
     * The receiving object is not modified; a new Split is filled and returned.
     * transaction.account must be set because its currency picks the default currency.
     */
    Split getUserInput(Transaction transaction) {
        Split split = new Split();
        DialogManager dialog = new DialogManager("New split");
        TextField descriptionTF = dialog.addTextField("Description", transaction.description);
        TextField amountTF = dialog.addTextField("Amount", "");
        Choice drcr = dialog.addChoice("DR/CR");
        dialog.addChoiceItem(drcr, "Debit");
        dialog.addChoiceItem(drcr, "Credit");
        Choice categoryCh = dialog.addChoice("Category");
        Vector categoryNames = new Vector();
        Enumeration keys = Jabp.cs.ht.keys();
        while(keys.hasMoreElements()) {
            categoryNames.addElement(keys.nextElement());
        }
        // The loop below indexes categoryNames up to cs.size()-1, so the table's key count must
        // equal cs.size().
        Sort.sortString(categoryNames, 0, Jabp.cs.size()-1, false);
        for(int i=0; i<Jabp.cs.size(); i++) {
            String name = (String)categoryNames.elementAt(i);
            dialog.addChoiceItem(categoryCh, name);
            if(name.equals("None"))
                dialog.setSelectedChoice(categoryCh, name);
        }
        Choice currencyCh = dialog.addChoice("Currency");
        Vector ccyNames = new Vector();
        for(int i=0; i<Jabp.ccys.size(); i++) {
            ccyNames.addElement(Jabp.ccys.getCurrency(i).code);
        }
        Sort.sortString(ccyNames, 0, Jabp.ccys.size()-1, false);
        for(int i=0; i<Jabp.ccys.size(); i++) {
            String name = (String)ccyNames.elementAt(i);
            dialog.addChoiceItem(currencyCh, name);
            // Index i refers to the sorted list, which matches the order in which items were added
            // to the choice.
            if(name.equals(transaction.account.currency))
                dialog.setSelectedChoice(currencyCh, i);
        }
        dialog.addOKCancelButtons();
        dialog.centerShow();
        if(dialog.checkButtons()) {
            split.description = dialog.getUserText(descriptionTF);
            // Choice 0 is Debit, so debits are stored as negative amounts: entering 25 with Debit
            // gives -25.
            if(dialog.getSelectedChoiceItem(drcr)==0)
                split.amount = -dialog.getUserDouble(amountTF);
            else
                split.amount = dialog.getUserDouble(amountTF);
            split.category = Jabp.cs.getCategory(dialog.getSelectedChoiceString(categoryCh));
            Currency ccy = Jabp.ccys.getCurrency(dialog.getSelectedChoiceString(currencyCh));
            // The amount is divided by the rate: 100 in a currency with rate 2.0 becomes 50.0; an
            // unknown code leaves it unchanged.
            if(ccy!=null) {
                split.amount /= ccy.rate;
            }
            split.transaction = transaction;
            // An empty description shows a message, discards the input and returns null, just as
            // Cancel does.
            if(split.description.equals("")){
                tm = new TimedMessage("No description supplied");
                dialog.dispose();
                return null;                
            }
            dialog.dispose();
            return split;
        } else {
            dialog.dispose();
            return null;
        }
    }

    /**
     * On OK the given split's fields are overwritten in place; on Cancel it is left as it was and
     * null is returned.
     */
    Split editSplit(Split split) {
        NumberFormat currencyFormat = NumberFormat.getInstance();
        currencyFormat.setMinimumFractionDigits(2);
        currencyFormat.setMaximumFractionDigits(2);
        DialogManager dialog = new DialogManager("Edit split");
        TextField descriptionTF = dialog.addTextField("Description", split.description);
        // The sign is shown through the DR/CR choice, so the field holds the absolute value with
        // two decimals; -25 shows 25.00 with Debit selected.
        TextField amountTF = dialog.addTextField("Amount", ""+currencyFormat.format(Math.abs(split.amount)));
        Choice drcr = dialog.addChoice("DR/CR");
        dialog.addChoiceItem(drcr, "Debit");
        dialog.addChoiceItem(drcr, "Credit");
        if(split.amount<0.0)
            dialog.setSelectedChoice(drcr, 0);
        else
            dialog.setSelectedChoice(drcr, 1);
        Choice categoryCh = dialog.addChoice("Category");
        Vector categoryNames = new Vector();
        Enumeration keys = Jabp.cs.ht.keys();
        while(keys.hasMoreElements()) {
            categoryNames.addElement(keys.nextElement());
        }
        Sort.sortString(categoryNames, 0, Jabp.cs.size()-1, false);
        for(int i=0; i<Jabp.cs.size(); i++) {
            String name = (String)categoryNames.elementAt(i);
            dialog.addChoiceItem(categoryCh, name);
            if(name.equals(split.category.name))
                dialog.setSelectedChoice(categoryCh, name);
        }
        Choice currencyCh = dialog.addChoice("Currency");
        Vector ccyNames = new Vector();
        for(int i=0; i<Jabp.ccys.size(); i++) {
            ccyNames.addElement(Jabp.ccys.getCurrency(i).code);
        }
        Sort.sortString(ccyNames, 0, Jabp.ccys.size()-1, false);
        for(int i=0; i<Jabp.ccys.size(); i++) {
            String name = (String)ccyNames.elementAt(i);
            dialog.addChoiceItem(currencyCh, name);
            // The currency defaults to the home currency, so accepting without changes divides the
            // amount by the home currency's rate.
            if(name.equals(Jabp.homeCurrency.code))
                dialog.setSelectedChoice(currencyCh, i);
        }
        dialog.addOKCancelButtons();
        dialog.centerShow();
        if(dialog.checkButtons()) {
            split.description = dialog.getUserText(descriptionTF);
            if(dialog.getSelectedChoiceItem(drcr)==0)
                split.amount = -dialog.getUserDouble(amountTF);
            else
                split.amount = dialog.getUserDouble(amountTF);
            split.category = Jabp.cs.getCategory(dialog.getSelectedChoiceString(categoryCh));
            Currency ccy = Jabp.ccys.getCurrency(dialog.getSelectedChoiceString(currencyCh));
            if(ccy!=null) {
                split.amount /= ccy.rate;
            }
            dialog.dispose();
            return split;
        } else {
            dialog.dispose();
            return null;
        }
    }

    /**
     * Object.clone makes a shallow copy, so the copy shares its category, transaction and transfer
     * account objects with s.
     */
    Split cloneSplit(Split s) throws CloneNotSupportedException {
    return (Split)s.clone();
    }


    /**
     * One field per line; category must be non-null here.
     */
    public String toString() {
        return description+"\n"+amount+"\n"+category.name+"\n";
    }
}
