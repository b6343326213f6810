/*
 * STAND-IN, not product code. It stands in for an ETC OBU (on-board unit) with one test ETC user
 * card (network code 0000) in its slot, as the app's transports (Bluetooth SPP, BLE GATT, FT311
 * accessory, PL2303 USB serial) reach it. Written only from the app's callers
 * (com.android.recharge.Protocol framing, FrameInfo.CmdCode and ObuApi's commands, BleApi APDUs).
 *
 * It is transport-agnostic: the host feeds the bytes the app sent into receive(...) in any
 * chunking, and the stand-in passes each reply frame to a Sink (a Bluetooth socket stream, a GATT
 * notification, a PL2303 driver queue, ...). One reply message per request message, echoing the
 * request's seq, segmented into frames of at most the device max length from the handshake.
 * JDK only.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Random;

public class ObuStandIn {

	/** Where reply bytes go. Called synchronously from receive(...), with the stand-in's lock held. */
	public interface Sink {
		void send(byte[] b, int off, int len);
	}

	// Frame constants (Protocol.java): address byte, largest frame, largest message data.
	public static final int ADDR = 0x33;
	public static final int MAX_FRAME = 512;
	public static final int MAX_MESSAGE_DATA = MAX_FRAME - 5;
	public static final int DEFAULT_DEVICE_MAX_LEN = 248;

	// Command codes (FrameInfo.CmdCode, as ObuApi and TyProtocol send them).
	public static final int CMD_OPEN = 0xC0;
	public static final int CMD_CLOSE = 0xC1;
	public static final int CMD_VERSION = 0xA0;
	public static final int CMD_OBU_ID = 0xC2;
	public static final int CMD_BATTERY = 0xC3;
	public static final int CMD_ICC_RESET = 0xA2;
	public static final int CMD_ICC_APDU = 0xA3;
	public static final int CMD_ESAM_APDU = 0xA4;

	// Status bytes (StatusList).
	public static final int ST_OK = 0x00;
	public static final int ST_BAD_CMD = 0x04;
	public static final int ST_BAD_LENGTH = 0x05;
	public static final int ST_RX_ERROR = 0x06;
	public static final int ST_NOT_CONNECTED = 0x11;
	public static final int ST_NO_CARD = 0x40;

	// ---- OBU state (public: the host or a test may change it at any time) ----
	/** 8-byte OBU id (command C2). */
	public byte[] obuId = Pboc.hex("1101000000000001");
	/** Battery level for C3: 0 normal, 1, 2 low. */
	public int battery = 0;
	/** Version text for A0, sent as exactly 14 ASCII bytes (space-padded or cut). */
	public String version = "SI-OBU-V1.0.00";
	/** Install mode byte for A0: 0 built-in Bluetooth, 1 external. */
	public int installMode = 0;
	/** The card in the slot; null = no card (ICC commands answer status 0x40). */
	public Card card = new Card();
	/** Largest number of bytes per Sink.send call; 0 = one call per frame. Set 20 for GATT notifications. */
	public volatile int chunkSize = 0;

	// ---- Session state (set by the handshake; readable by tests) ----
	public boolean sessionOpen;
	/** Handshake a: the app's max data per frame. */
	public int appMaxLen;
	/** Handshake b: max data per reply frame (replies are segmented by it). */
	public int deviceMaxLen = DEFAULT_DEVICE_MAX_LEN;
	/** Handshake c: inter-frame time in ms (recorded only). */
	public int interFrameMs;

	// ---- Counters for tests ----
	public int framesReceived;
	public int messagesReceived;
	public int bccErrors;
	public int lastCommand = -1;
	public int lastStatus = -1;

	private Sink sink;
	private Card poweredCard; // the card that got the last ICC reset; APDUs need it to still be in the slot

	// Receive buffer (unparsed bytes).
	private byte[] inBuf = new byte[4096];
	private int inLen;

	// Message being reassembled.
	private boolean msgActive;
	private int msgSeq;
	private int msgCmd;
	private int msgFollow;
	private final ByteArrayOutputStream msgData = new ByteArrayOutputStream();

	public ObuStandIn(Sink out) {
		this.sink = out;
	}

	public synchronized void setSink(Sink out) {
		this.sink = out;
	}

	/** Bytes the app sent, replies going to the sink given at construction / setSink. */
	public synchronized void receive(byte[] b, int off, int len) {
		receive(b, off, len, sink);
	}

	/**
	 * Bytes the app sent; replies to messages completed by these bytes go to replyTo (for hosts
	 * such as the PL2303 driver stand-in that own the return path).
	 */
	public synchronized void receive(byte[] b, int off, int len, Sink replyTo) {
		if (b == null || len <= 0)
			return;
		if (inLen + len > inBuf.length)
			inBuf = Arrays.copyOf(inBuf, Math.max(inBuf.length * 2, inLen + len));
		System.arraycopy(b, off, inBuf, inLen, len);
		inLen += len;
		parse(replyTo);
	}

	/** Drops the session, the partial input and ICC power (as if the link went down). */
	public synchronized void reset() {
		sessionOpen = false;
		deviceMaxLen = DEFAULT_DEVICE_MAX_LEN;
		inLen = 0;
		msgActive = false;
		powerOffIcc();
	}

	// ------------------------------------------------------------------ framing

	private void parse(Sink out) {
		int p = 0;
		while (true) {
			while (p < inLen && (inBuf[p] & 0xFF) != ADDR)
				p++; // resync on 0x33
			if (inLen - p < 6)
				break;
			int dataLen = (inBuf[p + 4] & 0xFF) + ((inBuf[p + 3] & 0x80) != 0 ? 256 : 0);
			if (dataLen + 6 > MAX_FRAME) {
				p++; // not a frame start
				continue;
			}
			if (inLen - p < dataLen + 6)
				break;
			if (bcc(inBuf, p, dataLen + 5) != inBuf[p + dataLen + 5]) {
				bccErrors++;
				p++; // a stray 0x33: look for the next one
				continue;
			}
			byte[] f = Arrays.copyOfRange(inBuf, p, p + dataLen + 6);
			p += dataLen + 6;
			framesReceived++;
			onFrame(f, dataLen, out);
		}
		System.arraycopy(inBuf, p, inBuf, 0, inLen - p);
		inLen -= p;
	}

	private void onFrame(byte[] f, int dataLen, Sink out) {
		boolean first = (f[1] & 0x80) != 0;
		int seq = f[1] & 0x7F;
		int follow = f[3] & 0x7F;
		if (first) {
			msgActive = true;
			msgSeq = seq;
			msgCmd = f[2] & 0xFF;
			msgFollow = follow;
			msgData.reset();
			msgData.write(f, 5, dataLen);
		} else {
			if (!msgActive || seq != msgSeq || follow != msgFollow - 1) {
				msgActive = false;
				reply(out, seq, ST_RX_ERROR, new byte[0]);
				return;
			}
			msgFollow = follow;
			if (msgData.size() + dataLen > MAX_MESSAGE_DATA) {
				msgActive = false;
				reply(out, seq, ST_BAD_LENGTH, new byte[0]);
				return;
			}
			msgData.write(f, 5, dataLen);
		}
		if (msgFollow == 0) {
			msgActive = false;
			messagesReceived++;
			handle(out, msgSeq, msgCmd, msgData.toByteArray());
		}
	}

	/** XOR of b[off .. off+len). */
	public static byte bcc(byte[] b, int off, int len) {
		byte x = 0;
		for (int i = 0; i < len; i++)
			x ^= b[off + i];
		return x;
	}

	/**
	 * A message as Protocol frames it: frames of at most maxLen data bytes; byte1 = seq with bit7 on
	 * the first frame, byte2 = command code or status, byte3 = frames that still follow (bit7 set
	 * when the frame's length is >= 256), byte4 = length low byte, data, BCC. Empty data gives one
	 * frame.
	 */
	public static byte[][] frames(int seq, int codeOrStatus, byte[] data, int maxLen) {
		int n = Math.max(1, (data.length + maxLen - 1) / maxLen);
		byte[][] out = new byte[n][];
		for (int i = 0; i < n; i++) {
			int off = i * maxLen;
			int len = Math.min(maxLen, data.length - off);
			byte[] f = new byte[len + 6];
			f[0] = (byte) ADDR;
			f[1] = (byte) ((i == 0 ? 0x80 : 0) | (seq & 0x7F));
			f[2] = (byte) codeOrStatus;
			f[3] = (byte) ((n - 1 - i) & 0x7F);
			if (len >= 256)
				f[3] |= (byte) 0x80;
			f[4] = (byte) len;
			System.arraycopy(data, off, f, 5, len);
			f[len + 5] = bcc(f, 0, len + 5);
			out[i] = f;
		}
		return out;
	}

	private void reply(Sink out, int seq, int status, byte[] data) {
		lastStatus = status;
		if (out == null)
			return;
		int max = deviceMaxLen > 0 ? deviceMaxLen : DEFAULT_DEVICE_MAX_LEN;
		int chunk = chunkSize;
		for (byte[] f : frames(seq, status, data, max)) {
			if (chunk <= 0) {
				out.send(f, 0, f.length);
			} else {
				for (int o = 0; o < f.length; o += chunk)
					out.send(f, o, Math.min(chunk, f.length - o));
			}
		}
	}

	// ------------------------------------------------------------------ commands

	private void handle(Sink out, int seq, int cmd, byte[] d) {
		lastCommand = cmd;
		if (!sessionOpen && cmd != CMD_OPEN) {
			reply(out, seq, ST_NOT_CONNECTED, new byte[0]);
			return;
		}
		switch (cmd) {
		case CMD_OPEN:
			if (d.length < 3) {
				reply(out, seq, ST_BAD_LENGTH, new byte[0]);
				return;
			}
			appMaxLen = d[0] & 0xFF;
			deviceMaxLen = (d[1] & 0xFF) == 0 ? DEFAULT_DEVICE_MAX_LEN : (d[1] & 0xFF);
			interFrameMs = d[2] & 0xFF;
			sessionOpen = true;
			reply(out, seq, ST_OK, new byte[0]);
			return;
		case CMD_CLOSE:
			reply(out, seq, ST_OK, new byte[0]);
			sessionOpen = false;
			powerOffIcc();
			return;
		case CMD_VERSION: {
			byte[] r = new byte[17];
			Arrays.fill(r, 0, 14, (byte) ' ');
			byte[] v = version.getBytes(Charset.forName("US-ASCII"));
			System.arraycopy(v, 0, r, 0, Math.min(14, v.length));
			r[16] = (byte) installMode;
			reply(out, seq, ST_OK, r);
			return;
		}
		case CMD_OBU_ID:
			reply(out, seq, ST_OK, Arrays.copyOf(obuId, 8));
			return;
		case CMD_BATTERY:
			reply(out, seq, ST_OK, new byte[] { 0, (byte) battery });
			return;
		case CMD_ICC_RESET:
			if (card == null) {
				powerOffIcc();
				reply(out, seq, ST_NO_CARD, new byte[0]);
				return;
			}
			poweredCard = card;
			reply(out, seq, ST_OK, card.powerOn());
			return;
		case CMD_ICC_APDU:
			if (card == null || poweredCard != card) {
				reply(out, seq, ST_NO_CARD, new byte[0]);
				return;
			}
			apdus(out, seq, d, card);
			return;
		case CMD_ESAM_APDU:
			apdus(out, seq, d, null);
			return;
		default:
			reply(out, seq, ST_BAD_CMD, new byte[0]);
		}
	}

	/** Data n, {len, C-APDU} x n; reply n, {Lr, R-APDU} x n. target null = the ESAM. */
	private void apdus(Sink out, int seq, byte[] d, Card target) {
		if (d.length < 1 || (d[0] & 0xFF) == 0) {
			reply(out, seq, ST_BAD_LENGTH, new byte[0]);
			return;
		}
		int n = d[0] & 0xFF;
		byte[][] cs = new byte[n][];
		int p = 1;
		for (int i = 0; i < n; i++) {
			if (p >= d.length || p + 1 + (d[p] & 0xFF) > d.length) {
				reply(out, seq, ST_BAD_LENGTH, new byte[0]);
				return;
			}
			int l = d[p] & 0xFF;
			cs[i] = Arrays.copyOfRange(d, p + 1, p + 1 + l);
			p += 1 + l;
		}
		ByteArrayOutputStream r = new ByteArrayOutputStream();
		r.write(n);
		for (byte[] c : cs) {
			byte[] resp = target != null ? target.apdu(c) : esam(c);
			r.write(resp.length);
			r.write(resp, 0, resp.length);
		}
		reply(out, seq, ST_OK, r.toByteArray());
	}

	/** The OBU's ESAM holds no application the app uses: every command is refused. */
	private static byte[] esam(byte[] c) {
		return new byte[] { 0x6D, 0x00 };
	}

	private void powerOffIcc() {
		if (poweredCard != null)
			poweredCard.powerOff();
		poweredCard = null;
	}

	// ------------------------------------------------------------------ helpers

	static final Charset GBK = Charset.forName("GBK");

	/** GBK bytes of text, zero-padded (or cut) to n bytes. */
	public static byte[] gbk(String text, int n) {
		return Arrays.copyOf(text.getBytes(GBK), n);
	}

	/** yyyyMMdd of today plus the given number of years. */
	static String dateFromToday(int years) {
		return LocalDate.now().plusYears(years).format(DateTimeFormatter.BASIC_ISO_DATE);
	}

	// ================================================================== card

	/**
	 * A PBOC-style ETC user card: application 1001 with issuer file 0015 and an electronic purse
	 * that loads with a load key (for network code 0000, Pboc.testCardLoadKey(cardId)). Public
	 * fields are its persistent state; selection, PIN status and a pending load are volatile and
	 * end when the card is powered off or reset.
	 */
	public static class Card {
		public String cardId = "00000000000000000001";
		/** Purse balance in fen. */
		public int balance = 0;
		public int onlineSerial = 0;
		/** File 0015 bytes 0-7: issuer. */
		public byte[] issuer = gbk("测试发卡", 8);
		public int cardType = 0x16;
		public int cardVersion = 0x01;
		/** yyyyMMdd, stored in BCD. */
		public String startDate = dateFromToday(-1);
		public String expiryDate = dateFromToday(10);
		/** 12 bytes GBK, zero-padded. */
		public byte[] plate = gbk("赣A12345", 12);
		public int userType = 0x00;
		public int plateColour = 0x0000;
		/** PIN digits (BCD in VERIFY). */
		public String pin = "123456";
		public int pinTriesMax = 3;
		public int pinTriesLeft = 3;
		public int keyVersion = 0x01;
		public int algId = 0x00;
		/** Load key (16 bytes) for key index 01; null = Pboc.testCardLoadKey(cardId) for network code 0000. */
		public byte[] loadKey;
		public Random random = new SecureRandom();
		public byte[] atr = Pboc.hex("3B6800000073C84013009000");
		/** Counters / last results for tests. */
		public int loads;
		public int macErrors;
		public byte[] lastTac;

		private boolean powered;
		private boolean adfSelected;
		private boolean pinVerified;
		private Pending pending;

		private static final class Pending {
			byte[] sessionKey;
			byte[] amount;
			byte[] tti;
			byte[] terminal;
			int serial;
		}

		/**
		 * Reset / power on: answers the ATR. Application 1001 is current after reset, because the
		 * app's load flow (BleApi.creditGetResponse / CreditForLoad) goes reset, VERIFY, INITIALIZE
		 * FOR LOAD without a SELECT.
		 */
		public synchronized byte[] powerOn() {
			powerOff();
			powered = true;
			adfSelected = true;
			return atr.clone();
		}

		public synchronized void powerOff() {
			powered = false;
			adfSelected = false;
			pinVerified = false;
			pending = null;
		}

		public synchronized boolean hasPendingLoad() {
			return pending != null;
		}

		/** File 0015, 43 bytes. */
		public synchronized byte[] file0015() {
			byte[] f = new byte[43];
			System.arraycopy(Arrays.copyOf(issuer, 8), 0, f, 0, 8);
			f[8] = (byte) cardType;
			f[9] = (byte) cardVersion;
			System.arraycopy(Pboc.hex(cardId), 0, f, 10, 10);
			System.arraycopy(Pboc.hex(startDate), 0, f, 20, 4);
			System.arraycopy(Pboc.hex(expiryDate), 0, f, 24, 4);
			System.arraycopy(Arrays.copyOf(plate, 12), 0, f, 28, 12);
			f[40] = (byte) userType;
			f[41] = (byte) (plateColour >> 8);
			f[42] = (byte) plateColour;
			return f;
		}

		/** One C-APDU in, R-APDU (data + SW1 SW2) out. */
		public synchronized byte[] apdu(byte[] c) {
			if (!powered)
				return sw(0x6F00);
			if (c.length < 4)
				return sw(0x6700);
			int cla = c[0] & 0xFF, ins = c[1] & 0xFF, p1 = c[2] & 0xFF, p2 = c[3] & 0xFF;
			byte[] data = new byte[0];
			int le = -1; // -1: no Le
			if (c.length == 5) {
				le = c[4] & 0xFF;
			} else if (c.length > 5) {
				int lc = c[4] & 0xFF;
				if (c.length == 5 + lc) {
					data = Arrays.copyOfRange(c, 5, 5 + lc);
				} else if (c.length == 6 + lc) {
					data = Arrays.copyOfRange(c, 5, 5 + lc);
					le = c[5 + lc] & 0xFF;
				} else {
					return sw(0x6700);
				}
			}
			if (cla == 0x00 && ins == 0xA4)
				return select(p1, p2, data);
			if (cla == 0x00 && ins == 0xB0)
				return readBinary(p1, p2, le);
			if (cla == 0x80 && ins == 0x5C)
				return getBalance(p1, p2);
			if (cla == 0x00 && ins == 0x20)
				return verify(p1, p2, data);
			if (cla == 0x80 && ins == 0x50)
				return initializeForLoad(p1, p2, data);
			if (cla == 0x80 && ins == 0x52)
				return creditForLoad(p1, p2, data);
			return sw(0x6D00);
		}

		private byte[] select(int p1, int p2, byte[] data) {
			if (p1 != 0x00 || data.length != 2)
				return sw(0x6A82);
			int fid = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
			if (fid == 0x1001) {
				adfSelected = true;
				pinVerified = false;
				pending = null;
				return sw(0x9000);
			}
			if (fid == 0x3F00) {
				adfSelected = false;
				pinVerified = false;
				pending = null;
				return sw(0x9000);
			}
			return sw(0x6A82);
		}

		private byte[] readBinary(int p1, int p2, int le) {
			if ((p1 & 0x80) == 0)
				return sw(0x6986); // no current EF
			if ((p1 & 0x1F) != 0x15 || !adfSelected)
				return sw(0x6A82);
			byte[] f = file0015();
			if (p2 >= f.length)
				return sw(0x6B00);
			int n = (le <= 0) ? f.length - p2 : le;
			if (p2 + n > f.length)
				return sw(0x6700);
			return withSw(Arrays.copyOfRange(f, p2, p2 + n), 0x9000);
		}

		private byte[] getBalance(int p1, int p2) {
			if (p1 != 0x00 || p2 != 0x02)
				return sw(0x6A86);
			if (!adfSelected)
				return sw(0x6985);
			return withSw(int4(balance), 0x9000);
		}

		private byte[] verify(int p1, int p2, byte[] data) {
			if (p1 != 0x00 || p2 != 0x00)
				return sw(0x6A86);
			if (!adfSelected)
				return sw(0x6985);
			if (pinTriesLeft <= 0)
				return sw(0x6983);
			String pinHex = pin.length() % 2 == 0 ? pin : pin + "F";
			if (Arrays.equals(data, Pboc.hex(pinHex))) {
				pinTriesLeft = pinTriesMax;
				pinVerified = true;
				return sw(0x9000);
			}
			pinTriesLeft--;
			pinVerified = false;
			return sw(0x63C0 | (pinTriesLeft & 0x0F));
		}

		private byte[] keyFor(int keyIdx) {
			if (keyIdx != 0x01)
				return null;
			if (loadKey != null)
				return loadKey;
			if (cardId.startsWith("0000"))
				return Pboc.testCardLoadKey(cardId);
			return null;
		}

		private byte[] initializeForLoad(int p1, int p2, byte[] data) {
			if (p1 != 0x00 || p2 != 0x02)
				return sw(0x6A86); // only loading the electronic purse
			if (data.length != 11)
				return sw(0x6700);
			if (!adfSelected)
				return sw(0x6985);
			if (!pinVerified)
				return sw(0x6982);
			byte[] key = keyFor(data[0] & 0xFF);
			if (key == null)
				return sw(0x9403);
			pending = null;
			Pending p = new Pending();
			p.amount = Arrays.copyOfRange(data, 1, 5);
			p.terminal = Arrays.copyOfRange(data, 5, 11);
			p.tti = new byte[] { (byte) p2 };
			p.serial = onlineSerial & 0xFFFF;
			byte[] rnd = new byte[4];
			random.nextBytes(rnd);
			byte[] serial2 = { (byte) (p.serial >> 8), (byte) p.serial };
			p.sessionKey = Pboc.sessionKey(key, Pboc.hex(rnd), Pboc.hex(serial2));
			byte[] oldBal = int4(balance);
			byte[] mac1 = Pboc.mac(p.sessionKey, cat(oldBal, p.amount, p.tti, p.terminal));
			pending = p;
			return withSw(cat(oldBal, serial2, new byte[] { (byte) keyVersion, (byte) algId }, rnd, mac1), 0x9000);
		}

		private byte[] creditForLoad(int p1, int p2, byte[] data) {
			if (p1 != 0x00 || p2 != 0x00)
				return sw(0x6A86);
			if (data.length != 11)
				return sw(0x6700);
			Pending p = pending;
			if (p == null)
				return sw(0x6985);
			pending = null; // one attempt per INITIALIZE FOR LOAD
			byte[] date7 = Arrays.copyOfRange(data, 0, 7);
			byte[] mac2 = Arrays.copyOfRange(data, 7, 11);
			byte[] expect = Pboc.mac(p.sessionKey, cat(p.amount, p.tti, p.terminal, date7));
			if (!Arrays.equals(mac2, expect)) {
				macErrors++;
				return sw(0x9302);
			}
			long newBal = (long) balance + (int4(p.amount) & 0xFFFFFFFFL);
			if (newBal > Integer.MAX_VALUE)
				return sw(0x6985);
			balance = (int) newBal;
			onlineSerial = (p.serial + 1) & 0xFFFF;
			loads++;
			// TAC: MAC with (left half XOR right half of the load key) over
			// new balance || serial used || amount || TTI || terminal || date time.
			byte[] key = keyFor(0x01);
			byte[] tacKey = new byte[8];
			for (int i = 0; i < 8; i++)
				tacKey[i] = (byte) (key[i] ^ key[i + 8]);
			byte[] serial2 = { (byte) (p.serial >> 8), (byte) p.serial };
			lastTac = Pboc.mac(tacKey, cat(int4(balance), serial2, p.amount, p.tti, p.terminal, date7));
			return withSw(lastTac, 0x9000);
		}

		private static byte[] int4(int v) {
			return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
		}

		private static int int4(byte[] b) {
			return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
		}

		private static byte[] sw(int sw) {
			return new byte[] { (byte) (sw >> 8), (byte) sw };
		}

		private static byte[] withSw(byte[] d, int sw) {
			byte[] r = Arrays.copyOf(d, d.length + 2);
			r[d.length] = (byte) (sw >> 8);
			r[d.length + 1] = (byte) sw;
			return r;
		}

		private static byte[] cat(byte[]... parts) {
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			for (byte[] p : parts)
				o.write(p, 0, p.length);
			return o.toByteArray();
		}
	}
}
