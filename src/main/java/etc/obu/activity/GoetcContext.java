/*
 * Owns the app's device-side resources: the database, phone helper, BLE service, external device,
 * SPI service and, in SVPN mode, the tunnel service. initialize builds them in dependency order,
 * and release closes the services it opened and the external device. Each getter logs an error
 * when its member is null but still returns it. Because one outer try wraps initialize, a failure
 * partway leaves the later members null.
 */
package etc.obu.activity;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.android.recharge.BleService;

import etc.obu.data.DbSqlite;
import etc.obu.data.SpiService;
import etc.obu.register.SvpnTunnelService;
import etc.obu.service.ExDevice;
import etc.obu.test.TestRecharge;
import etc.obu.util.XDebug;
import etc.obu.util.XPhone;

public class GoetcContext {
    private static final String TAG = "GoetcContext";

    private Context mContext;

    private DbSqlite mDatabase = null;
    private XPhone mPhone = null;
    private ExDevice mExDevice = null;
    private SpiService mSpiService = null;
    private SvpnTunnelService mSvpnService = null;
    private BleService mBleService = null;

    //应用版本名称
    private String mVersionName = "";
    //应用版本代码
    private int mVersionCode = 0;

    public GoetcContext(Context context) {
        logOut("context=" + context);
        mContext = context;
    }

    public void initialize() {
        try {
            // A missing package only skips the version fields; the inner catch lets the rest of
            // initialize proceed.
            try {
                //获取应用版本名称和版本代码
                String pn = mContext.getPackageName();
                PackageInfo pi = mContext.getPackageManager().getPackageInfo(pn, 0);

                mVersionName = pi.versionName;
                mVersionCode = pi.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // Handed to XDebug as well so the logging code has the database.
            mDatabase = DbSqlite.getInstance(mContext);
            XDebug.setDatabase(mDatabase);

            mPhone = new XPhone(mContext);

            // BLE is opened only when the phone supports it; otherwise mBleService stays null.
            if (mPhone.supportBle()) {
                mBleService = new BleService();
                mBleService.openService(mContext);
            }

            mExDevice = new ExDevice(mContext);
            // Receives the BLE service even when it is null, and takes its device type from
            // ConfigureActivity's setting.
            mExDevice.setBleService(mBleService);
            mExDevice.setDeviceType(ConfigureActivity.getDeviceType());

            mSpiService = new SpiService();
            mSpiService.openService(mContext);

            // The tunnel is created only in SVPN mode; otherwise it is null and gSvpnService logs
            // on each call.
            if (ModeSelector.inModeSvpn()) {
                mSvpnService = new SvpnTunnelService();
                mSvpnService.openService(mContext);
            } else {
                mSvpnService = null;
            }

            TestRecharge.resetTestRecharge();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each service is closed only if it was created. Any exception is printed and stops the
     * remaining steps.
     */
    public void release() {
        try {
            if (mSpiService != null) {
                mSpiService.closeService();
            }

            // The tunnel is closed whenever it was created, even if the app left SVPN mode since.
            if (mSvpnService != null) {
                mSvpnService.closeService();
            }

            if (mBleService != null) {
                mBleService.closeService();
            }

            mExDevice.release();

            XDebug.log_w(TAG, "release");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void logOut(String s) {
        XDebug.log_i(TAG, s);
    }

    private void logErr(String s) {
        XDebug.log_e(TAG, s);
    }

    /**
     * Null here means initialize has not run or failed before this member was set.
     */
    public DbSqlite gDatabase() {
        if (mDatabase == null) {
            logErr("mDatabase=null");
        }
        return mDatabase;
    }

    public XPhone gPhone() {
        if (mPhone == null) {
            logErr("mPhone=null");
        }
        return mPhone;
    }

    public ExDevice gExDevice() {
        if (mExDevice == null) {
            logErr("mExDevice=null");
        }
        return mExDevice;
    }

    public SpiService gSpiService() {
        if (mSpiService == null) {
            logErr("mSpiService=null");
        }
        return mSpiService;
    }

    public SvpnTunnelService gSvpnService() {
        if (mSvpnService == null) {
            logErr("mSvpnService=null");
        }
        return mSvpnService;
    }

    public BleService gBleService() {
        if (mBleService == null) {
            logErr("mBleService=null");
        }
        return mBleService;
    }
}
