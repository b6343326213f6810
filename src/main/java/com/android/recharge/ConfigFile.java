/*
 * Keeps the preferred OBU device (name, address, bonded flag) in static fields and mirrors them to
 * a small text file on external storage, loading it once when the class is first used. Each save
 * rewrites the whole file as three lines of the form Key:[value], and loading reads the bracketed
 * values back in that order.
 */
package com.android.recharge;

import etc.obu.util.XDebug;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.util.EncodingUtils;

public class ConfigFile {
	private static String configFile=android.os.Environment.getExternalStorageDirectory()+"/btcfg.txt";
	private static String deviceName="GENVICT";
	private static String address = "84:DD:20:EB:B3:CF";
	private static boolean bBonded = false;
	static { getBondDevice(); }	// 载入已保存的设备配置
	
	private static void writeFile(String fileName, String content) {
		try {
			FileOutputStream fout = new FileOutputStream(fileName);
			byte [] bytes = content.getBytes();
			
			fout.write(bytes);
			fout.flush();
			fout.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Returns null for a missing file, otherwise the whole file decoded as UTF-8, sized by
	 * available() and read in one call.
	 */
	private static String readFile(String fileName) {
        String res = null;
         
        File file = new File(fileName);
        if(!file.exists())
        	return res;
        
        try{
            FileInputStream fin = new FileInputStream(fileName);
            byte[] buffer = null;
            try {
                int length = fin.available();
                buffer = new byte[length];
                fin.read(buffer);  
                fin.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            res = EncodingUtils.getString(buffer,"UTF-8");
        } catch(FileNotFoundException e){
            e.printStackTrace();
        }       
        return res;    
    }
	
	/**
	 * Returns the text between the next '[' and the following ']', starting at index[0], and moves
	 * index[0] past that ']'. Example: for "Device:[ABC]\r\n..." from 0 it returns "ABC" and sets
	 * index[0] to 12. An empty "[]" or no '[' gives null and leaves index[0] unchanged.
	 */
	private static String getConfig(String str, int[] index) {
		String config = null;
		
		int len = str.length() - index[0];
		if(len <= 0)
			return config;
		char [] tmp = new char[len];
		
		System.out.println("str:" + str);
		int k = 0;
		boolean bFind = false;
		int i = index[0];
		for (i = index[0]; i < str.length(); i++) {
			char c = str.charAt(i);
			if(c == '[') {
				bFind = true;
				// A second '[' before ']' restarts the value, so only the text after the last '['
				// is kept.
				k = 0;
			}else if(c == ']') {
				break;
			}
			
			if(bFind && c != '[') {
				tmp[k++] = c;
			}
		}
		
		if(k>0) {
		    index[0] = i + 1;
			config = new String(tmp, 0, k);
		}
			
		return config;
	}
	
	/**
	 * A missing file is created with the built-in defaults and bond false. Otherwise fields are
	 * read in order and parsing stops at the first missing one, so later fields keep their current
	 * values.
	 */
	private static void getBondDevice() {
		int[] index = new int[1];
		String line = readFile(configFile);
		if(line == null) {
			setBondDevice("GENVICT", "84:DD:20:EB:B3:CF", false);
		}
		else {
			index[0] = 0;
			String str = null;
			bBonded = false;
			
			str = getConfig(line, index);
			if(str != null) {
				deviceName = str;
				str = getConfig(line, index);
				if(str != null) {
					address = str;
					str = getConfig(line, index);
					if(str != null && str.equals("Y")) {
						bBonded=true;
					}
				}
			}
		}
	}
	
	
	public static void setBondDevice(String name, String addr, boolean bond) {	
		if(name == null || addr == null)
			return;
		
		deviceName = name;
		address = addr;
		bBonded = bond;

		XDebug.print("ConfigFile setBondDevice: bBonded=" + bBonded + ", " +name+", "+ addr);
		
		StringBuffer readSB = new StringBuffer();
		 
    	readSB.append("Device:[" + name + "]\r\n");
    	readSB.append("MAC:[" + addr + "]\r\n");
    	if(bond)
    		 readSB.append("BOND:[Y]\r\n");
    	else
    			readSB.append("BOND:[N]\r\n");
        	
        writeFile(configFile, readSB.toString());
	}
    
	/**
	 * Like the three-argument form but keeps the current bond flag.
	 */
	public static void setBondDevice(String name, String addr) {	
		if(name == null || addr == null)
			return;
		
		XDebug.print("ConfigFile setBondDevice: bBonded=" + bBonded + ", " +name+", "+ addr);
		deviceName = name;
		address = addr;
		
		StringBuffer readSB = new StringBuffer();
		 
    	readSB.append("Device:[" + name + "]\r\n");
    	readSB.append("MAC:[" + addr + "]\r\n");
    	if(bBonded)
    		 readSB.append("BOND:[Y]\r\n");
    	else
    			readSB.append("BOND:[N]\r\n");
        	
        writeFile(configFile, readSB.toString());
	}
	
	// select bond device by user
	// true if select blueTooth device
	public static boolean findBondDevice(String name, String addr) {
		// Before bonding only the name must match, ignoring case; once bonded the address must
		// match too. A null name or address never matches, since equalsIgnoreCase(null) is false.
		boolean ok = false;
		
		// check name
		if(bBonded == false && deviceName.equalsIgnoreCase(name))
			ok = true;
		
		// check name and address
		if(bBonded == true && deviceName.equalsIgnoreCase(name) && address.equalsIgnoreCase(addr))
			ok = true;
		
		if(ok)
			XDebug.log_i("ConfigFile", "findBondDevice: bBonded=" + bBonded + ", " + name+", "+ addr);
		else
			XDebug.log_w("ConfigFile", "~findBondDevice: bBonded=" + bBonded + ", " + name+", "+ addr);
		
		return ok;
	}

	public static boolean getBondDeviceInfo(String[] deviceInfo) {
		// Reloads from the file first; deviceInfo needs at least two slots.
		getBondDevice();
		deviceInfo[0] = deviceName;
		deviceInfo[1] = address;
		
		return bBonded;
	}
}
