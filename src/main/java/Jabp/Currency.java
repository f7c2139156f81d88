/*
 * Holds one currency's code, description and rate, and gathers or shows those values through modal
 * DialogManager forms. The rate is the amount of this currency equal to one unit of the home
 * currency, and the home currency always gets 1.0. Each input method writes the entered values
 * into this object's own fields and returns this on OK, or null on Cancel, so callers test for
 * null before storing the result.
 */
package Jabp;

import java.awt.TextField;
import java.text.NumberFormat;

/**
 * Implement a currency object
 *
 */
class Currency {
   String code = "";
   String description = "";
   /**
    * Units of this currency per one unit of home currency, for example 1.50 when 1.50 of it buys
    * 1.00 of home.
    */
   double rate;
   double invertedRate;
   double d;
   double dHome;
   double dNew;
   
   String textAmount;
   TimedMessage tm;
   
   Currency() { // The constructor
      rate = 0.0;
   }
   
   
   Currency getUserInput() {
      DialogManager dm = new DialogManager("New currency");
      TextField tf1 = dm.addTextField("Code","");
      TextField tf2 = dm.addTextField("Description","");
      TextField tf3 = dm.addTextField("Amount of new currency","1.00");
      TextField tf4 = dm.addTextField("Amount of home currency","1.00");
      dm.addOKCancelButtons();
      dm.centerShow();
      boolean OKPressed = dm.checkButtons();
      if (OKPressed) {
         code = dm.getUserText(tf1);
         description = dm.getUserText(tf2);
         dNew = dm.getUserDouble(tf3);
         dHome = dm.getUserDouble(tf4);
         // With 3.00 new against 2.00 home, the rate becomes 1.5; the two amounts let users enter
         // a quote in either direction.
         rate = dNew/dHome;
         // The code is checked only after the fields are filled in, so on this path the fields are
         // already changed even though null is returned.
         if (code.equals("")) {
            tm = new TimedMessage("No currency code supplied");
            dm.dispose();
            return null;
         } else {
            dm.dispose();
            return this;
         }
      }
      dm.dispose();
      return null;

   }
   
   
   /**
    * Reads defaults from c but stores the edited values in this object, so the caller passes in
    * the object to edit or keeps both copies apart.
    */
   Currency editCurrency(Currency c) {
      NumberFormat nf = NumberFormat.getInstance();
      nf.setMinimumFractionDigits(2);
      nf.setMaximumFractionDigits(6);
      TextField tf1 = null;
      DialogManager dmc = new DialogManager("Edit currency");
      // The home currency's code is shown as plain text and has no text field, which leaves tf1
      // null; the home code is therefore never read back.
      if (c.code.equals(Jabp.homeCurrency.code)) {
         dmc.addText("Code",c.code);
      } else {
         tf1 = dmc.addTextField("Code",c.code);
      }
      TextField tf2 = dmc.addTextField("Description",c.description);
      TextField tf3 = new TextField("");
      TextField tf4 = new TextField("");
      if (!c.code.equals(Jabp.homeCurrency.code)) {
         textAmount = "";
         // The current rate is offered against a home amount of 1.00, so pressing OK without
         // changes gives back the same rate, up to six decimals.
         tf3 = dmc.addTextField("Amount of new currency",nf.format(c.rate));
         tf4 = dmc.addTextField("Amount of home currency","1.00");
      }
      dmc.addOKCancelButtons();
      dmc.centerShow();
      boolean OKPressed = dmc.checkButtons();
      if (OKPressed) {
         if (!c.code.equals(Jabp.homeCurrency.code)) {
            code = dmc.getUserText(tf1);
         }
         description = dmc.getUserText(tf2);
         if (c.code.equals(Jabp.homeCurrency.code)) {
            code = c.code; // the home code is shown, not edited
            rate = 1.0;   
         } else {
            dNew = dmc.getUserDouble(tf3);
            dHome = dmc.getUserDouble(tf4);
            rate = dNew/dHome;   
         }
         dmc.dispose();
         
         return this;
      }
      dmc.dispose();
      return null;

   }
   
   
   /**
    * Used when the store first creates its file; the rate is fixed at 1.0 because every other rate
    * is measured against this currency.
    */
   Currency getHomeCurrencyUserInput() {
      DialogManager dm = new DialogManager("Home currency");
      TextField tf1 = dm.addTextField("Code","");
      TextField tf2 = dm.addTextField("Description","");
      dm.addOKCancelButtons();
      dm.centerShow();
      boolean OKPressed = dm.checkButtons();
      if (OKPressed) {
         code = dm.getUserText(tf1);
         description = dm.getUserText(tf2);
         rate = 1.0;
         dm.dispose();
         return this;
      }
      dm.dispose();
      return null;
   }
   
   
   void showCurrency(Currency c) {
      NumberFormat nf = NumberFormat.getInstance();
      nf.setMinimumFractionDigits(5);
      nf.setMaximumFractionDigits(5);
      DialogManager localDm = new DialogManager("Show currency");
      localDm.addText("Name",c.code);
      localDm.addText("Description",c.description);
      localDm.addText("Rate",nf.format(c.rate));
      localDm.addButton("OK");
      localDm.centerShow();
      localDm.dispose();
   }   
   
}
