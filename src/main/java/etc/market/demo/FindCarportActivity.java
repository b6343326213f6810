/*
 * Parking space search screen that shows the under-construction picture on the base layout under
 * its own title.
 */
package etc.market.demo;

import android.os.Bundle;

import etc.obu.goetc.R;

//找车位界面
public class FindCarportActivity extends MarketDemoActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setBackground(R.drawable.page_in_construction);
        setTopBarTitle("找车位");
    }
}
