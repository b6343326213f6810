/*
 * Registers a typed card, plate and id number without reading an OBU. The manual page passes them
 * to the certify page, which shows the check result first and the bind message after a two-second
 * wait. The server's card record then holds type MANUAL and the typed id number, and the home page
 * shows the masked card.
 */
package etc.obu.register;

import static etc.obu.activity.Screens.run;
import static etc.obu.activity.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import etc.obu.activity.HomePageActivity;
import etc.obu.activity.Screens;
import etc.obu.host.Start;
import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class RegisterManuallyTest {
    /** Job 5: manual card, plate and id number, then the certify page registers them. */
    @Test
    public void typedCardDetailsAreCertifiedAndRegistered() throws Exception {
        Start host = Screens.launch();
        run(host, "wait 3", "tap card_manual_register", "tap btn_bottom_right",
                "type register_card_no_edit 00000000000000000031", "type register_plate_no_edit 赣A12345",
                "type register_cert_no_edit 360101199001011234", "tap btn_bottom_right");
        assertEquals(RegisterCertifyActiviy.class, host.top().getClass());
        // The check result is already shown before the wait; the bind message only appears after
        // it.
        assertEquals("验证成功", text(host, "register_result_txt"));
        run(host, "wait 2");
        assertEquals("恭喜您：绑定成功，欢迎使用金易行！", text(host, "register_tip_txt"));
        BackendServer.Card card = Start.server.findCard("00000000000000000031");
        assertTrue(card.registered);
        assertEquals("MANUAL", card.regType);
        assertEquals("360101199001011234", card.certNo);
        run(host, "tap btn_bottom_right");
        assertEquals(HomePageActivity.class, host.top().getClass());
        // 0000*****0031 is card 00000000000000000031 with its middle twelve digits replaced by
        // five stars.
        assertEquals("卡号：0000*****0031", text(host, "home_card_id"));
    }
}
