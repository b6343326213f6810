/*
 * Runs two checks under Robolectric. The first tests ButtonHit's tap counter against the shadowed
 * system clock. The second tests the GV_PREF preferences file, which ConfigureActivity.loadPref
 * reads into static getters. It writes values once through the raw Android editor and once through
 * XPreference, and calls loadPref after each write so the getters reflect the file.
 */
package etc.obu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import etc.obu.data.ButtonHit;
import etc.obu.util.XPreference;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /** The hidden Settings entry: 4 taps, each at most 1 s after the one before. */
    @Test
    public void buttonHitNeedsFourTapsWithinASecondEach() {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        ButtonHit hit = new ButtonHit(4, 1000);
        assertFalse(hit.isClicked());
        assertFalse(hit.isClicked());
        // The first run has gaps of 0, 0 and exactly 1000 ms, so a gap equal to the limit still
        // counts and the fourth tap returns true.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        assertFalse(hit.isClicked());
        assertTrue(hit.isClicked());
        // A 1001 ms gap is over the limit: the three taps after it return false and only the
        // fourth returns true again.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1001));
        for (int i = 0; i < 3; i++) assertFalse(hit.isClicked());
        assertTrue(hit.isClicked());
    }

    /** Settings are written to GV_PREF and read back by the next start's loadPref. */
    @Test
    public void settingsSurviveTheRoundTrip() {
        Context app = RuntimeEnvironment.getApplication();
        // These three keys are set before the first loadPref, and the assertions below show that
        // loading leaves them as stored.
        app.getSharedPreferences("GV_PREF", Context.MODE_PRIVATE).edit().putInt("EchoCountValue", 3)
                .putBoolean("ShowTransaction", true).putString("AlipayNetworkValue", "10.0.2.3").commit(); // an earlier run's
        ConfigureActivity.loadPref(app);
        assertTrue(ConfigureActivity.getRegisterUseSpi()); // defaults
        assertFalse(ConfigureActivity.getCardDetail());
        XPreference pref = new XPreference(app, Context.MODE_PRIVATE, "GV_PREF");
        assertEquals(3, pref.getInt("EchoCountValue")); // the process's first load keeps what is stored
        assertTrue(pref.getBoolean("ShowTransaction"));
        assertEquals("10.0.2.3", pref.getString("AlipayNetworkValue"));
        // Each update writes to the same GV_PREF file, so the second loadPref below picks up all
        // five values.
        pref.updateBoolean("RegisterUseSpi", false);
        pref.updateBoolean("CardDetail", true);
        pref.updateInt("AlipayNetworkType", 0);
        pref.updateString("AlipayNetworkValue", "10.0.2.2:8080");
        pref.updateInt("TestLoopValue", 7);
        ConfigureActivity.loadPref(app);
        assertFalse(ConfigureActivity.getRegisterUseSpi()); // a stored false is not the default true
        assertTrue(ConfigureActivity.getCardDetail());
        assertEquals(7, ConfigureActivity.getTestLoopValue());
        assertEquals("http://10.0.2.2:8080/ws", ConfigureActivity.getNetworkOutterUrl());
    }
}
