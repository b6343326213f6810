/*
 * Base activity that runs full screen with no title bar, plus two helpers that start another
 * activity with or without finishing the caller.
 */
package etc.obu.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

public class BaseActivity extends Activity {
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before content is added, so subclasses have to call
        // setContentView only after this onCreate returns.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    //跳转到目标Activity，并结束当前Activity
    public static void forwardTo(Activity act, Class<?> clazz) {
        Intent intent = new Intent(act, clazz);
        act.startActivity(intent);
        act.finish();
    }
    //跳转到目标Activity，当前Activity保留
    public static void startTo(Activity act, Class<?> clazz) {
        Intent intent = new Intent(act, clazz);
        act.startActivity(intent);
    }
}
