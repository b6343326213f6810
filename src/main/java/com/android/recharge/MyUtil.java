package com.android.recharge;

import etc.obu.util.XDebug;
import etc.obu.util.XTimer;

/**
 * Hex and byte-order helpers for the device layer, plus delay, log and date shortcuts that
 * delegate to etc.obu.util.
 */
public class MyUtil {
	/**
	 * Two hex digits per byte, either case. "" gives an empty array; a trailing odd digit is
	 * ignored, and a non-hex pair throws NumberFormatException.
	 */
	public static byte[] hexToBin(String hex) {
		byte[] bin = new byte[hex.length() / 2];
		for (int i = 0; i < bin.length; i++) {
			bin[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bin;
	}

	/**
	 * Bytes b[off] to b[off+len-1] as upper-case hex.
	 */
	public static String binToHex(byte[] b, int off, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = off; i < off + len; i++) {
			sb.append(String.format("%02X", b[i] & 0xFF));
		}
		return sb.toString();
	}

	public static void delayms(int ms) {
		XTimer.delayms(ms);
	}

	public static void writeLog(String s) {
		XDebug.print(s);
	}

	/**
	 * The first len bytes of b, most significant first.
	 */
	public static int bigBytesToInt(byte[] b, int len) {
		int value = 0;
		for (int i = 0; i < len; i++) {
			value = (value << 8) | (b[i] & 0xFF);
		}
		return value;
	}

	/**
	 * The first len bytes of b, least significant first.
	 */
	public static int bytesToInt(byte[] b, int len) {
		int value = 0;
		for (int i = len - 1; i >= 0; i--) {
			value = (value << 8) | (b[i] & 0xFF);
		}
		return value;
	}

	/**
	 * v as 4 bytes, most significant first.
	 */
	public static byte[] bigIntToBytes(int v) {
		return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
	}

	public static String getDate() {
		return XTimer.datetimeString("yyyyMMddHHmmss");
	}
}
