/*
 * Shows the details of one top-up record. The record is passed in through a static field that
 * setItem fills before the activity starts, and onCreate draws it once after the layout is set.
 * The icon, the result text and whether the balance appears all depend on the record's success
 * check. The labelled rows go to a table-drawing utility.
 */
package etc.obu.chargeinfo;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import etc.market.demo.MarketDemoActivity;
import etc.obu.activity.GoetcApp;
import etc.obu.goetc.R;
import etc.obu.util.ViewUtil;

import java.util.LinkedHashMap;
import java.util.Map;

public class EtcContentDetailActivity extends MarketDemoActivity
{
	/**
	 * Static and shared by every instance, so it holds whichever item was set last; when it is
	 * null, showItem draws nothing.
	 */
	private static EtcContentItem mItem = null;

	public EtcContentDetailActivity() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		GoetcApp.getInstance().addActivity(this);
		setContentView(R.layout.etc_content_detail);
		showItem();
		setTopBarTitle("充值记录");
		setTopBarIcon();
	}

	public static void setItem(EtcContentItem item)
	{
		EtcContentDetailActivity.mItem = item;
	}

	private void showItem()
	{
		if (mItem != null) {
			String balance = "-";
			ImageView icon_topup = (ImageView) findViewById(R.id.icon_topup);
			TextView topup_result_txt = (TextView) findViewById(R.id.topup_result_txt);
			// Only a transaction type of "1" counts as success, so a failed record shows "-"
			// instead of its card balance.
			if (mItem.getTransTypeResult()) {
				icon_topup.setImageResource(R.drawable.icon_big_ok);
				topup_result_txt.setText("充值成功");
				balance = "￥" + mItem.getCardBalance();
			}
			else {
				icon_topup.setImageResource(R.drawable.icon_big_fail);
				topup_result_txt.setText("充值失败");
				balance = "-";
			}

			// LinkedHashMap keeps insertion order, so the table rows appear in the order they are
			// put here.
			Map<String, String> infoMap = new LinkedHashMap<String, String>();
			infoMap.put("交易类型 ：", mItem.getTransactionTypeName());
			infoMap.put("卡         号  ：", mItem.getCardNo());
			infoMap.put("交易时间 ：", mItem.getTopupTime());
			infoMap.put("充值金额 ：", "￥" + mItem.getTopupAmount());
			infoMap.put("卡片余额 ：", balance);
			infoMap.put("交易状态 ：", mItem.getTransTypeDescription());
			ViewUtil.drawTableLayout(this, infoMap, null);
		}
	}

	
}
