/*
 * Runs one load-to-card session against an external OBU or card reader and shows its progress on a
 * two-step screen: device connection, then card writing. Each device step runs on its own worker
 * thread and reports its outcome through updateState, and processMessage reacts to that state code
 * by updating the views and starting the next step. The normal order is device check, Bluetooth
 * enable, connect, read OBU, read card and offline write, ending in the success screen or, in test
 * mode, a recorded result and an exit to home. Results pass between threads through the shared
 * transaction object trdata and a few session flags.
 */
package etc.obu.test;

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
import etc.obu.chargetwo.ProgressCreditSuccessActiviy;
import etc.obu.chargetwo.TransactionData;
import etc.obu.data.StepFailReason;
import etc.obu.goetc.R;
import etc.obu.register.RegisterConnectDeviceActiviy;
import etc.obu.service.CardInformation;
import etc.obu.service.ExDevice;
import etc.obu.service.ExDeviceType;
import etc.obu.service.ObuInformation;
import etc.obu.util.ViewUtil;
import etc.obu.util.XData;
import etc.obu.util.XTimer;

import pl.droidsonroids.gif.GifImageView;

public class TestProtocolActivity extends SessionActivity implements View.OnClickListener {
		
	/**
	 * Request code passed to startActivityForResult for the Bluetooth enable prompt and matched
	 * again in onActivityResult.
	 */
	private static final int REQUEST_ENABLE_BT = 2;
	
	/**
	 * State codes double as message codes: updateState sends them and processMessage switches on
	 * them, so each value must stay unique within this activity.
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
	private static final int STATE_TEST_START = 20;
	private static final int STATE_TEST_FINISH = 21;
	
	/**
	 * Connection flags are written by the connect and countdown worker threads and read by
	 * processMessage, and beginConnectSession resets them at the start of each attempt.
	 */
	private boolean mConnectOk = false;	
	private boolean mConnectFinish = false;
	private int mConnectingCount = 0;
	private boolean mObuLowBattery = false;
	
	/**
	 * Compared with maxRetryCount to decide whether failure views offer the retry button or close
	 * the device and only allow cancel.
	 */
	private int mRetryCount = 0;			// 重试次数
	private int maxRetryCount = 3;			// 最大重试
	
	private ImageView   connect_iv;  		
	private TextView 	connect_txt;    	
	private TextView    connect_tip_txt; 
	private ImageView	connect_sketch_iv;
	private GifImageView obu_sketch_iv;
	/**
	 * Visibility chosen in initView for the static sketch and the animated sketch, stored so
	 * viewConnecting can restore both after viewConnectFailed has hidden the static sketch.
	 */
	private int image_sketch = View.GONE;
	private int gif_sketch = View.GONE;
	
	private TextView 	detail_tip_txt;  		
	
	private ImageView   write_card_iv;  	
	private TextView 	write_card_txt;   	
	private TextView 	write_card_tip_txt; 
	
	private ImageView 	bar_vertical;    
	
	private String str_fail_tip;		// 失败提示语
	/**
	 * Pause in milliseconds between the card read and the card write, used only by
	 * testDeviceProtocol.
	 */
	private int mCommandInterval = 3000; // 命令间隔ms	
	/**
	 * With the value 3, writeCardOffline makes up to four write attempts: the first one plus three
	 * retries.
	 */
	private int mWriteCardRetry = 3; // 写卡失败后的重试次数
	
	private int mSessionState = STATE_IDLE;	
	/**
	 * Shared transaction record that the worker threads fill in and processMessage reads, for
	 * example the balance and the write result.
	 */
	private final TransactionData trdata = gTransactionData();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Setup errors are only printed, so a failure here leaves the activity open with whatever
		// views were already bound.
		try {
			super.onCreate(savedInstanceState);
			GoetcApp.getInstance().addActivity(this);
			
			setContentView(R.layout.progress_credit);	
			TAG = "ProgressCredit";
			setBackToHome(false);
			setForward(false);
			setTopBarTitle("圈存写卡");
						
			initView();
			initData();
			
			// Posting STATE_IDLE starts the whole chain: processMessage shows the connecting view
			// and begins the device check.
			updateState(STATE_IDLE);				
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * Clears the result fields from any earlier session so later checks in processMessage only see
	 * values written in this one.
	 */
	private void initData() {	
		
		trdata.card_mac1 = "";		
		trdata.credit_connect_ok = false;

		trdata.credit_read_obu_id = "";
		trdata.credit_read_card_no = "";
		trdata.credit_read_card_balance = "";
			
		trdata.write_card_ok = false;
		trdata.cardcalc_mac_2 = "";
		trdata.datetime_mac_2 = "";
	}	
	
	/**
	 * Binds the step views and picks the connection sketch from the device type stored for the
	 * user; failures are only printed.
	 */
	private void initView() {
		try {			
			ViewUtil.setOnClickButtonLeft(this);
			ViewUtil.setOnClickButtonRight(this);	
		
			disableCancelBtn();
			disableRetryBtn();			
		
			connect_iv = (ImageView) findViewById(R.id.connect_iv);  		
			connect_txt = (TextView) findViewById(R.id.connect_txt);    	
			connect_tip_txt = (TextView) findViewById(R.id.connect_tip_txt); 	
			connect_sketch_iv = (ImageView) findViewById(R.id.connect_sketch_iv);			
			obu_sketch_iv = (GifImageView) findViewById(R.id.obu_sketch_iv);
			
			// 示意图、type
			String type = gUserInformation().getExDeviceType();
			ExDeviceType.ExDeviceName name = ExDeviceType.ExDeviceName.toName(type);
			switch(name) {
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
				// Unknown device types keep a default static image but hide both sketches.
				default:
					connect_sketch_iv.setImageResource(R.drawable.connect_sketch_inner);
					image_sketch = View.GONE;
					gif_sketch = View.GONE;
					break;
			}
			
			connect_sketch_iv.setVisibility(image_sketch);
		    obu_sketch_iv.setVisibility(gif_sketch);
			
			write_card_iv = (ImageView) findViewById(R.id.write_card_iv);  	
			write_card_txt = (TextView) findViewById(R.id.write_card_txt);   	
			write_card_tip_txt = (TextView) findViewById(R.id.write_card_tip_txt); 	
			
			bar_vertical = (ImageView) findViewById(R.id.bar_vertical);    
			bar_vertical.setImageResource(R.drawable.bar_vertical_gray);
			
			detail_tip_txt = (TextView) findViewById(R.id.detail_tip_txt);  
		
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}

	@Override
	protected void processMessage(int msg) {
		super.processMessage(msg);
		switch (msg) {
		case STATE_IDLE:
			viewConnecting();
			checkDeviceSetting();
			break;
		
		case STATE_ENABLE_BT_OK:
				beginConnectSession();
			break;
		case STATE_ENABLE_BT_FAILED:
			viewConnectFailed();
			break;
		case STATE_CONNECTING:
			ViewUtil.IconDoing(connect_iv);
			break;
		case STATE_CONNECTING_COUNT:
			// Countdown ticks that arrive after the connect thread has finished are ignored, so a
			// late tick cannot overwrite the final connect tip.
			if (!mConnectFinish) {	
				String s = " " + mConnectingCount + "s";
				showConnectTip(colorTip(), connect_tip_str() + s);	
			}
			break;
		case STATE_CONNECT_OK:			
			readObu();			
			break;
		case STATE_CONNECT_FAILED:
			viewConnectFailed();
			break;		
		case STATE_READ_OBU_OK:
			// A low-battery OBU counts as a connection failure, so the card is never read or
			// written.
			if (mObuLowBattery) {
				viewConnectFailed();
				str_fail_tip = "OBU电量不足，请先充电后再使用";
				showConnectTip(colorWarning(), str_fail_tip);
			} else {
				viewConnectPass();
				viewWriting();
				readCard();		
			}
			break;
		case STATE_READ_OBU_FAILED:
			viewConnectFailed();
			str_fail_tip = "读OBU信息失败";
			showConnectDetail(colorWarning(), str_fail_tip);
			break;		
		case STATE_READ_CARD_OK:
			// In test mode the balance read before writing is recorded, and it is recorded again
			// after a successful write.
			if (ConfigureActivity.getTestMode()) {
				TestRecharge.updateTestBalance(trdata.card_balance_int());
			}
			writeCardOffline();			
			break;
		case  STATE_READ_CARD_FAILED:
			setFailReason(StepFailReason.CreditFailReason.READ_CARD_FAIL);
			str_fail_tip = "读卡失败，请看卡片是否插好";
			viewWriteFailed(str_fail_tip);
			break;			
		// A write failure at this point uses the final failure view, which offers no retry, unlike
		// a card read failure.
		case STATE_WRITE_FINISH:
			if (!trdata.write_card_ok) {
				setFailReason(StepFailReason.CreditFailReason.CREDIT_FOR_LOAD_FAIL);
			}
			if (trdata.write_card_ok) {		
				viewWritePass();
				if (ConfigureActivity.getTestMode()) {
					TestRecharge.accTestSuccessCount();
					TestRecharge.updateTestBalance(trdata.card_balance_int());
					onTestOnce();
				} else {
					BaseActivity.forwardTo(this, ProgressCreditSuccessActiviy.class);
				}
			} else {
				str_fail_tip = "圈存写卡失败";
				viewWriteFailedFinal(str_fail_tip);
			}
			break;
		case STATE_TEST_START:
			testDeviceProtocol();			
			break;
		case STATE_TEST_FINISH:
			// Test-run results are reported as toasts only when no card number was read.
			if (!XData.strValid(trdata.credit_read_card_no)) {
				GoetcApp.showToast("读卡失败");
				if (trdata.write_card_ok) {
					GoetcApp.showToast("写卡成功");
				} else {
					GoetcApp.showToast("写卡失败");
				}
			}
			break;			
		default:
			break;
		}
	}	
	

	/**
	 * Bluetooth 2.1 and USB-host devices go straight to connecting; FT311 and Bluetooth 4.0 first
	 * check the system adapter. Any other type posts no state, so the screen stays on the
	 * connecting view.
	 */
	private void checkDeviceSetting() {
		switch(getDeviceType()) {
		case DEV_BLUETOOTH21:
			updateState(STATE_ENABLE_BT_OK);
			break;
		case DEV_USBHOST_OBU:
			updateState(STATE_ENABLE_BT_OK);
			break;
		case DEV_FT311:
		case DEV_BLUETOOTH40:
			checkBtAdapter();
			break;
		default:
			break;
		}
	}

	/**
	 * Checks the adapter on a worker thread. Without an adapter the session fails; with the
	 * adapter off the system enable prompt is shown and onActivityResult continues the flow.
	 */
	private void checkBtAdapter() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
						// 1.检查bluetooth适配器
					BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
					if (mBtAdapter == null) {
							// 设备不支持蓝牙
						updateState(STATE_ENABLE_BT_FAILED);
						return;
					}
					
						// 2.判断蓝牙adapter已经启动
					if (mBtAdapter.isEnabled()) {
						updateState(STATE_ENABLE_BT_OK);						
					} else {
						// Intent意图，启动Bluetooth授权
						Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(enableIntent, REQUEST_ENABLE_BT); 
					}													
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}		
	  ).start();
	}	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_ENABLE_BT: // 请求启动蓝牙后的返回值
			if (resultCode == Activity.RESULT_OK) {				
				updateState(STATE_ENABLE_BT_OK);			
			} else {
				updateState(STATE_ENABLE_BT_FAILED);
			}
			break;
		}
	}
	
	/**
	 * Starts two threads: one performs the connection and posts the result, the other posts a
	 * countdown tick each second until the connection finishes or time runs out.
	 */
	private void beginConnectSession() {
		mConnectOk = false;
		mConnectFinish = false;
		mConnectingCount = 0;
		mObuLowBattery = false;
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					updateState(STATE_CONNECTING);
					
					mConnectFinish = false;
					ExDevice.ResultData results = doConnectDevice();
					
					if(results!=null&&results.ok()){
						mConnectOk = true;
						trdata.credit_connect_ok = true;
						updateState(STATE_CONNECT_OK);
					} else {
						trdata.credit_connect_ok = false;
						updateState(STATE_CONNECT_FAILED);
					}
					// Set after the result state is posted, which stops the countdown loop on its
					// next check.
					mConnectFinish = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}		
		}	
		).start();
		
		new Thread(new Runnable() {	
			@Override
			public void run() {
				try {
					// Counts down from the timeout. With a 30-second timeout the first tick shows
					// 29s and the last shows 0s, and the loop stops without posting any state once
					// count reaches 0.
					int count = getTimeOutSecond();
					while (!mConnectFinish) {						
						if (count <= 0) {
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
		}
	  ).start();	
	}
		
	/**
	 * Reads OBU information on a worker thread. An empty OBU id means failure; otherwise the
	 * battery flag is set before STATE_READ_OBU_OK is posted, so processMessage sees it.
	 */
	private void readObu() {
		new Thread(new Runnable() {		
			@Override
			public void run() {
				try {
					// 1、读obu信息	 
					ObuInformation obuInfo = doReadObu();
					if (XData.strValid(obuInfo.obuId)) {
						trdata.credit_read_obu_id = obuInfo.obuId;
						
						// 2、检测obu电量，电量充足时为0，电量不足时不为0
						if (!obuInfo.obuBattery.equals("0")) {
							mObuLowBattery = true;
						}
						updateState(STATE_READ_OBU_OK);
					} else {
						trdata.credit_read_obu_id = "";
						updateState(STATE_READ_OBU_FAILED);
					}					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}	
		}
	  ).start();	
	}

	/**
	 * Reads card id and balance on a worker thread and stores them in trdata; a failed read clears
	 * both fields so no value from an earlier read remains.
	 */
	private void readCard() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					CardInformation mCardInfo = new CardInformation();
					boolean bRead = doReadCard(mCardInfo);		
					if (bRead) {
						trdata.credit_read_card_no = mCardInfo.getCardId();
						
						String balance = XData.int_to_str(mCardInfo.getBalance());
						trdata.card_balance = balance;
						trdata.credit_read_card_balance = balance;
						updateState(STATE_READ_CARD_OK);
					} else {
						trdata.credit_read_card_no = "";
						trdata.credit_read_card_balance = "";
						updateState(STATE_READ_CARD_FAILED);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}				
			}
		}
	  ).start();	
	}
	
	/**
	 * Writes the order amount to the card in a retry loop, updating the balance locally only when
	 * a TAC string comes back. For example, a balance of 1000 and an order of 500 give 1500.
	 */
	private void writeCardOffline() {
		new Thread(new Runnable() {			
			@Override
			public void run() {
				try {
					// 写卡失败时最多重试mWriteCardRetry次，直到写卡成功
					int count = 0;
					while (true) {
						
					String tac = offlineCreditForLoad(trdata.card_no, trdata.ord_amt_int());
					if (XData.strValid(tac)) {					
						trdata.write_card_ok = true;		
						trdata.card_tac = tac;
						
						int balance = trdata.card_balance_int();
					    int credit = trdata.ord_amt_int();	
					    trdata.card_balance = String.valueOf(balance + credit);
					} else {
						trdata.write_card_ok = false;
						trdata.card_tac = "";
					}
					
					// The credit time is stamped after every attempt, so it records the last
					// attempt.
					trdata.credit_time = XTimer.datetimeString("yyyy-MM-dd HH:mm:ss");
					
					count++;
					// Stops on success or once count exceeds mWriteCardRetry; with 3 retries, four
					// failures give count 4 and end the loop.
					if (count > mWriteCardRetry || trdata.write_card_ok) {
						break;
					}
					XTimer.delayms(2000);
					} 
					
					// Counts only the extra attempts: success on the third attempt gives count 3,
					// so 2 retries are added to the test statistics.
					if (count > 1) {
						logErr("write_card_retry=" + count);
						TestRecharge.addWriteRetry(count - 1);
					}
					updateState(STATE_WRITE_FINISH);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	  ).start();	
	}
	/**
	 * Test path that connects, reads the card, waits mCommandInterval and writes a fixed amount of
	 * 1 in one thread, then always closes the device and posts STATE_TEST_FINISH, whatever the
	 * outcome.
	 */
	private void testDeviceProtocol() {
		new Thread(new Runnable() {
			@Override
			public void run() {
			
				try {
					//1、connect
					
					ExDevice.ResultData results = doConnectDevice();
					if(results!=null&&results.ok()){
						trdata.credit_connect_ok = true;
						
						// 2、read card	
					CardInformation mCardInfo = new CardInformation();
					boolean bRead = doReadCard(mCardInfo);	
					if (bRead) {
						trdata.credit_read_card_no = mCardInfo.getCardId();
						trdata.card_balance = XData.int_to_str(mCardInfo.getBalance());
						trdata.credit_read_card_balance = trdata.card_balance;	
						// The card number just read becomes the write target, because
						// offlineCreditForLoad is given trdata.card_no.
						trdata.card_no = trdata.credit_read_card_no;
					
						XTimer.delayms(mCommandInterval);
				
						// 3、write card，强制金额为1分钱
						String tac = offlineCreditForLoad(trdata.card_no, 1);
						if (XData.strValid(tac)) {					
							trdata.write_card_ok = true;
							trdata.card_tac = tac;
							
							int balance = trdata.card_balance_int();
						    int credit = 1;	
						    trdata.card_balance = String.valueOf(balance + credit);
						} else {
							trdata.write_card_ok = false;
							trdata.card_tac = "";
						}
						
						
						trdata.credit_time = XTimer.datetimeString("yyyy-MM-dd HH:mm:ss");
					} else {
						trdata.credit_read_card_no = "";
						trdata.credit_read_card_balance = "";
					}
					
					}else{
					trdata.credit_connect_ok = false;
					trdata.write_card_ok = false;
					}
					doCloseDevice();
					updateState(STATE_TEST_FINISH);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	  ).start();	
	}
	
	/**
	 * Records the current state and hands the code to sendMessage; worker threads call this to
	 * move the session forward through processMessage.
	 */
	private void updateState(int state) {
		mSessionState = state;
		sendMessage(state);
	}	

	private void onFinish() {
		doCloseDevice();
	}
	
	/**
	 * In test mode every success or failure view ends in exitToHome, so each launch performs one
	 * test run.
	 */
	private void onTestOnce() {
		if (ConfigureActivity.getTestMode()) {
			exitToHome();
		}
	}	

	/**
	 * Resets both steps to their starting look and restores the sketch visibilities saved by
	 * initView.
	 */
	private void viewConnecting() {
		ViewUtil.IconDoing(connect_iv);
		connect_txt.setTextColor(colorDoing());
		connect_txt.setText("设备连接中...");	
		showConnectTip(colorTip(), connect_tip_str());
		
		ViewUtil.IconGray(write_card_iv);
		write_card_txt.setTextColor(colorGray());
		write_card_txt.setText("圈存写卡");		
		showWriteTip(colorTip(), "");					

		connect_sketch_iv.setVisibility(image_sketch);
		obu_sketch_iv.setVisibility(gif_sketch);
		
		bar_vertical.setImageResource(R.drawable.bar_vertical_gray);
			
		showTip("");
		enableCancelBtn();
		disableRetryBtn();
	}
	
	private void viewConnectPass() {
		ViewUtil.IconOk(connect_iv);
		connect_txt.setTextColor(colorPass());
		connect_txt.setText("设备连接成功");	
		showConnectTip(colorTip(), connect_tip_str());
			
		bar_vertical.setImageResource(R.drawable.bar_vertical_green);
		
		showTip("");
		enableCancelBtn();
		disableRetryBtn();
	}
	
	/**
	 * Shows the connection failure and either offers a retry or, once the retry limit is reached,
	 * closes the device. It also records CONNECT_FAIL as the failure reason.
	 */
	private void viewConnectFailed() {
		ViewUtil.IconFail(connect_iv);
		connect_txt.setTextColor(colorPass());
		connect_txt.setText("设备连接失败");	
		
		connect_sketch_iv.setVisibility(View.GONE);		
		
		enableCancelBtn();
		
		String s = "请检查OBU蓝牙外挂是否插好，手机的蓝牙是否开启。";
		if (mRetryCount < maxRetryCount) {
			enableRetryBtn();			
			s += "\r\n点击“重试”圈存，\r\n或点击“取消”退出。";
			
		} else {
			onFinish();
			disableRetryBtn();
			s += "\r\n已经重试" + maxRetryCount + "次，请点击“取消”退出。";
		}		
		showConnectTip(colorWarning(), s);
		
		showTip("");
		
		setFailReason(StepFailReason.CreditFailReason.CONNECT_FAIL);
		
		onTestOnce();
	}
	
	/**
	 * Disables cancel and retry while the card is being written.
	 */
	private void viewWriting() {
		ViewUtil.IconDoing(write_card_iv);
		write_card_txt.setTextColor(colorDoing());
		write_card_txt.setText("圈存写卡中...");	
		showWriteTip(colorTip(), "设备写卡中，请耐心等待...");
		
		showTip("");
		disableCancelBtn();
		disableRetryBtn();
	}
	
	private void viewWriteFailed(String tip) {
		viewWriteFailedCommon(tip, true);
	}
	
	private void viewWriteFailedFinal(String tip) {
		viewWriteFailedCommon(tip, false);
	}
	
	/**
	 * Shared failure view for the write step. When allowRetry is false, or the retry limit is
	 * reached, the device is closed and only cancel is offered.
	 */
	private void viewWriteFailedCommon(String tip, boolean allowRetry) {
		ViewUtil.IconFail(write_card_iv);
		write_card_txt.setTextColor(colorPass());
		write_card_txt.setText("圈存写卡失败");	
		
		enableCancelBtn();
		String s = tip;
		
		if (allowRetry) {
			if (mRetryCount < maxRetryCount) {
				enableRetryBtn();			
				s += "\r\n点击“重试”圈存，\r\n或点击“取消”退出。";
				
			} else {
				onFinish();
				disableRetryBtn();
				s += "\r\n已经重试" + maxRetryCount + "次，请点击“取消”退出。";
			}			
		} else {
			onFinish();
			disableRetryBtn();
			s += "\r\n请点击“取消”退出。";
		}			
		
		showWriteTip(colorWarning(), s);
		
		showTip("");
		
		onTestOnce();
	}
	
	/**
	 * Closes the device before showing success and disables both buttons.
	 */
	private void viewWritePass() {
		onFinish();
		
		ViewUtil.IconOk(write_card_iv);
		write_card_txt.setTextColor(colorPass());
		write_card_txt.setText("圈存写卡成功");	
		showWriteTip(colorTip(), "");		
			
		showTip("");
		disableCancelBtn();
		disableRetryBtn();
	}
	
	private void showTip(String s) {
	}
	
	/**
	 * Connection details are shown in the write-step tip view.
	 */
	private void showConnectDetail(int color, String s) {
		showWriteTip(color, s);
	}
	
	private String connect_tip_str() {
		return RegisterConnectDeviceActiviy.connect_tip_str();
	}
	
	private void showConnectTip(int color, String s) {
		connect_tip_txt.setTextColor(color);
		connect_tip_txt.setText(s);
	}
	
	private void showWriteTip(int color, String s) {
		write_card_tip_txt.setTextColor(color);
		write_card_tip_txt.setText(s);
	}

	private int colorPass() {
		return getResources().getColor(R.color.black);
	}
	
	private int colorGray() {
		return getResources().getColor(R.color.credit_step_gray);
	}
	
	private int colorDoing() {
		return getResources().getColor(R.color.black);
	}
	
	private int colorTip() {
		return getResources().getColor(R.color.recharge_tip_txt);
	}
	
	private int colorWarning() {
		return getResources().getColor(R.color.recharge_warning_txt);
	}
	
	/**
	 * Passes the failure reason to TestRecharge, which keeps it.
	 */
	private void setFailReason(StepFailReason.CreditFailReason fail) {
		TestRecharge.setFailReason(fail);
	}
	
	@Override
	public void onClick(View v) {
		v.getId();
	}
	
	@Override
	protected void setTopBarIcon() {
		Button market_home_icon = (Button) findViewById(R.id.market_home_icon);
		Button market_back_icon = (Button) findViewById(R.id.market_back_icon);
		if (market_home_icon != null) {
			market_home_icon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.market_home_icon:
						exitToHome();
						break;
					default:
						break;
					}

				}
			});
		}

		if (market_back_icon != null) {
			market_back_icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (v.getId()) {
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
