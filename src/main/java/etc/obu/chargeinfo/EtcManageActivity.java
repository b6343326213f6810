/*
 * Lists records in up to four categories chosen from a spinner, with a footer that pages in more
 * rows when the list settles at its bottom. Choosing a category stops the previous source, clears
 * the adapter and runs the new source's doQuery on a background thread, which then sends
 * QUERY_DATA_FINISH. Both that message and reaching the bottom start a thread that only sends
 * LOAD_MORE_DATA_FINISH; its handler copies the next nItemVisible items from the source's list
 * into the adapter and removes the footer once everything is shown. Tapping a row hands the item
 * to a detail screen through a static setter before starting it.
 */
package etc.obu.chargeinfo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import etc.market.demo.MarketDemoActivity;
import etc.obu.activity.GoetcApp;
import etc.obu.activity.ModeSelector;
import etc.obu.chargetwo.TransactionData;
import etc.obu.goetc.R;
import etc.obu.util.XDebug;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ResourceAsColor")
public class EtcManageActivity extends MarketDemoActivity
implements AbsListView.OnScrollListener
{
	public EtcManageActivity()
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		GoetcApp.getInstance().addActivity(this);
		setContentView(R.layout.etc_manage);
		setTopBarTitle("ETC管家");
		initView();

		mPageTopup = new PageTopup();
		mPageCredit = new PageCredit();
		mPagePassThrough = new PagePassThrough();
		mPageTransaction = new PageTransaction();
		// Starting with no source means the first selection skips stopQuery.
		mContentInterface = null;
	}

	private void initView()
	{
		mLoadMoreView = getLayoutInflater().inflate(R.layout.etc_loadmore, null);
		mProgressBar = (ProgressBar)mLoadMoreView.findViewById(R.id.etc_loadmore_processbar);
		mLoadMoreBtn = (Button)mLoadMoreView.findViewById(R.id.etc_loadmore_btn);
		// The button text changes to 加载更多... only when the footer is removed in loadMoreData.
		mLoadMoreBtn.setText("正在加载...");

		// 成交记录显示	
		List<EtcContentItem> items = new ArrayList<EtcContentItem>();
		mPageAdapter = new EtcPageAdapter(items, this);

		mListView = (ListView)this.findViewById(R.id.etc_content_listview);
		// 加载更多UI，参见etc_loadmore.xml
		mListView.addFooterView(mLoadMoreView);
		// The footer is added before setAdapter; on older Android versions, adding a footer after
		// the adapter is set is not allowed.
		mListView.setAdapter(mPageAdapter);
		mListView.setOnScrollListener(this); // 设置滚动监听
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {				
				try {
					// The transaction page gets its row from getAt and TransactionData, while the
					// other pages index the adapter's list. Tapping the footer gives a position
					// equal to the list size, so get throws, and the catch prints the error.
					if (mContentInterface == mPageTransaction) {
						TransactionData itemdata = (TransactionData)mPageTransaction.getAt(position);
						if (itemdata != null) {
							PageTransactionDetail.setTransactionData(itemdata);		
							Intent intent = new Intent(EtcManageActivity.this, PageTransactionDetail.class);
							startActivity(intent);
						}
					}
					else {
						EtcContentItem item = mPageAdapter.mItemList.get(position);		
						EtcContentDetailActivity.setItem(item);		
						Intent intent = new Intent(EtcManageActivity.this, EtcContentDetailActivity.class);
						startActivity(intent);
					} 
				} catch(Exception e) {
					e.printStackTrace();
				} 
			}
		});

		mHeaderSpinner = (Spinner)findViewById(R.id.etc_header_spinner);
		// Spinner positions 0–3 line up with the PAGE_ID constants; the fourth entry exists only
		// when showTransaction is true.
		mHeaderItems.add("空中充值");
		mHeaderItems.add("消费记录");
		mHeaderItems.add("通行记录");		
		if (ModeSelector.showTransaction()) {
			mHeaderItems.add("交易流水");
		}

		mHeaderAdapter = new ArrayAdapter<String>(this,
				R.layout.etc_header_spinner, mHeaderItems);
		// 设置下拉列表的风格
		mHeaderAdapter.setDropDownViewResource(R.layout.etc_header_spinner_dropdown);
		mHeaderSpinner.setAdapter(mHeaderAdapter);
		mHeaderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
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

	private void refreshContentPage(int item)
	{
		mPageAdapter.clearItem();
		// Resets the batch size to 10 per load; the transaction page replaces it with its own
		// maximum query count.
		nItemVisible = 10;
		if (mContentInterface != null) {
			mContentInterface.stopQuery();
		}

		switch(item)
		{
		case PAGE_ID_TOPUP:
			mContentInterface = mPageTopup;
			break;

		case PAGE_ID_CREDIT:
			mContentInterface = mPageCredit;
			break;

		case PAGE_ID_PASS_THROUGH:
			mContentInterface = mPagePassThrough;
			break;

		case PAGE_ID_TRANSACTION:
			if (ModeSelector.showTransaction()) {
				mContentInterface = mPageTransaction;
				nItemVisible = PageTransaction.getMaxQueryCount();
			}
			break;

		default:
			mContentInterface = null;
		}

		if (mContentInterface != null) {
			// doQuery blocks, so it runs here instead of through startQuery on the UI thread. If
			// it throws, no finish message is sent and the list stays empty.
			new Thread(new Runnable(){
				public void run()
				{
					try {
						mContentInterface.doQuery();
						// 更新完成后，发送QUERY_DATA_FINISH消息，刷新界面
						sendMessage(QUERY_DATA_FINISH);
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	// 判断当前是否已经滚动到底部
	private boolean isReachBottom() {
		// The count includes the footer: with 10 items plus the footer, getCount is 11, and the
		// bottom is reached when the last visible position is 10.
		return mListView.getLastVisiblePosition() == mListView.getCount() - 1;
	}

	/**
	 * Example: with the adapter count at 10, nItemVisible at 10 and 25 source items, indices 10–19
	 * are added; the next call adds 20–24, the sizes then match, and the footer is removed. With
	 * an empty source, the sizes are already equal at 0, so the footer goes at once.
	 */
	private void loadMoreData()
	{
		if (mContentInterface != null) {
			List<EtcContentItem> datalist = mContentInterface.getDataList();
			try {
				int count = mPageAdapter.getCount();
				XDebug.print("loadMoreData count=" + count + ", visible=" + nItemVisible + ", datalist="
						+ datalist.size());
				for (int i = count; i < (nItemVisible + count) && i < datalist.size(); i++) {
					XDebug.print("loadMoreData(" + i + ")");
					// 展示新数据
					EtcContentItem itemdata = datalist.get(i);
					mPageAdapter.addItem(itemdata);
				}

				if (mPageAdapter.mItemList.size() == datalist.size()) {
					XDebug.print("loadMoreData removeFooterView");
					mListView.removeFooterView(mLoadMoreView);
					mLoadMoreBtn.setText("加载更多...");
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void loadMoreThread()
	{
		// No data is loaded on this thread; it only sends the message so the copy happens in
		// processMessage.
		new Thread(new Runnable(){
			public void run()
			{
				try {
					// 更新完成后，发送LOAD_MORE_DATA_FINISH消息，刷新界面
					sendMessage(LOAD_MORE_DATA_FINISH);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Scroll position is not tracked; only the idle state is checked.
	 */
	@Override  
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount)
	{
	}
	@Override 
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		switch (scrollState) { 
		// Acts only when scrolling settles, so a fling past the bottom triggers one load.
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			// 判断滚动到底部 
			if (isReachBottom()) {
				sendMessage(LIST_VIEW_REACH_BOTTOM);
			}  
			break;
		}
	}

	/*
	 * 响应自定义消息	 
	 */
	@Override	
	protected void processMessage(int msg)
	{
		switch (msg) { 
		// Shows the progress bar and hides the button until LOAD_MORE_DATA_FINISH swaps them back.
		case LIST_VIEW_REACH_BOTTOM:
			XDebug.print("LIST_VIEW_REACH_BOTTOM");
			// 将底部"加载更多"UI进度条可见，按钮不可见
			mProgressBar.setVisibility(View.VISIBLE);
			mLoadMoreBtn.setVisibility(View.GONE); 
			// 加载新数据，会有延迟，开线程执行
			loadMoreThread();
			break;

		case LOAD_MORE_DATA_FINISH:
			XDebug.print("LOAD_MORE_DATA_FINISH");
			// Items are added before notifyDataSetChanged, so the refresh includes them.
			loadMoreData();
			mPageAdapter.notifyDataSetChanged();
			mProgressBar.setVisibility(View.GONE);
			mLoadMoreBtn.setVisibility(View.VISIBLE); 
			break;

		// The first page after a query follows the same loading path as reaching the bottom.
		case QUERY_DATA_FINISH:
			XDebug.print("QUERY_DATA_FINISH");
			mProgressBar.setVisibility(View.VISIBLE);
			mLoadMoreBtn.setVisibility(View.GONE);
			// 加载新数据，会有延迟，开线程执行
			loadMoreThread();
			break;
		}
	}


	/**
	 * These values must match the order of the spinner entries added in initView.
	 */
	private static final int PAGE_ID_TOPUP = 0;
	private static final int PAGE_ID_CREDIT = 1;
	private static final int PAGE_ID_PASS_THROUGH = 2;
	private static final int PAGE_ID_TRANSACTION = 3;

	/**
	 * Message codes passed to sendMessage and handled in processMessage.
	 */
	private static final int LIST_VIEW_REACH_BOTTOM = 10;
	private static final int LOAD_MORE_DATA_FINISH = 11;
	private static final int QUERY_DATA_FINISH = 12;

	// 充值数据管理对象集
	private EtcContentInterface mPageTopup;
	private EtcContentInterface mPageCredit;
	private EtcContentInterface mPagePassThrough;
	private EtcContentInterface mPageTransaction;
	private EtcContentInterface mContentInterface;

	private Spinner mHeaderSpinner;
	private ArrayAdapter<String> mHeaderAdapter;
	private List<String> mHeaderItems = new ArrayList<String>();

	private EtcPageAdapter mPageAdapter;
	// 成交记录ListView
	private ListView mListView;
	// 加载更多相关UI及数据
	private View mLoadMoreView;
	private ProgressBar mProgressBar;
	private Button mLoadMoreBtn;
	/**
	 * The number of items copied into the adapter by each loadMoreData call.
	 */
	private int nItemVisible = 10;
	
}
