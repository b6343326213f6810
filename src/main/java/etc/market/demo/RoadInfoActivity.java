package etc.market.demo;

import android.os.Bundle;

import etc.obu.goetc.R;

//实时路况界面
public class RoadInfoActivity extends MarketDemoActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setBackground(R.drawable.page_in_construction);
        setTopBarTitle("实时路况");
    }
}
