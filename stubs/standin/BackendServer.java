/*
 * STAND-IN, not product code. It stands in for the app's back-end server, which cannot be had:
 *  - the Beta02 ETC top-up API under http://<host>/ws (topup / register / query / app version),
 *  - the "Alipay" cashier page that pay_gateway points at (a plain billing stand-in: it never pays;
 *    an order's paid flag is state that only test code sets, see Order.paid),
 *  - and, in BackendLegacy.java, the Beta01 API under /service, the VPN portal's SMS pages (https),
 *    the satisfaction vote page and the APK download.
 * Written from the app's callers only (ProtocolGtkBeta02, SpiService, WebConnector, the WebView
 * activities). No canned answers: every answer is computed from the request and the server's state
 * (cards, sessions, orders, deposits, history). JDK only; the small JSON is written by hand.
 *
 * TLS key of the https portal: stubs/standin/backend-tls.p12 (PKCS12, store and key password
 * "standin"), made once with
 *   keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 36500
 *     -dname "CN=203.0.113.10, OU=stand-in, O=stand-in"
 *     -ext "SAN=ip:203.0.113.10,ip:127.0.0.1,dns:localhost,dns:recharge.example"
 *     -storetype PKCS12 -keystore stubs/standin/backend-tls.p12 -storepass standin -keypass standin
 * It is looked up via -Dstandin.keystore=<file>, else stubs/standin/backend-tls.p12 from the working
 * directory or any parent of it or of this class's code location.
 *
 * Use: BackendServer s = BackendServer.start(0, 0); ... s.getHttpPort(), s.getHttpsPort(); s.stop();
 * Standalone: java standin.BackendServer [httpPort [httpsPort]]   (defaults 80 and 443)
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer {

	// ------------------------------------------------------------------ settings (tests may change)
	/** Version offered by genvict.goetc.app.version as "<versionName>-<versionCode>". 1 = the app's own
	 *  manifest versionCode, so no update is offered; raise it to offer one. */
	public volatile int versionCode = 1;
	public volatile String versionName = "1.0";
	/** max_ord_amt (cents) answered when nothing is on account, i.e. the transfer cap. */
	public volatile long maxTransferAmount = 50000;
	/** retry_left a card starts with (and gets back after a successful credit). */
	public volatile int maxRetries = 3;
	/** Seconds the SMS portal asks the app to wait before asking again (sms_interval). */
	public volatile int smsIntervalSeconds = 60;
	/** Password of the PKCS12 certificate the SMS portal hands out (SvpnTunnelService.java:39 reads it with this). */
	public volatile String certPassword = "CERT_PASSWORD_PLACEHOLDER";
	/** Bytes served at /downloads/app-latest.apk; null = a small generated zip that names the offered
	 *  version and is not an installable APK (see BackendLegacy.generatedApk). A test may put a real APK here. */
	public volatile byte[] apk;

	// ------------------------------------------------------------------ limits
	static final int MAX_BODY = 64 * 1024;
	static final int MAX_CARDS = 1000, MAX_ORDERS = 2000, MAX_TOKENS_PER_CARD = 16, MAX_HISTORY = 100,
			MAX_DEPOSITS_PER_CARD = 32;

	// ------------------------------------------------------------------ state (guarded by this)
	private final Map<String, Card> cards = bounded(MAX_CARDS);
	private final Map<String, Order> orders = bounded(MAX_ORDERS);
	private final Map<String, Deposit> deposits = bounded(MAX_ORDERS);
	private long seq;
	private final SecureRandom random = new SecureRandom();
	final BackendLegacy legacy;

	private HttpServer http;
	private HttpsServer https;
	private ExecutorService pool;

	private BackendServer() {
		legacy = new BackendLegacy(this);
	}

	// ------------------------------------------------------------------ lifecycle

	/** Starts the plain http server (Beta02, Beta01, cashier, vote page, APK) on httpPort and the https
	 *  SMS portal on httpsPort. 0 = any free port; httpsPort < 0 = no https server. */
	public static BackendServer start(int httpPort, int httpsPort) throws IOException {
		return start(null, httpPort, httpsPort);
	}

	/** The same, listening on one address only (null = all). */
	public static BackendServer start(java.net.InetAddress address, int httpPort, int httpsPort) throws IOException {
		BackendServer s = new BackendServer();
		s.open(address, httpPort, httpsPort);
		return s;
	}

	private void open(java.net.InetAddress address, int httpPort, int httpsPort) throws IOException {
		pool = Executors.newFixedThreadPool(8, r -> {
			Thread t = new Thread(r, "backend-standin");
			t.setDaemon(true);
			return t;
		});
		http = HttpServer.create(new InetSocketAddress(address, httpPort), 64);
		http.createContext("/", this::handleHttp);
		http.setExecutor(pool);
		if (httpsPort >= 0) {
			try {
				https = HttpsServer.create(new InetSocketAddress(address, httpsPort), 64);
				https.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
				https.createContext("/", ex -> Http.guard(ex, () -> legacy.handlePortal(ex)));
				https.setExecutor(pool);
			} catch (IOException | RuntimeException e) {
				http.stop(0);
				pool.shutdownNow();
				throw e;
			}
		}
		http.start();
		if (https != null)
			https.start();
	}

	public void stop() {
		if (http != null)
			http.stop(0);
		if (https != null)
			https.stop(0);
		if (pool != null)
			pool.shutdownNow();
	}

	public int getHttpPort() {
		return http.getAddress().getPort();
	}

	/** -1 when started without https. */
	public int getHttpsPort() {
		return https == null ? -1 : https.getAddress().getPort();
	}

	public static void main(String[] args) throws Exception {
		int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		int httpsPort = args.length > 1 ? Integer.parseInt(args[1]) : 443;
		BackendServer s = start(httpPort, httpsPort);
		System.out.println("back-end stand-in: http port " + s.getHttpPort() + ", https port " + s.getHttpsPort());
		Thread.currentThread().join();
	}

	private static SSLContext tlsContext() throws IOException {
		File f = findFile(System.getProperty("standin.keystore"), "stubs/standin/backend-tls.p12");
		if (f == null)
			throw new IOException("backend-tls.p12 not found (set -Dstandin.keystore=<file>)");
		try (InputStream in = new FileInputStream(f)) {
			char[] pw = "standin".toCharArray();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, pw);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pw);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			return ctx;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("cannot load " + f + ": " + e, e);
		}
	}

	/** The explicit file if given, else relPath under the working directory or the code location or any of their parents. */
	static File findFile(String explicit, String relPath) {
		if (explicit != null && !explicit.isEmpty())
			return new File(explicit).isFile() ? new File(explicit) : null;
		List<File> starts = new ArrayList<>();
		starts.add(new File("").getAbsoluteFile());
		try {
			starts.add(new File(BackendServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
		} catch (Exception | Error ignored) {
		}
		for (File d : starts) {
			for (; d != null; d = d.getParentFile()) {
				File f = new File(d, relPath);
				if (f.isFile())
					return f;
			}
		}
		return null;
	}

	static KeyStore.PrivateKeyEntry tlsKeyEntry() throws Exception {
		File f = findFile(System.getProperty("standin.keystore"), "stubs/standin/backend-tls.p12");
		if (f == null)
			throw new IOException("backend-tls.p12 not found");
		try (InputStream in = new FileInputStream(f)) {
			char[] pw = "standin".toCharArray();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, pw);
			return (KeyStore.PrivateKeyEntry) ks.getEntry("backend", new KeyStore.PasswordProtection(pw));
		}
	}

	// ------------------------------------------------------------------ state a test may touch

	/** A card the server knows (enquiry creates it on first sight). */
	public static final class Card {
		public final String cardNo;
		/** 16-byte load key (hex) the server uses for MAC1/MAC2; test cards default to Pboc.testCardLoadKey,
		 *  other cards have none (null) until a test sets one. */
		public volatile String loadKeyHex;
		/** Terminal id the app uses for this card family (not sent on the wire). */
		public volatile String terminalId;
		/** Prepaid amount on account (cents): card_status "01". */
		public volatile long prepaid;
		public volatile int retryLeft;
		public volatile int topupFails;
		/** true = card_status "99" (forbidden). */
		public volatile boolean blocked;
		/** Last balance the app reported (cents), -1 = unknown. */
		public volatile long balance = -1;
		public final String validFrom, validThrough;
		public volatile boolean registered;
		public volatile String regType = "", plateNo = "", certNo = "", certType = "", mobileNo = "", mobileHid = "",
				deviceType = "", deviceId = "";
		final Map<String, Boolean> tokens = bounded(MAX_TOKENS_PER_CARD);
		final Map<String, Deposit> depositsByCounter = // by card_counter + card_random
			bounded(MAX_DEPOSITS_PER_CARD);
		final Deque<Map<String, String>> topups = new ArrayDeque<>();
		final Deque<Map<String, String>> charges = new ArrayDeque<>();
		Deposit pending;

		Card(String cardNo, int retries) {
			this.cardNo = cardNo;
			this.retryLeft = retries;
			if (cardNo.startsWith("0000")) {
				loadKeyHex = Pboc.hex(Pboc.testCardLoadKey(cardNo));
				terminalId = "112233445566";
			} else if (cardNo.startsWith("3601") || cardNo.startsWith("2401")) {
				terminalId = "099999999001";
			}
			LocalDate today = LocalDate.now();
			validFrom = today.format(DateTimeFormatter.BASIC_ISO_DATE);
			validThrough = today.plusYears(10).format(DateTimeFormatter.BASIC_ISO_DATE);
		}
	}

	/** A Beta02 transfer (pay) order. */
	public static final class Order {
		public final String bizId, cardNo, payGateway;
		public final long amount;
		public final long createdMs = System.currentTimeMillis();
		/** Set only by test code: the stand-in cashier never pays. */
		public volatile boolean paid;
		/** OPEN, CANCELLED, RESERVED (a deposit holds it), CREDITED. */
		volatile String state = "OPEN";

		Order(String bizId, String cardNo, long amount, String payGateway) {
			this.bizId = bizId;
			this.cardNo = cardNo;
			this.amount = amount;
			this.payGateway = payGateway;
		}

		public String state() {
			return state;
		}
	}

	static final class Deposit {
		String bizId, cardNo, payType, counter, apdu;
		long amount, reservedPrepaid;
		List<Order> orders = new ArrayList<>();
		String state = "RESERVED"; // RESERVED, CREDITED, FAILED
		String result = "", tac = "";
	}

	/** The card with this card_no (as on the wire, e.g. 0000... or 3601...), created if new. */
	public synchronized Card card(String cardNo) {
		Card c = cards.get(cardNo);
		if (c == null) {
			c = new Card(cardNo, maxRetries);
			cards.put(cardNo, c);
		}
		return c;
	}

	/** The card or null. */
	public synchronized Card findCard(String cardNo) {
		return cards.get(cardNo);
	}

	/** The Beta02 order with this biz_id or null. */
	public synchronized Order order(String bizId) {
		return orders.get(bizId);
	}

	/** All Beta02 orders, oldest first. */
	public synchronized List<Order> orders() {
		return new ArrayList<>(orders.values());
	}

	/** The card's top-up history rows (newest first), as answered to genvict.etccards.query.apptopup. */
	public synchronized List<Map<String, String>> topupHistory(String cardNo) {
		Card c = cards.get(cardNo);
		return c == null ? Collections.emptyList() : new ArrayList<>(c.topups);
	}

	/** Records a toll charge (a passage) on the card, lowering its known balance; answered by query.charge. */
	public synchronized Map<String, String> addCharge(String cardNo, long amount, String entryStation, String exitStation) {
		Card c = card(cardNo);
		long bal = Math.max(0, Math.max(0, c.balance) - amount);
		c.balance = bal;
		LocalDateTime now = LocalDateTime.now(CHINA);
		Map<String, String> row = new LinkedHashMap<>();
		row.put("result_id", nextId("C"));
		row.put("charge_amt", Long.toString(amount));
		row.put("card_balance", Long.toString(bal));
		row.put("entry_station", entryStation);
		row.put("entry_time", now.minusHours(1).format(ISO_CN));
		row.put("exit_station", exitStation);
		row.put("exit_time", now.format(ISO_CN));
		row.put("discount_rate", "100");
		push(c.charges, row);
		return row;
	}

	/** The SMS code last sent to this phone by the portal, or null. */
	public String smsCode(String phone) {
		return legacy.smsCode(phone);
	}

	/** The Beta01 order with this out_trade_no, or null (its paid flag is the test's to set). */
	public BackendLegacy.Beta01Order beta01Order(String outTradeNo) {
		return legacy.order(outTradeNo);
	}

	public List<BackendLegacy.Beta01Order> beta01Orders() {
		return legacy.orders();
	}

	/** Votes recorded by the vote page, per score 1..5 (index 0 unused). */
	public int[] votes() {
		return legacy.votes();
	}

	// ------------------------------------------------------------------ http routing

	private void handleHttp(HttpExchange ex) {
		Http.guard(ex, () -> {
			String path = ex.getRequestURI().getRawPath();
			if (path.startsWith("/ws/"))
				handleWs(ex, path);
			else
				legacy.handlePlain(ex, path);
		});
	}

	private void handleWs(HttpExchange ex, String path) throws IOException {
		Http.Req r = Http.read(ex);
		switch (path) {
		case "/ws/topup/etccards":
		case "/ws/register/etccards":
		case "/ws/query/etccards":
		case "/ws/app/version":
			Http.send(ex, 200, "application/json; charset=UTF-8", api(r, path).toJson());
			return;
		case "/ws/alipay/cashier":
			cashier(r);
			return;
		case "/ws/alipay/success":
			successPage(r);
			return;
		default:
			Http.notFound(ex);
		}
	}

	// ------------------------------------------------------------------ Beta02 API

	/** Response under construction: string fields in order plus raw JSON fields. */
	static final class Resp {
		final Map<String, String> f = new LinkedHashMap<>();
		final Map<String, String> raw = new LinkedHashMap<>();

		Resp(String service) {
			f.put("service", service);
			f.put("charset", "UTF-8");
			f.put("sign_type", "MD5");
			f.put("timestamp", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
		}

		Resp ok() {
			return result("SUCCESS", "00", "");
		}

		Resp fail(String code, String detail) {
			return result("FAIL", code, detail);
		}

		private Resp result(String r, String code, String detail) {
			f.put("biz_result", r);
			f.put("biz_result_code", code);
			String text = CODES.getOrDefault(code, "");
			f.put("biz_result_desc", detail.isEmpty() ? text : text.isEmpty() ? detail : text + " " + detail);
			return this;
		}

		Resp put(String k, String v) {
			f.put(k, v == null ? "" : v);
			return this;
		}

		boolean failed() {
			return "FAIL".equals(f.get("biz_result"));
		}

		String toJson() {
			TreeMap<String, String> s = new TreeMap<>(f);
			s.remove("sign_type");
			for (Map.Entry<String, String> e : raw.entrySet()) // as the app's org.json writes it again: '/' as "\/"
				s.put(e.getKey(), e.getValue().replace("/", "\\/"));
			f.put("sign", md5Hex(Http.joinPairs(s)));
			StringBuilder sb = new StringBuilder("{");
			for (Map.Entry<String, String> e : f.entrySet())
				Http.jsonField(sb, e.getKey(), e.getValue());
			for (Map.Entry<String, String> e : raw.entrySet())
				Http.jsonRaw(sb, e.getKey(), e.getValue());
			return sb.append('}').toString();
		}
	}

	/** Texts of the codes used here, as in the app's CardDictionary. */
	static final Map<String, String> CODES = new LinkedHashMap<>();
	static {
		CODES.put("00", "成功");
		CODES.put("17", "余额不足");
		CODES.put("26", "金额不符");
		CODES.put("30", "密钥申请失败");
		CODES.put("32", "流水号不存在");
		CODES.put("43", "用户证件不符");
		CODES.put("46", "MD5校验不通过");
		CODES.put("91", "充值失败");
		CODES.put("94", "用户不存在");
		CODES.put("95", "存在未结算流水");
		CODES.put("99", "其它错误");
	}

	private Resp api(Http.Req r, String path) {
		String service = r.get("service");
		Resp resp = new Resp(service);
		if (!signOk(r.p))
			return resp.fail("46", "sign");
		String where;
		switch (service) {
		case "genvict.etccards.topup.enquiry":
		case "genvict.etccards.topup.verify":
		case "genvict.etccards.topup.transfer":
		case "genvict.etccards.topup.transfer.cancel":
		case "genvict.etccards.topup.deposit":
		case "genvict.etccards.topup.confirm":
			where = "/ws/topup/etccards";
			break;
		case "genvict.etccards.register":
			where = "/ws/register/etccards";
			break;
		case "genvict.etccards.query.echo":
		case "genvict.etccards.query.apptopup":
		case "genvict.etccards.query.charge":
			where = "/ws/query/etccards";
			break;
		case "genvict.goetc.app.version":
			where = "/ws/app/version";
			break;
		default:
			return resp.fail("99", "unknown service " + service);
		}
		if (!where.equals(path))
			return resp.fail("99", service + " is served at " + where);
		synchronized (this) {
			switch (service) {
			case "genvict.etccards.topup.enquiry":
				return enquiry(r, resp);
			case "genvict.etccards.topup.verify":
				return verify(r, resp);
			case "genvict.etccards.topup.transfer":
				return transfer(r, resp);
			case "genvict.etccards.topup.transfer.cancel":
				return cancel(r, resp);
			case "genvict.etccards.topup.deposit":
				return deposit(r, resp);
			case "genvict.etccards.topup.confirm":
				return confirm(r, resp);
			case "genvict.etccards.register":
				return register(r, resp);
			case "genvict.etccards.query.echo":
				return resp.ok().put("echo_len", Integer.toString(r.get("echo_data").length()));
			case "genvict.etccards.query.apptopup":
				return history(r, resp, true);
			case "genvict.etccards.query.charge":
				return history(r, resp, false);
			default: // version
				return resp.ok().put("version", versionName + "-" + versionCode);
			}
		}
	}

	static boolean signOk(Map<String, String> p) {
		String sign = p.get("sign");
		if (sign == null || sign.isEmpty())
			return false;
		TreeMap<String, String> t = new TreeMap<>(p);
		t.remove("sign");
		t.remove("sign_type");
		return md5Hex(Http.joinPairs(t)).equalsIgnoreCase(sign);
	}

	private static boolean validCardNo(String no) {
		return no.length() == 20 && no.chars().allMatch(Character::isLetterOrDigit);
	}

	/** The card of a session-bearing request, or null after filling resp with the failure. */
	private Card sessionCard(Http.Req r, Resp resp) {
		String no = r.get("card_no");
		Card c = cards.get(no);
		if (!validCardNo(no) || c == null) {
			resp.fail("94", "card_no " + no);
			return null;
		}
		String token = r.get("session_token");
		if (token.isEmpty() || !c.tokens.containsKey(token)) {
			resp.fail("99", "session_token invalid");
			return null;
		}
		return c;
	}

	private Resp enquiry(Http.Req r, Resp resp) {
		String no = r.get("card_no");
		if (!validCardNo(no))
			return resp.fail("94", "card_no " + no);
		Card c = card(no);
		String token = newToken();
		c.tokens.put(token, Boolean.TRUE);
		if (r.has("mobile_no") && !r.get("mobile_no").isEmpty() && c.mobileNo.isEmpty())
			c.mobileNo = r.get("mobile_no");

		Order unpaid = unpaidOrder(c);
		long paid = 0;
		for (Order o : openPaidOrders(c))
			paid += o.amount;
		String status, max, biz = unpaid != null ? "20" : "00";
		if (c.blocked) {
			status = "99";
			max = "0";
		} else if (c.pending != null) {
			status = "prepaid".equals(c.pending.payType) ? "01" : "02";
			max = "0";
			biz = "30";
		} else if (paid > 0) {
			status = "02";
			max = Long.toString(paid);
		} else if (c.prepaid > 0) {
			status = "01";
			max = Long.toString(c.prepaid);
		} else {
			status = "00";
			max = Long.toString(maxTransferAmount);
		}
		return resp.ok().put("session_token", token).put("card_no", no).put("card_status", status)
				.put("max_ord_amt", max).put("retry_left", Integer.toString(c.retryLeft))
				.put("topup_fails", Integer.toString(c.topupFails)).put("biz_status", biz)
				.put("valid_from", c.validFrom).put("valid_through", c.validThrough);
	}

	private Resp verify(Http.Req r, Resp resp) {
		Card c = sessionCard(r, resp);
		if (c == null)
			return resp;
		Long bal = parseCents(r.get("card_balance"));
		if (bal == null)
			return resp.fail("99", "card_balance " + r.get("card_balance"));
		if (c.blocked)
			return resp.fail("99", "card blocked");
		c.balance = bal;
		if (!r.get("device_id").isEmpty())
			c.deviceId = r.get("device_id");
		if (c.pending == null && openPaidOrders(c).isEmpty() && c.prepaid <= 0)
			return resp.fail("17", "nothing on account");
		return resp.ok().put("card_no", c.cardNo);
	}

	private Resp transfer(Http.Req r, Resp resp) {
		Card c = sessionCard(r, resp);
		if (c == null)
			return resp;
		Long amt = parseCents(r.get("ord_amt"));
		if (amt == null || amt <= 0 || amt > maxTransferAmount)
			return resp.fail("26", "ord_amt " + r.get("ord_amt"));
		if (c.blocked)
			return resp.fail("99", "card blocked");
		if (c.pending != null)
			return resp.fail("95", c.pending.bizId);
		Order o = unpaidOrder(c);
		if (o != null && o.amount != amt)
			return resp.fail("95", "unpaid order " + o.bizId);
		if (o == null) { // a repeat (same amount) gets the same unpaid order back
			String id = nextId("T");
			o = new Order(id, c.cardNo, amt, "http://" + r.host + "/ws/alipay/cashier?biz_id=" + id);
			orders.put(id, o);
		}
		return resp.ok().put("biz_id", o.bizId).put("pay_gateway", o.payGateway).put("ord_amt", Long.toString(o.amount));
	}

	private Resp cancel(Http.Req r, Resp resp) {
		Card c = sessionCard(r, resp);
		if (c == null)
			return resp;
		String id = r.get("biz_id");
		Order o = id.isEmpty() ? unpaidOrder(c) : orders.get(id);
		if (o == null || !o.cardNo.equals(c.cardNo))
			return resp.fail("32", id.isEmpty() ? "no unpaid order" : id);
		if ("CANCELLED".equals(o.state))
			return resp.ok().put("biz_id", o.bizId); // repeat
		if (o.paid || !"OPEN".equals(o.state))
			return resp.fail("99", "order " + o.bizId + " is paid");
		o.state = "CANCELLED";
		return resp.ok().put("biz_id", o.bizId);
	}

	private Resp deposit(Http.Req r, Resp resp) {
		Card c = sessionCard(r, resp);
		if (c == null)
			return resp;
		String counter = r.get("card_counter").toUpperCase(), rnd = r.get("card_random").toUpperCase(),
				mac1 = r.get("card_mac1").toUpperCase(), payType = r.get("pay_type");
		Deposit same = c.depositsByCounter.get(counter + rnd);
		if (same != null) // a retry of the same load: the same answer
			return resp.ok().put("biz_id", same.bizId).put("apdu_type", "MAC2").put("apdu", same.apdu);
		Long amt = parseCents(r.get("ord_amt")), bal = parseCents(r.get("card_balance"));
		if (!isHex(counter, 4) || !isHex(rnd, 8) || !isHex(mac1, 8) || amt == null || bal == null || amt <= 0)
			return resp.fail("99", "bad card_counter/card_random/card_mac1/ord_amt/card_balance");
		if (c.blocked)
			return resp.fail("99", "card blocked");
		if (c.pending != null)
			return resp.fail("95", c.pending.bizId);
		if (c.retryLeft <= 0)
			return resp.fail("91", "retry limit reached");
		List<Order> held = new ArrayList<>();
		long onAccount;
		if ("alipay".equals(payType)) {
			held = openPaidOrders(c);
			onAccount = 0;
			for (Order o : held)
				onAccount += o.amount;
		} else if ("prepaid".equals(payType)) {
			onAccount = c.prepaid;
		} else {
			return resp.fail("99", "pay_type " + payType);
		}
		if (onAccount <= 0)
			return resp.fail("17", "nothing on account");
		if (onAccount != amt)
			return resp.fail("26", "on account " + onAccount + ", ord_amt " + amt);
		if (c.loadKeyHex == null || c.terminalId == null)
			return resp.fail("30", "no load key for " + c.cardNo);
		byte[] sk = Pboc.sessionKey(Pboc.hex(c.loadKeyHex), rnd, counter);
		String term = hex4(amt) + "02" + c.terminalId;
		if (!Pboc.hex(Pboc.mac(sk, Pboc.hex(hex4(bal) + term))).equals(mac1))
			return resp.fail("91", "MAC1 check failed");
		String dateTime = c.cardNo.startsWith("0000")
				? LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + "000000"
				: LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
		String mac2 = Pboc.hex(Pboc.mac(sk, Pboc.hex(term + dateTime)));

		Deposit d = new Deposit();
		d.bizId = nextId("D");
		d.cardNo = c.cardNo;
		d.payType = payType;
		d.counter = counter;
		d.amount = amt;
		d.apdu = dateTime + mac2;
		d.orders = held;
		for (Order o : held)
			o.state = "RESERVED";
		if ("prepaid".equals(payType)) {
			d.reservedPrepaid = amt;
			c.prepaid -= amt;
		}
		c.balance = bal;
		c.pending = d;
		c.depositsByCounter.put(counter + rnd, d);
		deposits.put(d.bizId, d);
		return resp.ok().put("biz_id", d.bizId).put("apdu_type", "MAC2").put("apdu", d.apdu);
	}

	private Resp confirm(Http.Req r, Resp resp) {
		Card c = sessionCard(r, resp);
		if (c == null)
			return resp;
		String id = r.get("biz_id");
		Deposit d = id.isEmpty() ? c.pending : deposits.get(id);
		if (d == null || !d.cardNo.equals(c.cardNo))
			return resp.fail("32", id.isEmpty() ? "no pending deposit" : id);
		if (!"RESERVED".equals(d.state)) // already settled: a repeat
			return resp.ok().put("biz_id", d.bizId).put("result", d.result);
		String result = r.get("result");
		if ("SUCCESS".equals(result)) {
			for (Order o : d.orders)
				o.state = "CREDITED";
			d.state = "CREDITED";
			Long bal = parseCents(r.get("card_balance"));
			if (bal != null)
				c.balance = bal;
			d.tac = r.get("card_tac");
			c.retryLeft = maxRetries;
			c.topupFails = 0;
			Map<String, String> row = new LinkedHashMap<>();
			row.put("result_id", d.bizId);
			row.put("deposit_time", LocalDateTime.now(CHINA).format(ISO_CN));
			row.put("deposit_amount", Long.toString(d.amount));
			row.put("card_balance_new", Long.toString(Math.max(0, c.balance)));
			row.put("pay_type", d.payType);
			row.put("card_tac", d.tac);
			push(c.topups, row);
		} else if ("FAIL".equals(result)) {
			for (Order o : d.orders)
				o.state = "OPEN";
			c.prepaid += d.reservedPrepaid;
			d.state = "FAILED";
			c.topupFails++;
			c.retryLeft = Math.max(0, c.retryLeft - 1);
		} else {
			return resp.fail("99", "result " + result);
		}
		d.result = result;
		c.pending = null;
		return resp.ok().put("biz_id", d.bizId).put("result", result);
	}

	private Resp register(Http.Req r, Resp resp) {
		String no = r.get("card_no");
		if (!validCardNo(no))
			return resp.fail("94", "card_no " + no);
		Card c = card(no);
		String regType = r.get("reg_type"), certNo = r.get("cert_no"), certType = r.get("cert_type");
		if ("MANUAL".equals(regType) && certNo.isEmpty())
			return resp.fail("43", "cert_no empty");
		if (!certNo.isEmpty() && !c.certNo.isEmpty() && !certNo.equals(c.certNo))
			return resp.fail("43", "cert_no differs from the one on file");
		if (!certNo.isEmpty())
			c.certNo = certNo;
		else if (c.certNo.isEmpty())
			c.certNo = "A" + no.substring(4); // assigned for an AUTOLOAD registration without one
		if (!certType.isEmpty())
			c.certType = certType;
		else if (c.certType.isEmpty())
			c.certType = "0";
		c.regType = regType;
		c.plateNo = r.get("plate_no");
		c.mobileNo = r.get("mobile_no");
		c.mobileHid = r.get("mobile_hid");
		c.deviceType = r.get("device_type");
		c.deviceId = r.get("device_id");
		c.registered = true;
		return resp.ok().put("card_no", no).put("cert_type", c.certType).put("cert_no", c.certNo);
	}

	private Resp history(Http.Req r, Resp resp, boolean topup) {
		String no = r.get("card_no");
		Card c = cards.get(no);
		if (!validCardNo(no) || c == null)
			return resp.fail("94", "card_no " + no);
		Long begin = parseCents(r.get("begin_sn")), count = parseCents(r.get("result_count"));
		int from = begin == null ? 0 : (int) Math.min(begin, MAX_HISTORY);
		int n = count == null ? 10 : (int) Math.min(count, 20);
		StringBuilder arr = new StringBuilder("[");
		int i = 0, out = 0;
		for (Map<String, String> row : topup ? c.topups : c.charges) {
			if (i++ < from)
				continue;
			if (out == n)
				break;
			if (out++ > 0)
				arr.append(',');
			StringBuilder o = new StringBuilder("{");
			for (Map.Entry<String, String> e : row.entrySet())
				Http.jsonField(o, e.getKey(), e.getValue());
			arr.append(o).append('}');
		}
		resp.ok().put("card_no", no).put("biz_result_count", Integer.toString(out));
		resp.raw.put("biz_result_data", arr.append(']').toString());
		return resp;
	}

	// ------------------------------------------------------------------ cashier stand-in

	private void cashier(Http.Req r) throws IOException {
		Order o = order(r.get("biz_id"));
		if (o == null) {
			Http.html(r.ex, 404, "Cashier", "<p>No such order: " + Http.esc(r.get("biz_id")) + "</p>");
			return;
		}
		String state;
		synchronized (this) {
			state = o.state;
		}
		// Alipay's own cashier takes the payment on its page, but this one never does: it
		// redirects to the success page with trade_status=TRADE_SUCCESS only after test code has
		// set the order's paid flag, and never for a cancelled order. Until then it shows the
		// order and, while the order is still OPEN, reloads itself every 3 s.
		if (o.paid && !"CANCELLED".equals(state)) {
			Http.redirect(r.ex, "http://" + r.host + "/ws/alipay/success?biz_id=" + o.bizId + "&trade_status=TRADE_SUCCESS");
			return;
		}
		boolean open = "OPEN".equals(state);
		String body = "<p>Order " + o.bizId + " for card " + Http.esc(o.cardNo) + "</p>"
				+ "<p>Amount: " + yuan(o.amount) + " yuan</p>"
				+ "<p>Status: " + (open ? "UNPAID" : state) + "</p>"
				+ (open ? "<p>This billing stand-in takes no payment; the page re-checks the order every 3 s.</p>" : "");
		Http.send(r.ex, 200, "text/html; charset=UTF-8", Http.page("Cashier (stand-in)",
				open ? "<meta http-equiv=\"refresh\" content=\"3\">" : "", body));
	}

	private void successPage(Http.Req r) throws IOException {
		Order o = order(r.get("biz_id"));
		String body = o == null ? "<p>No such order.</p>"
				: "<p>Order " + o.bizId + ": " + (o.paid ? "paid" : "not paid") + ", " + yuan(o.amount) + " yuan.</p>";
		Http.html(r.ex, o == null ? 404 : 200, "Payment result", body);
	}

	// ------------------------------------------------------------------ helpers

	private Order unpaidOrder(Card c) {
		for (Order o : orders.values())
			if (o.cardNo.equals(c.cardNo) && !o.paid && "OPEN".equals(o.state))
				return o;
		return null;
	}

	private List<Order> openPaidOrders(Card c) {
		List<Order> l = new ArrayList<>();
		for (Order o : orders.values())
			if (o.cardNo.equals(c.cardNo) && o.paid && "OPEN".equals(o.state))
				l.add(o);
		return l;
	}

	synchronized String nextId(String prefix) {
		return prefix + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + "_" + (++seq);
	}

	private synchronized String newToken() {
		byte[] b = new byte[18];
		random.nextBytes(b);
		return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(b); // [A-Za-z0-9_-]
	}

	synchronized int randomInt(int bound) {
		return random.nextInt(bound);
	}

	static final ZoneId CHINA = ZoneId.of("Asia/Shanghai");
	static final DateTimeFormatter ISO_CN = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'+0800'");

	static void push(Deque<Map<String, String>> d, Map<String, String> row) {
		d.addFirst(row);
		while (d.size() > MAX_HISTORY)
			d.removeLast();
	}

	static <K, V> Map<K, V> bounded(int max) {
		return new LinkedHashMap<K, V>() {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> e) {
				return size() > max;
			}
		};
	}

	/** Non-negative decimal integer, or null. */
	static Long parseCents(String s) {
		if (s == null || s.isEmpty() || s.length() > 12 || !s.chars().allMatch(ch -> ch >= '0' && ch <= '9'))
			return null;
		return Long.parseLong(s);
	}

	static boolean isHex(String s, int len) {
		return s.length() == len && s.chars().allMatch(ch -> Character.digit(ch, 16) >= 0);
	}

	static String hex4(long v) {
		return String.format("%08X", v & 0xFFFFFFFFL);
	}

	static String yuan(long cents) {
		return String.format("%d.%02d", cents / 100, cents % 100);
	}

	static String md5Hex(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			return Pboc.hex(d).toLowerCase();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ------------------------------------------------------------------ tiny HTTP / JSON helpers

	static final class Http {
		interface Body {
			void run() throws IOException;
		}

		static final class Req {
			HttpExchange ex;
			String host;
			final Map<String, String> p = new LinkedHashMap<>();

			String get(String k) {
				String v = p.get(k);
				return v == null ? "" : v;
			}

			boolean has(String k) {
				return p.containsKey(k);
			}
		}

		static void guard(HttpExchange ex, Body b) {
			try {
				b.run();
			} catch (TooLarge e) {
				try {
					send(ex, 413, "text/plain; charset=UTF-8", "request too large");
				} catch (IOException ignored) {
				}
			} catch (Exception e) {
				try {
					send(ex, 500, "text/plain; charset=UTF-8", "stand-in error: " + e);
				} catch (IOException ignored) {
				}
			} finally {
				ex.close();
			}
		}

		static final class TooLarge extends IOException {
			private static final long serialVersionUID = 1L;
		}

		/** Query parameters (no '+' decoding: the app sends GET values unencoded) and, for a body,
		 *  form parameters ('+' = space), body values overriding query values. */
		static Req read(HttpExchange ex) throws IOException {
			Req r = new Req();
			r.ex = ex;
			String h = ex.getRequestHeaders().getFirst("Host");
			r.host = h != null && h.matches("[A-Za-z0-9.:\\[\\]-]+") ? h : "127.0.0.1:" + ex.getLocalAddress().getPort();
			parse(ex.getRequestURI().getRawQuery(), false, r.p);
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			try (InputStream in = ex.getRequestBody()) {
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) > 0;) {
					bo.write(buf, 0, n);
					if (bo.size() > MAX_BODY)
						throw new TooLarge();
				}
			}
			if (bo.size() > 0)
				parse(new String(bo.toByteArray(), StandardCharsets.ISO_8859_1), true, r.p);
			return r;
		}

		static void parse(String s, boolean plusIsSpace, Map<String, String> into) {
			if (s == null || s.isEmpty())
				return;
			for (String pair : s.split("&")) {
				if (pair.isEmpty())
					continue;
				int eq = pair.indexOf('=');
				String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
				into.put(decode(k, plusIsSpace), decode(v, plusIsSpace));
			}
		}

		/** %XX decoding to UTF-8; chars up to 0xFF are taken as bytes (the request line is read as ISO-8859-1). */
		static String decode(String s, boolean plusIsSpace) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			for (int i = 0; i < s.length(); i++) {
				char ch = s.charAt(i);
				if (ch == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
					b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
					i += 2;
				} else if (ch == '+' && plusIsSpace) {
					b.write(' ');
				} else if (ch <= 0xFF) {
					b.write(ch);
				} else {
					byte[] u = String.valueOf(ch).getBytes(StandardCharsets.UTF_8);
					b.write(u, 0, u.length);
				}
			}
			return new String(b.toByteArray(), StandardCharsets.UTF_8);
		}

		static String joinPairs(Map<String, String> sorted) {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> e : sorted.entrySet()) {
				if (sb.length() > 0)
					sb.append('&');
				sb.append(e.getKey()).append('=').append(e.getValue());
			}
			return sb.toString();
		}

		static void jsonField(StringBuilder sb, String k, String v) {
			if (sb.length() > 1)
				sb.append(',');
			str(sb, k);
			sb.append(':');
			str(sb, v);
		}

		static void jsonRaw(StringBuilder sb, String k, String json) {
			if (sb.length() > 1)
				sb.append(',');
			str(sb, k);
			sb.append(':').append(json);
		}

		private static void str(StringBuilder sb, String s) {
			sb.append('"');
			for (int i = 0; i < s.length(); i++) {
				char ch = s.charAt(i);
				if (ch == '"' || ch == '\\')
					sb.append('\\').append(ch);
				else if (ch < 0x20)
					sb.append(String.format("\\u%04x", (int) ch));
				else
					sb.append(ch);
			}
			sb.append('"');
		}

		static void send(HttpExchange ex, int status, String type, String body) throws IOException {
			send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
		}

		static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.getResponseHeaders().set("Cache-Control", "no-store");
			ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			if (body.length > 0) {
				try (OutputStream os = ex.getResponseBody()) {
					os.write(body);
				}
			}
		}

		static void redirect(HttpExchange ex, String location) throws IOException {
			ex.getResponseHeaders().set("Location", location);
			send(ex, 302, "text/html; charset=UTF-8", page("Redirect", "", "<p><a href=\"" + esc(location) + "\">continue</a></p>"));
		}

		static void notFound(HttpExchange ex) throws IOException {
			html(ex, 404, "Not found", "<p>" + esc(ex.getRequestURI().getRawPath()) + " is not served by this stand-in.</p>");
		}

		static void html(HttpExchange ex, int status, String title, String body) throws IOException {
			send(ex, status, "text/html; charset=UTF-8", page(title, "", body));
		}

		static String page(String title, String head, String body) {
			return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title>" + head
					+ "</head><body><h3>" + esc(title) + "</h3>" + body + "</body></html>";
		}

		static String esc(String s) {
			return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		}
	}
}
