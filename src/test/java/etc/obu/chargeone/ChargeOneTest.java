/*
 * Tests the beta01 charge flow. prompt registers a card, sets Settings to protocol entry 0 and the
 * requested Alipay mode, then taps charge. beta01 goes on through connecting, reading the card,
 * and choosing an amount. The tests then mark the newest Beta01 order on Start.server as paid and
 * check the card balance, stop and restart the pay page, shake the phone on the prompt, or load
 * offline.
 */
package etc.obu.chargeone;

import static etc.obu.activity.Screens.run;
import static etc.obu.activity.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.CompoundButton;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import etc.obu.activity.Screens;
import etc.obu.chargetwo.ChargeHost;
import etc.obu.host.Start;
import standin.BackendLegacy;

@RunWith(RobolectricTestRunner.class)
public class ChargeOneTest {
    /** Settings: protocol beta01, Alipay mode on or off; home charge: ConnectPrompt. */
    private static Start prompt(String card, boolean alipay) throws Exception {
        Start host = ChargeHost.home(card);
        run(host, Screens.SETTINGS);
        run(host, "select home_protocol_spinner 0");
        // The toggle is tapped only when its state differs, since a tap flips it and its state can
        // carry over from an earlier test.
        if (((CompoundButton) host.view("home_alipay_mode_toggle")).isChecked() != alipay) host.exec("tap home_alipay_mode_toggle");
        run(host, "tap btn_bottom_right", "wait 2", "tap btn_home_charge");
        return host;
    }

    /** ConnectPrompt, ConnectDevice, ChooseValue (with the given commands), on to the next page. */
    public static Start beta01(String card, boolean alipay, String... choose) throws Exception {
        Start host = prompt(card, alipay);
        run(host, "tap btn_bottom_right");
        assertFalse(host.view("btn_bottom_right").isEnabled()); // no charge before the card is read
        run(host, "wait 8");
        assertTrue(text(host, "connect_tip_txt").startsWith("读卡成功"));
        run(host, "tap btn_bottom_right");
        // The extra commands act on the amount page before its right button moves on; with none,
        // the tests see ￥0.01 in Alipay mode and ￥100.00 offline.
        run(host, choose);
        run(host, "tap btn_bottom_right", "wait 3");
        return host;
    }

    @Test
    public void aPaidOnlineTopUpIsWrittenWithTheAuthsMac2() throws Exception {
        Start host = beta01("00000000000000000401", true);
        // The first web command loads the pay page so an order exists; the newest Beta01 order is
        // the one just made.
        run(host, "web");
        List<BackendLegacy.Beta01Order> orders = Start.server.beta01Orders();
        BackendLegacy.Beta01Order order = orders.get(orders.size() - 1);
        // cid is the last 16 of the card's 20 digits: 00000000000000000401 gives 0000000000000401.
        assertEquals("0000000000000401", order.cid);
        order.paid = true;
        // A second web command after the order is marked paid lets the page see the payment and go
        // on to write the card.
        run(host, "web", "wait 5");
        assertEquals(WriteCardActivity.class, host.top().getClass());
        assertEquals("￥0.01", text(host, "write_balance_txt"));
        // The balance is in cents: 1 is the ￥0.01 shown.
        assertEquals(1, host.obu.card.balance);
        assertEquals("CREDITED", order.state());
    }

    /** Alipay mode: a preset amount is paid, though the pay page was stopped (home key) and restarted on the way. */
    @Test
    public void aPresetAmountIsPaidAfterThePayPageWasStopped() throws Exception {
        Start host = beta01("00000000000000000403", true, "tap charge_200");
        assertEquals(AlipayWebViewBeta01.class, host.top().getClass());
        // The top record goes through pause, stop, restart and resume, as a home-key round trip
        // would.
        host.stack.get(host.stack.size() - 1).pause().stop().restart().resume();
        assertFalse(shadowOf(host.webView()).wasDestroyCalled());
        run(host, "web");
        List<BackendLegacy.Beta01Order> orders = Start.server.beta01Orders();
        orders.get(orders.size() - 1).paid = true;
        run(host, "web", "wait 5");
        assertEquals(WriteCardActivity.class, host.top().getClass());
        // charge_200 writes 20000 cents, which is 200 yuan.
        assertEquals(20000, host.obu.card.balance);
    }

    /** One shake (several samples above the threshold) opens the connect screen once. */
    @Test
    public void oneShakeConnectsOnce() throws Exception {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(accel);
        Start host = prompt("00000000000000000404", true);
        assertEquals(ConnectPromptActivity.class, host.top().getClass());
        // Three samples of {0, 20, 30} in a row form one shake, so exactly one connect page may
        // open, not three.
        for (int i = 0; i < 3; i++) shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[] {0, 20, 30}).build());
        run(host, "wait 1");
        assertEquals(1, host.stack.stream().filter(c -> c.get() instanceof ConnectDeviceActivity).count());
    }

    @Test
    public void theOfflineLoadCreditsTheTestCard() throws Exception {
        // With Alipay mode off there is no web step; the offline load writes 10000 cents, shown as
        // ￥100.00.
        Start host = beta01("00000000000000000402", false);
        run(host, "wait 2");
        assertEquals(WriteCardActivity.class, host.top().getClass());
        assertEquals("￥100.00", text(host, "write_balance_txt"));
        assertEquals(10000, host.obu.card.balance);
    }
}
