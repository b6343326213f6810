/*
 * Shows the card details handed over in the launching Intent's extras and offers two bottom
 * buttons: the left one leaves the flow through exitToHome, and the right one moves on to
 * ChooseValueActivity to pick a charge amount.
 */
package etc.obu.chargeone;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import etc.obu.activity.BaseActivity;
import etc.obu.activity.GoetcApp;
import etc.obu.activity.SessionActivity;
import etc.obu.goetc.R;
import etc.obu.util.ViewUtil;

/**
 * 设备连接成功，检查卡、选择充值的界面。
 */
public class ConnectSuccessActivity extends SessionActivity implements View.OnClickListener {
	
	private TextView connect_success_txt, 
	                 current_money_title, current_money_txt, 
	                 cardid_txt, 
	                 tip_debug_txt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GoetcApp.getInstance().addActivity(this);
		setContentView(R.layout.connect_success);
		
		TAG = "ConnectFailedActivity";
		
		connect_success_txt = (TextView) findViewById(R.id.connect_success_txt);
		current_money_title = (TextView) findViewById(R.id.current_money_title);
		current_money_txt = (TextView) findViewById(R.id.current_money_txt);
		cardid_txt = (TextView) findViewById(R.id.cardid_txt);
		tip_debug_txt = (TextView) findViewById(R.id.tip_debug_txt);
		
		ViewUtil.setOnClickButtonLeft(this);
		ViewUtil.setOnClickButtonRight(this);
		ViewUtil.enableButtonLeft(this, R.drawable.icon_cancel_enable);
		ViewUtil.enableButtonRight(this, R.drawable.icon_charge_enable);
		
		// The values come from the Intent that started this activity, so the previous screen must
		// set the extras before starting it.
		showCardInfo(getIntent());
	}
	
	/**
	 * Each of the four string extras replaces its TextView's text only when present, so a missing
	 * extra keeps the layout's default text; note that txtTip is shown in cardid_txt.
	 */
	private void showCardInfo(Intent intent) {
		String txtTitle = intent.getStringExtra("txtTitle");
		
		String txtMoneyTitle = intent.getStringExtra("txtMoneyTitle");
		String txtMoney = intent.getStringExtra("txtMoney");
		
		String txtTip = intent.getStringExtra("txtTip");
		
		intent.getStringExtra("txtDebug");
		
		if(txtTitle != null)
			connect_success_txt.setText(txtTitle);
		
		if(txtMoneyTitle != null)
			current_money_title.setText(txtMoneyTitle);
		
		if(txtMoney != null)
			current_money_txt.setText(txtMoney);
		
		if(txtTip != null)
			cardid_txt.setText(txtTip);
	}

	/**
	 * Both buttons are wired in onCreate through ViewUtil, so only their two ids reach this
	 * switch.
	 */
	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.btn_bottom_left:
			exitToHome();
			break;
		case R.id.btn_bottom_right:
			BaseActivity.forwardTo(ConnectSuccessActivity.this, ChooseValueActivity.class);
			break;
		default:
			break;
		}
	}
}
