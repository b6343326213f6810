/*
 * Screen where the user picks the device to register with. A radio choice is turned into a numeric
 * device type and an ExDeviceName, and the registration type is stored in the user information as
 * AUTOLOAD or MANUAL. The next-step button passes the choice on and opens either the
 * connect-device screen or the manual registration screen. onCreate stores AUTOLOAD and disables
 * the next button before the radio group is set up, and only a radio change enables the button and
 * records a device.
 */
package etc.obu.register;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import etc.obu.activity.BaseActivity;
import etc.obu.activity.ConfigureActivity;
import etc.obu.activity.GoetcApp;
import etc.obu.activity.SessionActivity;
import etc.obu.goetc.R;
import etc.obu.service.ExDeviceType;
import etc.obu.util.ViewUtil;

/**
 * Lets the user choose the device type used for registration.
 */
public class RegisterChooseDeviceActiviy extends SessionActivity {

    private RadioGroup radiogroup_device_type;
    private RadioButton obu_bluetooth21_plug;
    private RadioButton obu_bluetooth21;
    private RadioButton obu_bluetooth40_plug;
    private RadioButton obu_bluetooth40;
    private RadioButton reader_bluetooth21;
    private RadioButton reader_bluetooth40;
    private RadioButton card_manual_register;

    private TextView obu_bluetooth_support_txt;

    // currently selected device type
    private int mDeviceType = 0;
    /**
     * Default device, used until updateDeviceType runs; it matches the fallback name that
     * updateDeviceType uses for an unknown id.
     */
    private ExDeviceType.ExDeviceName mDeviceName = ExDeviceType.ExDeviceName.DEVICE_OBU_BLUETOOTH21_INNER;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is only printed, so the screen may stay partly set up.
        try {
            super.onCreate(savedInstanceState);
            GoetcApp.getInstance().addActivity(this);

            setContentView(R.layout.register_choose_device);
            this.TAG = "RegisterChooseDevice";
            setForward(false);

            setLeftCancel();
            setRightOnClick();
            // The next button starts disabled; only the checked-change listener in initRadioGroup
            // enables it.
            ViewUtil.disableButtonRight(this, R.drawable.icon_next_step_disable);
            // Sets the default type so rightOnClick takes the auto-load branch unless the manual
            // card option is later checked.
            this.updateRegType("AUTOLOAD");
            setTopBarTitle("选择充值设备");
            setTopBarIcon();

            initRadioGroup();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both the home and the back icon lead to exitToHome. Each icon is wired only if the layout
     * contains it.
     */
    @Override
    protected void setTopBarIcon() {

        Button market_home_icon = (Button) this.findViewById(R.id.market_home_icon);
        Button market_back_icon = (Button) this.findViewById(R.id.market_back_icon);

        if (market_home_icon != null) {
            market_home_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (view.getId()) {
                        case R.id.market_home_icon:

                            exitToHome();

                            break;
                        default:
                            break;
                    }
                }
            });
        }

        if (market_back_icon != null) {
            market_back_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (view.getId()) {
                        case R.id.market_back_icon:

                            exitToHome();

                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    // press to next step
    @Override
    protected void rightOnClick() {
        super.rightOnClick();

        // Branches on the type stored by updateRegType. Both branches push the numeric type to
        // ConfigureActivity and store the name string, but only the auto-load path sets a context
        // name first.
        if (gUserInformation().isRegTypeAutoload()) {

            // pass device type to next
            ExDeviceType.DeviceType dev = ExDeviceType.IntToName(mDeviceType);
            ConfigureActivity.updateDeviceType(dev);
            gUserInformation().setExDeviceType(mDeviceName.toString());

            // Detect if is Auto load
            RegisterConnectDeviceActiviy.setCurrentContextName("register");
            BaseActivity.startTo(this, RegisterConnectDeviceActiviy.class);

        } else if (gUserInformation().isRegTypeManual()) {

            // pass device type to next
            ExDeviceType.DeviceType dev = ExDeviceType.IntToName(mDeviceType);
            ConfigureActivity.updateDeviceType(dev);
            gUserInformation().setExDeviceType(mDeviceName.toString());

            // Detect if is manual
            BaseActivity.startTo(this, RegisterManualActiviy.class);

        } else {
            // Neither type matched, so only the stored value is logged and no screen is opened.
            this.logErr("reg_type=" + gUserInformation().getRegType());
        }
    }

    private void initRadioGroup() {
        radiogroup_device_type = (RadioGroup) this.findViewById(R.id.radiogroup_device_type);
        obu_bluetooth21_plug = (RadioButton) this.findViewById(R.id.obu_bluetooth21_plug);
        obu_bluetooth21 = (RadioButton) this.findViewById(R.id.obu_bluetooth21);
        obu_bluetooth40_plug = (RadioButton) this.findViewById(R.id.obu_bluetooth40_plug);
        obu_bluetooth40 = (RadioButton) this.findViewById(R.id.obu_bluetooth40);
        reader_bluetooth21 = (RadioButton) this.findViewById(R.id.reader_bluetooth21);
        reader_bluetooth40 = (RadioButton) this.findViewById(R.id.reader_bluetooth40);
        card_manual_register = (RadioButton) this.findViewById(R.id.card_manual_register);

        obu_bluetooth_support_txt = (TextView) this.findViewById(R.id.obu_bluetooth_support_txt);

        // The three Bluetooth 4.0 options are hidden only when a phone object exists and reports
        // no BLE support. If gPhone() is null, the else branch enables them.
        if (GoetcApp.getInstance().gPhone() != null && !GoetcApp.getInstance().gPhone().supportBle()) {
            obu_bluetooth40_plug.setEnabled(false);
            obu_bluetooth40.setEnabled(false);
            reader_bluetooth40.setEnabled(false);

            obu_bluetooth40_plug.setVisibility(View.GONE);// 隐藏
            obu_bluetooth40.setVisibility(View.GONE);// 隐藏
            reader_bluetooth40.setVisibility(View.GONE);// 隐藏

            // The cast assumes the group's parent is a RelativeLayout. The margins are set in
            // pixels to fill the space left by the hidden options.
            RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) radiogroup_device_type.getLayoutParams();
            param.leftMargin = 15;
            param.rightMargin = 15;
            radiogroup_device_type.setLayoutParams(param);
            obu_bluetooth_support_txt.setText("（本手机不支持使用蓝牙4.0）");
        } else {
            obu_bluetooth40_plug.setEnabled(true);
            obu_bluetooth40.setEnabled(true);
            reader_bluetooth40.setEnabled(true);

            // 不需要显示这个提示
            obu_bluetooth_support_txt.setText("");
            obu_bluetooth_support_txt.setVisibility(View.GONE);
        }
        // Hides the hint after both branches, so the no-BLE text set above is not shown.
        obu_bluetooth_support_txt.setVisibility(View.GONE);

        // Any change of selection enables the next button and records the new device.
        radiogroup_device_type.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                ViewUtil.enableButtonRight(RegisterChooseDeviceActiviy.this, R.drawable.icon_next_step_enable);
                updateDeviceType(checkedId);
            }
        });
    }

    // set device type
    private void updateDeviceType(int checkedId) {
        // Maps the checked button to a number and a name. Bluetooth 2.1 choices give 0, Bluetooth
        // 4.0 choices give 3 and the manual card gives 4. For example, checking obu_bluetooth40
        // gives n = 3 and DEVICE_OBU_BLUETOOTH40_INNER. An unmatched id keeps 0 and the inner 2.1
        // name.
        int n = 0;
        ExDeviceType.ExDeviceName name = ExDeviceType.ExDeviceName.DEVICE_OBU_BLUETOOTH21_INNER;

        // Reset on every change, so moving away from the manual card restores AUTOLOAD. Only the
        // manual branch overrides it.
        this.updateRegType("AUTOLOAD");
        if (checkedId == obu_bluetooth21_plug.getId()) {
            n = 0;
            name = ExDeviceType.ExDeviceName.DEVICE_OBU_BLUETOOTH21_PLUG;
        } else if (checkedId == obu_bluetooth21.getId()) {
            n = 0;
            name = ExDeviceType.ExDeviceName.DEVICE_OBU_BLUETOOTH21_INNER;
        } else if (checkedId == obu_bluetooth40_plug.getId()) {
            n = 3;
            name = ExDeviceType.ExDeviceName.DEVICE_OBU_BLUETOOTH40_PLUG;
        } else if (checkedId == obu_bluetooth40.getId()) {
            n = 3;
            name = ExDeviceType.ExDeviceName.DEVICE_OBU_BLUETOOTH40_INNER;
        } else if (checkedId == reader_bluetooth21.getId()) {
            n = 0;
            name = ExDeviceType.ExDeviceName.DEVICE_READER_BLUETOOTH21;
        } else if (checkedId == reader_bluetooth40.getId()) {
            n = 3;
            name = ExDeviceType.ExDeviceName.DEVICE_READER_BLUETOOTH40;
        } else if (checkedId == card_manual_register.getId()) {
            n = 4;
            name = ExDeviceType.ExDeviceName.DEVICE_NONE;
            this.updateRegType("MANUAL");
        }

        // These fields are written only here, and rightOnClick reads them.
        mDeviceType = n;
        mDeviceName = name;
    }

    /**
     * Logs the value, then stores it where rightOnClick checks it through isRegTypeAutoload and
     * isRegTypeManual.
     */
    private void updateRegType(String reg_type) {
        this.logOut("updateRegType: " + reg_type);
        gUserInformation().setRegType(reg_type);
    }
}
