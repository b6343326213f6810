/*
 * Shows a failure screen for a lost OBU connection or a failed account operation, with a retry
 * button that opens whichever activity the caller named. Callers go through the two static Intent
 * methods. These store the retry target and breadcrumb step in static fields and pass the texts as
 * intent extras, and onCreate reads both. Because that state is static, it outlives instances: the
 * name set by setCurrentContextName stays until changed, and retry uses the last stored class.
 */
package etc.obu.chargeone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import etc.obu.activity.BaseActivity;
import etc.obu.activity.GoetcApp;
import etc.obu.activity.SessionActivity;
import etc.obu.goetc.R;
import etc.obu.service.ExDeviceType;
import etc.obu.util.ViewUtil;
import etc.obu.util.XData;
import etc.obu.util.XDebug;

public class ConnectFailedActivity extends SessionActivity implements
		View.OnClickListener {
	ImageView step_btn_1;
	ImageView step_btn_2;
	ImageView step_btn_3;
	ImageView step_btn_4;
	ImageView step_btn_5;

	/**
	 * Retry target shared by all instances; until a caller sets one, retry reopens this same
	 * screen.
	 */
	private static Class<?> retryIntentToClass = ConnectFailedActivity.class;
	/**
	 * When equal to "my_obu", onCreate hides the step bar instead of drawing breadcrumbs; nothing
	 * here resets it, so it must be set before the activity is created.
	 */
	private static String currentContextName="";
	/**
	 * Breadcrumb step to mark red: 4 for an account failure, 1 for a connection failure.
	 */
	private static int currentStepNum=1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GoetcApp.getInstance().addActivity(this);
		setContentView(R.layout.connect_fail);
		TAG = "ConnectFailedActivity";

		// 按钮事件
		ViewUtil.setOnClickButtonLeft(this);
		ViewUtil.setOnClickButtonRight(this);
		ViewUtil.enableButtonLeft(this, R.drawable.icon_cancel_enable);
		ViewUtil.enableButtonRight(this, R.drawable.icon_retry_enable);

		if (currentContextName.equals("my_obu")) {
			LinearLayout step_bar = (LinearLayout) findViewById(R.id.connect_fail_step_bar);
			step_bar.setVisibility(View.INVISIBLE);
		} else {
			step_btn_1 = (ImageView) findViewById(R.id.step_btn_1);
			step_btn_2 = (ImageView) findViewById(R.id.step_btn_2);
			step_btn_3 = (ImageView) findViewById(R.id.step_btn_3);
			step_btn_4 = (ImageView) findViewById(R.id.step_btn_4);
			step_btn_5 = (ImageView) findViewById(R.id.step_btn_5);

			showCurrentStep();
		}

		getObuConnectInfo();
	}

	private void showCurrentStep() {
		// Step 4 marks the first three steps green and the fourth red, then resets to 1, so a
		// later instance started without a new value shows the step-1 failure.
		if (currentStepNum==4) {
			step_btn_1.setBackgroundResource(R.drawable.breadcrumb_1_green);
			step_btn_2.setBackgroundResource(R.drawable.breadcrumb_2_green);
			step_btn_3.setBackgroundResource(R.drawable.breadcrumb_3_green);
			step_btn_4.setBackgroundResource(R.drawable.breadcrumb_4_red);
			step_btn_5.setBackgroundResource(R.drawable.breadcrumb_5_gray);
			currentStepNum=1;
		}else {
			step_btn_1.setBackgroundResource(R.drawable.breadcrumb_1_red);
			step_btn_2.setBackgroundResource(R.drawable.breadcrumb_2_gray);
			step_btn_3.setBackgroundResource(R.drawable.breadcrumb_3_gray);
			step_btn_4.setBackgroundResource(R.drawable.breadcrumb_4_gray);
			step_btn_5.setBackgroundResource(R.drawable.breadcrumb_5_gray);
		}
	}


	private void getObuConnectInfo() {
		Intent intent = this.getIntent();
		String str_fail_title = intent.getStringExtra("str_fail_title");
		String str_connect_state = intent.getStringExtra("str_connect_state");
		String str_fail_tip = intent.getStringExtra("str_fail_tip");
		
		// Each text replaces the layout default only when XData.strValid accepts it, so a missing
		// extra leaves the layout text in place.
		if (XData.strValid(str_connect_state)) {
			TextView state = (TextView) findViewById(R.id.connect_fail_txt);
			state.setText(str_connect_state);
		}
		if (XData.strValid(str_fail_tip)) {
			TextView fail_tip = (TextView) findViewById(R.id.connect_fail_detail);
			fail_tip.setText(str_fail_tip);
		}
	}

	public static void setCurrentContextName(String str) {
		currentContextName=str;
	}
	
	/**
	 * Records the retry target, picks a tip for the current device type and starts this screen;
	 * device types outside the three handled cases keep the generic tip.
	 */
	public static void IntentConnectFailed(Context oldContext, Class<?> retryToClass) {
		// Logs the previous target, before it is overwritten.
		XDebug.print("retryIntentToClass="+retryIntentToClass);//debug
		retryIntentToClass=retryToClass;
		currentStepNum=1;
		
		String str_fail_title = "OBU连接失败";
		String str_connect_state = "连接失败";
		String str_fail_tip = "请检查设备是否连接\r\n";

		ExDeviceType.DeviceType mType = getDeviceType();
		switch (mType) {
		case DEV_BLUETOOTH21:
		case DEV_BLUETOOTH40: {
			str_fail_tip="与OBU建立连接失败，请检查：\r\n\r\n";
			str_fail_tip=str_fail_tip+"1、OBU是否处于激活状态\r\n";
			str_fail_tip=str_fail_tip+"2、OBU的蓝牙模块是否插好\r\n";
			str_fail_tip=str_fail_tip+"3、手机蓝牙设备是否打开\r\n";
			break;
		}
		case DEV_USBHOST_OBU: {
			str_fail_tip="与OBU建立连接失败，请检查：\r\n\r\n";
			str_fail_tip=str_fail_tip+"1、OBU是否处于激活状态\r\n";
			str_fail_tip=str_fail_tip+"2、OBU的蓝牙模块是否插好\r\n";
			str_fail_tip=str_fail_tip+"3、USB数据线是否连接好";
			break;
		}
		case DEV_FT311: {
			str_fail_tip="与读卡器建立连接失败，请检查：\r\n\r\n";
			str_fail_tip=str_fail_tip+"1、读卡器电源是否打开\r\n";
			str_fail_tip=str_fail_tip+"2、USB数据线是否连接好";
			break;
		}
		default: {
			break;
		}
		}

		Intent intent = new Intent(oldContext, ConnectFailedActivity.class);
		intent.putExtra("str_fail_title", str_fail_title);
		intent.putExtra("str_connect_state", str_connect_state);
		intent.putExtra("str_fail_tip", str_fail_tip);
		oldContext.startActivity(intent);
	}

	/**
	 * Same flow for a failed account step, using the caller's tip text and marking step 4 in the
	 * breadcrumbs.
	 */
	public static void IntentTransAccountFailed(Context oldContext, Class<?> retryToClass, String tip) {
		XDebug.print("retryIntentToClass="+retryIntentToClass);//debug
		retryIntentToClass=retryToClass;
		currentStepNum=4;
		
		String str_fail_title = "操作失败";
		String str_connect_state = "操作失败";
		String str_fail_tip = tip;

		Intent intent = new Intent(oldContext, ConnectFailedActivity.class);
		intent.putExtra("str_fail_title", str_fail_title);
		intent.putExtra("str_connect_state", str_connect_state);
		intent.putExtra("str_fail_tip", str_fail_tip);
		oldContext.startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_bottom_left:
			exitToHome();
			break;
		case R.id.btn_bottom_right:
			// Retry opens the stored target, which every instance shares.
			BaseActivity.forwardTo(ConnectFailedActivity.this, retryIntentToClass);
			break;
		}
	}
}
