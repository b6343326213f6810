/*
 * Runs a step-by-step device session: check the phone's Bluetooth, connect to the external device,
 * read the OBU, read the card, then either query the user, enable the next button, or fetch card
 * details and open the OBU management screen. Blocking device and network work runs on background
 * threads, which report progress by posting state codes through updateState or sendMessage. The
 * switch in processMessage handles each code by updating the four step indicators and the tip
 * text, then starting the next step. The static context name set before launch decides the step
 * bar, the button icons and what follows a successful card read. The connect and countdown threads
 * share mConnectFinish and mConnectingCount, and later steps read mObuInfo and mCardInfo.
 */
package etc.obu.chargeone;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import etc.obu.activity.BaseActivity;
import etc.obu.activity.ConfigureActivity;
import etc.obu.activity.GoetcApp;
import etc.obu.activity.SessionActivity;
import etc.obu.chargeinfo.ObuManageActivity;
import etc.obu.chargetwo.TransactionData;
import etc.obu.data.ProtocolGtkBeta01;
import etc.obu.data.ProtocolGtkBeta02;
import etc.obu.goetc.R;
import etc.obu.service.CardInformation;
import etc.obu.service.ExDevice;
import etc.obu.service.ExDeviceType;
import etc.obu.service.ObuInformation;
import etc.obu.util.ViewUtil;
import etc.obu.util.XData;
import etc.obu.util.XTimer;

//连蓝牙、读OBU、读卡
@SuppressLint({"ResourceAsColor"})
public class ConnectDeviceActivity extends SessionActivity implements View.OnClickListener {
	
	
	// The order matters: initView must build the views before updateState(STATE_IDLE), because the
	// STATE_IDLE handler changes connect_iv and the tip views and then starts the Bluetooth check.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		GoetcApp.getInstance().addActivity(this);
		
		setContentView(R.layout.connect_device);
		
		TAG = "ConnectDeviceActivity";
		
		setBackToHome(false);
		setForward(false);
		
		// Clears the blotter transaction so that readCard in this session fills the card number,
		// type and balance from scratch.
		gBlotter01().clearTransaction();
		// Cached for the STATE_CONNECT_OK branch only; checkDeviceSetting and intentConnectFailed
		// call getDeviceType() again.
		mDeviceType = getDeviceType();
		
		// The static field starts as "", so null is reached only through
		// setCurrentContextName(null); an empty string is kept and falls into the "other context"
		// branches.
		if( currentContextName == null ) {
			currentContextName = "my_charge";
		}
		
		logOut("currentContextName=" + currentContextName);
		
		initView();
		
		mSessionState = STATE_IDLE;
		updateState(mSessionState);
	}
	
	
	private ExDeviceType.DeviceType mDeviceType;
	private CardInformation mCardInfo = new CardInformation();
	private ObuInformation mObuInfo = new ObuInformation();
	// Written by the connect thread and polled by the countdown thread; once true, the countdown
	// loop stops and STATE_CONNECTING_COUNT no longer overwrites the tip text.
	private boolean mConnectFinish = false;
	// Seconds left in the connect countdown, written by the countdown thread just before it posts
	// STATE_CONNECTING_COUNT.
	private int mConnectingCount = 0;
	
	// Shared transaction record that queryCardDetail clears and reads back after sendCardEnquiry
	// returns.
	private final TransactionData trdata = gTransactionData();
	// Passed to ObuManageActivity as the "queryCardDetail" extra; it stays empty unless
	// queryCardDetail ran.
	private String mQueryCardDetail = "";
	
	// Static, so the value set before this activity starts is seen by every instance and survives
	// recreation within the process.
	private static String currentContextName = "";
	
	public static void setCurrentContextName( String context ) {
		currentContextName = context;
		// Forwards the same context to ConnectFailedActivity so both screens agree on the flow.
		ConnectFailedActivity.setCurrentContextName(context);
	}
	
	
	// Failure text last shown in tip_txt; each failure branch rebuilds it from scratch.
	private String str_fail_tip;
	private TextView tip_txt;

	private ImageView connect_iv;
	private ImageView connect_no;
	private TextView  connect_txt;
	
	private ImageView readobu_iv;
	private ImageView readobu_no;
	private TextView  readobu_txt;
	
	private ImageView readcard_iv;
	private ImageView readcard_no;
	private TextView  readcard_txt;
	
	private ImageView query_iv;
	private ImageView query_no;
	private TextView  query_txt;
	
	
	// Wires the bottom buttons, then shows step 1 (connect) as in progress and steps 2 to 4 as
	// gray. Any exception while finding views is printed and swallowed.
	private void initView() {
		try {
			ViewUtil.setOnClickButtonLeft(this);
			ViewUtil.setOnClickButtonRight(this);
			enableCancelBtn();
			disableConnectBtn();

			connect_iv  = (ImageView)findViewById(R.id.connect_iv);
			connect_no  = (ImageView)findViewById(R.id.connect_no);
			connect_txt = (TextView)findViewById(R.id.connect_txt);
			
			readobu_iv  = (ImageView)findViewById(R.id.readobu_iv);
			readobu_no  = (ImageView)findViewById(R.id.readobu_no);
			readobu_txt = (TextView)findViewById(R.id.readobu_txt);
			
			readcard_iv  = (ImageView)findViewById(R.id.readcard_iv);
			readcard_no  = (ImageView)findViewById(R.id.readcard_no);
			readcard_txt = (TextView)findViewById(R.id.readcard_txt);
			
			query_iv  = (ImageView)findViewById(R.id.query_iv);
			query_no  = (ImageView)findViewById(R.id.query_no);
			query_txt = (TextView)findViewById(R.id.query_txt);
			
			
			ViewUtil.IconDoing(connect_iv);
			connect_no.setImageResource(R.drawable.write_step_1_gray);
			connect_txt.setTextColor(colorGray());
			
			ViewUtil.IconGray(readobu_iv);
			readobu_no.setImageResource(R.drawable.write_step_2_gray);
			readobu_txt.setTextColor(colorGray());
			
			ViewUtil.IconGray(readcard_iv);
			readcard_no.setImageResource(R.drawable.write_step_3_gray);
			readcard_txt.setTextColor(colorGray());
			
			ViewUtil.IconGray(query_iv);
			query_no.setImageResource(R.drawable.write_step_4_gray);
			query_txt.setTextColor(colorGray());
			
			tip_txt = (TextView)findViewById(R.id.connect_tip_txt);
			
			
			// The OBU-management flow hides the breadcrumb bar; the charge flow marks breadcrumb 1
			// green and breadcrumb 2 as current.
			if( currentContextName.equals("my_obu") ) {
				
				LinearLayout step_bar = (LinearLayout)findViewById(R.id.connect_dev_step_bar);
				step_bar.setVisibility(View.INVISIBLE);
				
			}else{
				ImageView step_btn_1 = (ImageView)findViewById(R.id.step_btn_1);
				ImageView step_btn_2 = (ImageView)findViewById(R.id.step_btn_2);
				ImageView step_btn_3 = (ImageView)findViewById(R.id.step_btn_3);
				ImageView step_btn_4 = (ImageView)findViewById(R.id.step_btn_4);
				ImageView step_btn_5 = (ImageView)findViewById(R.id.step_btn_5);
				
				step_btn_1.setBackgroundResource(R.drawable.breadcrumb_1_green);
				step_btn_2.setBackgroundResource(R.drawable.breadcrumb_2_circle);
				step_btn_3.setBackgroundResource(R.drawable.breadcrumb_3_gray);
				step_btn_4.setBackgroundResource(R.drawable.breadcrumb_4_gray);
				step_btn_5.setBackgroundResource(R.drawable.breadcrumb_5_gray);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	//标志位
	private int mSessionState = STATE_IDLE;
	
	
	// Message codes posted through sendMessage and matched by the cases in processMessage, so each
	// value must stay distinct.
	private static final int STATE_IDLE= 0;
	private static final int STATE_ENABLE_BT_OK = 3;
	private static final int STATE_ENABLE_BT_FAILED = 4;
	private static final int STATE_CONNECTING = 5;
	private static final int STATE_CONNECT_OK = 6;
	private static final int STATE_CONNECT_FAILED = 7;
	private static final int STATE_READ_OBU_OK = 8;
	private static final int STATE_READ_OBU_LOW_BATTERY = 9;
	private static final int STATE_READ_OBU_FAILED = 10;
	private static final int STATE_READING_CARD = 11;
	private static final int STATE_READ_CARD_OK = 12;
	private static final int STATE_READ_CARD_FAILED = 13;
	private static final int QUERY_USER_OK = 14;
	private static final int QUERY_USER_FAILED = 15;
	private static final int STATE_CONNECTING_COUNT = 16;
	private static final int STATE_CARD_ENQUIRY_FINISH = 17;
	
	
	@Override
	protected void processMessage(int msg) {
		// The base handler runs first for every code; the switch below then drives this screen's
		// steps.
		super.processMessage(msg);
        
        switch (msg) {
        case STATE_IDLE:
			
			ViewUtil.IconDoing(connect_iv);
			connect_no.setImageResource(R.drawable.write_step_1_gray);
			connect_txt.setTextColor(colorGray());
			
			disableConnectBtn();
			
			// STATE_IDLE starts the session by checking whether the device type needs Bluetooth
			// enabled.
			checkDeviceSetting();
        	
        	break;
        	
        case STATE_ENABLE_BT_OK:
        	
        	// Reached directly for Bluetooth 2.1 and USB host, or after the adapter check or the
        	// enable prompt succeeds.
        	beginConnectSession();
        	
        	break;
 
         case STATE_ENABLE_BT_FAILED:
        	
        	ViewUtil.IconFail(connect_iv);
   			connect_no.setImageResource(R.drawable.write_step_1_pass);
   			connect_txt.setTextColor(colorPass());
   			
   			enableCancelBtn();
   			disableConnectBtn();
   			
   			// The session stops here; only the cancel button remains enabled.
   			str_fail_tip = "蓝牙未打开\r\n\r\n";
			tip_txt.setText(str_fail_tip);
        	
        	break;
        	
       case STATE_CONNECTING:
    	   
    	    ViewUtil.IconDoing(connect_iv);
			connect_no.setImageResource(R.drawable.write_step_1_gray);
			connect_txt.setTextColor(colorGray());
			
			disableConnectBtn();
   	   
            break;
        
       case STATE_CONNECT_OK:
    	   
    	   ViewUtil.IconOk(connect_iv);
    	   connect_no.setImageResource(R.drawable.write_step_1_pass);
    	   connect_txt.setTextColor(colorPass());
    		
		   tip_txt.setText("设备连接成功");
		   
		   // For DEV_FT311 the OBU step is skipped, so mObuInfo keeps its freshly constructed
		   // value, and the card is read at once.
		   if ( mDeviceType == ExDeviceType.DeviceType.DEV_FT311 ) { //直接发读卡
			   readCard();
		   }else{
			   ViewUtil.IconDoing(readobu_iv);
			   readobu_no.setImageResource(R.drawable.write_step_2_gray);
			   readobu_txt.setTextColor(colorGray());
				
			   readObu();
 			  
		   }
		   
    	   break;
    	   
       case STATE_CONNECT_FAILED:
    	   
    	   ViewUtil.IconFail(connect_iv);
    	   connect_no.setImageResource(R.drawable.write_step_1_pass);
    	   connect_txt.setTextColor(colorPass());
   			
   	       enableCancelBtn();
   	       disableConnectBtn();
   			
    	   // intentConnectFailed only sets a device-specific checklist in tip_txt; it does not
    	   // leave this screen.
    	   intentConnectFailed();
           
    	   break;
           
       case STATE_READ_OBU_OK:
    	   
    	   tip_txt.setText("设备状态正常");
            
    	   readCard();
    	   
    	   break;
       case STATE_READ_OBU_LOW_BATTERY:
    	   
    	   // A low battery still lets the session go on to the card read; the warning stays
    	   // visible until STATE_READ_CARD_OK replaces the tip with the balance.
    	   ViewUtil.IconOk(readobu_iv);
			readobu_no.setImageResource(R.drawable.write_step_2_pass);			
			readobu_txt.setTextColor(colorPass());
    	   
			str_fail_tip = "OBU电量不足，请充电后再使用";
			tip_txt.setText(str_fail_tip);
			
			readCard();
			
    	   break;
       case STATE_READ_OBU_FAILED:
    	   
    	   ViewUtil.IconFail(readobu_iv);
			readobu_no.setImageResource(R.drawable.write_step_2_pass);			
			readobu_txt.setTextColor(colorPass());
   		
			str_fail_tip = "读OBU信息失败，请检查：\r\n\r\n";
			str_fail_tip += "1、OBU是否处于激活状态\r\n";
			str_fail_tip += "2、OBU的蓝牙模块是否插好\r\n";
   			
   		tip_txt.setText(str_fail_tip);
   			
   		enableCancelBtn();
   		disableConnectBtn();

   		// An OBU read failure ends the session, so the device is closed before the user cancels.
   		doCloseDevice();
   			
            break;
            
       case STATE_READING_CARD:
    	   
    	   // Marks step 2 passed even when this state comes straight from STATE_CONNECT_OK for
    	   // DEV_FT311.
    	   ViewUtil.IconOk(readobu_iv);
			readobu_no.setImageResource(R.drawable.write_step_2_pass);
			readobu_txt.setTextColor(colorPass());
   		
			ViewUtil.IconDoing(readcard_iv);
			readcard_no.setImageResource(R.drawable.write_step_3_gray);
			readcard_txt.setTextColor(colorGray());	
			
    	   break;
    	   
       case STATE_READ_CARD_OK:
    	   
    	    // readCard stores the balance in the blotter before posting this state, so the value
    	    // read here belongs to the current card.
    	    String balance = gBlotter01().card_balance_initial_yuan();
    		tip_txt.setText("读卡成功，卡片余额：￥" + balance );
    		
			
			ViewUtil.IconOk(readcard_iv);
			readcard_no.setImageResource(R.drawable.write_step_3_pass);
			readcard_txt.setTextColor(colorPass());	
    	   
			// The branch depends on the context: "my_charge" goes on toward charging, "my_obu"
			// goes to OBU management, and any other context closes the device and finishes.
			if( currentContextName.equals("my_charge") ) {
				
				// In Alipay mode a network user query is the fourth step; otherwise step 4 is
				// marked passed at once and the charge button is enabled.
				if( ConfigureActivity.getAlipayMode() ) {
					ViewUtil.IconDoing(query_iv);
					query_no.setImageResource(R.drawable.write_step_4_gray);
					query_txt.setTextColor(colorGray());
					
					queryUserInformation();
					
				}else{
					
					ViewUtil.IconOk(query_iv);
					query_no.setImageResource(R.drawable.write_step_4_pass);			
					query_txt.setTextColor(colorPass());
				
					gotoPageConnectSuccess();
				}
				
			}else if( currentContextName.equals("my_obu") ) {
				
				doCloseDevice();
				
				// When card details are enabled, navigation waits for STATE_CARD_ENQUIRY_FINISH;
				// otherwise it goes to ObuManageActivity at once.
				if( ConfigureActivity.getCardDetail() ) {
					
					queryCardDetail();
					
				}else{
					gotoPageObuManage();
				}
				
			}else{
				doCloseDevice();
				finish();
			}
            break;
            
           
       case STATE_READ_CARD_FAILED:
    	   
    	   ViewUtil.IconFail(readcard_iv);
			readcard_no.setImageResource(R.drawable.write_step_3_pass);
			readcard_txt.setTextColor(colorPass());
    		
    		str_fail_tip = "读卡失败，请检查卡片是否插好。";
    		tip_txt.setText(str_fail_tip);
    		
    		enableCancelBtn();
    		disableConnectBtn();
    		
    		// A card read failure ends the session, so the device is closed.
    		doCloseDevice();
    		
            break;
            
        case QUERY_USER_OK:
        	
        	ViewUtil.IconOk(query_iv);
			query_no.setImageResource(R.drawable.write_step_4_pass);			
			query_txt.setTextColor(colorPass());
		
			// gotoPageConnectSuccess only enables the buttons; the next screen opens when the user
			// presses the right button.
			gotoPageConnectSuccess();
        	
        	break;
        	
         case QUERY_USER_FAILED:
        	
        	ViewUtil.IconFail(query_iv);
			query_no.setImageResource(R.drawable.write_step_4_pass);			
			query_txt.setTextColor(colorPass());
			
			str_fail_tip = "查询用户信息失败，请检查：\r\n\r\n";
   			str_fail_tip += "1、网络连接是否正常\r\n";
   			
   		    tip_txt.setText(str_fail_tip);
   		    
   		    enableCancelBtn();
   		    disableConnectBtn();

		
        	break;
        	
         case STATE_CONNECTING_COUNT:
        	 
        	// The check stops a countdown tick that arrives after the connection result from
        	// replacing the success or failure text.
        	if( !mConnectFinish ) {
        		
        		// For example, with 12 seconds left the tip reads the connecting header, the
        		// device type name, then "等待计时：12秒".
        		String str_tim = "正在连接设备："; 
        		str_tim += "\r\n";
        		str_tim += "\r\n1、设备类型：" + getDeviceTypeName();
        		str_tim += "\r\n2、等待计时：" + mConnectingCount + "秒";
        		tip_txt.setText(str_tim);
        		
        	}
        	
        	
        	break;
        	
        case STATE_CARD_ENQUIRY_FINISH:
        	gotoPageObuManage();
        	break;
        }
	}
	
	
	// Leaves navigation to onClick: enabling the right button lets the user go to
	// ChooseValueActivity, or to ConnectPromptActivity in "my_obu".
	private void gotoPageConnectSuccess() {
		
	    enableCancelBtn();
	    enableConnectBtn();
    
	}
	
	private void gotoPageObuManage() {
		Intent intent = new Intent( this, ObuManageActivity.class );
		
		String obuVersion = mObuInfo.obuVersion;
		// Joins the install mode and the Bluetooth version with a space; for example, mode 1 and
		// version "2.0" give "1 2.0".
		String obuInstallMode = "" + mObuInfo.bluetoothInstallMode 
				+ " " + mObuInfo.bluetoothVersion;
		String obuBattery = mObuInfo.obuBattery;
		
		intent.putExtra("cardInfo", mCardInfo);
		intent.putExtra("obuBattery", obuBattery);
		intent.putExtra("obuVersion", obuVersion);
		intent.putExtra("obuInstallMode", obuInstallMode);
		intent.putExtra("queryCardDetail", mQueryCardDetail);
		
		startActivity(intent);
		// Finishes this screen so that Back from ObuManageActivity does not return to a session
		// whose device is already closed.
		finish();
	}
	
	// Runs the network query off the UI thread and always posts exactly one of QUERY_USER_OK or
	// QUERY_USER_FAILED.
	private void queryUserInformation() {
		
		new Thread( new Runnable() {

			@Override
			public void run() {
				
				boolean ok = false;
				
				try {
					
					ProtocolGtkBeta01 protocol = new ProtocolGtkBeta01();
					ProtocolGtkBeta01.QueryUser queryUser 
						= protocol.new QueryUser();
					
					// Drops the first four characters of the card id; for example, "1234567890"
					// becomes "567890". A shorter id throws, the exception is caught, and ok stays
					// false, giving QUERY_USER_FAILED.
					String subCardId = mCardInfo.getCardId().substring(4);
					
					queryUser.setRequestData(subCardId);
					
					ok = queryUser.sendRequest();
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if( ok ) {
					sendMessage(QUERY_USER_OK);
				}else{
					sendMessage(QUERY_USER_FAILED);
				}
				
			}
			
			
		}).start();
	}
    
    //辅助检查手机里蓝牙设备是否已打开
    private void checkDeviceSetting() {
    	
    	// Bluetooth 2.1 and USB host go straight on without checking the adapter; BLE and FT311
    	// check the phone's Bluetooth adapter first.
    	ExDeviceType.DeviceType deviceType = getDeviceType();
    	
    	switch( deviceType ) {
    	case DEV_BLUETOOTH21:
    		
    		sendMessage(STATE_ENABLE_BT_OK);
    		
    		break;
    	case DEV_USBHOST_OBU:
    		
    		sendMessage(STATE_ENABLE_BT_OK);
    		
    		break;
    		
    	case DEV_BLUETOOTH40:
    		
    		checkBtAdapter();
    		break;
    		
    	case DEV_FT311:
    		
    		checkBtAdapter();
    		break;
    	}
   
    }
    
    // Runs on a worker thread. A null default adapter means the phone has no Bluetooth and posts a
    // failure. A disabled adapter opens the system enable prompt, whose answer arrives in
    // onActivityResult. An exception is only printed, and no state is posted.
    private void checkBtAdapter() {
    	
    	new Thread( new Runnable() {

			@Override
			public void run() {
				
				try{
					
					BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
					
					if( mBtAdapter == null ) {
						sendMessage(STATE_ENABLE_BT_FAILED);
					}else{
						
						if( mBtAdapter.isEnabled() ) {
							
							sendMessage(STATE_ENABLE_BT_OK);
							
						}else{
							
							Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						    startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
						}
						
					}
					
				}catch( Exception e ) {
					e.printStackTrace();
				}
			}
    		
    	}).start();
    }
    
    //请求开启蓝牙
    private static final int REQUEST_ENABLE_BT = 2;
    
    // Handles only the Bluetooth enable prompt: RESULT_OK continues to the connect step, and any
    // other result (such as the user declining) shows the Bluetooth-off tip.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch( requestCode ) {
        case REQUEST_ENABLE_BT:
        	
        	if( resultCode == RESULT_OK ) {
        		
        		sendMessage(STATE_ENABLE_BT_OK);
        		
        	}else{
        		
        		sendMessage(STATE_ENABLE_BT_FAILED);
        	}
        	
            break;
        }
    }
    
    
    
    // Builds the failure checklist for the current device type; the text starts empty, so a type
    // without a case clears the tip.
    private void intentConnectFailed() {
    	
    	str_fail_tip = "";
    	
    	switch( getDeviceType() ) {
    	case DEV_BLUETOOTH21:
    		
    		str_fail_tip = "与OBU建立连接失败，请检查：\r\n\r\n";
    		str_fail_tip += "1、OBU是否处于激活状态\r\n";
    		str_fail_tip += "2、OBU的蓝牙模块是否插好\r\n";
    		str_fail_tip += "3、手机蓝牙设备是否打开\r\n";
    		
    		break;
    	case DEV_BLUETOOTH40:
    		
    		str_fail_tip = "与OBU建立连接失败，请检查：\r\n\r\n";
    		str_fail_tip += "1、OBU是否处于激活状态\r\n";
    		str_fail_tip += "2、OBU的蓝牙模块是否插好\r\n";
    		str_fail_tip += "3、手机蓝牙设备是否打开\r\n";

    		break;
    	case DEV_USBHOST_OBU:
    		
    		str_fail_tip = "与OBU建立连接失败，请检查：\r\n\r\n";
    		str_fail_tip += "1、OBU是否处于激活状态\r\n";
    		str_fail_tip += "2、OBU的蓝牙模块是否插好\r\n";
    		str_fail_tip += "3、USB数据线是否连接好";
    		
    		break;
    	case DEV_FT311:
    		
    		str_fail_tip = "与读卡器建立连接失败，请检查：\r\n\r\n";
    		str_fail_tip += "1、读卡器电源是否打开\r\n";
    		str_fail_tip += "2、USB数据线是否连接好";
    		
    		break;
    	}
    	
    	tip_txt.setText(str_fail_tip);
    }

    
    // Starts two threads: one connects and posts the result, the other counts down once per second
    // for the user. The countdown only changes the display and does not cancel the connection.
    private void beginConnectSession() {
    	
    	new Thread( new Runnable() {

			@Override
			public void run() {
				
				try {
					
					updateState(STATE_CONNECTING);
					
					mConnectFinish = false;
					
					// Blocks until the device answers; a null result is treated the same as a
					// failed one.
					ExDevice.ResultData results = doConnectDevice();
			        
			        if( results != null && results.ok() ) {
			        	
			        	updateState(STATE_CONNECT_OK);
			        	
			        }else{
			        	
			        	updateState(STATE_CONNECT_FAILED);
			        }
					
					// Set after the result is posted, so the countdown may still post one tick,
					// which processMessage ignores once this is true.
					mConnectFinish = true;
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}	
    	}).start();
    	
    	
    	new Thread( new Runnable() {

			@Override
			public void run() {
				
				try {
					
					//最多等待最大超时时间,当连接结束则退出
					int timeout = getTimeOutSecond();
					
					// With a timeout of 30 the loop decrements before showing, so it displays 29
					// down to 0 over 30 seconds, then breaks when the check sees 0.
					while( !mConnectFinish ) {
					
						if( timeout <= 0 ) {
							break;
						}
						
						timeout--;
						
						mConnectingCount = timeout;
						
						updateState(STATE_CONNECTING_COUNT);
						
						XTimer.delayms(1000);
						
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
    		
    	}).start();
    }
    
    
    // Reads the OBU on a worker thread. A valid OBU id counts as success, and any exception is
    // printed with no state posted, so step 2 keeps showing as in progress.
    private void readObu() {
    	
    	new Thread( new Runnable() {

			@Override
			public void run() {
				
				try {
		
					ObuInformation obuInfo = doReadObu();
					
					mObuInfo = obuInfo;
					
					
					if( XData.strValid(obuInfo.obuId) ) {

						// The battery is checked only when charging: "0" is treated as normal, and
						// any other value posts STATE_READ_OBU_LOW_BATTERY, which still goes on to
						// read the card.
						if( currentContextName.equals("my_charge") ) {
							//充值时检查OBU电量状态
							if( obuInfo.obuBattery.equals("0") ) {
								updateState(STATE_READ_OBU_OK);
							}else{
								updateState(STATE_READ_OBU_LOW_BATTERY);
							}
							
						}else{
							updateState(STATE_READ_OBU_OK);
						}
						
					}else{
						updateState(STATE_READ_OBU_FAILED);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
    		
    	}).start();
    }
    
    // Posts STATE_READING_CARD before the blocking read so step 3 shows as in progress while
    // doReadCard fills mCardInfo.
    private void readCard() {
    	
    	new Thread( new Runnable(){

			@Override
			public void run() {
				
				try {
					
					updateState(STATE_READING_CARD);
					
					final boolean ok = doReadCard(mCardInfo);
					
					if( ok ) {
						
						// The card fields are copied into the blotter before STATE_READ_CARD_OK is
						// posted, because that handler and queryCardDetail read them back from
						// there.
						gBlotter01().card_no = mCardInfo.getCardId();
						gBlotter01().card_type = mCardInfo.getCardType();
						gBlotter01().balance_initial = mCardInfo.getBalance();
						
						updateState(STATE_READ_CARD_OK);
						
					}else{
						
						updateState(STATE_READ_CARD_FAILED);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
    		
    	}).start();
    }
    
    
    // Resets trdata and seeds it with the card number from the blotter before the enquiry thread
    // starts. If the enquiry throws, STATE_CARD_ENQUIRY_FINISH is never posted and the screen does
    // not navigate.
    private void queryCardDetail() {
    	
    	trdata.clear();
    	trdata.card_no = gBlotter01().card_no;
    	
    	new Thread( new Runnable() {

			@Override
			public void run() {
				
				try{
					
					goetcApp().gSpiService().sendCardEnquiry();
					
					String str_result = "";
					
					if ( !trdata.result_card_enquiry ){
						
						str_result += "卡查询失败" + "  " + trdata.desc_card_enquiry;
						
					}else{
						
						//正常状态下返回卡应答帧，包含卡状态
						str_result += "卡片应答码" + "  " + trdata.card_status_code;
						  
						// An answer code rejected by isValidCardStatusCode is marked with " × "
						// before its description; a valid one is only indented.
						if( !ProtocolGtkBeta02.isValidCardStatusCode(trdata.card_status_code) ){
							str_result += " × " + trdata.card_status_desc;
						}else{
							str_result += "    " + trdata.card_status_desc;
						}
						
						str_result += "\r\n卡片状态码: " + trdata.card_status;
						str_result += " " + trdata.card_permission;
					}
					
					mQueryCardDetail = str_result;
					
					sendMessage(STATE_CARD_ENQUIRY_FINISH);
					
				}catch( Exception e ) {
					e.printStackTrace();
				}
				
			}
    		
    	}).start();
    }
    
    
    // Every worker-thread transition goes through here, so mSessionState always matches the last
    // code posted.
    private void updateState(int state) {
    	
    	mSessionState = state;
    	
    	sendMessage(state);
    }
    
    
    // The right button means "retry" in the OBU-management flow and "charge" otherwise, so its
    // icon follows the context.
    private void enableConnectBtn() {
    	if( currentContextName.equals("my_obu") ) {
    		ViewUtil.enableButtonRight(this, R.drawable.icon_retry_enable);
    	}else{
    		ViewUtil.enableButtonRight(this, R.drawable.icon_charge_enable);
    	}
    }
    
    private void disableConnectBtn() {
    	if( currentContextName.equals("my_obu") ) {
    		ViewUtil.disableButtonRight(this, R.drawable.icon_retry_disable);
    	}else{
    		ViewUtil.disableButtonRight(this, R.drawable.icon_charge_disable);
    	}
    }
	
	private int colorPass() {
		return getResources().getColor(R.color.write_step_pass);
	}
	
	private int colorGray() {
		return getResources().getColor(R.color.write_step_gray);
	}
	
    
    // The left button cancels and exits through cancelConnectAndExit; the right button, enabled
    // only after a successful session, goes to the next screen for the current context.
    @Override
	public void onClick(View v) {
		
		switch( v.getId() ){
		
		case R.id.btn_bottom_left:
			
			cancelConnectAndExit();
			
			break;
		case R.id.btn_bottom_right:
			
			if( currentContextName.equals("my_obu") ) {
		    	
		    	BaseActivity.forwardTo(this, ConnectPromptActivity.class);
		    	
		    }else{
		    	BaseActivity.forwardTo(this, ChooseValueActivity.class);
		    }
			
			break;
		
		}
		
	}
    
    
}
