/*
 * Routes log messages to Logcat, and info, warning and error messages also to XLogger and, once
 * setDatabase has stored one, to a database. That database reference is static, so one setDatabase
 * call affects every later log call from anywhere; debug-level messages never reach XLogger or the
 * database.
 */
package etc.obu.util;

import android.util.Log;

import etc.obu.data.DbSqlite;

public class XDebug 
{	
	final private static String TAG = "XDebugger";
	private static DbSqlite db = null;
	
	public static void testThread() 
	{
		new Thread(new Runnable() 
		{
			public void run() 
			{
			}
		}).start();
	}
	
	public static void test() 
	{
		XDebug.print("Debug: print");
		XDebug.log_d("Debug", "debug");
		XDebug.log_i("Debug", "info");
		XDebug.log_w("Debug", "warn");
		XDebug.log_e("Debug", "error");
	}
	
	private void logOut(String msg) { XDebug.log_i(TAG, msg);  }
	private void logErr(String msg) { XDebug.log_e(TAG, msg); }
	protected Class<?> theClass() { return XDebug.class; }
	
	public static void setDatabase(DbSqlite adb) { db = adb; }
	
	public static void print(String s) { Log.i("goetc", s); }
	public static void log_d(String tag, String msg) { Log.d(tag, msg); }
	public static void log_i(String tag, String msg) 
	{ 
		Log.i(tag, msg); 
		XLogger.logOut("["+tag+"] "+msg);
		if (db!=null) { db.insertLog("info", tag, msg); }
	}

	public static void log_e(String tag, String msg)
	{ 
		Log.e(tag, msg); 
		XLogger.logErr("["+tag+"] "+msg);
		if (db!=null) { db.insertLog("error", tag, msg); }
	} 

	public static void log_w(String tag, String msg) 
	{ 
		Log.w(tag, msg); 
		XLogger.logWarning("["+tag+"] "+msg);
		if (db!=null) { db.insertLog("warn", tag, msg); }
	}

	/**
	 * Returns the method name at index 1 of the current thread's stack trace with "() " appended.
	 */
	public static String getMethodName() 
	{
		String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
		return methodName+"() ";
	}


}
