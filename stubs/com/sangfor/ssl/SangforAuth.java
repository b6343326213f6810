// Stand-in for com.sangfor.ssl.SangforAuth of the Sangfor SSL VPN SDK, which cannot be had.
// No tunnel is opened: init always succeeds, login when the certificate file set for it exists
// (as a real login needs it), and the results are reported to the
// delegate synchronously, on the calling thread, before the call returns. That order keeps
// SvpnLogout's CLOSED broadcast ahead of its unregisterReceiver.
package com.sangfor.ssl;

import android.content.Context;

public class SangforAuth {
	private static SangforAuth instance = null;

	private IVpnDelegate mDelegate = null;
	/**
	 * The last result code reported: 0 none yet, 1 init ok, 2 auth ok, 3 logged out.
	 */
	private int mStatus = 0;
	/**
	 * The certificate file set by setLoginParam("CertAuth.Certs.P12File", ...), which login needs.
	 */
	private String mP12File = null;

	public static synchronized SangforAuth getInstance() {
		if (instance == null) {
			instance = new SangforAuth();
		}
		return instance;
	}

	public void init(Context context, IVpnDelegate delegate, int mode) throws SFException {
		mDelegate = delegate;
	}

	public void setLoginParam(String key, String value) {
		if (key.equals("CertAuth.Certs.P12File")) {
			mP12File = value;
		}
	}

	/**
	 * Reports init success (1, 0).
	 */
	public boolean vpnInit(long host, int port) {
		report(1, 0);
		return true;
	}

	public String vpnGeterr() {
		return "";
	}

	/**
	 * Reports auth success (2, 17), with getModuleUsed() 1, if the certificate file exists;
	 * otherwise auth failure (-1). The certificate's content and password are not checked.
	 */
	public void vpnLogin(int authType) {
		if (mP12File == null || !new java.io.File(mP12File).isFile()) {
			report(-1, authType);
			return;
		}
		report(2, 17);
	}

	/**
	 * Reports logout (3) and returns true if logged in; otherwise returns false.
	 */
	public boolean vpnLogout() {
		if (mStatus != 2) {
			return false;
		}
		report(3, 0);
		return true;
	}

	public int vpnQueryStatus() {
		return mStatus;
	}

	public int getModuleUsed() {
		return 1;
	}

	private void report(int result, int authType) {
		mStatus = result;
		if (mDelegate != null) {
			mDelegate.vpnCallback(result, authType);
		}
	}
}
