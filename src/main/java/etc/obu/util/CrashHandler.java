package etc.obu.util;

import android.content.Context;

/**
 * Logs an uncaught exception with the device info, then passes it to the handler that was the
 * default before init.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler 
{
	private static CrashHandler instance = null;
	
	private Context mContext = null;
	private Thread.UncaughtExceptionHandler mDefaultHandler = null;
	
	private CrashHandler() {}
	
	public static synchronized CrashHandler getInstance()
	{
		if (instance == null)
		{
			instance = new CrashHandler();
		}
		return instance;
	}
	
	/**
	 * Only the first call installs the handler; later calls do nothing.
	 */
	public synchronized void init(Context context)
	{
		if (mContext == null)
		{
			mContext = context.getApplicationContext();
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex)
	{
		try
		{
			XLogger.logErr("uncaught exception in thread " + thread.getName() + "\r\n" + android.util.Log.getStackTraceString(ex));
			XLogger.logErr("PhoneInfo: " + new XPhone(mContext).getPhoneInfo());
		}
		catch (Throwable e) {}
		
		if (mDefaultHandler != null)
		{
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
