/*
 * Shows the transfer start screen for a card top-up and uses the shared transaction's biz_status
 * to choose between a fresh transfer and a pending one. A fresh transfer shows the user and card
 * with a zero balance, and its right button opens ChooseValueActivity. A pending one reads the
 * last stored transfer from the database; if a transfer is found, the right button redoes it
 * through AlipayWebViewBeta02. In both pending cases the left button sends a transfer cancel on a
 * background thread, and processMessage reads the outcome from trdata.result_transfer_cancel.
 */
package etc.obu.chargetwo;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import etc.obu.activity.BaseActivity;
import etc.obu.activity.GoetcApp;
import etc.obu.activity.SessionActivity;
import etc.obu.chargeone.ChooseValueActivity;
import etc.obu.goetc.R;
import etc.obu.util.ViewUtil;
import etc.obu.util.XReflect;

import java.util.LinkedHashMap;
import java.util.Map;

public class EnterTransferActivity extends SessionActivity implements View.OnClickListener {
	/**
	 * State code that doTransferCancel posts after the cancel request returns; processMessage
	 * handles it.
	 */
	private static final int STATE_TRANSFER_CANCEL_FINISH = 0;
	/**
	 * Set by the cancel button, so that a successful cancel leaves for the home screen.
	 */
	private boolean toHome = false;
	/**
	 * True whenever biz_status is "20"; it switches both bottom buttons from the fresh-transfer
	 * actions to cancel and redo.
	 */
	private boolean mTransferRedo = false;
	private TransactionData trdata = gTransactionData();
	private TransactionData lastTransfer = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			
			GoetcApp.getInstance().addActivity(this);
			this.setContentView(R.layout.enter_transfer);
			
			TAG = "EnterTransfer";
			setTopBarTitle("待转账");
	
			ViewUtil.setOnClickButtonLeft(this);
			ViewUtil.setOnClickButtonRight(this);
	
			// Only biz_status "20" takes the pending-order path; any other value is treated as a
			// fresh transfer.
			if (trdata.biz_status.equals("20")) {
				setTopBarTitle("转账订单");
				lastTransfer = gDatabase().getLastTransfer();
				// With no stored transfer there is nothing to redo, so only cancel is offered and
				// the transfer button is disabled.
				if (lastTransfer == null) {
					// Cannot find last transaction.
					mTransferRedo = true; // left:取消 right:转账（禁用转账）
					drawFrameInfo();
					showTipTransferCancelSkip();
					showTipWarning("");
					enableCancelBtn();
					disableTransferBtnRight();
				}
				else {
					mTransferRedo = true; // left:取消 right:转账重做
					drawTransferCancel();
					showTipTransferCancel();
					showTipWarning("");
					enableCancelBtn();
					enableTransferBtnRight();
				}
			}
			else {
				drawFrameInfo();
				showTipMessage();
				showTipWarning("");
				enableCancelBtn();
				enableTransferBtnRight();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	private void drawTransferCancel() {
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("用         户  ：", lastTransfer.user_name);
		map.put("卡         号  ：", lastTransfer.card_no_encrypt());
		map.put("转账金额 ：", "￥" + lastTransfer.ord_amt_yuan());
		// Zero-based table row of the status line, counted in the map's insertion order: user 0,
		// card 1, amount 2, status 3, or 4 once the time row is added.
		int statusRow = 3; // 状态所在的行
		String t = lastTransfer.timestamp;
		// A timestamp longer than 14 characters loses its last three characters, so a 19-character
		// value is shown as 16; a shorter or null value adds no time row.
		if (t != null && t.length()>14) {
			t = t.substring(0, t.length()-3);
			map.put("订单时间 ：", t);
			statusRow = 4;
		}
		map.put("交易状态 ：", "有未完成的订单"); // 状态所在的行
		
		ViewUtil v = new ViewUtil();
		ViewUtil.ColorSet colorStatus = v.new ColorSet(statusRow, 1, getResources().getColor(R.color.recharge_warning_txt));
		ViewUtil.ColorSet[] colorArray = { colorStatus };
		
        ViewUtil.drawTableLayout(this, map, colorArray);
	}

	
	private void drawFrameInfo() {
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("用         户  ：", trdata.user_name);
		map.put("卡         号  ：", trdata.card_no_encrypt());
		map.put("在账金额 ：", "￥0.00");
		map.put("交易状态 ：", "等待转账");
		
		ViewUtil v = new ViewUtil();
		ViewUtil.ColorSet colorStatus = v.new ColorSet(3, 1, getResources().getColor(R.color.recharge_blue_txt));
		ViewUtil.ColorSet[] colorArray = { colorStatus };
		
        ViewUtil.drawTableLayout(this, map, colorArray);
	}
	
	
	private void showTipMessage() {
		TextView recharge_message_txt = (TextView) findViewById(R.id.recharge_message_txt);
		String s = "欢迎使用金易行充值设备，" + "请点击”转账“按键，启动转账流程。";
		recharge_message_txt.setText(s);
	}
	
	
	private void showTipTransferCancel() {
		TextView recharge_message_txt = (TextView) findViewById(R.id.recharge_message_txt);
		String s = "您有一笔未完成的转账订单：\r\n1、请点击“转账”，继续上次转账；\r\n"
				+ "2、或点击“取消”，取消该笔订单。";
		recharge_message_txt.setText(s);
	}
	
	
	private void showTipTransferCancelSkip() {
		TextView recharge_message_txt = (TextView) findViewById(R.id.recharge_message_txt);
		String s = "您有一笔未完成的转账订单，\r\n请点击“取消”，取消该笔订单。";
		recharge_message_txt.setText(s);
	}
	
	
	private void showTipWarning(String s) {
		TextView recharge_warning_txt = (TextView) findViewById(R.id.recharge_warning_txt);
		recharge_warning_txt.setText(s);
	}

	
	//////// 转账撤销请求 /////////////////////////////////////
	private void doTransferCancel() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Runs off the UI thread; if this throws, the exception is only printed, no
					// finish state is posted and the screen stays as it is.
					gSpiService().sendTransferCancel();
					sendMessage(STATE_TRANSFER_CANCEL_FINISH);
				}
				catch (Exception e) { e.printStackTrace(); }
			}
		}).start();
	}

	
	/////// override Handler state function /////////////////////
	@Override
	protected void processMessage(int msg) {
		super.processMessage(msg);
		switch (msg) {
		case STATE_TRANSFER_CANCEL_FINISH:
			// The outcome comes from the shared transaction data filled in during the cancel
			// request, not from the message itself.
			if (trdata.result_transfer_cancel) {
				if (toHome) {
					exitToHome();
				}
			} else {
				showTipWarning("取消转账订单失败。");
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_bottom_left:
			// 取消
			if (this.mTransferRedo) {
				toHome = true;
				doTransferCancel();
			}
			else {
				exitToHome();
			}
			break;
		case R.id.btn_bottom_right:
			// 转账
			if (this.mTransferRedo) {
				if (this.lastTransfer != null) {
					// trdata is cloned against the stored last transfer and flagged as a redo, so
					// the payment page that opens next works on the old order's values.
					XReflect.cloneObject(trdata, lastTransfer);
					trdata.transfer_redo = true;
					BaseActivity.startTo(this, AlipayWebViewBeta02.class);
				}
				else {
					showTipWarning("未查询到订单详情。");
				}
			}
			else {
				BaseActivity.startTo(this, ChooseValueActivity.class);
			}
			break;
		}
	}

}
