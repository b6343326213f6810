/*
 * Connects the phone to an OBU over classic Bluetooth and records its progress in a ConnectStatus
 * field that callers can poll. isConnectedOBU first tries to reuse an existing ObuApi link. If
 * that fails, it turns the adapter on and tries a matching bonded device, or else registers a
 * broadcast receiver and starts discovery. It then blocks, polling once a second, until ObuApi
 * reports status 2, cancelConnect is called, the flow finishes or the timeout runs out.
 * ConfigFile.findBondDevice decides which devices match, and a successful RFCOMM connect hands the
 * socket to BluetoothClient.
 */
package com.android.recharge;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import etc.obu.util.ClsUtils;
import etc.obu.util.XTimer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;

@TargetApi(19)
public class BluetoothActivity {
	
    private final static String PIN_PWD = "0000";     // 般蓝牙设备使用四个零做为配对码

	private BluetoothAdapter adapter = null; 		// default bluetooth adapter
	/**
	 * Set by closeActivity or by an adapter failure; it ends the wait loop in isConnectedOBU and
	 * stops the receiver from restarting discovery.
	 */
	private boolean bFinish = false;				// connect process finished

	/**
	 * Set when a matching device is seen and cleared again when connecting to it fails, so that
	 * the next finished discovery round scans again.
	 */
	private boolean bFind = false;					// find the device
	private BroadcastReceiver broadcaseReceiver = null;	// handle blueTooth event

	/**
	 * Reference point for the elapsed-time logs and for the 50 s scan limit in the receiver.
	 */
	private long startTime = 0;						// count bluetooth connect time
	/**
	 * True only while the receiver is registered, so closeActivity, which can run twice per
	 * attempt, unregisters it at most once.
	 */
	private boolean bHasReceiver = false;			
	/**
	 * Lets stopDiscovery call cancelDiscovery only after startDiscovery has run.
	 */
	private boolean bDiscovery = false;

	private Context mContext = null;

	private ConnectStatus mConnectStatus = ConnectStatus.CONNECT_IDLE;
	/**
	 * Volatile because cancelConnect is called from another thread while isConnectedOBU sleeps in
	 * its polling loop.
	 */
	private volatile boolean mCancelConnect = false;

	public BluetoothActivity(Context context) {
		super();
		mContext = context;
	}

	// 查询连接OBU的状态
	public ConnectStatus getConnectStatus() {
		return mConnectStatus;
	}

	private int currentConnectStatus() {
		return ObuApi.getConnectStatus(0);
	}

	// 使用蓝牙连接OBU
	public boolean isConnectedOBU(int timeoutSecond) {
		// Every per-attempt flag is reset, so one instance can be used for repeated attempts.
		mConnectStatus = ConnectStatus.CONNECT_IDLE;
		bFinish = false;					// connect process finished
		bFind = false;						// find the device
		broadcaseReceiver = null;			// handle blueTooth event
		bHasReceiver = false; 
		bDiscovery = false;
		mCancelConnect = false;

		// get the default Bluetooth adapter
		adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			mConnectStatus = ConnectStatus.ADAPTER_NULL;
			return false;
		}
		
		// Status 2 is the value the wait loop below treats as a finished handshake; if it is
		// already set, a reconnect over the existing link is tried, and success returns without
		// touching the adapter.
		if (currentConnectStatus() == 2) {
			System.out.println("currentConnectStatus==2");
			MyUtil.delayms(100);
			boolean ObuConnectFlag = ObuApi.connect(248, 248, 5);
			if (ObuConnectFlag) {
				mConnectStatus = ConnectStatus.CONNECT_ALREADY;
				System.out.println("ConnectStatus.CONNECT_ALREADY");
				return true;
			}
		}

		// Clears the status so the wait loop cannot see a leftover 2 from the earlier link.
		ObuApi.setConnectStatus(0, 0);
		
		// start bluetooth
		startTime = System.currentTimeMillis(); // count bluetooth connect time
		startBluetooth();

		// check bonded devices
		boolean bConnect = getBondedDevices();
		// A bonded device that connects needs no scan, so the flow is closed here; the bFinish
		// this sets makes the loop below stop at once, and the result depends on the status ObuApi
		// reports then.
		if (bConnect) {
			closeActivity();
		}
		else {
			searchDevices();
		}

		boolean connected = false;
		int count = timeoutSecond;
		// Example: timeoutSecond=3 allows three 1 s sleeps; on the fourth test, 0 > 0 fails and
		// count drops to -1, which the timeout branch below detects. An early exit through bFinish
		// leaves count positive.
		while ((count-- > 0) && (ObuApi.getConnectStatus(0) != 2) && !mCancelConnect && !bFinish) {
			XTimer.delayms(1000);
		}
		if (ObuApi.getConnectStatus(0) == 2) {
			connected = true;
			mConnectStatus = ConnectStatus.OBU_SHAKEHANDS_OK;
		}
		else if (mCancelConnect) {
			connected = false;
			mConnectStatus = ConnectStatus.CONNECT_CANCEL;
		}
		else if (count <= 0) {
			connected = false;
			mConnectStatus = ConnectStatus.CONNECT_TIMEOUT;
		}
		// After a bonded connect this is a second call; the bHasReceiver check keeps it from
		// unregistering twice.
		closeActivity();
		return connected;
	}

	/**
	 * Only raises the flag; the polling loop and the adapter-enable wait check it between their
	 * sleeps.
	 */
	public void cancelConnect() {
		mCancelConnect = true;
	}

	private void startDiscovery() {
		mConnectStatus = ConnectStatus.SCANNING;
		bDiscovery = true;
		// Discovery is asynchronous: matches arrive as ACTION_FOUND broadcasts and each round ends
		// with ACTION_DISCOVERY_FINISHED.
		adapter.startDiscovery();
	}

	private void stopDiscovery() {
		if (bDiscovery) {
			bDiscovery = false;
			adapter.cancelDiscovery();
		}
	}

	// start bluetooth
	public boolean startBluetooth() {
		// adapter is assigned only in isConnectedOBU, so calling this first reports ADAPTER_NULL
		// and marks the flow finished.
		if (adapter == null) {
			mConnectStatus = ConnectStatus.ADAPTER_NULL;
			bFinish = true;
			return false;
		}
		
		if (!adapter.isEnabled()) { // not enable
			if (!adapter.isEnabled()) {
				System.out.println("open Bluetooth");
				// open bluetooth
				mConnectStatus = ConnectStatus.REQUEST_ENABLE;
				adapter.enable(); // open bluetooth
			}
			// enable() only starts turning it on: wait (up to 10 s) before bonded devices and discovery
			for (int i = 0; (i < 100) && !adapter.isEnabled() && !mCancelConnect; i++) {
				XTimer.delayms(100);
			}
			// True if the adapter came on within about 10 s (100 polls of 100 ms); false if it did
			// not or the wait was cancelled.
			return adapter.isEnabled();
		}

		return true;
	}

	public void findDevice() {
		// Stops any scan this class started and logs how long the search took; the status set here
		// is replaced as bonding or connecting goes on.
		bFind = true;
		stopDiscovery();

		long nowTime = System.currentTimeMillis();
		long useMs = nowTime - startTime;
		MyUtil.writeLog("找到设备时间：" + useMs + "毫秒\r\n");
		mConnectStatus = ConnectStatus.BT_FOUND_DEVICE;
	}

	// get Bonded Devices, find Bonded Device
	public boolean getBondedDevices() {
		Set<BluetoothDevice> devices = adapter.getBondedDevices();

		// Stops at the first bonded device ConfigFile accepts and returns its connect result, so
		// false means either no match or a failed connect.
		for (BluetoothDevice device : devices) {
			if (ConfigFile.findBondDevice(device.getName(), device.getAddress())) {
				findDevice();
				boolean bConnect = connectDevice(device);
				return bConnect;
			}
		}		

		return false;
	}

	// if not finish, restart search again
	public void searchDevices() {	
		System.out.println("searchDevices");

		// A new receiver per search; it stays registered until closeActivity.
		broadcaseReceiver = createReceiver();

		// IntentFilter for 广播接收器
		IntentFilter intentFilter = new IntentFilter();	
		// Register the BroadcastReceiver
		intentFilter.addAction(BluetoothDevice.ACTION_FOUND);    				// discovery one device
		intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);		// set pinCode
		intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);			// answer with PIN_PWD
		intentFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED); 
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

		mContext.registerReceiver(broadcaseReceiver, intentFilter);
		bHasReceiver = true;

		startDiscovery();

		System.out.println("search Bluetooth devices");
	}
	
	/**
	 * Logs the total time, sets bFinish, stops scanning and unregisters the receiver when
	 * registered; on a repeat call only the log and bFinish take effect.
	 */
	private void closeActivity() {
		long nowTime = System.currentTimeMillis();
		long useMs = nowTime - startTime;
		MyUtil.writeLog("蓝牙连接花费总时间：" + useMs + "毫秒\r\n");

		bFinish = true;
		stopDiscovery();
		if (bHasReceiver) {
			mContext.unregisterReceiver(broadcaseReceiver);
			bHasReceiver = false;
		}
	}

	// set pin code
	private boolean onDeviceFound(BluetoothDevice device) {

		boolean result = false;
		int bondState = device.getBondState();

		if (bondState != BluetoothDevice.BOND_BONDED) {
			try {
				Log.d("BluetoothActivity", "NOT BOND_BONDED");
				ClsUtils.setPin(device.getClass(), device, PIN_PWD);
				result = ClsUtils.createBond(device.getClass(), device);
			} catch (Exception e) {
				Log.d("BluetoothActivity", "setPiN failed!");
				e.printStackTrace();
			}
		} else {
			Log.d("BluetoothActivity", "HAS BOND_BONDED");
			try {
				ClsUtils.createBond(device.getClass(), device);
				ClsUtils.setPin(device.getClass(), device, PIN_PWD);
				result = ClsUtils.createBond(device.getClass(), device);
			} catch (Exception e) {
				Log.d("BluetoothActivity", "setPiN failed!");
				e.printStackTrace();
			}
		}

		if (result) {
			Log.d("onDeviceFound", "result=" + result);
			boolean bConnect = connectDevice(device);
			if (bConnect) {
				closeActivity();
			}
		} else {
			Log.e("onDeviceFound", "result=" + result);
		}

		return result;

	}

	/**
	 * Unbonded: a bond request is made through reflection, and its result arrives later as
	 * ACTION_BOND_STATE_CHANGED. Already bonded: it connects at once. Bonding: it waits for that
	 * same broadcast.
	 */
	private void onActionFoundBond(BluetoothDevice device) {
		int connectState = device.getBondState();			// check connectState

		switch (connectState) {
		case BluetoothDevice.BOND_NONE:			// discovery first time
			try {
				mConnectStatus = ConnectStatus.BT_BOND_REQUEST;
				Method createBondMethod = BluetoothDevice.class.getMethod("createBond");
				createBondMethod.invoke(device); 
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case BluetoothDevice.BOND_BONDED:		// discovery second time
			boolean bConnect = connectDevice(device);
			if (bConnect) {
				closeActivity();
			}
			break;
		case BluetoothDevice.BOND_BONDING:		
			break;
		}				
	}

	/**
	 * Only the move to BOND_BONDED acts; it connects and closes the flow if that works.
	 */
	private void onActionBondStateChange(BluetoothDevice device) {					
		int connectState = device.getBondState();
		System.out.println("getBondState="+connectState);
		switch (connectState) {
		case BluetoothDevice.BOND_NONE:
			break;

		case BluetoothDevice.BOND_BONDED:
			boolean bConnect = connectDevice(device);
			if (bConnect) {
				closeActivity();
			}
			
			break;

		case BluetoothDevice.BOND_BONDING:
			break;
		}		

	}

	/**
	 * Answers the pairing request through ClsUtils by setting PIN_PWD, creating the bond and
	 * cancelling the user prompt; only the last result is logged, and any exception is printed and
	 * ignored.
	 */
	private void onActionPairingRequest(Intent intent) {
		BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);         

		try {
			ClsUtils.setPin(btDevice.getClass(), btDevice, PIN_PWD);                
			ClsUtils.createBond(btDevice.getClass(), btDevice);  
			boolean result = ClsUtils.cancelPairingUserInput(btDevice.getClass(), btDevice);
			if (result) {
				Log.d("BluetoothActivity", "cancelPairingUserInput=" + result);
			} else {
				Log.e("BluetoothActivity", "cancelPairingUserInput=" + result);
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}																				  	
	}
	
	// the broadcast receiver handler
	private BroadcastReceiver createReceiver() {
		BroadcastReceiver receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				
				String action = intent.getAction();
				
				System.out.println("action="+action);

				// Kept outside the else-if chain below; the action strings differ, so at most one
				// branch handles a broadcast.
				if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {   //手机和蓝牙采集器配对
				    onActionPairingRequest(intent);
				}

				if (BluetoothDevice.ACTION_FOUND.equals(action)) {
					// discovery one device, retrieves BluetoothDevice object from the Intent
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);			
					// Devices ConfigFile rejects are ignored, so discovery runs on until a match
					// or the end of the round.
					if (ConfigFile.findBondDevice(device.getName(), device.getAddress())) {
						findDevice();
						onActionFoundBond(device);
					}
				}
				else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					if (ConfigFile.findBondDevice(device.getName(), device.getAddress())) {
						findDevice();
						onActionBondStateChange(device);
					}					
				}
				else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
					System.out.println("ACTION_DISCOVERY_FINISHED");

					long nowTime = System.currentTimeMillis();
					// Example: a round that ends 55 s after startTime with nothing found sets
					// SCAN_TIMEOUT and closes, and the bFinish set there skips the restart below;
					// a round ending at 30 s just starts discovery again.
					if (((nowTime - startTime) > 50*1000) && !bFind) {
						mConnectStatus = ConnectStatus.SCAN_TIMEOUT;
						closeActivity();
					}

					if (!bFinish && !bFind) { // discovery when not finish
						// restart search Bluetooth devices					
						startDiscovery();
					}
				}

			}
		};
		
		return receiver;
	}

	// 连接蓝牙设备
	private boolean connectDevice(BluetoothDevice device) {
		boolean bConnect = connect(device);
		if (bConnect) {
			long nowTime = System.currentTimeMillis();
			long useMs = nowTime - startTime;
			MyUtil.writeLog("蓝牙连接成功所花费时间：" + useMs + "毫秒\r\n");
			mConnectStatus = ConnectStatus.BT_CONNECT_OK;
		}
		else {
			mConnectStatus = ConnectStatus.BT_CONNECT_FAILED;
			// Clearing bFind lets the next DISCOVERY_FINISHED restart scanning for this device.
			bFind = false;
			MyUtil.writeLog("蓝牙连接失败\r\n");
		}
		System.out.println("connectDevice="+bConnect);
		return bConnect;
	}
	
	// 连接socket蓝牙
	protected boolean connect(BluetoothDevice device) {
		boolean connected = false;
		try {
			// Opens an RFCOMM client socket to a fixed service UUID; connect() blocks until it
			// succeeds or throws.
			BluetoothSocket socket=device.createRfcommSocketToServiceRecord(UUID
					.fromString("00001101-0000-1000-8000-00805F9B34FB"));
			if(socket != null) {
				System.out.println("BluetoothActivity: connect to server");
				try {
					socket.connect();
				} catch (IOException e) {
					System.out.println("BluetoothActivity: connect error");
					e.printStackTrace();
					// A failed connect returns false; if close itself throws, the outer catch
					// prints it and false is still returned.
					socket.close();
					return connected;
				}

				BufferedOutputStream out = new BufferedOutputStream(socket.getOutputStream());
				BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
				if(out != null && in != null) {
					// BluetoothClient takes over the socket and streams and starts the OBU link;
					// the device's name and address are then saved as the preferred device, with
					// the stored bond flag kept.
					BluetoothClient.startClient(socket, out, in);
					ConfigFile.setBondDevice(device.getName(), device.getAddress());
					connected = true;
				}
				else {
					System.out.println("BluetoothActivity: connect out=" + out + ", in=" + in);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return connected;
	}

}
