/*
 * Holds the GATT link to a BLE-UART OBU and reports each stage of it as a local broadcast with no
 * extras. The order of calls is: initialize, then connect. The callback starts service discovery
 * once the link is up. When discovery succeeds it gives the GATT to BleApi and broadcasts
 * ACTION_GATT_SERVICES_DISCOVERED, and only after that can enableTXNotification find the
 * characteristics. From then on, each RX notification is appended to BleApi's buffer. Unbinding
 * closes the GATT.
 */
package com.android.recharge;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import etc.obu.util.XDebug;

import java.util.UUID;

/**
 * The GATT link of the BLE-UART OBU, bound by UartWrapper. It reports the link through local
 * broadcasts, gives the GATT to BleApi once the services are discovered and feeds BleApi the
 * notifications of the RX characteristic.
 */
@SuppressLint("NewApi")
public class UartService extends Service {
	/**
	 * Sent only through LocalBroadcastManager, so only receivers registered in this process with
	 * these exact strings get them.
	 */
	private final static String ACTION_GATT_CONNECTED = "com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED";
	private final static String ACTION_GATT_DISCONNECTED = "com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED";
	private final static String ACTION_GATT_SERVICES_DISCOVERED = "com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED";
	private final static String DEVICE_DOES_NOT_SUPPORT_UART = "com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART";

	// the same UUIDs as Protocol.BleSendData and BleActivity
	private final static UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/**
	 * The OBU must expose this service with both FF01 and FF02, or enableTXNotification rejects
	 * it.
	 */
	private final static UUID SERVICE_UUID = UUID.fromString("0000FF12-0000-1000-8000-00805f9b34fb");
	private final static UUID TX_CHAR_UUID = UUID.fromString("0000FF01-0000-1000-8000-00805f9b34fb");
	private final static UUID RX_CHAR_UUID = UUID.fromString("0000FF02-0000-1000-8000-00805f9b34fb");

	private BluetoothAdapter mBluetoothAdapter = null;
	private String mBluetoothDeviceAddress = null;
	/**
	 * One connection at a time: connect replaces it and close releases it.
	 */
	private BluetoothGatt mBluetoothGatt = null;

	private void logOut(String msg) {
		XDebug.log_i("UartService", msg);
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Discovery starts right away on connect, and its result arrives in
			// onServicesDiscovered.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				logOut("Connected to GATT server");
				broadcastUpdate(ACTION_GATT_CONNECTED);
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				logOut("Disconnected from GATT server");
				broadcastUpdate(ACTION_GATT_DISCONNECTED);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// BleApi gets this GATT only when discovery succeeds; a failure is logged and nothing
			// is broadcast.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				BleApi.setHandle(gatt);
				broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
			} else {
				logOut("onServicesDiscovered received: " + status);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Only notifications from RX are used, and null or empty values are dropped before
			// they reach BleApi.
			if (characteristic.getUuid().equals(RX_CHAR_UUID)) {
				byte[] data = characteristic.getValue();
				if (data != null && data.length > 0)
					BleApi.ringWrite(data, 0, data.length);
			}
		}
	};

	private void broadcastUpdate(String action) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
	}

	/**
	 * Binding only works inside this process; the binder just returns the service object.
	 */
	public class LocalBinder extends Binder {
		public UartService getService() {
			return UartService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Closing on unbind releases the GATT, so rebinding needs a new connect.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		close();
		return super.onUnbind(intent);
	}

	/**
	 * Must be called before connect, which returns false while the adapter is null.
	 */
	public boolean initialize() {
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager != null)
			mBluetoothAdapter = bluetoothManager.getAdapter();

		return mBluetoothAdapter != null;
	}

	/**
	 * Returns false without an adapter or an address.
	 */
	public boolean connect(String address) {
		if (mBluetoothAdapter == null || address == null)
			return false;

		// 同一设备时重用已有的连接
		if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null)
			return mBluetoothGatt.connect();

		// autoConnect is false, so Android makes a direct connection attempt instead of waiting in
		// the background.
		mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
		mBluetoothDeviceAddress = address;
		logOut("connect " + address);
		return mBluetoothGatt != null;
	}

	/**
	 * Keeps the GATT so a later connect to the same address can reuse it; close is what releases
	 * it.
	 */
	public void disconnect() {
		if (mBluetoothGatt != null)
			mBluetoothGatt.disconnect();
	}

	public void close() {
		if (mBluetoothGatt == null)
			return;

		// Clearing the address makes the next connect create a new GATT instead of reusing this
		// closed one.
		mBluetoothDeviceAddress = null;
		mBluetoothGatt.close();
		mBluetoothGatt = null;
	}

	/**
	 * Turns on the RX notifications. Without the UART service (FF12 with FF01 and FF02) it
	 * broadcasts DEVICE_DOES_NOT_SUPPORT_UART.
	 */
	public void enableTXNotification() {
		// Each lookup runs only if the one before it found something, so a missing service,
		// characteristic or descriptor ends in the failure broadcast.
		BluetoothGattService service = mBluetoothGatt == null ? null : mBluetoothGatt.getService(SERVICE_UUID);
		BluetoothGattCharacteristic rxChar = service == null ? null : service.getCharacteristic(RX_CHAR_UUID);
		BluetoothGattDescriptor descriptor = rxChar == null ? null : rxChar.getDescriptor(CCCD);
		// Here a non-null descriptor means service is non-null too, so the TX check cannot throw.
		if (descriptor == null || service.getCharacteristic(TX_CHAR_UUID) == null) {
			broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART);
			return;
		}

		// Both steps are needed: setCharacteristicNotification only lets Android pass on the
		// notifications, and the CCCD write tells the OBU to send them.
		mBluetoothGatt.setCharacteristicNotification(rxChar, true);
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		mBluetoothGatt.writeDescriptor(descriptor);
	}
}
