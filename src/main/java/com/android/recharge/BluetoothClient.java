/*
 * Holds the single active OBU link in static fields and starts it over either a BLE GATT
 * connection or an RFCOMM socket. The socket variant starts one reader thread that pushes received
 * bytes into Protocol.ringWrite and clears the ObuApi status when the socket drops. Both variants
 * give ObuApi the output handle, wait 100 ms and call ObuApi.connect; stopThread tears the link
 * down by device type.
 */
package com.android.recharge;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothSocket;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;

@SuppressLint("NewApi")
public class BluetoothClient {  
	private static BufferedOutputStream out = null;
	private static BufferedInputStream in = null;
	private static BluetoothSocket socket = null;

	private static BluetoothGatt mBluetoothGatt = null;

	/**
	 * Prevents a second reader thread or handle registration; cleared by stopThread or when the
	 * reader loop ends.
	 */
	private static boolean readThreadFlag = false;
	/**
	 * Makes the GATT teardown in stopThread(3) run only once per startClient(BluetoothGatt).
	 */
	private static boolean bleDisconnected = false;

	public static void startClient(BluetoothGatt mBtGatt) {
		mBluetoothGatt = mBtGatt;
		bleDisconnected = false;
		if (!readThreadFlag) {
			readThreadFlag = true;
			// 连接 Ble 蓝牙设备
			ObuApi.setHandle(mBtGatt);
		}

		MyUtil.delayms(100);
		ObuApi.connect(10, 248, 50);
	}

	public static void startClient(BluetoothSocket client, BufferedOutputStream output, BufferedInputStream input) {
		socket = client;
		out = output;
		in = input;
		
		System.out.println("startClient");

		if (!readThreadFlag) {
			readThreadFlag=true;
			new Thread()
			{
				public void run()
				{
					byte[] data = new byte[1024];
					int rcvLen = 0;

					InputStream input = null;
					try {
						input = socket.getInputStream();
					} catch (IOException e) {
						e.printStackTrace();
					}

					System.out.println("ReadThread start");
					// Reads up to 1024 bytes per call; a read error closes the socket, so
					// isConnected turns false and the loop ends.
					while(readThreadFlag && socket.isConnected()) {
						try {
							// read bluetooth protocol
							rcvLen=input.read(data);
						} catch (IOException e) {
							e.printStackTrace();
							rcvLen = 0;
							try {
								if(socket != null)
									socket.close();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}

						if(rcvLen > 0) {
							Protocol.ringWrite(data, 0, rcvLen);
						}
					}

					readThreadFlag = false;
					// Status 0 tells the polling code in BluetoothActivity that the link is gone.
					ObuApi.setConnectStatus(0, 0);
				}
			}.start();

			ObuApi.setHandle(out);
		}
		
		MyUtil.delayms(100);
		ObuApi.connect(248, 248, 5);
	}

	// deviceFlag:0 for other device 3 for BLE bt.
	public static void stopThread(int deviceFlag){
		readThreadFlag = false;
		ObuApi.setConnectStatus(deviceFlag,0);
		if (deviceFlag == 0) {
			try {
				if(in!=null)
					in.close();
				if(out!=null)
					out.close();
				if(socket!=null)
					socket.close();
				in = null;
				out = null;
				socket = null;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		else if (deviceFlag==3) { // deviceFlag==3 for BLE bt
			if (!bleDisconnected) {
				bleDisconnected = true;
				if(mBluetoothGatt != null) {
					mBluetoothGatt.disconnect();
					mBluetoothGatt.close();
					mBluetoothGatt = null;
				}
			}
		}
	}
}
