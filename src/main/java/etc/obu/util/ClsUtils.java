package etc.obu.util;

import android.bluetooth.BluetoothDevice;

/**
 * Calls BluetoothDevice pairing methods by reflection on the given class. Reflection failures are
 * thrown to the caller.
 */
public class ClsUtils 
{
	public static boolean setPin(Class<?> btClass, BluetoothDevice btDevice, String pin) throws Exception
	{
		Boolean result = (Boolean) btClass.getMethod("setPin", byte[].class).invoke(btDevice, pin.getBytes());
		return result.booleanValue();
	}
	
	public static boolean createBond(Class<?> btClass, BluetoothDevice btDevice) throws Exception
	{
		Boolean result = (Boolean) btClass.getMethod("createBond").invoke(btDevice);
		return result.booleanValue();
	}
	
	public static boolean cancelPairingUserInput(Class<?> btClass, BluetoothDevice btDevice) throws Exception
	{
		Boolean result = (Boolean) btClass.getMethod("cancelPairingUserInput").invoke(btDevice);
		return result.booleanValue();
	}
}
