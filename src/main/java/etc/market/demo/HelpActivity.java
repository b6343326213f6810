/*
 * Help screen that puts the help picture into the base layout's background view and titles the top
 * bar.
 */
package etc.market.demo;

import android.os.Bundle;

import etc.obu.goetc.R;

// 帮助界面
public class HelpActivity extends MarketDemoActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setBackground(R.drawable.help_page);
        setTopBarTitle("帮助");
    }
}
