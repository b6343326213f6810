/*
 * Runs a card-load session as a chain of background steps: turn on Bluetooth if needed, connect
 * the device, read the OBU, read the card, verify it, get MAC1, send the credit request, write the
 * card and send the confirm. Each worker thread stores its results in the shared trdata and passes
 * a state code through updateState to sendMessage. processMessage switches on that code and starts
 * the next step or shows a failure. The step order is fixed by which handler starts which worker.
 * Failures can be retried with the right bottom button, which restarts at STATE_IDLE and counts
 * against maxRetryCount.
 */
package etc.obu.chargetwo;

import android.app.Activity;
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
import etc.obu.data.CardDictionary;
import etc.obu.data.StepFailReason;
import etc.obu.goetc.R;
import etc.obu.register.RegisterConnectDeviceActiviy;
import etc.obu.service.CardInformation;
import etc.obu.service.ExDevice;
import etc.obu.service.ExDeviceType;
import etc.obu.service.ObuInformation;
import etc.obu.test.TestRecharge;
import etc.obu.util.ViewUtil;
import etc.obu.util.XData;
import etc.obu.util.XTimer;

import pl.droidsonroids.gif.GifImageView;

public class ProgressCreditActivity extends SessionActivity implements View.OnClickListener {
	
	/**
	 * When false, initView looks up no views and every view helper returns without drawing, so the
	 * state chain still runs but shows nothing.
	 */
	static private boolean show_view = true;
	/**
	 * When true, the animated sketch is dropped and initView falls back to the static sketch
	 * image.
	 */
	static private boolean disable_gif = false;

	/**
	 * mConnectFinish is shared by the connect thread and the countdown thread, and the countdown
	 * stops once it is set. mObuLowBattery is set by readObu and checked at STATE_READ_OBU_OK.
	 */
	private boolean mConnectOk = false;
	private boolean mConnectFinish = false;
	private int mConnectingCount = 0;
	private boolean mObuLowBattery = false;
	
	/**
	 * Incremented only by the Retry button. Retry is offered while it is below maxRetryCount, so
	 * with 3 the session can be restarted at most three times.
	 */
	private int mRetryCount = 0;
	private int maxRetryCount = 3;
	
	private static ImageView connect_iv;
	private TextView connect_txt;
	private TextView connect_tip_txt;
	
	private TextView detail_tip_txt;
	
	private static ImageView connect_sketch_iv;
	private static GifImageView obu_sketch_iv = null;

	/**
	 * Visibilities chosen once in initView and applied again by viewConnecting on each restart,
	 * because viewConnectFailed hides the static sketch.
	 */
	private int image_sketch = View.GONE;
	private int gif_sketch = View.GONE;
	
	private static ImageView write_card_iv;
	private TextView write_card_txt;
	private TextView write_card_tip_txt;
	/**
	 * Shared limit for the read-card, load-init and write loops. Each loop breaks when ++count
	 * exceeds it, so with 3 a step makes at most four attempts.
	 */
	private int mWriteCardRetry = 3;
		
	private static ImageView bar_vertical;
	
	private static final int REQUEST_ENABLE_BT = 2;
	
	/**
	 * Each code is both the value stored in mSessionState and the message handled by
	 * processMessage, so adding a step means adding a code and a matching case.
	 */
	private static final int STATE_IDLE = 0;
	private static final int STATE_ENABLE_BT_OK = 3;
	private static final int STATE_ENABLE_BT_FAILED = 4;
	private static final int STATE_CONNECTING = 5;
	private static final int STATE_CONNECTING_COUNT = 6;
	private static final int STATE_CONNECT_OK = 7;
	private static final int STATE_CONNECT_FAILED = 8;
	private static final int STATE_READ_OBU_OK = 9;
	private static final int STATE_READ_OBU_FAILED = 10;
	private static final int STATE_READ_CARD_OK = 11;
	private static final int STATE_READ_CARD_FAILED = 12;
	private static final int STATE_CARD_VERIFY_FINISH = 13;
	private static final int STATE_GET_MAC1_FINISH = 14;
	private static final int STATE_GET_MAC2_FINISH = 15;
	private static final int STATE_WRITING = 16;
	private static final int STATE_WRITE_FINISH = 17;
	private static final int STATE_READ_FINISH = 18;
	private static final int STATE_WRITE_CONFIRM = 19;
	private static final int STATE_CARD_ENQUIRY_FINISH = 20;
	private static final int STATE_TEST_ENTER = 21;
	private static final int STATE_TEST_NEXT_LOOP = 22;

	private String str_fail_tip;
	
	private int mSessionState = STATE_IDLE;
	
	/**
	 * Shared transaction record: worker threads fill in its fields and processMessage reads them
	 * to pick the next step.
	 */
	private final TransactionData trdata = gTransactionData(); 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			GoetcApp.getInstance().addActivity(this);
			
			setContentView(R.layout.progress_credit);
			TAG = "ProgressCredit";
			setBackToHome(false);
			setForward(false);
			setTopBarTitle("圈存写卡");
			
			// Long test loops lock rotation here, and onPause unlocks it under the same condition.
			if (ConfigureActivity.getTestMode() && ConfigureActivity.getTestLoopValue()>=1000)
			{
				ViewUtil.disableRotate();
			}

			// Views must be found before STATE_IDLE is posted, because its handler draws on them
			// straight away.
			initView();
			initData();
			updateState(STATE_IDLE);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		if (ConfigureActivity.getTestMode() && ConfigureActivity.getTestLoopValue()>=1000)
		{
			ViewUtil.enableRotate();
		}
		super.onPause();
	}

	private void initData()
	{
		// Clears the results once per activity. A Retry goes back to STATE_IDLE without calling
		// this, so earlier values stay until a step overwrites them.
		trdata.card_mac1 = "";
		trdata.credit_connect_ok = false;
		trdata.credit_read_obu_id = "";
		trdata.credit_read_card_no = "";
		trdata.credit_read_card_balance = "";
		trdata.write_card_ok = false;
		trdata.cardcalc_mac_2 = "";
		trdata.datetime_mac_2 = "";
	}	
	
	private void initView() {
		try {
			
			if ( show_view )
			{
				ViewUtil.setOnClickButtonLeft(this);
				ViewUtil.setOnClickButtonRight(this);
		
				// 取消按钮重试按钮默认隐藏
				disableCancelBtn();
				disableRetryBtn();
		
				connect_iv = (ImageView) findViewById(R.id.connect_iv);// 连接OBU图标
				connect_txt = (TextView) findViewById(R.id.connect_txt); // 连接OBU文本
		
				connect_tip_txt = (TextView) findViewById(R.id.connect_tip_txt); // 连接OBU提示文本
				
				// 连接的图形
				connect_sketch_iv = (ImageView) findViewById(R.id.connect_sketch_iv);
				obu_sketch_iv = (GifImageView)findViewById(R.id.obu_sketch_iv);
				// Keeping the reference null is what every later obu_sketch_iv null check relies
				// on.
				if ( disable_gif )
				{
					obu_sketch_iv = null;
				}
					
				// 根据OBU类型显示不同图形
				String type = gUserInformation().getExDeviceType();
				// The stored device type picks the sketch. Inner and plug OBUs show the animation,
				// and the reader shows only the static image.
				ExDeviceType.ExDeviceName name = ExDeviceType.ExDeviceName.toName(type);
				switch ( name )
				{
					// 内置OBU
					case DEVICE_OBU_BLUETOOTH21_INNER:
					case DEVICE_OBU_BLUETOOTH40_INNER:
						connect_sketch_iv.setImageResource(R.drawable.connect_sketch_inner);
						if ( obu_sketch_iv != null )
							obu_sketch_iv.setImageResource(R.drawable.obu_sketch);
						image_sketch = View.GONE;
						gif_sketch = View.VISIBLE;
						break;
					case DEVICE_OBU_BLUETOOTH21_PLUG:
					case DEVICE_OBU_BLUETOOTH40_PLUG:
						connect_sketch_iv.setImageResource(R.drawable.connect_sketch_outter);
						if ( obu_sketch_iv != null )
							obu_sketch_iv.setImageResource(R.drawable.obu_sketch_plug2);
						image_sketch = View.GONE;
						gif_sketch = View.VISIBLE;
						break;
					// OBU读卡机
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
				}
				
				// obu图片示意
				if ( obu_sketch_iv == null )
				{
					image_sketch = View.VISIBLE;
					gif_sketch = View.GONE;
				}
				
				connect_sketch_iv.setVisibility(image_sketch);
				if ( obu_sketch_iv != null )
					obu_sketch_iv.setVisibility(gif_sketch);
		
				// 圈存写卡图标
				write_card_iv = (ImageView) findViewById(R.id.write_card_iv);
				
				// 圈存写卡文本
				write_card_txt = (TextView) findViewById(R.id.write_card_txt);
				
				// 详述提示
				write_card_tip_txt = (TextView) findViewById(R.id.write_card_tip_txt);
				
				// 分割线
				bar_vertical = (ImageView)findViewById(R.id.bar_vertical);
				bar_vertical.setImageResource(R.drawable.bar_vertical_gray);
				
				// 详细信息
				detail_tip_txt = (TextView)findViewById(R.id.detail_tip_txt);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void processMessage(int msg) {
		super.processMessage(msg);
		
		switch ( msg )
		{
		// Used both for the first run and for each Retry, so it redraws the whole screen before
		// checking the device again.
		case STATE_IDLE:
			viewConnecting();
			checkDeviceSetting();
			break;
		case STATE_ENABLE_BT_OK:
			beginConnectSession();
			break;
		case STATE_ENABLE_BT_FAILED:
			setFailReason(StepFailReason.CreditFailReason.CONNECT_FAIL);
			viewConnectFailed();
			break;
		case STATE_CONNECTING:
			ViewUtil.IconDoing(connect_iv);
			break;
		case STATE_CONNECTING_COUNT:
			// 连接未完成时显示倒计时
			if ( !mConnectFinish )
			{
				// For example, with a 30 s timeout the countdown thread first posts 29, and the
				// tip reads the connect hint followed by " 29s".
				String s = " " + mConnectingCount + "s";
				showConnectTip(colorTip(), connect_tip_str() + s);
			}
			break;
		case STATE_CONNECT_OK:
			readObu();
			break;
		case STATE_CONNECT_FAILED:
			setFailReason(StepFailReason.CreditFailReason.CONNECT_FAIL);
			viewConnectFailed();
			break;
		case STATE_READ_OBU_OK:
			// A low battery ends the session at the connect step even though the OBU was read.
			if ( mObuLowBattery )
			{
				setFailReason(StepFailReason.CreditFailReason.OBU_LOW_BATTERY);
				viewConnectFailed();
				
				str_fail_tip = "OBU电量不足，请先充电后再使用";
				showConnectTip(colorWarning(), str_fail_tip);
				break;
			}
			
			viewConnectPass();
			viewWriting();
			readCard();
			break;
		case STATE_READ_OBU_FAILED:
			setFailReason(StepFailReason.CreditFailReason.READ_OBU_FAIL);
			viewConnectFailed();
			
			str_fail_tip = "读OBU信息失败";
			showConnectDetail(colorWarning(), str_fail_tip);
			break;
		case STATE_READ_CARD_OK:
			
			if ( ConfigureActivity.getTestMode() )
			{
				// In test mode the card balance is recorded before the load starts.
				TestRecharge.updateTestBalance(trdata.card_balance_int());
			}
			
			// The card read from the device must match the registered card number, and the order
			// amount must be above zero, before verification starts.
			if ( trdata.card_no.equals(trdata.credit_read_card_no) )
			{
				if ( trdata.ord_amt_int() > 0 )
					cardVerify();
				else
				{
					setFailReason(StepFailReason.CreditFailReason.READ_CARD_FAIL);
					str_fail_tip =  "圈存金额有误：￥" + trdata.ord_amt_yuan();
					viewWriteFailed(str_fail_tip);				
				}
			}
			else
			{
				setFailReason(StepFailReason.CreditFailReason.CARD_NUMBER_FAIL);
				str_fail_tip =  "卡号有误，您注册的卡号为：";
				str_fail_tip += CardDictionary.cardIdEncrypt(trdata.card_no);
				viewWriteFailed(str_fail_tip);				
			}
			break;
		case STATE_READ_CARD_FAILED:
			setFailReason(StepFailReason.CreditFailReason.READ_CARD_FAIL);
			str_fail_tip =  "读卡失败，请看卡片是否插好";
			viewWriteFailed(str_fail_tip);
			break;
		case STATE_CARD_VERIFY_FINISH:

			if ( trdata.result_card_verify )	
				getMac1();
			else
			{
				setFailReason(StepFailReason.CreditFailReason.CARD_VERIFY_FAIL);
				str_fail_tip = "卡验证失败";
				str_fail_tip += CardDictionary.cardIdTail(trdata.card_no);
				viewWriteFailed(str_fail_tip);
			}
			break;
		case STATE_GET_MAC1_FINISH:
			// A valid MAC1 from the load init is needed to build the credit request.
			if ( XData.strValid(trdata.card_mac1) )	
				doCreditRequest();
			else
			{
				setFailReason(StepFailReason.CreditFailReason.INITIALIZE_FOR_LOAD_FAIL);
				str_fail_tip = "圈存初始化失败";
				viewWriteFailed(str_fail_tip);				
			}
			break;
		case STATE_GET_MAC2_FINISH:
			// Without datetime_mac_2 the write is skipped and the confirm is sent anyway.
			// STATE_WRITE_CONFIRM then reports a request failure, since this field is checked
			// first there.
			if ( XData.strValid(trdata.datetime_mac_2) )
			{
				showTip("写卡中请稍候...");
				writeCard();
			}
			else
			{
				doCreditConfirm();
			}
			break;
		case STATE_WRITE_FINISH:
			doCreditConfirm();
			break;
		case STATE_WRITE_CONFIRM:
			// Success needs both the confirm and the card write. The failure branches are tested
			// in order: request, then write, then confirm.
			if ( trdata.result_credit_confirm 
				&& trdata.write_card_ok )
			{
				viewWritePass();
				
				if ( ConfigureActivity.getTestMode() )
				{
					TestRecharge.accTestSuccessCount();
					TestRecharge.updateTestBalance(trdata.card_balance_int());
					
					onTestOnce();
				}
				else
				{
					BaseActivity.forwardTo(this, ProgressCreditSuccessActiviy.class);
				}
			}
			else if ( !XData.strValid(trdata.datetime_mac_2) )
			{
				str_fail_tip = "圈存请求失败";
				setFailReason(StepFailReason.CreditFailReason.CREDIT_REQUEST_FAIL);
				viewWriteFailedFinal(str_fail_tip);	
				// viewWriteFailedFinal does not end a test run, so each final-failure branch calls
				// onTestOnce itself.
				onTestOnce();
			}
			else if ( !trdata.write_card_ok )
			{
				str_fail_tip = "圈存写卡失败";
				setFailReason(StepFailReason.CreditFailReason.CREDIT_FOR_LOAD_FAIL);
				viewWriteFailedFinal(str_fail_tip);
				onTestOnce();
			}
			else if ( !trdata.result_credit_confirm )
			{
				str_fail_tip = "圈存确认失败";
				setFailReason(StepFailReason.CreditFailReason.CREDIT_CONFIRM_FAIL);
				viewWriteFailedFinal(str_fail_tip);	
				onTestOnce();
			}
			break;
		default:
			break;
		}
		
	}
	
	private void checkDeviceSetting()
	{
		// 根据连接方式确定使用什么设备（蓝牙/USB方式）
		switch ( getDeviceType() )
		{
		// Bluetooth 2.1 and USB host go straight on. FT311 and Bluetooth 4.0 first check the
		// phone's adapter. Any other type posts no state, so the screen stays on connecting.
		case DEV_BLUETOOTH21:
			updateState(STATE_ENABLE_BT_OK);
			break;
		case DEV_FT311:
		case DEV_BLUETOOTH40:
			checkBtAdapter();
			break;
		case DEV_USBHOST_OBU:
			updateState(STATE_ENABLE_BT_OK);
			break;
		default:
			break;
		}
	}
	
	private void goHome()
	{
		// Waits 2 s on a background thread and then leaves to home, so the caller is not blocked.
		new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					XTimer.delayms(2000);
					exitToHome();
				} catch ( Exception e ) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	private void checkBtAdapter()
	{
		// 检查手机蓝牙设备
		new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
					// A null adapter means the phone has no Bluetooth, which is handled like a
					// refused enable.
					if ( mBtAdapter == null )
					{
						// show fail
						updateState(STATE_ENABLE_BT_FAILED);
					}
					else if ( mBtAdapter.isEnabled() )
					{
						// 蓝牙已开启
						updateState(STATE_ENABLE_BT_OK);
					}
					else
					{
						// 弹出蓝牙开启对话框
						Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						// The user's answer comes back through onActivityResult with
						// REQUEST_ENABLE_BT.
						startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
					}
				} catch ( Exception e ) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_ENABLE_BT:
				// Only RESULT_OK moves on to connecting. Any other result posts
				// STATE_ENABLE_BT_FAILED.
				if (resultCode == Activity.RESULT_OK) {
					updateState(STATE_ENABLE_BT_OK);
				} else {
					updateState(STATE_ENABLE_BT_FAILED);
				}
				break;
		}
	}
		
	private void beginConnectSession()
	{
		// 异步建立设备连接
		mConnectOk = false;
		mConnectFinish = false;
		mConnectingCount = 0;
		mObuLowBattery = false;
		
		new Thread(
		new Runnable(){
			@Override
			public void run() {
				try {
					updateState(STATE_CONNECTING);
					
					mConnectFinish = false;
					
					ExDevice.ResultData results = doConnectDevice();
					// A null result is treated the same as a failed connect.
					if ( results != null && results.ok() )
					{
						mConnectOk = true;
						trdata.credit_connect_ok = true;
						updateState(STATE_CONNECT_OK);
					}
					else
					{
						trdata.credit_connect_ok = false;
						updateState(STATE_CONNECT_FAILED);
					}
					// Set after the outcome is posted, which is what stops the countdown thread.
					mConnectFinish = true;
				} catch ( Exception e ) {
					e.printStackTrace();
				}
			}
		}).start();

		new Thread(
		new Runnable(){
			@Override
			public void run() {
				try {
					// 连接超时倒计时
					int count = getTimeOutSecond();
					// Post-decrement: with a timeout of 30 the loop runs up to 30 times and shows
					// 29 down to 0, one second apart, ending early once the connect finishes.
					while ( !mConnectFinish && count-->0 )
					{
						mConnectingCount = count;
						updateState(STATE_CONNECTING_COUNT);
						XTimer.delayms(1000);
					}
				} catch ( Exception e ) {
					e.printStackTrace();
				}
			}
		}).start();
		
	}
	
	private void readObu()
	{
		new Thread(
		new Runnable(){
			@Override
			public void run() {
				try {
					ObuInformation obuInfo = doReadObu();
					// An OBU id that is not valid counts as a failed read, and the stored id is
					// cleared.
					if ( XData.strValid(obuInfo.obuId) )
					{
						trdata.credit_read_obu_id = obuInfo.obuId;
						// Any battery value other than "0" is treated as low and flagged for
						// STATE_READ_OBU_OK.
						if ( !obuInfo.obuBattery.equals("0") )
						{
							mObuLowBattery = true;
						}
						updateState(STATE_READ_OBU_OK);
					}
					else
					{
						trdata.credit_read_obu_id = "";
						updateState(STATE_READ_OBU_FAILED);
					}
				} catch ( Exception e ) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	private void readCard()
	{
		new Thread(
		new Runnable(){
			@Override
			public void run() {
				try {
					
					boolean read_ok = false;
					int count = 0;
					do
					{
						// A fresh CardInformation on each attempt, so a failed try cannot leave
						// fields from an earlier one.
						CardInformation mCardInfo = new CardInformation();
						if ( doReadCard(mCardInfo) )
						{
							read_ok = true;
							trdata.credit_read_card_no = mCardInfo.getCardId();
							// Both card_balance and credit_read_card_balance take the read
							// balance. getMac1 later replaces card_balance with the balance
							// returned by the load init.
							String balance = XData.int_to_str(mCardInfo.getBalance());
							trdata.card_balance = balance;
							trdata.credit_read_card_balance = balance;
						}
						else
						{
							read_ok = false;
							trdata.credit_read_card_no = "";
							trdata.credit_read_card_balance = "";
						}
						
						if ( read_ok )
							break;
							
						// Each failure waits 2 s before the next try. After the fourth failure
						// count becomes 4, which exceeds 3, and the loop ends.
						if ( ++count > mWriteCardRetry )
							break;
						XTimer.delayms(2000);
					}
					while ( !read_ok );
					
					// count is the number of failed attempts. For example, success on the third
					// try leaves count at 2, which logs "retry=2" and adds 1 to the test retry
					// total.
					if ( count > 1 )
					{
						logErr("readCard retry=" + count);
						TestRecharge.addWriteRetry(count-1);
					}
					
					if ( read_ok )
					{
						updateState(STATE_READ_CARD_OK);
					}
					else
					{
						updateState(STATE_READ_CARD_FAILED);
					}
				} catch ( Exception e ) {
					e.printStackTrace();
				}
			}
		}).start();
	
	}
	
	private void cardVerify()
	{
		new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					 // Posts with sendMessage directly rather than updateState, so mSessionState
					 // keeps its previous value for this step.
					 gSpiService().sendCardVerify();
					 sendMessage(STATE_CARD_VERIFY_FINISH);				
				} catch ( Exception e ) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	private void getMac1()
	{
		// 获取两个MAC
		new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					int count = 0;
					boolean mac1_ok = false;
					
					// Waits 1 s before the first load-init attempt.
					XTimer.delayms(1000);
					do {
						int credit = trdata.ord_amt_int();
						// The amount sent is the order amount as an int, the same value later
						// added to the balance in writeCard.
						ExDevice.ResultData results = doInitializeForLoad(trdata.card_no, "", credit);
						if ( results.ok() )
						{
							// A successful result is used only if it carries an
							// InitializeForLoadResult. Otherwise the attempt is logged and
							// retried.
							if ( results.getObject() instanceof ExDevice.InitializeForLoadResult ) {
								ExDevice.InitializeForLoadResult data = (ExDevice.InitializeForLoadResult)results.getObject();
								trdata.card_balance = data.balanceOld;
								trdata.card_counter = data.onlineSn;
								trdata.card_random = data.random;
								// MAC1 is the field STATE_GET_MAC1_FINISH checks, so leaving it
								// empty here routes to the load-init failure.
								trdata.card_mac1 = data.mac1;
								trdata.cardcalc_mac_2 = data.mac2CardCalculate;
								mac1_ok = true;
							} else {
								logErr("doInitializeForLoad: result error");
							}
						} else {
							logErr("doInitializeForLoad: failed");
						}
						if ( mac1_ok )
							break;
						if ( ++count > mWriteCardRetry )
							break;
						XTimer.delayms(2000);
					} while ( !mac1_ok );
					
					if ( count > 1 )
					{
						logErr("doInitializeForLoad retry=" + count);
						TestRecharge.addWriteRetry(count-1);
					}
				} catch ( Exception e ) {
					e.printStackTrace();
				}
				// Posted outside the try, so it is sent even after an exception, and the handler
				// then decides from card_mac1.
				updateState(STATE_GET_MAC1_FINISH);
			}
		}).start();
	}
	
	private void doCreditRequest()
	{
		// 圈存请求
		new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					gSpiService().sendCreditRequest();
					// Moves on whatever the request returned. The handler branches on whether
					// datetime_mac_2 was filled in.
					updateState(STATE_GET_MAC2_FINISH);
				} catch ( Exception e ) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	private void writeCard()
	{
		// 圈存写卡
		new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					boolean write_ok = false;
					int count = 0;
					
					// Waits 1 s before writing, with the same retry limit and 2 s spacing as the
					// other loops.
					XTimer.delayms(1000);
					do
					{
						// A valid TAC string is the only sign that the write succeeded.
						String tac = doCreditForLoad(trdata.datetime_mac_2);
						if ( XData.strValid(tac) )
						{
							write_ok = true;
							trdata.write_card_ok = true;
							trdata.card_tac = tac;
							int balance = trdata.card_balance_int();
							int credit = trdata.ord_amt_int();
							// For example, with an old balance of 1000 and an order amount of 500,
							// card_balance becomes "1500".
							trdata.card_balance = String.valueOf(balance+credit);
						}
						else
						{
							write_ok = false;
							trdata.write_card_ok = false;
							trdata.card_tac = "";
						}
						// The credit time is stamped on every attempt, so it holds the time of the
						// last try.
						trdata.credit_time = XTimer.datetimeString("yyyy-MM-dd HH:mm:ss");
						
						if ( write_ok )
							break;
							
						if ( ++count > mWriteCardRetry )
							break;
						XTimer.delayms(2000);
					}
					while ( !write_ok );
					
					if ( count > 1 )
					{
						logErr("doCreditForLoad retry=" + count);
						TestRecharge.addWriteRetry(count-1);
					}
				} catch ( Exception e ) {
					e.printStackTrace();
				}
				// Always posted, even after an exception, so the confirm is sent whatever the
				// write outcome.
				updateState(STATE_WRITE_FINISH);
			}
		}).start();
	}
	
	private void doCreditConfirm()
	{
		// 圈存确认
		new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					gSpiService().sendCreditConfirm();
					// The handler decides the outcome from result_credit_confirm, write_card_ok
					// and datetime_mac_2.
					updateState(STATE_WRITE_CONFIRM);
				} catch ( Exception e ) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private void updateState(int state)
	{
		// Records the state before posting it. Worker threads call this method, so the code
		// crosses threads only as a message.
		mSessionState = state;
		sendMessage(mSessionState);
	}
	
	private void onFinish()
	{
		// Closes the device on success, and on failure once no retry is left.
		doCloseDevice();
	}
	
	private void onTestOnce()
	{
		// Outside test mode this does nothing. In test mode every end of a session leaves to home
		// so the next loop can start.
		if ( ConfigureActivity.getTestMode() )
		{
			exitToHome();
		}
	}
	
	//-------------------------------------------
	// 画面显示
	//-------------------------------------------
	private void viewConnecting()
	{
		if ( show_view )
		{
			// 连接中...
			ViewUtil.IconDoing(connect_iv);
			connect_txt.setTextColor(colorDoing());
			connect_txt.setText("设备连接中...");
			showConnectTip(colorTip(), connect_tip_str());
			
			// 圈存写卡等待
			ViewUtil.IconGray(write_card_iv);
			write_card_txt.setTextColor(colorGray());
			write_card_txt.setText("圈存写卡");
			showWriteTip(colorTip(), "");
			
			connect_sketch_iv.setVisibility(image_sketch);
			if ( obu_sketch_iv != null )
				obu_sketch_iv.setVisibility(gif_sketch);
			
			// 分割线灰色
			bar_vertical.setImageResource(R.drawable.bar_vertical_gray);

			showTip("");
			
			enableCancelBtn();
			disableRetryBtn();
		}		
	}
	
	private void viewConnectPass()
	{
		if ( show_view )
		{
			// 成功
			ViewUtil.IconOk(connect_iv);
			connect_txt.setTextColor(colorPass());
			connect_txt.setText("设备连接成功");
			showConnectTip(colorTip(), connect_tip_str());
			
			// 分割线绿色
			bar_vertical.setImageResource(R.drawable.bar_vertical_green);
			
			// tip提示
			showTip("");
			
			enableCancelBtn();
			disableRetryBtn();
		}
	}
	
	private void viewConnectFailed()
	{
		if ( show_view )
		{
			// 失败
			ViewUtil.IconFail(connect_iv);
			connect_txt.setTextColor(colorPass());
			connect_txt.setText("设备连接失败");
			connect_sketch_iv.setVisibility(View.GONE);
			
			enableCancelBtn();
			
			String s = "请检查OBU蓝牙外挂是否插好，手机的蓝牙是否开启。";
			// Retry is offered while mRetryCount is below maxRetryCount. After the third Retry the
			// device is closed and only Cancel remains.
			if ( mRetryCount < maxRetryCount )
			{
				enableRetryBtn();
				s += "\r\n点击“重试”圈存，\r\n或点击“取消”退出。";
			}
			else
			{
				onFinish();
				
				disableRetryBtn();
				s += "\r\n已经重试"+maxRetryCount+"次，请点击“取消”退出。";
			}
			
			showConnectTip(colorWarning(), s);
			showTip("");
			
			// Ends the session here in test mode, since connect failures have no separate final
			// path.
			onTestOnce();
		}
	}
	
	private void viewWriting()
	{
		if ( show_view )
		{
			// 写卡中
			ViewUtil.IconDoing(write_card_iv);
			write_card_txt.setTextColor(colorDoing());
			write_card_txt.setText("圈存写卡中...");
			showWriteTip(colorTip(), "设备写卡中，请耐心等待...");
			
			showTip("");
			
			disableCancelBtn();
			disableRetryBtn();
		}		
	}
	
	private void viewWriteFailed(String tip)
	{
		// Failures routed here may be retried, subject to the same limit as connect failures.
		viewWriteFailedCommon(tip, true);
		onTestOnce();
	}
	
	private void viewWriteFailedFinal(String tip)
	{
		// Used after the credit request has gone out, so no Retry is offered.
		viewWriteFailedCommon(tip, false);
	}
	
	private void viewWriteFailedCommon(String tip, boolean allowRetry)
	{
		if ( show_view )
		{
			// 写卡失败
			ViewUtil.IconFail(write_card_iv);
			write_card_txt.setTextColor(colorPass());
			write_card_txt.setText("圈存写卡失败");
			
			enableCancelBtn();
			
			String s = tip;
			if ( allowRetry )
			{
				// Same limit as viewConnectFailed. With maxRetryCount 3, the fourth failure closes
				// the device and hides Retry.
				if ( mRetryCount < maxRetryCount )
				{
					enableRetryBtn();
					s += "\r\n点击“重试”圈存，\r\n或点击“取消”退出。";
				}
				else
				{
					onFinish();
					
					disableRetryBtn();
					s += "\r\n已经重试"+maxRetryCount+"次，请点击“取消”退出。";
				}
			}
			else
			{
				// A final failure always closes the device and leaves only Cancel.
				onFinish();
				
				disableRetryBtn();
				s += "\r\n请点击“取消”退出。";
			}
				
			showWriteTip(colorWarning(), s);
			
			showTip("");
		}
	}
	
	private void viewWritePass()
	{
		if ( show_view )
		{
			// The device is closed before the success screen is drawn.
			onFinish();
			
			ViewUtil.IconOk(write_card_iv);
			write_card_txt.setTextColor(colorPass());
			write_card_txt.setText("圈存写卡成功");
			
			showWriteTip(colorTip(), "");
			
			showTip("");
			
			disableCancelBtn();
			disableRetryBtn();
		}
	}
	

	//----------------------------------------------------------
	// Tip显示
	//----------------------------------------------------------
	private void showTip(String s)
	{
		// 不显示
	}
	
	// 详细提示
	private void showConnectDetail(int color, String s)
	{
		// Connect detail is shown in the write-card tip area, under the second step.
		if ( show_view )
		{
			showWriteTip(color, s);
		}
	}
	
	// 连接提示字符
	private String connect_tip_str()
	{
		// Uses the same hint text as the device registration screen.
		return RegisterConnectDeviceActiviy.connect_tip_str();
	}
	
	private void showConnectTip(int color, String s)
	{
		if ( show_view )
		{
			connect_tip_txt.setTextColor(color);
			connect_tip_txt.setText(s);
		}
	}
	
	private void showWriteTip(int color, String s)
	{
		if ( show_view )
		{
			write_card_tip_txt.setTextColor(color);
			write_card_tip_txt.setText(s);
		}
	}
	
	//----------------------------------------------------------
	// 颜色定义
	//----------------------------------------------------------
	// 通过颜色
	private int colorPass()
	{
		// Pass and doing colours are both black. The step icon is what tells them apart.
		return getResources().getColor(R.color.black);
	}
	
	// 灰色（未开始）
	private int colorGray()
	{
		return getResources().getColor(R.color.credit_step_gray);
	}

	// 正在执行中
	private int colorDoing()
	{
		return getResources().getColor(R.color.black);
	}

	// 下方文字说明
	private int colorTip()
	{
		return getResources().getColor(R.color.recharge_tip_txt);
	}
	
	// 警告，错误提示
	private int colorWarning()
	{
		return getResources().getColor(R.color.recharge_warning_txt);
	}

	private void setFailReason(StepFailReason.CreditFailReason fail)
	{
		// Failure reasons are kept by TestRecharge and set before each failure view is shown.
		TestRecharge.setFailReason(fail);
	}
	
	//---------------------------------------------------------- 
	// 接口实现
	//----------------------------------------------------------
	@Override
	public void onClick(View v) {
		
		// testing mode
		if ( ConfigureActivity.getTestMode() )
		{
			// In test mode both bottom buttons are ignored, so only the automatic flow runs.
			return;
		}
		
		switch ( v.getId() )
		{
		case R.id.btn_bottom_left:
			cancelConnectAndExit();
			break;
		case R.id.btn_bottom_right:
			// Counts the retry before restarting, so viewConnectFailed and viewWriteFailedCommon
			// see the new total.
			++mRetryCount;
			updateState(STATE_IDLE);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void setTopBarIcon() {
		// Home leaves straight away, while Back runs cancelConnectAndExit, the same call as the
		// Cancel button. Either icon may be missing from the layout, hence the null checks.
		Button market_home_icon = (Button)findViewById(R.id.market_home_icon);
		Button market_back_icon = (Button)findViewById(R.id.market_back_icon);
		
		if ( market_home_icon != null ) {
			market_home_icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch ( v.getId() ) {
						case R.id.market_home_icon:
							exitToHome();
							break;
						default:
							break;
					}
				}
			});
		}
		
		if ( market_back_icon != null ) {
			market_back_icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch ( v.getId() ) {
						case R.id.market_back_icon:
							cancelConnectAndExit();
							break;
						default:
							break;
					}
				}
			});
		}

	}			

}
