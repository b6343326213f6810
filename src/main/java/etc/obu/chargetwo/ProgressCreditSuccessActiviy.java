/*
 * Shows the result of a successful credit written to the card, using the shared transaction data:
 * masked card number, credit time, amount, card balance in yuan and a status line. Both bottom
 * buttons lead home: the left one through exitToHome and the right one by forwarding to
 * HomePageActivity.
 */
package etc.obu.chargetwo;

import android.os.Bundle;
import android.view.View;

import etc.obu.activity.BaseActivity;
import etc.obu.activity.GoetcApp;
import etc.obu.activity.HomePageActivity;
import etc.obu.activity.SessionActivity;
import etc.obu.goetc.R;
import etc.obu.util.ViewUtil;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProgressCreditSuccessActiviy extends SessionActivity implements View.OnClickListener {
	private final TransactionData trdata = gTransactionData();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);

			GoetcApp.getInstance().addActivity(this);
			setContentView(R.layout.progress_credit_success);

			TAG = "ProgressCreditSuccess";
			setTopBarTitle("充值成功");

			initView();
			drawFrameInfo();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	private void drawFrameInfo() {
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("卡         号  ：", trdata.card_no_encrypt());
		map.put("交易时间 ：", trdata.credit_time);
		map.put("充值金额 ：", "￥" + trdata.ord_amt_yuan());
		map.put("账户余额 ：", "￥" + trdata.card_balance_yuan());
		map.put("交易状态 ：", "圈存写卡成功");
		
		ViewUtil v = new ViewUtil();
		// Index 2 is the third row put in the map, the top-up amount line, which is drawn in blue.
		ViewUtil.ColorSet colorBalance = v.new ColorSet(2, 1, getResources().getColor(R.color.recharge_blue_txt));
		ViewUtil.ColorSet[] colorArray = { colorBalance };
		
        ViewUtil.drawTableLayout(this, map, colorArray);
	}

	
	private void initView() {
		try {
			ViewUtil.setOnClickButtonLeft(this);
			ViewUtil.setOnClickButtonRight(this);
			
			// The left button acts as cancel and the right as finish; onClick sends both toward
			// the home screen.
			enableCancelBtn();
			enableFinishBtn();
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
			// 完成
			BaseActivity.forwardTo(this, HomePageActivity.class);
			break;
		}
	}
}
