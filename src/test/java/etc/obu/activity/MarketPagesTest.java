/*
 * Drives the Start host with text commands through Screens.run and checks which activity is on top
 * after each step. From the market icon on the home page, each of four market pages is opened and
 * its title is compared. The test then checks that back returns to the very activity it left and
 * that the page's home icon leads to a HomePageActivity. After that it checks that the ETC
 * month-bill and car-life drive entries open InConstructionActivity, with back returning to their
 * parent page, and that the help page's home icon reaches home.
 */
package etc.obu.activity;

import static etc.obu.activity.Screens.run;
import static etc.obu.activity.Screens.text;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import etc.market.demo.CarlifeActivity;
import etc.market.demo.EtcActivity;
import etc.market.demo.HelpActivity;
import etc.market.demo.InConstructionActivity;
import etc.obu.host.Start;

@RunWith(RobolectricTestRunner.class)
public class MarketPagesTest {
    /** Job 21: each market page opens from home; back returns, home goes to a new home page. */
    @Test
    public void marketPagesOpenAndTheirIconsLeave() throws Exception {
        Start host = Screens.launch();
        run(host, "wait 3", "tap market_home_icon");
        String[][] pages = {{"btn_market_roadinfo", "实时路况"}, {"btn_market_breakrules", "违章查询"},
                {"btn_market_fee", "高速费率"}, {"btn_market_findcarport", "找车位"}};
        for (String[] page : pages) {
            // Activity does not override equals, so this comparison later checks identity: back
            // must bring back this same instance, not a new one.
            Object home = host.top();
            run(host, "tap " + page[0]);
            assertEquals(page[1], text(host, "market_title"));
            run(host, "tap market_back_icon");
            assertEquals(home, host.top());
            // The page is reopened before its home icon is tapped, and the next pass reads its
            // home reference from the new HomePageActivity left on top here.
            run(host, "tap " + page[0], "tap market_home_icon");
            assertEquals(HomePageActivity.class, host.top().getClass());
        }
        run(host, "tap btn_market_etc", "tap btn_market_etc_monthbill");
        assertEquals(InConstructionActivity.class, host.top().getClass());
        run(host, "tap market_back_icon");
        assertEquals(EtcActivity.class, host.top().getClass());
        run(host, "tap market_home_icon", "tap btn_market_carlife", "tap btn_carlife_drive");
        assertEquals(InConstructionActivity.class, host.top().getClass());
        run(host, "tap market_back_icon");
        assertEquals(CarlifeActivity.class, host.top().getClass());
        // HelpActivity is started directly by class name rather than through a tap.
        run(host, "start etc.market.demo.HelpActivity");
        assertEquals(HelpActivity.class, host.top().getClass());
        run(host, "tap market_home_icon");
        assertEquals(HomePageActivity.class, host.top().getClass());
    }
}
