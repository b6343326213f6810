/*
 * Activity that closes itself as soon as it resumes, showing no content.
 */
package etc.obu.service;

import android.app.Activity;

public class DetachVinculumAccessory extends Activity {

	@Override
	protected void onResume() {
		finish();
		super.onResume();
	}
}
