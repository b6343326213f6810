/*
 * Base for local bound services. The object that calls openService acts as a client: it binds to
 * intentClass() through the given context and keeps the running service instance that the binder
 * hands back. Connection state and timing are reset on each open and updated by the
 * ServiceConnection callbacks. Subclasses plug in work through the extra hooks, which run after
 * binding starts, before unbinding, on connect and on disconnect. closeService unbinds and stops
 * the running instance, so it expects openService to have run first.
 */
package etc.obu.activity;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import etc.obu.util.XDebug;
import etc.obu.util.XTimer;

public abstract class BaseService extends Service {
  protected static String TAG = "BaseService";
  
  /**
   * One binder per instance, handed to every client that binds.
   */
  private final IBinder mBinder = new LocalBinder();
  private Context mContext = null;
  private ServiceConnection mServiceConnection = null;
  private Service mService = null;
  private boolean mServiceRegistered = false;
  private boolean mConnectDone = false;
  private boolean mConnectOk =false;
  private long mConnectStartTime = 0;
  private long mConnectDoneTime = 0;

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }

  /**
   * Returns the outer service object itself. The cast in onServiceConnected depends on the bound
   * service being a BaseService in the same process.
   */
  public class LocalBinder extends Binder {
    public BaseService getService() {
      return BaseService.this;
    }
  }

  protected void logOut(String s) {
    XDebug.log_i(TAG, s);
  }

  protected void logErr(String s) {
    XDebug.log_e(TAG, s);
  }

  protected void broadcastAction(String action) {
    try {
      Intent intent = new Intent(action);
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  protected Service service() {
    return mService;
  }
  
  protected Context baseContext() {
    return mContext;
  }
  
  abstract protected Class<?> intentClass();
  
  protected void extraOpen() {}
  
  protected void extraClose() {}

  protected void extraOnConnected() {}

  protected void extraOnDisonnected() {}

  protected void openService(Context context) {
    try {
      logOut("openService");
      mContext = context;
      // Clears flags from any earlier open, so state reflects only this binding attempt.
      mServiceRegistered = false;
      mConnectDone = false;
      mConnectOk = false;
      mConnectStartTime = XTimer.getMillis();
      
      mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
          // mService is the Android-managed instance, which can differ from the object that called
          // openService.
          mService = ((BaseService.LocalBinder) service).getService();
          if(mService != null){
            mConnectDoneTime = XTimer.getMillis();
            // Elapsed bind time: a start of 1000 ms and a done time of 1250 ms logs cost=250(ms).
            long cost = mConnectDoneTime - mConnectStartTime;
            logOut("onServiceConnected: ok cost=" + cost + "(ms)");
            mConnectOk = true;
            extraOnConnected();
          } else {
            logErr("onServiceConnected: failed");
            mConnectOk = false;
          }
          mConnectDone = true;
        }
        
        // extraOnDisonnected runs only if a connection was actually established; the state is then
        // cleared either way.
        public void onServiceDisconnected(ComponentName classname) {
          if(mService != null) {
            logOut("onServiceDisconnected");
            extraOnDisonnected();
          }
          mService = null;
          mConnectDone = false;
          mConnectOk = false;
        }
      };
      
      Intent intent = new Intent(mContext, intentClass());
      boolean bOk = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
      // Marked registered even when bindService returned false, so closeService still attempts the
      // unbind.
      mServiceRegistered = true;
      if(bOk) {
        logOut("bindService=" + bOk);
      } else {
        logErr("bindService=" + bOk);
      }
      
      extraOpen();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * extraClose runs first, while the connection is still up; then the binding is dropped and the
   * running instance is stopped. Exceptions are printed, not rethrown.
   */
  protected void closeService() {
    try {
      logOut("closeService");
      
      extraClose();
      
      if(mServiceRegistered) {
        mContext.unbindService(mServiceConnection);
        mServiceRegistered = false;
      }
      
      if(mService != null) {
        mService.stopSelf();
        mService = null;
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
