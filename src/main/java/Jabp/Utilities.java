/*
 * Turns dates and millisecond times into whole day counts for comparing transaction dates.
 */
package Jabp;

import java.util.Date;

public class Utilities
{
  static long dateToDays ( Date d ) 
  {
    return ( longToDays ( d.getTime() ));
  }

  static long longToDays( long l ) 
  {
    long d = ( l + 360000*10 ) /
	           ( 1000*60*60*24 );
    return d;
  }

}
