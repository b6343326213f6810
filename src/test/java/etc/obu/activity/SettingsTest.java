/*
 * Exercises Settings end to end through Start's commands; both tests open Settings with
 * Screens.SETTINGS, four taps on the home settings icon. The first test registers over Bluetooth
 * 2.1, changes the options, saves, and restarts at LoadingPageActivity. It then reads each field
 * and toggle back from the reopened screen. The second test picks the third network choice, saves,
 * and checks that a charge on its card reaches the transfer page.
 */
package etc.obu.activity;

import static etc.obu.activity.Screens.SETTINGS;
import static etc.obu.activity.Screens.run;
import static etc.obu.activity.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import etc.obu.chargetwo.ChargeHost;
import etc.obu.chargetwo.EnterTransferActivity;
import etc.obu.host.Start;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /** Job 16: options changed in Settings are saved and applied again on the next start. */
    @Test
    public void changedOptionsAreAppliedOnTheNextStart() throws Exception {
        Start host = Screens.launch();
        Screens.registerBt21(host);
        run(host, SETTINGS);
        // Each toggle tap flips its current state, and the checks below expect these toggles
        // checked afterward, except home_register_use_spi_toggle, which is read back as unchecked.
        run(host, "type home_echo_count_edit 3", "tap home_card_detail_toggle", "tap home_show_transaction_toggle",
                "tap home_register_use_spi_toggle", "tap home_svpn_tunnel_toggle", "tap home_alipay_mode_toggle",
                "tap radioAlipayNetwork0", "type home_network_edit 127.0.0.4:8099", "type home_test_loop_edit 5",
                "type home_test_delay_edit 1500", "tap btn_bottom_right", "wait 2");
        assertEquals("网速 0 kpbs，请检查网络", ShadowToast.getTextOfLatestToast()); // the echo went to 127.0.0.4:8099
        // Back raises a dialog whose positive button is accepted; starting LoadingPageActivity
        // afterwards stands for the next start, which reloads the saved settings.
        run(host, "back", "dialog positive", "wait 2", "start etc.obu.activity.LoadingPageActivity", "wait 4");
        assertEquals("http://127.0.0.4:8099/ws", ConfigureActivity.getNetworkOutterUrl());
        assertTrue(GoetcApp.getInstance().gSvpnService() != null); // the tunnel service is bound at start
        run(host, SETTINGS);
        // The edit fields read back the exact strings typed before the restart.
        assertEquals("3", text(host, "home_echo_count_edit"));
        assertEquals("127.0.0.4:8099", text(host, "home_network_edit"));
        assertEquals("5", text(host, "home_test_loop_edit"));
        assertEquals("1500", text(host, "home_test_delay_edit"));
        // The device type shown comes from the Bluetooth 2.1 registration done by registerBt21.
        assertEquals("设备类型：蓝牙2.1", text(host, "device_type_title"));
        // The widget id is passed as the assertion message, so a failure names the toggle that was
        // unchecked.
        for (String on : new String[] {"home_card_detail_toggle", "home_show_transaction_toggle",
                "home_svpn_tunnel_toggle", "home_alipay_mode_toggle", "home_bluetooth_bond_toggle", "radioAlipayNetwork0"})
            assertTrue(on, ((CompoundButton) host.view(on)).isChecked());
        assertFalse(((CompoundButton) host.view("home_register_use_spi_toggle")).isChecked());
    }

    /** The GTK network chosen in Settings is where a charge's card enquiry goes: here, by its setting, the replacement. */
    @Test
    public void aChargeGoesToTheGtkNetworkChosen() throws Exception {
        Start host = ChargeHost.home("00000000000000000301");
        run(host, SETTINGS);
        // After radioAlipayNetwork2 is saved, the base URL below is built from recharge.example.
        run(host, "tap home_alipay_mode_toggle", "tap radioAlipayNetwork2", "tap btn_bottom_right", "wait 2");
        assertEquals("http://recharge.example/ws", ConfigureActivity.getNetworkBaseUrl());
        run(host, "tap btn_home_charge", "wait 3");
        // The charge on card ending 0301 lands on EnterTransferActivity, whose screen text
        // includes the waiting-for-transfer line.
        assertEquals(EnterTransferActivity.class, host.top().getClass());
        assertTrue(text(host).contains("等待转账"));
    }
}
