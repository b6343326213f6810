package etc.obu.activity;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the list of opened activities so that exit() can finish them all. The list is static
 * because GoetcApp.getInstance() may return an object other than the running Application; these
 * members therefore use no Context method of this object.
 */
public class BaseApplication extends Application
{
	private static final List<Activity> mActivityList = new ArrayList<Activity>();
	
	private String mName = null;
	
	public void setName(String name) { mName = name; }
	public String getName() { return mName; }
	
	/**
	 * An activity already in the list is not added again.
	 */
	public void addActivity(Activity activity)
	{
		synchronized (mActivityList)
		{
			if (!mActivityList.contains(activity))
			{
				mActivityList.add(activity);
			}
		}
	}
	
	/**
	 * Finishes every added activity and empties the list. The process itself is left running.
	 */
	public void exit()
	{
		synchronized (mActivityList)
		{
			for (Activity activity : mActivityList)
			{
				activity.finish();
			}
			mActivityList.clear();
		}
	}
}
