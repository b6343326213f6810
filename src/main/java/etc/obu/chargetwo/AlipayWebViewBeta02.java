/*
 * Runs a payment transfer inside a web view and waits for the payment page to reach a success
 * address. On create it either skips the request (when trdata.transfer_redo is set) or sends the
 * transfer request on a background thread, and each outcome is passed as a code to sendMessage and
 * handled in processMessage. Once the request succeeds, the gateway page is loaded, a client that
 * intercepts navigations is installed, and a countdown thread starts. mTransAccoutFinish is shared
 * by the success match, the countdown thread and onDestroy, and whichever sets or sees it first
 * decides between success and timeout.
 */
package etc.obu.chargetwo;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import etc.obu.activity.BaseActivity;
import etc.obu.activity.ConfigureActivity;
import etc.obu.activity.GoetcApp;
import etc.obu.activity.ModeSelector;
import etc.obu.activity.SessionActivity;
import etc.obu.goetc.R;
import etc.obu.util.XTimer;

@SuppressLint({ "SetJavaScriptEnabled", "ResourceAsColor" })
public class AlipayWebViewBeta02 extends SessionActivity 
{
	private WebView webView;
	private TextView alipay_txt;
	
	// Distinct codes for the switch in processMessage.
	private final static int TRANSFER_REQUEST_OK = 2;
	private final static int TRANSFER_REQUEST_FAILED = 3;
	private final static int TRANS_ACCOUNT_OK = 4;
	private final static int TRANS_ACCOUNT_FAILED = 5;
	private final static int TRANS_ACCOUNT_TIMEOUT = 6;
	
	// Set by the first success match and by onDestroy; the countdown thread reads it to stop
	// waiting and to skip the timeout.
	private boolean mTransAccoutFinish = false;
	// Counts success address hits, so only the first one forwards even if the page redirects there
	// several times.
	private int mReceiveSuccessCount = 0;
	
	
	private final TransactionData trdata = gTransactionData();

    @Override
	protected void onCreate(Bundle savedInstanceState) 
    {
    try {
		
		
        super.onCreate(savedInstanceState);
        GoetcApp.getInstance().addActivity(this);
        setContentView(R.layout.alipay_webview);
        
		TAG = "AlipayWebViewBeta02";
		setBackToHome(true);
		setForward(true);

		webView = (WebView) findViewById(R.id.alipay_webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setBackgroundColor(android.R.color.transparent);
        webView.setBackgroundResource(R.drawable.page_content_bg_whole);
        
        alipay_txt = (TextView)findViewById(R.id.alipay_txt);
    	showBackgroud("正在连接服务器......");
		
		// With redo set, no new transfer request is sent and the handler goes straight to loading
		// the stored gateway address.
		if(trdata.transfer_redo)
		{
	    	logOut("trdata.transfer_redo="+trdata.transfer_redo);
			sendMessage(TRANSFER_REQUEST_OK);
		}
		else
			doTransferRequest();
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
	}

	private void doTransferRequest()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
			try {
	        	// Runs off the UI thread; the outcome is read afterward from
	        	// trdata.result_transfer_request.
	        	gSpiService().sendTransferRequest();

				if(trdata.result_transfer_request)
					sendMessage(TRANSFER_REQUEST_OK);
				else
					sendMessage(TRANSFER_REQUEST_FAILED);
				
        	}
        	catch(Exception e){e.printStackTrace();}
			}
		}).start();
	}
	
	private void showBackgroud(String msg)
	{
		alipay_txt.setText(msg);
	}
	private void hideBackgroud()
	{
		alipay_txt.setText("");
	}
	protected void processMessage(int msg)
	{
		super.processMessage(msg);
		
		switch(msg)
		{
		case TRANSFER_REQUEST_OK:			
			webView.loadUrl(trdata.pay_gateway);
			createWebViewClient();
			// The countdown starts only here, so it covers the time spent on the payment page.
			startTransAccountTimer();
			break;
			
		case TRANSFER_REQUEST_FAILED:
			exitToFailPage("转账请求失败");
			break;
			
		case TRANS_ACCOUNT_OK:
			BaseActivity.forwardTo(this, ProgressTransferSuccessActivity.class);
			break;
			
		case TRANS_ACCOUNT_FAILED:
			exitToFailPage("转账失败");
			break;
			
		case TRANS_ACCOUNT_TIMEOUT:
			exitToFailPage("转账操作超时，用时"+
					ConfigureActivity.getTransferAccountTimeoutSecond()+"秒。");
			break;
		}
	}
	
	private void exitToFailPage(String msg)
	{
		logErr(msg);
		showBackgroud(msg);
		
	}
	
	private void showUrl(String url)
	{
		String turl = webView.getUrl();
		String title = webView.getTitle();
		
	}
	
	private boolean matchSuccessUrl(String url)
	{
		boolean ok = false;
		String success_url = ConfigureActivity.getNetworkOutterUrl();
		
		if(ModeSelector.inProtocolBeta02())
			success_url += "/alipay/success";
		else
			success_url += "/success";
			
		String target_url = url;
		// The scheme is stripped only when the configured address has none, so both sides are
		// compared in the same form.
		if(success_url.indexOf("://") < 0)
		{
			int scheme_end = url.indexOf("://");
			if(scheme_end >= 0)
				target_url = url.substring(scheme_end + 3);
		}
			
		if(target_url.startsWith(success_url))
		{
			ok = true;
			// Post-increment: the first match sees 0 and sends TRANS_ACCOUNT_OK, and later matches
			// only raise the count.
			if(mReceiveSuccessCount++ == 0)
			{
				logOut("success url="+url);
				mTransAccoutFinish = true;
				sendMessage(TRANS_ACCOUNT_OK);
			}
		}
		else
			ok = false;
		
		return ok;
	}
	
	private void startTransAccountTimer()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
			try {
				int retry_count = ConfigureActivity.getTransferAccountTimeoutSecond();
				
	        	// Waits one second per pass; with 60 configured it waits up to about 60 seconds,
	        	// ending early once the flag is set.
	        	while(!mTransAccoutFinish && (retry_count-- > 0))
	        	{
	        		XTimer.delayms(1000);
	        	}
	        	// Rechecked after the loop so a success during the last wait does not also post a
	        	// timeout.
	        	if(!mTransAccoutFinish)
	        		sendMessage(TRANS_ACCOUNT_TIMEOUT);
			}
        	catch(Exception e){e.printStackTrace();}
			}
		}).start();
	}
	
    private void createWebViewClient()
	{
        webView.setWebViewClient(new WebViewClient() {  
        	  
            @Override  
            public boolean shouldOverrideUrlLoading(WebView view, String url) 
            {  
        	// Returning true means the web view does not load the address itself; non-success
        	// addresses are loaded explicitly, while a success address is not loaded.
        	if(url != null)
        	{
	        	logOut("webview: url="+url);
                boolean transfer_result_url_ok = matchSuccessUrl(url);
                if(!transfer_result_url_ok)
                	view.loadUrl(url);  
        	}
                return true;           
            }  
              
			@Override  
            public void onPageStarted(WebView view, String url, Bitmap favicon) 
            {  
            	String progress_url = "alipay.com/cashier";
            	if(url.indexOf(progress_url) >= 0)
            	{
            	}
            	else
            	{
            	}
            	// Any page start clears the status text shown while connecting.
            	hideBackgroud();
                super.onPageStarted(view, url, favicon);  
            }  
  
            @Override  
            public void onPageFinished(WebView view, String url) 
            {  
            	
                super.onPageFinished(view, url);  
            }  
              
        });
	}
	
    @Override
	protected void onDestroy() 
	{
		// Stops the timeout thread so it cannot post a timeout after the page is closed.
		mTransAccoutFinish = true;
		webView.removeAllViews();
		webView.destroy();

		super.onDestroy();
	}

}
