/*
 * Lists a card's records one slice at a time. A spinner chooses between a top-up history fetched
 * from the web and credit and pass-through pages that each hold a single blank item. Each page
 * fills mDataList and then posts QUERY_DATA_FINISH; the handler starts loadMoreThread, whose
 * thread posts LOAD_MORE_DATA_FINISH, and loadMoreData then copies the next slice of up to
 * nItemVisible items into the adapter's own list. Scrolling to the bottom posts
 * LIST_VIEW_REACH_BOTTOM, which takes the same path. mDataList is shared with the top-up worker
 * thread, and both sides lock on it while they fill or read it.
 */
package etc.obu.chargeinfo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import etc.obu.activity.ConfigureActivity;
import etc.obu.activity.GoetcApp;
import etc.obu.activity.SessionActivity;
import etc.obu.data.CardDictionary;
import etc.obu.data.WebConnector;
import etc.obu.goetc.R;
import etc.obu.util.XData;
import etc.obu.util.XDebug;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ResourceAsColor")
public class EtcManageBeta01 extends SessionActivity implements AbsListView.OnScrollListener{
	
	/**
	 * Spinner labels; their positions 0, 1 and 2 are the page ids that refreshContentPage switches
	 * on, so the order must match PAGE_ID_TOPUP, PAGE_ID_CREDIT and PAGE_ID_PASS_THROUGH.
	 */
	private List<String> mHeaderItems = new ArrayList<String>();
	private ArrayAdapter<String> mHeaderAdapter;
	private Spinner mHeaderSpinner;

	/**
	 * Every record of the selected page; the adapter shows only a prefix of it, which grows by one
	 * slice per load.
	 */
	private List<EtcContentItem> mDataList = new ArrayList<EtcContentItem>();

	private ListView mListView;
	private Button mLoadMoreBtn;
	private View mLoadMoreView;
	private ProgressBar mProgressBar;
	private PaginationAdapter mPageAdapter;
	/**
	 * Slice size: each load appends at most this many items from mDataList to the adapter.
	 */
	private int nItemVisible = 10;
	
	private WebConnector mWebConnector;
	private int queryTopupTimeInterval = 60000; // 1 minute
	/**
	 * Set true by the top-up worker when it starts, and false when its loop ends or the activity
	 * stops.
	 */
	private boolean queryTopupThreadRunning = false;
	/**
	 * Loop condition of the top-up worker; set by startQueryTopupHistoryThread, cleared by
	 * stopQueryTopupHistoryThread and by the worker itself after one pass.
	 */
	private boolean queryTopupThreadToRun = false;
	
    private static final int PAGE_ID_TOPUP = 0;
    private static final int PAGE_ID_CREDIT = 1;
    private static final int PAGE_ID_PASS_THROUGH = 2;
    
    /**
     * Message codes for handler. LIST_VIEW_REACH_BOTTOM and QUERY_DATA_FINISH both start a page
     * load, and LOAD_MORE_DATA_FINISH adds the items and refreshes the views afterwards.
     */
    private static final int LIST_VIEW_REACH_BOTTOM = 10;
    private static final int QUERY_DATA_FINISH = 11;
    private static final int LOAD_MORE_DATA_FINISH = 12;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GoetcApp.getInstance().addActivity(this);
		setContentView(R.layout.etc_manage);
		TAG = "EtcManageActivity";
		
		mWebConnector = new WebConnector();
		
        // Footer row holding a progress bar and a button; it stays at the end of the list until
        // loadMoreData has shown every item.
        mLoadMoreView = getLayoutInflater().inflate(R.layout.etc_loadmore, null);
        mProgressBar = (ProgressBar) mLoadMoreView.findViewById(R.id.etc_loadmore_processbar);
        mLoadMoreBtn = (Button) mLoadMoreView.findViewById(R.id.etc_loadmore_btn);
        mLoadMoreBtn.setText("正在加载...");
        
        // The adapter owns this separate list and holds only the items shown so far, while
        // mDataList keeps the full set.
        List<EtcContentItem> items = new ArrayList<EtcContentItem>();
        mPageAdapter = new PaginationAdapter(items);
		
		mListView = (ListView)findViewById(R.id.etc_content_listview);
		// The footer is added before setAdapter, which older Android releases require for footer
		// views.
		mListView.addFooterView(mLoadMoreView);
		mListView.setAdapter(mPageAdapter);
		mListView.setOnScrollListener(this);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// No header views are added, so position matches the index in itemList; the loading
				// footer row comes after the last item and opens nothing.
				if (position >= mPageAdapter.itemList.size()) return;
				EtcContentItem item = mPageAdapter.itemList.get(position);
				// The detail screen receives the item through a static setter, not through Intent
				// extras.
				EtcContentDetailActivity.setItem(item);
				Intent intent = new Intent(EtcManageBeta01.this, EtcContentDetailActivity.class);
				startActivity(intent);
			}
		});
		
		mHeaderSpinner = (Spinner)findViewById(R.id.etc_header_spinner);
		mHeaderItems.add("空中充值");
		mHeaderItems.add("消费记录");
		mHeaderItems.add("通行记录");
		
		mHeaderAdapter = new ArrayAdapter<String>(EtcManageBeta01.this,
				R.layout.etc_header_spinner, mHeaderItems);
		mHeaderAdapter.setDropDownViewResource(R.layout.etc_header_spinner_dropdown);
		
		mHeaderSpinner.setAdapter(mHeaderAdapter);
		// A Spinner also reports its initial selection, so position 0 is delivered once the view
		// is laid out and the top-up page loads without user action.
		mHeaderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				parent.setVisibility(View.VISIBLE);
				XDebug.print("EtcManager:spinner:onItemSelected item=" + position);
				refreshContentPage(position);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				parent.setVisibility(View.VISIBLE);
			}
			
		});
    }

	@Override
	protected void onStop() {
		// Only the running flag is cleared here; the worker loop tests queryTopupThreadToRun.
		queryTopupThreadRunning = false;
		super.onStop();
	}
	
	/**
	 * Empties the shown list, then fills mDataList for the chosen page. The top-up page does this
	 * on a worker thread that posts QUERY_DATA_FINISH when done; the other two pages do it here
	 * with one blank item and post the message at once. An id outside 0 to 2 only clears the shown
	 * list.
	 */
	private void refreshContentPage(int pageId) {
		// Clearing first makes the next loadMoreData count start at 0, so the first slice is taken
		// from the head of the new data.
		mPageAdapter.clearItem();
		switch (pageId) {
			case PAGE_ID_TOPUP:
				startQueryTopupHistoryThread();
				break;
				
			case PAGE_ID_CREDIT:
				// Clears the flag the top-up worker loop checks before a pass and after its request.
				stopQueryTopupHistoryThread();
				EtcContentItem creditItem = new EtcContentItem();
				{
					mDataList.clear();
					mDataList.add(creditItem);
				}
				{
					handler.sendEmptyMessage(QUERY_DATA_FINISH);
				}
				break;
				
			case PAGE_ID_PASS_THROUGH:
				stopQueryTopupHistoryThread();
				EtcContentItem passItem = new EtcContentItem();
				{
					mDataList.clear();
					mDataList.add(passItem);
				}
				{
					handler.sendEmptyMessage(QUERY_DATA_FINISH);
				}
				break;
		}
	}
	
	/**
	 * Created with the default constructor while the activity is built, so it runs its messages on
	 * the main thread, where the views may be touched.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
				// Shows the progress bar and hides the button; the copy itself happens later, on
				// the LOAD_MORE_DATA_FINISH message that loadMoreThread posts.
				case LIST_VIEW_REACH_BOTTOM:
					XDebug.print("LIST_VIEW_REACH_BOTTOM");
					mProgressBar.setVisibility(View.VISIBLE);
					mLoadMoreBtn.setVisibility(View.GONE);
					loadMoreThread();
					break;

				case QUERY_DATA_FINISH:
					XDebug.print("QUERY_DATA_FINISH");
					mProgressBar.setVisibility(View.VISIBLE);
					mLoadMoreBtn.setVisibility(View.GONE);
					loadMoreThread();
					break;

				// Appends the next slice, redraws the list and swaps the progress bar back for the
				// button.
				case LOAD_MORE_DATA_FINISH:
					XDebug.print("LOAD_MORE_DATA_FINISH");
					loadMoreData();
					mPageAdapter.notifyDataSetChanged();
					mProgressBar.setVisibility(View.GONE);
					mLoadMoreBtn.setVisibility(View.VISIBLE);
					break;
			}
		}
		
	};
	
	/**
	 * getCount includes the footer while it is attached: with 10 items shown the count is 11, so
	 * the bottom is reached when position 10, the footer, is the last visible one.
	 */
	private boolean isReachBottom() {
		boolean ret = false;
		if (mListView.getLastVisiblePosition() == (mListView.getCount() - 1)) {
			ret = true;
		}
		return ret;
	}

	private void stopQueryTopupHistoryThread() {
		queryTopupThreadToRun = false;
	}
	
	/**
	 * The recent card id must be exactly 20 characters; otherwise the error is logged and no
	 * request is made, leaving the shown list empty.
	 */
	private void startQueryTopupHistoryThread() {
		queryTopupThreadToRun = true;
		final String mCardId = getRecentCardId();
		if (mCardId.length() != 20) {
			logErr("refreshContentPage: error cardId=" + mCardId);
		} else {
			logOut("refreshContentPage: cardId=" + mCardId);
		
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						queryTopupThreadRunning = true;
						while (queryTopupThreadToRun) {

							String url = ConfigureActivity.getNetworkOutterUrl() + "/query";
							String urlParam = "";
							// The request sends the card id without its first 4 characters, so a
							// 20-character id becomes a 16-character a_cid.
							urlParam += "a_cid=" + mCardId.substring(4);
							urlParam += "&a_qt=trans_history";

							// This request blocks, which is why it runs on this worker thread.
							String response = mWebConnector.getRequest(url, urlParam);
							// A page switch while the request was out stops this pass.
							if (!queryTopupThreadToRun) break;
							// An unusable response is replaced by one blank item, so the page
							// shows a single empty row instead of nothing.
							if (!XData.strValid(response)) {
								EtcContentItem creditItem = new EtcContentItem();
								mDataList.clear();
								mDataList.add(creditItem);
							} else {
								try {
									// Locks the same list that loadMoreData reads on the UI
									// thread, so a load never sees a half-refilled list.
									synchronized (mDataList) {
										mPageAdapter.clearItem();
										mDataList.clear();
										JSONArray jsonArray = WebConnector.parseJsonArray(response);
										for (int i = 0; i < jsonArray.length(); i++) {
											JSONObject item = jsonArray.getJSONObject(i);

											// A missing key or wrong type makes getString or
											// getInt throw JSONException, which ends the parse;
											// the items added before it remain in mDataList.
											String transaction_type = item.getString("transaction_type");
											String transaction_status = item.getString("transaction_status");
											String transaction_create_time = XData.historyDateFormat(item.getString("transaction_create_time"));
											// Every row gets the same card number, built from the
											// full id rather than from the response.
											String card_id = CardDictionary.cardIdEncrypt(mCardId);

											int iamt = item.getInt("transaction_amount");
											// Amounts arrive as integer cents and are turned into
											// yuan strings by XData.stringMoneyCentToYuan.
											String transaction_amount = XData.stringMoneyCentToYuan(iamt);
											
											int ibal = item.getInt("card_balance_final");
											String card_balance_final = XData.stringMoneyCentToYuan(ibal);
											
											String trade_no = item.getString("trade_no");

											EtcContentItem etcItem = new EtcContentItem();
											etcItem.setTransactionType(transaction_type);
											etcItem.setTopupStatus(transaction_status);
											etcItem.setTopupTime(transaction_create_time);
											etcItem.setCardNo(card_id);
											etcItem.setTopupAmount(transaction_amount);
											etcItem.setCardBalance(card_balance_final);
											etcItem.setTradeNo(trade_no);

											mDataList.add(etcItem);
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							// Posted after success, an unusable response and parse errors alike,
							// so the list is refreshed from whatever mDataList now holds; clearing
							// the flag afterwards ends the loop after one pass.
							handler.sendEmptyMessage(QUERY_DATA_FINISH);
							queryTopupThreadToRun = false;
							
						}
						queryTopupThreadRunning = false;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}
	
	/**
	 * Copies indices from the shown count up to count + nItemVisible - 1, bounded by the size of
	 * mDataList. With 23 records the loads add items 0-9, 10-19 and 20-22. An empty mDataList
	 * removes the footer on the first call, since both sizes are 0.
	 */
	private void loadMoreData() {
		synchronized (mDataList) {
			try {
				int count = mPageAdapter.getCount();
				XDebug.print("loadMoreData" + " count=" + count
						+ ", visible=" + nItemVisible
						+ ", datalist=" + mDataList.size());
				for (int i = count; i < count + nItemVisible && i < mDataList.size(); i++) {
					XDebug.print("loadMoreData" + "(" + i + ")");
					EtcContentItem item = mDataList.get(i);
					mPageAdapter.addItem(item);
				}
				// Once every record is shown, both lists are the same size, so the footer row is
				// removed and its button text changed.
				if (mPageAdapter.itemList.size() == mDataList.size()) {
					XDebug.print("loadMoreData" + " removeFooterView");
					mListView.removeFooterView(mLoadMoreView);
					mLoadMoreBtn.setText("加载更多...");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The thread does nothing but post LOAD_MORE_DATA_FINISH, so the slice is appended on a later
	 * main-thread message rather than in the handler call that asked for it.
	 */
	private void loadMoreThread() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					handler.sendEmptyMessage(LOAD_MORE_DATA_FINISH);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		// Checks for the bottom only when scrolling has come to rest, so one fling yields one load
		// request.
		case SCROLL_STATE_IDLE:
			if (isReachBottom()) {
				handler.sendEmptyMessage(LIST_VIEW_REACH_BOTTOM);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Adapter over a list the caller supplies; the activity reads itemList directly to map click
	 * positions to items.
	 */
	public class PaginationAdapter extends BaseAdapter {

		List<EtcContentItem> itemList;

		public PaginationAdapter(List<EtcContentItem> items) {
			itemList = items;
		}

		@Override
		public int getCount() {
			return itemList.size();
		}

		@Override
		public Object getItem(int position) {
			return itemList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void addItem(EtcContentItem item) {
			itemList.add(item);
		}

		public void clearItem() {
			itemList.clear();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when one is given; the inflated layout gets no parent.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.etc_content_item, null);
			}
			if (convertView != null) {

				TextView title = (TextView) convertView
						.findViewById(R.id.etc_item_title);
				title.setText(itemList.get(position).getTitle());

				TextView date = (TextView) convertView
						.findViewById(R.id.etc_item_date);
				date.setText(itemList.get(position).getTopupTime());

				TextView cardid = (TextView) convertView
						.findViewById(R.id.etc_item_cardid);
				cardid.setText(itemList.get(position).getCardNo());

				TextView topup = (TextView) convertView
						.findViewById(R.id.etc_item_topup);
				String strTopup = itemList.get(position).getTopupAmount();
				// A non-empty amount is shown with a leading plus sign; an empty one clears the
				// field, which a recycled row would otherwise keep.
				if (strTopup.length() > 0) {
					topup.setText("+" + strTopup);
				} else {
					topup.setText("");
				}

				TextView status = (TextView) convertView
						.findViewById(R.id.etc_item_status);
				String flag = "";
				status.setText(flag);
				if (flag.equals("成功")) {
					status.setTextColor(getResources().getColor(R.color.topup_success));
				} else if (flag.equals("失败")) {
					status.setTextColor(getResources().getColor(R.color.topup_failed));
				}
			}
			return convertView;
		}
	}

}
