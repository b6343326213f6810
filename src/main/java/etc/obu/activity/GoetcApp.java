/*
 * Application object holding app-wide state in static fields, so every GoetcApp object shares the
 * same contexts, registration flag, user info, transaction data and blotter. onCreate records the
 * contexts. createLocalContext then builds the working objects and a GoetcContext that owns the
 * database, phone and device services. The g* accessors delegate to that context, and
 * releaseLocalContext tears it down. Until createLocalContext runs, the service accessors return
 * null. The data accessors instead create empty placeholders on demand.
 */
package etc.obu.activity;

import android.content.Context;
import android.widget.Toast;

import com.android.recharge.BleService;

import etc.obu.chargeone.Blotter01;
import etc.obu.chargetwo.TransactionData;
import etc.obu.data.DbSqlite;
import etc.obu.data.SpiService;
import etc.obu.register.RegisterCertifyActiviy;
import etc.obu.register.SvpnTunnelService;
import etc.obu.register.UserInformation;
import etc.obu.service.ExDevice;
import etc.obu.util.XDebug;
import etc.obu.util.XPhone;

public class GoetcApp extends BaseApplication {
    private static final String TAG = "GoetcApp";

    private static GoetcApp instance;
    private static Context mBaseContext = null;
    private static Context mApplicationContext = null;

    private static GoetcContext mGoetcContext = null;

    //是否注册
    private static boolean mRegistered = false;
    //用户信息
    private static UserInformation mUserInfo = null;
    //当前用户缴费事务
    private static TransactionData mTransactionData = null;
    //当前用户的查询事务
    private static TransactionData mQueryData = null;
    //查询返回内容
    private static TransactionData mQueryEcho = null;
    //当前用户账本
    private static Blotter01 mBlotter01 = null;

    /**
     * Lazily creates an object if none is stored yet. The state it exposes is static, so any
     * object returned reads the same fields.
     */
    public static synchronized GoetcApp getInstance() {
        if (instance == null) {
            instance = new GoetcApp();
        }
        return instance;
    }

    /**
     * Stores the base and application contexts that later context creation and showToast rely on.
     */
    @Override
    public void onCreate() {
        logOut("\r\n>>>GoEtcApp>>>");
        super.onCreate();

        //当前应用的类名
        setName(getApplicationInfo().className);
        //基础Context
        mBaseContext = getBaseContext();
        //全局Context
        mApplicationContext = getApplicationContext();

        XDebug.print("getApplication.name=" + getName());
        XDebug.print("getApplicationContext()=" + getApplicationContext());
        XDebug.print("getBaseContext()=" + getBaseContext());
        XDebug.print("getInstance()=" + getInstance());
    }

    private void logOut(String s) {
        XDebug.log_i(TAG, s);
    }

    private void logErr(String s) {
        XDebug.log_e(TAG, s);
    }

    public Context getLocalContext() {
        return mApplicationContext;
    }

    /**
     * Order matters. The data objects come first, then GoetcContext must be initialized before the
     * registration check and user lookup, because both read its database. Any exception ends setup
     * early and leaves later fields unset.
     */
    public void createLocalContext() {
        try {
            logOut("createLocalContext");

            ////////////////////////////////////////////////////
            //创建缴费事务
            mTransactionData = new TransactionData();
            mTransactionData.clear();
            //创建query事务
            mQueryData = new TransactionData();
            mQueryData.clear();
            //创建query返回内容
            mQueryEcho = new TransactionData();
            mQueryEcho.clear();
            //创建账本
            mBlotter01 = new Blotter01();
            mBlotter01.clear();

            ////////////////////////////////////////////////////
            //创建联系环境
            mGoetcContext = new GoetcContext(mApplicationContext);
            mGoetcContext.initialize();
            mRegistered = RegisterCertifyActiviy.isCertificateValid();

            // A valid certificate alone is not enough: without a database or a stored recent user,
            // the app is treated as unregistered.
            if (mRegistered && (gDatabase() == null || gDatabase().getRecentUserInfo() == null)) {
                logErr("certificate exist, but UserInfo is null");
                mRegistered = false;
            }

            //保存客户信息
            mUserInfo = gDatabase().getRecentUserInfo();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only the device context is released; the static transaction and user objects stay as they
     * are.
     */
    public void releaseLocalContext() {
        try {
            if (mGoetcContext != null) {
                mGoetcContext.release();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //提示
    public static void showToast(String text) {
        // Null text is ignored; onCreate must have run so the application context is set.
        if (text != null) {
            Toast.makeText(mApplicationContext, text, Toast.LENGTH_SHORT).show();
        }
    }

    private void logContextNull() {
        logErr("goetcContext=null");
    }

    /**
     * Returns null and logs an error when createLocalContext has not built the context yet; the
     * other service getters below follow the same rule.
     */
    public DbSqlite gDatabase() {
        if (mGoetcContext != null) {
            return mGoetcContext.gDatabase();
        } else {
            logContextNull();
            return null;
        }
    }

    public XPhone gPhone() {
        if (mGoetcContext != null) {
            return mGoetcContext.gPhone();
        } else {
            logContextNull();
            return null;
        }
    }

    public ExDevice gExDevice() {
        if (mGoetcContext != null) {
            return mGoetcContext.gExDevice();
        } else {
            logContextNull();
            return null;
        }
    }

    public SpiService gSpiService() {
        if (mGoetcContext != null) {
            return mGoetcContext.gSpiService();
        } else {
            logContextNull();
            return null;
        }
    }

    public SvpnTunnelService gSvpnService() {
        if (mGoetcContext != null) {
            return mGoetcContext.gSvpnService();
        } else {
            logContextNull();
            return null;
        }
    }

    public BleService gBleService() {
        if (mGoetcContext != null) {
            return mGoetcContext.gBleService();
        } else {
            logContextNull();
            return null;
        }
    }

    public void setRegistered(boolean ok) {
        mRegistered = ok;
    }

    public boolean getRegistered() {
        return mRegistered;
    }

    /**
     * Never returns null: an empty UserInformation is created and kept, with an error logged.
     */
    public UserInformation gUserInformation() {
        if (mUserInfo == null) {
            mUserInfo = new UserInformation();
            logErr("mUserInfo=null");
        }
        return mUserInfo;
    }

    /**
     * Needs the context to exist, since the database is reached without a null check.
     */
    public void refreshUserInformation() {
        mUserInfo = gDatabase().getRecentUserInfo();
    }

    /**
     * Like the getters below, it creates and keeps an empty object if setup did not run, so
     * callers always get one.
     */
    public TransactionData gTransactionData() {
        if (mTransactionData == null) {
            mTransactionData = new TransactionData();
            logErr("mTransactionData=null");
        }
        return mTransactionData;
    }

    public TransactionData gQueryData() {
        if (mQueryData == null) {
            mQueryData = new TransactionData();
            logErr("mQueryData=null");
        }
        return mQueryData;
    }

    public TransactionData gQueryEcho() {
        if (mQueryEcho == null) {
            mQueryEcho = new TransactionData();
            logErr("mQueryEcho=null");
        }
        return mQueryEcho;
    }

    public Blotter01 gBlotter01() {
        if (mBlotter01 == null) {
            mBlotter01 = new Blotter01();
            logErr("mBlotter01=null");
        }
        return mBlotter01;
    }
}
