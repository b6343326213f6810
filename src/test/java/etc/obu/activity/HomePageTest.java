package etc.obu.activity;

import static etc.obu.activity.Screens.run;
import static etc.obu.activity.Screens.text;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import etc.market.demo.EtcActivity;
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
}
