/*
 * Renders EtcContentItem rows for a list view and chooses the date, signed amount and status by
 * transaction type: 0 for top-ups, 1 for consumption and 3 for pass-through. Any other type leaves
 * those three fields blank. The item list is kept by reference, so addItem and clearItem change
 * the caller's list.
 */
package etc.obu.chargeinfo;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import etc.obu.data.CardDictionary;
import etc.obu.goetc.R;
import etc.obu.util.XData;

import java.util.List;

public class EtcPageAdapter extends BaseAdapter {

	List<EtcContentItem> mItemList;
	Activity mContext;
	public EtcPageAdapter(List<EtcContentItem> items, Activity act) {
		mItemList = items;
		mContext = act;
	}

	@Override
	public int getCount() {
		return mItemList.size();
	}

	@Override
	public Object getItem(int position) {
		return mItemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void addItem(EtcContentItem item) {
		mItemList.add(item);
	}

	public void clearItem() {
		mItemList.clear();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mContext.getLayoutInflater().inflate(
					R.layout.etc_content_item, null);
		}
		if (convertView != null) {
			EtcContentItem item = mItemList.get(position);
			String transaction_type = item.getTransactionType();
			TextView title = (TextView) convertView.findViewById(R.id.etc_item_title);
			title.setText(item.getTitle());
			
			TextView cardid = (TextView) convertView.findViewById(R.id.etc_item_cardid);
			String card_no = item.getCardNo();
			// A usable card number is passed through CardDictionary.cardIdEncrypt before display;
			// otherwise the field is cleared.
			if (XData.strValid(card_no)) {
				card_no = CardDictionary.cardIdEncrypt(card_no);
				cardid.setText(card_no);
			} else {
				cardid.setText("");
			}
			
			TextView topup = (TextView) convertView.findViewById(R.id.etc_item_topup);
			String topup_amount = item.getTopupAmount();
			
			TextView date = (TextView) convertView.findViewById(R.id.etc_item_date);
			String topup_time = item.getTopupTime();
			// Drops the last 3 characters of a time that holds a colon and is longer than 8
			// characters: a "yyyy-MM-dd HH:mm:ss" value loses its seconds, while an 8-character
			// "HH:mm:ss" is kept whole.
			if (topup_time.contains(":") && topup_time.length() > 8) {
				topup_time = topup_time.substring(0, topup_time.length() - 3);
			}

			TextView status = (TextView) convertView.findViewById(R.id.etc_item_status);
			String trans_type_status = item.getTransTypeStatus();
			String topup_status = item.getTopupStatus();
			
			// Rows are recycled, so all three fields are blanked before the switch fills only the
			// ones its type uses.
			date.setText("");
			topup.setText("");
			status.setText("");
			
			switch (XData.str_to_int(transaction_type)) {
			case 0: // topup
				date.setText(topup_time);
				if (XData.strValid(topup_amount)) {
					topup.setText("+" + topup_amount);	
				}
				status.setText(trans_type_status);
				// Only the exact success text gets the success colour; any other status, including
				// an empty one, gets the failure colour.
				if (trans_type_status.equals("成功")) {
					status.setTextColor(mContext.getResources().getColor(R.color.topup_success));
				} else {
					status.setTextColor(mContext.getResources().getColor(R.color.topup_failed));
				}
				break;
			case 1: // consumption
				// Consumption rows show the exit time as stored, without the seconds trimming, and
				// put a minus sign on the amount.
				date.setText(item.getExitTime());
				if (XData.strValid(topup_amount)) {
					topup.setText("-" + topup_amount);	
				}
				status.setText("");
				break;
			case 3: // pass through
				date.setText(topup_time);
				topup.setText("");
				status.setText(topup_status);
				status.setTextColor(mContext.getResources().getColor(R.color.topup_success));
				break;
			}
		}
		return convertView;
	}
}
