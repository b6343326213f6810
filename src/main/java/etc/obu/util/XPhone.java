/*
 * Reads device facts from Build constants, PackageManager features and a TelephonyManager fetched
 * once in the constructor from the given Context. getPhoneInfo rebuilds a map of Build fields on
 * each call and stores it in mPhoneInfo, which printPhoneInfo later prints; until getPhoneInfo
 * runs, that map is empty. Several telephony getters turn null into "" or "N/A", and
 * getTelephonyInfo joins many readings into one multi-line report.
 */
package etc.obu.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class XPhone
{
	Context mContext;
	/**
	 * Starts empty and is replaced wholesale by readPhoneBuild, so callers holding an older map do
	 * not see later rebuilds.
	 */
	private Map<String, String> mPhoneInfo = new HashMap<String, String>();
	private TelephonyManager mTelephonyManager;

	public XPhone(Context context)
	{
		mContext = context;
		mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
	}
	
	/**
	 * Each call rebuilds the map from Build before returning it, so the result reflects the
	 * current constants rather than a cached copy.
	 */
	public Map<String, String> getPhoneInfo()
	{
		readPhoneBuild();
		return mPhoneInfo;
	}

	public boolean supportBle()
	{
		boolean result = false;

		PackageManager pm = mContext.getPackageManager();
		if (pm != null)
		{
			result = pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
		}

		return result;
	}

	public boolean supportUsbHost()
	{
		boolean result = false;

		PackageManager pm = mContext.getPackageManager();
		if (pm != null)
		{
			result = pm.hasSystemFeature(PackageManager.FEATURE_USB_HOST);
		}

		return result;
	}

	/**
	 * Exact, case-sensitive comparison with Build.BRAND; a null on either side gives false.
	 */
	public boolean matchBrand(String matchValue)
	{
		boolean result = false;

		String brand = Build.BRAND;
		if ((brand != null) && (matchValue != null) && (brand.equals(matchValue))) 
		{
			result = true;
		}

		return result;
	}

	public static int getAndroidSdkVersionCode()
	{
		int result = Build.VERSION.SDK_INT;
		return result;
	}

	public static String getAndroidSdkVersionString()
	{
		int result = Build.VERSION.SDK_INT;
		String sVersionSdk = XData.int_to_str(result);
		return sVersionSdk;
	}

	/**
	 * TIME is Build.TIME in milliseconds as decimal text, and VERSION_SDK is SDK_INT converted
	 * through XData.int_to_str, so every value in the map is a String.
	 */
	private void readPhoneBuild()
	{
		String sTime = Long.toString(Build.TIME);
		String sVersionSdk = XData.int_to_str(Build.VERSION.SDK_INT);
		
		try
		{
			Map<String, String> mapInfo = new HashMap<String, String>();
			{
				mapInfo.put("BOARD", Build.BOARD);
				mapInfo.put("BRAND", Build.BRAND);
				mapInfo.put("MODEL", Build.MODEL);
				mapInfo.put("PRODUCT", Build.PRODUCT);
				mapInfo.put("MANUFACTURER", Build.MANUFACTURER);
				mapInfo.put("CPU_ABI", Build.CPU_ABI);
				mapInfo.put("DEVICE", Build.DEVICE);
				mapInfo.put("DISPLAY", Build.DISPLAY);
				mapInfo.put("HOST", Build.HOST);
				mapInfo.put("TIME", sTime);
				mapInfo.put("TAGS", Build.TAGS);
				mapInfo.put("TYPE", Build.TYPE);
				mapInfo.put("ID", Build.ID);
				mapInfo.put("FINGERPRINT", Build.FINGERPRINT);
				mapInfo.put("USER", Build.USER);
				mapInfo.put("VERSION_RELEASE", Build.VERSION.RELEASE);
				mapInfo.put("VERSION_SDK", sVersionSdk);
			}
			mPhoneInfo = mapInfo;
		} catch (Exception e) {	e.printStackTrace();}
	}

	/**
	 * Prints only what the last getPhoneInfo call stored; iteration order follows the HashMap, not
	 * insertion order.
	 */
	public void printPhoneInfo()
	{
		Iterator<String> it = mPhoneInfo.keySet().iterator();
		XDebug.print("PhoneInfo:\r\n{");
		while (it.hasNext())
		{
			String key = it.next();
			String value = mPhoneInfo.get(key);
			XDebug.print(key + " : " + value);
		}
		XDebug.print("}");
	}

	/**
	 * Null from getLine1Number becomes ""; any exception from the telephony call is not caught
	 * here and reaches the caller.
	 */
	public String getNativePhoneNumber()
	{
		String NativePhoneNumber = mTelephonyManager.getLine1Number();
		
		if (NativePhoneNumber == null) { NativePhoneNumber = ""; }
		else
		{
			XDebug.print("NativePhoneNumber=" + NativePhoneNumber);
		}	
		
		return NativePhoneNumber;
	}

	/**
	 * Prefix match on the subscriber ID picks the provider name; an unknown prefix keeps "N/A",
	 * and a null ID throws inside the try and also leaves "N/A".
	 */
	private String getProvidersName()
	{
		String ProvidersName = "N/A";
		try
		{
			String IMSI = mTelephonyManager.getSubscriberId();
			// IMSI for 中国移动：46000，46002；中国联通：46001；中国电信：46003
			if (IMSI.startsWith("46000") || IMSI.startsWith("46002")) 
			{ ProvidersName = "China Mobile"; } 
			else if (IMSI.startsWith("46001")) 
			{ ProvidersName = "China Unicom"; } 
			else if (IMSI.startsWith("46003")) 
			{ ProvidersName = "China Telecom"; }
		} 
		catch (Exception e) { e.printStackTrace(); }

		return ProvidersName;
	}
	
	/**
	 * Null from getDeviceId becomes ""; exceptions from the call are not caught here.
	 */
	public String getMobileId()
	{
		String id = mTelephonyManager.getDeviceId();
		if (id == null) { id = ""; }
		return id;
	}
	
	/**
	 * Any exception from one of the getters, such as a SecurityException when the phone-state
	 * permission is missing, abandons the whole report and returns "". Null readings appear as the
	 * text "null".
	 */
	public String getTelephonyInfo()
	{	
		String result = "";
		
		try 
		{
			String s1 = "\r\n DeviceId(IMEI) = " + mTelephonyManager.getDeviceId();
			String s2 = "\r\n DeviceSoftwareVersion = " + mTelephonyManager.getDeviceSoftwareVersion();
			String s3 = "\r\n NativePhoneNumber = " + mTelephonyManager.getLine1Number();
			String s4 = "\r\n NetworkCountryIso = " + mTelephonyManager.getNetworkCountryIso();
			String s5 = "\r\n NetworkOperator = " + mTelephonyManager.getNetworkOperator();
			String s6 = "\r\n NetworkOperatorName = " + mTelephonyManager.getNetworkOperatorName();
			String s7 = "\r\n NetworkType = " + mTelephonyManager.getNetworkType();
			String s8 = "\r\n PhoneType = " + mTelephonyManager.getPhoneType();
			String s9 = "\r\n SimCountryIso = " + mTelephonyManager.getSimCountryIso();
			String s10 = "\r\n SimOperator = " + mTelephonyManager.getSimOperator();
			String s11 = "\r\n SimOperatorName = " + mTelephonyManager.getSimOperatorName();
			String s12 = "\r\n SimSerialNumber = " + mTelephonyManager.getSimSerialNumber();
			String s13 = "\r\n SimState = " + mTelephonyManager.getSimState();
			String s14 = "\r\n SubscriberId(IMSI) = " + mTelephonyManager.getSubscriberId();
			String s15 = "\r\n VoiceMailNumber = " + mTelephonyManager.getVoiceMailNumber();
			String s16 = "\r\n PhoneProvider = " + getProvidersName();
			
			String sRet = "Telephony:" + "\r\n {" + s1 + s2 + s3 + s4 + s5 + s6 + s7 + s8 + s9 + s10 + s11 + s12 + s13 + s14 + s15 + s16;
			sRet = sRet + "\r\n }";
			
			result = sRet;
		} catch (Exception e) { e.printStackTrace(); }
		
		return result;
	}

}
