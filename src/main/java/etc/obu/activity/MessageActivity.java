package etc.obu.activity;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Base of the screens that post state messages to themselves. sendMessage may be called from any
 * thread; processMessage then runs on the main thread, in the order the messages were sent.
 */
public abstract class MessageActivity extends BaseActivity
{
	private Handler mMessageHandler = new Handler(Looper.getMainLooper())
	{
		public void handleMessage(android.os.Message msg) 
		{
			if (!Thread.currentThread().isInterrupted()) 
			{
				processMessage(msg.what);
			}
			
			super.handleMessage(msg);
		}
	};
	
	protected void sendMessage(int what)
	{
		Message msg = Message.obtain();
		msg.what = what;
		mMessageHandler.sendMessage(msg);
	}
	
	/**
	 * Runs on the main thread for each message sent. Subclasses override it and call super.
	 */
	protected void processMessage(int msg)
	{
	}
}
