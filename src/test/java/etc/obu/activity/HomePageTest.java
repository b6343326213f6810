package etc.obu.activity;

import static etc.obu.activity.Screens.run;
import static etc.obu.activity.Screens.text;
import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import etc.market.demo.EtcActivity;
import etc.obu.chargetwo.ChargeHost;
import etc.obu.chargetwo.EnterTransferActivity;
import etc.obu.host.Start;

@RunWith(RobolectricTestRunner.class)
public class HomePageTest {
    /** Job 6: the registered card (masked) and balance; a market button; the 4th tap opens Settings. */
    @Test
    public void showsTheCardAndOpensSettingsOnTheFourthTap() throws Exception {
        Start host = Screens.launch();
        host.obu.card.balance = 2050;
        Screens.registerBt21(host);
        assertEquals(HomePageActivity.class, host.top().getClass());
        assertEquals("卡号：0000*****0001", text(host, "home_card_id"));
        assertEquals("20.50", text(host, "home_balance_digit"));
        run(host, "tap btn_market_etc");
        assertEquals(EtcActivity.class, host.top().getClass());
        run(host, "tap market_back_icon", "tap home_setting_icon", "tap home_setting_icon", "tap home_setting_icon");
        assertEquals(HomePageActivity.class, host.top().getClass());
        run(host, "tap home_setting_icon");
        assertEquals(ConfigureActivity.class, host.top().getClass());
    }

    /** Job 7 on HomePageActivity1: a second tap on charge right after the first is refused while the card enquiry runs. */
    @Test
    public void aQuickSecondChargeTapIsRefused() throws Exception {
        Start host = ChargeHost.home("00000000000000000061"); // registered anew: the first case's app state outlives it
        run(host, "start " + HomePageActivity1.class.getName());
        View charge = host.view("btn_home_charge");
        charge.performClick();
        charge.performClick();
        assertEquals("正在查询卡信息", ShadowToast.getTextOfLatestToast());
        run(host, "wait 3");
        assertEquals(EnterTransferActivity.class, host.top().getClass());
    }
}
