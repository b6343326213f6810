package etc.obu.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadow.api.Shadow;

import com.android.recharge.UartService;

import etc.obu.activity.LoadingPageActivity;
import etc.obu.data.SpiService;
import etc.obu.register.SvpnTunnelService;
import standin.BackendServer;
import standin.ObuStandIn;
import tw.com.prolific.driver.pl2303.PL2303Driver;

/**
 * The host's part, as Android plays it on a phone: starts the app (the Application named in the
 * manifest, then the launcher activity), binds its services, builds each activity the app starts,
 * and runs typed commands, one per line, from the file named by -Dcommands, printing the screen
 * after each. Commands: tap ID, type ID TEXT, back, dialog positive|negative|neutral,
 * wait SECONDS, start CLASS, show; web (the page the WebView was told to load, its links and forms
 * numbered), link N (follows one as a browser does), select ID N (item N of a spinner or list);
 * sms ID PHONE (types the SMS code the portal sent to PHONE), offer CODE (the server's version code).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static BackendServer server;
    static Start current;

    /** The OBU (with its card) that every transport leads to. */
    public ObuStandIn obu;
    private volatile BluetoothGatt newGatt;

    public Application app;
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    PrintStream out = System.out;
    private Object lastToast;

    @Test
    public void run() throws Exception {
        String file = System.getProperty("commands", "");
        List<String> lines = file.isEmpty() ? Collections.singletonList("show")
                : Files.readAllLines(Paths.get(file));
        launch();
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            out.println("> " + line);
            exec(line);
            print();
        }
    }

    /** Android's part before the launcher: the back end here, services, permissions; then the launcher. */
    public void launch() throws Exception {
        if (server == null) server = BackendServer.start(java.net.InetAddress.getByName("recharge.example"), 80, 443);
        System.setProperty("vpn.ip", "recharge.example"); // the VPN portal (RegisterCertifyActiviy.VPN_IP) is this server too, by a name its certificate carries
        System.setProperty("gtk.url", "recharge.example"); // the GTK network (ConfigureActivity.getOutterUrlGtk/getInnerUrlGtk), here and
        System.setProperty("gtk.tunnel.url", "recharge.example"); // through the SVPN tunnel
        System.setProperty("vote.url", "http://recharge.example/symfony2-rest/web/app.php/portal/vote"); // SatisfyActivity's vote page, on this server too
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        obu = new ObuStandIn(null);
        obu.chunkSize = 20; // a BLE notification's size; the streams don't mind
        devices();
        bind(SpiService.class);
        bind(SvpnTunnelService.class);
        bind(UartService.class);
        shadowOf(app.getSystemService(android.telephony.TelephonyManager.class)).setDeviceId("860000000000001"); // the phone's IMEI
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMinutes(10)); // a phone up a while (uptime for ButtonHit)
        start(new Intent(app, LoadingPageActivity.class));
        print();
    }

    /**
     * The OBU as the phone reaches it: one dual-mode Bluetooth device named and addressed as
     * ConfigFile's defaults (bonded, its RFCOMM socket and its BLE GATT FF12/FF01/FF02 lead to the
     * OBU), a PL2303 cable and an FT311 USB accessory (opened on a pseudo-terminal). A pump thread
     * carries the socket's bytes and answers LE scans.
     */
    private void devices() {
        current = this;
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("84:DD:20:EB:B3:CF");
        shadowOf(device).setName("GENVICT");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(device)));
        shadowOf(device).setGattConnectionInterceptor(gatt -> newGatt = gatt); // the pump connects it, after connectGatt returns
        PL2303Driver.peer = obu;
        UsbAccessory ft311 = new UsbAccessory("FTDI", "FTDIUARTDemo", "UART", "1.0", null, "1"); // what FT311UARTInterface.ResumeAccessory matches
        ShadowUsbManager usb = shadowOf(app.getSystemService(UsbManager.class));
        usb.setAttachedUsbAccessory(ft311);
        usb.grantPermission(ft311);
        Thread pump = new Thread(() -> {
            byte[] b = new byte[1024];
            BluetoothSocket socket = null;
            boolean used = false;
            BluetoothAdapter.LeScanCallback scan, lastScan = null;
            while (true) {
                try {
                    boolean gone = current != this; // another start took over
                    if (socket == null || gone || used && !socket.isConnected()) {
                        if (socket != null) { // as on a phone: a closed socket ends the app's reads, the next connect gets a new one
                            socket.close();
                            shadowOf(socket).getInputStreamFeeder().close();
                        }
                        if (gone) return;
                        ShadowBluetoothDevice.reset();
                        socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                    }
                    used = socket.isConnected();
                    InputStream fromApp = shadowOf(socket).getOutputStreamSink();
                    OutputStream toApp = shadowOf(socket).getInputStreamFeeder();
                    int n = Math.min(fromApp.available(), b.length);
                    if (n > 0) obu.receive(b, 0, fromApp.read(b, 0, n), sink(toApp, "spp"));
                    BluetoothGatt gatt = newGatt;
                    newGatt = null;
                    if (gatt != null) gatt(gatt);
                    scan = shadowOf(adapter).getLeScanCallbacks().isEmpty() ? null : shadowOf(adapter).getSingleLeScanCallback();
                    if (scan != null && scan != lastScan) scan.onLeScan(device, -60, new byte[0]);
                    lastScan = scan;
                } catch (Exception e) {
                    out.println("obu pump: " + e);
                }
                LockSupport.parkNanos(2_000_000);
            }
        }, "obu-host");
        pump.setDaemon(true);
        pump.start();
    }

    /** A GATT the app opened: the OBU's UART service; writes to FF01 go to the OBU, its replies come as FF02 notifications. */
    private void gatt(BluetoothGatt gatt) {
        BluetoothGattService uart = new BluetoothGattService(uuid("FF12"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(uuid("FF02"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        rx.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        uart.addCharacteristic(new BluetoothGattCharacteristic(uuid("FF01"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        uart.addCharacteristic(rx);
        shadowOf(gatt).addDiscoverableService(uart);
        BluetoothGattCallback appCallback = shadowOf(gatt).getGattCallback();
        ObuStandIn.Sink notify = (b, off, len) -> {
            rx.setValue(Arrays.copyOfRange(b, off, off + len));
            appCallback.onCharacteristicChanged(gatt, rx);
        };
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                appCallback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                appCallback.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                obu.receive(c.getValue(), 0, c.getValue().length, notify);
            }
        });
        gatt.connect();
    }

    /** The FT311 accessory as the app opens it: a pseudo-terminal in raw mode, a two-way byte stream to the OBU. */
    @Implements(UsbManager.class)
    public static class AccessoryUsbManager extends ShadowUsbManager {
        @Implementation
        protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
            try {
                return ParcelFileDescriptor.open(new File(current.pty()), ParcelFileDescriptor.MODE_READ_WRITE);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private Process pty;

    /**
     * A new pseudo-terminal (script(1) holds its master, the previous one is closed): what the app
     * writes to it goes to the OBU, the OBU's replies come back. Returns the terminal's file name.
     */
    private synchronized String pty() throws IOException {
        if (pty != null) pty.destroy();
        Process p = pty = new ProcessBuilder("script", "-q", "-c", "stty raw -echo; tty; exec sleep 100000", "/dev/null").start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        InputStream fromApp = p.getInputStream();
        OutputStream toApp = p.getOutputStream();
        StringBuilder name = new StringBuilder();
        for (int c; (c = fromApp.read()) != '\n'; ) {
            if (c < 0) throw new IOException("script: no terminal");
            name.append((char) c);
        }
        Thread t = new Thread(() -> {
            byte[] b = new byte[1024];
            try {
                for (int n; (n = fromApp.read(b)) > 0; ) obu.receive(b, 0, n, sink(toApp, "ft311"));
            } catch (IOException e) {
                // the terminal was closed
            }
        }, "obu-ft311");
        t.setDaemon(true);
        t.start();
        return name.toString().trim();
    }

    /** The OBU's replies written to a stream that leads to the app. */
    private ObuStandIn.Sink sink(OutputStream toApp, String transport) {
        return (r, off, len) -> {
            try {
                toApp.write(r, off, len);
                toApp.flush();
            } catch (IOException e) {
                out.println(transport + ": " + e);
            }
        };
    }

    private static UUID uuid(String short16) {
        return UUID.fromString("0000" + short16 + "-0000-1000-8000-00805F9B34FB");
    }

    private void bind(Class<? extends Service> cls) {
        Service s = Robolectric.buildService(cls).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, cls),
                new ComponentName(app, cls), s.onBind(new Intent(app, cls)));
    }

    public void exec(String line) throws Exception {
        String[] w = line.split("\\s+", 3);
        switch (w[0]) {
            case "tap": { View v = view(w[1]); if (v.isEnabled()) v.performClick(); else out.println("(disabled: nothing happens)"); break; }
            case "type": ((TextView) view(w[1])).setText(w.length > 2 ? w[2] : ""); break;
            case "back": // the Back key, as a phone delivers it (onKeyDown, then onBackPressed if not taken)
                top().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
                top().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK)); break;
            case "sms": ((TextView) view(w[1])).setText(server.smsCode(w[2])); break; // types the code the portal sent to phone w[2]
            case "offer": server.versionCode = Integer.parseInt(w[1]); break; // the server offers this version code
            case "dialog": dialogButton(w[1]).performClick(); break;
            case "wait": waitSeconds(Double.parseDouble(w[1])); return;
            case "start": start(new Intent(app, Class.forName(w[1]))); break;
            case "show": waitSeconds(2); return; // a look at the screen once what runs has settled
            case "web": web(webView()); break;
            case "link": link(Integer.parseInt(w[1])); break;
            case "select": { // item N (from 0) of a spinner (chosen) or a list (tapped)
                android.widget.AdapterView<?> a = (android.widget.AdapterView<?>) view(w[1]);
                int n = Integer.parseInt(w[2]);
                if (a instanceof android.widget.Spinner) a.setSelection(n);
                else a.performItemClick(a.getChildAt(n - a.getFirstVisiblePosition()), n, a.getItemIdAtPosition(n));
                break;
            }
            default: out.println("unknown command: " + line);
        }
        pump();
    }

    public Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    // ---- the browser's part: a WebView has no engine here, so the host fetches and follows its pages ----

    /** The WebView as the host sees it: each load the app asks for, and the body of a postUrl. */
    @Implements(WebView.class)
    public static class BrowserWebView extends ShadowWebView {
        byte[] postBody;
        int loads;

        @Implementation
        protected void loadUrl(String url, Map<String, String> headers) {
            postBody = null;
            loads++;
            super.loadUrl(url, headers);
        }

        @Implementation
        protected void postUrl(String url, byte[] body) {
            loadUrl(url, null);
            postBody = body;
        }
    }

    /** Links and forms of the page shown last: {method, url, body}. */
    private final List<String[]> targets = new ArrayList<>();

    public WebView webView() {
        List<View> todo = new ArrayList<>(Collections.singletonList(top().getWindow().getDecorView()));
        while (!todo.isEmpty()) {
            View v = todo.remove(0);
            if (v instanceof WebView) return (WebView) v;
            if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) todo.add(((ViewGroup) v).getChildAt(i));
        }
        throw new IllegalArgumentException("no web view on " + top().getClass().getSimpleName());
    }

    /** Loads what the WebView was last told to load (GET, or POST with postUrl's body); a redirect goes to the app's client first. */
    private void web(WebView wv) throws IOException {
        BrowserWebView b = Shadow.extract(wv);
        WebViewClient client = b.getWebViewClient();
        for (int hop = 0; hop < 10; hop++) {
            String url = b.getLastLoadedUrl();
            if (client != null) client.onPageStarted(wv, url, null);
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setInstanceFollowRedirects(false);
            if (b.postBody != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                c.getOutputStream().write(b.postBody);
            }
            int code = c.getResponseCode();
            String location = c.getHeaderField("Location");
            if (code / 100 == 3 && location != null) {
                if (!navigate(wv, new URL(new URL(url), location).toString())) return;
                continue;
            }
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            String html = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (client != null) client.onPageFinished(wv, url);
            showPage(url, code, html);
            return;
        }
    }

    /** A navigation as a browser makes it: the app's client may take it, else the WebView loads it. False if nothing is loaded. */
    private boolean navigate(WebView wv, String url) {
        BrowserWebView b = Shadow.extract(wv);
        int loads = b.loads;
        WebViewClient client = b.getWebViewClient();
        if (client == null || !client.shouldOverrideUrlLoading(wv, url)) wv.loadUrl(url);
        if (b.loads == loads) out.println("web: " + url + " taken by the app");
        return b.loads != loads;
    }

    /** Link or form N of the page shown last; a form goes with its fields' values (a POST is not offered to the client). */
    private void link(int n) throws IOException {
        String[] t = targets.get(n - 1);
        WebView wv = webView();
        if (t[0].equals("POST")) wv.postUrl(t[1], t[2].getBytes(StandardCharsets.UTF_8));
        else if (!navigate(wv, t[1])) return;
        web(wv);
    }

    private void showPage(String url, int code, String html) throws IOException {
        out.println("web: " + url + " (" + code + ")");
        for (String line : html.replaceAll("(?is)<(script|style)\\b.*?</\\1>", "").split("<[^>]*>"))
            if (!line.trim().isEmpty()) out.println("  | " + line.trim());
        targets.clear();
        Matcher m = Pattern.compile("(?is)<a\\b([^>]*)>|<form\\b([^>]*)>(.*?)</form>").matcher(html);
        while (m.find()) {
            String[] t = m.group(1) != null ? new String[] {"GET", attr(m.group(1), "href"), ""}
                    : new String[] {attr(m.group(2), "method").equalsIgnoreCase("post") ? "POST" : "GET",
                            attr(m.group(2), "action"), fields(m.group(3))};
            t[1] = new URL(new URL(url), t[1]).toString();
            if (t[0].equals("GET") && !t[2].isEmpty()) t[1] += (t[1].contains("?") ? "&" : "?") + t[2];
            targets.add(t);
            out.println("  [" + targets.size() + "] " + t[0] + " " + t[1] + (t[0].equals("POST") ? " " + t[2] : ""));
        }
    }

    private static String fields(String form) throws IOException {
        StringBuilder b = new StringBuilder();
        Matcher f = Pattern.compile("(?is)<input\\b([^>]*)>").matcher(form);
        while (f.find())
            if (!attr(f.group(1), "name").isEmpty() && !attr(f.group(1), "type").matches("(?i)submit|button"))
                b.append(b.length() > 0 ? "&" : "").append(URLEncoder.encode(attr(f.group(1), "name"), "UTF-8"))
                        .append('=').append(URLEncoder.encode(attr(f.group(1), "value"), "UTF-8"));
        return b.toString();
    }

    private static String attr(String attrs, String name) {
        Matcher m = Pattern.compile("(?is)\\b" + name + "\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))").matcher(attrs);
        return !m.find() ? "" : m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
    }

    public View view(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        View v = id == 0 ? null : top().findViewById(id);
        if (v == null) throw new IllegalArgumentException("no view " + idName + " on " + top().getClass().getSimpleName());
        return v;
    }

    private View dialogButton(String which) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        int b = which.equals("positive") ? AlertDialog.BUTTON_POSITIVE
                : which.equals("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
        return d.getButton(b);
    }

    /** Real time passes while the main looper runs what was posted, and started activities come up. */
    public void waitSeconds(double seconds) throws Exception {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            pump();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        pump();
    }

    public void start(Intent intent) {
        ActivityController<? extends Activity> c = Robolectric.buildActivity(activityClass(intent), intent);
        if (!stack.isEmpty()) stack.get(stack.size() - 1).pause();
        stack.add(c);
        c.setup();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs what the main looper holds, starts what the app started, drops what it finished. */
    public void pump() {
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = false;
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() == null) {
                    out.println("intent for the system: " + next);
                } else {
                    start(next);
                }
                changed = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> c = stack.get(i);
                if (c.get().isFinishing()) {
                    stack.remove(i);
                    c.pause().stop().destroy();
                    changed = true;
                    if (i == stack.size() && i > 0) stack.get(i - 1).resume();
                }
            }
            if (!changed) return;
        }
    }

    public void print() {
        if (stack.isEmpty()) {
            out.println("== (no activity)");
        } else {
            out.println("== " + top().getClass().getName());
            printViews(top().getWindow().getDecorView(), "  ");
        }
        Object toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) {
            out.println("toast: " + ShadowToast.getTextOfLatestToast());
            lastToast = toast;
        }
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            out.println("dialog: " + shadowOf(d).getTitle()
                    + (d instanceof AlertDialog ? " | " + shadowOf((AlertDialog) d).getMessage() : ""));
            if (d instanceof AlertDialog) {
                for (int b : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                    View v = ((AlertDialog) d).getButton(b);
                    if (v instanceof TextView && v.isShown()) out.println("  button: " + ((TextView) v).getText());
                }
            }
            printViews(d.getWindow().getDecorView(), "  ");
        }
    }

    private void printViews(View v, String indent) {
        if (!v.isShown()) return;
        if (v.getId() > 0 && v.getId() >>> 24 == 0x7f) {
            String s = indent + app.getResources().getResourceEntryName(v.getId()) + " (" + v.getClass().getSimpleName() + ")";
            if (v instanceof TextView) s += " \"" + ((TextView) v).getText() + "\"";
            if (v instanceof CompoundButton) s += ((CompoundButton) v).isChecked() ? " [on]" : " [off]";
            if (v instanceof ImageView && ((ImageView) v).getDrawable() != null
                    && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() > 0)
                s += " @" + app.getResources().getResourceEntryName(shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId());
            if (!v.isEnabled()) s += " (disabled)";
            out.println(s);
        } else if (v instanceof TextView && v.getId() == View.NO_ID && ((TextView) v).length() > 0) { // text made in code (info rows, log rows)
            out.println(indent + "- \"" + ((TextView) v).getText() + "\"");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) printViews(g.getChildAt(i), indent);
        }
    }
}
