/*
 * Defines the one-byte status codes reported over the recharge device link and maps each one to a
 * Chinese message for display. The codes are plain byte constants, so callers compare or switch on
 * them directly. GetErrInfo is the single lookup from code to text.
 */
package com.android.recharge;

public class StatusList {

	public static final int PACKET_MAXLEN					= 512;
	
	public static final byte STATUS_OK                  	= 0;   //操作成功
	public static final byte STATUS_FAIL                	= 1;   //操作失败
	public static final byte STATUS_TIMEOUT             	= 2;   //操作超时
	public static final byte STATUS_SAFEERR             	= 3;   //安全条件不满足
	public static final byte STATUS_CMDERR              	= 4;   //命令错误
	public static final byte STATUS_CMDLEN              	= 5;   //请求包长度错误
	public static final byte STATUS_RECVERR             	= 6;   //数据接收错误
	public static final byte STATUS_BAKLEN              	= 7;   //回应包长度错误
	public static final byte STATUS_NOTAGE              	= 8;   //未找到目标
	public static final byte STATUS_WROTAGE             	= 9;   //目标错误
	public static final byte STATUS_INPLACE             	= 0x40;   //卡片未到位

	public static final byte STATUS_CHECKSUM            	= 0x10;  //包校验错误
	public static final byte STATUS_CONNECT             	= 0x11;   //设备未连接
	public static final byte STATUS_NOREQ               	= 0x12;   //未收到OBU请求包
	public static final byte STATUS_DES                 	= 0x13;  //DES计算错误
	public static final byte STATUS_MAC                 	= 0x14;  //MAC错误
	public static final byte STATUS_COSERR              	= 0x15;  //COS指令返回状态错误
	/**
	 * 0x80 does not fit in a signed byte, so the cast stores -128; a received status byte with
	 * only its top bit set matches this constant.
	 */
	public static final byte STATUS_LOWPWR              	= (byte)0x80;   //电量低
	
    /**
     * Every branch, default included, overwrites the empty start value, so the result is never
     * empty. A code outside the listed constants, such as 0x16, gets the generic other-error text,
     * while (byte)0x80 gets the low-power text.
     */
    public static String GetErrInfo(byte err_code)
    {
    	String s_err = "";
    	switch(err_code)
    	{
    	case STATUS_OK:
    		s_err = "操作成功";
    		break;
    	case STATUS_FAIL:
    		s_err = "操作失败";
    		break;
    	case STATUS_TIMEOUT:
    		s_err = "操作超时";
    		break;
    	case STATUS_SAFEERR:
    		s_err = "安全条件不满足";
    		break;
    	case STATUS_CMDERR:
    		s_err = "命令错误";
    		break;
    	case STATUS_CMDLEN:
    		s_err = "请求包长度错误";
    		break;
    	case STATUS_RECVERR:
    		s_err = "数据接收错误";
    		break;
    	case STATUS_BAKLEN:
    		s_err = "回应包长度错误";
    		break;
    	case STATUS_NOTAGE:
    		s_err = "未找到目标";
    		break;
    	case STATUS_WROTAGE:
    		s_err = "目标错误";
    		break;
    	case STATUS_CHECKSUM:
    		s_err = "包校验错误";
    		break;
    	case STATUS_CONNECT:
    		s_err = "设备未连接";
    		break;
    	case STATUS_NOREQ:
    		s_err = "未收到OBU请求包";
    		break;
    	case STATUS_DES:
    		s_err = "DES计算错误";
    		break;
    	case STATUS_MAC:
    		s_err = "MAC错误";
    		break;
    	case STATUS_COSERR:
    		s_err = "COS指令返回状态错误";
    		break;
    	case STATUS_LOWPWR:
    		s_err = "电量低";
    		break;
    	case STATUS_INPLACE:
    		s_err = "卡片未到位";
    		break;
    	default:
    		s_err= "其他错误";
    		break;
    	}
    	return s_err;
    }
}
