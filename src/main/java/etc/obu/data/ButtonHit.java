/*
 * Detects a rapid series of taps. Each isClicked call shifts the maxHit-slot uptime history left
 * and stores the current time last. It returns true only when every gap between neighbouring
 * entries is at most mInterval milliseconds.
 */
package etc.obu.data;

import android.os.SystemClock;

import etc.obu.util.XData;

public class ButtonHit {

	private long mHits[] = null;
	private int mInterval = 1000;

	public ButtonHit(int maxHit, int interval) {
		mHits = new long[maxHit];
		mInterval = interval;
	}
	
	public boolean isClicked() {
		boolean result = false;
		if(mHits.length < 2) return result;
		System.arraycopy(mHits, 1, mHits, 0, mHits.length-1);
		long ms = SystemClock.uptimeMillis();
		mHits[mHits.length-1] = ms;
		result = true;
		String log = "";
		for(int i=1; i<mHits.length; i++) {
			String cost = Long.toString(mHits[i] - mHits[i-1]);
			log += cost + ", ";
			int iCost = XData.str_to_int(cost);
			if(iCost > mInterval) {
				result = false;
				break;
			}
		}
		return result;
	}
}
