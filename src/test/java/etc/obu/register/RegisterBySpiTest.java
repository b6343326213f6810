/*
 * Runs registration with default settings and a Bluetooth 2.1 device. The card held by host.obu is
 * read, shown masked with its plate and balance on the certify page, bound on the server and then
 * shown on the home page.
 */
package etc.obu.register;

import static etc.obu.activity.Screens.run;
import static etc.obu.activity.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import etc.obu.activity.ConfigureActivity;
import etc.obu.activity.GoetcApp;
import etc.obu.activity.HomePageActivity;
import etc.obu.activity.Screens;
import etc.obu.host.Start;
import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class RegisterBySpiTest {
    /** Job 3: default settings, Bluetooth 2.1 OBU: certify page, register request, bound, home page. */
    @Test
    public void theCardReadThroughTheObuIsBoundAndShownOnTheHomePage() throws Exception {
        Start host = Screens.launch();
        // Balance is in hundredths: 12345 appears as ￥123.45 on the certify page and as 123.45 on
        // the home page.
        host.obu.card.balance = 12345;
        run(host, "wait 3", "tap obu_bluetooth21", "tap btn_bottom_right");
        assertEquals("蓝牙配对密码0000", text(host, "connect_bluetooth_txt"));
        run(host, "wait 8");
        assertEquals(RegisterCertifyActiviy.class, host.top().getClass());
        String certify = text(host);
        // Card 00000000000000000001 is shown as its first four and last four digits around five
        // stars; passing the page text as the message prints it all if the check fails.
        assertTrue(certify, certify.contains("0000*****0001\n") && certify.contains("赣A12345\n") && certify.contains("￥123.45\n"));
        assertEquals("恭喜您：绑定成功，欢迎使用金易行！", text(host, "register_tip_txt"));
        // The binding is checked in three places: the server's card record with type AUTOLOAD, the
        // app's registered and bond flags, and the saved user's verify flag.
        BackendServer.Card card = Start.server.findCard("00000000000000000001");
        assertTrue(card.registered);
        assertEquals("AUTOLOAD", card.regType);
        assertTrue(GoetcApp.getInstance().getRegistered());
        assertTrue(ConfigureActivity.getBondFlag());
        assertEquals(1, GoetcApp.getInstance().gDatabase().getRecentUserInfo().getVerifyOk());

        run(host, "tap btn_bottom_right", "wait 1");
        assertEquals(HomePageActivity.class, host.top().getClass());
        assertEquals("卡号：0000*****0001", text(host, "home_card_id"));
        assertEquals("123.45", text(host, "home_balance_digit"));
    }
}
