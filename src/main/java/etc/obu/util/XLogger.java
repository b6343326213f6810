package etc.obu.util;

import android.util.Log;

/**
 * The logging sink under XDebug and DbSqlite. It writes to logcat only, one tag per kind, and
 * must not call XDebug or DbSqlite, because both call it.
 */
public class XLogger 
{
	public static void logOut(String msg) { log(Log.INFO, "XLogger.out", msg); }
	public static void logErr(String msg) { log(Log.ERROR, "XLogger.err", msg); }
	public static void logWarning(String msg) { log(Log.WARN, "XLogger.warn", msg); }
	public static void logTest(String msg) { log(Log.INFO, "XLogger.test", msg); }
	
	/**
	 * Never throws: a null message is logged as "null" and any logging failure is ignored.
	 */
	private static void log(int priority, String tag, String msg)
	{
		try
		{
			Log.println(priority, tag, String.valueOf(msg));
		}
		catch (Throwable e) {}
	}
}
