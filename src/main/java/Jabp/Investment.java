/*
 * Builds, edits, reprices and shows investment records through modal dialogs, and works out each
 * holding's value in home currency. The three input methods follow the same pattern: fill a
 * dialog, reject a blank name or a negative number by returning null after a timed message, copy
 * the fields into an Investment, and recompute value as holding times price divided by the chosen
 * currency's rate. When the dialog closes on the date field's ">" button, the dialog is disposed,
 * a date chooser runs, and the method reopens a dialog on the same object, so a caller gets either
 * the finished Investment or null.
 */
package Jabp;

import java.awt.Choice;
import java.awt.TextField;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

// 
// Set up investment details
// 
class Investment
{
    /**
     * Holds the last timed message created for a rejected input; it is only ever assigned here.
     */
    TimedMessage tm;
    
    String name;          // name of investment
    String description;      // description of investment
    String currency;        // currency
    String type;        // type of investment
    String symbol;      // symbol used to identify investment
    Date priceDate;      // date of last update of price
    
    double holding;      // size of holding
    double price;        // price of share or other item
    /**
     * Kept in step with holding and price by every input method and by calcValue, each dividing by
     * the currency rate.
     */
    double value;        // value of investment in home currency
    
    // constructor
    Investment()
    {
        super();
        name = "";
        description = "";
        // New investments start in the home currency, typed as a share and priced as of now.
        currency = Jabp.homeCurrency.code;
        type = "Share";
        symbol = "";
        holding = 0.0;
        price = 0.0;
        value = 0.0;
        priceDate = new Date();
    }
    
    // get details of investment
    Investment getUserInput()
    {
        // The result is a fresh object, so the receiver's own fields are never changed; its type
        // also supplies the Type field's default.
        Investment inv = new Investment();        
    
        // set up dialog box
        DialogManager dm = new DialogManager("New investment");
        String defaultString = "";
        TextField nameDialog = dm.addTextField("Name", defaultString, 10);
        TextField descriptionDialog = dm.addTextField("Description", defaultString);
        TextField typeDialog = dm.addTextField("Type", inv.type);
        TextField symbolDialog = dm.addTextField("Symbol", defaultString);
        TextField holdingDialog = dm.addTextField("Holding", defaultString);
        TextField priceDialog = dm.addTextField("Price", defaultString);
        
        // set date
        Date priceDate = new Date();
        
        // format date
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        // The second format includes an hour so the typed date can be parsed with " 02" appended,
        // giving 02:00 on that day rather than midnight.
        DateFormat df2 = new SimpleDateFormat("dd/MM/yyyy HH");
        
        // set date dialog
        TextField dateDialog = dm.addTextFieldWithButton("Date", df.format(priceDate));
        
        // choice dialog
        Choice ccyDialog = dm.addChoice("Currency");
        
        // use a sized vector and sort it
        Vector sortCcys = new Vector();
        for (int i = 0; i<Jabp.ccys.size(); i++) {
            sortCcys.addElement(Jabp.ccys.getCurrency(i).code);
        }
        // Sorts the codes over indexes 0 to size-1, so the choice lists them in sorted order
        // rather than store order.
        Sort.sortString(sortCcys, 0, Jabp.ccys.size()-1, false);
        for (int i = 0; i<Jabp.ccys.size(); i++) {
            String s = (String)sortCcys.elementAt(i);
            dm.addChoiceItem(ccyDialog, s);
            // The index i is the item's position in the sorted list just added, which is why it
            // selects the matching entry; the home currency is preselected.
            if (s.equals(Jabp.homeCurrency.code)) 
                dm.setSelectedChoice(ccyDialog, i);
        }
        
        // centre ok and cancel button
        dm.addOKCancelButtons();
        
        dm.centerShow();
        
        // if cancel button pressed then return
        if (dm.checkButtons() == false) {
            dm.dispose();
            return null;
        }
        
        // check for missing data
        String tName = dm.getUserText(nameDialog);
        if (tName.equals("")) {
            tm = new TimedMessage("No name supplied");
            dm.dispose();
            return null;
        }
        else {
            // The name is checked first so that a blank name aborts before any other field is
            // copied.
            inv.name = dm.getUserText(nameDialog); 
        }
        
        inv.description = dm.getUserText(descriptionDialog);
        inv.type = dm.getUserText(typeDialog);
        inv.symbol = dm.getUserText(symbolDialog);
        
        // A negative holding or price discards everything entered and returns null; zero is
        // accepted.
        double holdingCheck = dm.getUserDouble(holdingDialog);
        if (holdingCheck < 0.0) {
            tm = new TimedMessage("Holding cannot be negative");
            dm.dispose();
            return null;
        }
        else {
            inv.holding = dm.getUserDouble(holdingDialog);
        }
        
        double priceCheck = dm.getUserDouble(priceDialog);
        if (priceCheck < 0.0) {
            tm = new TimedMessage("Price cannot be negative");
            dm.dispose();
            return null;
        }
        else {
            inv.price = dm.getUserDouble(priceDialog);
        }
        
        // get date
        try {
            // On a date that does not parse, the price date falls back to the moment this dialog
            // was opened.
            inv.priceDate = df2.parse(dm.getUserText(dateDialog) + " 02");
        }
        catch (ParseException pe) {
            inv.priceDate = priceDate;
        }
        
        // get choice
        Currency ccy = Jabp.ccys.getCurrency(dm.getSelectedChoiceString(ccyDialog));
        inv.currency = ccy.code;
        
        // For example, a holding of 100 at price 2.50 in a currency with rate 1.25 gives a value
        // of 200 in home currency.
        inv.value = inv.holding * inv.price / ccy.rate;
        
        // if the date button is pressed then display date chooser
        if (dm.checkButtonText().equals(">")) {
            dm.dispose();
            GregorianCalendar currentDate = new GregorianCalendar();
            // The chooser here starts at today, not at the date typed in the field.
            DateChooser dc = new DateChooser(Jabp.fm, currentDate);
            // Only a return of 1 takes the chosen date; otherwise the price date becomes today.
            if (dc.showDateChooser() == 1) {
                currentDate = dc.getDate();
            }
            inv.priceDate = currentDate.getTime();
            // Reopens as an edit dialog prefilled from inv, and passes its result through, so a
            // cancel there still yields null.
            return editInvestment(inv);
        }
        
        dm.dispose();
        return inv;
    }
    
    // edit details of investment
    Investment editInvestment(Investment inv)
    {
        // set up dialog box
        DialogManager dm = new DialogManager("Edit investment");
        // Every field starts from the investment's current values; inv itself is changed in place
        // as fields are read, even when a later check returns null.
        TextField nameDialog = dm.addTextField("Name", inv.name, 10);
        TextField descriptionDialog = dm.addTextField("Description", inv.description);
        TextField typeDialog = dm.addTextField("Type", inv.type);
        TextField symbolDialog = dm.addTextField("Symbol", inv.symbol);
        TextField holdingDialog = dm.addTextField("Holding", String.valueOf(inv.holding));
        TextField priceDialog = dm.addTextField("Price", String.valueOf(inv.price));
        
        // format date
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        DateFormat df2 = new SimpleDateFormat("dd/MM/yyyy HH");
        
        // set date dialog
        TextField dateDialog = dm.addTextFieldWithButton("Date", df.format(inv.priceDate));
        
        // choice dialog
        Choice ccyDialog = dm.addChoice("Currency");
        
        // use a sized vector and sort it
        Vector sortCcys = new Vector();
        for (int i = 0; i<Jabp.ccys.size(); i++) {
            sortCcys.addElement(Jabp.ccys.getCurrency(i).code);
        }
        Sort.sortString(sortCcys, 0, Jabp.ccys.size()-1, false);
        for (int i = 0; i<Jabp.ccys.size(); i++) {
            String s = (String)sortCcys.elementAt(i);
            dm.addChoiceItem(ccyDialog, s);
            if (s.equals(inv.currency)) 
                dm.setSelectedChoice(ccyDialog, i);
        }
        
        // centre ok and cancel button
        dm.addOKCancelButtons();
        dm.centerShow();
        
        // if cancel button pressed then return
        if (dm.checkButtons() == false) {
            dm.dispose();
            return null;
        }
        
        // check for missing data
        String tName = dm.getUserText(nameDialog);
        if (tName.equals("")) {
            tm = new TimedMessage("No name supplied");
            dm.dispose();
            return null;
        }
        else {
            inv.name = dm.getUserText(nameDialog); 
        }
        
        inv.description = dm.getUserText(descriptionDialog);
        inv.type = dm.getUserText(typeDialog);
        inv.symbol = dm.getUserText(symbolDialog);
        
        double holdingCheck = dm.getUserDouble(holdingDialog);
        if (holdingCheck < 0.0) {
            tm = new TimedMessage("Holding cannot be negative");
            dm.dispose();
            return null;
        }
        else {
            inv.holding = dm.getUserDouble(holdingDialog);
        }
        
        double priceCheck = dm.getUserDouble(priceDialog);
        if (priceCheck < 0.0) {
            tm = new TimedMessage("Price cannot be negative");
            dm.dispose();
            return null;
        }
        else {
            inv.price = dm.getUserDouble(priceDialog);
        }
        
        // get date
        Date priceDate = new Date();
        try {
            // Parsing to a local first means a failure leaves priceDate as the current time, which
            // is then stored.
            priceDate = df2.parse(dm.getUserText(dateDialog) + " 02");
            inv.priceDate = priceDate;
        }
        catch (ParseException pe) {
            inv.priceDate = priceDate;
        }
        
        // get choice
        Currency ccy = Jabp.ccys.getCurrency(dm.getSelectedChoiceString(ccyDialog));
        inv.currency = ccy.code;
        
        inv.value = inv.holding * inv.price / ccy.rate;
        
        // if the date button is pressed then display date chooser
        if (dm.checkButtonText().equals(">")) {
            dm.dispose();
            GregorianCalendar currentDate = new GregorianCalendar();
            // Unlike the new-investment path, the chooser opens at the investment's existing price
            // date.
            currentDate.setTime(inv.priceDate);
            DateChooser dc = new DateChooser(Jabp.fm, currentDate);
            if (dc.showDateChooser() == 1) {
                currentDate = dc.getDate();
            }
            inv.priceDate = currentDate.getTime();
            // Recurses on the same object, so each ">" press adds one more dialog level until OK
            // or cancel ends it.
            return editInvestment(inv);
        }
        
        dm.dispose();
        return inv;
    }

    // update price of investment
    Investment updatePrice(Investment inv)
    {
        // set up dialog box
        DialogManager dm = new DialogManager("Update price");
        // Only price and date can be changed here; name, last price and last date are shown as
        // read-only text for comparison.
        TextField priceDialog = dm.addTextField("New Price", String.valueOf(inv.price), 10);
        
        // format date
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        DateFormat df2 = new SimpleDateFormat("dd/MM/yyyy HH");
        
        // set date dialog
        TextField dateDialog = dm.addTextFieldWithButton("New Date", df.format(inv.priceDate));
        dm.addText("Name", inv.name);
        dm.addText("Last Price", String.valueOf(inv.price));
        dm.addText("Last Date", df.format(inv.priceDate));
        
        // centre ok and cancel button
        dm.addOKCancelButtons();
        dm.centerShow();
        
        // if cancel button pressed then return
        if (dm.checkButtons() == false) {
            dm.dispose();
            return null;
        }
        
        double priceCheck = dm.getUserDouble(priceDialog);
        if (priceCheck < 0.0) {
            tm = new TimedMessage("Price cannot be negative");
            dm.dispose();
            return null;
        }
        else {
            inv.price = dm.getUserDouble(priceDialog);
        }
        
        // get date
        Date priceDate = new Date();
        try {
            priceDate = df2.parse(dm.getUserText(dateDialog) + " 02");
            inv.priceDate = priceDate;
        }
        catch (ParseException pe) {
            inv.priceDate = priceDate;
        }
        
        // get currency
        Currency ccy = Jabp.ccys.getCurrency(inv.currency);
        inv.value = inv.holding * inv.price / ccy.rate;
        
        // if the date button is pressed then display date chooser
        if (dm.checkButtonText().equals(">")) {
            dm.dispose();
            GregorianCalendar currentDate = new GregorianCalendar();
            // The chooser starts at today, and the reopened dialog shows inv's updated price and
            // date as both new and last values.
            DateChooser dc = new DateChooser(Jabp.fm, currentDate);
            if (dc.showDateChooser() == 1) {
                currentDate = dc.getDate();
            }
            inv.priceDate = currentDate.getTime();
            // The repeat call keeps the price already read, since inv.price was set before the
            // chooser ran.
            return updatePrice(inv);
        }
        
        dm.dispose();
        return inv;
    }

    // display details of an investment            
    void showInvestment(Investment inv)                                         
    {
        // define number format
        NumberFormat nf;
        nf = NumberFormat.getInstance();
        nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(2);

        // set up dialog box
        DialogManager dm = new DialogManager("Show investment");
        dm.addText("Name", inv.name);
        dm.addText("Description", inv.description);
        dm.addText("Currency", inv.currency);
        dm.addText("Type", inv.type);
        dm.addText("Symbol", inv.symbol);
        dm.addText("Holding", String.valueOf(inv.holding));
        dm.addText("Price", String.valueOf(inv.price));
        // Value is recomputed through calcValue, which also stores the result back into inv.value,
        // then formatted to exactly two decimals.
        dm.addText("Value", nf.format(this.calcValue(inv)));
        
        // add ok button
        dm.addButton("OK");
        dm.centerShow();
        
        dm.dispose();
    }                                                    

    // calculate value of investment in home currency 
    double calcValue(Investment inv)
    {
        String currency = inv.currency;
        // Value starts as holding times price and is replaced by the rate-divided figure when the
        // currency test passes.
        inv.value = inv.holding * inv.price;
        if (!currency.equals(Jabp.homeCurrency)) {
            // currency must be exchanged
            Currency ccy = Jabp.ccys.getCurrency(currency);
            inv.value = inv.holding * inv.price / ccy.rate;
        }
        return inv.value;
    }                                                 

}
