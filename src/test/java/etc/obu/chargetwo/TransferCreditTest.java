/*
 * These tests drive the charge flow end to end on a Start host by scripting screen commands. They
 * then check the activity on top, the screen text and the state of the shared back-end server.
 * Each test uses its own card number because Start.server is static and keeps orders and top-up
 * history across tests. The newest order is always read from the end of the server's order list.
 */
package etc.obu.chargetwo;

import static etc.obu.activity.Screens.run;
import static etc.obu.activity.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import etc.obu.activity.HomePageActivity;
import etc.obu.chargeone.ChooseValueActivity;
import etc.obu.host.Start;
import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class TransferCreditTest {
    /** Charge (card status 00), transfer, the pay page paid (by the test), credit: balance raised, history row. */
    @Test
    public void aPaidTransferIsCreditedToTheCard() throws Exception {
        // The card number sets which enquiry reply this test gets; the header comment gives its
        // card status as 00.
        String card = "00000000000000000201";
        Start host = ChargeHost.home(card);
        run(host, "tap btn_home_charge", "wait 3", "tap btn_bottom_right", "type edt_charge_other 0.10",
                "tap btn_bottom_right", "wait 3", "web");
        assertEquals(AlipayWebViewBeta02.class, host.top().getClass());
        // The test has just made this order, so it is the last one in the shared list.
        BackendServer.Order order = Start.server.orders().get(Start.server.orders().size() - 1);
        assertEquals(card, order.cardNo);
        // Setting paid on the server's order acts as the payment; the next page load sees it.
        order.paid = true;
        run(host, "web", "wait 1");
        assertEquals(ProgressTransferSuccessActivity.class, host.top().getClass());
        assertTrue(text(host).contains("转账成功，等待圈存"));
        // Tapping the bottom-right button starts the credit, and the 15 seconds give it time to
        // finish.
        run(host, "tap btn_bottom_right", "wait 15");
        assertEquals(ProgressCreditSuccessActiviy.class, host.top().getClass());
        // The balance is in cents, so ￥0.10 typed on the value screen becomes 10.
        assertEquals(10, host.obu.card.balance);
        assertTrue(text(host).contains("￥0.10"));
        // The history keeps the amount as a string in cents.
        assertEquals("10", Start.server.topupHistory(card).get(0).get("deposit_amount"));
    }

    /** The pay page stopped (home key) and restarted: still live, and a payment then goes through. */
    @Test
    public void thePayPageOutlivesAStop() throws Exception {
        Start host = ChargeHost.home("00000000000000000205");
        run(host, "tap btn_home_charge", "wait 3", "tap btn_bottom_right", "type edt_charge_other 0.10",
                "tap btn_bottom_right", "wait 3");
        // Pausing, stopping, restarting and resuming the top controller plays leaving with the
        // home key and coming back.
        host.stack.get(host.stack.size() - 1).pause().stop().restart().resume();
        // If the WebView had been destroyed, the next page load could not go through.
        assertFalse(shadowOf(host.webView()).wasDestroyCalled());
        run(host, "web");
        Start.server.orders().get(Start.server.orders().size() - 1).paid = true;
        run(host, "web", "wait 1");
        assertEquals(ProgressTransferSuccessActivity.class, host.top().getClass());
    }

    /** ChooseValue's own cap: Beta02 refuses more than ￥0.10, whatever the server's max_ord_amt. */
    @Test
    public void theTransferValueIsCappedAtTenCents() throws Exception {
        Start host = ChargeHost.home("00000000000000000202");
        // The charge_100 preset is above the cap, so the screen refuses it with a toast.
        run(host, "tap btn_home_charge", "wait 3", "tap btn_bottom_right", "tap charge_100", "tap btn_bottom_right");
        assertEquals("输入超过额度", ShadowToast.getTextOfLatestToast());
        // 0.11 is one cent over the ￥0.10 cap, so the screen stays on ChooseValueActivity.
        run(host, "type edt_charge_other 0.11", "tap btn_bottom_right");
        assertEquals(ChooseValueActivity.class, host.top().getClass());
        assertEquals("输入超过额度", ShadowToast.getTextOfLatestToast());
        assertTrue(text(host).contains("￥0.10"));
    }

    /** The billing stand-in never pays: after 120 s the pay page says the transfer timed out, and the order stays open. */
    @Test
    public void anUnpaidTransferTimesOut() throws Exception {
        Start host = ChargeHost.home("00000000000000000203");
        run(host, "tap btn_home_charge", "wait 3", "tap btn_bottom_right", "type edt_charge_other 0.10",
                "tap btn_bottom_right", "wait 3", "web", "wait 110");
        // After 3 + 110 seconds the timeout text is still empty.
        assertEquals("", text(host, "alipay_txt"));
        // The extra 12 seconds take the total wait past 120 seconds.
        run(host, "wait 12");
        assertEquals(AlipayWebViewBeta02.class, host.top().getClass());
        assertEquals("转账操作超时，用时120秒。", text(host, "alipay_txt"));
        // The server still holds the timed-out order as OPEN; nothing cancelled it.
        assertEquals("OPEN", Start.server.orders().get(Start.server.orders().size() - 1).state());
    }

    /** biz_status 20: "转账" re-opens the stored pay page without a new order; "取消" cancels the order. */
    @Test
    public void aPendingTransferIsRedoneOrCancelled() throws Exception {
        Start host = ChargeHost.home("00000000000000000204");
        // Going back from the pay page leaves the 0.05 order unpaid, so the second enquiry finds
        // it still open.
        run(host, "tap btn_home_charge", "wait 3", "tap btn_bottom_right", "type edt_charge_other 0.05",
                "tap btn_bottom_right", "wait 3", "back", "wait 1", "tap btn_home_charge", "wait 3");
        // The count taken here lets the test show that redoing the transfer adds no order.
        int orders = Start.server.orders().size();
        BackendServer.Order order = Start.server.orders().get(orders - 1);
        assertEquals(EnterTransferActivity.class, host.top().getClass());
        assertTrue(text(host).contains("有未完成的订单"));
        run(host, "tap btn_bottom_right", "wait 1");
        // The transfer reloads the order's stored pay gateway URL and does not ask for a new one.
        assertEquals(order.payGateway, shadowOf(host.webView()).getLastLoadedUrl());
        assertEquals(orders, Start.server.orders().size());
        // Here the bottom-left button is the cancel, which returns to the home page.
        run(host, "back", "wait 1", "tap btn_home_charge", "wait 3", "tap btn_bottom_left", "wait 3");
        assertEquals(HomePageActivity.class, host.top().getClass());
        assertEquals("CANCELLED", order.state());
    }
}
