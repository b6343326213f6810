package etc.obu.register;

import static etc.obu.activity.Screens.SETTINGS;
import static etc.obu.activity.Screens.run;
import static etc.obu.activity.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        run(host, "tap home_register_use_svpn_toggle", "tap home_test_register_toggle", "tap obu_bluetooth21",
                "tap btn_bottom_right", "wait 8", "type mobile_no_edt 1380013", "tap register_btn", "wait 3");
        assertEquals("error request:\r\n phone=", text(host, "register_tip_txt"));
        assertEquals(null, Start.server.smsCode("1380013")); // nothing was sent
        run(host, "back");
        run(host, SETTINGS);
        run(host, "tap home_test_register_toggle", "tap obu_bluetooth21", "tap btn_bottom_right", "wait 8",
                "type mobile_no_edt 13800138000", "tap register_btn", "wait 3");
        assertEquals("请输入验证码...", text(host, "register_tip_txt"));
        run(host, "sms sms_code_edt 13800138000", "tap sms_code_send_btn", "wait 3");
        assertEquals("恭喜您：绑定成功，欢迎使用金易行！", text(host, "register_tip_txt"));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "cert_example.p12").length() > 0);
        assertEquals("13800138000", GoetcApp.getInstance().gDatabase().getRecentUserInfo().getMobileNo());
        run(host, "tap btn_bottom_right");
        assertEquals(HomePageActivity.class, host.top().getClass());
    }
}
