/*
 * A base activity that other screens extend for shared bottom-button handling, device access and a
 * shared card-transaction record. Subclasses swap the icons on the bottom left and right buttons
 * through the enable and disable helpers, and put their own actions in rightOnClick. The back key
 * and the cancel button both lead to exitToHome, which closes the device before opening the home
 * page. Device wrappers read the device from the application singleton, log when it is missing and
 * return a default. Card reads and loads update one static transaction record, which later
 * supplies the recent card id and balance.
 */
package etc.obu.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.android.recharge.ObuApi;

import etc.market.demo.MarketDemoActivity;
import etc.obu.chargeone.Blotter01;
import etc.obu.chargetwo.TransactionData;
import etc.obu.data.DbSqlite;
import etc.obu.data.SpiService;
import etc.obu.goetc.R;
import etc.obu.register.RegisterChooseDeviceActiviy;
import etc.obu.register.UserInformation;
import etc.obu.service.CardInformation;
import etc.obu.service.ExDevice;
import etc.obu.service.ExDeviceType;
import etc.obu.service.ObuInformation;
import etc.obu.util.ViewUtil;
import etc.obu.util.XData;
import etc.obu.util.XDebug;

/**
 * This class is to children of activity replace 
 * view of top, left and right buttons
 */
public class SessionActivity extends MarketDemoActivity {
	/**
	 * Log tag used by every logging helper; being static, it is shared by all subclasses unless
	 * one of them reassigns it.
	 */
	protected static String TAG = "SessionActivity";
	
	/**
	 * Static, so one record is shared by every instance of this class and its subclasses and
	 * persists across screens within the process. Its amounts are kept as strings and converted
	 * through XData whenever arithmetic is needed.
	 */
	private static TransactionData mLocalTransaction = new TransactionData();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Any exception during setup, including from super.onCreate, is caught and printed, so the
		// activity keeps running without rethrowing.
		try {
			
			super.onCreate(savedInstanceState);
			
			goetcApp().addActivity(this);
			
			setContentView(R.layout.market_demo);
			
			setTopBarTitle("空中充值");
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * When true, the back key closes the device and returns to the home page; subclasses change it
	 * through setBackToHome.
	 */
	private boolean mBackToHome = true;
	private boolean mForward = true;
	
	@Override
	protected void processMessage(int iStatus) {
	}
	
	protected static void logOut(String message) {
		XDebug.log_i(TAG, message);
	}

	protected static void logErr(String message) {
		XDebug.log_e(TAG, message);
	}

	@SuppressWarnings("unused")
	protected static void logWarning(String message) {
		XDebug.log_w(TAG, message);
	}

	private static void logNullExDevice() {
		logErr("exDevice is null");
	}

	/**
	 * Shows the left button with the cancel icon and makes a click on it run exitToHome; the
	 * switch only acts when the clicked view is that left button.
	 */
	protected void setLeftCancel() {
		Button cancel_btn = (Button) findViewById(R.id.btn_bottom_left);
		ViewUtil.enableButtonLeft(SessionActivity.this, R.drawable.icon_cancel_enable);

		if (cancel_btn != null) {
			cancel_btn.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.btn_bottom_left:
						exitToHome();
						break;
					default:
						break;
					}
				}
			});
		}		
	}
	
	/**
	 * Hook for subclasses, empty by default; it runs only after setRightOnClick has attached the
	 * listener to the right button.
	 */
	protected void rightOnClick() {
		
	}
	
	protected void setRightOnClick() {
		Button btn_bottom_right = (Button) findViewById(R.id.btn_bottom_right);
		if (btn_bottom_right != null) {
			btn_bottom_right.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.btn_bottom_right:
						rightOnClick();
						break;
					default:
						break;
					}
				}
			});
		}		
	}
	
	/**
	 * Each enable/disable pair puts one drawable on a bottom button. Confirm, cancel, retry-left,
	 * credit-left and transfer-left all use the left slot, so whichever of them is called last
	 * decides the icon shown there.
	 */
	protected void enableConfirmBtn() {
		ViewUtil.enableButtonLeft(SessionActivity.this, R.drawable.icon_confirm_enable);
	}

	protected void disableConfirmBtn() {
		ViewUtil.disableButtonLeft(SessionActivity.this, R.drawable.icon_confirm_disable);
	}
	
	protected void enableCancelBtn() {
		ViewUtil.enableButtonLeft(SessionActivity.this, R.drawable.icon_cancel_enable);
	}

	protected void disableCancelBtn() {
		ViewUtil.disableButtonLeft(SessionActivity.this, R.drawable.icon_cancel_disable);
	}
	
	protected void enableRetryBtn() {
		ViewUtil.enableButtonRight(SessionActivity.this, R.drawable.icon_retry_enable);
	}

	protected void disableRetryBtn() {
		ViewUtil.disableButtonRight(SessionActivity.this, R.drawable.icon_retry_disable);
	}
	
	protected void enableRetryBtnLeft() {
		ViewUtil.enableButtonLeft(SessionActivity.this, R.drawable.icon_retry_enable);
	}
	
	protected void disableRetryBtnLeft() {
		ViewUtil.disableButtonLeft(SessionActivity.this, R.drawable.icon_retry_disable);
	}

	protected void enableCreditBtnLeft() {
		ViewUtil.enableButtonLeft(SessionActivity.this, R.drawable.icon_do_credit_enable);
	}
	
	protected void disableCreditBtnLeft() {
		ViewUtil.disableButtonLeft(SessionActivity.this, R.drawable.icon_do_credit_disable);
	}
	
	protected void enableCreditBtn() {
		ViewUtil.enableButtonRight(SessionActivity.this, R.drawable.icon_do_credit_enable);
	}

	protected void disableCreditBtn() {
		ViewUtil.disableButtonRight(SessionActivity.this, R.drawable.icon_do_credit_disable);
	}

	protected void enableContinueBtn() {
		ViewUtil.enableButtonRight(SessionActivity.this, R.drawable.icon_recharge_continue_enable);
	}
	
	protected void disableContinueBtn() {
		ViewUtil.disableButtonRight(SessionActivity.this, R.drawable.icon_recharge_continue_disable);
	}
	
	protected void enableFinishBtn() {
		ViewUtil.enableButtonRight(SessionActivity.this, R.drawable.icon_finish_enable);
	}
	
	protected void disableFinishBtn() {
		ViewUtil.disableButtonRight(SessionActivity.this, R.drawable.icon_finish_disable);
	}

	protected void enableTransferBtnRight() {
		ViewUtil.enableButtonRight(SessionActivity.this, R.drawable.icon_do_transfer_enable);
	}
	
	protected void disableTransferBtnRight() {
		ViewUtil.disableButtonRight(SessionActivity.this, R.drawable.icon_do_transfer_disable);
	}
	
	protected void enableTransferBtnLeft() {
		ViewUtil.enableButtonLeft(SessionActivity.this, R.drawable.icon_do_transfer_enable);
	}

	protected void disableTransferBtnLeft() {
		ViewUtil.disableButtonLeft(SessionActivity.this, R.drawable.icon_do_transfer_disable);
	}
	
	protected void setBackToHome(boolean bBackToHome) {
		mBackToHome = bBackToHome;
	}

	protected void setForward(boolean bForward) {
		mForward = bForward;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (mBackToHome) {
				exitToHome();
			}
			break;
		default:
			break;
		}
		return false;
	}	
	
	@Override
	protected void exitToHome() {
		logOut("<<<exitToHome<<<");
		doCloseDevice();
		ModeSelector.inModeSvpn();
		Intent intent = new Intent(this, HomePageActivity.class);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Opens device registration from any activity; finish decides whether the caller stays on the
	 * back stack.
	 */
	public static void enterRegisterPage(Activity act, boolean finish) {
		Intent intent = new Intent(act, RegisterChooseDeviceActiviy.class);
		act.startActivity(intent);
		if (finish) {
			act.finish();
		}
	}	

	/**
	 * Every static accessor below goes through this application singleton, so they all return the
	 * shared objects held by the application.
	 */
	public static GoetcApp goetcApp() {
		return GoetcApp.getInstance();
	}
	
	public static DbSqlite gDatabase() {
		return goetcApp().gDatabase();
	}
	
	public static SpiService gSpiService() {
		return goetcApp().gSpiService();
	}

	public static ExDevice gExDevice() {
		return goetcApp().gExDevice();
	}

	public static UserInformation gUserInformation() {
		return goetcApp().gUserInformation();
	}

	public static TransactionData gTransactionData() {
		return goetcApp().gTransactionData();
	}

	public static Blotter01 gBlotter01() {
		return goetcApp().gBlotter01();
	}

	/**
	 * In protocol beta02 mode the id comes from the stored user information; otherwise it is the
	 * card number from the last read or load recorded in mLocalTransaction.
	 */
	public static String getRecentCardId() {
		if (ModeSelector.inProtocolBeta02()) {
			return gUserInformation().getCardNo();
		} else {
			return mLocalTransaction.card_no;
		}
	}
	
	/**
	 * In beta02 mode the database balance, in cents, is used only when it is positive; for example
	 * 1250 is formatted by stringMoneyCentToYuan. Zero or less, and any other mode, fall back to
	 * the local record.
	 */
	public static String getRecentCardBalanceYuan() {
		if (ModeSelector.inProtocolBeta02()) {
			int money_cent = gDatabase().getRecentTransactionBalance(getRecentCardId());
			if (money_cent > 0) {
				logOut("getRecentCardBalance db=" + XData.stringMoneyCentToYuan(money_cent));
				return XData.stringMoneyCentToYuan(money_cent);
			}
			logOut("getRecentCardBalance local=" + mLocalTransaction.card_balance_yuan());
		}
		return mLocalTransaction.card_balance_yuan();
	}	
	
	/**
	 * Returns false when no device is available.
	 */
	public boolean isSamsungBle() {
		boolean is_sb = false;
		if (gExDevice() != null) {
			is_sb = gExDevice().isSamsungBle();
		} else {
			logNullExDevice();
		}
		return is_sb;
	}
	
	// decodes a hex string of GBK bytes; returns the input unchanged on failure
	private static String gbk2Unicode(String isn) {
		try {
			// Two hex characters make one byte, so a 4-character input yields 2 bytes. With an odd
			// length, the final substring throws, and the catch returns the input unchanged.
			byte[] tmp = new byte[isn.length()/2];
			int j = 0;
			for (int i = 0; i < isn.length(); i+=2, j++) {
				tmp[j] = Integer.decode("0X"+isn.substring(i, i+2)).byteValue();
			}
			isn = new String(tmp, "gbk");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isn;
	}
	
	/**
	 * Not decoded for a Samsung BLE device. Otherwise the first 4 hex characters and the next 12
	 * are decoded separately and joined, so vno must be at least 16 characters, because these
	 * substring calls sit outside any try.
	 */
	public String transVehicleNo(String vno) {
		if (vno != null && !isSamsungBle()) {
			String ch = gbk2Unicode(vno.substring(0, 4));
			String number = gbk2Unicode(vno.substring(4, 16));
			vno = ch + number;
		}
		return vno;		
	}
	
	protected void doCloseDevice() {
		// Skipped in test mode, so no disconnect is sent then.
		if (!ConfigureActivity.getTestMode()) {
			if (gExDevice() != null) {
				gExDevice().disconnectDevice();
			} else {
				logNullExDevice();
			}
		}
	}

	/**
	 * Returns null when there is no device; callers must check before using the result.
	 */
	protected ExDevice.ResultData doConnectDevice() {
		ExDevice.ResultData rlt = null;
		if (gExDevice() != null) {
			rlt = gExDevice().connectDevice();
		} else {
			logNullExDevice();
		}
		return rlt;
	}

	/**
	 * Passes true to cancelConnect and returns null when there is no device.
	 */
	protected ExDevice.ResultData doCancelConnect() {
		ExDevice.ResultData rlt = null;
		if (gExDevice() != null) {
			rlt = gExDevice().cancelConnect(true);
		} else {
			logNullExDevice();
		}
		return rlt;
	}
	
	/**
	 * Falls back to DEV_BLUETOOTH21 when there is no device, so callers always get a type.
	 */
	protected static ExDeviceType.DeviceType getDeviceType() {
		ExDeviceType.DeviceType type;
		if (gExDevice() != null) {
			type = gExDevice().getDeviceType();
		} else {
			logNullExDevice();
			type = ExDeviceType.DeviceType.DEV_BLUETOOTH21;
		}
		return type;
	}

	protected String getDeviceTypeName() {
		String name = "";
		if (gExDevice() != null) {
			name = gExDevice().getDeviceTypeName();
		} else {
			logNullExDevice();
		}
		return name;
	}

	protected String getDeviceTypeSpi() {
		String name = "";
		if (gExDevice() != null) {
			name = gExDevice().getDeviceTypeSpi();
		} else {
			logNullExDevice();
		}
		return name;
	}

	/**
	 * Returns 0 when there is no device.
	 */
	protected int getTimeOutSecond() {
		int second = 0;
		if (gExDevice() != null) {
			second = gExDevice().getTimeOutSecond();
		} else {
			logNullExDevice();
		}
		return second;
	}
	
	/**
	 * Returns a fresh empty ObuInformation when there is no device, so the result is never null.
	 */
	protected ObuInformation doReadObu() {
		ObuInformation obuInfo = new ObuInformation();
		if (gExDevice() != null) {
			obuInfo = gExDevice().getObuInformation();
		} else {
			logNullExDevice();
		}
		return obuInfo;
	}
	
	/**
	 * On success, records the card id and balance locally and resets the order amount to "0", so a
	 * later credit does not add an amount from an earlier card.
	 */
	protected boolean doReadCard(CardInformation cardInfo) {
    	if (gExDevice() != null) {
			ExDevice.ResultData results = gExDevice().getCardInformation(cardInfo);
			if (results.ok()) {
				mLocalTransaction.card_no = cardInfo.getCardId();
				mLocalTransaction.card_balance = XData.int_to_str(cardInfo.getBalance());
				mLocalTransaction.ord_amt = "0";
				return true;
			}
		} else {
			logNullExDevice();
		}
		return false;
	}

	/**
	 * The card id and amount are stored before the device call, so ord_amt holds the new amount
	 * whether or not initialization succeeds.
	 */
	protected ExDevice.ResultData doInitializeForLoad(String cardId, String cardType, int iLoadCreditPrice) {
		ExDevice.ResultData rlt = null;
		if (gExDevice() != null) {
			mLocalTransaction.card_no = cardId;
			mLocalTransaction.ord_amt = XData.int_to_str(iLoadCreditPrice);
			rlt = gExDevice().initializeForLoad(cardId, cardType, iLoadCreditPrice);
		} else {
			logNullExDevice();
		}
		return rlt;
	}

	/**
	 * Relies on doReadCard for the balance and doInitializeForLoad for ord_amt. On success the
	 * local balance goes, for example, from "5000" plus "2000" to "7000", and the device string is
	 * returned; on failure or with no device, "" is returned.
	 */
	protected String doCreditForLoad(String sDateTac) {
		if (gExDevice() != null) {
			ExDevice.ResultData results = gExDevice().creditForLoadWrite(sDateTac);
			if (results.ok()) {
				int card_balance = XData.str_to_int(mLocalTransaction.card_balance);
				card_balance += XData.str_to_int(mLocalTransaction.ord_amt);
				mLocalTransaction.card_balance = XData.int_to_str(card_balance);
				return results.getString();
			}
		} else {
			logNullExDevice();
		}		
		return "";
	}
	
	/**
	 * One device call loads the credit; the card, amount and increased balance are recorded only
	 * after it succeeds. Returns "" on failure or with no device.
	 */
	protected String offlineCreditForLoad(String cardId, int iLoadCreditPrice) {
    	if (gExDevice() != null) {
			ExDevice.ResultData results = gExDevice().loadCredit(cardId, iLoadCreditPrice);
			if (results.ok()) {
				mLocalTransaction.card_no = cardId;
				mLocalTransaction.ord_amt = XData.int_to_str(iLoadCreditPrice);
				int card_balance = XData.str_to_int(mLocalTransaction.card_balance);
				card_balance += XData.str_to_int(mLocalTransaction.ord_amt);
				mLocalTransaction.card_balance = XData.int_to_str(card_balance);
				return results.getString();
			}
		} else {
			logNullExDevice();
		}
		return "";
	}

	/**
	 * Runs on a new thread so the cancel call does not block the UI thread; exitToHome, including
	 * the next activity start, is also called from that thread.
	 */
	protected void cancelConnectAndExit() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					doCancelConnect();
					exitToHome();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();			
	}
	
	/**
	 * The credit date of the recent card, see ObuApi.getCreditDate.
	 */
	public static String getCreditDate() {
		// The card id is chosen by mode through getRecentCardId.
		return ObuApi.getCreditDate(getRecentCardId());
	}
}
