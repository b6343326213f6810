/*
 * Binds the app to UartService, listens for in-process GATT status broadcasts, scans for BLE
 * devices and connects to the first one that ConfigFile accepts as bonded. Results go back through
 * a BleStatusHandler. The expected order is openService, then registerUartReceiver, then
 * scanLeDevice(true), and closeService at the end. Scan results, the scan watchdog and the
 * discovery wait each run on their own threads. They coordinate through the volatile flags
 * mScanning, mScanSuccess and mServiceDiscovered.
 */
package com.android.recharge;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import etc.obu.util.XDebug;
import etc.obu.util.XTimer;

@SuppressLint("NewApi") public class UartWrapper {

	protected static String TAG = "UartWrapper";
	public UartWrapper(){ }
	private void logOut(String msg)
	{
		XDebug.log_i(TAG, msg);
	}
	
	private void logErr(String msg)
	{
		XDebug.log_e(TAG, msg);
	}
	
    private Context mContext = null;
    private ServiceConnection mServiceConnection = null;
    private UartService mService = null;
    /**
     * Set to true only when bindService reports success, and cleared again by closeService; it
     * keeps openService from binding twice.
     */
    private boolean mServiceRegistered = false;
    /**
     * The done flag marks that onServiceConnected has finished, whatever the outcome; mConnectOk
     * is true only if the service also initialized.
     */
    private boolean mConnectDone = false;
    private boolean mConnectOk = false;
    /**
     * Millisecond readings from XTimer, used only to log how long binding took.
     */
    private long mConnectStartTime = 0;
    private long mConnectDoneTime = 0;
    
    /**
     * Set by registerUartReceiver; isValidService reports false until it is non-null.
     */
    private android.content.Context mReceiverContext = null;
    private BroadcastReceiver mReceiver = null;
        
    private BluetoothAdapter mBtAdapter = null;
	
	private BleStatusHandler mBleStatusHandler = null;
    /**
     * Written by the broadcast receiver and polled by the discovery-wait thread, hence volatile.
     */
    private volatile boolean mServiceDiscovered = false;
	
    /**
     * Returns without binding if there is no Bluetooth adapter or a bind is already registered.
     * The connection callbacks arrive later and asynchronously, so mConnectOk stays false until
     * onServiceConnected has run.
     */
    public void openService(Context context)
    {
    	try {
	    	logOut("openService");
	    	mContext = context;
	    	mBtAdapter = BluetoothAdapter.getDefaultAdapter();
	    	if(null==mBtAdapter) {
	    		logErr("mBtAdapter=null");
	    		return;
	    	}
	    	
	    	if(mServiceRegistered) {
	    		logErr("mServiceRegistered=true");
	    		return;
	    	}
	    	
	    	mServiceRegistered = false;
	    	mConnectDone = false;
	    	mConnectOk = false;
	    	mConnectStartTime = XTimer.getMillis();

			mServiceConnection = new ServiceConnection() {
				public void onServiceConnected(ComponentName className, IBinder rawBinder) {
					// The cast only works with the LocalBinder handed out by UartService.
					mService = ((UartService.LocalBinder) rawBinder).getService();
	
					if (mService != null)
					{
						mConnectDoneTime = XTimer.getMillis();
						// For example, a start of 1000 ms and a done time of 1250 ms log a cost of
						// 250 ms.
						long cost = (mConnectDoneTime-mConnectStartTime);
						logOut("onServiceConnected: ok" + " cost=" + cost + "(ms)");
					} else {
						logErr("onServiceConnected: failed");
						mConnectOk = false;
						mConnectDone = true;
						return;
					}
					// If initialize fails, mConnectDone still becomes true while mConnectOk stays
					// false, so a finished failure can be told apart from a pending bind.
					if (!mService.initialize()) {
						logErr("Unable to initialize Bluetooth");
						mService.disconnect();
						mConnectOk = false;
					} else {
						mConnectOk = true;
					}

					mConnectDone = true;
				}

				public void onServiceDisconnected(ComponentName classname) {
					if(mService!=null) {
						logOut("onServiceDisconnected");
					}
					mService = null;
					// Clearing both flags makes isValidService report false until a new connection
					// succeeds.
					mConnectDone = false;
					mConnectOk = false;
				}
			};
			
			Intent bindIntent = new Intent(mContext, UartService.class);
			// BIND_AUTO_CREATE starts the service if it is not already running.
			boolean bound = mContext.bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
			if(bound) {
				logOut("bindService=" + bound);
				mServiceRegistered = true;
			}
			else
			{
				mServiceRegistered = false;
				logErr("bindService=" + bound);
			}
    	}catch(Exception e) { e.printStackTrace(); }
    }	
    
	/**
	 * Unregisters the receiver first, unbinds only if the bind succeeded, and then stops the
	 * service. Any exception is printed and swallowed.
	 */
	public void closeService()
	{
		try {
			logOut("closeService");
			unregisterUartReceiver();
			if(mServiceRegistered) {			
				mContext.unbindService(mServiceConnection);
				mServiceRegistered = false;
			}
			
			if (mService != null) {
				mService.stopSelf();
				mService = null;
			}
		}catch(Exception e) { e.printStackTrace(); }
	}	
	
	/**
	 * All three conditions must hold: a bound service, a successful initialize, and a registered
	 * receiver. Only the first failing condition is logged.
	 */
	public boolean isValidService()
	{
		if(mService==null){
			logErr("mService=null");
			return false;
		}
		if(!mConnectOk) {
			logErr("mConnectOk=false");
			return false;
		}
		if(null==mReceiverContext) {
			logErr("mReceiverContext=null");
			return false;
		}
		return true;
	}
    
	public void disconnectService()
	{
		if(mService!=null){
			mService.disconnect();
		}
	}
	
	/**
	 * LocalBroadcastManager delivers only broadcasts sent inside this process. The filter covers
	 * four GATT actions.
	 */
	public void registerUartReceiver(Context context) 
	{
		try {
			mReceiverContext = context;
			mReceiver = UARTStatusChangeReceiver;
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED");
			filter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED");
			filter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED");
			filter.addAction("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
			LocalBroadcastManager.getInstance(mReceiverContext).registerReceiver(mReceiver, filter);
		}catch(Exception e) { e.printStackTrace(); }
	}
	
	public void unregisterUartReceiver() 
	{
		try {
			if(mReceiverContext!=null) {
				LocalBroadcastManager.getInstance(mReceiverContext).unregisterReceiver(mReceiver);
			}
		}catch(Exception e) { e.printStackTrace(); }
	}
	
    /**
     * onReceive runs on the main thread, so the waiting and closing work is pushed onto new
     * threads.
     */
    private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            System.out.println("action="+action);

            if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED"))
            {
            	// wait up to about 3 s for service discovery before notifying the handler
            	new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// The post-decrement lets the loop sleep at most 10 times. The flag is
							// tested before each sleep, so an early discovery ends the wait at
							// once.
							int timeout = 10;
							while((!mServiceDiscovered)&&(timeout--)>0)
							{
								XTimer.delayms(300);
							}		
							
							// The handler is told only if discovery arrived within the wait and a
							// handler is set. The failure is logged only while the service is
							// still bound.
							if(mServiceDiscovered&&(mBleStatusHandler!=null))
							{
								mBleStatusHandler.onServiceDiscovered();
							}
							else
							{
								if(mService!=null) {
									logErr("mServiceDiscovered=false");
								}
							}
						}catch(Exception e) { e.printStackTrace(); }
					}
            	}).start();
            }
            if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED")) {
    			new Thread( new Runnable() {
    				@Override
    				public void run() {
    					try {
        					if(mService!=null) {
        						mService.close();
        					}
    					}catch(Exception e) { e.printStackTrace(); }
    				}
    			}).start();
            	
            }
                       
            if (action.equals("com.nordicsemi.nrfUART.RSSI_DATA")) 
            {
            }
            if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED")) 
            {
            	if(mService!=null){
					// Notifications are enabled before the flag is set, so the waiting thread sees
					// the flag only after they were requested.
					mService.enableTXNotification();  
					mServiceDiscovered = true;
				}	
            }
            if (action.equals("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE")) 
            {
                final byte[] txValue = intent.getByteArrayExtra("com.nordicsemi.nrfUART.EXTRA_DATA");
                
            }
            if (action.equals("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART"))
            {
            	logErr("Device doesn't support UART. Disconnecting");
            	if(mService!=null){
        			mService.disconnect();
        		}
            }
        }
    };	
		
	/**
	 * mScanning gates addDevice, mScanSuccess ends the watchdog early, and mScanTimeoutSecond is
	 * the watchdog length in one-second steps.
	 */
	private volatile boolean mScanning = false;
	private volatile boolean mScanSuccess = false;
    private int mScanTimeoutSecond = 20;
	/**
	 * True starts a scan plus a watchdog thread, and false stops the scan. Both paths clear
	 * mServiceDiscovered, so a flag left from an earlier connection cannot satisfy the next
	 * discovery wait. mBtAdapter must already have been set by openService.
	 */
	public void scanLeDevice(boolean pickDeviceMode)
	{
		logOut("scanLeDevice(" + pickDeviceMode + ")");
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		
		mScanSuccess = false;
		mScanning = false; 
		mServiceDiscovered = false;
		if (pickDeviceMode) {
			mScanning = true;
			mBtAdapter.startLeScan(mLeScanCallback);			
			new Thread( new Runnable() {
				@Override
				public void run() {
					try {
						int scantime = mScanTimeoutSecond;
						// With the default of 20, the watchdog sleeps at most 20 seconds and
						// leaves early once addDevice reports a connect.
						while(!mScanSuccess&&(scantime--)>0) {
							XTimer.delayms(1000);
						}	
						if(!mScanSuccess) {
							mScanning = false;
							mBtAdapter.stopLeScan(mLeScanCallback);
							if(mBleStatusHandler!=null) {
								mBleStatusHandler.onScanTimeout();
								logErr("scan timeout");
							} else {
								logErr("mBleStatusHandler=null");
							}
						}
					}catch(Exception e) { e.printStackTrace(); }
				}
    		}).start();
		} else {
			mScanning = false;
			mBtAdapter.stopLeScan(mLeScanCallback);
		}
	}
	
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) 
		{
			// Each result gets its own thread, so the scan callback returns at once.
			new Thread( new Runnable() {
        		@Override
				public void run() {
        			try {
						addDevice(device, rssi);
        			}catch(Exception e) { e.printStackTrace(); }
				}
		    }).start();
		}
	};
	
	/**
	 * Only devices that ConfigFile reports as bonded are used. The scan stops before connecting, so
	 * only the first bonded result of a scan connects; the scan threads take turns here.
	 */
	private synchronized void addDevice(BluetoothDevice device, int rssi)
	{
		String name = device.getName();
		String btaddress = device.getAddress();
		boolean bBond = ConfigFile.findBondDevice(name, btaddress);
		if(bBond && mScanning)
		{
			// Clearing mScanning here makes every queued addDevice call fail the check above.
			scanLeDevice(false);
			if( (mService!=null) && mService.connect(btaddress) ) {
				// The device is recorded only after connect accepts the address, and mScanSuccess
				// then ends the watchdog loop.
				ConfigFile.setBondDevice(name, btaddress);
				mScanSuccess = true;
			} else {
				if(mBleStatusHandler!=null) {
					mBleStatusHandler.onBtConnectFailed();
				} else {
					logErr("mBleStatusHandler=null");
				}
			}
		}
	}
	
	/**
	 * The callbacks are invoked from background threads (the watchdog, addDevice and the discovery
	 * wait), not from the main thread.
	 */
	public interface BleStatusHandler {
		public void onScanTimeout();
		public void onBtConnectFailed();
		public void onServiceDiscovered(); 
	}
	
	/**
	 * A null handler is allowed; each call site checks for it and logs instead.
	 */
	public void setBleStatusHandler( BleStatusHandler handler ){
		mBleStatusHandler = handler;
	}  

}
