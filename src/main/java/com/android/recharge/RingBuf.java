/*
 * Holds a 1024-byte circular buffer whose pointers and count Protocol updates directly.
 */
package com.android.recharge;

import java.util.concurrent.Semaphore;

public class RingBuf {
	public int max = 1024;

	public byte[] data = new byte[max];
	public Semaphore mutex = new Semaphore(1);
	public int size = 0;

	public int writePointer = 0;
	public int readPointer = 0;

	public RingBuf() {
	}

}
