/*
 * Shows the most recent log records from the app database. onCreate sets up the top bar and calls
 * queryLog, which reads up to 100 records into mLogList on a background thread and posts
 * QUERY_LOG_OK or QUERY_LOG_FAILED. processMessage then calls drawTableLayout, which appends rows
 * to the layout's table: a leading padded row, two rows per record and a trailing blank row.
 */
package etc.obu.data;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import etc.market.demo.MarketDemoActivity;
import etc.obu.activity.GoetcApp;
import etc.obu.goetc.R;

public class LogActivity extends MarketDemoActivity {

	private static final String TAG = "LogActivity";
   
	private TextView log_txt = null;
	private int maxLines = 100;//最多显示条数
	
	/**
	 * Set by the query thread to the count returned by getRecentLog, and read by drawTableLayout
	 * after the OK message to bound the rows drawn.
	 */
	private int mLogLength = 0;
	private LogData[] mLogList = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GoetcApp.getInstance().addActivity(this);
		setContentView(R.layout.log_page);
		
        setTopBarTitle("日志");
        setTopBarIcon();
        
		queryLog();
	}
	
	// 字体颜色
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
	
	private static final int QUERY_LOG_OK = 0;
	private static final int QUERY_LOG_FAILED = 1;
	
	private void queryLog() {
		// A missing database is reported as a failure at once, so the page shows the not-found
		// notice without starting a thread.
		final DbSqlite db = GoetcApp.getInstance().gDatabase();
		if(db == null) {
			sendMessage(QUERY_LOG_FAILED);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// A fresh array each query, sized to maxLines, which getRecentLog fills.
					mLogList = new LogData[maxLines];
					mLogLength = db.getRecentLog(maxLines, mLogList);
					if(mLogLength > 0) {
						sendMessage(QUERY_LOG_OK);
					} else {
						sendMessage(QUERY_LOG_FAILED);
					}
				} catch (Exception e) {
					// An exception here posts no message, so the table is never drawn.
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	@Override
    protected void processMessage(int id)
    {
		switch(id) {
        case QUERY_LOG_OK:drawTableLayout(mLogLength);break;
        case QUERY_LOG_FAILED:drawTableLayout(0);break;
		}
    }
	
	private void textViewFormat(TextView view) {
		float textSize = 12.0f;
		view.setTextSize(textSize);
	}
	
	/**
	 * Appends one single-cell row, looking the table up by id on each call so rows land after
	 * those already added. Padding values are in pixels.
	 */
	private void addTableRow(String text, int textColor, int paddingTop, int paddingBottom) {
		TableLayout tableLayout = (TableLayout) findViewById(R.id.log_table_layout);
		
		TableRow tableRow = new TableRow(this);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		tableRow.setLayoutParams(layoutParams);
		tableRow.setPadding(0, paddingTop, 0, paddingBottom); 
		
		TextView tv_all_tag = new TextView(this);
		tv_all_tag.setText(text);
		tv_all_tag.setTextColor(textColor);
		textViewFormat(tv_all_tag);
		
		tableRow.addView(tv_all_tag);
		tableLayout.addView(tableRow, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}
	
	private void drawTableLayout(int count) {
		
		try {
			//获取TableLayout
			TableLayout tableLayout = (TableLayout) findViewById(R.id.log_table_layout);
			
			String textViewText = "";
			
			int textColor;
			
			// With no records the leading row carries the not-found notice; otherwise it is an
			// empty spacer row.
			if(mLogList == null || count == 0) {
				textViewText = "未查询到日志记录。";
			}
			addTableRow(textViewText, colorBlue(), 10, 10);
			
			//循环添加行
			for (int i = 0; i < count; i++)
			{
				LogData log = mLogList[i];
				// Null entries are skipped rather than drawn.
				if(log == null) continue;
				
				
				//创建一行
				TableRow tableRow = new TableRow(this);
				
				//设定该行的格式
				ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				tableRow.setLayoutParams(layoutParams);
				tableRow.setPadding(0, 10, 0, 10); 
				
				TextView tv_timestamp = new TextView(this);
				tv_timestamp.setText("<" + log.timestamp + "> ");
				textViewFormat(tv_timestamp);
				TextView tv_tag = new TextView(this);
				tv_tag.setText(log.tag);
				textViewFormat(tv_tag);
				TextView tv_msg = new TextView(this);
				tv_msg.setText(log.msg);
				textViewFormat(tv_msg);
				
				String all = "<" + log.timestamp + "> ";
				all += " " + log.tag;
				all += " " + log.msg;
				TextView tv_all = new TextView(this);
				tv_all.setText(all);
				textViewFormat(tv_all);
				
				//获取颜色
				textColor = colorTip();
				// Error records use the error color, warn records the warning color, and all
				// others the tip color. This color applies to the message row, while the header
				// row stays blue.
				if(log.log_type.equals("error")) textColor = colorError();
				else if(log.log_type.equals("warn")) textColor = colorWarning();
				tv_timestamp.setTextColor(textColor);
				tv_tag.setTextColor(textColor);
				tv_msg.setTextColor(textColor);
				tv_all.setTextColor(textColor);
				
				// Header row of the form "[timestamp] tag", with 26 pixels of top padding to
				// separate records. The message row follows directly below it.
				String text = "[" + log.timestamp + "] " + log.tag;
				addTableRow(text, colorBlue(), 26, 0);
				
				addTableRow(log.msg, textColor, 1, 1);
			}
			textViewText = "";
			addTableRow(textViewText, colorBlue(), 10, 10);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
