/*
 * Prompts the user to connect the device, showing an image chosen by device type. It then opens
 * the connection screen either from the right button or from a shake of the phone. The
 * accelerometer listener is registered in onResume and removed in onPause. A shake posts
 * MSG_SENSOR_SHAKE, which processMessage turns into the same forward as the button.
 */
package etc.obu.chargeone;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.LinearLayout;

import etc.obu.activity.ConfigureActivity;
import etc.obu.activity.GoetcApp;
import etc.obu.activity.ModeSelector;
import etc.obu.activity.SessionActivity;
import etc.obu.goetc.R;
import etc.obu.service.ExDeviceType;
import etc.obu.util.ViewUtil;

public class ConnectPromptActivity extends SessionActivity implements
		View.OnClickListener {
	/**
	 * Message id posted by the sensor listener and handled in processMessage.
	 */
	private static final int MSG_SENSOR_SHAKE = 10;
	LinearLayout background;

	ExDeviceType.DeviceType mDeviceType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GoetcApp.getInstance().addActivity(this);
		setContentView(R.layout.connect_prompt);
		TAG = "ConnectPromptActivity";

		// 按钮事件
		ViewUtil.setOnClickButtonLeft(this);
		ViewUtil.setOnClickButtonRight(this);
		ViewUtil.enableButtonLeft(this, R.drawable.icon_cancel_enable);
		ViewUtil.enableButtonRight(this, R.drawable.icon_connect_enable);

		// 根据设备类型做不同的显示
		background = (LinearLayout) findViewById(R.id.layout_connect_dev_bg);
		mDeviceType = getDeviceType();
		// The card-reader type gets its own image; other types get one of two OBU images depending
		// on ModeSelector.isZhongYuanTong.
		if (mDeviceType == ExDeviceType.DeviceType.DEV_FT311) {
			background
					.setBackgroundResource(R.drawable.connect_dev_bg_cardreader);
		} else if (ModeSelector.isZhongYuanTong()) {
			background.setBackgroundResource(R.drawable.connect_dev_bg_obu_zyt);
		} else {
			background.setBackgroundResource(R.drawable.connect_dev_bg_obu_gtk);
		}

		// 手机甩动功能
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	}

	@Override
	protected void processMessage(int msg) {
		super.processMessage(msg);

		switch (msg) {
		case MSG_SENSOR_SHAKE:
			beginConnectSession();
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_bottom_left:
			exitToHome();
			break;
		case R.id.btn_bottom_right:
			beginConnectSession();
			break;
		}
	}

	private void beginConnectSession() {
		forwardTo(ConnectPromptActivity.this, ConnectDeviceActivity.class);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// 注册监听器
		if (sensorManager != null) {
			sensorManager.registerListener(sensorEventListener, sensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	@Override
	protected void onPause() {
		// 取消监听器
		if (sensorManager != null) {
			sensorManager.unregisterListener(sensorEventListener);
		}
		super.onPause();
	}

	private SensorManager sensorManager;
	private Vibrator vibrator;

	private SensorEventListener sensorEventListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				float[] values = event.values;
				float x = values[0];
				float y = values[1];
				float z = values[2];
				// Magnitude of the acceleration vector with gravity included: a phone at rest
				// reads about 9.8, and values (3, 4, 12) give 13. The configured threshold
				// therefore has to sit above resting gravity.
				double medumValue = Math.sqrt(x * x + y * y + z * z);

				int med_value = ConfigureActivity.getVibratorValue();
				// The first sample above the threshold vibrates for 200 ms and posts a message;
				// the listener is then dropped, so one shake connects once.
				if (medumValue > med_value) {
					sensorManager.unregisterListener(this);
					vibrator.vibrate(200);
					sendMessage(MSG_SENSOR_SHAKE);
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};
}
