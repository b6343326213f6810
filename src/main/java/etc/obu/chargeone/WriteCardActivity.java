/*
 * Runs the final write-card stage of a charge as a message-driven sequence: worker threads post
 * integer codes through sendMessage, and processMessage updates the three step icons and tip text
 * and then starts the next stage. The normal path is checkCard, CHECK_CONNECT, checkConnect,
 * WRITE_CARD, doWriteCard, WRITE_FINISH, readCard, READ_FINISH. The worker threads and
 * processMessage share the flags writeCardOk, readCardOk, isConnectedDevice and connectFinish,
 * together with the transaction record from gBlotter01(). In Alipay mode, sendWriteAck reports the
 * outcome after a failed write and again after the read-back.
 */
package etc.obu.chargeone;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import etc.obu.activity.ConfigureActivity;
import etc.obu.activity.GoetcApp;
import etc.obu.activity.SessionActivity;
import etc.obu.data.ProtocolGtkBeta01;
import etc.obu.goetc.R;
import etc.obu.service.CardInformation;
import etc.obu.service.ExDevice;
import etc.obu.util.ViewUtil;
import etc.obu.util.XData;
import etc.obu.util.XTimer;

@SuppressLint("ResourceAsColor")
public class WriteCardActivity extends SessionActivity implements View.OnClickListener {
	/**
	 * Message codes passed to processMessage; CONNECTING_COUNT is a countdown tick code, not a
	 * number of attempts.
	 */
	private static final int CONNECTING_COUNT = 5;
	private static final int CHECK_CONNECT = 1;
	private static final int WRITE_CARD = 2;
	private static final int WRITE_FINISH = 3;
	private static final int READ_FINISH = 4;
	
	/**
	 * Filled by doReadCard after a successful write; its balance is the one shown when the
	 * read-back works.
	 */
	private CardInformation mCardInfo = new CardInformation();
	
	private ImageView check_iv, check_no;
	private TextView check_txt;
	
	private ImageView write_iv, write_no;
	private TextView write_txt;
	
	private ImageView success_iv, success_no;
	private TextView success_txt;
	
	private TextView write_tip_txt, write_balance_txt;
	
	ImageView step_btn_1, step_btn_2, step_btn_3, step_btn_4, step_btn_5;
	
	private boolean readCardOk = false;
	private boolean writeCardOk = false;
	/**
	 * Incremented once per write attempt in doWriteCard; a value of 1 or more makes checkConnect
	 * reconnect, and retry is offered only while it is below 3.
	 */
	private int nWriteCount = 0;
	private boolean isConnectedDevice = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GoetcApp.getInstance().addActivity(this);
		
		setContentView(R.layout.write_card);
		
		TAG = "WriteCardActivity";
		
		initView();
		
		nWriteCount = 0;
		
		// Resets the record so that a flow ending without a successful write reports the initial
		// balance, zero credit, write_ok 0 and an empty tac.
		gBlotter01().balance_final=gBlotter01().balance_initial;
		gBlotter01().credit_final=0;
		gBlotter01().write_ok = 0;
		gBlotter01().tac = "";
		checkCard();
	}

	private void initView() {
		try {
			step_btn_1 = (ImageView) findViewById(R.id.step_btn_1);
			step_btn_2 = (ImageView) findViewById(R.id.step_btn_2);
			step_btn_3 = (ImageView) findViewById(R.id.step_btn_3);
			step_btn_4 = (ImageView) findViewById(R.id.step_btn_4);
			step_btn_5 = (ImageView) findViewById(R.id.step_btn_5);
			
			step_btn_1.setBackgroundResource(R.drawable.breadcrumb_1_green);
			step_btn_2.setBackgroundResource(R.drawable.breadcrumb_2_green);
			step_btn_3.setBackgroundResource(R.drawable.breadcrumb_3_green);
			step_btn_4.setBackgroundResource(R.drawable.breadcrumb_4_green);
			step_btn_5.setBackgroundResource(R.drawable.breadcrumb_5_circle);
			
			check_iv = (ImageView) findViewById(R.id.check_card_iv);
			check_no = (ImageView) findViewById(R.id.check_card_no);
			check_txt = (TextView) findViewById(R.id.card_check_txt);

			write_iv = (ImageView) findViewById(R.id.write_card_iv);
			write_no = (ImageView) findViewById(R.id.write_card_no);
			write_txt = (TextView) findViewById(R.id.write_card_txt);

			success_iv = (ImageView) findViewById(R.id.charge_success_iv);
			success_no = (ImageView) findViewById(R.id.charge_success_no);
			success_txt = (TextView) findViewById(R.id.charge_success_txt);

			write_tip_txt = (TextView) findViewById(R.id.write_tip_txt);
			write_balance_txt = (TextView) findViewById(R.id.write_balance_txt);

			ViewUtil.setOnClickButtonLeft(this);
			ViewUtil.setOnClickButtonRight(this);
			
			// Both buttons stay disabled until WRITE_FINISH fails or READ_FINISH arrives.
			disableRetryBtnLeft();
			disableFinishBtn();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected void processMessage(int msg){
		super.processMessage(msg);
		
		switch (msg) {
		// Reached at start and on every retry; it resets step 2 to in-progress and disables both
		// buttons so a second retry cannot start while a reconnect is running.
		case CHECK_CONNECT: {
			ViewUtil.IconOk(check_iv);
			check_no.setImageResource(R.drawable.write_step_1_pass);
			check_txt.setTextColor(colorPass());
			// --------------------------------------------------------> 重试时
			ViewUtil.IconDoing(write_iv);
			write_no.setImageResource(R.drawable.write_step_2_gray);
			write_txt.setTextColor(colorGray());
			disableFinishBtn();
			disableRetryBtnLeft();
			
			checkConnect();
			break;
		}
		case WRITE_CARD: {
			ViewUtil.IconOk(check_iv);
			check_no.setImageResource(R.drawable.write_step_1_pass);
			check_txt.setTextColor(colorPass());
			
			ViewUtil.IconDoing(write_iv);
			write_no.setImageResource(R.drawable.write_step_2_gray);
			write_txt.setTextColor(colorGray());
			disableFinishBtn();
			disableRetryBtnLeft();
			
			showTip("写卡中请稍候......");
			doWriteCard();
			break;
		}
		// On failure the device is closed before the ack is sent. Example: after the first failure
		// nWriteCount is 1 and both Finish and Retry are offered; after the third failure it is 3,
		// only Finish stays enabled and breadcrumb 5 turns red.
		case WRITE_FINISH: {
			if (writeCardOk) {
				ViewUtil.IconOk(write_iv);
				write_no.setImageResource(R.drawable.write_step_2_pass);
				write_txt.setTextColor(colorPass());
				
				ViewUtil.IconDoing(success_iv);
				success_no.setImageResource(R.drawable.write_step_3_gray);
				success_txt.setTextColor(colorGray());
				
				showTip("读卡中请稍候......");
				disableFinishBtn();
				disableRetryBtnLeft();
				
				readCard();
			} else {
				doCloseDevice();
				sendWriteAck();
				
				ViewUtil.IconFail(write_iv);
				write_no.setImageResource(R.drawable.write_step_2_pass);
				write_txt.setTextColor(colorPass());
				if (nWriteCount < 3) {
					String tip="写卡失败" + nWriteCount + "次，您可以：\r\n\r\n";
					tip+="1、点击“完成”，退出充值流程\r\n";
					tip+="2、点击”重试“，尝试重新写卡\r\n";
					tip+="3、联系客服进行人工处理";
					showTip(tip);
					
					enableFinishBtn();
					enableRetryBtnLeft();
				} else {
					String tip="写卡失败" + nWriteCount + "次，请联系客服人工处理。";
					showTip(tip);
					
					enableFinishBtn();
					disableRetryBtnLeft();
					
					step_btn_5.setBackgroundResource(R.drawable.breadcrumb_5_red);
				}
			}
			break;
		}
		// The write has already succeeded here, so success is shown either way; only the source of
		// the displayed balance differs.
		case READ_FINISH: {
			doCloseDevice();
			
			if (readCardOk) {
				ViewUtil.IconOk(success_iv); 
				success_no.setImageResource(R.drawable.write_step_3_pass);
				success_txt.setTextColor(colorPass());
				
				int cent=mCardInfo.getBalance();
				String money=XData.stringMoneyCentToYuan(cent);

				String tip="充值成功，当前余额";
				tip+="\r\n感谢您的使用。";
				showTip(tip);
				showBalance("￥"+money);
				
				gBlotter01().balance_final=cent;
				gBlotter01().credit_final=gBlotter01().credit_choose;
				gBlotter01().write_ok=1;
			} else {
				ViewUtil.IconDoing(success_iv);
				success_no.setImageResource(R.drawable.write_step_3_pass);
				success_txt.setTextColor(colorPass());
				
				// Without a read-back, the balance is computed: for example a balance_initial of
				// 1000 cents plus a credit_choose of 5000 gives 6000 cents, which is converted to
				// yuan for display.
				int cent=gBlotter01().balance_initial + gBlotter01().credit_choose;
				String money=XData.stringMoneyCentToYuan(cent);
				
				String tip="充值成功，当前余额";
				tip+="\r\n感谢您的使用。";
				showTip(tip);
				showBalance("￥"+money);
				
				gBlotter01().balance_final=cent;
				gBlotter01().credit_final=gBlotter01().credit_choose;
				gBlotter01().write_ok=1;
			}
			// Sent after the record is updated, so the ack carries write_ok 1 and the final
			// balance.
			sendWriteAck();
			
			step_btn_5.setBackgroundResource(R.drawable.breadcrumb_5_circle);
			
			enableFinishBtn();
			disableRetryBtnLeft();
			
			break;
		}
		case CONNECTING_COUNT: {
			// Ticks that arrive after the connect thread has finished are dropped so that they do
			// not overwrite the write tip.
			if(!connectFinish){
				String s="正在连接设备 ......\r\n";
				s+="\r\n1、设备类型："+getDeviceTypeName();
				s+="\r\n2、等待计时：" + mConnectingCount + "秒";
				showTip(s);
			}
			break;
		}
		default:
			break;
		}
		
	}

	private int colorPass() {
		return getResources().getColor(R.color.write_step_pass);
	}
	
	private int colorGray() {
		return getResources().getColor(R.color.write_step_gray);
	}
	
	/**
	 * Posts CHECK_CONNECT from a worker thread instead of calling processMessage directly.
	 */
	private void checkCard() {
		new Thread(new Runnable() {
			public void run() {
				sendMessage(CHECK_CONNECT);
			}
		}).start();
    }

	/**
	 * Volatile because the connect thread writes it while the countdown thread polls it.
	 */
	private volatile boolean connectFinish=false;
	private int mConnectingCount=0;
	/**
	 * On the first attempt (nWriteCount 0), the device is taken as already connected and the code
	 * goes straight to WRITE_CARD; retries reconnect on one thread while a second thread shows a
	 * countdown.
	 */
	private void checkConnect() {
		if(nWriteCount<1){
			isConnectedDevice=true;
			sendMessage(WRITE_CARD);
		} else {
			// Cleared before either thread starts, so the countdown never sees the last retry's true.
			connectFinish=false;
			new Thread(new Runnable(){
				@Override
				public void run() {
					try {
						ExDevice.ResultData results=doConnectDevice();
						if (results!=null && results.ok())
							isConnectedDevice=true;
						else
							isConnectedDevice=false;
						connectFinish=true;
						// WRITE_CARD is posted whether or not the connect succeeded; the write
						// threads check isConnectedDevice and report failure without writing.
						sendMessage(WRITE_CARD);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}				
			}).start();

			new Thread(new Runnable(){
				@Override
				public void run() {
					try {
						// With a timeout of 30, the loop shows 29 down to 0 one second apart and
						// then stops. It also stops early once connectFinish is true, and it never
						// cancels the connect itself.
						int nCount = getTimeOutSecond();
						while (!connectFinish) {
							if (nCount-- <= 0)
								break;
							
							mConnectingCount = nCount;
							sendMessage(CONNECTING_COUNT);
							
							XTimer.delayms(1000);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	/**
	 * The count is incremented before the write starts, so a failed first attempt already reads as
	 * 1 in the WRITE_FINISH tip.
	 */
	private void doWriteCard() {
		nWriteCount++;
		if(ConfigureActivity.getAlipayMode())
			creditExec();
		else
			writeCard();
	}
	
	/**
	 * In Alipay mode, the card is credited through doCreditForLoad using datetime_mac2; a valid
	 * returned tac is the only sign of success.
	 */
	private void creditExec(){
		new Thread(new Runnable(){
			@Override
			public void run() {
				try {	
					if(isConnectedDevice){
						gBlotter01().tac=doCreditForLoad(gBlotter01().datetime_mac2);
						if (XData.strValid(gBlotter01().tac))
							writeCardOk = true;						
					}
					sendMessage(WRITE_FINISH);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Outside Alipay mode, offlineCreditForLoad is called with the card number and the chosen
	 * amount; as before, a valid tac marks success.
	 */
	private void writeCard() {
		new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					if(isConnectedDevice){
						gBlotter01().tac=offlineCreditForLoad(gBlotter01().card_no,gBlotter01().credit_choose);
						if (XData.strValid(gBlotter01().tac))
							writeCardOk = true;						
					}
					sendMessage(WRITE_FINISH);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
    }
	
	private void readCard() {
		new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					// balance_final_read is set only when the read succeeds; otherwise READ_FINISH
					// falls back to the computed balance.
					if (doReadCard(mCardInfo)) {
						readCardOk = true;
						gBlotter01().balance_final_read=mCardInfo.getBalance();
					}
					sendMessage(READ_FINISH);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
    }

	/**
	 * Acts only in Alipay mode. It builds a query string from the card number, trade number, final
	 * balance, credit, write flag and tac, and sends it through ProtocolGtkBeta01.Acks on a worker
	 * thread. Record fields are read when that thread runs.
	 */
	private void sendWriteAck(){
		if (ConfigureActivity.getAlipayMode()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						String urlParam = "";
						urlParam += "a_cid=" + gBlotter01().card_no_apply();
						urlParam += "&a_gtn=" + gBlotter01().out_trade_no;
						urlParam += "&a_cbf=" + gBlotter01().balance_final;
						urlParam += "&a_ft=" + gBlotter01().credit_final;
						urlParam += "&a_wcf=" + gBlotter01().write_ok;
						urlParam += "&a_tac=" + gBlotter01().tac;
		
						ProtocolGtkBeta01 protocol = new ProtocolGtkBeta01();
						ProtocolGtkBeta01.Acks ack = protocol.new Acks();
						ack.setRequestData(urlParam);
						ack.sendRequest();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
		
			}).start();
		}
	}

	/**
	 * Clears the balance line so an old amount does not linger; showBalance must therefore be
	 * called after showTip.
	 */
	private void showTip(String s) {
		write_tip_txt.setText(s);
		write_balance_txt.setText("");
	}
	
	private void showBalance(String s) {
		write_balance_txt.setText(s);
	}

	/**
	 * 写卡重试
	 */
	private void retryWriteCard() {
		// Going back through CHECK_CONNECT forces a reconnect, because nWriteCount is at least 1
		// after any attempt.
		new Thread(new Runnable() {
			public void run() {
				sendMessage(CHECK_CONNECT);
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		// The left button retries the write and the right button finishes by returning home; their
		// enabled state follows the outcome set in processMessage.
		switch (v.getId()) {
		case R.id.btn_bottom_left:
			retryWriteCard();
			break;
		case R.id.btn_bottom_right:
			exitToHome();
			break;
		default:
			break;
		}
	}

}
