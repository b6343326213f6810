/*
 * Wraps the OBU and card-reader hardware behind one object: the constructor opens the USB serial
 * driver, creates a BLE wrapper when the phone supports BLE, and creates a classic Bluetooth
 * wrapper; callers then choose a device type, connect, read card and OBU data, and run the load
 * (top-up) flow. The type set by setDeviceType drives every switch: it picks the transport in
 * connectDevice, disconnectDevice and cancelConnect, and with ModeSelector.useBleUart() decides
 * through isSamsungBle whether commands go to BleApi/TyProtocol or to ObuApi. The isConnecting and
 * isConnectDone flags are shared by connectDevice, the blocking cancel wait and disconnectDevice.
 * The load calls need the key fields filled by setCreditParameter, which initializeForLoad and
 * loadCredit call themselves. Every operation returns a ResultData whose ok flag stays false
 * unless each step succeeds.
 */
package etc.obu.service;

import android.content.Context;

import com.android.recharge.BleActivity;
import com.android.recharge.BleApi;
import com.android.recharge.BleService;
import com.android.recharge.BluetoothActivity;
import com.android.recharge.ConnectStatus;
import com.android.recharge.CpuCardInfo;
import com.android.recharge.DES;
import com.android.recharge.FT311UARTInterface;
import com.android.recharge.MyUtil;
import com.android.recharge.ObuApi;
import com.android.recharge.PL2303HXDInterface;
import com.android.recharge.TyProtocol;

import etc.obu.activity.ModeSelector;
import etc.obu.data.CardDictionary;
import etc.obu.service.ExDeviceType.DeviceType;
import etc.obu.util.XData;
import etc.obu.util.XDebug;
import etc.obu.util.XPhone;
import etc.obu.util.XTimer;

public class ExDevice {

    private Context mContext;
    /**
     * Starts at ExDeviceType's default and changes only through setDeviceType.
     */
    private DeviceType mDeviceType = ExDeviceType.defaultDeviceType();
    /**
     * Seconds passed to the connect calls and used as the loop count of the polling waits;
     * recomputed by setDeviceType and setTimeOutFirstTry.
     */
    private int mTimeOutSecond = 20;
    /**
     * Used in place of the per-type default while isFirstTry is set.
     */
    private int mTimeOutFirstTry = 60;
    private boolean isFirstTry = false;

    /**
     * Volatile so a waitConnectDone loop running on another thread sees connectDevice clear it.
     */
    private volatile boolean isConnecting = false;
    /**
     * Set when connectDevice ends, whether it succeeded or not, and cleared by disconnectDevice;
     * disconnectDevice only tears the link down while it is true.
     */
    private boolean isConnectDone = false;

    /**
     * Created in initialize only when XPhone reports BLE support, otherwise stays null.
     */
    private BleActivity mBleWrapper = null;
    /**
     * Supplied through setBleService; used only on the isSamsungBle() paths.
     */
    private BleService mBleService = null;
    private BluetoothActivity mBluetoothWrapper = null;
    /**
     * Replaced by a new instance on every FT311 connect; disconnectDevice destroys the most recent
     * one.
     */
    private FT311UARTInterface ft311Interface = null;

    /**
     * API初始化
     */
    public ExDevice(Context context) {
        logOut("context=" + context);
        mContext = context;

        // Runs at once so the wrappers exist before any connect or cancel call.
        initialize();
    }

    /**
     * Opens USB first, then BLE if supported, then classic Bluetooth; an exception stops the later
     * steps, so a USB failure leaves mBluetoothWrapper null, which connectDevice and cancelConnect
     * check for.
     */
    public void initialize() {
        try {
            init_Usb();

            XPhone dev = new XPhone(mContext);
            if(dev.supportBle()) {
                init_Ble();
            }
            logOut("supportBle=" + dev.supportBle());

            mBluetoothWrapper = new BluetoothActivity(mContext);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setBleService(BleService ble) {
        mBleService = ble;
    }

    public void release() {
    }

    // Usb
    private void init_Usb() {
        PL2303HXDInterface.OpenDevice(mContext);
    }

    // Ble
    private void init_Ble() {
        mBleWrapper = new BleActivity(mContext);
    }

    private void logOut(String str) {
        XDebug.log_i("ExDevice", str);
    }

    private void logErr(String str) {
        XDebug.log_e("ExDevice", str);
    }




    /**
     * The first-try flag wins over the type: with isFirstTry true the timeout becomes 60 whatever
     * type is set, otherwise it is the type's default of 20.
     */
    public void setDeviceType(DeviceType type) {
        mDeviceType = type;
        logOut("setDeviceType (" + mDeviceType + ")");

        if (isFirstTry) {
            mTimeOutSecond = mTimeOutFirstTry;
        } else {
            mTimeOutSecond = defaultTimeOut(mDeviceType);
        }
    }

    public DeviceType getDeviceType() {
        return mDeviceType;
    }

    /**
     * Gives a display name for each transport; any type outside these four yields an empty string.
     */
    public String getDeviceTypeName() {
        String name = "";
        switch (mDeviceType) {
            case DEV_BLUETOOTH21:
                name = "蓝牙2.1-OBU";
                break;
            case DEV_BLUETOOTH40:
                name = "蓝牙4.0-OBU";
                break;
            case DEV_USBHOST_OBU:
                name = "有线-OBU";
                break;
            case DEV_FT311:
                name = "读卡器";
                break;
            default:
                break;
        }
        return name;
    }

    /**
     * The three OBU transports all map to "OBU", FT311 to "READER", and any other type falls to
     * "MOBILE".
     */
    public String getDeviceTypeSpi() {
        String device = "";
        DeviceType type = getDeviceType();
        switch (type) {
            case DEV_BLUETOOTH21:
                device = "OBU";
                break;

            case DEV_BLUETOOTH40:
                device = "OBU";
                break;

            case DEV_USBHOST_OBU:
                device = "OBU";
                break;

            case DEV_FT311:
                device = "READER";
                break;

            default:
                device = "MOBILE";
                break;
        }
        return device;
    }

    /**
     * Applies the same rule as setDeviceType, so the final timeout depends only on the last flag
     * and type set, whichever of the two methods ran last.
     */
    public void setTimeOutFirstTry(boolean first) {
        isFirstTry = first;
        if (isFirstTry) {
            mTimeOutSecond = mTimeOutFirstTry;
        } else {
            mTimeOutSecond = defaultTimeOut(mDeviceType);
        }
    }

    /**
     * Returns 20 for every type; the argument does not change the result.
     */
    private int defaultTimeOut(DeviceType type) {
        return 20;
    }

    public int getTimeOutSecond() {
        return mTimeOutSecond;
    }



    /**
     * These five fields are written together by setCreditParameter and read by initializeForLoad
     * and loadCredit, so they hold the values for the last card passed in.
     */
    private String sDeviceNo; // 商户号码
    private String sPinCode; // PIN码
    private String sProcType;
    private String sKeyIndex;
    private String sKey;  //32字节密钥，以键盘对应的字符来表示16进制数据
    /**
     * Ids shorter than 4 characters return before any field is touched, keeping the previous
     * card's values; ids matched by neither dictionary check leave the four parameters empty,
     * which makes the callers' strValid checks fail.
     */
    public void setCreditParameter(String cardId) {
        if (cardId == null || cardId.length() < 4) {
            logErr("setCreditParameter cardId=" + cardId);
            return;
        }

        String deviceNo = "";
        String pinCode = "";
        String procType = "";
        String keyIndex = "";
        // The test-card check is made again below for the key, so both decisions depend only on
        // the card id.
        if (CardDictionary.isCardTest(cardId)) { // 测试卡
            deviceNo = "112233445566"; // 商户号码
            pinCode = "123456"; // PIN码
            procType = "02";
            keyIndex = "01";
        } else if (CardDictionary.isCardGtk(cardId)) {
            deviceNo = "099999999001";
            pinCode = "REPLACE_WITH_PIN";
            procType = "02";
            keyIndex = "01";
        }  else{
            logErr("setCreditParameter cardId=" + cardId);
        }

        // Assigned even after the error branch, so an unknown card overwrites earlier values with
        // empty strings.
        sDeviceNo = deviceNo;
        sPinCode = pinCode;
        sProcType = procType;
        sKeyIndex = keyIndex;

        // 32字节密钥，以键盘对应的字符来表示16进制数据
        String key = "REPLACE_WITH_LOAD_KEY";
        if (CardDictionary.isCardTest(cardId)) { // 测试卡
            String szKey = "11223344556677888877665544332211"; // SSK测试密钥

            // Drops the four-character network code; a 20-character id gives a 16-character
            // diversification input.
            String szIn = cardId.substring(4, cardId.length()); // 去掉前4位的卡号
            String des = DES.DesDiversify(szIn, szKey); // 密钥分散
            logOut("szIn="+szIn);

            // That subset of test cards keeps the fixed key instead of the diversified one; all
            // other test cards use the DES.DesDiversify result.
            if (CardDictionary.isCardTest140030(cardId)) {
                key = "REPLACE_WITH_LOAD_KEY";

            } else {
                key = des;
            }
        }

        this.sKey = key;
    }

    /**
     * True only for BLUETOOTH40 while ModeSelector.useBleUart() holds; this is the switch between
     * the BleService/BleApi/TyProtocol calls and the ObuApi calls throughout the class.
     */
    public boolean isSamsungBle() {
        boolean ok = false;
        if (ModeSelector.useBleUart() && (mDeviceType == DeviceType.DEV_BLUETOOTH40)) {
            ok = true;
        }
        return ok;
    }

    /**
     * The type is converted with ExDeviceType.NameToInt for ObuApi, and only a status of 2 counts
     * as connected.
     */
    private boolean isConnectStatusOk(DeviceType type) {
        boolean rst = false;

        int devType = ExDeviceType.NameToInt(type);
        int status = ObuApi.getConnectStatus(devType);
        if (status == 2) {
            rst = true;
        }

        return rst;
    }

    /**
     * Polls once a second up to sec times and then checks once more; with sec 20 that is at most
     * 20 sleeps of one second plus a final check, and with sec 0 only the final check runs.
     */
    private boolean waitConnectStatusOk(int sec) {
        boolean rst = false;

        try {
            // 是否已进入连接状态
            int count = sec;
            while (count-- > 0) {
                if (isConnectStatusOk(mDeviceType)) {
                    break;
                }
                XTimer.delayms(1 * 1000);
            }

            // 检查是否连接成功
            if (isConnectStatusOk(mDeviceType)) {
                rst = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rst;
    }

    /**
     * Returns true at once when no connect is running; otherwise it waits up to mTimeOutSecond
     * seconds for connectDevice to clear isConnecting, and false means it was still connecting.
     */
    private boolean waitConnectDone() {
        boolean rst = false;

        try {
            // 是否已退出连接状态
            int count = mTimeOutSecond;
            while (isConnecting && (count-- > 0)) {
                XTimer.delayms(1 * 1000);
            }

            // 检查是否已退出连接状态
            if (!isConnecting) {
                rst = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rst;
    }

    /**
     * Only acts for FT311; ResumeAccessory must return 3 before SetConfig is tried, and
     * SetConfig's result becomes the return value, so any other status gives false.
     */
    private boolean ft311Resume() {
        boolean rst = false;

        try {
            if (mDeviceType == DeviceType.DEV_FT311) {
                ft311Interface = new FT311UARTInterface(mContext);
                int status = ft311Interface.ResumeAccessory(mTimeOutSecond);
                logOut("FT311: doResume = " + status);

                if (3 == status) {
                    rst = ft311Interface.SetConfig();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rst;
    }

    /**
     *
     * 连接设备
     */
    public ResultData connectDevice() {
        // isConnecting stays true for the whole call so cancelConnect(true) can wait on it; on the
        // Bluetooth paths the transport's status name is put in the result string even when the
        // connect fails.
        logOut("+ connectDevice (" + mDeviceType + ")" + ", timeout=" + mTimeOutSecond + "s");
        ResultData rst = new ResultData();

        isConnecting = true;

        try {
            boolean bOk = false;

            switch (mDeviceType) {
                case DEV_BLUETOOTH21: {
                    if (mBluetoothWrapper != null) {
                        bOk = mBluetoothWrapper.isConnectedOBU(mTimeOutSecond);
                        ConnectStatus status = mBluetoothWrapper.getConnectStatus();
                        rst.setString(ConnectStatus.toName(status));
                    }
                }
                break;
                case DEV_BLUETOOTH40: {
                    // With isSamsungBle() true but no service set, this falls to the BLE wrapper
                    // instead.
                    if (isSamsungBle() && (mBleService != null)) {
                        bOk = mBleService.connectDevice(mTimeOutSecond);
                        ConnectStatus status = mBleService.getConnectStatus();
                        rst.setString(ConnectStatus.toName(status));
                    } else {
                        bOk = mBleWrapper.isConnectedOBU(mTimeOutSecond);
                    }
                }
                break;
                case DEV_FT311: {
                    // FT311 needs the accessory configured and then ObuApi to report status 2
                    // within the timeout.
                    bOk = ft311Resume();
                    if (bOk) {
                        bOk = waitConnectStatusOk(mTimeOutSecond);
                    }
                }
                break;
                // Each USB step runs only if the previous one succeeded: resume, open the serial
                // port, then wait for status 2.
                case DEV_USBHOST_OBU: {
                    bOk = PL2303HXDInterface.ResumeDevice1();
                    if (bOk) {
                        bOk = PL2303HXDInterface.openUsbSerial();
                        if (bOk) {
                            bOk = waitConnectStatusOk(mTimeOutSecond);
                        }
                    }
                }
                break;
                default:
                    break;
            }

            if (bOk) {
                rst.setOk();
            }

            String str = "connectDevice=" + rst.ok();
            // The status part is added only when a Bluetooth path set it.
            if (XData.strValid(rst.getString())) {
                str = str + ", status=" + rst.getString();
            }

            // 判断连接是否成功
            if (rst.ok()) {
                logOut(str);
            } else {
                logErr(str);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached after the exception handler too, so a failing connect still releases
        // waitConnectDone and enables disconnectDevice.
        isConnecting = false;
        isConnectDone = true;

        return rst;
    }

    /**
     *
     * 断开设备连接
     */
    public ResultData disconnectDevice() {
        // The teardown runs on a new thread, so this returns before the link is closed, and the
        // result is ok even when nothing was connected.
        logOut("disconnectDevice (" + mDeviceType + ")");
        ResultData rst = new ResultData();

        if (isConnectDone) {
            // 断开OBU连接
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // FT311 releases ObuApi and then destroys the accessory; the
                        // isSamsungBle() path only disconnects the service; every other type
                        // releases and disconnects through ObuApi.
                        if (mDeviceType == DeviceType.DEV_FT311) {
                            ObuApi.releaseHands();

                            if (ft311Interface != null) {
                                logOut("DestroyAccessory");
                                ft311Interface.DestroyAccessory();
                            }
                        } else if (isSamsungBle() && (mBleService != null)) {
                            mBleService.disconnectDevice();
                        } else {
                            ObuApi.releaseHands();
                            ObuApi.disconnectDevice();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();

            // Cleared right after starting the thread, so a second call does not start another
            // teardown.
            isConnectDone = false;
        }

        rst.setOk();

        logOut("disconnectDevice finish");
        return rst;
    }

    /**
     *
     * 取消连接，可等待连接过程结束
     */
    public ResultData cancelConnect(boolean isBlock) {
        // Only the two Bluetooth types have a cancel call; for FT311 and USB the in-progress
        // connect is left to finish or time out. With isBlock false the result is ok at once; with
        // isBlock true it is ok only if connectDevice ends within mTimeOutSecond.
        logOut("cancelConnect (" + mDeviceType + ")");
        ResultData rst = new ResultData();

        try {
            // 取消连接
            switch (mDeviceType) {
                case DEV_BLUETOOTH21: {
                    if (mBluetoothWrapper != null) {
                        mBluetoothWrapper.cancelConnect();
                    }
                }
                break;
                case DEV_BLUETOOTH40: {
                    if (isSamsungBle() && (mBleService != null)) {
                        mBleService.cancelConnect();
                    }
                }
                break;
                default:
                    break;
            }

            // 检查是否已退出连接状态
            if (isBlock) {
                if (waitConnectDone()) {
                    rst.setOk();
                }
            } else {
                rst.setOk();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        logOut("cancelConnect finish");
        return rst;
    }

    /**
     *
     * 读卡，获取卡信息等
     */
    public ResultData getCardInformation(CardInformation cardInfo) {
        // A return code of 0 from the chosen reader means success; because parseCardInformation
        // catches its own exceptions, the result is marked ok whenever the read returns 0, even if
        // copying stops partway.
        ResultData rst = new ResultData();

        try {
            int retcode = 0;
            CpuCardInfo card = new CpuCardInfo();
            if (isSamsungBle()) {
                retcode = BleApi.ReadCpuCard(card);
            } else {
                retcode = ObuApi.ReadCpuCard(card);
            }
            if (retcode == 0) {
                parseCardInformation(card, cardInfo);
                rst.setOk();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rst;
    }

    // 解析卡信息等
    private void parseCardInformation(CpuCardInfo card, CardInformation cardInfo) {
        // Status 0 means today lies between the signed and expired dates inclusive, compared as
        // yyyyMMdd integers, which sort in calendar order; any other day gives 1.
        try {
            cardInfo.setCardId(card.CardID);
            cardInfo.setBalance(card.Money);
            // 16:信用卡, 其余:借记卡
            if (card.CardType.equals("16")) {
                cardInfo.setCardType("CREDIT");
            } else {
                cardInfo.setCardType("DEBIT");
            }

            String sDate = XTimer.datetimeString("yyyyMMdd");
            int nDate = XData.str_to_int(sDate);

            if (nDate >= XData.str_to_int(card.SignedDate) && nDate <= XData.str_to_int(card.ExpiredDate)) {
                cardInfo.setCardStatus(0);
            } else {
                cardInfo.setCardStatus(1);
            }
            cardInfo.setSignedDate(card.SignedDate);
            cardInfo.setExpiredDate(card.ExpiredDate);

            cardInfo.setVehicleNumber(card.LicencePlateNumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 读取OBU编号、电量及版本信息
    public ObuInformation getObuInformation() {
        // For FT311 an empty ObuInformation comes back; otherwise id, battery and version are each
        // read from TyProtocol on the isSamsungBle() path or from ObuApi, and a failed item leaves
        // its field at its default.
        ObuInformation obuInfo = new ObuInformation();

        try {
            if (mDeviceType != DeviceType.DEV_FT311) { // 不是读卡器

                if (isSamsungBle()) {
                    obuInfo.obuId = TyProtocol.readManufacturer();
                    // Only the isSamsungBle() path falls back to "0"; an ObuApi failure leaves
                    // obuId untouched.
                    if (!XData.strValid(obuInfo.obuId)) {
                        logErr("readManufacturer: obuId=" + obuInfo.obuId);
                        obuInfo.obuId = "0";
                    }
                } else {
                    // The 8 bytes become a 16-character hex id.
                    byte[] code = new byte[8];
                    if (ObuApi.readManufacturer(code) == 0)
                        obuInfo.obuId = MyUtil.binToHex(code, 0, 8);
                }
                logOut("obuId=" + obuInfo.obuId);

                // 电量
                {
                    byte[] battery = new byte[2];
                    boolean rst = false;
                    if (isSamsungBle()) {
                        rst = TyProtocol.getElectricity(battery);
                    } else {
                        int retcode = ObuApi.getElectricity(battery);
                        if (retcode == 0) {
                            rst = true;
                        }
                    }
                    if (rst && (battery.length > 1)) {
                        // Byte 1 carries the level; 0, 1 and 2 are copied as text and every other
                        // value is reported as "0".
                        int vol = battery[1];
                        if (vol == 0) {
                            obuInfo.obuBattery = "0";
                        } else if (vol == 1) {
                            obuInfo.obuBattery = "1";
                        } else if (vol == 2) {
                            obuInfo.obuBattery = "2";
                        } else {
                            obuInfo.obuBattery = "0";
                        }
                    }
                }

                // 版本
                if (isSamsungBle()) {
                    byte[] res = TyProtocol.doReadVersion();
                    if (res != null) {
                        // Only the first 14 bytes are turned into hex, giving a 28-character
                        // string.
                        String szRes = MyUtil.binToHex(res, 0, 14);
                        logOut("doReadVersion hex=" + szRes);

                        if ((szRes.length() > 4)
                                && (szRes.substring(0, 4).equals("2020"))) {
                            {
                                // replace drops every "2020" in the hex string, not just the
                                // leading one, and the rest is decoded as text; its length in
                                // bytes is the hex length halved.
                                szRes = szRes.replace("2020", "");
                                byte[] testRes = MyUtil.hexToBin(szRes);
                                String name = new String(testRes, 0, szRes.length() / 2);
                                obuInfo.obuVersion = name;
                                obuInfo.bluetoothInstallMode = "蓝牙";
                                obuInfo.bluetoothVersion = "4.0";
                            }
                        } else {
                            // Without the marker the first 14 raw bytes are the version text, and
                            // byte 16, when present, holds the install-mode code.
                            String name = new String(res, 0, 14);
                            obuInfo.obuVersion = name;

                            // The check guarantees index 16 exists; shorter replies fall back to
                            // plain Bluetooth 4.0.
                            if (res.length > 16) {
                                String szBytes = MyUtil.binToHex(res, 16, 1);
                                if (szBytes != null) {
                                    if (szBytes.equals("00")) { // 内置蓝牙
                                        obuInfo.bluetoothInstallMode = "内置蓝牙";
                                    } else if (szBytes.equals("01")) { // 外置蓝牙
                                        obuInfo.bluetoothInstallMode = "外置蓝牙";
                                    } else {
                                        obuInfo.bluetoothInstallMode = "蓝牙";
                                    }
                                    if (mDeviceType == DeviceType.DEV_BLUETOOTH40) {
                                        obuInfo.bluetoothVersion = "4.0";
                                    } else if (mDeviceType == DeviceType.DEV_BLUETOOTH21) {
                                        obuInfo.bluetoothVersion = "2.1";
                                    }
                                }
                            } else {
                                obuInfo.bluetoothInstallMode = "蓝牙";
                                obuInfo.bluetoothVersion = "4.0";
                            }
                        }
                    }
                } else {
                    // Element 0 is the version and element 1 the install-mode code; codes other
                    // than "00" and "01" leave the install mode unset, unlike the BLE path.
                    String[] arrVersion = ObuApi.getVersion();
                    if (arrVersion != null) {
                        if (arrVersion.length > 1) {
                            obuInfo.obuVersion = arrVersion[0];

                            String bytes = arrVersion[1];
                            if (bytes != null) {
                                if (bytes.equals("00")) { // 内置蓝牙
                                    obuInfo.bluetoothInstallMode = "内置蓝牙";
                                } else if (bytes.equals("01")) { // 外置蓝牙
                                    obuInfo.bluetoothInstallMode = "外置蓝牙";
                                }
                                if (mDeviceType == DeviceType.DEV_BLUETOOTH40) {
                                    obuInfo.bluetoothVersion = "4.0";
                                } else if (mDeviceType == DeviceType.DEV_BLUETOOTH21) {
                                    obuInfo.bluetoothVersion = "2.1";
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return obuInfo;
    }

    /*  初始化准备圈存 */
    public class InitializeForLoadResult {
        public String cardId = "";
        public String cardType = "";
        public String balanceOld = "";
        public String onlineSn = "";
        public String random = "";
        public String creditCent = "";
        public String mac1 = "";
        // 本地算法计算的MAC2
        public String mac2CardCalculate = "";

        public InitializeForLoadResult(String cardId, String cardType,
                                       String balanceOld, String onlineSn, String random,
                                       String creditCent, String mac1) {
            super();
            this.cardId = cardId;
            this.cardType = cardType;
            this.balanceOld = balanceOld;
            this.onlineSn = onlineSn;
            this.random = random;
            this.creditCent = creditCent;
            this.mac1 = mac1;

            this.mac2CardCalculate = "";
        }
    }

    /**
     * Runs the load setup step by step: key parameters, validation, the reader's init response,
     * MAC1, serial number, random and old balance, the query string, then an optional local MAC2.
     * Any failed step returns with ok false; an id shorter than 4 characters ends either at the
     * parameter check or in the exception handler at substring.
     */
    public ResultData initializeForLoad(String cardId, String cardType, int credit) {
        ResultData rst = new ResultData();

        try {
            setCreditParameter(cardId);

            // The PIN is checked here but left out of the log.
            if (!XData.strValid(sDeviceNo) || !XData.strValid(sPinCode) || !XData.strValid(sProcType) || !XData.strValid(sKeyIndex)) {
                String szLog = "initializeForLoad param error: ";
                szLog += "\r\ndeviceNo=" + sDeviceNo;
                szLog += "\r\nprocType=" + sProcType;
                szLog += "\r\nkeyIndex=" + sKeyIndex;
                logErr(szLog);
                return rst; // SAM卡密钥相关配置错误
            }

            {
                String szLog = "initializeForLoad param:";
                szLog += "\r\ncredit=" + credit;
                szLog += "\r\ndeviceNo=" + sDeviceNo;
                szLog += "\r\nprocType=" + sProcType;
                szLog += "\r\nkeyIndex=" + sKeyIndex;
                logOut(szLog);
            }

            String creditGetResponse = null;
            if (isSamsungBle()) {
                creditGetResponse = BleApi.creditGetResponse(credit, sDeviceNo, sPinCode, sProcType, sKeyIndex);
            } else {
                creditGetResponse = ObuApi.creditGetResponse(credit, sDeviceNo, sPinCode, sProcType, sKeyIndex);
            }
            // An empty or null response means the reader could not start the load, and nothing
            // else is parsed.
            if ((creditGetResponse == null) || (creditGetResponse.length() == 0)) {
                logErr("creditGetResponse=" + creditGetResponse);
                logErr("initializeForLoad=" + rst.ok());
                return rst; // 读卡器获取初始化失败
            }

            String mac1 = null;
            if (isSamsungBle()) {
                mac1 = BleApi.creditGetMac1(creditGetResponse);
            } else {
                mac1 = ObuApi.creditGetMac1(creditGetResponse);
            }
            if ((mac1 == null) || (mac1.length() == 0)) {
                logErr("error mac1=null");
                logErr("initializeForLoad=" + rst.ok());
                return rst; // 未获得mac1，业务流程无法继续
            }

            String onlineSn = null;
            String random = null;
            String sOldMoney = "";
            if (isSamsungBle()) {
                onlineSn = BleApi.creditGetPaySerial(creditGetResponse);
                random = BleApi.creditGetRandNum(creditGetResponse);
                sOldMoney = BleApi.creditGetOldMoney(creditGetResponse);
            } else {
                onlineSn = ObuApi.creditGetPaySerial(creditGetResponse);
                random = ObuApi.creditGetRandNum(creditGetResponse);
                sOldMoney = ObuApi.creditGetOldMoney(creditGetResponse);
            }

            // The old balance hex is read as a 4-byte big-endian integer; for example hex 000003E8
            // gives 1000.
            byte[] oldMoneyBytes = MyUtil.hexToBin(sOldMoney);
            int nBalance = MyUtil.bigBytesToInt(oldMoneyBytes, 4);
            String balance = XData.int_to_str(nBalance);

            String creditCent = XData.int_to_str(credit);

            // 接口查询参数
            String urlParam = "";
            {
                // The query built here is returned through ResultData.getString.
                String a_cid = cardId.substring(4); // 卡号（去掉前4位网络编码）
                String a_pt = String.valueOf(credit); // 应圈金额
                String a_rnd = random; // 随机数
                String a_cbb = String.valueOf(nBalance); // 充值前余额
                String a_m1 = mac1; // 终端交易验证码 MAC1
                String a_on = onlineSn; // 在线交易流水号

                urlParam += "a_cid=" + a_cid;
                urlParam += "&a_pt=" + a_pt;
                urlParam += "&a_rnd=" + a_rnd;
                urlParam += "&a_cbb=" + a_cbb;
                urlParam += "&a_m1=" + a_m1;
                urlParam += "&a_on=" + a_on;
            }

            InitializeForLoadResult data = new InitializeForLoadResult(cardId,
                    cardType, balance, onlineSn, random, creditCent, mac1);

            // 网络编码为0000的卡本地计算MAC2
            String cardNetCode = cardId.substring(0, 4);
            String sDate = ObuApi.getCreditDate(cardId);
            if (cardNetCode.equals("0000")) {
                if (isSamsungBle()) {
                    data.mac2CardCalculate = BleApi.creditGetMac2(sDate, creditGetResponse, sKey, sDeviceNo, sPinCode, credit, sProcType);
                } else {
                    data.mac2CardCalculate = ObuApi.creditGetMac2(sDate, creditGetResponse, sKey, sDeviceNo, sPinCode, credit, sProcType);
                }
            }

            rst.setOk();
            rst.setString(urlParam);
            rst.setObject(data);
            {
                String szLog = "initializeForLoad=" + rst.ok();
                logOut(szLog);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rst;
    }

    /**
     * Holds the TAC returned by a successful card write.
     */
    public class CreditForLoadResult {
        public String tac = "";

        public CreditForLoadResult(String tac) {
            super();
            this.tac = tac;
        }
    }

    /**
     * Writes the load to the card with the date-plus-MAC2 string; a non-empty TAC means success
     * and is returned both as the string and inside a CreditForLoadResult, while an empty argument
     * skips the write and leaves ok false.
     */
    public ResultData creditForLoadWrite(String sDateMac2) {
        logOut("loadCreditWriteCard: sDateMac2 = " + sDateMac2);
        ResultData rst = new ResultData();

        try {
            if (XData.strValid(sDateMac2)) {
                // 长度不足14时抛出异常，写卡不执行
                sDateMac2.substring(0, 14);

                String creditGetMac2 = "";
                if (ModeSelector.inProtocolBeta02()) {
                    isSamsungBle();
                }

                String tac = "";
                if (isSamsungBle()) {
                    tac = BleApi.creditExecuteWrite(sDateMac2);
                } else {
                    System.out.println("=====================");
                    System.out.println("sDateMac2=" + sDateMac2);
                    System.out.println("creditGetMac2=" + creditGetMac2);

                    // 执行写卡
                    tac = ObuApi.creditExecuteWrite(sDateMac2);
                }


                if (XData.strValid(tac)) { // 写卡成功
                    CreditForLoadResult data = new CreditForLoadResult(tac);

                    rst.setOk();
                    rst.setString(tac);
                    rst.setObject(data);
                }
            }

            {
                String szLog = "creditForLoadWrite=" + rst.ok();
                if (rst.ok()) {
                    logOut(szLog);
                } else {
                    logErr(szLog);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rst;
    }

    /**
     * Loads in one call instead of the initializeForLoad and creditForLoadWrite pair: the reader
     * API gets the card id, key and parameters directly, and a non-empty TAC marks success.
     */
    public ResultData loadCredit(String cardId, int credit) {
        ResultData rst = new ResultData();

        try {
            setCreditParameter(cardId);

            if (!XData.strValid(sDeviceNo) || !XData.strValid(sPinCode) || !XData.strValid(sProcType) || !XData.strValid(sKeyIndex)) {
                String szLog = "loadCredit param error: ";
                szLog += "\r\ndeviceNo=" + sDeviceNo;
                szLog += "\r\nprocType=" + sProcType;
                szLog += "\r\nkeyIndex=" + sKeyIndex;
                logErr(szLog);
                return rst; // SAM卡密钥相关配置错误
            }

            String tac = "";
            if (isSamsungBle()) {
                String sKeyLow = sKey;
                tac = BleApi.CreditForLoad(cardId, credit, sKeyLow, sDeviceNo, sPinCode, sProcType, sKeyIndex);
            } else {
                tac = ObuApi.CreditForLoad(cardId, credit, sKey, sDeviceNo, sPinCode, sProcType, sKeyIndex);
            }

            if (XData.strValid(tac)) { // 写卡成功
                CreditForLoadResult data = new CreditForLoadResult(tac);

                rst.setOk();
                rst.setString(tac);
                rst.setObject(data);
            }

            {
                String szLog = "loadCredit=" + rst.ok();
                if (rst.ok()) {
                    logOut(szLog);
                } else {
                    logErr(szLog);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rst;
    }

    // 操作结果
    public class ResultData {
        private boolean mSuccess = false;
        private Object mObject = null;
        private String mString = "";

        public void setOk() {
            mSuccess = true;
        }

        public boolean ok() {
            return mSuccess;
        }

        public void setObject(Object obj) {
            mObject = obj;
        }

        public Object getObject() {
            return mObject;
        }

        public void setString(String str) {
            mString = str;
        }

        public String getString() {
            return mString;
        }


    }

}
