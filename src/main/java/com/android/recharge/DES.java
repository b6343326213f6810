/*
 * Wraps the native DES routines in hex-string helpers. Each method turns its hex arguments into
 * bytes with MyUtil.hexToBin, passes them and a preallocated output buffer to DESJNILib, and
 * hex-encodes part of that buffer. A native return value of 0 is treated as failure and becomes
 * null.
 */
package com.android.recharge;

public class DES
{
	public static String CalcTripleMac(String szTripleKey, String szInitData, String szEnData)
	{
		byte[] TripleKey = MyUtil.hexToBin(szTripleKey);
		byte[] InitData = MyUtil.hexToBin(szInitData);
		byte[] EnData = MyUtil.hexToBin(szEnData);
		// The 24-byte buffer gives the native call room, but only its first 8 bytes are
		// hex-encoded, so a result is always 16 hex characters.
		byte[] MAC = new byte[24];
		int nEnDataLen = EnData.length;
		int Result = DESJNILib.CalcTripleMac(TripleKey, InitData, nEnDataLen, EnData, MAC);
		if (0 == Result)
			return null;

		String szMAC = MyUtil.binToHex(MAC, 0, 8);

		return szMAC;
	}

	public static String CalcSingleMac(String szSingleKey, String szInitData, String szEnData)
	{
		byte[] SingleKey = MyUtil.hexToBin(szSingleKey);
		byte[] InitData = MyUtil.hexToBin(szInitData);
		byte[] EnData = MyUtil.hexToBin(szEnData);
		byte[] MAC = new byte[24];
		int nEnDataLen = EnData.length;
		int Result = DESJNILib.CalcSingleMac(SingleKey, InitData, nEnDataLen, EnData, MAC);
		if (0 == Result)
			return null;

		String szMAC = MyUtil.binToHex(MAC, 0, 8);

		return szMAC;
	}

	public static String DesDiversify(String szIn, String szKey)
	{
		byte[] In = MyUtil.hexToBin(szIn);
		byte[] Key = MyUtil.hexToBin(szKey);
		int datalen = In.length;
		int keylen = Key.length;
		// The output is read back with the key's length, so a 16-byte key gives 32 hex characters.
		byte[] Out = new byte[128];

		int Result = DESJNILib.DesDiversify(In, Out, datalen, Key, keylen);
		if (0 == Result)
			return null;

		String szOut = MyUtil.binToHex(Out, 0, keylen);

		return szOut;
	}

	public static String TripleDes(byte bType, byte bMode, String szIn, String szKey)
	{
		byte[] In = MyUtil.hexToBin(szIn);
		byte[] Key = MyUtil.hexToBin(szKey);
		int datalen = In.length;
		int keylen = Key.length;
		// The output is as long as the input; for example, 16 input bytes come back as 32 hex
		// characters. The extra byte is never read.
		byte[] Out = new byte[datalen + 1];

		MyUtil.writeLog("TripleDes begin");
		MyUtil.writeLog("SzIn=" + szIn);

		System.out.println("keylen=" + keylen);

		int Result = DESJNILib.TripleDes(bType, bMode, In, Out, datalen, Key, keylen);
		if (0 == Result)
			return null;

		String szOut = MyUtil.binToHex(Out, 0, datalen);

		MyUtil.writeLog("szOut=" + szOut);
		MyUtil.writeLog("TripleDes end");

		return szOut;
	}
}
