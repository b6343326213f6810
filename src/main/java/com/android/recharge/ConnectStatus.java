/*
 * Defines the connection states reported while scanning for, pairing with, connecting to and
 * handshaking with an OBU, and maps each state to a Chinese display label for the user interface.
 */
package com.android.recharge;

public enum ConnectStatus {
    CONNECT_IDLE,
    ADAPTER_NULL,
    REQUEST_ENABLE,
    UART_SERVICE_INVALID,
    CONNECT_ALREADY,
    CONNECT_SUCCESS_FLAG_ERR,
    SCANNING,
    SCAN_TIMEOUT,
    BT_FOUND_DEVICE,
    BT_BOND_REQUEST,
    BT_BOND_NONE,
    BT_CONNECT_OK,
    BT_CONNECT_FAILED,
    OBU_SHAKEHANDS_FAILED,
    OBU_SHAKEHANDS_OK,
    CONNECT_TIMEOUT,
    CONNECT_CANCEL,
    DISCONNECTED;

    /**
     * Returns the display label for a state; a null argument throws NullPointerException at the
     * switch, because Java switches on an enum by calling ordinal().
     */
    public static String toName(final ConnectStatus status) {
        switch (status) {
            case CONNECT_IDLE:  // 未连接
                return "未连接";
            case ADAPTER_NULL:  // 不支持蓝牙
                return "不支持蓝牙";
            case UART_SERVICE_INVALID:
                return "蓝牙4.0 UART服务无效";
            case CONNECT_ALREADY:
                return "连接已建立";
            case CONNECT_SUCCESS_FLAG_ERR:
                return "连接标志错误";
            case SCANNING:
                return "正在搜索蓝牙";
            case SCAN_TIMEOUT:
                return "蓝牙搜索超时";
            case BT_FOUND_DEVICE:
                return "找到蓝牙设备";
            case BT_BOND_REQUEST:
                return "蓝牙请求配对";
            case BT_BOND_NONE:
                return "蓝牙配对失败";
            case BT_CONNECT_OK:
                return "蓝牙连接成功";
            case BT_CONNECT_FAILED:
                return "蓝牙连接失败";
            case OBU_SHAKEHANDS_FAILED:
                return "OBU握手失败";
            case OBU_SHAKEHANDS_OK:
                return "连接成功";
            case CONNECT_TIMEOUT:
                return "连接超时";
            case CONNECT_CANCEL:
                return "连接取消";
            case DISCONNECTED:
                return "连接断开";
        }
        // REQUEST_ENABLE has no case of its own, so it reaches this line and gets the same label
        // as CONNECT_IDLE.
        return "未连接";
    }
}
