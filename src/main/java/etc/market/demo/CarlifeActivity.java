/*
 * Car life menu that replaces the base layout with its own six-button grid. Every button opens the
 * same InConstructionActivity placeholder, so the screen only routes taps. Because the layout is
 * swapped after the base onCreate, setTopBarTitle must run after setContentView; it then finds the
 * title and the home/back icons in the new layout.
 */
package etc.market.demo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import etc.obu.activity.GoetcApp;
import etc.obu.goetc.R;

//车生活界面
public class CarlifeActivity extends MarketDemoActivity implements View.OnClickListener{

    private Button btn_carlife_insure_compare;
    private Button btn_carlife_insure_claim;
    private Button btn_carlife_beauty;
    private Button btn_carlife_maintain;
    private Button btn_carlife_drive;
    private Button btn_carlife_service;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GoetcApp.getInstance().addActivity(this);

        setContentView(R.layout.carlife);
        // Must come after setContentView, since the title view and bar icons are looked up in
        // whatever layout is current.
        setTopBarTitle("车生活");

        btn_carlife_insure_compare = (Button) findViewById(R.id.btn_carlife_insure_compare);
        btn_carlife_insure_claim = (Button) findViewById(R.id.btn_carlife_insure_claim);
        btn_carlife_beauty = (Button) findViewById(R.id.btn_carlife_beauty);
        btn_carlife_maintain = (Button) findViewById(R.id.btn_carlife_maintain);
        btn_carlife_drive = (Button) findViewById(R.id.btn_carlife_drive);
        btn_carlife_service = (Button) findViewById(R.id.btn_carlife_service);
        btn_carlife_insure_compare.setOnClickListener(this);
        btn_carlife_insure_claim.setOnClickListener(this);
        btn_carlife_beauty.setOnClickListener(this);
        btn_carlife_maintain.setOnClickListener(this);
        btn_carlife_drive.setOnClickListener(this);
        btn_carlife_service.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // All six ids share one branch and each starts a fresh placeholder activity; a click from
        // any other view matches no case and does nothing.
        switch (view.getId()) {
            case R.id.btn_carlife_insure_compare:
            case R.id.btn_carlife_insure_claim:
            case R.id.btn_carlife_beauty:
            case R.id.btn_carlife_maintain:
            case R.id.btn_carlife_drive:
            case R.id.btn_carlife_service:
            {
                Intent intent = new Intent(this, InConstructionActivity.class);
                startActivity(intent);
                break;
            }
        }
    }
}
