/*
 * Runs the home screen: it shows the most recent card number (masked) and balance, fixed pass and
 * news text, and sends each tap to settings, the echo page, ETC management, device connection or a
 * card enquiry. Slow work runs on worker threads: the echo speed test, the card enquiry, the delay
 * between test-loop rounds, SVPN login and logout, and releasing the local context. Each worker
 * reports back by posting a code through sendMessage, and mMessageHandler handles it on the main
 * thread. mDuringCardEnquiry blocks taps while an enquiry runs. When the enquiry ends, tradeEntry
 * picks the transfer or credit page from the card permission in the shared trdata.
 */
package etc.obu.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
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

import etc.obu.chargeinfo.EtcManageActivity;
import etc.obu.chargeone.ConnectDeviceActivity;
import etc.obu.chargeone.ConnectPromptActivity;
import etc.obu.chargetwo.EnterCreditActiviy;
import etc.obu.chargetwo.EnterTransferActivity;
import etc.obu.chargetwo.TransactionData;
import etc.obu.data.ButtonHit;
import etc.obu.data.CardDictionary;
import etc.obu.data.EchoActivity;
import etc.obu.data.ProtocolGtkBeta02;
import etc.obu.data.ProtocolGtkBeta02.CardPermission;
import etc.obu.data.SpiService;
import etc.obu.data.StepFailReason.CreditFailReason;
import etc.obu.goetc.R;
import etc.obu.register.RegisterConnectDeviceActiviy;
import etc.obu.service.ExDeviceType.DeviceType;
import etc.obu.test.TestRecharge;
import etc.obu.test.TestResultActivity;
import etc.obu.util.CrashHandler;
import etc.obu.util.ViewUtil;
import etc.obu.util.XDebug;
import etc.obu.util.XTimer;

public class HomePageActivity1 extends Activity implements View.OnClickListener
{
	private static final String TAG = "HomePageActivity1";
	
	/**
	 * Message codes passed through sendMessage and switched on by mMessageHandler, so each value
	 * must be unique.
	 */
	private static final int STATE_CARD_ENQUIRY_FINISH = 0;
	private static final int STATE_QUERY_TOPUP_FINISH = 5; 
	private static final int STATE_KEYPRESS_EXIT = 1;
	private static final int STATE_RELEASE_FINISH = 2;
	private static final int STATE_TEST_NEXT_LOOP = 4;
	private static final int QUERY_ECHO_OK = 10;
	private static final int QUERY_ECHO_FAILED = 11;
	private static final int STATE_ECHO_RESULT = 12;
	
	private boolean mRegisterChecked = false;
	/**
	 * Set by doCardEnquiry, cleared by the enquiry thread and read by onClick. While true, every
	 * click only shows a toast.
	 */
	private volatile boolean mDuringCardEnquiry = false;
	private String mRecentCardId = "";
	private String mRecentCardBalanceYuan = "";
	/**
	 * Gates hidden entries: a tap on the settings icon or the logo opens its page only when that
	 * gate's isClicked returns true.
	 */
	private ButtonHit mHitIcon = new ButtonHit(4, 1000);
	private ButtonHit mHitLogo = new ButtonHit(5, 1000);
	
	/**
	 * Shared transaction record from the application singleton. doCardEnquiry resets it with
	 * initialize before each enquiry, and tradeEntry reads the enquiry outcome from it once
	 * sendCardEnquiry has returned.
	 */
	private final TransactionData trdata = GoetcApp.getInstance().gTransactionData();
	
	/**
	 * Set false when an echo run starts and true when it ends, just before STATE_ECHO_RESULT is
	 * posted.
	 */
	private boolean mEchoChecked = false;
	/**
	 * Set true by echoKpbs; the echo loop runs only while it stays true.
	 */
	private boolean mEchoDoing;
	private long mEchoLastCheckTime = 0;
	private int mEchoCount;
	/**
	 * Built once in onCreate and passed back in by every echoKpbs run, so its responseCount and
	 * failCount add up across runs.
	 */
	private SpiService.EchoResult mEchoResult;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		logOut(">>>HomePageActivity1>>>");
		// Any exception during setup is only printed; the activity stays open with whatever views
		// were set up before the throw.
		try{
			super.onCreate(savedInstanceState);
			goetcApp().addActivity(this);		
			setContentView(R.layout.home_page);
			CrashHandler ch = CrashHandler.getInstance();
			ch.init(this);
			initView();
			
			// Protocol beta02 only: makes the result holder from the configured echo count, starts
			// a 10-packet echo test on a worker thread, and resets trdata.
			if (ModeSelector.inProtocolBeta02()){
				mEchoCount = ConfigureActivity.getEchoCountValue();
				SpiService spi = new SpiService();
				mEchoResult = spi.new EchoResult(mEchoCount);
				testEcho(10);
				trdata.initialize();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void testCode()
	{
	}
	
	protected void onResume()
	{
		super.onResume();
		// Runs each time the page comes back to the front, so a card number or balance changed by
		// another page is shown again.
		goetcApp().refreshUserInformation(); 
		
		ConfigureActivity.autoSetNetworkType();
		displayCardInfo();
	
		// In test mode every resume moves the loop on by one round through testEnter.
		if (ConfigureActivity.getTestMode()){
			testEnter();
		}
	}
	
	protected void onPause() {
	 
		super.onPause();
	}
	
	/**
	 * Either ends the test loop, or starts the next round and, after the configured delay, posts
	 * STATE_TEST_NEXT_LOOP. The handler then starts a card enquiry unless the round was cancelled.
	 */
	private void testEnter(){
		if (TestRecharge.isFinishTestLoop()){
			TestRecharge.onFinishTestLoop(this);
		}
		else{
			TestRecharge.enterNextTest(this);
			new Thread(new Runnable() {
			    public void run() {
			        try {
			        	XTimer.delayms(TestRecharge.getTestDelayMs());
			        	sendMessage(STATE_TEST_NEXT_LOOP);
			        } catch (Exception e) {
			            e.printStackTrace();
			        }
			    }
			}).start(); 
		}
	}	
	
	private void initView()
	{
		try{		
			ImageView configure_icon = (ImageView) findViewById(R.id.home_setting_icon);
			configure_icon.setOnClickListener(this);

			ImageView logo_icon = (ImageView) findViewById(R.id.home_topbar_logo_icon);
			logo_icon.setOnClickListener(this);
			
			Button btn_home_charge = (Button) findViewById(R.id.btn_home_charge);
			btn_home_charge.setOnClickListener(this);
			
			ViewUtil.setOnClickButtonLeft(this);
			Button btn_home_obu = ViewUtil.setOnClickButtonRight(this);
			ViewUtil.enableButtonLeft(this, R.drawable.icon_home_etc);
			ViewUtil.enableButtonRight(this, R.drawable.icon_home_obu);
			
			displayPassInfo();
			displayNews();
			
			{
				// With an FT311 device or no device, the OBU button is shown but disabled and gets
				// no listener. Any other device type makes it clickable.
				DeviceType dev = goetcApp().gExDevice().getDeviceType();
				if (dev==DeviceType.DEV_FT311)
				{
					btn_home_obu.setEnabled(false);
					btn_home_obu.setVisibility(View.VISIBLE);
				}
				else if (dev==DeviceType.DEV_NONE)
				{
					btn_home_obu.setEnabled(false);
					btn_home_obu.setVisibility(View.VISIBLE);
				}
				else
				{
					btn_home_obu.setOnClickListener(this);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
		
	protected void onDestroy()
	{
        // The logout runs on its own worker thread; onDestroy does not wait for it.
        if (ModeSelector.inModeSvpn())
        	closeSvpnTunnel();
        
        logOut("HomePageActivity1: onDestroy");
        super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back asks for confirmation first. Confirming posts STATE_KEYPRESS_EXIT, and the handler
		// then releases the local context before the app exits.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			AlertDialog.Builder build = new AlertDialog.Builder(this);
            build.setTitle("提示");
            build.setMessage("确定要退出吗？");
            build.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {	
                    public void onClick(DialogInterface dialog, int which) 
                    {
                    	sendMessage(STATE_KEYPRESS_EXIT);
                    }
                 });
              build.setNegativeButton("取消", new DialogInterface.OnClickListener() 
              {
                public void onClick(DialogInterface dialog, int which) {
                	dialog.dismiss();
                }
             });
              build.create().show();
              break;
			default:
				break;
		}		
		return false;
	}
	
	private void logOut(String s){
		XDebug.log_i(TAG, s);		
	}
	private void logErr(String s){
		XDebug.log_e(TAG, s);		
	}
				
	private GoetcApp goetcApp(){
		return GoetcApp.getInstance();
	}
			
	private void displayCardInfo(){
		TextView view = (TextView) findViewById(R.id.home_balance_txt);
		TextView home_balance_digit = (TextView) findViewById(R.id.home_balance_digit);
		TextView home_card_id = (TextView) findViewById(R.id.home_card_id);
		
		mRecentCardId = SessionActivity.getRecentCardId(); 
		mRecentCardBalanceYuan = SessionActivity.getRecentCardBalanceYuan();
		// The card number is passed through cardIdEncrypt before display.
		home_card_id.setText(CardDictionary.cardIdEncrypt(mRecentCardId));
		home_balance_digit.setText(mRecentCardBalanceYuan);
	}
	
	private void displayPassInfo(){
		TextView home_pass_txt = (TextView) findViewById(R.id.home_pass_txt);
		TextView home_pass_entry = (TextView) findViewById(R.id.home_pass_entry);
		TextView home_pass_exit = (TextView) findViewById(R.id.home_pass_exit);
		TextView home_pass_charge = (TextView) findViewById(R.id.home_pass_charge);

		// Entry and exit both show the current time, using the pattern year/month/day hour:minute,
		// with fixed place names and a charge of -0.00.
		String sDateTime = XTimer.datetimeString("yyyy/MM/dd HH:mm");
		home_pass_txt.setText("通行费"); 
		home_pass_entry.setText("入口："+sDateTime+" 宝安大道"); 
		home_pass_exit.setText("出口："+sDateTime+" 黄埔大道");
		home_pass_charge.setText("-0.00"); 
	}
	
	private void displayNews(){
		TextView home_news_list = (TextView) findViewById(R.id.home_news_list);
		home_news_list.setText("梅林关口出关方向路况正常,请放心行驶。水官高速平沙路段双方向路况正常,请过往车友放心行驶");
		
	}
	
	/**
	 * Returns true under protocol beta01 without checking anything. Otherwise, an unregistered
	 * user with popup set and mRegisterChecked false gets a toast and the register page. The
	 * result is the registration state read again after that, and any exception gives false.
	 */
	private boolean checkRegistered(boolean popup){
		boolean rc = true;
		try{
			if (ModeSelector.inProtocolBeta01()){//不检查
				;
			}
			else if (goetcApp().getRegistered()==false){
				if (mRegisterChecked==false && popup){
					GoetcApp.showToast("请先注册");
					SessionActivity.enterRegisterPage(this, false);
				}
				rc = goetcApp().getRegistered();
			}
		}catch(Exception e){
			e.printStackTrace();
			rc = false;
		}
		return rc; 
	}
	
	@Override
	public void onClick(View view) 
	{
		DeviceType dev = goetcApp().gExDevice().getDeviceType();
		
		// The checks run in order: an enquiry in progress turns every tap into a toast, test mode
		// ignores every tap, and only then is the view id dispatched.
		if (lockScreenEvent()){
			logErr("lockScreenEvent"); 
			GoetcApp.showToast("正在查询卡信息");
		}
		else if (ConfigureActivity.getTestMode()){
			;
		}
		else {
			switch (view.getId()) 
			{
			case R.id.home_setting_icon:
				if (mHitIcon.isClicked()){
					Intent intent = new Intent(HomePageActivity1.this, ConfigureActivity.class);
					startActivity(intent);
				}
				break;
			case R.id.btn_home_charge:
				if (checkRegistered(true)==false){
					logErr("btn_home_charge: !checkRegistered");
					break;
				}
				// Charging needs a connected device other than FT311; otherwise the tap is only
				// logged.
				if (dev==DeviceType.DEV_FT311 || dev==DeviceType.DEV_NONE){
					logErr("btn_home_charge: deviceType="+dev.toString());
				}
				else if (ModeSelector.inProtocolBeta01()){
					// Beta01 goes through the connect prompt and tags the flow as my_charge. Other
					// protocols query the card directly.
					ConnectDeviceActivity.setCurrentContextName("my_charge");
					Intent intent = new Intent(HomePageActivity1.this, ConnectPromptActivity.class);
					startActivity(intent);
				}
				else{
					if (ModeSelector.inModeSvpn()){
						// SVPN login starts on its own thread, and doCardEnquiry does not wait for
						// it to finish.
						openSvpnTunnel();
					}
					doCardEnquiry();
				}
				break;
			case R.id.home_topbar_logo_icon:
				if (mHitLogo.isClicked()){
					Intent intent = new Intent(HomePageActivity1.this, EchoActivity.class);
					startActivity(intent);
				}
				break;
				
			case R.id.btn_bottom_left:
			{
				if (checkRegistered(true)==false){
					logErr("btn_bottom_left: !checkRegistered");
					break;
				}
				Intent intent = new Intent(HomePageActivity1.this, EtcManageActivity.class);
				startActivity(intent);
				break;
			}
			case R.id.btn_bottom_right:
				if (checkRegistered(true)==false){
					logErr("btn_bottom_right: !checkRegistered");
					break;
				}
				if (dev==DeviceType.DEV_FT311 || dev==DeviceType.DEV_NONE){
					logErr("btn_bottom_right: deviceType="+dev.toString());
				}
				else{
					// Both connect pages get the my_obu context name before the register connect
					// page opens.
					ConnectDeviceActivity.setCurrentContextName("my_obu");
					RegisterConnectDeviceActiviy.setCurrentContextName("my_obu");
					Intent intent = new Intent(HomePageActivity1.this, RegisterConnectDeviceActiviy.class);
					startActivity(intent);
				}
				break;
			default:
				;
			}
		}
	}
	
	// Echo网速
	private void testEcho(final int packetCount){
		// Runs only under protocol beta02 and outside test mode. The echo loop runs on a worker
		// thread, and the result is handled on the main thread through STATE_ECHO_RESULT.
		try{
			if (ModeSelector.inProtocolBeta02()){
				if (ConfigureActivity.getTestMode()){
					;
				}
				else{
				    new Thread(new Runnable() { 
						public void run() {
							try{
								mEchoChecked = false;
								mEchoResult = echoKpbs(packetCount);
								mEchoChecked = true;
								sendMessage(STATE_ECHO_RESULT);
							}catch(Exception e){
								e.printStackTrace();
							}
						}
					}).start();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends up to packetCount echoes one after another, and stops early if mEchoDoing turns false.
	 * Success is read from the shared echo record's result_echo after each sendEcho returns. Only
	 * answered packets add their send time to timecost and count in responses. The counters in
	 * result are added to, not reset, and speed and time cost are written only once some answer
	 * has been counted.
	 */
	public SpiService.EchoResult echoKpbs(int packetCount){ 
		mEchoDoing=true;
		SpiService.EchoResult result = mEchoResult;
		int count = packetCount;
		long timecost = 0; // ms
		long t1=0, t2=0;	
		long elapse=0;
		int responses = 0;
		TransactionData echo = GoetcApp.getInstance().gQueryEcho();
		
		while (count-- > 0 && mEchoDoing){
			t1 = System.currentTimeMillis();
        	GoetcApp.getInstance().gSpiService().sendEcho();
        	if (echo.result_echo){
				t2 = System.currentTimeMillis();
				elapse = t2-t1;
				timecost += elapse;
				responses++;
				result.responseCount++;
				sendMessage(QUERY_ECHO_OK);
			}
			else{
				result.failCount++; 
				sendMessage(QUERY_ECHO_FAILED);
			}
		}
		if (result.responseCount>0){
			double second = new Long(timecost).doubleValue() / 1000.0; 
			// Counts 2 KB per packet answered in this run, as only their time is in timecost. Example:
			// 10 answers in 500 ms gives 2*10/0.5 = 40 KB/s, and 40*8 = 320. If timecost is 0, the
			// quotient is infinite and the int cast gives Integer.MAX_VALUE.
			double KBps = 2.0 * (double)responses / second;
			int kbps = (int)(KBps*8);
			result.kpbs = kbps;
			result.timeCost = timecost;
		}
		return result;
	}

	/**
	 * True from the start of doCardEnquiry until its worker has finished sendCardEnquiry.
	 */
	private boolean lockScreenEvent(){
		return mDuringCardEnquiry;
	}
	
	private void tradeEntry(){
		try{
			// A failed enquiry shows the returned description and records ENQUIRY_FAIL as the
			// test-loop fail reason.
			if (trdata.result_card_enquiry==false){
				GoetcApp.showToast("卡查询失败  "+trdata.desc_card_enquiry);
				TestRecharge.setFailReason(CreditFailReason.ENQUIRY_FAIL);
			}
			else{
				// A bad status code warns and stops here; the permission checks below do not run.
				if (ProtocolGtkBeta02.isValidCardStatusCode(trdata.card_status_code)==false){
					GoetcApp.showToast("卡操作受限  "+trdata.card_status_desc);
					return;
				}
				
				// The permission string is compared with the enum constant names. Transfer opens
				// the transfer page, except in test mode, where the loop ends with a tip because
				// transfer is not supported there.
				if (trdata.card_permission.equals(CardPermission.STATUS_TRANSFER.toString())){
					if (ConfigureActivity.getTestMode()){
						TestResultActivity.setTip("循环测试不支持转账模式。");
						TestRecharge.setFinishTestLoop();
						TestRecharge.onFinishTestLoop(this);
					}
					else{
						Intent intent = new Intent(HomePageActivity1.this, EnterTransferActivity.class);
						startActivity(intent); // 转账
					}
				}
				else if (trdata.card_permission.equals(CardPermission.STATUS_PREPAID.toString())){
					Intent intent = new Intent(HomePageActivity1.this, EnterCreditActiviy.class); // 充值
					startActivity(intent); 
				}
				else if (trdata.card_permission.equals(CardPermission.STATUS_ALIPAY.toString())){
					Intent intent = new Intent(HomePageActivity1.this, EnterCreditActiviy.class);
					startActivity(intent); 
				}
				else {
					// Any other permission value only shows the raw status.
					GoetcApp.showToast("卡操作受限  状态码"+trdata.card_status);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	// 卡查询，查询期间 mDuringCardEnquiry 为 true
	private void doCardEnquiry(){
		GoetcApp.showToast("查询卡信息...");
		logOut("+ doCardEnquiry");
		// trdata is reset before the flag is raised, so tradeEntry never reads a previous
		// enquiry's result.
		trdata.initialize();
		mDuringCardEnquiry=true;
	    new Thread(new Runnable() {
		    public void run() {
		        try {
		        	// If this throws, the enquiry ends as failed: the flag is still cleared and the
		        	// finish message still posted.
		        	goetcApp().gSpiService().sendCardEnquiry();
		        } catch (Exception e) {
		            e.printStackTrace();
		        }
		        // The flag is cleared on the worker before the finish message is posted. By the
		        // time tradeEntry runs on the main thread, taps are accepted again.
		        mDuringCardEnquiry=false;
		        sendMessage(STATE_CARD_ENQUIRY_FINISH);
		    }
		}).start();
	}
	
	private void openSvpnTunnel(){
		if (ModeSelector.inModeSvpn()){
		    new Thread(new Runnable() {
			    public void run() {
			        try {			        	
			        	// The receiver passed in here is the one that logs the tunnel status
			        	// broadcasts.
			        	goetcApp().gSvpnService().SvpnLogin(HomePageActivity1.this, svpnTunnelStatusReceiver);
			        } catch (Exception e) {
			            e.printStackTrace();
			        }
			    }
			}).start();
		}
	}
	
	private void closeSvpnTunnel(){
		if (ModeSelector.inModeSvpn()){
		    new Thread(new Runnable() {
			    public void run() {
			        try {			        	
			        	goetcApp().gSvpnService().SvpnLogout();					
			        } catch (Exception e) {
			            e.printStackTrace();
			        }
			    }
			}).start();
		}
	}
	
	/**
	 * Matches each action string in its own test and only logs. A successful open does nothing.
	 */
	private final BroadcastReceiver svpnTunnelStatusReceiver = new BroadcastReceiver() 
	{
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			logOut("svpn receiver context="+action);
			logOut("svpn receiver action="+action);
			if(action.equals("etc.obu.data.ACTION_SVPN_TUNNEL_OPENED_OK"))
			{
				;
			}
			if(action.equals("etc.obu.data.ACTION_SVPN_TUNNEL_OPENED_FAILED"))
			{
				logErr("svpn open failed");
			}
			if(action.equals("etc.obu.data.ACTION_SVPN_TUNNEL_INIT_FAILED"))
			{
				logErr("svpn init failed");
			}
			if(action.equals("etc.obu.data.ACTION_SVPN_TUNNEL_CLOSED"))
			{
				logOut("svpn init closed");
			}
		}      
	};
	
	/**
	 * Releases the local context on a worker thread, then posts STATE_RELEASE_FINISH so the app
	 * exits on the main thread after the release. If the release throws, no finish message is sent
	 * and the app does not exit.
	 */
	private void onRelease(){
	    new Thread(new Runnable() 
	    {                                                               
	    	public void run(){
	    		try {			        	
	    		    GoetcApp.getInstance().releaseLocalContext();
	    		    sendMessage(STATE_RELEASE_FINISH);	
	    	        } catch (Exception e) {
	    	            e.printStackTrace();
	    	        }
	    	    }
	    	}).start();
	}

	// 处理 STATE_ECHO_RESULT
	private void handleEchoResult() 
	{
		try{
			String s = "count="+mEchoCount;
			s+= ", success="+mEchoResult.responseCount;
			s+= ", fail="+mEchoResult.failCount;
			String speedText = "";
			// Warns with a toast when speed is below 5 or any echo has failed, counting failures
			// from earlier runs too. A result of 320 with no failures is only logged.
			if (mEchoResult.kpbs<5 || mEchoResult.failCount>0){
				speedText = "网速 "+mEchoResult.kpbs+" kpbs，请检查网络";
				logOut(speedText);
				GoetcApp.showToast(speedText);
			}
			else{
				speedText = "网速 "+mEchoResult.kpbs+" kpbs";
			    logOut(speedText);
			} 
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * A Handler made with no looper argument binds to the looper of the thread that builds the
	 * activity, so every case here runs on that thread.
	 */
	private Handler mMessageHandler = new Handler()
    {
		public void handleMessage(Message msg)
    	{
			if(!Thread.currentThread().isInterrupted())
			{
				switch(msg.what)
				{
				// Per-packet echo outcomes are posted but need no handling.
				case QUERY_ECHO_OK:
					break;
				case QUERY_ECHO_FAILED:
					break;
				case STATE_ECHO_RESULT:
					handleEchoResult();
					break;					
				case STATE_CARD_ENQUIRY_FINISH:
					tradeEntry(); // 《进入下一步》
					break;
				case STATE_KEYPRESS_EXIT:
					onRelease(); // 退出,释放上下文 
					break;
				case STATE_RELEASE_FINISH:
					goetcApp().exit();
					break;
				case STATE_TEST_NEXT_LOOP:
					// A pending loop round is dropped if test mode was switched off during the
					// delay.
					if (ConfigureActivity.getTestMode()){
						if (TestRecharge.getEnterNextCanceled()){
		    				TestRecharge.onFinishTestLoop(HomePageActivity1.this);
		    			}else{
		    				TestRecharge.enterNextTestFinish();
			    			doCardEnquiry();
		    			}
					}
					break;
				case STATE_QUERY_TOPUP_FINISH:
					displayCardInfo();
					break;
				default:
						break;
				}
			}
			super.handleMessage(msg);
		}
	};
	
    /**
     * Takes a Message from the shared pool; workers call it from any thread to hand a code to
     * mMessageHandler.
     */
    private void sendMessage(int flag)
    {
    	Message msg = Message.obtain();
    	msg.what = flag ;
    	mMessageHandler.sendMessage(msg);
    }
}
