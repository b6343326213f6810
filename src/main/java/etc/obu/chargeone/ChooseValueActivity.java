/*
 * Lets the user pick a transfer amount, either from six preset buttons or, in Alipay mode, from a
 * free-entry field, and passes the amount in cents to the next payment step. Presets and the field
 * share charge_value, which must start with one currency character because chargeNext strips the
 * first character before parsing. Selecting a preset clears the field. The bottom-right button
 * copies any non-empty field text over charge_value, so typed text wins over a preset. The
 * protocol mode picks the route: Beta01 stores the cents and opens a web payment or card-writing
 * screen, while Beta02 checks a cap first.
 */
package etc.obu.chargeone;

import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import etc.obu.activity.ConfigureActivity;
import etc.obu.activity.GoetcApp;
import etc.obu.activity.ModeSelector;
import etc.obu.activity.SessionActivity;
import etc.obu.chargetwo.AlipayWebViewBeta02;
import etc.obu.chargetwo.TransactionData;
import etc.obu.goetc.R;
import etc.obu.util.ViewUtil;
import etc.obu.util.XData;
import etc.obu.util.XDebug;

import java.util.ArrayList;
import java.util.Iterator;

public class ChooseValueActivity extends SessionActivity implements
		View.OnClickListener {
	private EditText edt_other;
	private TextView txt_other;
	/**
	 * Guards the one-time "0.01" default, so selecting the other-amount area again keeps what the
	 * user typed.
	 */
	private boolean first_choose_other = false;
	private TextView choose_charge_limit_txt;
	private TextView choose_charge_digit_txt;
	private RelativeLayout rl_other;
	private TextView choose_value_prompt_txt;
	/**
	 * Amount text including its leading currency sign; chargeNext drops that first character
	 * before converting to cents.
	 */
	private String charge_value;
	private ArrayList<Button> btn_array;
	/**
	 * Fetched when the instance is built, before onCreate runs; onCreate lowers its cap in Beta02
	 * mode, and chargeNext compares against it.
	 */
	private final TransactionData trdata=gTransactionData();

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GoetcApp.getInstance().addActivity(this);
		setContentView(R.layout.choose_value);
		TAG = "ChooseValueActivity";

		setForward(false);
		setTopBarTitle("转账金额");
		// The cap is in cents, so 10 means 0.10 yuan; initView shows it through the cent-to-yuan
		// helper, and chargeNext refuses anything larger.
		if(ModeSelector.inProtocolBeta02()){
			//转账上限设为10分
			trdata.max_transfer_amount=10;
		}
		initView();
	}

	private int colorGray() {
		return getResources().getColor(R.color.text_gray);
	}

	private int colorDarkBlue() {
		return getResources().getColor(R.color.text_dark_blue);
	}

	private void initView() {
		try {
			ImageView step_btn_1 = (ImageView) findViewById(R.id.step_btn_1);
			ImageView step_btn_2 = (ImageView) findViewById(R.id.step_btn_2);
			ImageView step_btn_3 = (ImageView) findViewById(R.id.step_btn_3);
			ImageView step_btn_4 = (ImageView) findViewById(R.id.step_btn_4);
			ImageView step_btn_5 = (ImageView) findViewById(R.id.step_btn_5);
			step_btn_1.setBackgroundResource(R.drawable.breadcrumb_1_green);
			step_btn_2.setBackgroundResource(R.drawable.breadcrumb_2_green);
			step_btn_3.setBackgroundResource(R.drawable.breadcrumb_3_circle);
			step_btn_4.setBackgroundResource(R.drawable.breadcrumb_4_gray);
			step_btn_5.setBackgroundResource(R.drawable.breadcrumb_5_gray);

			choose_charge_limit_txt = (TextView) findViewById(R.id.choose_charge_limit_txt);
			choose_charge_digit_txt = (TextView) findViewById(R.id.choose_charge_digit_txt);
			choose_value_prompt_txt = (TextView) findViewById(R.id.choose_value_prompt_txt);
			if(ModeSelector.inProtocolBeta02()){
				String limit=XData.stringMoneyCentToYuan(trdata.max_transfer_amount);
				choose_charge_digit_txt.setText("￥"+limit);
			}

			edt_other = (EditText) findViewById(R.id.edt_charge_other);
			txt_other = (TextView) findViewById(R.id.txt_other_charge);
			// Starts empty with the cursor at the end. The watcher is added only after this, but
			// the "0.01" default set later by onOtherButtonSelected does pass through it.
			edt_other.setText("");
			Editable content = edt_other.getText();
			Selection.setSelection(content, content.length());
			//仅在支付宝版本下打开监听
			if(ConfigureActivity.getAlipayMode()){
				edt_other.addTextChangedListener(new TextWatcher() {

					@Override
					public void beforeTextChanged(CharSequence s, int arg1,
							int arg2, int arg3) {
						
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before,
							int count) {
						// Empty text is skipped, so the clearing done by onButtonSelected is left
						// alone.
						if (s != null && !s.toString().equals("")) {
							Editable edt = edt_other.getText();
							int len = edt.length();
							
							int maxLen=4;
							// Non-empty text shorter than 3 characters is reset to "0.0", so the user
							// cannot delete that prefix; the field cleared by a preset stays empty.
							if(len<3) {
								edt_other.setText("0.0");
								edt = edt_other.getText();
								Selection.setSelection(edt, edt.length());
							}

							// Keeps at most four characters, enough for a value such as "0.10";
							// typing "0.105" becomes "0.10", and the cursor is pulled back inside
							// the shorter text. len was measured before the reset above, so a
							// short entry never reaches this branch.
							if (len > maxLen) {
								int selEndIndex = Selection
										.getSelectionEnd(edt);
								String str = edt.toString();

								// 截取新字符串
								String newStr = str.substring(0, maxLen);
								edt_other.setText(newStr);
								edt = edt_other.getText();

								// 新字符串的长度
								int newLen = edt.length();
								// 旧光标位置超过字符串长度
								if (selEndIndex > newLen) {
									selEndIndex = edt.length();
								}
								// 设置新光标所在的位置
								Selection.setSelection(edt, selEndIndex);
							}
						}

					}

					@Override
					public void afterTextChanged(Editable s) {
						// Caps the entry at 10 cents: if the helper reads "0.50" as 50 cents, the
						// field is rewritten to "0.10". The setText re-enters this watcher, which
						// then leaves "0.10" as it is.
						if(stringToCent()>10) {
							edt_other.setText("0.10");
						}
					}

					private int stringToCent() {
						String str=edt_other.getText().toString();
						int cent=XData.stringMoneyYuanToCent(str);
						return cent;
					}
				});
			}
			rl_other = (RelativeLayout) findViewById(R.id.charge_other);
			rl_other.setOnClickListener(this);

			btn_array = new ArrayList<Button>();
			btn_array.add((Button) findViewById(R.id.charge_100));
			btn_array.add((Button) findViewById(R.id.charge_200));
			btn_array.add((Button) findViewById(R.id.charge_300));
			btn_array.add((Button) findViewById(R.id.charge_500));
			btn_array.add((Button) findViewById(R.id.charge_1000));
			btn_array.add((Button) findViewById(R.id.charge_2000));

			Iterator<Button> it = btn_array.iterator();
			while (it.hasNext()) {
				Button btn = it.next();
				btn.setOnClickListener(this);
			}
			// Alipay mode opens with the free-entry area active and "0.01" filled in; otherwise
			// the first preset is highlighted and becomes the amount.
			if(ConfigureActivity.getAlipayMode()){
				onOtherButtonSelected();
			}else{
				Button btn_default = (Button) findViewById(R.id.charge_100);
				charge_value = btn_default.getText().toString().trim();
				btn_default
						.setBackgroundResource(R.drawable.charge_value_light);
				btn_default.setTextColor(colorDarkBlue());
			}
			
			ViewUtil.setOnClickButtonLeft(this);
			ViewUtil.setOnClickButtonRight(this);
			ViewUtil.enableButtonLeft(this, R.drawable.icon_cancel_enable);
			ViewUtil.enableButtonRight(this, R.drawable.icon_do_transfer_enable);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Makes the preset with this id the amount, highlights it, and grays the other presets and the
	 * free-entry area. Clearing the field matters, because the bottom-right handler copies any
	 * non-empty field text over charge_value.
	 */
	private void onButtonSelected(int id) {
		Button selected = (Button) findViewById(id);
		charge_value = selected.getText().toString().trim();
		XDebug.print("select charge_value=" + charge_value);
		Iterator<Button> it = btn_array.iterator();
		while (it.hasNext()) {
			Button btn = it.next();
			if (btn.equals(selected)) {
				btn.setBackgroundResource(R.drawable.charge_value_light);
				btn.setTextColor(colorDarkBlue());
			} else {
				btn.setBackgroundResource(R.drawable.charge_value_gray);
				btn.setTextColor(colorGray());
			}
		}
		rl_other.setBackgroundResource(R.drawable.charge_other_gray);
		txt_other.setTextColor(colorGray());
		edt_other.setFocusableInTouchMode(false);
		edt_other.clearFocus();
		edt_other.setText("");
	}

	/**
	 * Grays every preset and activates the free-entry area. charge_value changes only when the
	 * field holds text; with an empty field the last preset value stays.
	 */
	private void onOtherButtonSelected() {
		if (!first_choose_other) {
			// 第一次进入其他位设定缺省金额
			first_choose_other = true;
			//仅支付宝模式有效
			if(ConfigureActivity.getAlipayMode()){
				edt_other.setText("0.01");
			}
		}
		Iterator<Button> it = btn_array.iterator();
		while (it.hasNext()) {
			Button btn = it.next();
			btn.setBackgroundResource(R.drawable.charge_value_gray);
			btn.setTextColor(colorGray());
		}
		if (edt_other.getText().toString() != null
				&& edt_other.getText().toString().length() != 0) {
			charge_value = "￥" + edt_other.getText().toString();
			XDebug.print("other charge_value=" + charge_value);
		}
		rl_other.setBackgroundResource(R.drawable.charge_other_light1);
		txt_other.setTextColor(colorDarkBlue());
		edt_other.setFocusableInTouchMode(true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.charge_100: {
			onButtonSelected(R.id.charge_100);
			break;
		}
		case R.id.charge_200: {
			onButtonSelected(R.id.charge_200);
			break;
		}
		case R.id.charge_300: {
			onButtonSelected(R.id.charge_300);
			break;
		}
		case R.id.charge_500: {
			onButtonSelected(R.id.charge_500);
			break;
		}
		case R.id.charge_1000: {
			onButtonSelected(R.id.charge_1000);
			break;
		}
		case R.id.charge_2000: {
			onButtonSelected(R.id.charge_2000);
			break;
		}
		case R.id.charge_other: {
			onOtherButtonSelected();
			break;
		}
		case R.id.btn_bottom_left:
			exitToHome();
			break;
		// Re-reads the field at submit time, because typing after the area was selected does not
		// update charge_value.
		case R.id.btn_bottom_right: {
			if (edt_other.getText().toString() != null
					&& edt_other.getText().toString().length() != 0) {
				charge_value = "￥" + edt_other.getText().toString();
				XDebug.print("other charge_value=" + charge_value);
			}
			chargeNext();
			break;
		}
		default: {
			break;
		}
		}
	}

	/**
	 * Turns charge_value into cents and routes by protocol mode. For example, "￥0.05" loses its
	 * first character, is formatted, and converts to 5 cents. A result of zero or less only shows
	 * a toast. The Beta01 and Beta02 checks are separate ifs, so when neither mode is active
	 * nothing follows validation.
	 */
	private void chargeNext() {
		String choose_value="";
		if(ConfigureActivity.getAlipayMode()){
			choose_value = charge_value;
		}else{
			choose_value=charge_value;
		}
		//去除人民币符号
		choose_value=XData.stringMoneyFormatYuan(choose_value.substring(1));
		XDebug.print("choose_value=" + choose_value);
		
		int cent=XData.stringMoneyYuanToCent(choose_value);
		XDebug.print("cent="+cent);
		if (cent <= 0)  {
			GoetcApp.showToast("输入金额有误");
		} else {
			if(ModeSelector.inProtocolBeta01()){
				gBlotter01().credit_choose = cent;
				if (ConfigureActivity.getAlipayMode()) {
					forwardTo(ChooseValueActivity.this, AlipayWebViewBeta01.class);
				} else {
					forwardTo(ChooseValueActivity.this, WriteCardActivity.class);
				}
			}
			if(ModeSelector.inProtocolBeta02()){
				//检查是否超过转账上限
				if(cent>trdata.max_transfer_amount) {
					GoetcApp.showToast("输入超过额度");
				}else{
					gTransactionData().ord_amt=XData.int_to_str(cent);
					forwardTo(ChooseValueActivity.this, AlipayWebViewBeta02.class);
				}
			}
		}
	}
}
