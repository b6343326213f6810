/*
 * Screen that runs one online top-up for the card held in the shared blotter. It first asks the
 * device for MAC1 data on a background thread. That result is either posted to the topups endpoint
 * inside a WebView, or, in local test mode, sent to a mock auths endpoint that returns MAC2
 * directly. The WebView client watches for a success URL carrying out_trade_no, after which MAC2
 * is fetched from the auth endpoint and the flow moves on to card writing. Background work reports
 * back through the message codes below, which processMessage dispatches.
 */
package etc.obu.chargeone;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import etc.obu.activity.BaseActivity;
import etc.obu.activity.ConfigureActivity;
import etc.obu.activity.GoetcApp;
import etc.obu.activity.ModeSelector;
import etc.obu.activity.SessionActivity;
import etc.obu.data.WebConnector;
import etc.obu.goetc.R;
import etc.obu.service.ExDevice;
import etc.obu.util.XData;
import etc.obu.util.XTimer;

import org.apache.http.util.EncodingUtils;

@SuppressLint({ "SetJavaScriptEnabled", "ResourceAsColor" })
public class AlipayWebViewBeta01 extends SessionActivity {

	private static final int MSG_SHOW = 1;
	private static final int GET_MAC1_FINISH = 2;
	private static final int GET_MAC2_FINISH = 3;
	private static final int TRANS_ACCOUNT_OK = 4;
	private static final int TRANS_ACCOUNT_FAILED = 5;
	private static final int TRANS_ACCOUNT_TIMEOUT = 6;

	private WebView webView;
	private String strMessage;
	private String mPostTopupParam;
	private WebConnector mWebConnector;
	private TextView alipay_txt;
	// Set on the first success URL or on destroy; the timeout thread polls it once a second so it
	// can stop early.
	private boolean mTransAccoutFinish = false;
	// Counts success URLs, so only the first one starts the MAC2 step and later ones are
	// swallowed.
	private int mReceiveSuccessCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		GoetcApp.getInstance().addActivity(this);
		setContentView(R.layout.alipay_webview);
		TAG = "AlipayWebViewBeta01";
		showTip();

		webView = (WebView) findViewById(R.id.alipay_webview);
		// 设置WebView support javascript
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setBackgroundColor(android.R.color.transparent);
		webView.setBackgroundResource(R.drawable.page_content_bg_whole);

		mWebConnector = new WebConnector();
		mPostTopupParam = "";
		createWebViewClient();
		getMac1();
	}

	private void showTip() {
		alipay_txt = (TextView) findViewById(R.id.alipay_txt);
		alipay_txt.setText("正在连接服务器......");
	}

	private void hideTip() {
		alipay_txt.setText("");
	}

	@Override
	protected void processMessage(int msg) {
		super.processMessage(msg);

		switch (msg) {
		case MSG_SHOW:
			GoetcApp.showToast(strMessage);
			break;
		case GET_MAC1_FINISH:
			// The parameter stays empty when the device result was not ok, which leads to the
			// failure page.
			if (XData.strValid(mPostTopupParam)) {
				if (ModeSelector.inGtkLocalTestMode()) {
					// 模拟充值。
					sendAuthsRequest(mPostTopupParam);
				} else {
					// 真实充值请求。
					sendTopupRequest(mPostTopupParam);
				}
			} else {
				exitToFailPage("获取MAC1失败");
			}
			break;
		case GET_MAC2_FINISH:
			// MAC2 is judged only by datetime_mac2, which both fetch paths set only when the
			// returned MAC2 has 8 or 16 characters.
			if (XData.strValid(gBlotter01().datetime_mac2)) {
				// ok.
				BaseActivity.forwardTo(AlipayWebViewBeta01.this, WriteCardActivity.class);
			} else {
				exitToFailPage("转账成功，获取MAC2失败");
			}
			break;
		case TRANS_ACCOUNT_OK:
			// 开始MAC2读取。
			getMac2();
			break;
		case TRANS_ACCOUNT_FAILED:
			exitToFailPage("转账成功，获取交易流水号失败");
			break;
		case TRANS_ACCOUNT_TIMEOUT:
			exitToFailPage("操作超时，用时" + ConfigureActivity.getTransferAccountTimeoutSecond() + "秒。");
			break;
		}
	}

	private void showUrl(String msg) {
		String url = webView.getUrl();
		String title = webView.getTitle();
		strMessage = msg;
		sendMessage(MSG_SHOW);
	}

	private void sendTopupRequest(String postTopupParam) {
		// 使用post请求，并把数据encode为BASE64 如下

		if (XData.strValid(postTopupParam)) {
			byte[] postData = EncodingUtils.getBytes(postTopupParam, "BASE64");

			String url = ConfigureActivity.getNetworkBaseUrl() + "/topups";
			webView.postUrl(url, postData);
			startTransAccountTimer();
		} else {
			exitToFailPage("转账请求格式错误");
		}
	}

	private void sendAuthsRequest(final String postTopupParam) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// 模拟联机充值。
					if (XData.strValid(postTopupParam)) {
						String url = ConfigureActivity.getNetworkBaseUrl() + "/auths";
						// Mock充值接口。
						String jsonTopup = mWebConnector.postRequest(url,
								postTopupParam);
						if (XData.strValid(jsonTopup)) {
							String a_m2 = XData.jsonGetValueByKey(jsonTopup, "a_m2");
							String a_prcd = XData.jsonGetValueByKey(jsonTopup, "a_prcd");
							String a_prct = XData.jsonGetValueByKey(jsonTopup, "a_prct");
							// The date and time fields are joined with the first 8 characters of
							// MAC2; for example, a 16-character MAC2 contributes only its first
							// half.
							if (a_m2.length() == 8 || a_m2.length() == 16) {
								gBlotter01().mac2 = a_m2;
								gBlotter01().datetime_mac2 = a_prcd + a_prct + a_m2.substring(0, 8);
							}
						}
						// Sent even when the reply is empty or malformed, so the GET_MAC2_FINISH
						// check turns that case into the failure page.
						sendMessage(GET_MAC2_FINISH);
					} else {
						exitToFailPage("转账请求格式错误");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private boolean matchSuccessUrl(String url) {
		try {
			String urlSuccess = "/service/success";
			// Any URL containing the success path matches, wherever the path appears in it.
			if (url.indexOf(urlSuccess) >= 0) {
				// 只处理第一次成功回调。
				if (mReceiveSuccessCount++ == 0) {
					// 找out_trade_no
					mTransAccoutFinish = true;
					// The finish flag is already set here, so the timeout stops even when the URL
					// has no trade number.
					gBlotter01().out_trade_no = XData.urlFindValueByKey(url,
							"out_trade_no");
					if (XData.strValid(gBlotter01().out_trade_no)) {
						sendMessage(TRANS_ACCOUNT_OK);
						return true;
					} else {
						sendMessage(TRANS_ACCOUNT_FAILED);
					}
				}
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private void startTransAccountTimer() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					int timeout = ConfigureActivity.getTransferAccountTimeoutSecond();
					// Polls once a second; for example, a 60-second setting allows up to 60 sleeps
					// before a timeout is reported, or fewer if the flag turns true.
					while (!mTransAccoutFinish && timeout-- > 0) {
						XTimer.delayms(1000);
					}
					if (!mTransAccoutFinish) {
						// 超时
						sendMessage(TRANS_ACCOUNT_TIMEOUT);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}).start();
	}

	private void createWebViewClient() {

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Matched success URLs are not loaded, and all others load in this same WebView;
				// returning true keeps the system from handling them.
				if (url != null && !matchSuccessUrl(url)) {
					view.loadUrl(url);
				}
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				url.indexOf("alipay.com/cashier");
				hideTip();

				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		});
	}

	// 异步获取MAC1。
	private void getMac1() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// The card number and chosen credit amount come from the shared blotter, which
					// must be filled before this screen opens.
					ExDevice.ResultData result = doInitializeForLoad(gBlotter01().card_no,
							"", gBlotter01().credit_choose);
					if (result.ok()) {
						mPostTopupParam = result.getString();
					}
					// Posted even when the result is not ok, leaving an empty parameter that
					// processMessage treats as a failure.
					sendMessage(GET_MAC1_FINISH);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}).start();
	}

	// 异步获取MAC2。
	private void getMac2() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					String url = ConfigureActivity.getNetworkBaseUrl() + "/auth";
					String urlParam = "";
					// The card id is sent without its first four characters, and the trade number
					// is the one read from the success URL.
					urlParam += "a_cid=" + gBlotter01().card_no_apply();
					urlParam += "&a_gtn=" + gBlotter01().out_trade_no;
					String json = mWebConnector.getRequest(url, urlParam);
					if (XData.strValid(json)) {
						String a_m2 = XData.jsonGetValueByKey(json, "a_m2");
						String a_prcd = XData.jsonGetValueByKey(json, "a_prcd");
						String a_prct = XData.jsonGetValueByKey(json, "a_prct");
						if (a_m2.length() == 8 || a_m2.length() == 16) {
							gBlotter01().mac2 = a_m2;
							// Without a returned date, the stored session credit date takes the
							// place of the date and time.
							if (XData.strValid(a_prcd)) {
								gBlotter01().datetime_mac2 = a_prcd + a_prct + a_m2.substring(0, 8);
							} else {
								logErr("getMac2: sDate=" + a_prcd + ",sTime=" + a_prct);
								gBlotter01().datetime_mac2 = SessionActivity.getCreditDate()
										+ a_m2.substring(0, 8);
							}
						}
					}
					sendMessage(GET_MAC2_FINISH);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	protected void onDestroy() {
		// Setting the flag stops a pending timeout thread from posting after the screen is gone.
		mTransAccoutFinish = true;
		webView.removeAllViews();
		webView.destroy();
		super.onDestroy();
	}

	private void exitToFailPage(String tip) {
		doCloseDevice();
		ConnectFailedActivity.IntentTransAccountFailed(AlipayWebViewBeta01.this,
				ConnectPromptActivity.class, tip);
		AlipayWebViewBeta01.this.finish();
	}
}
