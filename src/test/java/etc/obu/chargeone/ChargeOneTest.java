package etc.obu.chargeone;

import static etc.obu.activity.Screens.run;
import static etc.obu.activity.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import etc.obu.activity.Screens;
import etc.obu.chargetwo.ChargeHost;
import etc.obu.host.Start;
import standin.BackendLegacy;

@RunWith(RobolectricTestRunner.class)
public class ChargeOneTest {
    /** Settings: protocol beta01, Alipay mode on or off; home charge: ConnectPrompt, ConnectDevice, ChooseValue, on to the next page. */
    private static Start beta01(String card, boolean alipay) throws Exception {
        Start host = ChargeHost.home(card);
        run(host, Screens.SETTINGS);
        run(host, "select home_protocol_spinner 0");
        if (((CompoundButton) host.view("home_alipay_mode_toggle")).isChecked() != alipay) host.exec("tap home_alipay_mode_toggle");
        run(host, "tap btn_bottom_right", "wait 2", "tap btn_home_charge", "tap btn_bottom_right");
        assertFalse(host.view("btn_bottom_right").isEnabled()); // no charge before the card is read
        run(host, "wait 8");
        assertTrue(text(host, "connect_tip_txt").startsWith("读卡成功"));
        run(host, "tap btn_bottom_right", "tap btn_bottom_right", "wait 3");
        return host;
    }

    @Test
    public void aPaidOnlineTopUpIsWrittenWithTheAuthsMac2() throws Exception {
        Start host = beta01("00000000000000000401", true);
        run(host, "web");
        List<BackendLegacy.Beta01Order> orders = Start.server.beta01Orders();
        BackendLegacy.Beta01Order order = orders.get(orders.size() - 1);
        assertEquals("0000000000000401", order.cid);
        order.paid = true;
        run(host, "web", "wait 5");
        assertEquals(WriteCardActivity.class, host.top().getClass());
        assertEquals("￥0.01", text(host, "write_balance_txt"));
        assertEquals(1, host.obu.card.balance);
        assertEquals("CREDITED", order.state());
    }

    @Test
    public void theOfflineLoadCreditsTheTestCard() throws Exception {
        Start host = beta01("00000000000000000402", false);
        run(host, "wait 2");
        assertEquals(WriteCardActivity.class, host.top().getClass());
        assertEquals("￥100.00", text(host, "write_balance_txt"));
        assertEquals(10000, host.obu.card.balance);
    }
}
