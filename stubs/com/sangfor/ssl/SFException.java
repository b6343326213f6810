// Stand-in for com.sangfor.ssl.SFException of the Sangfor SSL VPN SDK, which cannot be had.
package com.sangfor.ssl;

public class SFException extends Exception {
	public SFException(String msg) {
		super(msg);
	}
}
