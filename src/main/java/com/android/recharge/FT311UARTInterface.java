/*
 * Manages a USB accessory link to an FTDI- or WCH-based UART bridge. ResumeAccessory finds the
 * first attached accessory, checks its identity strings and gets permission, either opening it at
 * once or waiting for mUsbReceiver, which opens it when permission is granted. OpenAccessory wraps
 * the accessory's descriptor in streams, starts a reader thread that feeds received bytes into
 * Protocol's ring buffer, and hands the output stream to ObuApi. SetConfig then sends a UART
 * configuration packet and asks ObuApi to connect. DestroyAccessory runs on request or on a detach
 * broadcast; it stops the reader, reports the disconnect to ObuApi and closes everything.
 */
package com.android.recharge;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import etc.obu.util.XDebug;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

@SuppressLint("NewApi")
public class FT311UARTInterface
{
    public UsbAccessory usbaccessory;
    public ParcelFileDescriptor filedescriptor;
    public FileInputStream inputstream;
    public FileOutputStream outputstream;
    public UsbManager usbmanager;
    public Context global_context;

    /**
     * The same action string is used for the permission PendingIntent and the receiver filter, so
     * the reply to a permission request reaches mUsbReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.UARTLoopback.USB_PERMISSION";

    /**
     * The receiver sets this once a permission reply arrives. ResumeAccessory polls it and then
     * clears it, and mPermissionRequestAllowed holds the answer.
     */
    public boolean mPermissionRequestSettle = false;
    public boolean mPermissionRequestAllowed = false;

    private read_thread readThread;
    public boolean datareceived = false;

    /**
     * A single 1024-byte buffer that the reader thread reuses for every read.
     */
    private byte[] usbdata;
    public PendingIntent mPermissionIntent;
    public boolean readThreadFlag = false;
    public boolean accessory_attached = false;

    /**
     * ResumeAccessory searches for these substrings in accessory.toString(). The manufacturer
     * string decides bWCHDevice, and one model string plus the version string must also be
     * present.
     */
    public static String ManufacturerString1 = "mManufacturer=FTDI";
    public static String ModelString1 = "mModel=FTDIUARTDemo";
    public static String VersionString = "mVersion=1.0";

    public static String ManufacturerString2 = "mManufacturer=WCH";
    public static String ModelString2 = "mModel=Android Accessory FT312D";
    public static String ModelString3 = "mModel=WCHUARTDemo";
    private boolean bWCHDevice = false;
    /**
     * Makes the receiver act on only the first permission reply after each ResumeAccessory call,
     * which clears this flag.
     */
    private boolean mPermissionRequestHandle = false;

    private boolean isProccessingAccessory = false;

    /**
     * Static, so it is shared by all instances. Once it is set, SetConfig skips sending the
     * configuration and only requests the OBU connection. DestroyAccessory clears it.
     */
    public static boolean bConfiged = false;

    private void logOut(String msg) {
        XDebug.log_i("FT311", msg);
    }


    public FT311UARTInterface( Context context )
    {
        super();
        logOut("FT311: FT311UARTInterface create");

        readThread = null;
        global_context = context;
        usbdata = new byte[1024];
        usbmanager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        // The receiver stays registered until CloseAccessory unregisters it.
        context.registerReceiver(mUsbReceiver, filter);
        inputstream = null;
        outputstream = null;
    }

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            logOut("FT311: BroadcastReceiver action="+action);
            if (ACTION_USB_PERMISSION.equals(action))
            {
                // Here this is the receiver object, which is the same monitor that ResumeAccessory
                // locks on mUsbReceiver. Sending the request and handling the reply therefore do
                // not interleave.
                synchronized (this)
                {
                    if (!mPermissionRequestHandle)
                    {
                        UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                        {
                            logOut("Allow USB Permission");
                            // The streams are opened before the allowed flag is set, so a waiting
                            // ResumeAccessory that sees the grant finds the streams ready.
                            OpenAccessory(accessory);
                            mPermissionRequestAllowed = true;
                        }
                        else
                        {
                            mPermissionRequestAllowed = false;
                            logOut("Deny USB Permission");
                        }
                        // Settled is set whether permission was granted or denied, so the wait
                        // loop in ResumeAccessory ends in both cases.
                        mPermissionRequestSettle = true;
                        mPermissionRequestHandle = true;
                    }
                }
            }
            else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action))
            {
                logOut("ACTION_USB_ACCESSORY_DETACHED");
                DestroyAccessory();
            }
        }
    };

    /**
     * Waits 100 ms and then asks ObuApi to connect, passing a different first argument for WCH and
     * FTDI bridges.
     */
    private void ReqConnectObu()
    {
    	MyUtil.delayms(100);
    	if (bWCHDevice)
    	{
        	ObuApi.connect(57,0xf8,5);
    	}
    	else
    	{
        	ObuApi.connect(0xf8,0xf8,5);
    	}
    }

    /**
     * Sends the configuration for the detected bridge type, then waits 10 ms before returning
     * whether SendData accepted it.
     */
    public boolean SetConfig()
    {
    	boolean Right;
    	if (bWCHDevice)
    	{
    		Right=WCHSetConfig();
    	}
    	else
    	{
    		Right=FTDISetConfig();
    	}
    	MyUtil.delayms(10);
        logOut("FT311: SetConfig=" + Right);
		return Right;
    }

    private boolean WCHSetConfig()
    {
        boolean Right = false;
        byte[] writeusbdata = new byte[8];

        if (bConfiged)
            {
                ReqConnectObu();
                Right = true;
                return Right;
            }

            writeusbdata[0] = (byte) 48;
            writeusbdata[1] = (byte) 9;
            writeusbdata[2] = (byte) 0x3;
            writeusbdata[3] = (byte) 0x0;
            writeusbdata[4] = (byte) 0;
            // Only when SendData returns true is bConfiged set and the OBU connection requested.
            // On false, a later SetConfig sends the packet again.
            Right = SendData(5, writeusbdata);
            if(Right == true)
            {
                bConfiged = true;
                ReqConnectObu();
            }
            else
            {
                logOut("WCHSetConfig SendData="+Right);
            }
        return Right;
    }

    private boolean FTDISetConfig()
    {
    	boolean Right = false;
    	byte[] writeusbdata = new byte[8];
    	
    	if (bConfiged)
    	{
    		ReqConnectObu();
    		Right = true;
    		return Right;
    	}

		int     baudRate = 115200; /* baud rate */
		byte     stopBit=1; /*1:1stop bits, 2:2stop bits*/
		byte     dataBit=8; /*8:8bit, 7: 7bit*/
		byte     parity=0; /* 0: none, 1: odd, 2: even, 3: mark, 4: space */
		byte     flowControl=0; /*0:no flowControl, 1: flow control*/

		// The baud rate is stored little-endian in bytes 0 to 3. For example, 115200 is
		// 0x0001C200, which gives the bytes 0x00, 0xC2, 0x01, 0x00.
		writeusbdata[0] = (byte) baudRate;
		writeusbdata[1] = (byte) (baudRate >> 8);
		writeusbdata[2] = (byte) (baudRate >> 16);
		writeusbdata[3] = (byte) (baudRate >> 24);
		writeusbdata[4] = dataBit;
		writeusbdata[5] = stopBit;
		writeusbdata[6] = parity;
		writeusbdata[7] = flowControl;
		Right = SendData(8, writeusbdata);
		if(Right == true)
		{
			bConfiged = true;
			ReqConnectObu();
		}
		else
		{
	        logOut("FTDISetConfig SendData="+Right);
		}
    	return Right;
    }

	/**
	 * Writes one zero byte. DestroyAccessory sends it to FTDI bridges before closing.
	 */
	private void SendDummy()
	{
		byte[] writeusbdata = new byte[1];
		writeusbdata[0] = 0;
		SendData(1, writeusbdata);
	}

    /**
     * Returns false only when there is no output stream or numBytes is below 1. An IOException
     * during the write is printed and the method still returns true.
     */
    public boolean SendData(int numBytes, byte[] buffer)
    {
        boolean Right = true;

        if (null == outputstream)
        {
            logOut("FT311 SendData: outputstream=null");
            Right = false;
            return Right;
        }

        if (numBytes < 1)
        {
        	logOut("FT311 SendData: numBytes="+numBytes);
            Right = false;
            return Right;
        }
        
        int ep2maxpkt;
        ep2maxpkt = 256;
        
		// Longer packets are cut to 256 bytes without telling the caller; a 300-byte request
		// writes only the first 256 bytes.
		if (numBytes > ep2maxpkt)
		{
			numBytes = ep2maxpkt;
		}

        if (numBytes != 64)
        {
            try
            {
                if (outputstream != null)
                {
                    XDebug.log_e(">>@@", "sendPacket: len = " + numBytes);
                    outputstream.write(buffer, 0, numBytes);
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            // a 64-byte packet is written as 63 bytes followed by 1 byte
            try
            {
                if (outputstream != null)
                {
                    XDebug.log_e(">>@@", "sendPacket: len = " + numBytes);
                    outputstream.write(buffer, 0, numBytes - 1);
                    outputstream.write(buffer, numBytes - 1,1);
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

        }
        return Right;
    }

    /**
     * Result codes: 5 if processing is still flagged, 1 if the streams are already open or the
     * accessory's strings do not match, 2 if no accessory list appears, 0 if the first entry is
     * null, 3 if the accessory was opened with permission, and 4 if permission was denied or the
     * wait timed out.
     */
    public int ResumeAccessory(int timeOutSecond)
    {
        int timeOut = timeOutSecond;

        logOut("FT311: ResumeAccessory");
        waitForProcessing();
        if (isProccessingAccessory)
            return 5;

        // Clearing this lets the receiver act on the reply to any permission request made during
        // this call.
        mPermissionRequestHandle = false;

        if (null != inputstream && null != outputstream)
        {
			return 1;
        }

        UsbAccessory[] accessories = usbmanager.getAccessoryList();
        // Polls the accessory list up to five more times at 1-second intervals, so this wait lasts
        // at most about 5 seconds.
        int count = 5;
        while ((null == accessories) && (count-- > 0))
        {
            try
            {
				Thread.sleep(1000);
			}
            catch (InterruptedException e)
            {
				e.printStackTrace();
			}
            accessories = usbmanager.getAccessoryList();
        }

        if (accessories != null)
        {
            logOut("Accessory Attached");
            // Only the first accessory in the list is examined.
            UsbAccessory accessory = (accessories == null ? null : accessories[0]);
			if (accessory != null)
			{
				if ((-1 != accessory.toString().indexOf(ManufacturerString1))
					|| (-1 != accessory.toString().indexOf(ManufacturerString2)) )
				{
					// If both manufacturer strings appear, ManufacturerString1 wins and the bridge
					// is treated as FTDI.
					if (-1 == accessory.toString().indexOf(ManufacturerString1))
						bWCHDevice = true;
					else
						bWCHDevice = false;

					if (((-1 != accessory.toString().indexOf(ModelString1))
					 	|| (-1 != accessory.toString().indexOf(ModelString2))
					 	|| (-1 != accessory.toString().indexOf(ModelString3)))
					 	&& (-1 != accessory.toString().indexOf(VersionString)))
                    {
                        accessory_attached = true;
                        if (usbmanager.hasPermission(accessory))
                        {
                            logOut("Accessory hasPermission");
                            OpenAccessory(accessory);
                            mPermissionRequestAllowed = true;
                            return 3;
                        }
						else
						{
                            synchronized (mUsbReceiver)
                            {
                                // No new request is sent if a reply has already settled but has
                                // not yet been consumed.
                                if (!mPermissionRequestSettle)
                                {
                                    mPermissionRequestAllowed = false;
                                    logOut("Request USB Permission");
                                    usbmanager.requestPermission(accessory, mPermissionIntent);
                                }
                            }
                            // Waits up to timeOutSecond seconds in 1-second steps. With 0 there is
                            // no wait, so if no reply has arrived, mPermissionRequestAllowed is
                            // still false and the call returns 4.
                            while ((!mPermissionRequestSettle) && (timeOut-- > 0))
							{
								try
								{
									Thread.sleep(1000);
								}
								catch (InterruptedException e)
								{
									e.printStackTrace();
								}
							}
							// Reset so that the next call waits for a fresh reply.
							mPermissionRequestSettle = false;
							return (mPermissionRequestAllowed ? 3 : 4);
						}
					}
				}
			}
			else
				return 0;
		}
		else
	    {
			accessory_attached = false;
			return 2;
	    }
		return 1;
    }

    public void DestroyAccessory()
    {
        logOut("FT311: DestroyAccessory");
        waitForProcessing();
        if (isProccessingAccessory)
            return;

        mPermissionRequestSettle = false;
        mPermissionRequestAllowed = false;
        
    	// Returns early when no streams are open or no accessory was matched, but only after the
    	// permission flags above have been cleared.
    	if ((null == inputstream) || (null == outputstream) || (!accessory_attached))
    	{
			return;
    	}

        if (!bConfiged)
		{
			SetConfig();
		}
        
		// The reader loop stops only after its current blocking read returns.
		readThreadFlag = false;

		if (!bWCHDevice)
		{
			SendDummy();
		}

		// The same status report the reader thread makes when it exits.
		ObuApi.setConnectStatus(1, 0);
		MyUtil.delayms(10);

		CloseAccessory();
		// Cleared so that the next open sends the UART configuration again.
		bConfiged = false;
    }

    public void OpenAccessory(UsbAccessory accessory)
    {
        logOut("FT311: OpenAccessory");
    	// An existing descriptor is reused rather than reopened.
    	if (null == filedescriptor)
    	{
    		filedescriptor = usbmanager.openAccessory(accessory);
    	}
		logOut("FT311: OpenAccessory filedescriptor="+filedescriptor);
		if (null != filedescriptor)
		{
			usbaccessory = accessory;
			FileDescriptor fd = filedescriptor.getFileDescriptor();
			// Both streams wrap the same descriptor, so closing either one affects the other.
			inputstream = new FileInputStream(fd);
			outputstream = new FileOutputStream(fd);
			if ((null == inputstream) || (null == outputstream))
			{
				logOut("FT311: OpenAccessory inputstream="+inputstream);
				logOut("FT311: OpenAccessory outputstream="+outputstream);
			}
			else
			{
				// The readThreadFlag check means repeated opens do not start a second reader while
				// one is still running.
				if (readThreadFlag == false)
				{
					readThreadFlag = true;
					readThread = new read_thread(inputstream);
					readThread.start();
					ObuApi.setHandle(outputstream);
				}
			}
		}
    }

	private void CloseAccessory()
	{
        logOut("FT311: CloseAccessory");
		// After this point, detach and permission broadcasts are no longer handled by this
		// instance.
		global_context.unregisterReceiver(mUsbReceiver);
		try {
			if (filedescriptor != null)
				filedescriptor.close();
		}
		catch (IOException e) { }
		try {
			if (inputstream != null)
				inputstream.close();
		}
		catch (IOException e) { }
		try {
			if (outputstream != null)
				outputstream.close();
		}
		catch (IOException e) { }
		// Nulling the fields makes SendData refuse to write and makes ResumeAccessory search for
		// the accessory again.
		filedescriptor = null;
		inputstream = null;
		outputstream = null;
	}
    
    /**
     * Waits while processing is flagged, for at most 10 one-second steps.
     */
    private void waitForProcessing() 
    {
        int timeOut = 10;
        while (isProccessingAccessory && (timeOut-- > 0))
        {
            try 
            {
                logOut("FT311: waitForProcessing...");
                Thread.sleep(1000);
            }
            catch (InterruptedException e) 
            {
    			e.printStackTrace();
    		}
        }
    }

    /**
     * Reads blocks of up to 1024 bytes and passes each one to Protocol.ringWrite. An IOException
     * is printed and reading continues. When the flag is cleared or the stream is null, the thread
     * clears the flag and reports the disconnect to ObuApi.
     */
    private class read_thread extends Thread
    {
        FileInputStream instream;

        read_thread(FileInputStream stream)
        {
            instream = stream;
            this.setPriority(MAX_PRIORITY);
        }

        @Override
        public void run()
        {
            int readcount;

            while (readThreadFlag)
            {
                try
                {
                    if (instream != null)
                    {
                        // The read blocks until data arrives or the stream fails, so a cleared
                        // readThreadFlag is seen only after this call returns.
                        readcount = instream.read(usbdata, 0, 1024);
                        if (readcount > 0)
                        {
                        	Protocol.ringWrite(usbdata, 0, readcount);
                        }
                    }
                    else
                    {
                    	break;
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            readThreadFlag = false;
            ObuApi.setConnectStatus(1, 0);
        }
	}
}
