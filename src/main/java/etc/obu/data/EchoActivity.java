/*
 * Screen that measures the link with a burst of echo packets. onCreate reads the configured count,
 * lays out one gray square per packet (at most 100, 20 per row) and calls testEcho, which runs
 * echoKpbs on a background thread. Each echo outcome is posted as a message, and processMessage
 * then colors the next square and updates the counts. The final STATE_ECHO_RESULT message shows
 * the computed rate. mEchoResult is shared between the worker thread and processMessage.
 */
package etc.obu.data;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import etc.obu.activity.ConfigureActivity;
import etc.obu.activity.GoetcApp;
import etc.obu.activity.HomePageActivity;
import etc.obu.activity.MessageActivity;
import etc.obu.activity.ModeSelector;
import etc.obu.chargetwo.TransactionData;
import etc.obu.goetc.R;
import etc.obu.util.RememberEditText;
import etc.obu.util.XDebug;

public class EchoActivity extends MessageActivity {

	private static final String TAG = "EchoActivity";
	
	private ImageView[] image_views;
	private TextView echo_txt;
	private LinearLayout echo_layout;
	
	private int imageCount;
	private int imageId;
	private int imagePerLine;
	private int maxShowLine;
	
	private boolean mEchoChecked = false;
	private long mEchoLastCheckTime = 0;
	private int mEchoCount;
	private int mEchoCountValue = defaultEchoCountValue();
	private RememberEditText mEchoCountEdit;
	/**
	 * Volatile because the back key clears it while the echo loop on the worker thread polls it to
	 * stop early.
	 */
	private volatile boolean mEchoDoing;
	private SpiService.EchoResult mEchoResult;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GoetcApp.getInstance().addActivity(this);
		
		setContentView(R.layout.echo_page);
		
		try {
			mEchoCount = ConfigureActivity.getEchoCountValue();
			SpiService spi = new SpiService();
			// EchoResult is an inner class of SpiService and needs an enclosing instance, so a
			// SpiService is created here only for that.
			mEchoResult = spi.new EchoResult(mEchoCount);
			imageId=0;
			imagePerLine=20;
			maxShowLine=5;
			imageCount = mEchoCount;
			// Caps the squares at 100 (20 per row × 5 rows). With 250 echoes only 100 squares
			// exist, and addView wraps around.
			if(imageCount>imagePerLine*maxShowLine) {
				imageCount = imagePerLine*maxShowLine;
			}
			
			echo_layout=(LinearLayout) findViewById(R.id.echo_layout);
			image_views = new ImageView[imageCount];
			echo_txt = (TextView)findViewById(R.id.echo_txt);
			// Builds imageCount/imagePerLine + 1 rows, with the last row taking the remainder. 45
			// squares give rows of 20, 20 and 5, while exactly 100 gives five full rows plus an
			// empty one.
			for(int i=0;i<=imageCount/imagePerLine;i++) {
				LinearLayout echo_s_layout=new LinearLayout(this);
				
				int count=imagePerLine;
				if(i==imageCount/imagePerLine){
					count=imageCount-imagePerLine*i;
				}
				for(int k=0;k<count;k++) {
					ImageView image_view = new ImageView(this);
					ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					image_view.setLayoutParams(param);
					image_view.setImageResource(R.drawable.square_gray_btn);
					image_views[imageId++] = image_view;	
					echo_s_layout.addView(image_view);
				}
				
				echo_layout.addView(echo_s_layout);
			}
			
			
			// Resets the cursor so addView starts filling from the first square.
			imageId=0;
			testEcho(mEchoCount);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	private void logOut(String msg) {
		XDebug.log_i(TAG, msg);
	}
	
	private void logErr(String msg) {
		XDebug.log_e(TAG, msg);
	}
	
	

// 组合ECHO测试
	private int defaultEchoCountValue() {
		return 10;
	}
	
	private void handleEchoResult() {
		try {
			String doneText = "";
			doneText = "count=" + mEchoCount;
			doneText += ", success=" + mEchoResult.responseCount;
			doneText += ", fail=" + mEchoResult.failCount;
			String textKpbs;
			// Shows a plain rate only when it is at least 5 and no echo failed. Otherwise the text
			// adds the loss count and asks the user to check the network.
			if(mEchoResult.kpbs >= 5 && mEchoResult.failCount <= 0) {
				textKpbs = "网速 " + mEchoResult.kpbs + "kpbs";
				doneText += ", " + textKpbs;
				logOut(doneText);
				echo_txt.setText(doneText);
			}
			else {
				textKpbs = "网速 " + mEchoResult.kpbs + "kpbs，丢包" + mEchoResult.failCount + "，请检查网络";
				doneText += ", " + textKpbs;
				logOut(doneText);
				echo_txt.setText(doneText);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void testEcho(int packetCount) {
		try {
			if(!ModeSelector.inProtocolBeta02()) return;
			if(ConfigureActivity.getTestMode()) return;
			// Ignores a new start within 1000 ms of the previous one. The first call passes
			// because mEchoLastCheckTime is still 0.
			if(mEchoLastCheckTime > 0) {
				int timeTest = 1000;
				long currentTime = System.currentTimeMillis();
				long timespan = currentTime - mEchoLastCheckTime;
				if(timespan < timeTest) return;
			}
			mEchoLastCheckTime = System.currentTimeMillis();
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						mEchoChecked = false;
						mEchoResult = echoKpbs(packetCount);
						mEchoChecked = true;
						sendMessage(STATE_ECHO_RESULT);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			thread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Message ids that the worker posts through sendMessage and processMessage dispatches on.
	 */
	private static final int STATE_ECHO_RESULT = 12;
	
	private static final int QUERY_ECHO_OK = 10;
	private static final int QUERY_ECHO_FAILED = 11;
	
	public SpiService.EchoResult echoKpbs(int packetCount) {
		mEchoDoing = true;
		int count = packetCount;
		// Accumulates into the existing mEchoResult, so responseCount and failCount add to
		// whatever it already holds.
		SpiService.EchoResult result = mEchoResult;
		long timeStart = 0;
		long timespan; 
		long timeSum = 0;
		int responses = 0;
		// The TransactionData is fetched once before the loop. After each sendEcho, its
		// result_echo flag decides whether that packet succeeded, and the time spent in a
		// successful send counts as its round trip.
		TransactionData tData = GoetcApp.getInstance().gQueryEcho();
		while(count-- > 0) {
			if(!mEchoDoing) break;
			timeStart = System.currentTimeMillis();
			GoetcApp.getInstance().gSpiService().sendEcho();
			if(tData.result_echo) {
                long timeEnd = System.currentTimeMillis();
                timespan = timeEnd - timeStart;
                timeSum += timespan;
                responses++;
                result.responseCount++;
                sendMessage(QUERY_ECHO_OK);
			}
			else {
				result.failCount++;
				sendMessage(QUERY_ECHO_FAILED);
			}
		}
		// The rate is 2 * the packets answered in this run divided by the summed seconds of their
		// round trips, times 8. For example, 10 answers taking 500 ms in total give 20 / 0.5 * 8 = 320. It is
		// computed only after at least one response; otherwise kpbs and timeCost are left
		// unchanged.
		if(result.responseCount > 0) {
			double second = (new Long(timeSum)).doubleValue() / 1000;
			double counts = 2.0 * responses;
			double kpbs = counts / second;
			kpbs = kpbs * 8;// 显示为k_bits每秒, 千倍关系可忽略
			result.kpbs = (int) kpbs;
			result.timeCost = timeSum;
		}
		return result;
	}
	
	@Override
	protected void processMessage(int id) {
		switch(id) {
		
		
		case STATE_ECHO_RESULT: {
			handleEchoResult();
			break;
		}
		case QUERY_ECHO_OK: {
			addView(true);
			String text = "count=" + mEchoCount;
			text += ", success=" + mEchoResult.responseCount;
			text += ", fail=" + mEchoResult.failCount;
			echo_txt.setText(text);
			break;
		}
		case QUERY_ECHO_FAILED: {
			addView(false);
			String text = "count=" + mEchoCount;
			text += ", success=" + mEchoResult.responseCount;
			text += ", fail=" + mEchoResult.failCount;
			echo_txt.setText(text);
			
			break;
		}
		
		}
	}
	
	/**
	 * Marks the next square cyan for a reply or purple for a failure. Once every square is used,
	 * it grays them all and restarts at the first.
	 */
	private void addView(boolean isOk) {
		try {
			if(imageId >= imageCount) {
				for(int i=0;i<image_views.length;i++) {
					image_views[i].setImageResource(R.drawable.square_gray_btn);
				}
				imageId=0;
			}
	    	ImageView imageView = image_views[imageId++]; //获取选中的ImageView
	    	if(null != imageView) {
	    		if(isOk)
	    			imageView.setImageResource(R.drawable.square_cyan_btn);
	    		else
	    			imageView.setImageResource(R.drawable.square_purple_btn);
	    	} else {
	    		logErr("imageView=" + imageView + ", image_id=" + imageId);
	    	}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
    }	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Stops the running echo loop before leaving for the home page; the method returns
			// false for every key.
			mEchoDoing = false;
			Intent intent = new Intent(this, HomePageActivity.class);
			startActivity(intent);
			finish();
			break;
		}
		return false;
	}
}
