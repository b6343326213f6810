/*
 * Covers the ETC pages reached from the market: top-up history and its detail pages, the charge
 * history for a card whose id starts with 2401, the Beta01 bills page queried while Start.server
 * is locked, and My OBU. Each test starts from a registered home page through ChargeHost.home,
 * ChargeOneTest.beta01 or its own launch. It then sets card state on Start.server, walks taps, and
 * reads the screen's text through Screens.text.
 */
package etc.obu.chargeinfo;

import static etc.obu.activity.Screens.run;
import static etc.obu.activity.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import etc.obu.activity.Screens;
import etc.obu.chargeone.ChargeOneTest;
import etc.obu.chargetwo.ChargeHost;
import etc.obu.host.Start;
import etc.obu.register.RegisterChooseDeviceActiviy;

@RunWith(RobolectricTestRunner.class)
public class EtcBillsTest {
    /** After a top-up: the server's top-up history and its content detail, the local transaction list and a row's detail. */
    @Test
    public void theTopUpHistoryAndTheLocalListShowTheCredit() throws Exception {
        String card = "00000000000000000601";
        Start host = ChargeHost.home(card);
        run(host, Screens.SETTINGS);
        run(host, "tap home_show_transaction_toggle", "tap btn_bottom_right", "wait 2");
        // prepaid is in cents: 30 appears as +0.30 in the history and as ￥0.30 in the detail.
        Start.server.card(card).prepaid = 30;
        // Credit with the left button, wait for the write, finish, then open market, ETC and its
        // popup entry for the history list.
        run(host, "tap btn_home_charge", "wait 3", "tap btn_bottom_left", "wait 15", "tap btn_bottom_right", "wait 1",
                "tap btn_market_etc", "tap btn_market_etc_popup", "wait 3");
        // The card id is masked to its first four and last four digits around five stars: ...0601
        // shows as 0000*****0601.
        assertTrue(text(host).contains("空中充值\n+0.30\n0000*****0601"));
        run(host, "select etc_content_listview 0");
        assertEquals(EtcContentDetailActivity.class, host.top().getClass());
        assertTrue(text(host).contains("充值成功"));
        assertTrue(text(host).contains("充值金额 ：\n￥0.30\n卡片余额 ：\n￥0.30"));
        // Back to the list, then spinner entry 3 switches to the local transactions, whose rows
        // include the confirm step.
        run(host, "back", "select etc_header_spinner 3", "wait 3");
        assertTrue(text(host).contains("confirm"));
        run(host, "select etc_content_listview 0");
        assertEquals(PageTransactionDetail.class, host.top().getClass());
        assertTrue(text(host).contains("] confirm"));
    }

    /** The charge history (GTK cards only), from a server reached through Settings' custom host. */
    @Test
    public void theChargeHistoryOfAGtkCardComesFromTheServer() throws Exception {
        Start host = new Start();
        host.launch();
        // The card id is set before the first wait so the OBU reports it when the card is read.
        host.obu.card.cardId = "24010000000000000602";
        host.waitSeconds(3);
        // When the device chooser is on top, its home icon is tapped first so Settings can be
        // opened from the home page.
        if (host.top() instanceof RegisterChooseDeviceActiviy) host.exec("tap market_home_icon");
        run(host, Screens.SETTINGS);
        // Network choice 0 with the host recharge.example is saved; registration is then redone
        // under that host before the history is queried.
        run(host, "tap home_alipay_mode_toggle", "tap radioAlipayNetwork0", "type home_network_edit recharge.example",
                "tap btn_bottom_right", "start " + RegisterChooseDeviceActiviy.class.getName(), "tap obu_bluetooth21",
                "tap btn_bottom_right", "wait 8", "tap btn_bottom_right", "wait 1");
        // A charge of 50 cents appears as -0.50 in the history list of spinner entry 1.
        Start.server.addCharge("36010000000000000602", 50, "南昌北", "九江");
        run(host, "tap btn_market_etc", "tap btn_market_etc_popup", "wait 3", "select etc_header_spinner 1", "wait 3");
        assertTrue(text(host).contains("消费记录\n-0.50\n0000*****0602"));
    }

    /** Beta01's bills page (EtcManageBeta01): its loading row tapped and the page switched while the query is out, then the top-up rows. */
    @Test
    public void theBeta01BillsShowTheTopUpRows() throws Exception {
        Start host = ChargeOneTest.beta01("00000000000000000604", true);
        run(host, "web", "back", "wait 1");
        synchronized (Start.server) { // the replacement answers no request while its lock is held
            // While the lock is held, the page starts, its loading row is tapped and the spinner
            // moves to entry 1, all with the first query unanswered.
            run(host, "start " + EtcManageBeta01.class.getName(), "wait 1", "select etc_content_listview 0",
                    "select etc_header_spinner 1", "wait 1");
        }
        // Once the lock is released the held query is answered, yet the entry-1 list must not show
        // the top-up.
        run(host, "wait 3");
        assertFalse(text(host).contains("+0.01"));
        // Back on entry 0, the top-up row +0.01 appears with the masked card id.
        run(host, "select etc_header_spinner 0", "wait 3");
        assertTrue(text(host).contains("+0.01\n0000*****0604"));
    }

    /** My OBU: connect and read; ObuManageActivity shows the OBU and the card. */
    @Test
    public void myObuShowsTheObuAndTheCard() throws Exception {
        Start host = ChargeHost.home("00000000000000000603");
        // A balance of 1234 cents is expected on screen as 12.34.
        host.obu.card.balance = 1234;
        run(host, "tap btn_market_etc", "tap btn_market_etc_obu", "wait 8");
        assertEquals(ObuManageActivity.class, host.top().getClass());
        String s = text(host);
        for (String shown : new String[] {"SI-OBU-V1.0.00", "内置蓝牙 2.1", "储值卡", "0000*****0603", "12.34", "赣A12345"})
            assertTrue(shown, s.contains(shown));
    }
}
