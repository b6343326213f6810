package etc.obu.chargetwo;

import static etc.obu.activity.Screens.run;

import etc.obu.host.Start;
import etc.obu.register.RegisterChooseDeviceActiviy;

/** The start with its own test card in the OBU, registered over Bluetooth 2.1: the home page. */
public class ChargeHost {
    public static Start home(String cardId) throws Exception {
        Start host = new Start();
        host.launch();
        host.obu.card.cardId = cardId;
        host.waitSeconds(3);
        // the app's singletons outlive a test in this JVM (a phone would start a new process): register this card anew
        if (!(host.top() instanceof RegisterChooseDeviceActiviy)) host.exec("start " + RegisterChooseDeviceActiviy.class.getName());
        run(host, "tap obu_bluetooth21", "tap btn_bottom_right", "wait 8", "tap btn_bottom_right", "wait 1");
        return host;
    }
}
