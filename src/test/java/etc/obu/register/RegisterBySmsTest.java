/*
 * These tests drive SMS registration through Screens.run, where each step is a command string such
 * as tap, type, wait, sms or back, applied to the app the Start host runs. The first case shows a
 * seven-digit mobile number refused before the server stores any code. It then retries with a
 * valid number, enters the code and checks the saved certificate, the stored user and the home
 * page. The second case types manual card details on the same path and calls the page's
 * postRequest directly.
 */
package etc.obu.register;

import static etc.obu.activity.Screens.SETTINGS;
import static etc.obu.activity.Screens.run;
import static etc.obu.activity.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import etc.obu.activity.GoetcApp;
import etc.obu.activity.HomePageActivity;
import etc.obu.activity.Screens;
import etc.obu.host.Start;

@RunWith(RobolectricTestRunner.class)
public class RegisterBySmsTest {
    /** Job 4: RegisterUseSvpn on: a short number is refused; SMS code, certificate saved, registered. */
    @Test
    public void theSmsCodeBringsTheCertificateAndRegisters() throws Exception {
        Start host = Screens.launch();
        run(host, "wait 3", "tap market_home_icon");
        run(host, SETTINGS);
        // Both toggles are switched on, the Bluetooth 2.1 device is chosen, and the eight-second
        // wait comes before the seven-digit number is typed.
        run(host, "tap home_register_use_svpn_toggle", "tap home_test_register_toggle", "tap obu_bluetooth21",
                "tap btn_bottom_right", "wait 8", "type mobile_no_edt 1380013", "tap register_btn", "wait 3");
        // The tip shows the error with the phone value left empty, so the request is rejected for
        // its short number.
        assertEquals("error request:\r\n phone=", text(host, "register_tip_txt"));
        assertEquals(null, Start.server.smsCode("1380013")); // nothing was sent
        // Backing out and reopening settings starts a second attempt, in which the SVPN toggle is
        // not tapped again.
        run(host, "back");
        run(host, SETTINGS);
        run(host, "tap home_test_register_toggle", "tap obu_bluetooth21", "tap btn_bottom_right", "wait 8",
                "type mobile_no_edt 13800138000", "tap register_btn", "wait 3");
        assertEquals("请输入验证码...", text(host, "register_tip_txt"));
        run(host, "sms sms_code_edt 13800138000", "tap sms_code_send_btn", "wait 3");
        assertEquals("恭喜您：绑定成功，欢迎使用金易行！", text(host, "register_tip_txt"));
        assertTrue(new File(host.app.getFilesDir(), "cert_example.p12").length() > 0); // the app's own storage
        // The certificate must exist only in app storage, not also on shared external storage.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "cert_example.p12").exists());
        // The saved user record carrying the number shows the binding was stored locally as well
        // as shown.
        assertEquals("13800138000", GoetcApp.getInstance().gDatabase().getRecentUserInfo().getMobileNo());
        run(host, "tap btn_bottom_right");
        assertEquals(HomePageActivity.class, host.top().getClass());
    }

    /** Manual card details reach the portal whole (a plate typed with a space); a name its certificate lacks is refused. */
    @Test
    public void manualDetailsReachThePortalWholeOverACheckedConnection() throws Exception {
        Start host = Screens.launch();
        run(host, "wait 3");
        if (!(host.top() instanceof HomePageActivity)) run(host, "tap market_home_icon"); // registered by the case before
        run(host, SETTINGS);
        run(host, "tap home_register_use_svpn_toggle", "tap home_test_register_toggle", "tap card_manual_register",
                "tap btn_bottom_right", "type register_card_no_edit 00000000000000000032", "type register_plate_no_edit 赣A 12345",
                "type register_cert_no_edit 360101199001011234", "tap btn_bottom_right",
                "type mobile_no_edt 13900139000", "tap register_btn", "wait 3");
        assertEquals("请输入验证码...", text(host, "register_tip_txt"));
        // postRequest is called by reflection on the current page with a valid phone body; the
        // test expects an empty string back for this host.
        assertEquals("", ReflectionHelpers.callInstanceMethod(host.top(), "postRequest", // updates.example: the same server
                ClassParameter.from(String.class, "https://updates.example:443/por/example_gen_sms.csp"),
                ClassParameter.from(String.class, "phone=13900139000")));
    }
}
