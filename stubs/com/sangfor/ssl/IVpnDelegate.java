// Stand-in for com.sangfor.ssl.IVpnDelegate of the Sangfor SSL VPN SDK, which cannot be had.
// It declares only the callbacks SvpnTunnelService implements.
package com.sangfor.ssl;

public interface IVpnDelegate {
	void vpnCallback(int result, int authType);

	void reloginCallback(int result, int authType);

	void vpnRndCodeCallback(byte[] rndCode);
}
