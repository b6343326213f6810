/*
 * Holds app-wide mode switches as static methods. The protocol version is read from
 * ConfigureActivity on every call and cached in a static field, the SVPN and transaction-popup
 * switches pass configuration values through, and the other switches return fixed values.
 */
package etc.obu.activity;

public class ModeSelector {
	public static enum ProtocolVersion{
		BETA_01,
		BETA_02
	};
	/**
	 * BETA_02 holds only until the first protocol query replaces it with the configured value.
	 */
	private static ProtocolVersion mProtocolVersion = ProtocolVersion.BETA_02;
	
	/**
	 * Reading the configuration on each call means a protocol change takes effect on the next
	 * check, without a restart.
	 */
	public static boolean inProtocolBeta01(){
		mProtocolVersion = ConfigureActivity.getProtocolValue();
		return (mProtocolVersion==ProtocolVersion.BETA_01);
	}
	
	public static boolean inProtocolBeta02(){
		mProtocolVersion = ConfigureActivity.getProtocolValue();
		return (mProtocolVersion==ProtocolVersion.BETA_02);
	}
	
	public static boolean isCheckUpdate(){
		return true;
	}
	
	public static boolean hideConfigure(){
		return true;
	}
	
	public static boolean showTransaction(){ //交易记录弹框
		return ConfigureActivity.getShowTransaction();
	}
	
	public static boolean inDebugMode(){
		return false;
	}
		
	public static boolean inModeSvpn(){
        return ConfigureActivity.getSvpnTunnel();
	}
	
	public static boolean useBleUart(){//ble bt
		return true;
	}
	
	public static boolean isZhongYuanTong(){//中原通版本
        return false;
	}
	
	public static boolean inGtkLocalTestMode(){
		return false;
	}
	
	public static boolean inHomeMarketDemo(){
		return true;
	}
	
	public static boolean testOffline(){
		if (ConfigureActivity.getTestMode())
			return false;
		return false;
	}
}
