/*
 * Drives the home screen: it wires the menu buttons, shows the most recent card number and
 * balance, and starts the recharge flow. Slow work runs on short-lived threads that post a message
 * code through sendMessage to mMessageHandler, which dispatches it on the UI thread. A card
 * enquiry ends in tradeEntry, which picks the next page from the card's status and permission, and
 * the exit dialog leads through onRelease to the app's exit. In protocol Beta02, onCreate also
 * starts a timed echo run whose rate handleEchoResult reports. In test mode taps are ignored, and
 * onResume, the enquiry and tradeEntry repeat the recharge loop until it is finished or cancelled.
 */
package etc.obu.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import etc.market.demo.BreakRulesActivity;
import etc.market.demo.CarlifeActivity;
import etc.market.demo.EtcActivity;
import etc.market.demo.FeeActivity;
import etc.market.demo.FindCarportActivity;
import etc.market.demo.RoadInfoActivity;
import etc.obu.chargeone.ConnectDeviceActivity;
import etc.obu.chargeone.ConnectPromptActivity;
import etc.obu.chargetwo.EnterCreditActiviy;
import etc.obu.chargetwo.EnterTransferActivity;
import etc.obu.chargetwo.TransactionData;
import etc.obu.data.ButtonHit;
import etc.obu.data.CardDictionary;
import etc.obu.data.ProtocolGtkBeta02;
import etc.obu.data.SpiService;
import etc.obu.data.StepFailReason;
import etc.obu.goetc.R;
import etc.obu.service.ExDeviceType;
import etc.obu.test.TestProtocolActivity;
import etc.obu.test.TestRecharge;
import etc.obu.test.TestResultActivity;
import etc.obu.util.CrashHandler;
import etc.obu.util.XData;
import etc.obu.util.XDebug;
import etc.obu.util.XTimer;

public class HomePageActivity extends Activity implements View.OnClickListener
{	
	private static final String TAG = "HomePageActivity";
	private ButtonHit mHitIcon;
	
	/**
	 * These are the msg.what codes that worker threads post through sendMessage and
	 * mMessageHandler switches on.
	 */
	private static final int STATE_CARD_ENQUIRY_FINISH = 0;
	private static final int STATE_KEYPRESS_EXIT = 1;
	private static final int STATE_RELEASE_FINISH = 2;
	private static final int STATE_TEST_NEXT_LOOP = 4;
	
	/**
	 * echoKpbs posts the first two once per echo packet; STATE_ECHO_RESULT is posted once, after
	 * the whole echo run.
	 */
	private static final int QUERY_ECHO_OK = 10;
	private static final int QUERY_ECHO_FAILED = 11;
	private static final int STATE_ECHO_RESULT = 12;
	
	private boolean mRegisterChecked = false;
	/**
	 * Volatile because the enquiry thread clears it while onClick reads it on the UI thread.
	 */
	private volatile boolean mDuringCardEnquiry = false;
	private String mRecentCardId = "";
	private String mRecentCardBalanceYuan = "";
	/**
	 * App-wide transaction record; doCardEnquiry resets it before each enquiry, and tradeEntry
	 * reads its result fields once the enquiry thread has finished.
	 */
	private final TransactionData trdata;	
	
	/**
	 * Created in onCreate from the configured echo count; echoKpbs adds to its counters in place
	 * and returns it, so handleEchoResult reads that same object.
	 */
	private SpiService.EchoResult mEchoResult;
	private int mEchoCount;
	/**
	 * Set true when echoKpbs starts; the packet loop stops early once it is false.
	 */
	private boolean mEchoDoing;
	private boolean mEchoChecked = true; //whether the echo checked
	private long mEchoLastCheckTime = 0;
	
	/**
	 * Built while the activity is constructed on the main thread, so handleMessage runs on the UI
	 * thread even when a worker thread posts the message.
	 */
	private Handler mMessageHandler = new Handler()
	{
		public void handleMessage(android.os.Message msg) 
		{
			// If the handling thread is interrupted, the message is skipped but still passed on to
			// super below.
			if (!Thread.currentThread().isInterrupted()) 
			{
				switch (msg.what)
				{
				case STATE_CARD_ENQUIRY_FINISH:
					tradeEntry();
					break;
				case STATE_KEYPRESS_EXIT:
					onRelease();
					break;
				case STATE_RELEASE_FINISH:
					goetcApp().exit();
					break;
				case STATE_TEST_NEXT_LOOP:
					// Continue the loop only if it was not cancelled during the delay set up in
					// testEnter; otherwise the test run ends here.
					if (ConfigureActivity.getTestMode())
					{
						if (TestRecharge.getEnterNextCanceled())
						{
							TestRecharge.onFinishTestLoop(HomePageActivity.this);
						}
						else
						{
							TestRecharge.enterNextTestFinish();
							doCardEnquiry();
						}
					}
					break;
				case STATE_ECHO_RESULT:
					handleEchoResult();
					break;
				}
			}
			
			super.handleMessage(msg);
		}
	};
	
	public HomePageActivity()
	{
		mHitIcon = new ButtonHit(4, 1000);
		// Taken in the constructor, so trdata is final and shared with the rest of the app rather
		// than owned by this screen.
		trdata = goetcApp().gTransactionData();
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		logOut(">>>HomePageActivity>>>");
		try 
		{
			super.onCreate(savedInstanceState);
			goetcApp().addActivity(this);
			setContentView(R.layout.home_market_demo);
	
			CrashHandler ch = CrashHandler.getInstance();
			ch.init(this);
			initView();
			
			if (ModeSelector.inProtocolBeta02())
			{
				mEchoCount = ConfigureActivity.getEchoCountValue();
				SpiService spi = new SpiService();
				mEchoResult = spi.new EchoResult(mEchoCount);
				// Measures the link with 5 echo packets.
				testEcho(5);
				trdata.initialize();
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		//refresh the user information in GoetcApp class
		goetcApp().refreshUserInformation();
		ConfigureActivity.autoSetNetworkType();
		// Runs on every resume, so the card shown follows the latest enquiry made on other pages.
		displayCardInfo();
		if (ConfigureActivity.getTestMode()) 
		{
			testEnter();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	/**
	 * One step of the test loop: either end the run, or register the next round and, after the
	 * configured delay, post STATE_TEST_NEXT_LOOP to start a new card enquiry.
	 */
	private void testEnter()
	{
		logOut("testEnter>>");
		if (TestRecharge.isFinishTestLoop())
		{
			TestRecharge.onFinishTestLoop(this);
		}
		else
		{
			TestRecharge.enterNextTest(this);
			new Thread(new Runnable() 
			{
				public void run() 
				{
					try 
					{
						XTimer.delayms(TestRecharge.getTestDelayMs());
						sendMessage(STATE_TEST_NEXT_LOOP);
					} catch (Exception e) 
					{
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	private void initView()
	{
		try 
		{
			ImageView home_help_icon = null;
			ImageView configure_icon = (ImageView) findViewById(R.id.home_setting_icon);
			configure_icon.setOnClickListener(this);
			
			Button btn_home_charge   = (Button)findViewById(R.id.btn_home_charge);
			btn_home_charge.setOnClickListener(this);
			
			home_help_icon = (ImageView) findViewById(R.id.home_help_icon);
			home_help_icon.setOnClickListener(this);
			// The listener is attached, but the icon is hidden, so it gets no taps.
			home_help_icon.setVisibility(View.GONE);
			
			Button btn_market_etc = (Button)findViewById(R.id.btn_market_etc); 
			Button btn_market_roadinfo = (Button)findViewById(R.id.btn_market_roadinfo);
			Button btn_market_breakrules = (Button)findViewById(R.id.btn_market_breakrules);
			Button btn_market_fee = (Button)findViewById(R.id.btn_market_fee);
			Button btn_market_findcarport = (Button)findViewById(R.id.btn_market_findcarport);
			Button btn_market_carlife = (Button)findViewById(R.id.btn_market_carlife);
			btn_market_etc.setOnClickListener(this);
			btn_market_roadinfo.setOnClickListener(this);
			btn_market_breakrules.setOnClickListener(this);
			btn_market_fee.setOnClickListener(this);
			btn_market_findcarport.setOnClickListener(this);
			btn_market_carlife.setOnClickListener(this);

		} catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	@Override
	protected void onDestroy()
	{
		logOut("HomePageActivity: onDestroy");
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		switch (keyCode) 
		{
		// Back opens a confirm dialog; only "确定" posts STATE_KEYPRESS_EXIT, which starts the
		// release-and-exit sequence.
		case KeyEvent.KEYCODE_BACK:
			AlertDialog.Builder build = new AlertDialog.Builder(this);
			build.setTitle("提示");
			build.setMessage("确定要退出吗？");
			build.setPositiveButton("确定",
					new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							sendMessage(STATE_KEYPRESS_EXIT);
						}
					});

		    build.setNegativeButton("取消", new DialogInterface.OnClickListener() 
		    		{
						public void onClick(DialogInterface dialog, int which) 
						{
							dialog.dismiss();	
						}
		    		});
		    build.create().show();
			break;
		}
		// Returns false for every key, the back key included.
		return false;
	}
	
	
	private void logOut(String s)
	{
		XDebug.log_i(TAG, s);
	}
	
	private void logErr(String s)
	{
		XDebug.log_e(TAG, s);
	}

	private GoetcApp goetcApp()
	{
		return GoetcApp.getInstance();
	}
	
	private void displayCardInfo()
	{
	    TextView home_balance_digit = (TextView) findViewById(R.id.home_balance_digit);
	    TextView home_card_id = (TextView) findViewById(R.id.home_card_id);

	    mRecentCardId = SessionActivity.getRecentCardId();
	    mRecentCardBalanceYuan = SessionActivity.getRecentCardBalanceYuan();
	    
	    // The label appears only when the converted id passes XData.strValid; the balance is set
	    // as stored, even when empty.
	    String id = CardDictionary.cardIdEncrypt(mRecentCardId);
	    if (XData.strValid(id))
	    {
	    	String strCardId = "卡号：" + id;
	    	home_card_id.setText(strCardId);
	    }
	    else
	    {
	    	home_card_id.setText("");
	    }
	       
	    home_balance_digit.setText(mRecentCardBalanceYuan);
	}
	 
	/**
	 * Returns true without any check in protocol Beta01 or once the app reports registration;
	 * otherwise, when popup is set, it shows a toast and opens the register page, then returns the
	 * registration flag read again.
	 */
	private boolean checkRegistered(boolean popup)
	{
		boolean result = true;
		try 
		{
			if (ModeSelector.inProtocolBeta01() || goetcApp().getRegistered())
			{
			}
			else
			{
				if (!mRegisterChecked && popup)
				{
					GoetcApp.showToast("请先注册");
                	SessionActivity.enterRegisterPage(this, false);
				}
				result = goetcApp().getRegistered();
			}

		} catch (Exception e) 
		{
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	
	@Override
	public void onClick(View view)
	{
		// Read before the lock check, but only the charge button uses it.
		ExDeviceType.DeviceType dev = goetcApp().gExDevice().getDeviceType();
		// While a card enquiry runs, every tap is refused with a toast.
		if (lockScreenEvent())
		{
			logErr("lockScreenEvent");
			GoetcApp.showToast("正在查询卡信息");
			return;
		}
		
		// In test mode the loop drives the screen, so every tap is ignored.
		if (ConfigureActivity.getTestMode()) return;
		
		switch (view.getId()) 
		{
			case R.id.home_setting_icon:
				// The settings page opens only when mHitIcon.isClicked() returns true for this
				// tap.
				if (mHitIcon.isClicked())
				{
					Intent intent = new Intent(this, ConfigureActivity.class);
					startActivity(intent);
				}
				break;
		case R.id.btn_market_etc:
			BaseActivity.startTo(this, EtcActivity.class);
			break;
		case R.id.btn_market_roadinfo:
			BaseActivity.startTo(this, RoadInfoActivity.class);
			break;
		case R.id.btn_market_breakrules:
			BaseActivity.startTo(this, BreakRulesActivity.class);
			break;
		case R.id.btn_market_fee:
			BaseActivity.startTo(this, FeeActivity.class);
			break;
		case R.id.btn_market_findcarport:
			BaseActivity.startTo(this, FindCarportActivity.class);
			break;
		case R.id.btn_market_carlife:
			BaseActivity.startTo(this, CarlifeActivity.class);
			break;
		case R.id.btn_home_charge:
			{
				if (checkRegistered(true))
				{
					// Recharge needs a bound device: DEV_FT311 and DEV_NONE are refused. Beta01
					// goes through the connect-prompt pages, while other protocols start a card
					// enquiry here.
					if ((dev == ExDeviceType.DeviceType.DEV_FT311) || (dev == ExDeviceType.DeviceType.DEV_NONE))
					{
						logErr("btn_home_charge: deviceType=" + dev.toString());
						GoetcApp.showToast("设备未绑定，不支持充值功能");
					}
					else
					{
						if (ModeSelector.inProtocolBeta01())
						{
							ConnectDeviceActivity.setCurrentContextName("my_charge");
							BaseActivity.startTo(this, ConnectPromptActivity.class);
						}
						else
						{
							doCardEnquiry();
						}
					}
				}
				else
				{
					logErr("btn_home_charge: !checkRegistered");
				}
			}
			break;
		default:
			break;
		}
	}
	
	private boolean lockScreenEvent()
	{
		return mDuringCardEnquiry;
	}

	private void stopTest(String tip)
	{
		if (ConfigureActivity.getTestMode())
		{
			TestResultActivity.setTip(tip + "。");
			TestRecharge.setFinishTestLoop();
			TestRecharge.onFinishTestLoop(HomePageActivity.this);
		}
	}
	
	//判断拟进行的业务是否安全，转入实际交易界面
	private void tradeEntry()
	{
		// Runs on the UI thread after each enquiry and chooses, in order: enquiry failure, invalid
		// card status, then transfer, prepaid, Alipay or any other permission.
		try 
		{
			if (!trdata.result_card_enquiry)
			{
				GoetcApp.showToast("卡查询失败  " + trdata.desc_card_enquiry);
				// The fail reason is recorded even outside test mode.
				TestRecharge.setFailReason(StepFailReason.CreditFailReason.ENQUIRY_FAIL);
				if (ConfigureActivity.getTestMode())
				{
					// Without a session token, the loop cannot go on; with one, a failed enquiry
					// just starts the next round.
					if (!XData.strValid(trdata.session_token))
					{
						stopTest("session_token=null");
					}
					else
					{
						testEnter();
					}
				}
			}
			else
			{
				//如果卡操作被禁止，则提示用户并停止流程（测试模式下结束测试）
				if (!ProtocolGtkBeta02.isValidCardStatusCode(trdata.card_status_code))
				{
					GoetcApp.showToast("卡操作受限  " + trdata.card_status_desc);
					if (ConfigureActivity.getTestMode())
					{
						TestRecharge.setFailReason(StepFailReason.CreditFailReason.ENQUIRY_FAIL);
						stopTest("卡操作受限");
					}
					return;
				}
				//转账模式时，进入转账模式的业务界面
				if (trdata.card_permission.equals(ProtocolGtkBeta02.CardPermission.STATUS_TRANSFER.toString()))
				{
					if (ConfigureActivity.getTestMode())
					{
						stopTest("循环测试不支持转账模式");
					}
					else
					{
						Intent intent = new Intent(this, EnterTransferActivity.class);
						startActivity(intent);						
					}
				}
				else
					//预付费模式时的交易流程
					if (trdata.card_permission.equals(ProtocolGtkBeta02.CardPermission.STATUS_PREPAID.toString()))
					{
						//测试模式下可圈存次数为0时，停止流程
						if (ConfigureActivity.getTestMode() && trdata.retry_left_int() == 0)
						{
							TestRecharge.setFailReason(StepFailReason.CreditFailReason.ENQUIRY_FAIL);
							stopTest("可圈存次数=0");
						}
						else if (ModeSelector.testOffline())
						{
							BaseActivity.startTo(this, TestProtocolActivity.class);
						}
						else
						{
							BaseActivity.startTo(this, EnterCreditActiviy.class);
						}
					}
					else
						//支付宝模式时的交易流程
						if (trdata.card_permission.equals(ProtocolGtkBeta02.CardPermission.STATUS_ALIPAY.toString()))
						{
							Intent intent = new Intent(this, EnterCreditActiviy.class);
							startActivity(intent);
						}
						else
						//其他模式，提示用户
						{
							GoetcApp.showToast("卡操作受限  状态码" + trdata.card_status);
							if (ConfigureActivity.getTestMode())
							{
								TestRecharge.setFailReason(StepFailReason.CreditFailReason.ENQUIRY_FAIL);
								stopTest("卡操作受限  状态码" + trdata.card_status);
							}
						}
			}
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	private void doCardEnquiry()
	{
		GoetcApp.showToast("查询卡信息...");
		logOut("+ doCardEnquiry");
		// Cleared first so that tradeEntry does not read results left over from an earlier
		// enquiry.
		trdata.initialize();
		// The flag is set here, before the thread starts, and cleared on the worker thread; while
		// it is true, onClick rejects every tap. If sendCardEnquiry throws, the enquiry ends as
		// failed: the flag is still cleared and the finish message still sent.
		mDuringCardEnquiry = true;
		new Thread(new Runnable()
		{
			public void run()
			{
				try 
				{
					goetcApp().gSpiService().sendCardEnquiry();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				mDuringCardEnquiry = false;
				sendMessage(STATE_CARD_ENQUIRY_FINISH);
			}
		}).start();
	}
	
	/**
	 * Releases on a worker thread, then posts STATE_RELEASE_FINISH so exit() runs on the UI
	 * thread; if releaseLocalContext throws, no finish message is sent and the app does not exit.
	 */
	private void onRelease()
	{
		new Thread(new Runnable() 
		{
			public void run() 
			{
				try 
				{
					GoetcApp.getInstance().releaseLocalContext();
					sendMessage(STATE_RELEASE_FINISH);
				} catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	private void testEcho(final int packetCount) 
	{
		try 
		{
			// Runs only in protocol Beta02 outside test mode, so the loop is not slowed by the
			// echo run.
			if (ModeSelector.inProtocolBeta02() && !ConfigureActivity.getTestMode())
			{
				new Thread(new Runnable()
				{
					public void run() 
					{
						try 
						{
							// Stays false for the whole run; if echoKpbs throws, it stays false
							// and no result message is posted.
							mEchoChecked = false;
							mEchoResult = echoKpbs(packetCount);
							mEchoChecked = true;
							sendMessage(STATE_ECHO_RESULT);
						} catch (Exception e) 
						{
							e.printStackTrace();
						}
					}
				}).start();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends up to packetCount echoes one after another, timing only the answered ones, and stores
	 * the time and rate in the shared EchoResult.
	 */
	public SpiService.EchoResult echoKpbs(int packetCount)
	{
		mEchoDoing = true;		
		SpiService.EchoResult result = mEchoResult;
		long timecost = 0;
		int count = packetCount;
		int responses = 0;
		TransactionData echo = GoetcApp.getInstance().gQueryEcho();

		while (count-- > 0 && mEchoDoing)
		{
			// Each packet's time spans the sendEcho call, read just after it from result_echo of
			// the app's echo record.
			long t1 = System.currentTimeMillis();
			GoetcApp.getInstance().gSpiService().sendEcho();
			if (echo.result_echo) 
			{
				long t2 = System.currentTimeMillis();
				long timespan = t2 - t1;
				timecost += timespan;
				responses++;
				result.responseCount++;	
				sendMessage(QUERY_ECHO_OK);
			} 
			else 
			{
				result.failCount++;
				sendMessage(QUERY_ECHO_FAILED);		
			}
		}	
		if (result.responseCount > 0)
		{
			// Example: 5 answers in a total of 500 ms give second = 0.5, KBps = 5 * 2 / 0.5 = 20
			// and kbps = 20 * 8 = 160.
			double second = new Long(timecost).doubleValue()/1000;
			// Only this run's answered packets count toward the data volume, as only their time
			// is in timecost.
			double KBps = (double)(responses*2)/second;
			int kbps = (int)(KBps*8);
			result.kpbs = kbps;
			result.timeCost = timecost;
		}
		return result;
	}
	
	private void handleEchoResult()
	{
		try
		{
			String counts = "count=" + mEchoCount;
			counts += ", success=" + mEchoResult.responseCount;
			counts += ", fail=" + mEchoResult.failCount;

			String speedText;
			
			// Speed is judged fine only at 5 kpbs or more with no failed packets; so 160 with one
			// failure still shows the warning toast.
			if (mEchoResult.kpbs >= 5 && mEchoResult.failCount <= 0)
			{
				speedText = "网速 " + mEchoResult.kpbs + " kpbs";
				logOut(speedText);
			}
			else
			{
				speedText = "网速 " + mEchoResult.kpbs + " kpbs，请检查网络";
				logOut(speedText);
				GoetcApp.showToast(speedText);
			}			
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	private void sendMessage(int what)
	{
		// Message.obtain takes a message from the shared pool rather than allocating a new one
		// each time.
		Message msg = Message.obtain();
		msg.what = what;
		mMessageHandler.sendMessage(msg);
	}
}
