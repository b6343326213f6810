/*
 * Opens and closes a certificate-authenticated SSL VPN tunnel through SangforAuth and reports the
 * outcome as ACTION_ values passed to broadcastAction. When the base service connects it calls
 * SvpnInit, which initialises the library with this object as its IVpnDelegate. SvpnLogin then
 * registers the caller's receiver for the four actions and starts vpnInit on the fixed host and
 * port. The library answers through vpnCallback: an init success leads to doVpnLogin with the
 * stored .p12 file, and an auth success becomes OPENED_OK or OPENED_FAILED. On disconnect,
 * SvpnLogout logs out and unregisters the receiver.
 */
package etc.obu.register;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.sangfor.ssl.IVpnDelegate;
import com.sangfor.ssl.SFException;
import com.sangfor.ssl.SangforAuth;
import com.sangfor.ssl.common.VpnCommon;

import etc.obu.activity.BaseService;
import etc.obu.util.XDebug;

public class SvpnTunnelService extends BaseService implements IVpnDelegate {

	public static final String ACTION_SVPN_TUNNEL_INIT_FAILED = "etc.obu.data.ACTION_SVPN_TUNNEL_INIT_FAILED";
	public static final String ACTION_SVPN_TUNNEL_OPENED_OK = "etc.obu.data.ACTION_SVPN_TUNNEL_OPENED_OK";
	public static final String ACTION_SVPN_TUNNEL_OPENED_FAILED = "etc.obu.data.ACTION_SVPN_TUNNEL_OPENED_FAILED";
	public static final String ACTION_SVPN_TUNNEL_CLOSED = "etc.obu.data.ACTION_SVPN_TUNNEL_CLOSED";

	private static final String VPN_IP = "203.0.113.10"; // 地址：外网
	private static final int VPN_PORT = 443;
	/**
	 * Evaluated once when the class loads, so GoetcApp.getInstance() must already exist by then;
	 * the certificate is read from the app's internal files directory.
	 */
	private static final String CERT_PATH = etc.obu.activity.GoetcApp.getInstance().getLocalContext().getFilesDir() + "/"; // 证书路径

	private static final String CERT_NAME = "cert_example.p12"; // 证书名称 (the one RegisterCertifyActiviy saves)
	private static final String mCertFileName = CERT_PATH + CERT_NAME;
	private static final String CERT_PASSWD = "CERT_PASSWORD_PLACEHOLDER"; // 证书密码

	/**
	 * Set only by SvpnInit; while it is false, SvpnLogin and SvpnLogout only log an error and
	 * return false.
	 */
	private boolean mInited = false;

	/**
	 * Kept from SvpnLogin so that SvpnLogout unregisters the same receiver from the same
	 * LocalBroadcastManager.
	 */
	private Context mReceiverContext = null;
	private BroadcastReceiver mReceiver = null;

	// -----------------------------------------------------------------------------------------------------------------
	@Override
	public void onCreate() {
		super.onCreate();
		TAG = SvpnTunnelService.class.getSimpleName();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return super.onBind(intent);
	}

	@Override
	protected Class<?> intentClass() {
		return SvpnTunnelService.class;
	}

	// -----------------------------------------------------------------------------------------------------------------
	public static String getVpnIp() {
		return VPN_IP;
	}

	public boolean /* init */SvpnInit() {
		try {
			SangforAuth sfAuth = SangforAuth.getInstance();
			// Registers this service as the delegate that receives vpnCallback results; the
			// connect timeout login parameter is set to 25.
			sfAuth.init(baseContext(), this, 1); // 安全模式
			sfAuth.setLoginParam("Auth.Connect.timeout",
					String.valueOf(25)); // 登录超时时长
			mInited = true;
		} catch (SFException e) {
			e.printStackTrace();
			mInited = false;
		}
		return mInited;
	}

	public boolean /* login */SvpnLogin(Context receiverContext,
			BroadcastReceiver receiver) {
		boolean result = false;
		if (!mInited) {
			logErr("SvpnLogin fail, not inited");
		} else {
			try {
				mReceiverContext = receiverContext;
				mReceiver = receiver;
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(ACTION_SVPN_TUNNEL_INIT_FAILED);
				intentFilter.addAction(ACTION_SVPN_TUNNEL_OPENED_OK);
				intentFilter.addAction(ACTION_SVPN_TUNNEL_OPENED_FAILED);
				intentFilter.addAction(ACTION_SVPN_TUNNEL_CLOSED);
				LocalBroadcastManager.getInstance(mReceiverContext)
						.registerReceiver(mReceiver, intentFilter);
				// Starts only the first step. True means vpnInit was accepted; the tunnel outcome
				// arrives later through vpnCallback.
				result = initSslVpn();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public boolean /* logout */SvpnLogout() {
		boolean result = false;
		if (!mInited) {
			logErr("SvpnLogout fail, not inited");
		} else {
			try {
				// If vpnLogout throws, the receiver stays registered and false is returned.
				result = SangforAuth.getInstance().vpnLogout();
				LocalBroadcastManager.getInstance(mReceiverContext)
						.unregisterReceiver(mReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	// -----------------------------------------------------------------------------------------------------------------
	private void onFailed(String msg) {
		// msg is not forwarded, so every failure case produces the same OPENED_FAILED action.
		broadcastAction(ACTION_SVPN_TUNNEL_OPENED_FAILED);
	}

	private void onLogout() {
		broadcastAction(ACTION_SVPN_TUNNEL_CLOSED);
	}

	private void onLogin() {
		broadcastAction(ACTION_SVPN_TUNNEL_OPENED_OK);
	}

	// -----------------------------------------------------------------------------------------------------------------
	private boolean initSslVpn() {
		SangforAuth sfAuth = SangforAuth.getInstance();
		// 服务器地址以长整型 IP 传入
		long host = VpnCommon.ipToLong(VPN_IP);
		int port = VPN_PORT;

		boolean result;
		if (!(sfAuth.vpnInit(host, port))) {
			Log.d(TAG, "vpn init fail, errno is " + sfAuth.vpnGeterr());
			result = false;
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Only auth type 0 is handled: it sets the certificate password and .p12 path as login
	 * parameters and then calls vpnLogin. Other values are only logged.
	 */
	private void doVpnLogin(int authType) { // 开始登录ＶＰＮ
		Log.d(TAG, "doVpnLogin authType " + authType);
		SangforAuth sfAuth = SangforAuth.getInstance();
		switch (authType) {
		case 0: {
			sfAuth.setLoginParam("CertAuth.Certs.PassWord", CERT_PASSWD);
			sfAuth.setLoginParam("CertAuth.Certs.P12File", mCertFileName);
			sfAuth.vpnLogin(0); // 载入证书即登录ＶＰＮ
			break;
		}
		default: {
			Log.w(TAG, "default authType " + authType);
		}
		}
	}

	// -----------------------------------------------------------------------------------------------------------------
	// implements : IVpnDelegate
	// VPN 初始化与认证结果回调
	@Override
	public void vpnCallback(int vpnResult, int authType) {
		SangforAuth sfAuth = SangforAuth.getInstance();
		// Results 1 and 2 drive the login sequence and 3 maps to the CLOSED action. 12 and 13 are
		// only logged, and every other listed or unknown value ends in OPENED_FAILED.
		switch (vpnResult) {
		case 5:
			onFailed("RESULT_VPN_L3VPN_SUCCESS, not easyapp");
			break;
		case -3:
			onFailed("RESULT_VPN_L3VPN_FAIL, error is " + sfAuth.vpnGeterr());
			break;
		case 4:
			onFailed("RESULT_VPN_AUTH_CANCEL");
			break;
		case 3: // 下线
			displayToast("RESULT_VPN_AUTH_LOGOUT");
			onLogout();
			break;
		case -1:
			onFailed("RESULT_VPN_AUTH_FAIL, error is " + sfAuth.vpnGeterr());
			break;
		case 1: { // 初始化成功
			displayToast("RESULT_VPN_INIT_SUCCESS, current vpn status is "
					+ sfAuth.vpnQueryStatus());
			doVpnLogin(0);
			break;
		}
		case -2:
			onFailed("RESULT_VPN_INIT_FAIL, error is " + sfAuth.vpnGeterr());
			break;
		case 2: { // 认证成功
			// 如果是单独的byod/easyapp认证成功，auth_type返回AUTH_TYPE_EASYAPP；
			// 如果是byod/easyapp认证成功，但需要二次认证，auth_type返回二次认证的类型（如localpwd等）
			if (authType == 17) {
				displayToast("welcom to sangfor sslvpn!"); // 输出欢迎信息
				if (SangforAuth.getInstance().getModuleUsed() == 1) {
					onLogin();
				} else {
					onFailed("module is not auth_module_easyapp");
				}
			} else {
				onFailed(
						"auth success, and need next auth, next auth type is "
								+ authType);
			}

			break;
		}
		case 12:
			displayToast("online");
			break;
		case 13:
			displayToast("offline");
			break;
		default:
			onFailed("default result, vpn result is " + vpnResult);
		}
	}

	/**
	 * Writes only to the debug log; nothing appears on screen.
	 */
	private void displayToast(String s) {
		XDebug.log_i(TAG, s);
	}

	@Override
	public void reloginCallback(int result, int authType) {
	}

	@Override
	public void vpnRndCodeCallback(byte[] rndCode) {
	}

	// -----------------------------------------------------------------------------------------------------------------
	@Override
	protected void extraOnConnected() {
		super.extraOnConnected();
		// Only initialises after the base connection; SvpnLogin must still be called to open the
		// tunnel.
		SvpnInit();
	}

	@Override
	protected void extraOnDisonnected() {
		SvpnLogout();
		super.extraOnDisonnected();
	}

	@Override
	protected void extraOpen() {
		super.extraOpen();
	}

	@Override
	protected void extraClose() {
		super.extraClose();
	}

}
