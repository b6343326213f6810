/*
 * ETC manager menu built on the market_etc layout with six buttons handled by one click listener.
 * The OBU button goes into the device registration flow, and the popup button opens the ETC
 * management screen. The remaining four open the shared under-construction placeholder. The top
 * bar is titled after the layout is set, so the home/back icons come from this layout.
 */
package etc.market.demo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import etc.obu.activity.GoetcApp;
import etc.obu.chargeinfo.EtcManageActivity;
import etc.obu.chargeone.ConnectDeviceActivity;
import etc.obu.goetc.R;
import etc.obu.register.RegisterConnectDeviceActiviy;

//ETC管家界面
public class EtcActivity extends MarketDemoActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GoetcApp.getInstance().addActivity(this);

        setContentView(R.layout.market_etc);
        setTopBarTitle("ETC管家");

        Button btn_market_etc_obu = (Button) findViewById(R.id.btn_market_etc_obu);
        btn_market_etc_obu.setOnClickListener(this);

        Button btn_market_etc_popup = (Button) findViewById(R.id.btn_market_etc_popup);
        btn_market_etc_popup.setOnClickListener(this);

        Button btn_market_etc_service = (Button) findViewById(R.id.btn_market_etc_service);
        btn_market_etc_service.setOnClickListener(this);

        Button btn_market_etc_monthbill = (Button) findViewById(R.id.btn_market_etc_monthbill);
        btn_market_etc_monthbill.setOnClickListener(this);

        Button btn_market_etc_billpost = (Button) findViewById(R.id.btn_market_etc_billpost);
        btn_market_etc_billpost.setOnClickListener(this);

        Button btn_market_etc_passport = (Button) findViewById(R.id.btn_market_etc_passport);
        btn_market_etc_passport.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_market_etc_obu: {
                // Sets the same "my_obu" context name on both device-connection classes before the
                // activity starts, so the value is in place when the new screen is created.
                ConnectDeviceActivity.setCurrentContextName("my_obu");
                RegisterConnectDeviceActiviy.setCurrentContextName("my_obu");

                Intent intent = new Intent(this, RegisterConnectDeviceActiviy.class);
                startActivity(intent);

                break;
            }

            // Opens the ETC management screen directly, leaving this menu on the back stack.
            case R.id.btn_market_etc_popup: {
                Intent intent = new Intent(this, EtcManageActivity.class);
                startActivity(intent);

                break;
            }

            // These four buttons have no screen yet and fall through to the shared placeholder.
            case R.id.btn_market_etc_monthbill:
            case R.id.btn_market_etc_passport:
            case R.id.btn_market_etc_billpost:
            case R.id.btn_market_etc_service: {
                Intent intent = new Intent(this, InConstructionActivity.class);
                startActivity(intent);
                break;
            }

        }
    }
}
