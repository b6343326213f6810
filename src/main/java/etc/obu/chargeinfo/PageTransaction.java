/*
 * Lists up to 30 stored transactions from the app database as display entries. The raw records are
 * kept in a parallel list, so a row position maps back to its record. Both lists are rebuilt
 * together under the lock on the shared item list.
 */
package etc.obu.chargeinfo;

import etc.obu.activity.GoetcApp;
import etc.obu.chargetwo.TransactionData;

import java.util.ArrayList;
import java.util.List;

public class PageTransaction extends EtcContentInterface {
	private static final int mQueryCount = 30;
	private List<TransactionData> mTransactionList = new ArrayList<TransactionData>();

	public static int getMaxQueryCount() {
		return mQueryCount;
	}

	@Override
	protected Object getAt(int position) {
		synchronized (mDataList) {
			// Positions past the raw list give null, such as the placeholder row shown when
			// nothing was found.
			if (position < mTransactionList.size()) {
				return mTransactionList.get(position);
			}
			logErr("mTransactionList.getAt(" + position + ") failed");
			return null;
		}
	}

	@Override
	public void doQuery() {
		synchronized (mDataList) {
			mDataList.clear();
			mTransactionList.clear();
			int count = GoetcApp.getInstance().gDatabase()
					.getTransactionList(mTransactionList, mQueryCount);
			// Only the returned count decides whether the placeholder is shown; the loop below
			// walks the filled list itself.
			if (count <= 0) {
				EtcContentItem data = new EtcContentItem();
				data.setTitle("暂无交易流水。");
				data.setTransType("0");
				mDataList.add(data);
			} else {
				for (int i = 0; i < mTransactionList.size(); i++) {
					TransactionData tData = mTransactionList
							.get(i);
					EtcContentItem data = new EtcContentItem();
					data.setTitle("充值流水");
					data.setTransType("0");
					data.setCardNo(tData.card_no);
					data.setTopupTime(tData.timestamp);
					data.setTopupAmount("");
					data.setTopupType("");
					data.setCardBalance("");
					data.setTopupStatus(tData.mark_status);
					data.setTransactionType("3");
					mDataList.add(data);
				}
			}
		}
	}
}
