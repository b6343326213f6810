/*
 * Keeps one shared PL2303 USB-serial driver and feeds its incoming bytes to Protocol. OpenDevice
 * creates the driver, and ResumeDevice or ResumeDevice1 re-enumerate it when it is not connected.
 * openUsbSerial configures the port and starts a background reader that pushes each received chunk
 * into Protocol's ring buffer. DestroyDevice stops that reader through the shared volatile flag,
 * ends the driver and clears the shared reference.
 */
package com.android.recharge;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.util.Log;

import etc.obu.util.XDebug;

import java.io.IOException;

import tw.com.prolific.driver.pl2303.PL2303Driver;

public class PL2303HXDInterface {
	/**
	 * Shared by every method here and by the reader thread; volatile so the thread sees the null
	 * that DestroyDevice sets.
	 */
	static volatile PL2303Driver mSerial;
	private static final String ACTION_USB_PERMISSION = "com.prolific.pl2303hxdsimpletest.USB_PERMISSION";

	static String TAG = "PL2303HXD_APLog";

	private static void logOut(String out) {
		XDebug.log_i("PL2303", out);
	}

	public static boolean OpenDevice(Context mContext) {
		// Get UsbManager from Android.
		UsbManager mUsbManager = (UsbManager) mContext
				.getSystemService(Context.USB_SERVICE);

		mSerial = new PL2303Driver(mUsbManager, mContext, ACTION_USB_PERMISSION);

		return (mSerial!=null);
	}
	/**
	 * True while a reader thread should run. DestroyDevice clears it, and so does the thread
	 * itself when the device goes away, which lets the next ReadDataThread call start a fresh
	 * thread.
	 */
	private static volatile boolean readThreadFlag = false;

	private static void ReadDataThread() {

		// set read thread
		if (readThreadFlag == false) {
			readThreadFlag = true;
			new Thread() {
				@Override
				public void run() {
					int len;
					int maxLen = 1024;
					byte[] rbuf = new byte[maxLen];
					PL2303Driver serial;	// DestroyDevice may set mSerial to null meanwhile

					System.out.println("ReadThread start");
					// Copying mSerial into a local on each pass means a concurrent DestroyDevice
					// cannot null it between the connection check and the read.
					while (readThreadFlag && (serial = mSerial) != null && serial.isConnected()) {
						len = serial.read(rbuf);
						if (len > 0) {
							Protocol.ringWrite(rbuf, 0, len);
						}
						
						MyUtil.delayms(50);
					}

					readThreadFlag = false;
					ObuApi.setConnectStatus(2, 0);
					System.out.println("ReadThread quit");
				}
			}.start();
			ObuApi.setHandle(mSerial);
		}
		
		// Runs on every call, including when a reader thread was already running.
		MyUtil.delayms(100);
		ObuApi.connect(248, 248, 5);

		return;
	}

	public static void DestroyDevice() {
		readThreadFlag = false;
		ObuApi.setConnectStatus(2, 0);
		if (mSerial != null) {
			mSerial.end();
			mSerial = null;
		}
	}

	public static boolean ResumeDevice() {
		boolean isAttached = false;

		if (mSerial != null) {
			if (!mSerial.isConnected()) {
				if (!mSerial.enumerate()) {
					Log.d(TAG, "no more devices found");
					return isAttached;
				} else {
					Log.d(TAG, "onResume:enumerate succeeded!");
				}
			}

			Log.d(TAG, "attached");
			isAttached = true;
		}
		return isAttached;
	}
	
	/**
	 * Like ResumeDevice, but tries enumerate up to three times and sleeps 3 s after each failure,
	 * so it can block for about 9 s. An interrupt only prints a trace, and the retries continue.
	 */
	public static boolean ResumeDevice1() {
		boolean isAttached = false;

		if(mSerial == null) {
			logOut("PL2303: ResumeDevice: mSerial is null");
			return isAttached;
		} else {
			int numberOfRetries = 3;
			boolean enumerateSucceed = false;
			if (!mSerial.isConnected()) {
				for (; (numberOfRetries > 0); numberOfRetries--) {
					if(!mSerial.enumerate()) {
						logOut("PL2303: ResumeDevice: ...");
						try {
							Thread.sleep(3000); 
						} catch (InterruptedException e) {
							e.printStackTrace();
						}				
					} else {
						logOut("PL2303: ResumeDevice: enumerate succeeded");
						enumerateSucceed = true;
						break;
					}
				}
				if(!enumerateSucceed) {
					logOut("PL2303: ResumeDevice: no more devices found");
					return isAttached;
				}
			}

			// Reaching here means enumerate succeeded or was not needed; this check only changes
			// the log text, and true is returned either way.
			if( !mSerial.isConnected() ) {
				logOut("PL2303: ResumeDevice: attached, !connected");
			} else {
				logOut("PL2303: ResumeDevice: attached");
			}
			isAttached = true;
		}				

		return isAttached;
	}	

	// Configures the serial port (115200 8N1, no flow control) and starts the read thread
	public static boolean openUsbSerial() {
		PL2303Driver.BaudRate mBaudrate = PL2303Driver.BaudRate.B115200;
		PL2303Driver.DataBits mDataBits = PL2303Driver.DataBits.D8;
		PL2303Driver.Parity mParity = PL2303Driver.Parity.NONE;
		PL2303Driver.StopBits mStopBits = PL2303Driver.StopBits.S1;
		PL2303Driver.FlowControl mFlowControl = PL2303Driver.FlowControl.OFF;

        // Returns false without starting the reader when there is no driver, the driver is not
        // connected, setup returns a negative value or throws, or InitByBaudRate fails.
        if(mSerial == null) {
        	logOut("PL2303: openUsbSerial: mSerial=null");
        	return false;
        } else {
    		if(mSerial.isConnected()) {
        		try {
        			int res = mSerial.setup(mBaudrate, mDataBits, mStopBits, mParity, mFlowControl);
        			if( res < 0) {
                    	logOut("PL2303: openUsbSerial: mSerial setup<0");
        				return false;
        			}
        		} catch (IOException e) {
        			e.printStackTrace();
        			return false;
        		}
        		if( !mSerial.InitByBaudRate(mBaudrate) ) {
                	logOut("PL2303: openUsbSerial: mSerial initByBaudRate fail");
    				return false;
        		} else {
        			// Blocks the caller for at least 100 ms and then calls ObuApi.connect.
        			ReadDataThread();
        		}
    		} else {
            	logOut("PL2303: openUsbSerial: mSerial !connected");
        		return false;
    		}
        }
		return true;
	}

	private static void writeDataToSerial(String strWrite) {
		if (mSerial != null) {
			if (mSerial.isConnected()) {
				mSerial.write(strWrite.getBytes(), strWrite.length());
			}
		}
	}
}
