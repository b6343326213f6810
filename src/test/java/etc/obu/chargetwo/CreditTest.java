/*
 * Tests the credit step of the second charge flow through ChargeHost.home and Start.server's card
 * records. The first test routes a charge by card state: blocked, prepaid, or a paid order for an
 * entered amount. The others follow a 30-cent deposit: a normal write whose MAC2 is checked on
 * TransactionData, a write that fails once the card is removed, and a confirm that fails when the
 * inner host is unreachable and is re-sent on the next charge. Each test uses its own card id so
 * server records don't mix.
 */
package etc.obu.chargetwo;

import static etc.obu.activity.Screens.run;
import static etc.obu.activity.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import etc.obu.activity.ConfigureActivity;
import etc.obu.activity.GoetcApp;
import etc.obu.activity.HomePageActivity;
import etc.obu.host.Start;
import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class CreditTest {
    /** Card status 99 gives the "restricted" toast, 02 (a paid transfer) the credit page with credit only, 01 (prepaid) credit or transfer. */
    @Test
    public void theCardStatusRoutesTheCharge() throws Exception {
        String card = "00000000000000000301";
        Start host = ChargeHost.home(card);
        BackendServer.Card c = Start.server.card(card);
        // A blocked card yields status 99: the charge stays on the home page and shows the
        // restricted toast.
        c.blocked = true;
        run(host, "tap btn_home_charge", "wait 3");
        assertEquals(HomePageActivity.class, host.top().getClass());
        assertEquals("卡操作受限  状态码99", ShadowToast.getTextOfLatestToast());
        c.blocked = false;
        // A prepaid 20 routes to EnterCreditActiviy offering both transfer and credit, with the
        // right button enabled.
        c.prepaid = 20;
        run(host, "tap btn_home_charge", "wait 3");
        assertEquals(EnterCreditActiviy.class, host.top().getClass());
        assertTrue(text(host).contains("可转账或圈存"));
        assertTrue(host.view("btn_bottom_right").isEnabled());
        run(host, "back", "wait 1");
        c.prepaid = 0;
        // With nothing prepaid, the charge becomes a transfer: amount 0.10 in the other-amount
        // field, submitted, creates an order.
        run(host, "tap btn_home_charge", "wait 3", "tap btn_bottom_right", "type edt_charge_other 0.10", "tap btn_bottom_right", "wait 3");
        // Once the newest order is marked paid, the next charge shows the credit page waiting to
        // credit, with its right button disabled.
        Start.server.orders().get(Start.server.orders().size() - 1).paid = true;
        run(host, "back", "wait 1", "tap btn_home_charge", "wait 3");
        assertEquals(EnterCreditActiviy.class, host.top().getClass());
        assertTrue(text(host).contains("转账成功，等待圈存"));
        assertFalse(host.view("btn_bottom_right").isEnabled());
    }

    /** The card is written with the date, time and MAC2 of the deposit's apdu, and the top-up is confirmed. */
    @Test
    public void aPrepaidAmountIsCreditedWithTheDepositsMac2() throws Exception {
        String card = "00000000000000000302";
        Start host = ChargeHost.home(card);
        Start.server.card(card).prepaid = 30;
        // The left button starts the credit, and 15 seconds cover the deposit, the card write and
        // the confirm.
        run(host, "tap btn_home_charge", "wait 3", "tap btn_bottom_left", "wait 15");
        assertEquals(ProgressCreditSuccessActiviy.class, host.top().getClass());
        TransactionData trdata = GoetcApp.getInstance().gTransactionData();
        assertEquals("MAC2", trdata.apdu_type);
        // apdu must equal the date, time and MAC2 value the deposit returned, so the card was
        // written with exactly that value.
        assertEquals(trdata.apdu, trdata.datetime_mac_2);
        assertEquals(30, host.obu.card.balance);
        assertEquals(0, host.obu.card.macErrors);
        // The server's history row carries the card TAC from this write, showing the confirm
        // reached it.
        assertEquals(trdata.card_tac, Start.server.topupHistory(card).get(0).get("card_tac"));
        assertTrue(text(host).contains("￥0.30"));
    }

    /** A write that fails (the card is pulled after the deposit) is confirmed as FAIL: the amount stays on account. */
    @Test
    public void aFailedWriteIsConfirmedAsFail() throws Exception {
        String card = "00000000000000000303";
        Start host = ChargeHost.home(card);
        BackendServer.Card c = Start.server.card(card);
        c.prepaid = 30;
        run(host, "tap btn_home_charge", "wait 3", "tap btn_bottom_left");
        TransactionData trdata = GoetcApp.getInstance().gTransactionData();
        while (trdata.datetime_mac_2 == null || trdata.datetime_mac_2.isEmpty()) host.waitSeconds(0.05);
        // The loop above polls in 50 ms steps until the deposit's MAC2 arrives, so removing the
        // card here makes only the write fail.
        host.obu.card = null;
        host.waitSeconds(15);
        assertEquals(ProgressCreditActivity.class, host.top().getClass());
        assertTrue(text(host).contains("圈存写卡失败"));
        // The confirm was still sent, as FAIL: prepaid stays 30, one failure is counted, and no
        // history row is added.
        assertTrue(trdata.result_credit_confirm);
        assertEquals(30, c.prepaid);
        assertEquals(1, c.topupFails);
        assertTrue(Start.server.topupHistory(card).isEmpty());
    }

    /** A credit whose confirm got no answer (the server unreachable after the deposit): the next charge re-sends the stored confirm. */
    @Test
    public void anUnconfirmedCreditIsConfirmedOnTheNextCharge() throws Exception {
        String card = "00000000000000000304";
        Start host = ChargeHost.home(card);
        Start.server.card(card).prepaid = 30;
        run(host, "tap btn_home_charge", "wait 3", "tap btn_bottom_left");
        TransactionData trdata = GoetcApp.getInstance().gTransactionData();
        while (trdata.datetime_mac_2 == null || trdata.datetime_mac_2.isEmpty()) host.waitSeconds(0.05);
        // The host is swapped only after the MAC2 arrives, so the deposit goes through and only
        // the confirm is cut off.
        ReflectionHelpers.setStaticField(ConfigureActivity.class, "mInnerUrl", "127.0.0.5:9"); // nothing answers there
        host.waitSeconds(6);
        assertTrue(text(host).contains("圈存确认失败"));
        // The card write itself succeeded, so the balance is 30 cents.
        assertEquals(30, host.obu.card.balance);
        // Restoring the host before the next charge lets the stored confirm be re-sent.
        ReflectionHelpers.setStaticField(ConfigureActivity.class, "mInnerUrl", "recharge.example");
        run(host, "tap btn_bottom_left", "wait 2", "tap btn_home_charge", "wait 3");
        assertEquals(EnterCreditActiviy.class, host.top().getClass());
        assertTrue(text(host).contains("请点击“确认”完成该笔交易"));
        assertTrue(text(host).contains("有未完成的圈存"));
        // The re-sent confirm reaches the server's history with deposit_amount 30.
        assertEquals("30", Start.server.topupHistory(card).get(0).get("deposit_amount"));
    }
}
