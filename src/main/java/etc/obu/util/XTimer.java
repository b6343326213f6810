/*
 * Static wall-clock helpers: they block the calling thread for some milliseconds, format the
 * current local time as text, and read or parse epoch milliseconds.
 */
package etc.obu.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class XTimer {
	public static void delayms( int ms ) {
		try {
			// An interrupt ends the sleep early; the exception is only printed and the method
			// returns normally.
			Thread.sleep( ms );
		} catch ( InterruptedException e ) {
			e.printStackTrace();
		}
	}
	
	public static void testTimeCost() {
		long starttime = System.currentTimeMillis();
		// Read straight after the start with nothing between them, so the printed time is normally
		// 0.
		long endtime = System.currentTimeMillis();
		long time = endtime - starttime;
		
        XDebug.print( "time=" + time );
	}
	
	public static String         datetimeString(){
        Date now = new Date();
        // Uses the default time zone and a 24-hour clock. A new formatter is made on each call, so
        // no SimpleDateFormat instance is shared between threads.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String sDate = dateFormat.format( now );
        return sDate;
    }
    
    public static String         datetimeStringSql(){
        Date now = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String sDate = dateFormat.format(now);    
        return sDate;
    }
    
    
    public static String       datetimeString( String format ){
        Date now = new Date();
        // An invalid pattern makes SimpleDateFormat throw IllegalArgumentException.
        SimpleDateFormat dateFormat = new SimpleDateFormat( format );
        String sDate = dateFormat.format( now );    
        return sDate;
    }
    
    public static Date       nowDate(){
        Date now = new Date();
        return now;
    }
    
    public static long getMillis() {
    	return System.currentTimeMillis();
    }
    
    public static String getMillisString() {
        long millis = System.currentTimeMillis();
        return String.valueOf(millis);
    }
    
    
    public static long transMillisLong( String str ) {
        // Throws NumberFormatException for null or non-numeric text.
        long millis  = Long.parseLong(str);
        return millis;
    }
    
}
