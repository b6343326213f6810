package etc.obu.chargetwo;

import static etc.obu.activity.Screens.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import etc.obu.activity.HomePageActivity;
import etc.obu.host.Start;

@RunWith(RobolectricTestRunner.class)
public class SatisfyTest {
    /** The vote page loads; a vote leads to its success URL, which closes the page. */
    @Test
    public void aVoteClosesTheVotePage() throws Exception {
        Start host = new Start();
        host.launch();
        run(host, "wait 3", "start " + SatisfyActivity.class.getName(), "web", "link 2", "wait 1");
        assertEquals(HomePageActivity.class, host.top().getClass());
        assertEquals("感谢您的使用！", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Start.server.votes()[4]);
    }

    /** The vote page stopped (home key) and restarted: still live, and a vote then closes it. */
    @Test
    public void theVotePageOutlivesAStop() throws Exception {
        Start host = new Start();
        host.launch();
        run(host, "wait 3", "start " + SatisfyActivity.class.getName());
        host.stack.get(host.stack.size() - 1).pause().stop().restart().resume();
        assertFalse(shadowOf(host.webView()).wasDestroyCalled());
        run(host, "web", "link 1", "wait 1");
        assertEquals(HomePageActivity.class, host.top().getClass());
        assertEquals("感谢您的使用！", ShadowToast.getTextOfLatestToast());
    }
}
