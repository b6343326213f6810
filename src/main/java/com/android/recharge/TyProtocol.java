package com.android.recharge;

import android.bluetooth.BluetoothGatt;

/**
 * BleApi's default BLE command layer: Protocol's 0x33 frames on the UartService GATT, sent with
 * ObuApi's commands, the same as on the other transports.
 */
public class TyProtocol {
	public static void setHandle(BluetoothGatt gatt) {
		ObuApi.setHandle(gatt);
	}

	public static void ringWrite(byte[] data, int start, int len) {
		Protocol.ringWrite(data, start, len);
	}

	/**
	 * @param mode 0-握手 1-释放
	 */
	public static boolean doShakeHands(byte mode) {
		if (mode == 0)
			return ObuApi.connect(10, 248, 50);	// 10字节数据+6字节帧头尾, 一帧一次20字节的BLE写

		return ObuApi.releaseHands();
	}

	/**
	 * @return 14字节版本号, 2字节保留, 1字节蓝牙安装模式; 失败时为null
	 */
	public static byte[] doReadVersion() {
		return ObuApi.command(0xA0, null);
	}

	/**
	 * @return OBU编号(16位hex), 失败时为空串
	 */
	public static String readManufacturer() {
		byte[] code = new byte[8];
		if (ObuApi.readManufacturer(code) != 0)
			return "";

		return MyUtil.binToHex(code, 0, 8);
	}

	public static boolean getElectricity(byte[] data) {
		return ObuApi.getElectricity(data) == 0;
	}

	/**
	 * 用户卡复位(参数不下发)
	 */
	public static boolean cardControl(byte type, byte mode) {
		return ObuApi.command(0xA2, null) != null;
	}

	/**
	 * 用户卡透传
	 * 
	 * @return R-APDU(含SW1SW2)的hex, 失败时为null
	 */
	public static String proCommand(String command) {
		return apduCommand(0xA3, command);
	}

	/**
	 * ESAM透传
	 */
	public static String samCommand(String command) {
		return apduCommand(0xA4, command);
	}

	// 数据: n(=1), len, C-APDU; 应答: n, Lr, R-APDU
	private static String apduCommand(int cmdCode, String command) {
		byte[] bin = MyUtil.hexToBin(command);
		byte[] data = new byte[bin.length + 2];
		data[0] = 1;
		data[1] = (byte) bin.length;
		System.arraycopy(bin, 0, data, 2, bin.length);

		byte[] resp = ObuApi.command(cmdCode, data);
		if (resp == null || resp.length < 2 || 2 + (resp[1] & 0xFF) > resp.length)
			return null;

		return MyUtil.binToHex(resp, 2, resp[1] & 0xFF);
	}
}
