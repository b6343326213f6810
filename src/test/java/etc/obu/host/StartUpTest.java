/*
 * Launches the app through a new Start host, waits three seconds, and checks that the registration
 * device-choice page is then the activity on top.
 */
package etc.obu.host;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import etc.obu.register.RegisterChooseDeviceActiviy;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    @Test
    public void freshInstallLeadsFromTheLauncherToChoosingTheDevice() throws Exception {
        Start host = new Start();
        host.launch();
        host.waitSeconds(3);
        assertEquals(RegisterChooseDeviceActiviy.class, host.top().getClass());
    }
}
