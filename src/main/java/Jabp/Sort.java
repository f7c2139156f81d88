/*
 * In-place recursive quicksorts over java.util.Vector, each partitioning the inclusive index range
 * lower..upper around its middle element and then recursing into both sides. Callers pass 0 and
 * size()-1 to sort a whole vector. The down flag picks the direction: for strings, currency codes,
 * category current values and regular descriptions, true gives descending order, whereas for the
 * three date sorts true gives ascending order. The date sorts move a second, parallel vector in
 * step with the dates so pairs stay aligned, and they never swap equal dates.
 */
package Jabp;

import java.util.Date;
import java.util.Vector;

class Sort {

    /**
     * Sorts String elements by compareTo; ascending (down false) turns ["b","a","c"] into
     * ["a","b","c"]. The early return checks the whole vector's size, not the size of the range.
     */
    static void sortString(Vector v, int lower, int upper, boolean down) {
    if(v == null || v.size() < 2)
      return;
    int i = lower;
    int j = upper;
    // Middle element as pivot: for range 0..2, (0+2)/2 picks index 1.
    String pivot = (String)v.elementAt((lower+upper)/2);
    do {
    if(down) {    
      // The i<upper and j>lower guards keep both scans inside the range even when no element stops
      // them.
      while(i < upper && pivot.compareTo((String)v.elementAt(i)) < 0)
        i++;
      while(j > lower && pivot.compareTo((String)v.elementAt(j)) > 0)
        j--;  
    } else {    
          while(i < upper && pivot.compareTo((String)v.elementAt(i)) > 0)
        i++;
          while(j > lower && pivot.compareTo((String)v.elementAt(j)) < 0)
        j--;
    }
      // Swap only while the scans have not crossed; when i equals j no swap is needed, but both
      // indices still advance.
      if(i < j) {
        String temp = (String)v.elementAt(i);
            v.setElementAt(v.elementAt(j), i);
            v.setElementAt(temp, j);
      }
      if(i <= j) {
        i++;
        j--;
      }
    } while(i <= j);
    // After the loop j is below i, so lower..j and i..upper are the two unsorted sides; empty or
    // single-element sides are skipped.
    if(lower < j)
      sortString(v, lower, j, down);
    if(i < upper)
      sortString(v, i, upper, down);
    }

    /**
     * dateVector and amountVector must have the same length, with Double amounts at matching
     * positions; every date swap is repeated on the amounts.
     */
    static void sortDateAmount(Vector dateVector, Vector amountVector, int lower, int upper, boolean down) {
    if(dateVector == null || dateVector.size() < 2)
      return;
    int i = lower;
    int j = upper;
    Date pivot = (Date)dateVector.elementAt((lower+upper)/2);
    do {
    if(down) {    
      // With down true this scan passes dates earlier than the pivot, so earlier dates gather on
      // the left and the result is oldest first.
      while(i < upper && pivot.after((Date)dateVector.elementAt(i)))
        i++;
      while(j > lower && pivot.before((Date)dateVector.elementAt(j)))
        j--;  
    } else {    
          while(i < upper && pivot.before((Date)dateVector.elementAt(i)))
        i++;
          while(j > lower && pivot.after((Date)dateVector.elementAt(j)))
        j--;
    }
        if(i < j) { 
            Date d1 = (Date)dateVector.elementAt(i);
            Date d2 = (Date)dateVector.elementAt(j);
            // Equal dates are neither before nor after each other, so they and their paired
            // amounts stay where they are.
            if(d1.after(d2) || d1.before(d2)) {
        Date temp = d1;
            dateVector.setElementAt(d2, i);
            dateVector.setElementAt(temp, j);
              Double diDouble = (Double)amountVector.elementAt(i);
              amountVector.setElementAt(amountVector.elementAt(j), i);
              amountVector.setElementAt(diDouble, j);
            }
      }
      if(i <= j) {
        i++;
        j--;
      }
    } while(i <= j);
    if(lower < j)
      sortDateAmount(dateVector, amountVector, lower, j, down);
    if(i < upper)
      sortDateAmount(dateVector, amountVector, i, upper, down);
  }

  /**
   * Same algorithm as sortDateAmount, carrying String names instead of Double amounts.
   */
  static void sortDateName(Vector dateVector, Vector nameVector, int lower, int upper, boolean down) {
    if(dateVector == null || dateVector.size() < 2)
      return;
    int i = lower;
    int j = upper;
    Date pivot = (Date)dateVector.elementAt((lower+upper)/2);
    do {
    if(down) {    
      while(i < upper && pivot.after((Date)dateVector.elementAt(i)))
        i++;
      while(j > lower && pivot.before((Date)dateVector.elementAt(j)))
        j--;  
    } else {    
          while(i < upper && pivot.before((Date)dateVector.elementAt(i)))
        i++;
          while(j > lower && pivot.after((Date)dateVector.elementAt(j)))
        j--;
    }
        if(i < j) { 
            Date d1 = (Date)dateVector.elementAt(i);
            Date d2 = (Date)dateVector.elementAt(j);
            if(d1.after(d2) || d1.before(d2)) {
        Date temp = d1;
            dateVector.setElementAt(d2, i);
                dateVector.setElementAt(temp, j);
                String diString = (String)nameVector.elementAt(i);
                nameVector.setElementAt(nameVector.elementAt(j), i);
                nameVector.setElementAt(diString, j);
            }
      }
      if(i <= j) {
        i++;
        j--;
      }
    } while(i <= j);
    if(lower < j)
      sortDateName(dateVector, nameVector, lower, j, down);
    if(i < upper)
      sortDateName(dateVector, nameVector, i, upper, down);
  }

  /**
   * Same algorithm again, carrying Integer values in posVector alongside the dates.
   */
  static void sortDatePos(Vector dateVector, Vector posVector, int lower, int upper, boolean down) {
    if(dateVector == null || dateVector.size() < 2)
      return;
    int i = lower;
    int j = upper;
    Date pivot = (Date)dateVector.elementAt((lower+upper)/2);
    do {
    if(down) {    
      while(i < upper && pivot.after((Date)dateVector.elementAt(i)))
        i++;
      while(j > lower && pivot.before((Date)dateVector.elementAt(j)))
        j--;  
    } else {    
          while(i < upper && pivot.before((Date)dateVector.elementAt(i)))
        i++;
          while(j > lower && pivot.after((Date)dateVector.elementAt(j)))
        j--;
    }
        if(i < j) { 
            Date d1 = (Date)dateVector.elementAt(i);
            Date d2 = (Date)dateVector.elementAt(j);
            if(d1.after(d2) || d1.before(d2)) {
        Date temp = d1;
            dateVector.setElementAt(d2, i);
            dateVector.setElementAt(temp, j);
                Integer intg = (Integer)posVector.elementAt(i);
                posVector.setElementAt(posVector.elementAt(j), i);
                posVector.setElementAt(intg, j);
            }
      }
      if(i <= j) {
        i++;
        j--;
      }
    } while(i <= j);
    if(lower < j)
      sortDatePos(dateVector, posVector, lower, j, down);
    if(i < upper)
      sortDatePos(dateVector, posVector, i, upper, down);
  }

    /**
     * Orders Currency objects by their code string; whole objects are swapped, so the other fields
     * move with the code.
     */
    static void sortCurrency(Vector v, int lower, int upper, boolean down) {
    if(v == null || v.size() < 2)
      return;
    int i = lower;
    int j = upper;
    String pivot = ((Currency)v.elementAt((lower+upper)/2)).code;
    do {
    if(down) {    
      while(i < upper && pivot.compareTo(((Currency)v.elementAt(i)).code) < 0)
        i++;
      while(j > lower && pivot.compareTo(((Currency)v.elementAt(j)).code) > 0)
        j--;  
    } else {    
          while(i < upper && pivot.compareTo(((Currency)v.elementAt(i)).code) > 0)
        i++;
          while(j > lower && pivot.compareTo(((Currency)v.elementAt(j)).code) < 0)
        j--;
    }
      if(i < j) {
        Currency ccy = (Currency)v.elementAt(i);
            v.setElementAt(v.elementAt(j), i);
            v.setElementAt(ccy, j);
      }
      if(i <= j) {
        i++;
        j--;
      }
    } while(i <= j);
    if(lower < j)
      sortCurrency(v, lower, j, down);
    if(i < upper)
      sortCurrency(v, i, upper, down);
  }

    /**
     * Orders Category objects by the numeric current field; down true puts the largest current
     * value first.
     */
    static void sortCategory(Vector v, int lower, int upper, boolean down) {
    if(v == null || v.size() < 2)
      return;
    int i = lower;
    int j = upper;
    Category pivot = (Category)v.elementAt((lower+upper)/2);
    do {
    if(down) {    
      while(i < upper && pivot.current < ((Category)v.elementAt(i)).current)
        i++;
      while(j > lower && pivot.current > ((Category)v.elementAt(j)).current)
        j--;  
    } else {    
          while(i < upper && pivot.current > ((Category)v.elementAt(i)).current)
        i++;
          while(j > lower && pivot.current < ((Category)v.elementAt(j)).current)
        j--;
    }
      if(i < j) {
        Category category = (Category)v.elementAt(i);
            v.setElementAt(v.elementAt(j), i);
            v.setElementAt(category, j);
      }
      if(i <= j) {
        i++;
        j--;
      }
    } while(i <= j);
    if(lower < j)
      sortCategory(v, lower, j, down);
    if(i < upper)
      sortCategory(v, i, upper, down);
    }
        
    /**
     * Orders Regular entries by description; RegularStore calls it with down false for ascending
     * order.
     */
    static void sortRegular(Vector v, int lower, int upper, boolean down) {
    if(v == null || v.size() < 2)
      return;
    int i = lower;
    int j = upper;
    String pivot = ((Regular)v.elementAt((lower+upper)/2)).description;
    do {
    if(down) {    
      while(i < upper && pivot.compareTo(((Regular)v.elementAt(i)).description) < 0)
        i++;
      while(j > lower && pivot.compareTo(((Regular)v.elementAt(j)).description) > 0)
        j--;  
    } else {    
          while(i < upper && pivot.compareTo(((Regular)v.elementAt(i)).description) > 0)
        i++;
          while(j > lower && pivot.compareTo(((Regular)v.elementAt(j)).description) < 0)
        j--;
    }
      if(i < j) {
        Regular regular = (Regular)v.elementAt(i);
            v.setElementAt(v.elementAt(j), i);
            v.setElementAt(regular, j);
      }
      if(i <= j) {
        i++;
        j--;
      }
    } while(i <= j);
    if(lower < j)
      sortRegular(v, lower, j, down);
    if(i < upper)
      sortRegular(v, i, upper, down);
  }
}
