/*
 * Screen that shows one transaction record as rows of coloured text appended to a table layout.
 * The record is handed in beforehand through a static setter. onCreate loads the layout and draws
 * the table once, and each row is a TableRow holding a single TextView with fixed size and line
 * spacing. Without a record, the screen shows only a not-found message followed by a blank row.
 */
package etc.obu.chargeinfo;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import etc.obu.activity.GoetcApp;
import etc.obu.chargetwo.TransactionData;
import etc.obu.goetc.R;

public class PageTransactionDetail extends Activity {
	private static final String TAG = "PageTransactionDetail";
	/**
	 * This field is static, so it must be set before the activity starts, and it stays until it is
	 * replaced; onCreate reads whatever value is current.
	 */
	private static TransactionData mData = null;

	public static void setTransactionData(TransactionData data) {
		mData = data;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GoetcApp.getInstance().addActivity(this);
		setContentView(R.layout.log_page);
		drawTableLayout(1);
	}

	private int colorTip() {
		return getResources().getColor(R.color.log_tip_txt);
	}

	private int colorWarning() {
		return getResources().getColor(R.color.log_warning_txt);
	}

	private int colorError() {
		return getResources().getColor(R.color.log_error_txt);
	}

	private int colorBlue() {
		return getResources().getColor(R.color.text_dark_blue);
	}

	private void textViewFormat(TextView tv) {
		tv.setTextSize(12.0f);
		tv.setLineSpacing(12.0f, 1.0f);
	}

	/**
	 * Looks up the table on each call and appends one row; top and bottom are the row's padding in
	 * pixels.
	 */
	private void addTableRow(String text, int color, int top, int bottom) {
		TableLayout layout = (TableLayout) findViewById(R.id.log_table_layout);
		TableRow row = new TableRow(this);
		row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		row.setPadding(0, top, 0, bottom);

		TextView tv = new TextView(this);
		tv.setText(text);
		tv.setTextColor(color);
		textViewFormat(tv);
		row.addView(tv);

		layout.addView(row, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	private void drawTableLayout(int scrollToPos) {
		try {
			TableLayout layout = (TableLayout) findViewById(R.id.log_table_layout);

			String s = "";
			// When a record exists, the first row has empty text and serves as a padded spacer
			// above the detail.
			if (null == mData) {
				s = "未查询到交易记录。";
			}

			addTableRow(s, colorBlue(), 10, 10);

			if (null != mData) {
				TransactionData item = mData;

				TableRow row = new TableRow(this);
				row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				row.setPadding(0, 10, 0, 10);

				int color = colorTip();

				// 第一行。
				String timestamp = "[" + item.timestamp + "]" + " "
						+ item.mark_status;
				// The timestamp line uses the blue colour with larger top padding, and the detail
				// line below it uses the tip colour.
				addTableRow(timestamp, colorBlue(), 26, 0);
				// 第二行。
				String record = item.getDetail();
				addTableRow(record, color, 1, 1);
			}

			s = "";
			addTableRow(s, colorBlue(), 10, 10);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
