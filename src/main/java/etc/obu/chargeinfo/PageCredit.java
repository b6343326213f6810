/*
 * Rebuilds mDataList as the consumption records of the most recent card, querying them through
 * GoetcApp's gSpiService and reading the reply from the shared TransactionData object. Rows are
 * tagged transaction type "1", which EtcPageAdapter renders with the exit time and a minus-signed
 * amount. When the card is rejected or the query yields nothing, a single placeholder row with the
 * same type is stored instead.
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

public class PageCredit extends EtcContentInterface {

	public PageCredit() {
		super();
	}

	@Override
	public void doQuery() {
		try {
			// The whole clear-and-refill runs under the lock on mDataList, so a reader taking the
			// same lock never sees a partial list.
			synchronized (mDataList) {
				mDataList.clear();
				String card_no = SessionActivity.getRecentCardId();
				boolean ok = false;
				TransactionData query = GoetcApp.getInstance().gQueryData();
				// The id must pass isValidCardId and isCardGtk; either failure skips the query and
				// leads to the placeholder.
				if (!CardDictionary.isValidCardId(card_no, "doQuery")) {
					logErr("PageCharge: error card_no=" + card_no);
					ok = false;
				} else if (!CardDictionary.isCardGtk(card_no)) {
					logErr("PageCharge: support gtk only, card_no=" + card_no);
					ok = false;
				} else {
					GoetcApp.getInstance().gSpiService().sendQueryCharge(card_no, 10);
					// Rows are built only when the query reports success and at least one result.
					ok = (query.result_query_charge && (query.biz_result_count > 0));	
				}
				if (ok) {
					WebConnector webConnector = new WebConnector();
					JSONArray jsonArray = WebConnector.parseJsonArray(query.biz_result_data);
					for (int i=0; i<jsonArray.length(); i++) {
						JSONObject item = jsonArray.getJSONObject(i);
						EtcContentItem data = new EtcContentItem();
						data.setTitle("消费记录");
						// The shown card number comes from the query's card_no, not from the id
						// passed in.
						data.setCardNo(CardDictionary.cardIdEncrypt(query.card_no));
						data.setTransType("0");
						data.setTransactionType("1");
						
						data.setResultId(jsonGetString(item, "result_id"));
						String amount = jsonGetString(item, "charge_amt");
						data.setTopupAmount(XData.stringMoneyCentToYuan(amount));

						String balance = jsonGetString(item, "card_balance");
						data.setCardBalance(XData.stringMoneyCentToYuan(balance));

						data.setEntryStation(jsonGetString(item, "entry_station"));
						data.setEntryTime(jsonGetString(item, "entry_time"));
						data.setExitStation(jsonGetString(item, "exit_station"));
						data.setExitTime(jsonGetString(item, "exit_time"));
						data.setDiscountRate(jsonGetString(item, "discount_rate"));

						mDataList.add(data);
					}
					
				} else {
					{
						EtcContentItem data = new EtcContentItem();
						data.setTitle("暂无消费记录。");
						data.setTransType("0");
						data.setTransactionType("1");
						mDataList.clear();
						mDataList.add(data);
					}
				}
			} // synchronized
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
