/*
 * Shows the screen after a transfer has succeeded and before the credit step. It lists the user,
 * the masked card number, the order amount in yuan as the held balance and a status line, with the
 * current time and a prompt below. The right button starts ProgressCreditActivity to write the
 * amount to the card, and the left button returns home.
 */
package etc.obu.chargetwo;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import etc.obu.activity.BaseActivity;
import etc.obu.activity.GoetcApp;
import etc.obu.activity.SessionActivity;
import etc.obu.goetc.R;
import etc.obu.util.ViewUtil;
import etc.obu.util.XTimer;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProgressTransferSuccessActivity extends SessionActivity implements View.OnClickListener {
	private final TransactionData trdata = gTransactionData();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			
			GoetcApp.getInstance().addActivity(this);
			setContentView(R.layout.progress_transfer_account_success);
			
			TAG = "ProgressTransferSuccess";
			setTopBarTitle("转账成功");
			drawFrameInfo();
			initView();
		} catch (Exception e) { e.printStackTrace(); }
	}

	
	private void drawFrameInfo() {
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("用         户  ：", trdata.user_name);
		map.put("卡         号  ：", trdata.card_no_encrypt());
		map.put("在账金额 ：", "￥" + trdata.ord_amt_yuan());
		map.put("交易状态 ：", "转账成功，等待圈存");
		
		ViewUtil v = new ViewUtil();
		// Rows 2 and 3 in insertion order are the amount line and the status line, and both are
		// drawn in blue.
		ViewUtil.ColorSet colorBalance = v.new ColorSet(2, 1, getResources().getColor(R.color.recharge_blue_txt));
		ViewUtil.ColorSet colorStatus = v.new ColorSet(3, 1, getResources().getColor(R.color.recharge_blue_txt));
		ViewUtil.ColorSet[] colorArray = { colorBalance, colorStatus };
		
        ViewUtil.drawTableLayout(this, map, colorArray);
	}
	
	
	private void showTime() {
		TextView datetime_txt = (TextView) findViewById(R.id.transfer_account_datetime_txt);
		// The time comes from XTimer.datetimeString when the screen is set up, and nothing here
		// updates it later.
		datetime_txt.setText(XTimer.datetimeString());
	}
	
	
	private void setTipTxt() {
		TextView recharge_message_txt = (TextView) findViewById(R.id.recharge_message_txt);
		String s = "请点击”圈存“完成本次充值。";
		recharge_message_txt.setText(s);
	}
	
	
	private void initView() {
		try {
			ViewUtil.setOnClickButtonLeft(this);
			ViewUtil.setOnClickButtonRight(this);
			
			enableCancelBtn();
			enableCreditBtn();
			
			showTime();
			setTipTxt();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_bottom_left:
			// 取消
			exitToHome();
			break;
		case R.id.btn_bottom_right:
			// 圈存
			BaseActivity.startTo(this, ProgressCreditActivity.class);
			break;
		}
	}
	
}
