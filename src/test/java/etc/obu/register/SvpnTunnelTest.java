/*
 * Registers by SMS with the SVPN and SVPN-tunnel toggles on, then moves through the loading page
 * and HomePageActivity1 to start a charge. It checks that SangforAuth reports a login and that the
 * app log holds the tunnel-opened broadcast.
 */
package etc.obu.register;

import static etc.obu.activity.Screens.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sangfor.ssl.SangforAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import etc.obu.activity.GoetcApp;
import etc.obu.activity.Screens;
import etc.obu.data.LogData;
import etc.obu.host.Start;

@RunWith(RobolectricTestRunner.class)
public class SvpnTunnelTest {
    /** Job 23: with SvpnTunnel on, the tunnel logs in with the certificate registration saved. */
    @Test
    public void theTunnelLogsInWithTheRegisteredCertificate() throws Exception {
        Start host = Screens.launch();
        Screens.registerBySms(host, "home_register_use_svpn_toggle", "home_svpn_tunnel_toggle");
        // The charge tap on HomePageActivity1 is the last step before the tunnel state is checked.
        run(host, "tap btn_bottom_right", "back", "dialog positive", "wait 2",
                "start etc.obu.activity.LoadingPageActivity", "wait 3",
                "start etc.obu.activity.HomePageActivity1", "tap btn_home_charge", "wait 3");
        assertEquals(2, SangforAuth.getInstance().vpnQueryStatus()); // logged in
        LogData[] log = new LogData[100];
        // getRecentLog fills at most 100 entries and returns how many it filled, so only the first
        // n are read.
        int n = GoetcApp.getInstance().gDatabase().getRecentLog(100, log);
        boolean opened = false;
        for (int i = 0; i < n; i++)
            opened |= log[i].msg.equals("svpn receiver action=" + SvpnTunnelService.ACTION_SVPN_TUNNEL_OPENED_OK);
        assertTrue(opened);
    }
}
