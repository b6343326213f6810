/*
 * Connects to a bonded BLE peripheral and hands its GATT link to BluetoothClient. isConnectedOBU
 * starts a worker thread that scans. The scan callback connects to the first result that
 * ConfigFile.findBondDevice accepts, and discovery then enables notifications on the RX
 * characteristic. When that descriptor write completes, bFindDevice is set and the worker calls
 * BluetoothClient.startClient; when the 10 s scan timer fires first, it closes instead. Meanwhile
 * the calling thread polls ObuApi.getConnectStatus(3) once a second. Notification bytes go to
 * Protocol.ringWrite, and SendData writes to the TX characteristic.
 */
package com.android.recharge;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import etc.obu.util.XDebug;
import etc.obu.util.XTimer;

import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleActivity {
	/**
	 * Stored in mConnectStatus: CONNECTING when an attempt starts, NO_DEVICE without the BLE
	 * feature, SCAN_SUCCESS on handoff to the client, TIMEOUT when the scan ends without a device,
	 * DETACHED on a GATT disconnect and CONNECTED once the poll sees status 2.
	 */
	public enum BleConnectStatus {
		BLE_CONNECT_IDLE, 		//空闲状态
		BLE_CONNECTING, 		//开始连接
		BLE_SCAN_SUCCESS,		//扫描到OBU设备
		BLE_CONNECTED,			//连接成功
		BLE_CONNECT_TIMEOUT, 	//连接超时
		BLE_CONNECT_DETACHED,	//连接断开
		BLE_CONNECT_NO_DEVICE,	//系统不支持BLE
	}

	private Context context = null;
	private int mConnectionState = STATE_DISCONNECTED;
	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTED = 2;
	/**
	 * Standard Client Characteristic Configuration Descriptor (0x2902), written by enableRead to
	 * turn on RX notifications.
	 */
	public final static UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	public static final UUID SERVICE_UUID = UUID.fromString("0000FF12-0000-1000-8000-00805f9b34fb");
	/**
	 * TX is written by SendData; RX is read and delivers notifications.
	 */
	public static final UUID TX_CHAR_UUID = UUID.fromString("0000FF01-0000-1000-8000-00805f9b34fb");
	public static final UUID RX_CHAR_UUID = UUID.fromString("0000FF02-0000-1000-8000-00805f9b34fb");

	private TextView m_Result;
	private String mBluetoothDeviceAddress = null;
	private BluetoothAdapter mBluetoothAdapter = null;;
	private boolean mScanning = false;
	private Handler mHandler = new Handler();
	BluetoothDevice mDevice = null;
	BluetoothGatt mBluetoothGatt = null;
	/**
	 * Text log appended to by the scan and GATT callbacks; init does not clear it, so it grows
	 * across attempts.
	 */
	StringBuffer readSB = new StringBuffer();
	/**
	 * Milliseconds until the handler callback posted in scanLeDevice stops the scan.
	 */
	private static final long SCAN_PERIOD = 10000;
	private long startTime = 0;

	/**
	 * Flags shared between the worker thread and the callbacks: bFindDevice comes from
	 * onDescriptorWrite, bTimeout from the scan timer, and bClose from close or a failed scan.
	 */
	private boolean bFindDevice = false;
	private boolean bClose = false;
	private boolean bTimeout = false;
	private boolean isFinished = false;
	private BleConnectStatus mConnectStatus = BleConnectStatus.BLE_CONNECT_IDLE;

	private static final int REQUEST_ENABLE_BT = 0;

	public BleActivity(Context mainActivity) {
		this.context = mainActivity;
	}

	private void logOut(String log){
		XDebug.log_i("BleActivity", log);
	}

	/**
	 * Resets per-attempt state; clearing mBluetoothGatt lets onLeScan connect again on the next
	 * scan.
	 */
	private void init(){
		mConnectionState = STATE_DISCONNECTED;
		mConnectStatus = BleConnectStatus.BLE_CONNECT_IDLE;
		mBluetoothAdapter = null;
		mScanning = false;
		mDevice = null;
		mBluetoothGatt = null;
		startTime = 0;
		bFindDevice = false;
		bClose = false;
		bTimeout = false;
		isFinished = false;
	}

	private int currentConnectStatus(){
		return ObuApi.getConnectStatus(3);
	}

	/**
	 * Fast path when status is already 2: it is checked twice more, 1 s apart, and any other value
	 * returns false at once.
	 */
	public boolean isConnectedOBU(int timeOutSecond){
		// 已连接时再确认两次连接状态
		if (2 == currentConnectStatus()){
			for (int k=2;k>0;k--){
				if (2 != currentConnectStatus())
					return false;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return true;
		}

		init();
		startTime = System.currentTimeMillis();

		mConnectStatus = BleConnectStatus.BLE_CONNECTING;
		// Worker thread: it starts the scan, then polls the flags every 50 ms until one path calls
		// close.
		new Thread(new Runnable(){
			@Override
			public void run() {
				bClose = false;
				logOut("Ble: scanLeDevice");
				// scanLeDevice returns false only when BLE is unsupported; bClose then skips the
				// loop.
				if (!scanLeDevice(true))
					bClose = true;
				while(!bClose){
					// bFindDevice is set only after the CCCD write completes, so the client starts
					// once notifications are on. close(false) ends the loop but keeps
					// mBluetoothGatt for the client.
					if (bFindDevice){
						MyUtil.delayms(5);
						String s = "bFindDevice" + "\r\n";
						readSB.append(s);
						sendMsg(0);
						logOut("Ble: startClient");
						BluetoothClient.startClient(mBluetoothGatt);
						mScanning = false;
						mBluetoothAdapter.stopLeScan(mLeScanCallback);
						mConnectStatus = BleConnectStatus.BLE_SCAN_SUCCESS;
						close(false);
						logOut("Ble: stopLeScan");
						break;
					}else if (bTimeout){
						logOut("Ble: bTimeout");
						MyUtil.delayms(5);
						mConnectStatus = BleConnectStatus.BLE_CONNECT_TIMEOUT;
						close(true);
						break;
					}else
						MyUtil.delayms(50);
				}
			}
		}).start();

		// Example with timeOutSecond = 5: up to five checks, each followed by a 1 s wait, then one
		// final check at the return. A connection that appears after the last loop check still
		// counts.
		int k=timeOutSecond;
		while(k > 0)
		{
			if (2 == currentConnectStatus()){
				mConnectStatus = BleConnectStatus.BLE_CONNECTED;
				break;
			}else{
				XTimer.delayms(1000);
			}
			k--;
		}
		logOut("Ble: getConnectStatus " + currentConnectStatus());
		return 2 == currentConnectStatus();
	}

	/**
	 * Needs service discovery to have finished on mBluetoothGatt; null or empty messages are
	 * ignored. The log shows whether the write was started, and the 50 ms pause spaces out
	 * back-to-back writes.
	 */
	void SendData(byte[] msg){
		if (msg != null && msg.length != 0){
			BluetoothGattService btService = mBluetoothGatt.getService(SERVICE_UUID);
			BluetoothGattCharacteristic btWriteGattChar = btService.getCharacteristic(TX_CHAR_UUID);
			btWriteGattChar.setValue(msg);
			Log.i("writechar", String.valueOf(mBluetoothGatt.writeCharacteristic(btWriteGattChar)));
			MyUtil.delayms(50);
		}
	}

	/**
	 * Called from onServicesDiscovered only when discovery succeeds.
	 */
	void enableRead(){
		BluetoothGattService btService = mBluetoothGatt.getService(SERVICE_UUID);
		BluetoothGattCharacteristic btReadGattChar = btService.getCharacteristic(RX_CHAR_UUID);
		// Enabling notification locally is not enough. The CCCD write below asks the peripheral to
		// send notifications on RX. GATT takes one operation at a time: the CCCD write goes first,
		// and the read, whose result is only logged, after it.
		mBluetoothGatt.setCharacteristicNotification(btReadGattChar, true);
		BluetoothGattDescriptor descriptor = btReadGattChar.getDescriptor(CCCD);
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		mBluetoothGatt.writeDescriptor(descriptor);
		mBluetoothGatt.readCharacteristic(btReadGattChar);
	}

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		// device扫描到的设备;rssi 信号值;scanRecord 一段byte[]数据，解码参考 BLE官方API
		public void onLeScan(final BluetoothDevice device, int rssi,
							 byte[] scanRecord) {
			// mDevice is overwritten by every result, and connectGatt reads it inside this same
			// callback, so the connection goes to the device that just matched.
			mDevice = device;
			String str = mDevice.getName();
			String s_log1 = "SCAN>>"+str+",length:"+(str == null ? 0 : str.length())+"\r\n";
			readSB.append(s_log1);
			sendMsg(0);
			Log.i("SCAN", String.valueOf(mDevice.getName()));
			if ((mBluetoothGatt == null) && ConfigFile.findBondDevice(device.getName(), device.getAddress())){
				connectGatt();	// once per attempt: later results of the same scan do not connect again
			}

		}
	};

	private void sendMsg(int what){

	}

	/**
	 * Returns false only when the BLE feature is missing. With enable set, it posts the timeout on
	 * mHandler, which runs on the looper of the thread that built this object, and then starts the
	 * scan.
	 */
	private boolean scanLeDevice(final boolean enable) {
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			logOut("Ble: no support device");
			mConnectStatus = BleConnectStatus.BLE_CONNECT_NO_DEVICE;
			isFinished = true;
			return false;
		}

		//1.得到BluetoothAdapter
		final BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		if ((mBluetoothAdapter == null) || (!mBluetoothAdapter.isEnabled())) {
			mBluetoothAdapter.enable();
		}
		if (enable) {
			// Stops scanning after a pre-defined scan period.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The scan is stopped in either case, but a timeout is reported only when no
					// device was found.
					if (!bFindDevice)
						bTimeout = true;
					mScanning = false;
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
				}
			}, SCAN_PERIOD);
			mScanning = true;
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
		// 5.显示搜索结果
		String s_log =(mScanning)?("SCAN>>start scan"+"\r\n"):("SCAN>>stop scan"+"\r\n");
		readSB.append(s_log);
		sendMsg(0);
		return true;
	}

	void connectGatt(){
		// autoConnect is false, so this is a single direct connection attempt whose events go to
		// mGattCallback.
		mBluetoothGatt = mDevice.connectGatt(context, false, mGattCallback);
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Connect starts a chain: discoverServices, then onServicesDiscovered, enableRead and
			// onDescriptorWrite, which sets bFindDevice.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				mConnectionState = STATE_CONNECTED;
				String s_log1 = "conn>>Connected to GATT server.\r\n";
				boolean bDiscover = mBluetoothGatt.discoverServices();
				Log.i("conn", "Connected to GATT server.");
				Log.i("conn", "Attempting to start service discovery:" +bDiscover);
				s_log1 += "conn>>Attempting to start service discovery:" +bDiscover+"\r\n";
				readSB.append(s_log1);
				sendMsg(0);
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				mConnectionState = STATE_DISCONNECTED;
				mConnectStatus = BleConnectStatus.BLE_CONNECT_DETACHED;
				String s_log1 = "disconn>>"+"Disconnected from GATT server."+"\r\n";
				readSB.append(s_log1);
				sendMsg(0);
				Log.i("disconn","Disconnected from GATT server.");
				close(true);//蓝牙断开
			}
		}
		@Override
		// New services discovered
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			String s_log1 = "discovered>>"+ "my onServicesDiscovered received: " + status + "\r\n";
			readSB.append(s_log1);
			sendMsg(0);
			Log.i("discovered", "my onServicesDiscovered received: " + status);
			// On failure, notifications are never enabled, so bFindDevice stays false and the
			// worker waits for the scan timeout.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				enableRead();
			} else {
				Log.i("discovered", "onServicesDiscovered received: " + status);
			}
			s_log1 = "discovered>>"+ "my onServicesDiscovered successful" + "\r\n";
			readSB.append(s_log1);
			sendMsg(0);
		}

		@Override
		// Result of a characteristic read operation
		public void onCharacteristicRead(BluetoothGatt gatt,
										 BluetoothGattCharacteristic characteristic,
										 int status) {
			String s_log = "onCharacteristicRead"+ ">>" + "onCharacteristicRead" + "\r\n";
			// Formats the RX value as hex with "%02X "; for example bytes 0x1A, 0x05 give "1A 05
			// ".
			if (characteristic.getUuid().equals(RX_CHAR_UUID)){
				byte data[] = characteristic.getValue();
				if (data != null && data.length > 0) {
					final StringBuilder stringBuilder = new StringBuilder(data.length);
					for(byte byteChar : data){
						stringBuilder.append(String.format("%02X ", byteChar));
					}
					s_log = s_log+"receive:" +stringBuilder.toString();
				}
			}
			readSB.append(s_log);
			sendMsg(0);
		}
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
									  BluetoothGattDescriptor descriptor, int status) {
			String s_log = "onDescriptorWrite"+ ">>" + "onDescriptorWrite: " + status +descriptor+"\r\n";
			readSB.append(s_log);
			sendMsg(0);
			Log.i("onDescriptorWrite", "onDescriptorWrite: " + status +descriptor);

			// Set whatever the status is, so the worker hands off to the client after the first
			// descriptor write callback.
			bFindDevice = true;
		}

		@Override
		// Characteristic notification
		public void onCharacteristicChanged(BluetoothGatt gatt,
											BluetoothGattCharacteristic characteristic) {
			String s_log = "onCharacteristicChanged"+ ">>" + "onCharacteristicChanged" + "\r\n";
			// Each non-empty RX notification is passed whole, from offset 0, to Protocol.ringWrite
			// in arrival order.
			if (characteristic.getUuid().equals(RX_CHAR_UUID)){
				byte data[] = characteristic.getValue();
				if (data != null && data.length > 0) {
					Protocol.ringWrite(data, 0, data.length);
					final StringBuilder stringBuilder = new StringBuilder(data.length);
					for(byte byteChar : data){
						stringBuilder.append(String.format("%02X ", byteChar));
					}
					String s = "receive:" +stringBuilder.toString();
				}
			}

			readSB.append(s_log);
			Log.i("onCharacteristicChanged", "onCharacteristicChanged");
		}
	};

	// 关闭蓝牙连接
	public void close(boolean bDisconnect){

		// close(true), used on timeout and disconnect, clears bFindDevice, stops the client thread
		// and drops the GATT reference. close(false), used after a successful handoff, keeps them.
		// Both set bClose, which ends the worker loop.
		if(bDisconnect){
			bFindDevice = false;
			BluetoothClient.stopThread(3);
			mBluetoothGatt = null;
		}
		mBluetoothDeviceAddress = null;
		bClose = true;
		isFinished = true;
		logOut("Ble: close(" + (bDisconnect?"disconnect":"connected") + ")");
	}
}
