package etc.obu.test;

import static etc.obu.activity.Screens.run;
import static etc.obu.activity.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import etc.obu.activity.Screens;
import etc.obu.chargetwo.ChargeHost;
import etc.obu.chargetwo.ProgressCreditSuccessActiviy;
import etc.obu.host.Start;
import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class TestModesTest {
    /** Settings' test recharge: each loop is an enquiry and a credit of the prepaid amount; then the summary. */
    @Test
    public void theRechargeTestLoopCreditsEachLoopAndShowsTheSummary() throws Exception {
        String card = "00000000000000000701";
        Start host = ChargeHost.home(card);
        host.obu.card.balance = 100;
        BackendServer.Card c = Start.server.card(card);
        c.prepaid = 10;
        run(host, Screens.SETTINGS);
        run(host, "tap home_test_recharge_toggle", "type home_test_loop_edit 2", "type home_test_delay_edit 1000", "tap btn_bottom_right");
        for (int i = 0; i < 600 && Start.server.topupHistory(card).isEmpty(); i++) host.waitSeconds(0.05);
        c.prepaid = 10; // a second amount on account for the second loop
        for (int i = 0; i < 60 && !(host.top() instanceof TestResultActivity); i++) host.waitSeconds(1);
        assertEquals(TestResultActivity.class, host.top().getClass());
        String s = text(host);
        for (String shown : new String[] {"总计: 2 次", "成功: 2 次", "初始: ￥1.00", "余额: ￥1.20", "充值: ￥0.20"})
            assertTrue(shown, s.contains(shown));
        assertEquals(120, host.obu.card.balance);
    }

    /** TestProtocolActivity, started as `am start` would: connect, read, offline credit of the test card. */
    @Test
    public void theTestProtocolPageLoadsTheTestCardOffline() throws Exception {
        Start host = ChargeHost.home("00000000000000000702");
        run(host, "start " + TestProtocolActivity.class.getName(), "wait 8");
        assertEquals(ProgressCreditSuccessActiviy.class, host.top().getClass());
        assertTrue(text(host).contains("圈存写卡成功"));
        assertEquals(1, host.obu.card.loads);
    }
}
