/*
 * Base for the demo market screens. onCreate registers the activity with GoetcApp, loads the
 * market_demo layout and titles the top bar. Subclasses either keep that layout and swap its
 * picture with setBackground, or load their own layout and call setTopBarTitle again.
 * setTopBarTitle also hooks the home icon, which clears back to HomePageActivity, and the back
 * icon, which finishes this screen.
 */
package etc.market.demo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import etc.obu.activity.GoetcApp;
import etc.obu.activity.HomePageActivity;
import etc.obu.activity.MessageActivity;
import etc.obu.goetc.R;

public class MarketDemoActivity extends MessageActivity {
    private static final String TAG = "MarketDemoActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // Everything in onCreate sits in one try, so a failure in any step is printed and the
            // remaining steps are skipped.
            super.onCreate(savedInstanceState);
            GoetcApp.getInstance().addActivity(this);

            setContentView(R.layout.market_demo);
            setTopBarTitle("金易行");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Ignores every message code; subclasses may override to react to messages.
     */
    @Override
    protected void processMessage(int msg) {

    }

    /**
     * Finishing after the start keeps this screen off the back stack, so back from the home page
     * does not return here.
     */
    protected void exitToHome() {
        Intent intent = new Intent(this, HomePageActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Needs the current layout to contain market_page_bg; unlike the title lookup, there is no
     * null check here.
     */
    protected void setBackground(int image) {
        ImageView market_page_bg = (ImageView) findViewById(R.id.market_page_bg);
        market_page_bg.setImageResource(image);
    }

    /**
     * A missing title view is skipped, but the icons are still wired, and any exception is dropped
     * silently.
     */
    protected void setTopBarTitle(String s) {
        try {
            TextView market_title = (TextView) findViewById(R.id.market_title);
            if (market_title != null) {
                market_title.setText(s);
            }

            setTopBarIcon();
        } catch (Exception ex) {
        }
    }

    /**
     * Each call sets a fresh listener on whichever icons the current layout has, replacing earlier
     * ones. A layout without an icon just leaves it unwired.
     */
    protected void setTopBarIcon() {
        //首页按钮
        Button market_home_icon = (Button) findViewById(R.id.market_home_icon);
        //返回按钮
        Button market_back_icon = (Button) findViewById(R.id.market_back_icon);

        if (market_home_icon != null) {
            market_home_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (view.getId()) {
                        //首页图标
                        case R.id.market_home_icon: {
                            exitToHome();
                            break;
                        }
                    }
                }
            });
        }

        if (market_back_icon != null) {
            market_back_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (view.getId()) {
                        //返回图标
                        case R.id.market_back_icon: {
                            finish();
                            break;
                        }
                    }
                }
            });
        }
    }
}
