/*
 * STAND-IN, not product code. It stands in for the PBOC electronic-purse load crypto that a real
 * ETC user card and the operator's back end (key server / SAM) do. It exists so that the OBU
 * stand-in's simulated card (ObuStandIn) and the back-end replacement agree with the app's
 * DES/DESJNILib calls. Test keys only. JDK only (javax.crypto); its arithmetic is that of the
 * app's DES calls (DES.DesDiversify, CalcSingleMac) as BleApi's credit commands and
 * ExDevice.setCreditParameter use them.
 */
package standin;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Pboc {

	/** Master key of the test cards (network code 0000), from which each card's load key is diversified. */
	public static final String TEST_LOAD_MASTER_KEY = "11223344556677888877665544332211";

	private Pboc() {
	}

	/** Hex string (either case, even length, no separators) to bytes. "" gives an empty array. */
	public static byte[] hex(String s) {
		if (s == null || (s.length() & 1) != 0)
			throw new IllegalArgumentException("bad hex: " + s);
		byte[] out = new byte[s.length() / 2];
		for (int i = 0; i < out.length; i++) {
			int hi = Character.digit(s.charAt(2 * i), 16);
			int lo = Character.digit(s.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0)
				throw new IllegalArgumentException("bad hex: " + s);
			out[i] = (byte) ((hi << 4) | lo);
		}
		return out;
	}

	/** Bytes to an upper-case hex string. */
	public static String hex(byte[] b) {
		final char[] digits = "0123456789ABCDEF".toCharArray();
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (byte x : b) {
			sb.append(digits[(x >> 4) & 0x0F]).append(digits[x & 0x0F]);
		}
		return sb.toString();
	}

	/** 2-key 3DES-EDE (K1 K2 K1) ECB encryption; data length must be a multiple of 8. */
	public static byte[] tripleDes(byte[] key16, byte[] data) {
		if (key16 == null || key16.length != 16)
			throw new IllegalArgumentException("3DES key must be 16 bytes");
		if (data.length % 8 != 0)
			throw new IllegalArgumentException("3DES data must be a multiple of 8 bytes");
		byte[] k24 = new byte[24];
		System.arraycopy(key16, 0, k24, 0, 16);
		System.arraycopy(key16, 0, k24, 16, 8);
		try {
			Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k24, "DESede"));
			return c.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Key diversification: tripleDes(mk, d) || tripleDes(mk, ~d), 16 bytes. */
	public static byte[] diversify(byte[] masterKey16, byte[] data8) {
		if (data8 == null || data8.length != 8)
			throw new IllegalArgumentException("diversification data must be 8 bytes");
		byte[] inv = new byte[8];
		for (int i = 0; i < 8; i++)
			inv[i] = (byte) ~data8[i];
		byte[] out = new byte[16];
		System.arraycopy(tripleDes(masterKey16, data8), 0, out, 0, 8);
		System.arraycopy(tripleDes(masterKey16, inv), 0, out, 8, 8);
		return out;
	}

	/**
	 * Single-DES CBC MAC, IV 0: data || 80 || 00.. up to a multiple of 8 (80 is always added);
	 * returns the first 4 bytes of the last cipher block.
	 */
	public static byte[] mac(byte[] key8, byte[] data) {
		if (key8 == null || key8.length != 8)
			throw new IllegalArgumentException("MAC key must be 8 bytes");
		int padded = (data.length / 8 + 1) * 8;
		byte[] in = new byte[padded];
		System.arraycopy(data, 0, in, 0, data.length);
		in[data.length] = (byte) 0x80;
		try {
			Cipher c = Cipher.getInstance("DES/CBC/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key8, "DES"), new IvParameterSpec(new byte[8]));
			byte[] enc = c.doFinal(in);
			byte[] out = new byte[4];
			System.arraycopy(enc, padded - 8, out, 0, 4);
			return out;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Load key (DLK) of a test card: the master test key diversified by the card id without its network code. */
	public static byte[] testCardLoadKey(String cardId20) {
		if (cardId20 == null || cardId20.length() != 20)
			throw new IllegalArgumentException("card id must be 20 hex digits: " + cardId20);
		return diversify(hex(TEST_LOAD_MASTER_KEY), hex(cardId20.substring(4)));
	}

	/** Load session key: tripleDes(loadKey, random4 || onlineSerial2 || 8000), 8 bytes. */
	public static byte[] sessionKey(byte[] loadKey16, String random8hex, String onlineSerial4hex) {
		if (random8hex.length() != 8 || onlineSerial4hex.length() != 4)
			throw new IllegalArgumentException("random must be 8 hex digits, serial 4");
		return tripleDes(loadKey16, hex(random8hex + onlineSerial4hex + "8000"));
	}
}
