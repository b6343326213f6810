/*
 * Frames, sends and receives a command/response protocol over Bluetooth streams, file streams, a
 * PL2303 serial driver or BLE GATT. Each DoCommand overload splits the FrameInfo payload into
 * checksummed frames with buildCmdFrame, writes them, then waits in RecvAck. Whatever the
 * transport, RecvAck reads only from the shared ring buffer, which ringWrite fills from another
 * thread. readOneFrame pulls single frames from that buffer, readFrame joins multi-part replies
 * into mRecvAckData, and getRecvData copies the result back into the caller's FrameInfo.
 */
package com.android.recharge;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import tw.com.prolific.driver.pl2303.PL2303Driver;

public class Protocol {
	/**
	 * Largest frame accepted or assembled, header and checksum included; it also sizes the receive
	 * buffers.
	 */
	private static int mMaxFrameLen = 512;
	/**
	 * Last command sequence number issued; buildCmdFrame advances it once per message and wraps
	 * from 15 back to 0.
	 */
	private static byte mFrameSeq = 0;
	/**
	 * Address byte that starts every outgoing frame; readOneFrame searches for it to find the
	 * start of an incoming frame.
	 */
	private static byte mLocalAddr = 0x33;
	/**
	 * Reassembled reply: the first part's five header bytes and its data, followed by the data of
	 * each later part.
	 */
	private static byte[] mRecvAckData = new byte[mMaxFrameLen];
	private static int mRecvAckLen;
	private static int mRecvAckPointer;
	/**
	 * Set once the part with remaining-count 0 is stored; getRecvData consumes it and clears it.
	 */
	private static boolean mRecvAckFlag = false;
	/**
	 * Set to 1 when readOneFrame finds no complete frame and to 0 when it returns one; a timeout
	 * sets a StatusList code.
	 */
	private static int mRecvStatus = 0;
	/**
	 * Time of the last received frame; readFrame and RecvAck both measure their 3000 ms timeouts
	 * from it.
	 */
	private static long gTimeStart = 0;

	/**
	 * Bitwise reflected CRC-16 with polynomial 0x8408, starting from all ones.
	 */
	private static short GetCRC(byte[] pBuf, int nBytes) {
		short tempCRC = -1;
		int i, j;
		for (i = 0; i < nBytes; i++) {
			tempCRC = (short) (pBuf[i] ^ tempCRC);
			for (j = 0; j < 8; j++) {
				if ((tempCRC & 0x0001) != 0)
					tempCRC = (short) ((tempCRC >> 1) ^ 0x8408);
				else
					tempCRC = (short) (tempCRC >> 1);
			}
		}
		return tempCRC;
	}

	/**
	 * XOR of the first len bytes. Each frame's last byte is this value taken over every byte
	 * before it; for example, 0x33 and 0x81 give 0xB2.
	 */
	private static byte GetBcc(byte[] data, int len) {
		int i;
		byte uCRC = 0;

		for (i = 0; i < len; i++) {
			uCRC = (byte) (uCRC ^ data[i]);
		}

		return uCRC;
	}

	/**
	 * Adds the bytes as unsigned values into 16 bits, then inverts every bit.
	 */
	@SuppressWarnings("unused")
	private static short GetCheckSum(byte[] data, int len) {
		int i;
		short checkSum = 0;

		for (i = 0; i < len; i++) {
			checkSum += (short) (data[i] & 0xFF);
		}

		checkSum = (short) (~checkSum);

		return checkSum;
	}

	/**
	 * The serial reader thread writes to this buffer and the protocol code reads from it; every
	 * access goes through the synchronized ring methods below.
	 */
	private static RingBuf ring = new RingBuf();

	public static synchronized void ringInit() {
		ring.writePointer = 0;
		ring.readPointer = 0;
		ring.size = 0;
	}

	public static synchronized void ringWrite(byte[] data, int start, int len) {
		if ((data == null) || (len == 0))
			return;

		// Wraps when the write reaches the end of the array. With max 1024, writePointer 1000 and
		// len 50, 24 bytes go to the end, 26 go to the front, and writePointer becomes 26. An
		// exact fit also takes this path and leaves writePointer at 0.
		if (ring.writePointer + len >= ring.max) {
			int temp = ring.max - ring.writePointer;
			System.arraycopy(data, start, ring.data, ring.writePointer, temp);
			System.arraycopy(data, start + temp, ring.data, 0, len - temp);
			ring.writePointer = len - temp;
		} else {
			System.arraycopy(data, start, ring.data, ring.writePointer, len);
			ring.writePointer += len;
		}
		ring.size += len;
		if (ring.size > ring.max) {
			ring.size = ring.max;
		}
	}

	private static synchronized int ringSize() {
		return ring.size;
	}

	/**
	 * Copies up to len bytes from the read position and returns how many it copied. When
	 * bChangePointer is false it only peeks, which lets readOneFrame inspect a header before
	 * consuming it.
	 */
	private static synchronized int ringRead(byte[] data, int start, int len,
			boolean bChangePointer) {
		if ((data == null) || (len == 0))
			return 0;

		// A request larger than the stored count returns only what is stored, which may be 0.
		if (len > ring.size) {
			len = ring.size;
		}

		if (ring.readPointer + len >= ring.max) {
			int temp1 = ring.max - ring.readPointer;
			System.arraycopy(ring.data, ring.readPointer, data, start, temp1);
			System.arraycopy(ring.data, 0, data, start + temp1, len - temp1);
			if (bChangePointer) {
				ring.readPointer = len - temp1;
			}
		} else {
			System.arraycopy(ring.data, ring.readPointer, data, start, len);
			if (bChangePointer) {
				ring.readPointer += len;
			}
		}

		if (bChangePointer) {
			ring.size -= len;
		}
		return len;
	}

	/**
	 * Discards up to len bytes without copying them, using the same wrap rule as ringRead.
	 */
	private static synchronized int ringReadPoint(int len) {
		if (len == 0)
			return 0;
		if (len > ring.size)
			len = ring.size;

		if (ring.readPointer + len >= ring.max) {
			int temp1 = ring.max - ring.readPointer;
			ring.readPointer = len - temp1;
		} else {
			ring.readPointer += len;
		}
		ring.size -= len;
		return len;
	}

	/**
	 * Collects one complete reply and returns 0 once the part with remaining-count 0 arrives. If
	 * nothing is buffered before the first part, it returns mRecvStatus (1) at once. After a first
	 * part it keeps polling and returns STATUS_TIMEOUT if 3000 ms pass without a new frame. A
	 * later part with no first part, or one out of order, gives STATUS_RECVERR; overflowing 512
	 * bytes gives STATUS_BAKLEN.
	 */
	public static int readFrame() {
		byte[] recv;
		boolean bNeedFirst = true;
		int seqNum = 0;
		boolean bEnd;
		long time2;
		int timeMstoWaitFrame = 200;
		
		while (true) {
			recv = readOneFrame();
			if (recv == null) {
				if(!bNeedFirst) {
					//timeout check
					 time2 = System.currentTimeMillis(); 
					 if((time2 - gTimeStart) > 3000) {
						System.out.println("ReadoneFrame timeout");
						mRecvStatus = StatusList.STATUS_TIMEOUT;
						return mRecvStatus;
					} else {
						System.out.println("readFrame: delay" + timeMstoWaitFrame + "ms");
						MyUtil.delayms(timeMstoWaitFrame);
					}
				} else {
					System.out.println("readFrame: no data");
					return mRecvStatus;
				}
			} else {
				gTimeStart = System.currentTimeMillis();

				// The low seven bits of byte 3 count the parts still to come; 0 marks the last
				// part.
				bEnd = (recv[3] & 0x7F) == 0 ? true : false;

				if ((recv[1] & 0x80) != 0) {//first frame of parted data
					bNeedFirst = false;
					seqNum = recv[3] & 0x7F;
					// The whole first frame except its checksum is kept. For example, byte 4 of
					// 0x10 with bit 7 of byte 3 set gives 16 + 256 + 5 = 277 bytes.
					int len = (recv[4] & 0xFF) + 5;
					if ((recv[3] & 0x80) != 0)
						len += 256;
					mRecvAckPointer = 0;
					System.arraycopy(recv, 0, mRecvAckData, mRecvAckPointer,
							len);
					mRecvAckLen = len;
					mRecvAckPointer += mRecvAckLen;
					if (seqNum == 0) {
						mRecvAckFlag = true;
					}
				} else {
					if(bNeedFirst) {
						return StatusList.STATUS_RECVERR;
					} else {
						int seqFrame = recv[3] & 0x7F;
						// Each later part must count down by exactly one, such as 2 after 3;
						// anything else drops the partial reply.
						if (seqFrame != seqNum - 1) {
							mRecvAckLen =0;
							mRecvAckPointer = 0;						
							return StatusList.STATUS_RECVERR;
						}
						
						seqNum = recv[3] & 0x7F;
						int lenTemp = (recv[4] & 0xFF);
						if ((recv[3] & 0x80) != 0)
							lenTemp += 256;
						if(mRecvAckLen + lenTemp > mMaxFrameLen) {
							mRecvAckLen =0;
							mRecvAckPointer = 0;
							return StatusList.STATUS_BAKLEN;
						}
						// For later parts, only the data after the five-byte header is appended.
						System.arraycopy(recv, 5, mRecvAckData, mRecvAckPointer,
								lenTemp);
						mRecvAckLen += lenTemp;
						mRecvAckPointer += lenTemp;
						if (seqNum == 0) {
							mRecvAckFlag = true;
						}
					}
				}

				if (bEnd) {
					break;
				}
				timeMstoWaitFrame = 50;
				MyUtil.delayms(timeMstoWaitFrame);
			}
		}

		System.out.println("readFrame successful\r\n");
		
		return 0;
	}

	/**
	 * Scans the ring for the next valid frame and returns it at the start of a 512-byte array. It
	 * returns null with mRecvStatus 1 when no complete frame is buffered yet. Bytes before an
	 * address byte are dropped one at a time, and an incomplete frame stays in the ring for the
	 * next call.
	 */
	public static byte[] readOneFrame() {
		byte[] recv = new byte[mMaxFrameLen];
		int len = 0;

		while (ringRead(recv, 0, 1, false) > 0) {
			if (recv[0] != mLocalAddr) {
				ringReadPoint(1);
			} else {
				if (ringSize() < 6) {
					mRecvStatus = 1;
					return null;
				} else {
					ringRead(recv, 0, 6, false);
					len = recv[4] & 0xFF;
					if ((recv[3] & 0x80) != 0)
						len += 256;
					// A length that cannot fit means this address byte was not a real frame start,
					// so only that byte is dropped and the scan resyncs on the next one.
					if ((len + 6) > mMaxFrameLen) {
						ringReadPoint(1);
						continue;
					}
					if (ringSize() < (len + 6)) {
						mRecvStatus = 1;
						return null;
					} else {
						// The frame is consumed before its checksum is checked, so a corrupt frame
						// is discarded and scanning continues after it.
						ringRead(recv, 0, len + 6, true);
						byte checkSumCalc = GetBcc(recv, len + 5);
						byte checkSumReceive = recv[len + 5];
						if (checkSumCalc != checkSumReceive) {
							System.out.println("receive frame checksum err:(" + checkSumCalc + "," + checkSumReceive + ")");
							continue;
						}
						MyUtil.writeLog("receive frame:" + MyUtil.binToHex(recv, 0, len + 6));
						mRecvStatus = 0;
						return recv;
					}
				}
			}
		}
		mRecvStatus = 1;
		return null;
	}

	/**
	 * Builds part frameSeq of a reply, or returns null once every part is built, which ends the
	 * send loops. The part count is Length / MaxLen rounded up, and at least one, so an empty
	 * payload still yields a six-byte frame. For example, Length 300 and MaxLen 128 give parts of
	 * 128, 128 and 44 bytes with remaining-counts 2, 1 and 0.
	 */
	private static byte[] buildAckFrame(FrameInfo info, int frameSeq) throws IOException {

		int dataOffset = frameSeq * info.MaxLen;
		int dataLen = info.Length / info.MaxLen;
		if (info.Length % info.MaxLen != 0)
			dataLen++;
		if (dataLen == 0)
			dataLen++;

		if (frameSeq >= dataLen) {
			return null;
		}
		int subFrame = dataLen - frameSeq - 1;
		dataLen = subFrame == 0 ? info.Length - info.MaxLen * frameSeq
				: info.MaxLen;

		byte[] sendData = new byte[dataLen + 6];
		sendData[0] = mLocalAddr;
		// Bit 7 of byte 1 marks the first part; readFrame relies on it to start reassembly.
		sendData[1] = frameSeq == 0 ? (byte) (0x80 | (info.Seq & 0x7F))
				: (byte) (info.Seq & 0x7F);
		sendData[2] = (byte) (info.Status & 0xFF);
		sendData[3] = (byte) ((subFrame) & 0x7F);
		// A length of 256 or more puts its ninth bit in bit 7 of byte 3, beside the
		// remaining-count.
		if (dataLen >= 256)
			sendData[3] |= 0x80;
		sendData[4] = (byte) (dataLen & 0xFF);
		System.arraycopy(info.Data, dataOffset, sendData, 5, dataLen);
		byte checkSum = GetBcc(sendData, sendData.length - 1);
		sendData[sendData.length - 1] = (byte) (checkSum & 0xFF);
		
		MyUtil.writeLog("send frame:" + MyUtil.binToHex(sendData, 0, sendData.length));
		
		return sendData;

	}

	/**
	 * Same layout as buildAckFrame, except byte 2 holds info.CmdCode. Building part 0 also gives
	 * info.Seq a fresh sequence number, which RecvAck later matches against the reply.
	 */
	private static byte[] buildCmdFrame(FrameInfo info, int frameSeq) throws IOException {

		int dataOffset = frameSeq * info.MaxLen;
		int dataLen = info.Length / info.MaxLen;
		if (info.Length % info.MaxLen != 0)
			dataLen++;

		if (dataLen == 0)
			dataLen++;

		if (frameSeq >= dataLen) {
			return null;
		}

		if (frameSeq == 0) {
			// Starting from 0, the numbers run 1 to 15, then 0, then 1 again.
			mFrameSeq++;
			if (mFrameSeq > 15)
				mFrameSeq = 0;
			info.Seq = mFrameSeq;
		}

		int subFrame = dataLen - frameSeq - 1;

		dataLen = subFrame == 0 ? info.Length - info.MaxLen * frameSeq
				: info.MaxLen;

		byte[] sendData = new byte[dataLen + 6];
		sendData[0] = mLocalAddr;
		sendData[1] = frameSeq == 0 ? (byte) (0x80 | (info.Seq & 0x7F))
				: (byte) (info.Seq & 0x7F);
		sendData[2] = (byte) (info.CmdCode & 0xFF);
		sendData[3] = (byte) ((subFrame) & 0x7F);
		if (dataLen >= 0x100)
			sendData[3] |= 0x80;
		sendData[4] = (byte) (dataLen & 0xFF);
		System.arraycopy(info.Data, dataOffset, sendData, 5, dataLen);
		byte checkSum = GetBcc(sendData, sendData.length - 1);
		sendData[sendData.length - 1] = (byte) (checkSum & 0xFF);
		
		MyUtil.writeLog("send frame:" + MyUtil.binToHex(sendData, 0, sendData.length));
		
		return sendData;

	}

	/**
	 * Writes and flushes each part in order; an IOException stops the remaining parts and is only
	 * printed.
	 */
	public static void SendAck(BufferedOutputStream out, FrameInfo info) {
		byte[] sendData;
		int i;

		if (out == null)
			return;
		i = 0;
		try {
			while ((sendData = buildAckFrame(info, i)) != null) {
				out.write(sendData);
				out.flush();
				i++;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void SendAck(FileOutputStream out, FrameInfo info) {
		byte[] sendData;
		int i;

		if (out == null)
			return;
		i = 0;
		try {
			while ((sendData = buildAckFrame(info, i)) != null) {
				// A frame of exactly 64 bytes is written as 63 bytes and then 1, so no single
				// write is 64 bytes long; other sizes go out in one write.
				if ((sendData.length) == 64) {
					out.write(sendData, 0, 63);
					out.write(sendData, 63, 1);
				} else {
					out.write(sendData, 0, sendData.length);
				}
				System.out.println("send frame successful");
				i++;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public static void SendAck(PL2303Driver mSerial, FrameInfo info) {
		byte[] sendData;
		int i;

		if (mSerial == null)
			return;
		// Nothing is sent when the driver is not connected.
		if (mSerial.isConnected()) {
			i = 0;
			try {
				while ((sendData = buildAckFrame(info, i)) != null) {
					mSerial.write(sendData, sendData.length);
					System.out.println("send frame successful");
					i++;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}
	
	/**
	 * Each part goes out as its own characteristic write, paced by the delay in BleSendData.
	 */
	public static void SendAck(BluetoothGatt mBtGatt, FrameInfo info) {
		
		byte[] sendData;
		int i;

		if (mBtGatt == null)
			return;
		i = 0;
		try {
			while ((sendData = buildAckFrame(info, i)) != null) {
				BleSendData(mBtGatt, sendData);
				System.out.println("send frame successful");
				i++;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}	

	public static void SendCmd(BufferedOutputStream out, FrameInfo info) {
		byte[] sendData;
		int i;

		if (out == null)
			return;
		i = 0;
		try {
			while ((sendData = buildCmdFrame(info, i)) != null) {
				out.write(sendData);
				out.flush();
				System.out.println("send frame successful");
				i++;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void SendCmd(FileOutputStream out, FrameInfo info) {
		byte[] sendData;
		int i;

		if (out == null)
			return;
		i = 0;
		try {
			while ((sendData = buildCmdFrame(info, i)) != null) {
				if ((sendData.length) == 64) {
					out.write(sendData, 0, 63);
					out.write(sendData, 63, 1);
				} else {
					out.write(sendData, 0, sendData.length);
				}
				System.out.println("send frame successful");
				i++;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public static void SendCmd(PL2303Driver mSerial, FrameInfo info) {

		byte[] sendData;
		int i;
		
		if (mSerial == null)
			return;
		if (mSerial.isConnected()) {
			i = 0;
			
			try {
				while ((sendData = buildCmdFrame(info, i)) != null) {
					mSerial.write(sendData, sendData.length);
					System.out.println("send frame successful");
					i++;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		return;
	}
	
	/**
	 * Writes one buffer to the write characteristic of a fixed GATT service and returns whether
	 * the write was started. A null or empty buffer, or a null Gatt, returns false without
	 * waiting.
	 */
	public static boolean BleSendData(BluetoothGatt mBluetoothGatt, final byte[] buffer){
		boolean bSuccess = false;
	    if (buffer == null || buffer.length == 0)
	        return bSuccess;

	    if (mBluetoothGatt != null) {
	        String kServiceUUID = "0000FF12-0000-1000-8000-00805F9B34FB";
	        String kUUIDWriteCommand = "0000FF01-0000-1000-8000-00805F9B34FB";

	        UUID kUUIDDeviceCommand = UUID.fromString(kServiceUUID);
	        UUID kUUIDWriteCommandService = UUID.fromString(kUUIDWriteCommand);

	        BluetoothGattService btGattService = mBluetoothGatt.getService(kUUIDDeviceCommand);
	        BluetoothGattCharacteristic btWriteGattChar = btGattService.getCharacteristic(kUUIDWriteCommandService);
	        btWriteGattChar.setValue(buffer);
	        bSuccess = mBluetoothGatt.writeCharacteristic(btWriteGattChar);
	        
	        // wait at least 30 ms so the peripheral can take the frame
	        int timeMsToSleep = ObuApi.getFrameMaxTimeOut();
	        if(timeMsToSleep < 30 ) timeMsToSleep = 30;
	        MyUtil.delayms(timeMsToSleep);
	        
	        return bSuccess;
	    }
	    return bSuccess;
	}	
	
	public static void SendCmd(BluetoothGatt mBtGatt, FrameInfo info) {

		byte[] sendData;
		int i;

		if (mBtGatt == null)
			return;
		i = 0;
		try {
			while ((sendData = buildCmdFrame(info, i)) != null) {
				BleSendData(mBtGatt, sendData);
				System.out.println("send frame successful");
				i++;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}	

	/**
	 * Copies the reassembled reply into info: Seq from the low seven bits of byte 1, Status from
	 * byte 2, and everything after the five-byte header as Data. Returns false and leaves info
	 * untouched until readFrame has flagged a finished reply.
	 */
	private static boolean getRecvData(FrameInfo info) {
		if (mRecvAckFlag) {
			MyUtil.writeLog("total receive frame:" + MyUtil.binToHex(mRecvAckData, 0, mRecvAckLen));
			
			info.Seq = mRecvAckData[1] & 0x7F;
			info.Status = mRecvAckData[2];
			info.Length = (mRecvAckLen - 5);
			System.arraycopy(mRecvAckData, 5, info.Data, 0, info.Length);
			mRecvAckFlag = false;
			return true;

		}
		return false;
	}

	/**
	 * Waits for a reply whose sequence number matches the one sent in info.Seq and returns 0 on a
	 * match. Replies with another number are dropped and polling continues every 100 ms. It
	 * returns STATUS_TIMEOUT once 3000 ms pass since the last received frame.
	 */
	private static int RecvAck(FrameInfo info) {
		int temp_seq = info.Seq & 0x7F;

		long time1,time2;

        time1 = gTimeStart = System.currentTimeMillis();

        while(true) {
			int readResult = readFrame();
			if( readResult ==0 )
			{ 
			    boolean success = getRecvData(info);
			    if ( success && temp_seq == info.Seq )
			    {
		            time2 = System.currentTimeMillis();
		            // Prints the milliseconds spent waiting.
		            System.out.println("\u63a5\u6536\u82b1\u8d39\u65f6\u95f4\uff1a" + (time2-time1));
			        return 0;
			    }
			}

			MyUtil.delayms(100);

	        time2 = System.currentTimeMillis();
		    
		    if( (time2 - gTimeStart) > 3000 ) {
		        System.out.println("\u63a5\u6536Timeout,\u82b1\u8d39\u65f6\u95f4\uff1a" + (time2 - gTimeStart));
		        mRecvStatus = StatusList.STATUS_TIMEOUT;
		        return mRecvStatus;
		    }
		}

	}

	/**
	 * Sends the command and blocks for the reply; a null stream returns STATUS_CONNECT without
	 * sending.
	 */
	public static int DoCommand(BufferedOutputStream out, FrameInfo info) {
		if (out == null)
			return StatusList.STATUS_CONNECT;

		System.out.println("Bluetooth OBU doCommand");
		SendCmd(out, info);
		return RecvAck(info);
	}

	public static int DoCommand(FileOutputStream out, FrameInfo info) {
		if (out == null)
			return StatusList.STATUS_CONNECT;

		System.out.println("USB OBU doCommand");
		SendCmd(out, info);
		return RecvAck(info);
	}

	public static int DoCommand(PL2303Driver mSerial, FrameInfo info) {

		// A disconnected driver is refused here; SendCmd alone would send nothing and still go on
		// to wait.
		if( (mSerial == null) || (!mSerial.isConnected())) {
			return StatusList.STATUS_CONNECT;
		}
		System.out.println("USB Reader doCommand");
		SendCmd(mSerial, info);
		return RecvAck(info);
	}	
	
	public static int DoCommand(BluetoothGatt mBtGatt, FrameInfo info) {
		if (mBtGatt == null)
			return StatusList.STATUS_CONNECT;
		System.out.println("BLE4.0 OBU doCommand");
		SendCmd(mBtGatt, info);
		return RecvAck(info);
	}	
}
