package etc.obu.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import etc.obu.host.Start;

/** Runs the start's commands and reads the screen, for the job tests. */
public class Screens {
    public static final String[] SETTINGS = {"tap home_setting_icon", "tap home_setting_icon",
            "tap home_setting_icon", "tap home_setting_icon"};

    public static Start launch() throws Exception {
        Start host = new Start();
        host.launch();
        return host;
    }

    public static void run(Start host, String... lines) throws Exception {
        for (String line : lines) host.exec(line);
    }

    public static String text(Start host, String id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    /** Every text the top screen shows, one a line. */
    public static String text(Start host) {
        StringBuilder b = new StringBuilder();
        collect(host.top().getWindow().getDecorView(), b);
        return b.toString();
    }

    private static void collect(View v, StringBuilder b) {
        if (!v.isShown()) return;
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), b);
    }

    /** Fresh install: Bluetooth 2.1 OBU, connect, read, register by SPI, Finish: the home page. */
    public static void registerBt21(Start host) throws Exception {
        run(host, "wait 3", "tap obu_bluetooth21", "tap btn_bottom_right", "wait 8", "tap btn_bottom_right", "wait 1");
    }

    /** Fresh install: Settings with the given toggles on, "测试注册", Bluetooth 2.1, register by SMS. */
    public static void registerBySms(Start host, String... toggles) throws Exception {
        run(host, "wait 3", "tap market_home_icon");
        run(host, SETTINGS);
        for (String t : toggles) host.exec("tap " + t);
        run(host, "tap home_test_register_toggle", "tap obu_bluetooth21", "tap btn_bottom_right", "wait 8",
                "type mobile_no_edt 13800138000", "tap register_btn", "wait 3",
                "sms sms_code_edt 13800138000", "tap sms_code_send_btn", "wait 3");
    }
}
