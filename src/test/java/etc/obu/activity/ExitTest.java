/*
 * Checks the exit dialog on the home page. Cancel keeps the home page and the activities under it.
 * OK empties the activity stack and leaves no bound service connections.
 */
package etc.obu.activity;

import static etc.obu.activity.Screens.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import etc.obu.host.Start;

@RunWith(RobolectricTestRunner.class)
public class ExitTest {
    /** Job 25: Back on home asks; Cancel stays; OK releases the local context and finishes every activity. */
    @Test
    public void backOnHomeAsksThenReleasesAndFinishesEverything() throws Exception {
        Start host = Screens.launch();
        // Opening the market pages first puts more than one activity on the stack, so the checks
        // after Cancel and after OK mean something.
        run(host, "wait 3", "tap market_home_icon", "tap btn_market_etc", "tap market_home_icon", "back");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("确定要退出吗？", shadowOf(ask).getMessage().toString());
        run(host, "dialog negative");
        assertEquals(HomePageActivity.class, host.top().getClass());
        // Proves Cancel did not finish the activities below the home page.
        assertTrue(host.stack.size() > 1);
        // The wait gives the finishing and unbinding time to complete.
        run(host, "back", "dialog positive", "wait 2");
        assertTrue(host.stack.isEmpty());
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
    }
}
