/*
 * Shows a satisfaction vote page in a WebView after a session and returns to the home screen when
 * the page reaches its success URL or when a configured number of seconds has passed. onCreate
 * posts ENTER_SATISFY_PAGE, whose handler loads the page, installs the WebViewClient and starts a
 * timer thread. The WebViewClient and the timer share mSessionFinish, which decides between the
 * thank-you exit and the timeout exit; onDestroy sets the flag as well.
 */
package etc.obu.chargetwo;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import etc.obu.activity.ConfigureActivity;
import etc.obu.activity.GoetcApp;
import etc.obu.activity.SessionActivity;
import etc.obu.goetc.R;
import etc.obu.util.XTimer;

@SuppressLint("ResourceAsColor")
public class SatisfyActivity extends SessionActivity {
	
	private static final int ENTER_SATISFY_PAGE = 0;
	private static final int EXIT_SATISFY_PAGE = 1;
	private static final int SESSION_TIMEOUT = 2;
	private static final String TAG = "SatisfyActivity";
	private WebView webView = null;
	private boolean mSessionFinish = false;
	private int mReceiveSuccessCount = 0;
	/**
	 * The vote.url system property can replace this address, and the success URL is built from
	 * whichever value is used.
	 */
	private String voteUrl = System.getProperty("vote.url", "http://203.0.113.25:8020/symfony2-rest/web/app.php/portal/vote");

	////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
            
    		GoetcApp.getInstance().addActivity(this);
    		setContentView(R.layout.satisfy_webview);

			setBackToHome(true);
			setForward(true);
			
			webView = (WebView)this.findViewById(R.id.alipay_webview);

    		webView.getSettings().setJavaScriptEnabled(true);
    		webView.setBackgroundColor(android.R.color.transparent);
    		webView.setBackgroundResource(R.drawable.page_content_bg_whole);

    		sendMessage(ENTER_SATISFY_PAGE);
    		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/////// override Handler state function /////////////////////
	@Override
	protected void processMessage(int msg) {
		super.processMessage(msg);
		switch (msg) {
		case ENTER_SATISFY_PAGE:
			webView.loadUrl(this.voteUrl);
			createWebViewClient();
			startSessionTimer();
			break;
		case EXIT_SATISFY_PAGE:
			GoetcApp.showToast("感谢您的使用！");
			this.exitToHome();
			break;
		case SESSION_TIMEOUT:
			GoetcApp.showToast("谢谢使用！");
			this.exitToHome();
			break;
		default:
			break;
		}
	}

	//////// Detect the vote success page /////////////////////////////// 
	private boolean matchSuccessUrl(String url) {
		boolean r = false;
		String s = this.voteUrl + "/success";
		if (url.contains(s)) {
			// The counter lets only the first success-page start post the exit, even if that page
			// starts loading again.
			if (mReceiveSuccessCount++ == 0) {
				logOut("satisfy success url=" + url);
				mSessionFinish = true;
				sendMessage(EXIT_SATISFY_PAGE);
			}
			r = true;
		}
		return r;
	}
	
	
	private void startSessionTimer() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Counts down once per second while no success has been seen: a value of 60
					// waits about 60 seconds, and zero or less posts the timeout at once.
					int count = ConfigureActivity.getSatisfyPageTimeoutSecond();
					while (!mSessionFinish && count-- > 0) {
						XTimer.delayms(1000);
					}
					// The flag is checked again after the loop, so a success seen during the last
					// sleep does not also post a timeout.
					if (!mSessionFinish) {
						sendMessage(SESSION_TIMEOUT);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	
	private void createWebViewClient() {
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView load the URL itself, so onPageStarted sees the success page.
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				if (matchSuccessUrl(url)) { return; }
			}
			
		});
	}

	/////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onDestroy() {
	    // Set before the WebView is destroyed, so the timer thread ends without posting a timeout
	    // to a closed screen.
	    mSessionFinish = true;
		webView.removeAllViews();
		webView.destroy();
		super.onDestroy();
	}

}
