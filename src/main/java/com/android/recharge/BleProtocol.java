/*
 * Splits request messages into BLE frames written to a GATT characteristic, and rebuilds reply
 * messages from bytes placed in a ring buffer. Each do* method builds a command that starts with a
 * code byte and sends it through buildBleFrame and bleSendData. It then blocks in recvFrame, which
 * calls recvBleFrame to pull bytes from the ring until it has a full message or times out.
 * Incoming bytes must be pushed in from outside through ringWrite, and setHandle must supply the
 * BluetoothGatt before any send. All state is static, so every caller shares one connection and
 * one ring buffer.
 */
package com.android.recharge;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

@SuppressLint("NewApi")
public class BleProtocol
{
	/**
	 * Set through setHandle; while it is null, bleSendData returns false and no frame goes out.
	 */
	static BluetoothGatt mBluetoothGatt = null;
	
    //密钥信息
    static String sAppMacId = "02000001";
    static String sKeyPublic      = "YOUR_KEY_PUBLIC";
    static String sKeyPrivate00   = "YOUR_KEY_PRIVATE_00";
    static String sKeyPrivate01   = "YOUR_KEY_PRIVATE_01";
    static String sKeyPrivate02   = "YOUR_KEY_PRIVATE_02";
    static String sKeyPrivate03   = "YOUR_KEY_PRIVATE_03";
    
	/**
	 * A frame is a header byte, a sequence byte and at most 15 payload bytes, because the payload
	 * length sits in a 4-bit field.
	 */
	private static int maxFrameLen = 15+2;     //最大帧长:17字节
	/**
	 * The 4-bit packet count caps a message at 15 frames of 15 bytes, and buildBleFrame refuses
	 * anything longer. Every do* method allocates its buffer at this size and uses it for both the
	 * request and the reply.
	 */
	private static int maxDataLen  = 15*15;    //最大数据包大小:15*15=225字节
	private static byte[] apdu = null;
	
	public static void setHandle(BluetoothGatt mBtGatt)
	{
		mBluetoothGatt = mBtGatt;
	}
	
	//电子锁协议实现
	//-------------------------------------------------------------------------------------------------	
	private static RingBuf ring = new RingBuf();
	
	/**
	 * 写入ring缓冲区
	 * @param data
	 * @param start
	 * @param len
	 */
	public static synchronized void ringWrite(byte[] data, int start, int len)
	{
		// Shares the class lock with ringRead and ringSize, so the thread that delivers bytes and
		// the thread that reads them update pointers and size under one monitor.
		if(data==null || len==0){
			return;
		}
		
		System.out.print("receive data:");
		for(int i=0; i<len; i++){
			String temp = String.format("%02x", data[i]);
			System.out.print(temp+" ");
		}
		
		int index = ring.writePointer+len;		
		// Wraparound case: with 6 slots left before the end and len 10, 6 bytes fill the tail, 4
		// go to the start, and writePointer becomes 4.
		if(index>=ring.max){
			int temp = ring.max - ring.writePointer;
			System.arraycopy(data, start, ring.data, ring.writePointer, temp);
			System.arraycopy(data, start+temp, ring.data, 0, len-temp);
			ring.writePointer = len - temp;
		}else{
			System.arraycopy(data, start, ring.data, ring.writePointer, len);
			ring.writePointer += len;
		}
		
		ring.size += len;
		// size saturates at the buffer capacity.
		if(ring.size>ring.max){
			ring.size = ring.max;
		}
	}
	
	private static synchronized int ringSize()
	{
		return ring.size;
	}

	/**
	 * 读出ring缓冲区
	 * @param data
	 * @param start
	 * @param len
	 * @return
	 */
	private static synchronized int ringRead(byte[] data, int start, int len)
	{
		if(data==null || len==0){
			return 0;
		}
		
		// A request larger than what is buffered returns only what is there, so a return of 0
		// means the ring is empty.
		if(len>ring.size){
			len = ring.size;
		}
		
		int index = ring.readPointer+len;
		// Same split copy as ringWrite when the read crosses the end of the array.
		if(index>=ring.max){
			int temp = ring.max - ring.readPointer;
			System.arraycopy(ring.data, ring.readPointer, data, start, temp);
			System.arraycopy(ring.data, 0, data, start+temp, len-temp);
			ring.readPointer = len - temp;
		}else{
			System.arraycopy(ring.data, ring.readPointer, data, start, len);
			ring.readPointer += len;
		}
		ring.size -= len;
		
		return len;
	}

	/**
	 * ring缓冲区接收处理APDU
	 * @param data
	 * @return
	 */
	public static int recvFrame(byte[] data)
	{		
		// recvBleFrame returns 0 for a malformed or out-of-order packet sequence. This loop
		// retries in that case until a positive length arrives or 3000 ms pass, and it hands back
		// -2 on timeout.
		int timeout = 3000;
		long time1 = System.currentTimeMillis();
		
		int ret = 0;
		while(true){
			//接收一帧数据
			ret = recvBleFrame(data);
			
			//如果接收完一帧数据则返回,否则继续接收,进行粘包拆包处理
			if(ret>0 || ret==-2){
				break;
			}

			long time2 = System.currentTimeMillis();
			if(time2-time1 > timeout){
				ret = -2;
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * ring缓冲区接收处理BLE帧.处理蓝牙数据包的粘包拆包
	 * @param data
	 * @return
	 */
	public static int recvBleFrame(byte[] data)
	{
		// Returns the payload length assembled into data, 0 if a packet is malformed, out of order
		// or would overflow data, and -2 on timeout. Example: 0x5F 0x21 plus 15 bytes, then 0x55
		// 0x22 plus 5 bytes, yields 20.
		boolean bExistFristFrame = false;
		byte[] frameBuf = new byte[maxFrameLen];

		int dataPointer = 0;
		int pgkindexLast = 0;
		
		int timeout = 3000;
		long time1 = System.currentTimeMillis();
		while(true){
			//收包超时判断
			long time2 = System.currentTimeMillis();
			if(time2-time1 > timeout){
				return -2;
			}

			//接收1个字节
			int ret = ringRead(frameBuf, 0, 1);
			// When the ring is empty it polls again after 30 ms until the timeout.
			if(ret<=0){
				MyUtil.delayms(30);
				continue;
			}

			//校验0字节:类型(高四位)
			if((frameBuf[0]&0xf0) != 0x50){
				// Bytes whose high nibble is not 5 are dropped one at a time, which resynchronises
				// on the next header.
				continue;
			}
			
			//0字节:长度(低四位),等待剩余字节到达
			int pgklen = frameBuf[0]&0x0f;
			while(true){
				// Waits for the sequence byte plus pgklen payload bytes so that both can be read
				// in one call.
				if(ringSize()>=pgklen+1){
					break;
				}
				
				MyUtil.delayms(10);
				
				long time3 = System.currentTimeMillis();
				if(time3-time1 > timeout){
					return -2;
				}
			}

			//接收剩余pgklen+1个字节
			ret = ringRead(frameBuf, 1, pgklen+1);
			if(ret != pgklen+1){
				return 0;
			}

			MyUtil.writeLog("recv frame:"+MyUtil.binToHex(frameBuf, 0, pgklen+2));
			
			//1字节:包总数和包序号
			int pgknum   = (frameBuf[1]>>4)&0xf;
			int pgkindex = (frameBuf[1])&0xf;
			if(pgkindex>pgknum){
				return 0;
			}
			
			// Index 1 restarts assembly, so a new first packet discards any partial message. Any
			// other packet must follow the previous one, else a packet was lost.
			if(pgkindex==1){
				bExistFristFrame = true;
				dataPointer = 0;
			}else if(pgkindex!=pgkindexLast+1){
				return 0;
			}
			pgkindexLast = pgkindex;
			
			//拷贝本帧数据
			if(dataPointer+pgklen > data.length){
				return 0;
			}
			System.arraycopy(frameBuf, 2, data, dataPointer, pgklen);
			dataPointer += pgklen;
			
			//后续帧超时设置为1000ms
			time1 = System.currentTimeMillis();
			// After the first packet, each later packet must arrive within 1000 ms of the one
			// before it.
			timeout = 1000;
			// The packet whose index reaches the total count ends the message.
			if(pgkindex>=pgknum){
				break;
			}
		}
		
		if(!bExistFristFrame){
			return 0;
		}
		
		MyUtil.writeLog("recv frame:"+MyUtil.binToHex(data, 0, dataPointer));
		System.out.println("recvBleFrame: len = " +dataPointer);
		return dataPointer;
	}
	
	private static boolean buildBleFrame(byte[] data, int len)
	{
		// Splits data into ceil(len/15) frames. Example: len 20 gives two frames, 0x5F 0x21 with
		// 15 bytes and 0x55 0x22 with 5. Len 30 gives two full frames, because a zero remainder on
		// the last frame becomes 15.
		if(len==0 || len>maxDataLen){
			return false;
		}
		
		int pgkindex = 1;
		int pgknum = len/15;
		if(len%15 != 0){
			pgknum = pgknum + 1;
		}
		
		int dataPointer = 0;
		byte[] frameBuf = null;
		while(pgkindex<=pgknum){
			int pgklen = 0;
			if(pgkindex<pgknum){
				pgklen = 15;
			}else{
				pgklen = len%15;
				if(pgklen==0 && len>0){
					pgklen = 15;
				}
			}
			
			frameBuf = new byte[pgklen+2];
			
			//0字节:类型50(高四位)+长度(低四位)
			frameBuf[0] = (byte) (0x50|pgklen);
			
			//1字节:包总数+包序号
			frameBuf[1] = (byte) ((pgknum<<4)|pgkindex);
			
			//2-(pgklen-1+2)字节:数据包
			System.arraycopy(data, dataPointer, frameBuf, 2, pgklen);
			
			dataPointer += pgklen;
			
			//每帧发送后延迟50ms,最多发送15*15=225字节
			bleSendData(frameBuf);
			
			pgkindex++;
		}
		
		return true;
	}

	private static boolean bleSendData(byte[] data)
	{
		if(data==null)
			return false;
        if(mBluetoothGatt==null)
            return false;
        
    	boolean status = false;
    	
        System.out.println("data.len="+data.length);
    	
        String kServiceUUID    = "0000FF12-0000-1000-8000-00805F9B34FB";
        String kUUIDWriteCommand   = "0000FF01-0000-1000-8000-00805F9B34FB";
        
        UUID kUUIDDeviceCommand = UUID.fromString(kServiceUUID);
        UUID writeUUID = UUID.fromString(kUUIDWriteCommand);
        // Looks up the device's service and write characteristic on every frame. The 50 ms pause
        // after each write separates consecutive frames.
        BluetoothGattService gattService = mBluetoothGatt.getService(kUUIDDeviceCommand);
        BluetoothGattCharacteristic btWriteGattChar = gattService.getCharacteristic(writeUUID);
        btWriteGattChar.setValue(data);
        status = mBluetoothGatt.writeCharacteristic(btWriteGattChar);
        
    	MyUtil.writeLog("send frame:"+MyUtil.binToHex(data, 0, data.length));
    	
        MyUtil.delayms(50);
        
        return status;
	}	
	
	/**
	 * 发送初始化帧并接收响应帧
	 * @return 出错:null  成功:响应数据,0字节替换为响应长度
	 */
	public static byte[] doObuInit()
	{
		// Request code 0xA0 expects a reply that starts with 0xB0. The reply overwrites the
		// request buffer, and its first byte is replaced by the reply length. Lengths above 127
		// turn negative as a signed byte, so readers must apply &0xff.
		int len = 0;

		byte[] data = new byte[maxDataLen];
		data[len++] = (byte) 0xa0;
		
		boolean ret = buildBleFrame(data, len);
		if(ret == false){
			data = null;
		}else{
			len = recvFrame(data);
			if(len<=0){
				data = null;
			}else if(data[0] != (byte) 0xb0){
				data = null;
			}else{
				data[0] = (byte) len;
			}
		}
		
		return data;
	}
	
	public static byte[] doMMI(byte led, byte beep, byte lcd)
	{
		// Sends code 0xA1 followed by led, beep and lcd in that order; the reply must start with
		// 0xB1.
		int len = 0;

		byte[] data = new byte[maxDataLen];
		data[len++] = (byte) 0xa1;
		data[len++] = led;
		data[len++] = beep;
		data[len++] = lcd;
		
		boolean ret = buildBleFrame(data, len);
		if(ret == false){
			data = null;
		}else{
			len = recvFrame(data);
			if(len<=0){
				data = null;
			}else if(data[0] != (byte) 0xb1){
				data = null;
			}else{
				data[0] = (byte) len;
			}
		}
		
		return data;
	}
	
	public static byte[] doIccReset()
	{
		// Besides the 0xB2 code, byte 1 of the reply must be 0x00, otherwise the result is null.
		int len = 0;

		byte[] data = new byte[maxDataLen];
		data[len++] = (byte) 0xa2;
		
		boolean ret = buildBleFrame(data, len);
		if(ret == false){
			data = null;
		}else{
			len = recvFrame(data);
			if(len<=0){
				data = null;
			}else if(data[0] != (byte) 0xb2){
				data = null;
			}else if(data[1] != (byte) 0x00){
				data = null;
			}else{
				data[0] = (byte) len;
			}
		}
		
		return data;
	}
	
	public static byte[] doIccCommand(byte apduNum, byte[] apdu)
	{
		// The message starts with code 0xA3 and the command count; the reply must carry 0xB3 and
		// status byte 0x00.
		int len = 0;

		byte[] data = new byte[maxDataLen];
		data[len++] = (byte) 0xa3;
		data[len++] = apduNum;

		// apdu holds apduNum length-prefixed commands, and each step skips its length byte (0-255)
		// plus that many bytes. Commands of 5 and 3 bytes give 6+4 = 10 bytes to copy. Commands
		// longer than a message holds are refused.
		int pointer = 0;
		for(int i=0; i<apduNum; i++){
			pointer += ((apdu[pointer]&0xff)+1);
		}
		if(len+pointer > maxDataLen){
			return null;
		}
		System.arraycopy(apdu, 0, data, len, pointer);
		len += pointer;
		
		boolean ret = buildBleFrame(data, len);
		if(ret == false){
			data = null;
		}else{
			len = recvFrame(data);
			if(len<=0){
				data = null;
			}else if(data[0] != (byte) 0xb3){
				data = null;
			}else if(data[1] != (byte) 0x00){
				data = null;
			}else{
				data[0] = (byte) len;
			}
		}
		
		return data;
	}
	
	public static byte[] doEsamCommand(byte apduNum, byte[] apdu)
	{
		int len = 0;

		byte[] data = new byte[maxDataLen];
		data[len++] = (byte) 0xa4;
		data[len++] = apduNum;

		// Walks the length-prefixed commands the same way as doIccCommand, here with request code
		// 0xA4 and reply code 0xB4.
		int pointer = 0;
		for(int i=0; i<apduNum; i++){
			pointer += ((apdu[pointer]&0xff)+1);
		}
		if(len+pointer > maxDataLen){
			return null;
		}
		System.arraycopy(apdu, 0, data, len, pointer);
		len += pointer;
		
		boolean ret = buildBleFrame(data, len);
		if(ret == false){
			data = null;
		}else{
			len = recvFrame(data);
			if(len<=0){
				data = null;
			}else if(data[0] != (byte) 0xb4){
				data = null;
			}else if(data[1] != (byte) 0x00){
				data = null;
			}else{
				data[0] = (byte) len;
			}
		}
		
		return data;
	}
	
	public static byte[] doObuCommand(byte apduNum, byte[] apdu)
	{
		int len = 0;

		byte[] data = new byte[maxDataLen];
		data[len++] = (byte) 0xa5;
		data[len++] = apduNum;

		// Same layout again, with request code 0xA5 and reply code 0xB5.
		int pointer = 0;
		for(int i=0; i<apduNum; i++){
			pointer += ((apdu[pointer]&0xff)+1);
		}
		if(len+pointer > maxDataLen){
			return null;
		}
		System.arraycopy(apdu, 0, data, len, pointer);
		len += pointer;
		
		boolean ret = buildBleFrame(data, len);
		if(ret == false){
			data = null;
		}else{
			len = recvFrame(data);
			if(len<=0){
				data = null;
			}else if(data[0] != (byte) 0xb5){
				data = null;
			}else if(data[1] != (byte) 0x00){
				data = null;
			}else{
				data[0] = (byte) len;
			}
		}
		
		return data;
	}
	
	public static String proCommand(String command)
	{
		String s = null;
		if(command!=null){
			//组装服务器发送的命令包
			byte[] bin = MyUtil.hexToBin(command);
			// Wraps the hex command as a single length-prefixed command, so doIccCommand sends it
			// with a count of 1.
			byte[] apdu = new byte[bin.length+1];
			apdu[0] = (byte) bin.length;
			System.arraycopy(bin, 0, apdu, 1, bin.length);
			
			byte apduNum = 1;

			byte[] resp = doIccCommand(apduNum, apdu);
			if(resp!=null){
				// In the reply, byte 0 holds the total length and byte 3 the length of the
				// returned data, which starts at byte 4. The bound check keeps the read within the
				// received bytes. Example: total 10 with byte 3 equal to 6 gives bytes 4 to 9 as
				// hex.
				int apdulen = resp[3]&0xff;
				System.out.println("proCommand:apdulen = "+apdulen);
				if(4+apdulen<=(resp[0]&0xff)){
					s = MyUtil.binToHex(resp, 4, apdulen);
				}
			}
		}
		
		return s;
	}
	
	public static String samCommand(String command)
	{
		String s = null;
		if(command!=null){
			//组装服务器发送的命令包
			byte[] bin = MyUtil.hexToBin(command);
			byte[] apdu = new byte[bin.length+1];
			apdu[0] = (byte) bin.length;
			System.arraycopy(bin, 0, apdu, 1, bin.length);
			
			byte apduNum = 1;

			// Same as proCommand, but routed through doEsamCommand.
			byte[] resp = doEsamCommand(apduNum, apdu);
			if(resp!=null){
				int apdulen = resp[3]&0xff;
				System.out.println("samCommand:apdulen = "+apdulen);
				if(4+apdulen<=(resp[0]&0xff)){
					s = MyUtil.binToHex(resp, 4, apdulen);
				}
			}
		}
		
		return s;
	}

	
}
