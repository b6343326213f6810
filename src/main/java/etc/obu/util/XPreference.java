/*
 * Wraps one named SharedPreferences file with load methods that write a default when a key is
 * missing, update methods that commit at once, and getters that read only an in-memory map. Each
 * load or update also stores its value in that static map, so the getters return "", 0 or false
 * for a key until a load or update of it has run in this process.
 */
package etc.obu.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class XPreference extends Activity
{
	/**
	 * Static and shared by every instance whatever its file, so one key loaded from two files
	 * keeps whichever value was stored last.
	 */
	private static Map<String, Object> mVariables = new HashMap<String, Object>();

	private Context mContext;
	private String mPreferenceName;

	private SharedPreferences.Editor mEditor;
	private SharedPreferences mPreference;

	public static void test()
	{
		Map<String, Object> mapVariables = new HashMap<String, Object>();
		Object obj = mapVariables.get("a");
		System.out.println("obj=" + obj);
	}

	public void printVariables()
	{
		Iterator<String> it = mVariables.keySet().iterator();
		XDebug.print("Preference: {");
		while (it.hasNext())
		{
			String key = it.next();
			Object value = mVariables.get(key);
			XDebug.print(key + " : " + value);
		}
		XDebug.print("}");
	}

	/**
	 * contextMode is passed straight to getSharedPreferences, and one Editor is kept and reused by
	 * every write.
	 */
	public XPreference(Context context, int contextMode, String preferenceName)
	{
		this.mContext = context;
		this.mPreferenceName = preferenceName;
		mPreference = this.mContext.getSharedPreferences(this.mPreferenceName, contextMode);
		mEditor = mPreference.edit();
	}

	/**
	 * "none" stands for a missing key, so a stored value of "none" is also overwritten with
	 * defaultValue. Both cache branches end up storing the returned value, because after the
	 * commit the file already holds it.
	 */
	public String loadString(String key, String defaultValue)
	{
		String sResult;
		String sValue = mPreference.getString(key, "none");
		
		if (sValue.equals("none")) 
		{ 
			this.mEditor.putString(key, defaultValue);
			this.mEditor.commit();
			sResult = defaultValue;
		} 
		else
		{
			sResult = mPreference.getString(key, defaultValue);
		}
		
		if (mVariables.get(key) == null) { mVariables.put(key, sResult); }
		else { mVariables.put(key, mPreference.getString(key, defaultValue)); }
		
		return sResult;
	}

	/**
	 * -1 stands for a missing key, so a stored -1 with default 5 returns 5 and writes 5 back.
	 */
	public int loadInt(String key, int defaultValue)
	{
		int iResult;
		int iValue = mPreference.getInt(key, -1);
		
		if (iValue == -1)
		{
			this.mEditor.putInt(key, defaultValue);
			this.mEditor.commit();
			iResult = defaultValue;
		} 
		else
		{
			iResult = mPreference.getInt(key, defaultValue);
		}
		
		if (mVariables.get(key) == null) { mVariables.put(key, iResult); }
		else { mVariables.put(key, mPreference.getInt(key, defaultValue)); }
		
		return iResult;
	}

	/**
	 * Uses contains() instead of a sentinel, so a stored false is kept.
	 */
	public Boolean loadBoolean(String key, Boolean defaultValue)
	{
		Boolean bResult;
		Boolean bValue = mPreference.getBoolean(key, false);
		
		if (!mPreference.contains(key)) 
		{ 
			this.mEditor.putBoolean(key, defaultValue);
			this.mEditor.commit();
			bResult = defaultValue;
		} 
		else
		{
			bResult = mPreference.getBoolean(key, defaultValue);
		}
		
		if (mVariables.get(key) == null) { mVariables.put(key, bResult); }
		else { mVariables.put(key, mPreference.getBoolean(key, defaultValue)); }
		
		return bResult;
	}

	/**
	 * commit() writes synchronously before the cache is updated; its boolean result is not
	 * checked.
	 */
	public void updateString(String key, String value)
	{
		mEditor.putString(key, value);
		mEditor.commit();
		mVariables.put(key, value);
	}

	public void updateInt(String key, int value)
	{
		mEditor.putInt(key, value);
		mEditor.commit();
		mVariables.put(key, value);
	}

	public void updateBoolean(String key, Boolean value)
	{
		mEditor.putBoolean(key, value);
		mEditor.commit();
		mVariables.put(key, value);
	}

	/**
	 * Reads only the cache; a key cached with another type, such as an Integer, makes this cast
	 * and those in getInt and getBoolean throw ClassCastException.
	 */
	public String getString(String key)
	{
		String result = (String)mVariables.get(key);
		if (result == null) { result = ""; }
		return result;
	}

	public int getInt(String key)
	{
		Integer value = (Integer)mVariables.get(key);
		if (value == null) { return 0; }
		else { return value.intValue(); }
	}

	public Boolean getBoolean(String key)
	{
		Boolean result = (Boolean) mVariables.get(key);
		if (result == null) { result = false; }
		return result;
	}
	
}
