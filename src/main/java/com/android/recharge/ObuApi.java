/*
 * Sends OBU commands over whichever transport was registered last and keeps the link settings they
 * share. Each setHandle overload stores its handle and switches mDevice, and doCommand then picks
 * the matching Protocol.DoCommand overload. command fills a FrameInfo, sends it and returns a copy
 * of the reply data, or null on any failure. connect must run before the other commands: its 0xC0
 * handshake sets the frame length and interval that later frames use, and it marks the device as
 * connected. The card and credit methods only forward to BleApi.
 */
package com.android.recharge;

import android.bluetooth.BluetoothGatt;

import etc.obu.util.XDebug;
import etc.obu.util.XTimer;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;

import tw.com.prolific.driver.pl2303.PL2303Driver;

/**
 * OBU commands in Protocol's 0x33 frames over the current transport: 0 BT2.1 (SPP), 1 FT311,
 * 2 PL2303, 3 BLE (GATT). TyProtocol sends the same commands on the UartService GATT. The card
 * logic is BleApi's: its ICC reset and APDU go through TyProtocol, so over these frames too.
 */
public class ObuApi {
	/**
	 * Each setHandle call keeps its own handle here; a handle set earlier stays stored but is not
	 * used until mDevice points to it again.
	 */
	private static BufferedOutputStream mOutput = null;
	private static FileOutputStream mFileOutput = null;
	private static PL2303Driver mSerial = null;
	private static BluetoothGatt mBtGatt = null;
	private static int mDevice = 4;						// 当前设备: 0-BT2.1 1-FT311 2-PL2303 3-BLE 4-无
	/**
	 * Five slots, so every mDevice value from 0 to 4 is a valid index, the "none" device included.
	 */
	private static int[] mConnectStatus = new int[5];	// 2: 已连接并握手
	/**
	 * Copied into every FrameInfo.MaxLen; it stays 10 until connect is called.
	 */
	private static int mMaxLen = 10;					// 发送帧的最大数据长度, 握手时取sendMaxLen
	private static int mFrameTimeOut = 0;				// 帧间隔(ms), 握手时取frameInterval

	public static void setHandle(BufferedOutputStream out) {
		mOutput = out;
		mDevice = 0;
	}

	public static void setHandle(FileOutputStream out) {
		mFileOutput = out;
		mDevice = 1;
	}

	public static void setHandle(PL2303Driver serial) {
		mSerial = serial;
		mDevice = 2;
	}

	public static void setHandle(BluetoothGatt gatt) {
		mBtGatt = gatt;
		mDevice = 3;
	}

	/**
	 * With no transport set (mDevice 4) it returns StatusList.STATUS_CONNECT and sends nothing.
	 */
	private static int doCommand(FrameInfo info) {
		switch (mDevice) {
		case 0:
			return Protocol.DoCommand(mOutput, info);
		case 1:
			return Protocol.DoCommand(mFileOutput, info);
		case 2:
			return Protocol.DoCommand(mSerial, info);
		case 3:
			return Protocol.DoCommand(mBtGatt, info);
		default:
			return StatusList.STATUS_CONNECT;	// 未连接
		}
	}

	/**
	 * 发送命令并接收应答
	 * 
	 * @return 应答数据; 传输失败或状态字节非0时为null
	 */
	static synchronized byte[] command(int cmdCode, byte[] data) {
		// The method is synchronized because each frame depends on the shared static mDevice and
		// mMaxLen. data must fit in info.Data or arraycopy throws before anything is sent; with
		// null data, Length is not set here.
		FrameInfo info = new FrameInfo();
		info.CmdCode = cmdCode;
		info.MaxLen = mMaxLen;
		if (data != null) {
			System.arraycopy(data, 0, info.Data, 0, data.length);
			info.Length = data.length;
		}

		int result;
		// Any transport exception becomes result 1, so callers only ever see null on failure.
		try {
			result = doCommand(info);
		} catch (Exception e) {
			e.printStackTrace();
			result = 1;
		}
		// Both must be zero: the transport result and the OBU's status byte in the reply.
		if (result != 0 || info.Status != 0) {
			logErr("command " + Integer.toHexString(cmdCode) + ": result=" + result + ", status=" + info.Status);
			return null;
		}

		// Only the first info.Length bytes are valid reply data, so they are copied into a new
		// array of that size.
		byte[] resp = new byte[info.Length];
		System.arraycopy(info.Data, 0, resp, 0, info.Length);
		return resp;
	}

	/**
	 * 握手
	 * 
	 * @param sendMaxLen 本端发送帧的最大数据长度
	 * @param recvMaxLen OBU发送帧的最大数据长度
	 * @param frameInterval 帧间隔(ms)
	 */
	public static boolean connect(int sendMaxLen, int recvMaxLen, int frameInterval) {
		// Set before sending 0xC0, so the handshake frame itself is already cut at sendMaxLen.
		// Each argument is cast to a byte, so 300 would be sent as 44.
		mMaxLen = sendMaxLen;
		mFrameTimeOut = frameInterval;
		boolean result = command(0xC0, new byte[] { (byte) sendMaxLen, (byte) recvMaxLen, (byte) frameInterval }) != null;
		// Status 2 is recorded only on success, and only for the current mDevice.
		if (result)
			mConnectStatus[mDevice] = 2;

		return result;
	}

	/**
	 * Sends 0xC1 with no data and leaves mConnectStatus unchanged.
	 */
	public static boolean releaseHands() {
		return command(0xC1, null) != null;
	}

	/**
	 * devType must be between 0 and 4, or the array access throws.
	 */
	public static void setConnectStatus(int devType, int status) {
		mConnectStatus[devType] = status;
	}

	public static int getConnectStatus(int devType) {
		return mConnectStatus[devType];
	}

	public static int getFrameMaxTimeOut() {
		return mFrameTimeOut;
	}

	/**
	 * mDevice is not reset here, so later commands still go to the same handle.
	 */
	public static void disconnectDevice() {
		if (mDevice == 0 || mDevice == 3)
			BluetoothClient.stopThread(mDevice);
		else if (mDevice == 2) {
			PL2303HXDInterface.DestroyDevice();
			PL2303HXDInterface.mSerial = mSerial;	// 驱动保留: ExDevice只打开一次, 下次连接由ResumeDevice1重新枚举
		}

		setConnectStatus(mDevice, 0);
	}

	/**
	 * @param code 8字节OBU编号
	 * @return 0: 成功
	 */
	public static int readManufacturer(byte[] code) {
		// A reply shorter than 8 bytes counts as failure. Only the first 8 bytes are copied, so
		// code needs room for 8.
		byte[] resp = command(0xC2, null);
		if (resp == null || resp.length < 8)
			return 1;

		System.arraycopy(resp, 0, code, 0, 8);
		return 0;
	}

	/**
	 * @param data data[1]为电量: 0-正常 1,2-低
	 * @return 0: 成功
	 */
	public static int getElectricity(byte[] data) {
		// Needs at least 2 reply bytes. Only those two are copied into data.
		byte[] resp = command(0xC3, null);
		if (resp == null || resp.length < 2)
			return 1;

		System.arraycopy(resp, 0, data, 0, 2);
		return 0;
	}

	/**
	 * @return [0] 版本号, [1] 蓝牙安装模式(hex): 00-内置 01-外置
	 */
	public static String[] getVersion() {
		// A reply of at least 14 bytes is required. The version text uses the platform default
		// charset. Bytes 14 and 15 are skipped, and version[1] is only set when byte 16 exists: a
		// 17-byte reply gives both entries, while a 16-byte reply leaves version[1] null.
		byte[] resp = command(0xA0, null);
		if (resp == null || resp.length < 14)
			return null;

		String[] version = new String[2];
		version[0] = new String(resp, 0, 14);
		if (resp.length > 16)
			version[1] = MyUtil.binToHex(resp, 16, 1);
		return version;
	}

	/**
	 * 同BleApi.ReadCpuCard, 但车牌号码保留原始hex(由SessionActivity.transVehicleNo解码)
	 */
	public static int ReadCpuCard(CpuCardInfo card) {
		// The true flag is what keeps the plate number as raw hex.
		return BleApi.ReadCpuCard(card, true);
	}

	/**
	 * This method and the credit methods below it, through CreditForLoad, pass their arguments
	 * unchanged to BleApi.
	 */
	public static String creditGetResponse(int money, String sDeviceNo, String pinCode, String procType,
			String keyIndex) {
		return BleApi.creditGetResponse(money, sDeviceNo, pinCode, procType, keyIndex);
	}

	public static String creditGetMac1(String response) {
		return BleApi.creditGetMac1(response);
	}

	public static String creditGetPaySerial(String response) {
		return BleApi.creditGetPaySerial(response);
	}

	public static String creditGetRandNum(String response) {
		return BleApi.creditGetRandNum(response);
	}

	public static String creditGetOldMoney(String response) {
		return BleApi.creditGetOldMoney(response);
	}

	public static String creditGetMac2(String sDate, String response, String sKey, String sDeviceNo,
			String pinCode, int money, String procType) {
		return BleApi.creditGetMac2(sDate, response, sKey, sDeviceNo, pinCode, money, procType);
	}

	public static String creditExecuteWrite(String sDateMac2) {
		return BleApi.creditExecuteWrite(sDateMac2);
	}

	public static String CreditForLoad(String cardId, int money, String sKey, String sDeviceNo, String pinCode,
			String procType, String keyIndex) {
		return BleApi.CreditForLoad(cardId, money, sKey, sDeviceNo, pinCode, procType, keyIndex);
	}

	/**
	 * 圈存日期时间(14位): 网络编码为0000的卡为yyyyMMdd000000, 其他卡为yyyyMMddHHmmss。
	 * 卡号不足4位时为空串。
	 */
	public static String getCreditDate(String cardId) {
		// For example, "0000…" gives today's yyyyMMdd plus "000000", "2401…" gives the current
		// time to the second, and "123" gives "". A null cardId throws.
		String sCreditDate = "";
		if (cardId.length() >= 4) {
			if (cardId.substring(0, 4).equals("0000"))
				sCreditDate = XTimer.datetimeString("yyyyMMdd") + "000000";
			else
				sCreditDate = XTimer.datetimeString("yyyyMMddHHmmss");
		}
		return sCreditDate;
	}

	private static void logErr(String msg) {
		XDebug.log_e("ObuApi", msg);
	}
}
