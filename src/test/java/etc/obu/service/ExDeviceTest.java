/*
 * Runs one card job sequence over each device type the app can be set to: connect, read OBU and
 * card information, an online load checked against MACs computed with Pboc, a direct credit, then
 * disconnect. The type is set through ConfigureActivity.updateDeviceType before GoetcApp's
 * ExDevice is fetched. Blocking ExDevice calls run on worker threads through call, while the test
 * thread keeps the main looper turning with waitSeconds. Further cases check the Bluetooth 2.1
 * pairing PIN and a second connect after disconnect.
 */
package etc.obu.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import java.util.HashSet;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.android.recharge.ObuApi;

import etc.obu.activity.ConfigureActivity;
import etc.obu.activity.GoetcApp;
import etc.obu.host.Start;
import etc.obu.service.ExDevice.InitializeForLoadResult;
import etc.obu.service.ExDeviceType.DeviceType;
import standin.ObuStandIn;
import standin.Pboc;

/** Each transport, as the app joins it (GoetcContext's ExDevice), carries every card job to the OBU. */
@RunWith(RobolectricTestRunner.class)
public class ExDeviceTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own host.
     */
    private final Start host = new Start();

    @Test
    public void bluetooth21() throws Exception {
        jobs(DeviceType.DEV_BLUETOOTH21);
    }

    @Test
    public void bluetooth21AnswersThePairingRequestOfAnUnbondedObuWithItsPin() throws Exception {
        host.launch();
        ConfigureActivity.updateDeviceType(DeviceType.DEV_BLUETOOTH21);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The bonded OBU is kept before the set is cleared, so the pairing request below can name
        // it.
        BluetoothDevice obu = adapter.getBondedDevices().iterator().next();
        shadowOf(adapter).setBondedDevices(new HashSet<>()); // not paired yet: the connect searches
        ExDevice dev = GoetcApp.getInstance().gExDevice();
        // connectDevice blocks, so it runs on its own thread while the test keeps the looper
        // running.
        new Thread(dev::connectDevice).start();
        host.waitSeconds(1);
        // The request is broadcast after a second, while the connect is still pending; the app
        // must answer with the PIN.
        host.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, obu));
        host.waitSeconds(0.5);
        assertArrayEquals("0000".getBytes(), shadowOf(obu).getPin());
        // Cancelling ends the connect still pending on the thread started above.
        call(() -> dev.cancelConnect(true));
    }

    @Test
    public void bluetooth40ThroughUartService() throws Exception {
        jobs(DeviceType.DEV_BLUETOOTH40);
    }

    @Test
    public void pl2303ConnectsAgain() throws Exception {
        // After jobs has disconnected, the same USB host device object must connect and read a
        // card again.
        ExDevice dev = jobs(DeviceType.DEV_USBHOST_OBU);
        assertTrue(call(dev::connectDevice).ok());
        assertTrue(call(() -> dev.getCardInformation(new CardInformation())).ok());
    }

    @Test
    public void ft311() throws Exception {
        jobs(DeviceType.DEV_FT311);
    }

    private ExDevice jobs(DeviceType type) throws Exception {
        host.launch();
        ConfigureActivity.updateDeviceType(type);
        ExDevice dev = GoetcApp.getInstance().gExDevice();
        ObuStandIn obu = host.obu;
        ObuStandIn.Card card = obu.card;
        // Balance 1000 starts the sums below: the 500 load gives 1500, then loadCredit of 300
        // gives 1800.
        card.balance = 1000;

        assertTrue(call(dev::connectDevice).ok());
        ObuInformation info = call(dev::getObuInformation);
        if (type == DeviceType.DEV_FT311) {
            assertEquals("", info.obuId); // a card reader: no OBU to ask
        } else {
            assertEquals(Pboc.hex(obu.obuId), info.obuId);
            // A battery value of "0" and the version are expected as read from the OBU object.
            assertEquals("0", info.obuBattery);
            assertEquals(obu.version, info.obuVersion);
        }

        CardInformation read = new CardInformation();
        assertTrue(call(() -> dev.getCardInformation(read)).ok());
        assertEquals(card.cardId, read.getCardId());
        assertEquals(1000, read.getBalance());

        // online: the card's MAC1, and a MAC2 made by the server's rule (Pboc plays the server)
        InitializeForLoadResult init = (InitializeForLoadResult) call(() -> dev.initializeForLoad(card.cardId, "", 500)).getObject();
        // The session key comes from the card's load key and the random and online sequence number
        // that initializeForLoad returns.
        byte[] sessionKey = Pboc.sessionKey(Pboc.testCardLoadKey(card.cardId), init.random, init.onlineSn);
        // MAC1 covers the old balance 1000 as 000003E8 and the amount 500 as 000001F4, followed by
        // further fixed fields.
        assertEquals(Pboc.hex(Pboc.mac(sessionKey, Pboc.hex("000003E8000001F402112233445566"))), init.mac1);
        String date = ObuApi.getCreditDate(card.cardId);
        // MAC2 covers the amount and the same fields followed by the credit date;
        // creditForLoadWrite takes the date and MAC2 joined.
        String mac2 = Pboc.hex(Pboc.mac(sessionKey, Pboc.hex("000001F402112233445566" + date)));
        assertTrue(call(() -> dev.creditForLoadWrite(date + mac2)).ok());
        assertEquals(1500, card.balance);

        assertTrue(call(() -> dev.loadCredit(card.cardId, 300)).ok());
        assertEquals(1800, card.balance);

        dev.disconnectDevice();
        // Waits at most 100 rounds of 0.05 s, about five seconds, for the OBU session to close.
        for (int i = 0; i < 100 && obu.sessionOpen; i++) host.waitSeconds(0.05);
        assertFalse(obu.sessionOpen);
        host.waitSeconds(0.5); // the transport is closed right after the session
        return dev;
    }

    /** Runs a blocking ExDevice call on a worker thread, as the screens do, while the main looper runs here. */
    private <T> T call(Callable<T> job) throws Exception {
        // Polling every 0.05 s lets main-looper work the job needs still run; get rethrows a
        // failure of the job wrapped in ExecutionException.
        FutureTask<T> task = new FutureTask<>(job);
        new Thread(task).start();
        while (!task.isDone()) host.waitSeconds(0.05);
        return task.get();
    }
}
