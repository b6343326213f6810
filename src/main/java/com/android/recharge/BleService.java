/*
 * Manages the device connection. openService creates a UartWrapper and registers its receiver,
 * connectDevice scans and waits for a handler callback to end the attempt, and disconnectDevice
 * tears the link down. While connectDevice blocks the calling thread and polls once per second,
 * getConnectStatus reports its progress as ConnectStatus values. The volatile fields are shared by
 * that thread, the handler callbacks and the handshake thread started on service discovery;
 * cancelConnect, called from another thread, stops the wait.
 */
package com.android.recharge;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import etc.obu.activity.BaseService;
import etc.obu.util.XTimer;

public class BleService extends BaseService {
    /**
     * Set by each ending callback, or forced at the end of connectDevice; the wait loop polls it.
     */
    private volatile boolean mConnectFinish = false;
    /**
     * Stays true after a successful handshake until disconnectDevice, so a later connectDevice
     * first probes the existing link.
     */
    private volatile boolean mConnectSuccess = false;
    private volatile ConnectStatus mConnectStatus = ConnectStatus.CONNECT_IDLE;
    private volatile boolean mCancelConnect = false;

    @Override
    public void onCreate() {
        super.onCreate();
        TAG = "BleService";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    protected Class<?> intentClass() {
        return BleService.class;
    }

    private UartWrapper mUartWrapper;

    @Override
    public void openService(Context ctx) {
        mUartWrapper = new UartWrapper();
        mUartWrapper.openService(ctx);
        mUartWrapper.registerUartReceiver(ctx);
    }

    @Override
    public void closeService() {
        if (mUartWrapper != null) {
            mUartWrapper.unregisterUartReceiver();
            mUartWrapper.closeService();
        }
    }

    public ConnectStatus getConnectStatus() {
        return mConnectStatus;
    }

    public void cancelConnect() {
        // Read only by the wait loop in connectDevice, which clears it again when it starts.
        mCancelConnect = true;
    }

    public boolean connectDevice(int timeout) {
        // Returns whether a handshake succeeded and leaves the reason for any failure in
        // mConnectStatus. timeout counts one-second polls.
        mConnectStatus = ConnectStatus.CONNECT_IDLE;
        mCancelConnect = false;
        boolean result = false;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            logErr("adapter=null");
            mConnectStatus = ConnectStatus.ADAPTER_NULL;
        } else if (mUartWrapper == null) {
            logErr("mUartWrapper=null");
            mConnectStatus = ConnectStatus.UART_SERVICE_INVALID;
        } else if (!mUartWrapper.isValidService()) {
            logErr("isValidService=false");
            mConnectStatus = ConnectStatus.UART_SERVICE_INVALID;
        } else {
            if (mConnectSuccess) {
                int i = 0;
                String sVersion = null;
                // Probes an already-open link up to four times, one second apart; i reaches 4
                // after the fourth failure. Only when every probe fails does it fall through to a
                // fresh scan.
                for (; ; ) {
                    sVersion = BleApi.ObuConnect();
                    if (sVersion != null) {
                        break;
                    }
                    i++;
                    if (i > 3) {
                        break;
                    }
                    XTimer.delayms(1000);
                }
                if (i > 1) {
                    logErr("connectDevice retry=" + i);
                }

                if (sVersion != null) {
                    logOut("mConnectSuccess=true, return");
                    mConnectStatus = ConnectStatus.CONNECT_ALREADY;
                    return true;
                }

                logErr("mConnectSuccess=true & ObuConnect sVersion=null");
                mConnectStatus = ConnectStatus.CONNECT_SUCCESS_FLAG_ERR;
            }
            mConnectFinish = false;
            mConnectSuccess = false;
            // 定义并设置蓝牙状态改变处理接口
            UartWrapper.BleStatusHandler mBleStatusHandler = new UartWrapper.BleStatusHandler() {
                @Override
                public void onScanTimeout() {
                    mConnectFinish = true;
                    mConnectStatus = ConnectStatus.SCAN_TIMEOUT;
                }

                @Override
                public void onBtConnectFailed() {
                    mConnectFinish = true;
                    mConnectStatus = ConnectStatus.BT_CONNECT_FAILED;
                }

                @Override
                public void onServiceDiscovered() {
                    // The handshake runs on its own thread so this callback returns at once. Its
                    // outcome reaches the wait loop only through the volatile fields.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mConnectStatus = ConnectStatus.BT_CONNECT_OK;
                                String sVer = BleApi.ObuConnect();
                                if (sVer != null) {
                                    mConnectSuccess = true;
                                    mConnectStatus = ConnectStatus.OBU_SHAKEHANDS_OK;
                                } else {
                                    logErr("ObuConnect sVer=null");
                                    mConnectStatus = ConnectStatus.OBU_SHAKEHANDS_FAILED;
                                }
                                mConnectFinish = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            };
            mUartWrapper.setBleStatusHandler(mBleStatusHandler);
            try {
                //搜索BLE设备
                mConnectStatus = ConnectStatus.SCANNING;
                mUartWrapper.scanLeDevice(true);

                // 等待设备连接完成
                int t = timeout;
                // With timeout 3, the loop sleeps three times (t is 2, 1, 0) and exits when t
                // reaches -1, about 3 s in total.
                while (!mConnectFinish) {
                    t--;
                    if (t < 0 || mCancelConnect) {
                        break;
                    }
                    XTimer.delayms(1000);
                }

                // When cancel and timeout both apply, the timeout status is written last and wins.
                if (!mConnectFinish && (t <= 0 || mCancelConnect)) {
                    if (mCancelConnect) {
                        mConnectStatus = ConnectStatus.CONNECT_CANCEL;
                    }
                    if (t <= 0) {
                        mConnectStatus = ConnectStatus.CONNECT_TIMEOUT;
                    }
                }

                // Detaching the handler and setting mConnectFinish end this attempt; the result is
                // whatever mConnectSuccess holds at that moment.
                mUartWrapper.setBleStatusHandler(null);
                mConnectFinish = true;
            } catch (Exception e) {
                e.printStackTrace();
            }

            result = mConnectSuccess;
        }
        return result;
    }

    public void disconnectDevice() {
        if (mUartWrapper == null) {
            logErr("mUartWrapper=null");
        } else {
            // Clearing mConnectSuccess below makes the next connectDevice skip the probe and scan
            // again.
            BleApi.ObuDisconnect();
            mUartWrapper.disconnectService();
            mConnectSuccess = false;
            mConnectStatus = ConnectStatus.DISCONNECTED;
        }
    }
}
