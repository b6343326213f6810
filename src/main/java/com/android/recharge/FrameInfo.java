/*
 * Holds one protocol frame: its sequence number, command, status and a 512-byte data buffer with
 * its length fields.
 */
package com.android.recharge;

public class FrameInfo
{
	public int   Seq;
	public int   CmdCode;
	public int   Status;
	public byte[]   Data;
	public int  Length;
	public int  MaxLen;

	public FrameInfo()
	{
		Data = new byte[512];
	}
}
