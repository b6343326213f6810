/*
 * Replaces the shared item list, under its lock, with one fixed placeholder entry of transaction
 * type "2" and trans type "0".
 */
package etc.obu.chargeinfo;

public class PagePassThrough extends EtcContentInterface {

	@Override
	public void doQuery() {
		synchronized (mDataList) {
			mDataList.clear();
			EtcContentItem data = new EtcContentItem();
			data.setTitle("暂无通行记录。");
			data.setTransType("0");
			data.setTransactionType("2");
			mDataList.add(data);
		}
	}

}
