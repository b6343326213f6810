package etc.obu.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import etc.obu.activity.ConfigureActivity;
import etc.obu.activity.GoetcApp;
import etc.obu.chargetwo.TransactionData;
import etc.obu.data.ProtocolGtkBeta02.CardPermission;
import etc.obu.host.Start;
import etc.obu.service.CardInformation;
import etc.obu.service.ExDevice;
import etc.obu.service.ExDeviceType.DeviceType;
import standin.BackendServer;
import standin.ObuStandIn;

/**
 * The data layer as GoetcContext joins it (SpiService, ProtocolGtkBeta02, WebConnector) against the
 * back-end replacement; then the app's own rules those calls rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SpiServiceTest {
    private final Start host = new Start();
    private SpiService spi;
    private TransactionData trdata;

    @Before
    public void start() throws Exception {
        host.launch();
        host.waitSeconds(3); // the service bound, the start-up version check done
        spi = GoetcApp.getInstance().gSpiService();
        trdata = GoetcApp.getInstance().gTransactionData();
    }

    // ------------------------------------------------------------ services against the replacement

    /** Enquiry opens a session (status 00: transfer); the transfer's order stays unpaid (biz_status 20) until cancelled by card. */
    @Test
    public void enquiryTransferThatStaysUnpaidAndCancel() throws Exception {
        enquiry("00000000000000000601");
        assertTrue(trdata.result_card_enquiry);
        assertFalse(trdata.session_token.isEmpty());
        assertEquals("00", trdata.card_status);
        assertEquals(CardPermission.STATUS_TRANSFER.toString(), trdata.card_permission);
        assertEquals(Start.server.maxTransferAmount, trdata.max_transfer_amount.longValue());

        trdata.ord_amt = "10";
        spi.sendTransferRequest();
        assertTrue(trdata.result_transfer_request);
        assertTrue(trdata.pay_gateway.startsWith("http://recharge.example/ws/alipay/cashier"));
        BackendServer.Order order = Start.server.order(trdata.biz_id);
        assertEquals(10, order.amount);

        enquiry("00000000000000000601"); // as EnterTransferActivity sees it: biz_id "" and biz_status 20
        assertEquals("20", trdata.biz_status);
        assertEquals("", trdata.biz_id);
        spi.sendTransferCancel();
        assertTrue(trdata.result_transfer_cancel);
        assertEquals("CANCELLED", order.state());
        assertFalse(order.paid);
    }

    /** Verify, the card's MAC1, deposit (a MAC2 the card accepts), the write, confirm; the top-up history shows it. */
    @Test
    public void verifyDepositConfirmAndTopupHistory() throws Exception {
        String card = "00000000000000000602";
        trdata.card_no = "";
        spi.sendCardVerify();
        assertEquals("卡号为空", trdata.desc_card_verify);

        ObuStandIn.Card obuCard = host.obu.card;
        obuCard.cardId = card;
        obuCard.balance = 100;
        Start.server.card(card).prepaid = 30;
        enquiry(card);
        assertEquals("01", trdata.card_status);
        assertEquals("prepaid", trdata.pay_type);
        trdata.ord_amt = trdata.max_ord_amt;

        ConfigureActivity.updateDeviceType(DeviceType.DEV_BLUETOOTH21);
        ExDevice dev = GoetcApp.getInstance().gExDevice();
        assertTrue(call(dev::connectDevice).ok());
        CardInformation read = new CardInformation();
        assertTrue(call(() -> dev.getCardInformation(read)).ok());
        trdata.credit_read_card_balance = String.valueOf(read.getBalance());
        spi.sendCardVerify();
        assertTrue(trdata.result_card_verify);

        ExDevice.InitializeForLoadResult init = (ExDevice.InitializeForLoadResult) call(
                () -> dev.initializeForLoad(card, "", 30)).getObject();
        trdata.card_balance = init.balanceOld;
        trdata.card_counter = init.onlineSn;
        trdata.card_random = init.random;
        trdata.card_mac1 = init.mac1;
        spi.sendCreditRequest();
        assertTrue(trdata.result_credit_request);
        assertEquals(22, trdata.datetime_mac_2.length());
        ExDevice.ResultData write = call(() -> dev.creditForLoadWrite(trdata.datetime_mac_2));
        assertTrue(write.ok());
        assertEquals(130, obuCard.balance);
        assertEquals(0, obuCard.macErrors);

        trdata.write_card_ok = true;
        trdata.card_tac = write.getString();
        trdata.card_balance = "130";
        spi.sendCreditConfirm();
        assertTrue(trdata.result_credit_confirm);
        dev.disconnectDevice();

        spi.sendQueryTopup(card, 10);
        TransactionData query = GoetcApp.getInstance().gQueryData();
        assertTrue(query.result_query_topup);
        assertEquals(1, query.biz_result_count.intValue());
        JSONObject row = new JSONArray(query.biz_result_data).getJSONObject(0);
        assertEquals("30", row.getString("deposit_amount"));
        assertEquals("130", row.getString("card_balance_new"));
    }

    /** A GTK card (2401…, 3601… on the wire): its toll charges. */
    @Test
    public void chargeHistory() throws Exception {
        Start.server.addCharge("36010000000000000603", 250, "南昌", "九江");
        spi.sendQueryCharge("24010000000000000603", 10);
        TransactionData query = GoetcApp.getInstance().gQueryData();
        assertTrue(query.result_query_charge);
        assertEquals(1, query.biz_result_count.intValue());
        JSONObject row = new JSONArray(query.biz_result_data).getJSONObject(0);
        assertEquals("250", row.getString("charge_amt"));
        assertEquals("九江", row.getString("exit_station"));
    }

    /** Registration binds the card with its plate (UTF-8) and gives a cert_no. */
    @Test
    public void register() throws Exception {
        spi.sendRegister("AUTOLOAD", "00000000000000000604", "赣A60400", "", "0");
        assertTrue(trdata.result_register);
        assertFalse(trdata.cert_no.isEmpty());
        BackendServer.Card c = Start.server.card("00000000000000000604");
        assertTrue(c.registered);
        assertEquals("赣A60400", c.plateNo);
    }

    /** Five echoes give a speed; the version code comes from the fixed host's version reply. */
    @Test
    public void echoAndVersion() throws Exception {
        SpiService.EchoResult echo = spi.echoKpbs(5);
        assertEquals(5, echo.responseCount);
        assertEquals(0, echo.failCount);
        assertTrue(echo.kpbs > 0);

        int offered = Start.server.versionCode;
        Start.server.versionCode = 7;
        try {
            assertEquals(7, spi.getAppVersionCodeOnServer());
            assertEquals(Start.server.versionName, trdata.version_name);
        } finally {
            Start.server.versionCode = offered;
        }
    }

    // ------------------------------------------------------------ the app's own rules

    /** Only a 200 counts: any other status, or a host that does not answer, gives "". */
    @Test
    public void webConnectorGivesEmptyOnNon200OrADeadHost() throws Exception {
        HttpServer s = server(ex -> reply(ex, 500, "{\"biz_result\":\"SUCCESS\"}"));
        String url = "http://" + address(s) + "/ws/query/etccards";
        assertEquals("", new WebConnector().getRequest(url, "a=1"));
        assertEquals("", new WebConnector().postRequest(url, "a=1"));
        s.stop(0);
        assertEquals("", new WebConnector().getRequest(url, "a=1"));
        assertEquals("", new WebConnector().postRequest(url, "a=1"));
    }

    /** A top-up answer under another service name counts as none: the call is tried 4 times, then fails. */
    @Test
    public void aServiceNameMismatchIsRetried() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        HttpServer s = server(ex -> {
            hits.incrementAndGet();
            reply(ex, 200, "{\"service\":\"genvict.etccards.topup.other\",\"biz_result\":\"SUCCESS\","
                    + "\"biz_result_code\":\"00\",\"session_token\":\"t\",\"card_status\":\"00\"}");
        });
        useServer(address(s));
        try {
            trdata.card_no = "00000000000000000605";
            spi.sendCardEnquiry();
        } finally {
            useServer("recharge.example");
            s.stop(0);
        }
        assertEquals(4, hits.get());
        assertFalse(trdata.result_card_enquiry);
        assertEquals(", 数据有误", trdata.desc_card_enquiry);
    }

    /** A reply whose sign is not the MD5 of its fields is a failed one, though it says SUCCESS. */
    @Test
    public void aReplyWithAWrongSignIsRefused() throws Exception {
        JSONObject ok = new JSONObject().put("service", "genvict.etccards.topup.enquiry").put("biz_result", "SUCCESS")
                .put("biz_result_code", "00").put("session_token", "t").put("card_status", "00");
        String altered = signed(new JSONObject(ok.toString())).put("card_status", "02").toString();
        HttpServer s = server(ex -> reply(ex, 200, altered));
        useServer(address(s));
        try {
            enquiry("00000000000000000607");
        } finally {
            useServer("recharge.example");
            s.stop(0);
        }
        assertFalse(trdata.result_card_enquiry);
        new ProtocolGtkBeta02().new ResponseFormater().parseBizCardEnquiry(signed(ok)); // signed as sent
        assertTrue(trdata.result_card_enquiry);
    }

    /** card_status (and biz_status 20) decide the permission and pay_type; a reply without a session token fails. */
    @Test
    public void cardStatusRouting() throws Exception {
        ProtocolGtkBeta02.ResponseFormater parse = new ProtocolGtkBeta02().new ResponseFormater();
        String[][] cases = { // card_status, biz_status, permission, pay_type
                { "00", "00", "STATUS_TRANSFER", "alipay" },
                { "01", "00", "STATUS_PREPAID", "prepaid" },
                { "01", "20", "STATUS_TRANSFER", "alipay" },
                { "02", "00", "STATUS_ALIPAY", "alipay" },
                { "99", "00", "STATUS_FOBIDDEN", "" } };
        for (String[] c : cases) {
            parse.parseBizCardEnquiry(signed(new JSONObject().put("biz_result", "SUCCESS").put("biz_result_code", "00")
                    .put("session_token", "t").put("card_status", c[0]).put("biz_status", c[1]).put("max_ord_amt", "30")));
            assertTrue(trdata.result_card_enquiry);
            assertEquals(c[0] + "/" + c[1], c[2], trdata.card_permission);
            assertEquals(c[0] + "/" + c[1], c[3], trdata.pay_type);
        }
        parse.parseBizCardEnquiry(signed(new JSONObject().put("biz_result", "SUCCESS").put("card_status", "00")));
        assertFalse(trdata.result_card_enquiry);
        assertEquals("session_token=null", trdata.desc_card_enquiry);
    }

    /** The request's sign is the MD5 (hex) of its fields but sign and sign_type, sorted by name, as k=v&…. */
    @Test
    public void theSignIsTheMd5OfTheSortedFields() throws Exception {
        JSONObject req = new JSONObject();
        new ProtocolGtkBeta02().new RequestFormater().setRegister(req, "MANUAL", "00000000000000000606", "赣A60600",
                "360101199001011234", "0");
        TreeMap<String, String> fields = new TreeMap<>();
        for (Iterator<String> k = req.keys(); k.hasNext();) {
            String key = k.next();
            fields.put(key, req.getString(key));
        }
        String sign = fields.remove("sign");
        assertEquals("MD5", fields.remove("sign_type"));
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, String> e : fields.entrySet())
            s.append(s.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.toString().getBytes(StandardCharsets.UTF_8)))
            md5.append(String.format("%02x", b));
        assertEquals(md5.toString(), sign.toLowerCase());
    }

    // ------------------------------------------------------------ helpers

    private void enquiry(String card) {
        trdata.initialize(); // as the charge button does before the enquiry
        trdata.card_no = card;
        spi.sendCardEnquiry();
    }

    /** The reply signed as the server signs it. */
    private static JSONObject signed(JSONObject reply) throws Exception {
        return reply.put("sign", MD5Util.getMD5String(ProtocolGtkBeta02.jsonToUrl(reply)));
    }

    /** Runs a blocking ExDevice call on a worker thread, as the screens do, while the main looper runs here. */
    private <T> T call(Callable<T> job) throws Exception {
        FutureTask<T> task = new FutureTask<>(job);
        new Thread(task).start();
        while (!task.isDone()) host.waitSeconds(0.05);
        return task.get();
    }

    /** The server address setting (AlipayMode on, custom address), as Settings saves it, then loaded. */
    private void useServer(String hostPort) {
        boolean custom = !hostPort.equals("recharge.example");
        host.app.getSharedPreferences("GV_PREF", Context.MODE_PRIVATE).edit().putBoolean("AlipayMode", custom)
                .putInt("AlipayNetworkType", 0).putString("AlipayNetworkValue", hostPort).commit();
        ConfigureActivity.loadPref(host.app);
    }

    /** A one-off HTTP server on this test's loopback address, for answers the replacement never gives. */
    private static HttpServer server(com.sun.net.httpserver.HttpHandler h) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("recharge.example"), 0), 8);
        s.createContext("/", h);
        s.start();
        return s;
    }

    private static String address(HttpServer s) {
        return s.getAddress().getAddress().getHostAddress() + ":" + s.getAddress().getPort();
    }

    private static void reply(com.sun.net.httpserver.HttpExchange ex, int status, String body) throws java.io.IOException {
        ex.getRequestBody().readAllBytes();
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }
}
