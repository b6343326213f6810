/*
 * Runs the device-binding connection flow as a chain of states. The chain checks the Bluetooth
 * adapter, connects to the external device, reads OBU information, then reads the card. Each step
 * runs on a worker thread and reports its outcome through updateState or sendMessage.
 * processMessage updates the screen for that state and starts the next step. The static
 * currentContextName, set through setCurrentContextName before this page opens, picks the route
 * after a good card read: "my_obu" goes to the OBU management page, optionally after a card
 * enquiry, and any other value goes to the registration check page. The static mCardInfo and
 * mObuInfo carry the read results into those pages, and the retry button restarts the chain from
 * STATE_IDLE.
 */
package etc.obu.register;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import etc.obu.activity.BaseActivity;
import etc.obu.activity.ConfigureActivity;
import etc.obu.activity.GoetcApp;
import etc.obu.activity.SessionActivity;
import etc.obu.chargeinfo.ObuManageActivity;
import etc.obu.chargetwo.TransactionData;
import etc.obu.data.CardDictionary;
import etc.obu.data.ProtocolGtkBeta02;
import etc.obu.goetc.R;
import etc.obu.service.CardInformation;
import etc.obu.service.ExDevice;
import etc.obu.service.ExDeviceType;
import etc.obu.service.ObuInformation;
import etc.obu.util.ViewUtil;
import etc.obu.util.XData;
import etc.obu.util.XTimer;

import pl.droidsonroids.gif.GifImageView;

/**
 * Activity - 【绑定】连接设备
 */
public class RegisterConnectDeviceActiviy extends SessionActivity implements View.OnClickListener {

    /**
     * Codes passed to updateState and sendMessage and dispatched in processMessage.
     * STATE_CONNECTING and STATE_READING_CARD have no case there, so they only record progress in
     * mSessionState.
     */
    private static final int STATE_IDLE = 0x00;
    private static final int STATE_ENABLE_BT_OK = 0x03;
    private static final int STATE_ENABLE_BT_FAILED = 0x04;
    private static final int STATE_CONNECTING = 0x05;
    private static final int STATE_CONNECT_OK = 0x06;
    private static final int STATE_CONNECT_FAILED = 0x07;
    private static final int STATE_READ_OBU_OK = 0x08;
    private static final int STATE_READ_OBU_LOW_BATTERY = 0x09;
    private static final int STATE_READ_OBU_FAILED = 0x0a;
    private static final int STATE_READING_CARD = 0x0b;
    private static final int STATE_READ_CARD_OK = 0x0c;
    private static final int STATE_READ_CARD_FAILED = 0x0d;
    private static final int STATE_CONNECTING_COUNT = 0x10;
    private static final int STATE_CARD_ENQUIRY_FINISH = 0x11;
    /**
     * Static and shared across instances; doReadCard fills it in place, and queryCardDetail,
     * gotoPageObuManage and gotoPageRegister read it afterwards.
     */
    private static CardInformation mCardInfo = new CardInformation();
    /**
     * Replaced as a whole by readObu with the object returned from doReadObu.
     */
    private static ObuInformation mObuInfo = new ObuInformation();
    /**
     * Request code matched in onActivityResult for the system enable-Bluetooth request.
     */
    private static final int REQUEST_ENABLE_BT = 2;
    /**
     * Only "register" and "my_obu" are tested; any other value, including the initial empty
     * string, makes both predicates false. That sends a good card read to gotoPageRegister and
     * turns the first-try timeout off.
     */
    private static String currentContextName = "";

    /**
     * Holds the most recent state passed to updateState.
     */
    private int mSessionState = STATE_IDLE;
    /**
     * Written by the connect thread and read by the countdown thread and the
     * STATE_CONNECTING_COUNT handler. It stops the seconds display once the connect call has
     * returned.
     */
    private boolean mConnectFinish = false;
    /**
     * Seconds left, written by the countdown thread just before each STATE_CONNECTING_COUNT
     * message.
     */
    private int mConnectingCount = 0;
    /**
     * Text from ResultData.getString shown on a failed connect; it is empty when doConnectDevice
     * returned null.
     */
    private String mConnectStatusStr = "";
    /**
     * Raised on each retry press. After a failure, retry stays enabled only while mRetryCount <
     * maxRetryCount. With 3, the first attempt and retries 1 and 2 can be retried, and a failure
     * after the third retry (count 3) disables the button, which is the fourth failure overall.
     */
    private int mRetryCount = 0;
    private int maxRetryCount = 3;
    /**
     * Built by queryCardDetail and passed to the management page; it stays empty when the enquiry
     * is skipped.
     */
    private String mQueryCardDetail = "";

    private TextView connect_status_txt;
    private TextView connect_tip_txt;
    private TextView connect_bluetooth_txt;
    private TextView connect_txt;
    private ImageView connect_sketch_iv;
    private ImageView connect_iv;
    private GifImageView obu_sketch_iv;

    /**
     * Visibility values for the static sketch and the animated sketch, chosen per device type in
     * initView.
     */
    private int image_sketch = View.GONE;
    private int gif_sketch = View.GONE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is printed and not rethrown.
        try {
            super.onCreate(savedInstanceState);
            GoetcApp.getInstance().addActivity(this);
            setContentView(R.layout.register_connect_device);
            TAG = "RegisterConnectDevice";

            setBackToHome(false);
            setForward(false);

            setTopBarTitle("连接设备");
            // The override below makes the back icon cancel the connection instead of just
            // leaving.
            setTopBarIcon();

            initView();
            initSetting();

            mSessionState = STATE_IDLE;
            // Starts the chain: the STATE_IDLE handler shows the tips and calls checkBtAdapter.
            updateState(STATE_IDLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // 【绑定】设置
    private void initSetting() {
        // 从【绑定】页面进入时，连接使用首次超时设置
        if (fromRegisterPage()) {
            // Entry from the registration page uses the first-try timeout and clears the bond
            // flag. This method also runs from onResume, so the setting comes back after onPause
            // has reset it.
            gExDevice().setTimeOutFirstTry(true);
            ConfigureActivity.setBondFlag(false);
        } else {
            gExDevice().setTimeOutFirstTry(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        initSetting();
    }

    @Override
    protected void onPause() {
        // Resets the first-try timeout whenever the page leaves the foreground; onResume sets it
        // again through initSetting.
        gExDevice().setTimeOutFirstTry(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        gExDevice().setTimeOutFirstTry(false);
        super.onDestroy();
    }

    // 更新当前状态变量，并上报状态(防止阻塞前台Activity)
    private void updateState(int state) {
        // Called from worker threads; the state is stored first and then posted, so processMessage
        // reacts to it rather than the worker touching views.
        mSessionState = state;
        sendMessage(state);
    }

    public static void setCurrentContextName(String contextName) {
        currentContextName = contextName;
    }

    /*
        调用当前连接的起点
     */
    private boolean fromRegisterPage() {
        return currentContextName.equals("register");
    }

    /*
        调用当前连接的起点
     */
    private boolean fromMyObuPage() {
        return currentContextName.equals("my_obu");
    }


    private void initView() {

        try {
            // 底部取消、重试按钮
            ViewUtil.setOnClickButtonLeft(this);
            ViewUtil.setOnClickButtonRight(this);
            enableCancelBtn();
            // Both start enabled, but the STATE_IDLE handler disables retry as soon as an attempt
            // begins.
            enableRetryBtn();

            connect_iv = (ImageView) findViewById(R.id.connect_iv);
            connect_txt = (TextView) findViewById(R.id.connect_txt);
            ViewUtil.IconGray(connect_iv);
            connect_txt.setTextColor(getResources().getColor(R.color.black));

            connect_tip_txt = (TextView) findViewById(R.id.connect_tip_txt);
            connect_status_txt = (TextView) findViewById(R.id.connect_status_txt);
            connect_sketch_iv = (ImageView) findViewById(R.id.connect_sketch_iv);
            obu_sketch_iv = (GifImageView) findViewById(R.id.obu_sketch_iv);

            // The stored device type picks the pictures. Built-in and plug-in OBUs show the
            // animated sketch with different images, readers show only the static sketch, and
            // unknown types hide both.
            String type = gUserInformation().getExDeviceType();
            ExDeviceType.ExDeviceName name = ExDeviceType.ExDeviceName.toName(type);
            switch (name){
                case DEVICE_OBU_BLUETOOTH21_INNER:
                case DEVICE_OBU_BLUETOOTH40_INNER:
                    connect_sketch_iv.setImageResource(R.drawable.connect_sketch_inner);
                    obu_sketch_iv.setImageResource(R.drawable.obu_sketch);
                    image_sketch = View.GONE;
                    gif_sketch = View.VISIBLE;
                    break;
                case DEVICE_OBU_BLUETOOTH21_PLUG:
                case DEVICE_OBU_BLUETOOTH40_PLUG:
                    connect_sketch_iv.setImageResource(R.drawable.connect_sketch_outter);
                    obu_sketch_iv.setImageResource(R.drawable.obu_sketch_plug2);
                    image_sketch = View.GONE;
                    gif_sketch = View.VISIBLE;
                    break;
                case DEVICE_READER_BLUETOOTH21:
                case DEVICE_READER_BLUETOOTH40:
                    connect_sketch_iv.setImageResource(R.drawable.connect_sketch_reader);
                    image_sketch = View.VISIBLE;
                    gif_sketch = View.GONE;
                    break;
                default:
                    connect_sketch_iv.setImageResource(R.drawable.connect_sketch_inner);
                    image_sketch = View.GONE;
                    gif_sketch = View.GONE;
                    break;
            }
            connect_sketch_iv.setVisibility(image_sketch);
            obu_sketch_iv.setVisibility(gif_sketch);

            connect_bluetooth_txt = (TextView) findViewById(R.id.connect_bluetooth_txt);
            connect_bluetooth_txt.setText("");
            // A fixed pairing code is shown only on entry from the registration page and only for
            // Bluetooth 2.1 devices; Bluetooth 4.0 hides the line, and other entry points hide it
            // too.
            if (fromRegisterPage()) {
                // 只有是ObuRegister页面进入时才显示连接码
                switch (getDeviceType()) {
                    case DEV_BLUETOOTH21:
                        connect_bluetooth_txt.setText("蓝牙配对密码" + "0000");
                        break;
                    case DEV_BLUETOOTH40:
                        connect_bluetooth_txt.setText("");
                        connect_bluetooth_txt.setVisibility(View.GONE);
                        break;
                    case DEV_NONE:
                        break;
                    default:
                        break;
                }
            } else {
                connect_bluetooth_txt.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onFailed() {
        ViewUtil.IconFail(connect_iv);
    }

    private void onSuccess() {
        ViewUtil.IconOk(connect_iv);
    }

    private void showStatus(String tip) {
        // On registration entry every status line is prefixed with a note that first pairing can
        // take about a minute.
        if (fromRegisterPage()) {
            String s = "第一次蓝牙的配对根据设备不同，需要1分钟左右。" + "\r\n";
            connect_status_txt.setText(s + tip);
        } else {
            connect_status_txt.setText(tip);
        }
    }

    @Override
    protected void processMessage(int msg) {
        // The base class handles the message first, then the step for this page runs.
        super.processMessage(msg);
        switch (msg) {
            case STATE_IDLE:
                // Each attempt, first or retry, resets the icon to in-progress and keeps retry
                // disabled until a failure is reported.
                ViewUtil.IconDoing(connect_iv);
                enableCancelBtn();
                disableRetryBtn();
                String s = connect_tip_str();
                connect_tip_txt.setText(s);
                s = "正在连接设备...";
                s = s + "\r\n" + "请耐心等待。";
                showStatus(s);

                checkBtAdapter();
                break;
            case STATE_ENABLE_BT_OK:
                beginConnectSession();
                break;
            case STATE_ENABLE_BT_FAILED:
                showStatus("未打开蓝牙。");
                onFailed();
                break;

            case STATE_CONNECTING_COUNT:
                // Ticks that arrive after the connect finishes are ignored, so they cannot
                // overwrite the success or failure text.
                if (!mConnectFinish) {
                    // 连接过程中显示剩余秒数
                    String str = "正在连接设备..." + mConnectingCount + "s";
                    str = str + "\r\n" + "请耐心等待。";
                    showStatus(str);
                }
                break;

            case STATE_CONNECT_OK:
                showStatus("连接设备成功。");
                // A successful connect moves straight on to reading the OBU.
                readObu();
                break;
            case STATE_CONNECT_FAILED:
                showStatus(mConnectStatusStr + "。");
                if (mRetryCount < maxRetryCount) {
                    enableRetryBtn();
                } else {
                    disableRetryBtn();
                    // 第4次连接失败，按钮不可用
                }
                onFailed();
                break;
            // Low battery is not treated as an error here; both outcomes continue to the card
            // read.
            case STATE_READ_OBU_LOW_BATTERY:
            case STATE_READ_OBU_OK:
                readCard();
                break;
            case STATE_READ_OBU_FAILED:
                showStatus("读取OBU信息失败。");
                if (mRetryCount < maxRetryCount) {
                    enableRetryBtn();
                } else {
                    disableRetryBtn();
                    // 第4次失败，按钮不可用
                }
                onFailed();
                break;
            case STATE_READ_CARD_OK:
                // The device is closed before any navigation. From "my_obu" the page runs the card
                // enquiry when ConfigureActivity.getCardDetail is true, otherwise it opens
                // management directly; every other entry goes to the registration check.
                doCloseDevice();
                if (fromMyObuPage()) {
                    if (ConfigureActivity.getCardDetail()) {
                        queryCardDetail();
                    } else {
                        gotoPageObuManage();
                    }
                } else {
                    gotoPageRegister();
                }
                break;
            case STATE_READ_CARD_FAILED:
                // The device is closed on failure too, so a retry goes through the whole chain
                // again from the Bluetooth check and a new connect.
                doCloseDevice();
                showStatus("读卡失败。");
                if (mRetryCount < maxRetryCount) {
                    enableRetryBtn();
                } else {
                    disableRetryBtn();
                    // 第4次失败，按钮不可用
                }
                onFailed();
                break;
            case STATE_CARD_ENQUIRY_FINISH:
                // Reached only after queryCardDetail, so mQueryCardDetail now holds the enquiry
                // text.
                gotoPageObuManage();
                break;
            default:
                break;
        }
    }

    /**
     * Static helper that builds numbered setup steps. For a built-in OBU the result is "1、" plus
     * the card step, a line break, then "2、" plus the search step. Plug-in OBUs get the plug check
     * as an extra first step, and readers or unknown types get a single line.
     */
    public static String connect_tip_str() {
        String plugStep = "检查蓝牙外挂是否插牢";
        String cardStep = "将赣通卡插入OBU，拔出约2/3后再次插入，重复2次";
        String searchStep = "OBU屏幕显示SEARCH...";
        String s = "";
        String type = gUserInformation().getExDeviceType();
        ExDeviceType.ExDeviceName name = ExDeviceType.ExDeviceName.toName(type);
        switch (name){
            case DEVICE_OBU_BLUETOOTH21_INNER:
            case DEVICE_OBU_BLUETOOTH40_INNER:
                s = "1、" + cardStep + "\r\n" + "2、" + searchStep;
                break;
            case DEVICE_OBU_BLUETOOTH21_PLUG:
            case DEVICE_OBU_BLUETOOTH40_PLUG:
                s = "1、" + plugStep + "\r\n" + "2、" + cardStep + "\r\n" + "3、" + searchStep;
                break;
            case DEVICE_READER_BLUETOOTH21:
            case DEVICE_READER_BLUETOOTH40:
                s = "请准备好蓝牙读写卡设备";
                break;
            default:
                s = "请准备好蓝牙读写卡设备";
                break;
        }
        return s;
    }

    // 检测蓝牙设备
    private void checkBtAdapter() {
        // Runs off the calling thread. With no adapter the page reports failure, with Bluetooth on
        // it reports success, and otherwise it opens the system enable request whose answer
        // arrives in onActivityResult. An exception is printed and no state is sent.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
                    // If the adapter is null, then Bluetooth is not supported
                    if (mBtAdapter == null) {
                        sendMessage(STATE_ENABLE_BT_FAILED);
                    }
                    // Ensure Bluetooth is enabled
                    else if (mBtAdapter.isEnabled()) {
                        sendMessage(STATE_ENABLE_BT_OK);
                    } else {
                        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    // 须知：onResume in activity will be invoke before this function !
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 启动本地蓝牙设备
        switch (requestCode) {
            // RESULT_OK continues to the connect step; any other result, such as the user
            // declining, reports failure. Other request codes are ignored.
            case REQUEST_ENABLE_BT:
                if (resultCode == RESULT_OK) {
                    sendMessage(STATE_ENABLE_BT_OK);
                } else {
                    sendMessage(STATE_ENABLE_BT_FAILED);
                }
                break;
            default:
                break;
        }
    }

    // 多线程连接，结果返回到主界面
    private void beginConnectSession() {
        // 多线程执行连接任务
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The flag is cleared again on each attempt so a retry does not inherit the
                    // previous finished value.
                    updateState(STATE_CONNECTING);
                    mConnectFinish = false;
                    ExDevice.ResultData ret = doConnectDevice();
                    // A null result counts as failure with empty text; otherwise getString
                    // supplies the message for either outcome.
                    if ((ret == null) || (!ret.ok())) {
                        mConnectStatusStr = (ret == null) ? "" : ret.getString();
                        updateState(STATE_CONNECT_FAILED);
                    } else {
                        mConnectStatusStr = ret.getString();
                        updateState(STATE_CONNECT_OK);
                    }
                    // Set only after the result state is posted, which ends the countdown loop and
                    // silences any later tick.
                    mConnectFinish = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

        // 多线程定时器，秒表定时提醒
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The count is decremented before each report. With a timeout of 30 the screen
                    // shows 29, 28 and so on down to 0, one per second, and the loop exits on the
                    // next pass. A timeout of 0 or less produces no ticks.
                    int count = getTimeOutSecond();
                    while (!mConnectFinish) {
                        if (count <= 0) {
                            // 倒计时结束，退出本线程
                            return;
                        }
                        count--;
                        mConnectingCount = count;
                        updateState(STATE_CONNECTING_COUNT);
                        XTimer.delayms(1000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void readObu() {
        // 多线程读取OBU信息
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ObuInformation info = doReadObu();
                    mObuInfo = info;
                    // The read counts as good only when XData.strValid accepts obuId; a battery
                    // value of exactly "0" gives STATE_READ_OBU_OK and any other value gives the
                    // low-battery state.
                    if (XData.strValid(info.obuId)) {
                        if (info.obuBattery.equals("0")) {
                            updateState(STATE_READ_OBU_OK);
                        } else {
                            updateState(STATE_READ_OBU_LOW_BATTERY);
                        }
                    } else {
                        updateState(STATE_READ_OBU_FAILED);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void readCard() {
        // 多线程读卡
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // No case in processMessage handles this state; doReadCard then fills the
                    // shared mCardInfo in place and returns whether the read succeeded.
                    updateState(STATE_READING_CARD);
                    if (doReadCard(RegisterConnectDeviceActiviy.mCardInfo)) {
                        updateState(STATE_READ_CARD_OK);
                    } else {
                        updateState(STATE_READ_CARD_FAILED);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }


    // 查询卡状态
    private void queryCardDetail() {
        // The shared transaction data is cleared and given the card number before the enquiry, and
        // its result fields are read from the same object once sendCardEnquiry returns.
        final TransactionData trdata = gTransactionData();
        trdata.clear();
        trdata.card_no = RegisterConnectDeviceActiviy.mCardInfo.getCardId();
        // 多线程查询卡状态
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    gSpiService().sendCardEnquiry();
                    String s = "";
                    // On failure the text is the failure label and description. On success it
                    // shows the response code, marked with × when
                    // ProtocolGtkBeta02.isValidCardStatusCode rejects it, then the status and
                    // permission on a second line.
                    if (!trdata.result_card_enquiry) {
                        s += "卡查询失败" + "  " + trdata.desc_card_enquiry;
                    } else {
                        s += "卡片应答码" + "  " + trdata.card_status_code;
                        if (!ProtocolGtkBeta02.isValidCardStatusCode(trdata.card_status_code)) {
                            s += " " + "× " + trdata.card_status_desc;
                        } else {
                            s += "    " + trdata.card_status_desc;
                        }
                        s += "\r\n" + "卡片状态码: " + trdata.card_status;
                        s += " " + trdata.card_permission;
                    }
                    mQueryCardDetail = s;
                    // Posted with sendMessage directly, so mSessionState is not updated for this
                    // state.
                    sendMessage(STATE_CARD_ENQUIRY_FINISH);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    // 【我的OBU】
    private void gotoPageObuManage() {
        // Passes the card object and the OBU fields as extras, joining install mode and Bluetooth
        // version with a space. finish() removes this page from the back stack.
        Intent intent = new Intent(RegisterConnectDeviceActiviy.this, ObuManageActivity.class);
        String obuVersion = mObuInfo.obuVersion;
        String installMode = mObuInfo.bluetoothInstallMode + " " + mObuInfo.bluetoothVersion;
        String obuBattery = mObuInfo.obuBattery;

        intent.putExtra("cardInfo", mCardInfo);
        intent.putExtra("obuBattery", obuBattery);
        intent.putExtra("obuVersion", obuVersion);
        intent.putExtra("obuInstallMode", installMode);
        intent.putExtra("queryCardDetail", mQueryCardDetail);
        startActivity(intent);
        finish();
    }

    // 【绑定】信息校对
    private void gotoPageRegister() {
        // Copies the OBU id and the card fields into the user information that the registration
        // check page uses.
        gUserInformation().setExDeviceId(mObuInfo.obuId);
        String card_no = RegisterConnectDeviceActiviy.mCardInfo.getCardId();
        gUserInformation().setCardNo(card_no);
        String strCardType = "";
        // Cards recognized by CardDictionary.isCardGtk are named first; other cards get the second
        // label only when getCardType equals "CREDIT", and the third label otherwise, including
        // when the type is null.
        if (CardDictionary.isCardGtk(card_no)) {
            strCardType = "赣通卡";
        } else if (mCardInfo.getCardType() != null && mCardInfo.getCardType().equals("CREDIT")) {
            strCardType = "储值卡";
        } else {
            strCardType = "记账卡";
        }
        gUserInformation().setCardTypeName(strCardType);
        gUserInformation().setCardType(mCardInfo.getCardType());
        gUserInformation().setCardBalance(mCardInfo.getBalance());
        String vehicleNo = transVehicleNo(mCardInfo.getVehicleNumber());
        gUserInformation().setPlateNo(vehicleNo);
        // Unlike the management route, this page is not finished here.
        BaseActivity.forwardTo(this, RegisterCertifyActiviy.class);
    }


    @Override
    public void onClick(View v) {
        // Left cancels and leaves. Right raises mRetryCount and restarts from STATE_IDLE, which
        // checks Bluetooth again and reconnects.
        switch (v.getId()) {
            // 取消连接并退出
            case R.id.btn_bottom_left:
                cancelConnectAndExit();
                break;
            // 重试
            case R.id.btn_bottom_right:
                mRetryCount++;
                updateState(STATE_IDLE);
                break;
        }
    }


    /**
     * 设置顶部栏上图标的事件监听
     */
    @Override
    protected void setTopBarIcon() {
        // Each icon is looked up and may be absent from the layout, hence the null checks. Home
        // exits to the home page, and back cancels the connection the same way as the left bottom
        // button.
        Button home_icon = (Button) findViewById(R.id.market_home_icon);
        Button back_icon = (Button) findViewById(R.id.market_back_icon);

        if (home_icon != null) {
            home_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.market_home_icon:
                            exitToHome();
                            break;
                    }
                }
            });
        }

        if (back_icon != null) {
            back_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.market_back_icon:
                            cancelConnectAndExit();
                            break;
                    }
                }
            });
        }
    }
}
