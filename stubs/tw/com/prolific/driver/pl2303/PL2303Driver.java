/*
 * STAND-IN, not product code. It stands in for the Prolific PL2303 USB-serial vendor driver jar
 * (tw.com.prolific.driver.pl2303.PL2303Driver), which is not available. It has only the members
 * that com.android.recharge.PL2303HXDInterface and Protocol call. Its far end is an OBU stand-in:
 * the host sets PL2303Driver.peer; while a peer is set the "USB side" answers as a present PL2303
 * with permission granted. write() hands the bytes to the peer; the peer's replies queue here and
 * read() returns them.
 */
package tw.com.prolific.driver.pl2303;

import android.content.Context;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.util.Arrays;

import standin.ObuStandIn;

public class PL2303Driver {

	/** The device at the other end of the cable; null = nothing plugged in. Set by the host / test. */
	public static volatile ObuStandIn peer;

	/** How long read() waits for data when the queue is empty, in ms. */
	public static volatile int readWaitMs = 20;

	public enum BaudRate {
		B115200
	}

	public enum DataBits {
		D8
	}

	public enum Parity {
		NONE
	}

	public enum StopBits {
		S1
	}

	public enum FlowControl {
		OFF
	}

	private ObuStandIn opened; // the peer this driver enumerated and opened; null = closed

	private byte[] rx = new byte[4096];
	private int rxLen;

	private final ObuStandIn.Sink fromDevice = new ObuStandIn.Sink() {
		@Override
		public void send(byte[] b, int off, int len) {
			queue(b, off, len);
		}
	};

	public PL2303Driver(UsbManager manager, Context context, String permissionAction) {
		// No real USB: the peer field decides whether a PL2303 is present (permission counts as granted).
	}

	/** Looks for the device; with a peer set it is present and permitted, and gets opened. */
	public synchronized boolean enumerate() {
		ObuStandIn p = peer;
		if (p == null)
			return false;
		if (opened != p) {
			opened = p;
			rxLen = 0;
		}
		return true;
	}

	/** Opened, and the same device is still plugged in. */
	public synchronized boolean isConnected() {
		return opened != null && opened == peer;
	}

	public synchronized int setup(BaudRate baud, DataBits dataBits, StopBits stopBits, Parity parity,
			FlowControl flowControl) throws IOException {
		if (!isConnected())
			return -1;
		return 0;
	}

	public synchronized boolean InitByBaudRate(BaudRate baud) {
		if (!isConnected())
			return false;
		return true;
	}

	/** Sends len bytes to the device; returns len, or -1 when not connected. */
	public int write(byte[] buf, int len) {
		ObuStandIn p;
		synchronized (this) {
			if (!isConnected())
				return -1;
			p = opened;
		}
		len = Math.min(len, buf.length);
		p.receive(buf, 0, len, fromDevice);
		return len;
	}

	/** Bytes received from the device (up to buf.length); 0 when none arrived within readWaitMs, -1 when not connected. */
	public synchronized int read(byte[] buf) {
		if (!isConnected())
			return -1;
		if (rxLen == 0) {
			try {
				wait(Math.max(1, readWaitMs));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			if (!isConnected())
				return -1;
		}
		int n = Math.min(rxLen, buf.length);
		System.arraycopy(rx, 0, buf, 0, n);
		System.arraycopy(rx, n, rx, 0, rxLen - n);
		rxLen -= n;
		return n;
	}

	/** Closes the port; queued input is dropped. */
	public synchronized void end() {
		opened = null;
		rxLen = 0;
		notifyAll();
	}

	private synchronized void queue(byte[] b, int off, int len) {
		if (opened == null)
			return;
		if (rxLen + len > rx.length)
			rx = Arrays.copyOf(rx, Math.max(rx.length * 2, rxLen + len));
		System.arraycopy(b, off, rx, rxLen, len);
		rxLen += len;
		notifyAll();
	}
}
