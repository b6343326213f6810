/*
 * Static helpers that turn strings into ints and two-decimal money text, pull values out of query
 * strings and flat JSON text, pad strings, and check phone-number and SMS-code lengths. Each
 * method catches its own parse errors, logs them through XDebug.log_e under one tag, and returns a
 * fixed fallback such as 0, "" or "0.00" instead of throwing. The money methods share the "0.00"
 * pattern, which always prints two decimals.
 */
package etc.obu.util;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class XData 
{
	private static final String TAG = "DataFormatter";
	private static void logErr(String msg) { XDebug.log_e(TAG, msg); }

	/**
	 * Only null or zero-length input gives false, so a whitespace-only string such as " " counts
	 * as valid.
	 */
	public static boolean strValid(String strValue)
	{
		boolean result = false;
		
		if ((strValue != null) && (strValue.length()!=0)) { result = true; }
		
		return result;
	}
	
	/**
	 * Null, empty, non-numeric or out-of-range text gives 0, and only the non-empty failures are
	 * logged; parseInt does not trim, so " 5" also gives 0.
	 */
	public static int str_to_int(String sin) 
	{
		int result = 0;
		
		if (sin != null && sin.length()!=0) 
		{
			try { result = Integer.parseInt(sin); } 
			catch (Exception e) { logErr( "str_to_int s="+sin); }
		}
		
		return result;
	}

	public static String int_to_str(int i) 
	{
		String s = "";
		
		try { s = String.valueOf(i); } 
		catch (Exception e) { logErr( "int_to_str i="+i); }
		
		return s;
	}
	
	// example usage: stringMoneyFormatYuan("123.456") -> return "123.46"
	  public static String stringMoneyFormatYuan(String s)
	  {
		String sYuan = "0.00";
		double yuan = 0.0;
		DecimalFormat df = null;
		
		if (s != null && s.length()!=0)
		{
			try 
			{
				yuan = Double.parseDouble(s);
		    	df = new DecimalFormat("0.00");  
		    	sYuan = df.format(yuan);
			} 
			  catch (Exception e) { logErr( "stringMoneyFormatYuan s="+s); }
		}
		else
		{
			logErr( "stringMoneyFormatYuan s="+s);
		}
        
        return sYuan;
	  }
	  
	  //The 0.00 is required, it is printed when that digit is empty, and # will not print that 0.
	  public static String stringMoneyFormatYuan(double yuan) 
	  {
		String sYuan = "0.00";
		DecimalFormat df = null;
		
		try 
		{
	    	df = new DecimalFormat("0.00");  
	    	sYuan = df.format(yuan);
		}
		catch (Exception e) { logErr( "stringMoneyFormatYuan yuan="+yuan); }
		
		return sYuan;
	  }

	  /**
	   * Dividing by 100.0 keeps the fraction, so 5 gives "0.05" and -150 gives "-1.50".
	   */
	  public static String stringMoneyCentToYuan(int cent) 
	  {
		String sYuan = "0.00";
		double yuan = cent/100.0;
		DecimalFormat df = null;
		
		try 
		{
	    	df = new DecimalFormat("0.00");  
	    	sYuan = df.format(yuan);
		} 
		catch (Exception e) { logErr( "stringMoneyCentToYuan cent="+cent); }

		return sYuan;
	  }
	  
	  /**
	   * Only whole-number text parses: "150" gives "1.50", while "1.5" or "abc" fall back to
	   * "0.00".
	   */
	  public static String stringMoneyCentToYuan(String sCent)
	  {
		String sYuan = "0.00";
		double yuan = 0;
		int cent = 0;
		DecimalFormat df = null;
			
		if (sCent != null && sCent.length()!=0)
		{
			try 
			{
				cent = Integer.parseInt(sCent); 
				yuan = cent/100.0;
				df = new DecimalFormat("0.00");  // keep the last 2 digits
				sYuan = df.format(yuan);
			}  
			catch (Exception e) { logErr( "stringMoneyCentToYuan sCent="+sCent); }
		}
		
		return sYuan;
	  }
	  
	  
	  public static String stringMoneyCentString(int cent) 
	  {
		String sCent = "";
		
		try 
		{
			sCent = String.valueOf(cent); 
		} 
		catch (Exception e) { logErr( "stringMoneyCentString cent="+cent); }
		
		return sCent;
	  }
	  

	  
	  /**
	   * Scales by 100 and rounds to a long before narrowing to int, so "1.5" gives 150; null or
	   * unparseable text gives 0.
	   */
	  public static int stringMoneyYuanToCent(String s) 
	  {
		int cent = 0;
		double yuan = 0.0;
		  
		try 
		{
			yuan = Double.parseDouble(s);
			cent = (int) Math.round(yuan*100);
		}
	    catch (Exception e)  { logErr( "stringMoneyYuanToCent s="+s); }

	    return cent;
	  }
	  
	// xxx.aspx?p=1&sec=2&ct=3&cc=22&cb=22
	public static String urlFindValueByKey(String s, String keyName)
	{
		String result = "";

		try 
		{
			String str = s.substring(s.indexOf("?")+1,s.length());
			String[] pairs = str.split("&");
			
			for (int i=0; i<pairs.length; i++){
				String items[] = pairs[i].split("=");
				String key = items[0];
				String value = items[1];
				if (key.equals(keyName)) { result = value; break; }
			}
		}
		catch (Exception e) { logErr( "urlFindValueByKey url="+s); }
		
		return result;
	}
	
	// rebuilds a json array string that does not end with ']'
	public static String jsonFormatString(String str)
	{
		String result = str;
		
		try 
		{
			if (!result.endsWith("]"))
			{
				result = "";
				String[] pairs = str.split("\\},\\{");
				for (int i=0; i<(pairs.length-1); i++)
				{
					if (i>0) { result = result + ",{"; }
					result = result + pairs[i];
					result = result + "}";
				}
				result = result + "]";
				
				System.out.println("jsonFormatString str.len="+str.length()+",pairs.length="+pairs.length);
			}
		}
	    catch (Exception e)  { logErr( "jsonFormatString str="+str); }		

		return result;
	}
	
	/**
	 * Strips every quote and brace, then splits on "," and ":". For {"a":"1","b":"2"} and key "b"
	 * the text becomes a:1,b:2 and the result is 2. A fragment with no ":" throws and ends the
	 * search with "".
	 */
	public static String jsonGetValueByKey(String str, String keyName)
	{
		String result = "";
		
		try 
		{
			String stripped = str;
			stripped = stripped.replace("\"", "");
			stripped = stripped.replace("{", "");
			stripped = stripped.replace("}", "");
	
			String[] pairs = stripped.split(",");
			for (int i=0; i<pairs.length; i++)
			{
				String items[] = pairs[i].split(":");
				String key = items[0];
				String value = items[1];
				if (key.equals(keyName)) { result = value; break; }
			}
		}
	    catch (Exception e)  { logErr( "jsonGetValueByKey str="+str); }

		return result;
	}
	
	/**
	 * A missing key gives "" and is logged unless the name is empty or "valid_from". Only
	 * JSONException is caught, so a null jsonObject throws out of this method.
	 */
	public static String jsonGetString(JSONObject jsonObject, String name)
	{	
		String value ="";
		try 
		{
			if (jsonObject.has(name)) 
			{
				value = jsonObject.getString(name);
			}
			else if (strValid(name) && !name.equals("valid_from"))
			{ 
				logErr( "jsonGetString key("+name+") not found"); 
			}	
		}
		catch (JSONException e) { e.printStackTrace(); }
		if (value == null) { value = ""; }
		
		return value;
	}
	
	/**
	 * Every "T" becomes a space, not only the date/time separator, and every "+0800" is removed.
	 */
	public static String historyDateFormat(String str)
	{
		String result = str;
		try 
		{ 
			result = str.replace("T", " ");
			result = result.replace("+0800", "");
		}
		catch (Exception e)  { logErr( "historyDateFormat str="+str); }
		return result;
	}
	
	/**
	 * Appends "0" until the length reaches len: ("12", 4) gives "1200"; longer strings come back
	 * unchanged.
	 */
	public static String stringFillRight(String str, int len)
	{
		String result = str;
		
		try 
		{
			int i = 0;
			if (str == null) { i = 0; } 
			else { i = str.length(); }

			while (i < len)
			{
				StringBuffer buf = new StringBuffer();
				buf.append(result).append("0");
				result = buf.toString();
				i = result.length();
			}	
		}
		catch (Exception e) { logErr( "stringFillRight str="+result); }
		
		return result;
	}
	
	/**
	 * Each element is the first byte of "0" in the default charset, so the array is len copies of
	 * one byte.
	 */
	public static byte[] getRadomBytes(int len) 
	{
		byte[] src = new byte[len];

		for (int i = 0; i < len; i++) 
		{
			String sValue = "0";
			src[i] = sValue.getBytes()[0];
		}
		
		return src;
	}
	
	public static String getRadomString(int len) 
	{
		byte[] src = new byte[len];

		for (int i = 0; i < len; i++) 
		{
			String sValue = "0";
			src[i] = sValue.getBytes()[0];
		}
		
		String result = "0";
		try { result = new String(src,"UTF-8"); } 
		catch (UnsupportedEncodingException e) { e.printStackTrace(); }
		
		return result;
	}

    
    /**
     * Byte count equals char count only when each char encodes to one byte, so under UTF-8 any 8
     * to 12 ASCII characters pass, not only digits.
     */
    public static boolean isMobileNo(String mobiles)
    {
    	boolean result = false;
    	if (   (mobiles != null) 
    		&& (mobiles.getBytes().length==mobiles.length())
    		&& (mobiles.getBytes().length>=8)
    		&& (mobiles.getBytes().length<=12))
    	{
    		result = true;
    	}
    	
    	return result;
    }

	//is smscode
	public static boolean isSmsCode(String smsCode)
	{
		boolean result = false;
    	if ((smsCode != null) && (smsCode.getBytes().length==6))
    	{
    		result = true;
    	}
    	
    	return result;
	}
	
}
