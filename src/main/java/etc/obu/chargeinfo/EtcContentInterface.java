/*
 * Base class for record sources: a subclass fills mDataList in doQuery, and callers read it
 * through getDataList. startQuery runs doQuery synchronously on the caller's thread exactly once,
 * setting and then clearing the running flags around it. stopQuery only clears the to-run flag, so
 * it cannot interrupt a doQuery that is already running.
 */
package etc.obu.chargeinfo;

import etc.obu.util.XData;
import etc.obu.util.XDebug;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/*
 * 用于获取充值相关信息数据的接口类
 */
public abstract class EtcContentInterface
{
	public EtcContentInterface() {
		mDataList = new ArrayList<EtcContentItem>();
		mQueryTimeInterval = 60*1000;
		mQueryThreadRunning = false;
		mQueryThreadToRun = false;
	}

	public List<EtcContentItem> getDataList()
	{
		// The lock covers only reading the reference; callers then use the same live list without
		// holding it.
		synchronized(mDataList) {
			return mDataList;
		}
	}

	/*
	 * 启动查询数据，只执行一次查询
	 */
	public void startQuery()
	{
		mQueryThreadToRun = true;
		try {
			mQueryThreadRunning = true;
			// The loop clears its own flag after one pass; if doQuery throws, control skips to the
			// catch and mQueryThreadRunning stays true.
			while (mQueryThreadToRun) {
				// 马上进行一次查询
				doQuery();
				// 仅仅轮询一次，就退出
				mQueryThreadToRun = false;
			}
			mQueryThreadRunning = false;
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void stopQuery()
	{
		mQueryThreadToRun = false;
	}

	/*
	 * 子类应该重载并实现这个纯虚函数，完成数据的查询过程
	 * 该函数是阻塞操作，等待查询完成
	 */
	protected abstract void doQuery();

	/*
	 * 获取这一项对象
	 */
	protected Object getAt(int position)
	{
		// Returns null unless a subclass overrides it; EtcManageActivity casts the result to
		// TransactionData for the transaction page.
		return null;
	}

	/*
	 * JSONObject的数据解析工具函数	 
	 */
	protected static String jsonGetString(JSONObject json, String key)
	{
		return XData.jsonGetString(json, key);
	}

	protected void logOut(String s)
	{
		XDebug.log_i(TAG, s);
	}

	protected void logErr(String s)
	{
		XDebug.log_e(TAG, s);
	}

	protected List<EtcContentItem> mDataList;     	// 当前已经查询到的数据列表
	protected int mQueryTimeInterval;    			// 轮询查询时间间隔
	protected boolean mQueryThreadRunning; 	    	// 轮询查询线程正在执行
	protected boolean mQueryThreadToRun; 			// 轮询查询线程当前需要执行

	private static final String TAG = "EtcContentInterface";
}
