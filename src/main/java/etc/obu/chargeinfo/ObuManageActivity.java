/*
 * Shows OBU device and card details that arrive entirely as extras of the launching Intent.
 * onCreate looks up every view and only then calls displayInfo, which writes into those fields. An
 * absent extra leaves the layout's own content in place, except for the card detail row, which is
 * always either shown or hidden.
 */
package etc.obu.chargeinfo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import etc.obu.activity.ConfigureActivity;
import etc.obu.activity.GoetcApp;
import etc.obu.activity.SessionActivity;
import etc.obu.data.CardDictionary;
import etc.obu.goetc.R;
import etc.obu.service.CardInformation;
import etc.obu.util.XData;

/**
 * OBU manage activity
 * 
 */
public class ObuManageActivity extends SessionActivity {

	private TextView obuVersion;
	private TextView obuInstallMode;
	private ImageView batteryIcon;

	/**
	 * Rows whose visibility displayInfo changes, each with the separator line drawn next to it.
	 */
	private TableRow phoneNumberTableRow;
	private View phoneNumberSeperatorLine;
	private TableRow cardDetailTableRow;
	private View cardDetailSeperatorLine;

	private TextView cardType;
	private TextView cardNumber;
	private TextView cardValid;
	private TextView cardBalance;
	private TextView vehicleNumber;
	private TextView phoneNumber;
	private TextView card_detail_txt;
	private TextView card_detail_title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.obu_manage);
		GoetcApp.getInstance().addActivity(this);

		TAG = "ObuManageActivity";
		setTopBarTitle("设备信息");

		obuVersion = (TextView) findViewById(R.id.version_info_txt);
		obuInstallMode = (TextView) findViewById(R.id.obu_install_mode_txt);
		batteryIcon = (ImageView) findViewById(R.id.battery_iv);

		cardType = (TextView) findViewById(R.id.card_type_txt);
		cardNumber = (TextView) findViewById(R.id.card_id_txt);
		cardValid = (TextView) findViewById(R.id.is_valid_txt);
		cardBalance = (TextView) findViewById(R.id.card_balance_txt);
		vehicleNumber = (TextView) findViewById(R.id.vehicle_plate_number);
		phoneNumber = (TextView) findViewById(R.id.phone_number_txt);
		phoneNumberSeperatorLine = findViewById(R.id.phone_number_seperator_line);
		phoneNumberTableRow = (TableRow) findViewById(R.id.phone_number_tablerow);
		
		card_detail_title = (TextView) findViewById(R.id.card_detail_title);
		card_detail_txt = (TextView) findViewById(R.id.card_detail_txt);
		cardDetailSeperatorLine = findViewById(R.id.card_detail_seperator_line);
		cardDetailTableRow = (TableRow) findViewById(R.id.card_detail_tablerow);
		
		// Must run after the lookups above, since it uses every view field.
		displayInfo();
	}

	private void displayInfo() {
		Intent intent = this.getIntent();

		String version = intent.getStringExtra("obuVersion");
		if (version != null) {
			obuVersion.setText(version);
		}

		String obuInstallMode_val = intent.getStringExtra("obuInstallMode");
		if (obuInstallMode_val != null) {
			obuInstallMode.setText(obuInstallMode_val);
		}

		String battery = intent.getStringExtra("obuBattery");
		if (battery != null) {
			// Battery codes "0", "1" and "2" pick the 100, 40 and 20 images; any other value
			// leaves the icon as the layout sets it.
			if (battery.equals("0")) {
				batteryIcon.setVisibility(View.VISIBLE);
				batteryIcon.setImageResource(R.drawable.battery100);
			} else if (battery.equals("1")) {
				batteryIcon.setVisibility(View.VISIBLE);
				batteryIcon.setImageResource(R.drawable.battery40);
			} else if (battery.equals("2")) {
				batteryIcon.setVisibility(View.VISIBLE);
				batteryIcon.setImageResource(R.drawable.battery20);
			}
		}

		CardInformation cardInfo = (CardInformation) intent
				.getParcelableExtra("cardInfo");
		if (cardInfo != null) {
			// "CREDIT" selects the first label, and any other type string selects the second.
			if (cardInfo.getCardType().equals("CREDIT")) {
				cardType.setText("储值卡");
			} else {
				cardType.setText("记账卡");
			}

			cardNumber.setText(CardDictionary.cardIdEncrypt(cardInfo.getCardId()));

			// Validity is shown as the signed date and the expired date joined by a hyphen.
			String date = cardInfo.getSignedDate() + "-"
					+ cardInfo.getExpiredDate();
			cardValid.setText(date);

			int cent = cardInfo.getBalance();
			// The balance is held in cents and converted to a yuan string for display.
			cardBalance.setText(XData.stringMoneyCentToYuan(cent));

			String vehicleNo = cardInfo.getVehicleNumber();
			// When a vehicle number is present, the phone row and its separator are hidden;
			// without one they keep the layout's visibility.
			if (vehicleNo != null) {
				vehicleNo = transVehicleNo(vehicleNo);
				vehicleNumber.setText(vehicleNo);
				phoneNumberSeperatorLine.setVisibility(View.GONE);
				phoneNumberTableRow.setVisibility(View.GONE);
			}
		}
		
		String cardDetail = intent.getStringExtra("queryCardDetail");
		// The detail row appears only when the configuration switch is on and the extra is a valid
		// string; otherwise its text is cleared and the row and separator are hidden.
		if (ConfigureActivity.getCardDetail() && XData.strValid(cardDetail)) {
			card_detail_txt.setText(cardDetail);
			cardDetailSeperatorLine.setVisibility(View.VISIBLE);
			cardDetailTableRow.setVisibility(View.VISIBLE);
		} else {
			card_detail_txt.setText("");
			cardDetailSeperatorLine.setVisibility(View.GONE);
			cardDetailTableRow.setVisibility(View.GONE);			
		}
	}

}
