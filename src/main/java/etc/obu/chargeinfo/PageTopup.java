/*
 * Builds the top-up history list for the most recent card. It checks the card id, asks the shared
 * service for up to 10 top-up records, and then reads the result flag, count and JSON from the
 * shared query data object fetched just before that call. Each JSON record becomes one display
 * entry, with its time formatted and its cent amounts shown as yuan. A failed or empty query gives
 * a single placeholder entry. Everything runs under the lock on the shared item list, and an
 * exception is printed and keeps any entries already added.
 */
package etc.obu.chargeinfo;

import etc.obu.activity.GoetcApp;
import etc.obu.activity.SessionActivity;
import etc.obu.chargetwo.TransactionData;
import etc.obu.data.CardDictionary;
import etc.obu.data.WebConnector;
import etc.obu.util.XData;

import org.json.JSONArray;
import org.json.JSONObject;

public class PageTopup extends EtcContentInterface {

	@Override
	public void doQuery() {
		try {
			synchronized (mDataList) {
				mDataList.clear();

				// 空中充值查询。
				String card_no = SessionActivity.getRecentCardId();
				// An invalid id leaves the list empty rather than showing a placeholder.
				if (!CardDictionary.isValidCardId(card_no, "doQuery")) {
					logErr("PageTopup: error card_no=" + card_no);
					return;
				}
				logOut("PageTopup: card_no=" + card_no);

				TransactionData data = GoetcApp.getInstance().gQueryData();
				GoetcApp.getInstance().gSpiService()
						.sendQueryTopup(card_no, 10);

				// A failed query and a count of zero or less both end in one placeholder entry.
				if (!data.result_query_topup || data.biz_result_count.intValue() <= 0) {
					EtcContentItem item = new EtcContentItem();
					item.setTitle("暂无充值记录。");
					item.setTransType("0");
					mDataList.clear();
					mDataList.add(item);
					return;
				}

				JSONArray jsonArray = WebConnector
						.parseJsonArray(data.biz_result_data);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject objNote = jsonArray.getJSONObject(i);
					EtcContentItem item = new EtcContentItem();

					item.setTitle("空中充值");
					item.setCardNo(CardDictionary.cardIdEncrypt(data.card_no));
					item.setTransactionType("0");

					if (!CardDictionary.isValidCardId(data.card_no, "doQuery")) {
						logErr("invalid card_no=" + data.card_no);
					} else {
						// 解析通用部分。
						item.setResultId(jsonGetString(objNote, "result_id"));
						item.setPosId("");
						String topupTime = jsonGetString(objNote, "deposit_time");
						topupTime = XData.historyDateFormat(topupTime);
						item.setTopupTime(topupTime);
						item.setTopupType("");
						String topupAmount = jsonGetString(objNote,
								"deposit_amount");
						item.setTopupAmount(XData.stringMoneyCentToYuan(topupAmount));

						// Records that carry a new card balance are marked trans type "1"; the
						// others get an empty balance and type "4".
						if (objNote.has("card_balance_new")) {
							// 空中充值。
							String cardBalance = jsonGetString(objNote,
									"card_balance_new");
							item.setCardBalance(XData.stringMoneyCentToYuan(cardBalance));
							item.setTransType("1");
						} else {
							// 未知。
							item.setCardBalance("");
							item.setTransType("4");
						}
					}

					mDataList.add(item);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
