/*
 * Lets the user type card, plate and certificate numbers, and on the right top-bar button stores
 * them in the record returned by gUserInformation() before moving on. It never sets reg_type
 * itself, so rightOnClick follows whatever registration type that record already holds. AUTOLOAD
 * opens RegisterChooseDeviceActiviy without reading the fields. MANUAL validates and stores the
 * fields, then opens RegisterCertifyActiviy. Any other value is only shown in a toast.
 */
package etc.obu.register;

import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TableLayout;

import etc.obu.activity.BaseActivity;
import etc.obu.activity.GoetcApp;
import etc.obu.activity.SessionActivity;
import etc.obu.data.CardDictionary;
import etc.obu.goetc.R;
import etc.obu.util.ViewUtil;
import etc.obu.util.XData;

public class RegisterManualActiviy extends SessionActivity {

	private TableLayout register_manual_tablelayout;
	private EditText register_card_no_edit;
	private EditText register_plate_no_edit;
	private EditText register_cert_no_edit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState); // 调用父类的onCreate()方法
			GoetcApp.getInstance().addActivity(this);
			setContentView(R.layout.register_manual); // 画面
			TAG = "RegisterManual";
			setForward(false);
			setLeftCancel();
			setRightOnClick();
			ViewUtil.enableButtonRight(this, R.drawable.icon_next_step_enable);
			setTopBarTitle("手动注册");
			initManualInputs();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ****************************************************************
	private void initManualInputs() {
		register_manual_tablelayout = (TableLayout) findViewById(R.id.register_manual_tablelayout);
		register_card_no_edit = (EditText) findViewById(R.id.register_card_no_edit);
		register_plate_no_edit = (EditText) findViewById(R.id.register_plate_no_edit);
		register_cert_no_edit = (EditText) findViewById(R.id.register_cert_no_edit);
		register_card_no_edit.setInputType(InputType.TYPE_CLASS_PHONE);
		register_cert_no_edit.setInputType(InputType.TYPE_CLASS_PHONE);
		register_card_no_edit.setText("");
		register_plate_no_edit.setText("");
	}

	private boolean getManualInputs() {
		// 输入检查
		boolean ok = false;
		String tip = "";
		String card_no = register_card_no_edit.getText().toString();
		String plate_no = register_plate_no_edit.getText().toString();
		String cert_no = register_cert_no_edit.getText().toString();
		// The checks run in the order card, plate, certificate and stop at the first failure: the
		// card must be 20 characters, the certificate 18 and the plate at most 10, and each must
		// also pass XData.strValid.
		for (;;) {
			if (!XData.strValid(card_no) || (card_no.length() != 20)) {
				tip = "请输入20位卡号";
				break;
			}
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
		if (tip.length() > 0) {
			GoetcApp.showToast(tip);
		} else {
			gUserInformation().setCardNo(card_no);
			gUserInformation().setCardType(""); // 卡类型
			String type = "";
			// The card type name comes from the card number: "赣通卡" when CardDictionary.isCardGtk
			// accepts it, otherwise empty; the card type code itself stays empty.
			if (CardDictionary.isCardGtk(card_no))
				type = "赣通卡";
			gUserInformation().setCardTypeName(type); // 卡名称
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
		super.rightOnClick(); // call super
		if (gUserInformation().isRegTypeAutoload()) { // 自动装载
			BaseActivity.startTo(this, RegisterChooseDeviceActiviy.class);
		} else if (gUserInformation().isRegTypeManual()) { // 手动填入
			// On invalid input the toast has already been shown and nothing was stored, so the
			// screen stays open for correction.
			if (getManualInputs())
				BaseActivity.startTo(this, RegisterCertifyActiviy.class);
		} else {
			GoetcApp.showToast("注册类型：" + gUserInformation().getRegType());
		}
	}

}
