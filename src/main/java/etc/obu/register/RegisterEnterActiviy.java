/*
 * Collects how the user wants to register a device and then moves to the next screen. onCreate
 * builds the view and may clear the record returned by gUserInformation(). It then prepares the
 * manual input fields and the radio group. The radio group writes AUTOLOAD or MANUAL into that
 * record and shows the manual table only for MANUAL. The right top-bar button reads the record
 * back: AUTOLOAD opens RegisterChooseDeviceActiviy, while MANUAL first validates and stores the
 * card, plate and certificate numbers and then opens RegisterCertifyActiviy.
 */
package etc.obu.register;

import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TableLayout;

import etc.obu.activity.BaseActivity;
import etc.obu.activity.ConfigureActivity;
import etc.obu.activity.GoetcApp;
import etc.obu.activity.SessionActivity;
import etc.obu.goetc.R;
import etc.obu.util.ViewUtil;
import etc.obu.util.XData;

public class RegisterEnterActiviy extends SessionActivity {

	private RadioGroup radiogroup_register_type;
	private RadioButton register_type_autoload;
	private RadioButton register_type_manual;

	private TableLayout register_manual_tablelayout;
	private EditText register_card_no_edit;
	private EditText register_plate_no_edit;
	private EditText register_cert_no_edit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState); // 调用父类的onCreate()方法
			GoetcApp.getInstance().addActivity(this);
			setContentView(R.layout.register_enter); // 画面
			TAG = "RegisterEnter";
			setForward(false);
			setLeftCancel();
			setRightOnClick();
			ViewUtil.enableButtonRight(this, R.drawable.icon_next_step_enable);
			setTopBarTitle("设备绑定");
			// When ConfigureActivity.getRegister() is true the record starts empty, so reg_type
			// stays "" until initRadioGroup sets AUTOLOAD below.
			if (ConfigureActivity.getRegister())
				gUserInformation().clear();
			// Must run before initRadioGroup, because updateRegType reads
			// register_manual_tablelayout; called the other way round, that field is still null
			// and the exception ends in the catch below.
			initManualInputs();
			initRadioGroup();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ****************************************************************
	private void initRadioGroup() {
		radiogroup_register_type = (RadioGroup) findViewById(R.id.radiogroup_register_type);
		register_type_autoload = (RadioButton) findViewById(R.id.register_type_autoload);
		register_type_manual = (RadioButton) findViewById(R.id.register_type_manual);
		register_type_autoload.setChecked(true);
		register_type_manual.setChecked(false);

		// The listener is attached only after setChecked, so it does not fire for this default;
		// this direct call sets the record and the table visibility instead.
		updateRegType("AUTOLOAD"); // 缺省是自动装载

		radiogroup_register_type
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if (checkedId == register_type_autoload.getId()) {
							updateRegType("AUTOLOAD"); // 自动装载
						} else if (checkedId == register_type_manual.getId()) {
							updateRegType("MANUAL"); // 手动填入
						}
					}
				});
	}

	// ****************************************************************
	private void updateRegType(String reg_type) {
		logOut("updateRegType: " + reg_type);
		gUserInformation().setRegType(reg_type);
		if (gUserInformation().isRegTypeAutoload()) { // 自动装载
			register_manual_tablelayout.setVisibility(RelativeLayout.GONE);
		} else if (gUserInformation().isRegTypeManual()) { // 手动填入
			register_manual_tablelayout.setVisibility(RelativeLayout.VISIBLE);
		} else {
			// Any other value is logged and replaced by AUTOLOAD, and the table visibility is left
			// as it was.
			logErr("reg_type=" + reg_type);
			gUserInformation().setRegType("AUTOLOAD"); // 默认为自动装载
		}
	}

	// ****************************************************************
	private void initManualInputs() {
		register_manual_tablelayout = (TableLayout) findViewById(R.id.register_manual_tablelayout);
		register_card_no_edit = (EditText) findViewById(R.id.register_card_no_edit);
		register_plate_no_edit = (EditText) findViewById(R.id.register_plate_no_edit);
		register_cert_no_edit = (EditText) findViewById(R.id.register_cert_no_edit);
		// Card and certificate numbers get a phone-style keypad; the plate field keeps the input
		// type from the layout.
		register_card_no_edit.setInputType(InputType.TYPE_CLASS_PHONE);
		register_cert_no_edit.setInputType(InputType.TYPE_CLASS_PHONE);
		register_card_no_edit.setText("");
		register_plate_no_edit.setText("");
		register_cert_no_edit.setText("");
	}

	private boolean getManualInputs() { // 输入检查
		boolean ok = false;
		String tip = "";
		String card_no = register_card_no_edit.getText().toString();
		String plate_no = register_plate_no_edit.getText().toString();
		String cert_no = register_cert_no_edit.getText().toString();
		// Single-pass loop used only for its breaks: the first failing check sets tip and skips
		// the rest, so at most one message is shown.
		for (;;) {
			if (!XData.strValid(card_no) || (card_no.length() != 20)) {
				tip = "请输入20位卡号";
				break;
			}
			// The plate only has an upper bound: any text of up to 10 characters that passes
			// XData.strValid is accepted.
			if (!XData.strValid(plate_no) || (plate_no.length() > 10)) {
				tip = "请检查车牌号";
				break;
			}
			if (!XData.strValid(cert_no) || (cert_no.length() != 18)) {
				tip = "请输入18位证件号";
				break;
			}
			tip = "";
			break;
		}
		// Example: a 20-character card number, a 7-character plate and a 17-character certificate
		// number stop at the third check, toast the 18-digit hint and return false without
		// touching the record.
		if (tip.length() > 0) {
			GoetcApp.showToast(tip);
		} else {
			gUserInformation().setCardNo(card_no);
			// Card type, name and balance are reset because manual entry supplies no card data,
			// and the certificate type is fixed to "0".
			gUserInformation().setCardType(""); // 卡类型
			gUserInformation().setCardTypeName(""); // 卡名称
			gUserInformation().setCardBalance(0); // 卡余额
			gUserInformation().setPlateNo(plate_no);
			gUserInformation().setCertNo(cert_no);
			gUserInformation().setCertType("0"); // 证件类型
			ok = true;
		}
		return ok;
	}

	// ****************************************************************
	@Override
	protected void rightOnClick() {
		// The base handler runs first. After an invalid manual entry getManualInputs has already
		// shown a toast, so the screen stays open.
		super.rightOnClick(); // call super
		if (gUserInformation().isRegTypeAutoload()) { // 自动装载
			BaseActivity.startTo(this, RegisterChooseDeviceActiviy.class);
		} else if (gUserInformation().isRegTypeManual()) { // 手动填入
			if (getManualInputs())
				BaseActivity.startTo(this, RegisterCertifyActiviy.class);
		} else {
			GoetcApp.showToast("注册类型：" + gUserInformation().getRegType());
		}
	}

}
