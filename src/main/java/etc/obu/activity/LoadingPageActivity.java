/*
 * Runs the start-up splash page: it loads preferences, creates the local context, then steps
 * through a chain of message codes that come back to processMessage. Initialisation starts an
 * update check on a worker thread. If no update is found, the page waits 500 ms on another worker
 * and then opens the home page, or the register page when an unregistered user is on protocol
 * beta02.
 */
package etc.obu.activity;

import android.os.Bundle;

import etc.obu.goetc.R;
import etc.obu.util.VersionManager;
import etc.obu.util.XDebug;
import etc.obu.util.XTimer;

public class LoadingPageActivity extends MessageActivity {
	private static final int MSG_INITIALIZE_FINISH = 1; // 开始检查更新
	private static final int MSG_CHECK_UPDATE_FINISH = 2;
	private static final int MSG_LOADING_FINISH = 3;
	private VersionManager versionManager;
	/**
	 * Written by the update-check worker and read in processMessage after MSG_CHECK_UPDATE_FINISH.
	 */
	private boolean toUpdate = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);        
		GoetcApp.getInstance().addActivity(this);
        this.setContentView(R.layout.loading_page);
        ConfigureActivity.loadPref(this);
        GoetcApp.getInstance().createLocalContext();
        sendMessage(MSG_INITIALIZE_FINISH);
	}
	
	@Override
    protected void onDestroy() {
    	XDebug.log_e("Loading", "onDestroy");
    	super.onDestroy();
    }

	// 短暂停留后结束加载页
	private void startLoading() {
	    new Thread(new Runnable() {
		    public void run() {
		        XTimer.delayms(500);
		        sendMessage(MSG_LOADING_FINISH);
		    }
		}).start();
	}
	
	// 检查更新
	private void doCheckUpdate() {
		versionManager = new VersionManager(LoadingPageActivity.this);
		versionManager.setExitToPage(HomePageActivity.class);
	    new Thread(new Runnable() 
	    {                                                               
	    	public void run(){
	    		try {			        	
	    		    // If checkUpdate throws, toUpdate stays false and the page goes on as with no
	    		    // update.
	    		    if (versionManager == null)
	    		    	toUpdate = false;
	    		    else
	    		    	toUpdate = versionManager.checkUpdate(); 
	    	        } catch (Exception e) {
	    	            e.printStackTrace();
	    	        }
	    		// Posted whether or not the check succeeded, so the page always moves on from the
	    		// check.
	    		sendMessage(MSG_CHECK_UPDATE_FINISH);
	    		}
	    	}).start();
	}

	@Override
	protected void processMessage(int msg) {
		switch (msg) {
		case MSG_INITIALIZE_FINISH:
			doCheckUpdate();
			break;
		case MSG_CHECK_UPDATE_FINISH:
		    // When an update is found, this page posts no more messages.
		    if(!toUpdate){
				startLoading();
		    }	    
			break;
		case MSG_LOADING_FINISH: // 加载页结束(确认无更新)
			// Beta01 skips the registration check. Beta02 sends unregistered users to the register
			// page first.
			if (ModeSelector.inProtocolBeta01()) {
				BaseActivity.startTo(LoadingPageActivity.this,HomePageActivity.class);break;
			} else {
				if (GoetcApp.getInstance().getRegistered() == false)
					SessionActivity.enterRegisterPage(LoadingPageActivity.this,false);
				else
					BaseActivity.startTo(LoadingPageActivity.this,HomePageActivity.class);
			}
		default:
			break;
		}
	}
}
