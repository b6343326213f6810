/*
 * Starts EchoActivity over the launched host, waits for its packet run and checks the result text.
 * It then goes back and expects the home page on top.
 */
package etc.obu.activity;

import static etc.obu.activity.Screens.run;
import static etc.obu.activity.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import etc.obu.host.Start;

@RunWith(RobolectricTestRunner.class)
public class EchoPageTest {
    /** Job 18: EchoActivity (declared; only the orphan HomePageActivity1 starts it) runs n packets. */
    @Test
    public void showsPacketsSpeedAndLoss() throws Exception {
        Start host = Screens.launch();
        // The first wait lets the launch settle; the second gives the ten-packet run time to
        // finish.
        run(host, "wait 3", "start etc.obu.data.EchoActivity", "wait 4");
        String result = text(host, "echo_txt");
        // The speed may have any number of digits; the rest of the text must match exactly.
        assertTrue(result, result.matches("count=10, success=10, fail=0, 网速 \\d+kpbs"));
        run(host, "back");
        assertEquals(HomePageActivity.class, host.top().getClass());
    }
}
