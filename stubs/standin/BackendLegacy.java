/*
 * STAND-IN, not product code. Part of the back-end replacement (see BackendServer.java): the parts
 * of the app's server side other than the Beta02 API, written from the app's callers only:
 *  - the legacy Beta01 API under http://<host>/service (topups + its cashier page, auth = MAC2,
 *    acks, query userinfo / trans_history; ProtocolGtkBeta01, AlipayWebViewBeta01, WriteCardActivity,
 *    EtcManageBeta01), flat compact JSON with no ',' or ':' inside values (XData.jsonGetValueByKey);
 *  - the VPN portal's SMS pages /por/example_gen_sms.csp and /por/example_auth_sms.csp (https only;
 *    RegisterCertifyActiviy);
 *  - the satisfaction vote page /symfony2-rest/web/app.php/portal/vote (SatisfyActivity);
 *  - the update download /downloads/app-latest.apk (VersionManager).
 * No canned answers: everything is computed from the request and the server's state. The Beta01
 * cashier never pays; an order's paid flag is only set by test code (Beta01Order.paid).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.BackendServer.Card;
import standin.BackendServer.Http;

public final class BackendLegacy {

	static final String VOTE_PATH = "/symfony2-rest/web/app.php/portal/vote";
	static final long SMS_VALID_MS = 10 * 60 * 1000;
	static final int SMS_MAX_TRIES = 5;

	private final BackendServer s;
	// guarded by s (the server's lock)
	private final Map<String, Beta01Order> orders = BackendServer.bounded(BackendServer.MAX_ORDERS);
	private final Map<String, Sms> sms = BackendServer.bounded(1000);
	private final int[] votes = new int[6]; // votes[score], score 1..5

	BackendLegacy(BackendServer s) {
		this.s = s;
	}

	/** A Beta01 online top-up order (POST /service/topups). */
	public static final class Beta01Order {
		public final String outTradeNo, cid, random, mac1, onlineSerial;
		public final long amount, balanceBefore;
		public final long createdMs = System.currentTimeMillis();
		/** Set only by test code: the stand-in cashier never pays. */
		public volatile boolean paid;
		/** OPEN, CREDITED (ack with a_wcf=1), WRITE_FAILED (ack with a_wcf!=1). */
		volatile String state = "OPEN";
		String mac2, date, time, tac = "";
		long finalBalance = -1;

		Beta01Order(String id, String cid, long amount, long before, String rnd, String m1, String on) {
			this.outTradeNo = id;
			this.cid = cid;
			this.amount = amount;
			this.balanceBefore = before;
			this.random = rnd;
			this.mac1 = m1;
			this.onlineSerial = on;
		}

		public String state() {
			return state;
		}
	}

	private static final class Sms {
		final String code, cardId;
		final long issuedMs = System.currentTimeMillis();
		int wrongTries;
		boolean used;

		Sms(String code, String cardId) {
			this.code = code;
			this.cardId = cardId;
		}
	}

	Beta01Order order(String id) {
		synchronized (s) {
			return orders.get(id);
		}
	}

	List<Beta01Order> orders() {
		synchronized (s) {
			return new ArrayList<>(orders.values());
		}
	}

	String smsCode(String phone) {
		synchronized (s) {
			Sms m = sms.get(phone);
			return m == null ? null : m.code;
		}
	}

	// ------------------------------------------------------------------ plain http (non-/ws) paths

	void handlePlain(HttpExchange ex, String path) throws IOException {
		if (path.startsWith("/service/")) {
			beta01(Http.read(ex), path.substring("/service".length()));
		} else if (path.equals(VOTE_PATH) || path.equals(VOTE_PATH + "/success")) {
			vote(Http.read(ex), path.endsWith("/success"));
		} else if (path.equals("/downloads/app-latest.apk")) {
			byte[] b = s.apk;
			Http.send(ex, 200, "application/vnd.android.package-archive", b != null ? b : generatedApk());
		} else {
			Http.notFound(ex);
		}
	}

	// ------------------------------------------------------------------ Beta01

	private void beta01(Http.Req r, String sub) throws IOException {
		switch (sub) {
		case "/topups":
			topups(r);
			return;
		case "/cashier":
			cashier(r, order(r.get("out_trade_no")));
			return;
		case "/success":
			Beta01Order o = order(r.get("out_trade_no"));
			Http.html(r.ex, o == null ? 404 : 200, "Payment result", o == null ? "<p>No such order.</p>"
					: "<p>Order " + o.outTradeNo + ": " + (o.paid ? "paid" : "not paid") + ", "
							+ BackendServer.yuan(o.amount) + " yuan.</p>");
			return;
		case "/auth":
			json(r, auth(r));
			return;
		case "/acks":
			json(r, acks(r));
			return;
		case "/query":
			query(r);
			return;
		default:
			Http.notFound(r.ex);
		}
	}

	private void topups(Http.Req r) throws IOException {
		String cid = r.get("a_cid"), rnd = r.get("a_rnd").toUpperCase(), m1 = r.get("a_m1").toUpperCase(),
				on = r.get("a_on").toUpperCase();
		Long amt = BackendServer.parseCents(r.get("a_pt")), before = BackendServer.parseCents(r.get("a_cbb"));
		if (cid.length() != 16 || !cid.chars().allMatch(Character::isLetterOrDigit) || amt == null || amt <= 0
				|| before == null || !BackendServer.isHex(rnd, 8) || !BackendServer.isHex(m1, 8)
				|| !BackendServer.isHex(on, 4)) {
			Http.html(r.ex, 400, "Top-up refused", "<p>Bad a_cid/a_pt/a_rnd/a_cbb/a_m1/a_on.</p>");
			return;
		}
		Beta01Order o = null;
		String refusal = null;
		synchronized (s) {
			for (Beta01Order x : orders.values())
				if (x.cid.equals(cid) && x.onlineSerial.equals(on) && x.random.equals(rnd) && x.amount == amt)
					o = x; // the same load posted again
			if (o == null) {
				Card c = s.card("0000" + cid);
				if (c.loadKeyHex == null || c.terminalId == null) {
					refusal = "No load key for this card.";
				} else {
					byte[] sk = Pboc.sessionKey(Pboc.hex(c.loadKeyHex), rnd, on);
					String data = BackendServer.hex4(before) + BackendServer.hex4(amt) + "02" + c.terminalId;
					if (!Pboc.hex(Pboc.mac(sk, Pboc.hex(data))).equals(m1)) {
						refusal = "MAC1 check failed.";
					} else {
						o = new Beta01Order(s.nextId("B"), cid, amt, before, rnd, m1, on);
						orders.put(o.outTradeNo, o);
						c.balance = before;
					}
				}
			}
		}
		if (o == null)
			Http.html(r.ex, 200, "Top-up refused", "<p>" + refusal + "</p>");
		else
			cashier(r, o);
	}

	private void cashier(Http.Req r, Beta01Order o) throws IOException {
		if (o == null) {
			Http.html(r.ex, 404, "Cashier", "<p>No such order.</p>");
		} else if (o.paid) {
			Http.redirect(r.ex, "http://" + r.host + "/service/success?trade_status=TRADE_SUCCESS&out_trade_no=" + o.outTradeNo);
		} else {
			String self = "http://" + r.host + "/service/cashier?out_trade_no=" + o.outTradeNo;
			Http.send(r.ex, 200, "text/html; charset=UTF-8", Http.page("Cashier (stand-in)",
					"<meta http-equiv=\"refresh\" content=\"3;url=" + self + "\">",
					"<p>Order " + o.outTradeNo + ", card " + Http.esc(o.cid) + "</p><p>Amount: "
							+ BackendServer.yuan(o.amount) + " yuan</p><p>Status: UNPAID</p>"
							+ "<p>This billing stand-in takes no payment; the page re-checks the order every 3 s.</p>"));
		}
	}

	private Map<String, String> auth(Http.Req r) {
		String cid = r.get("a_cid"), id = r.has("a_gtn") ? r.get("a_gtn") : r.get("a_qtn");
		synchronized (s) {
			Beta01Order o = orders.get(id);
			if (o == null)
				return fail("32", "order not found");
			if (!o.cid.equals(cid))
				return fail("94", "card differs from the order");
			if (!o.paid)
				return fail("17", "order unpaid");
			if (o.mac2 == null) { // computed once: a repeated auth gets the same answer
				Card c = s.card("0000" + cid);
				if (c.loadKeyHex == null || c.terminalId == null)
					return fail("30", "no load key");
				o.date = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
				o.time = "000000"; // as the app's own date for 0000 test cards (ObuApi.getCreditDate)
				byte[] sk = Pboc.sessionKey(Pboc.hex(c.loadKeyHex), o.random, o.onlineSerial);
				o.mac2 = Pboc.hex(Pboc.mac(sk, Pboc.hex(BackendServer.hex4(o.amount) + "02" + c.terminalId + o.date + o.time)));
			}
			Map<String, String> m = new LinkedHashMap<>();
			m.put("a_m2", o.mac2);
			m.put("a_prcd", o.date);
			m.put("a_prct", o.time);
			m.put("a_gtn", o.outTradeNo);
			m.put("a_rc", "0");
			return m;
		}
	}

	private Map<String, String> acks(Http.Req r) {
		synchronized (s) {
			Beta01Order o = orders.get(r.get("a_gtn"));
			if (o == null)
				return fail("32", "order not found");
			if (!o.cid.equals(r.get("a_cid")))
				return fail("94", "card differs from the order");
			Long bal = BackendServer.parseCents(r.get("a_cbf"));
			boolean ok = "1".equals(r.get("a_wcf")) || "true".equalsIgnoreCase(r.get("a_wcf"));
			o.state = ok ? "CREDITED" : "WRITE_FAILED";
			o.tac = r.get("a_tac");
			if (bal != null) {
				o.finalBalance = bal;
				s.card("0000" + o.cid).balance = bal;
			}
			Map<String, String> m = new LinkedHashMap<>();
			m.put("a_gtn", o.outTradeNo);
			m.put("a_state", o.state);
			m.put("a_rc", "0");
			return m;
		}
	}

	private void query(Http.Req r) throws IOException {
		String cid = r.get("a_cid"), qt = r.get("a_qt");
		synchronized (s) {
			// The app sends 16 characters, or 12 from ConnectDeviceActivity (its card id is cut twice): match the tail.
			String cid16 = null;
			for (Beta01Order o : orders.values())
				if (!cid.isEmpty() && o.cid.endsWith(cid))
					cid16 = o.cid;
			if (cid16 == null && cid.length() == 16)
				cid16 = cid;
			if ("trans_history".equals(qt)) {
				StringBuilder a = new StringBuilder("[");
				List<Beta01Order> l = new ArrayList<>(orders.values());
				int n = 0;
				for (int i = l.size() - 1; i >= 0 && n < 20; i--) {
					Beta01Order o = l.get(i);
					if (!o.cid.equals(cid16))
						continue;
					if (n++ > 0)
						a.append(',');
					Map<String, String> m = new LinkedHashMap<>();
					m.put("transaction_type", "topup");
					m.put("transaction_status", !o.paid ? "unpaid" : "OPEN".equals(o.state) ? "paid" : o.state.toLowerCase());
					m.put("transaction_create_time", LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(o.createdMs),
							BackendServer.CHINA).format(BackendServer.ISO_CN));
					m.put("transaction_amount", Long.toString(o.amount));
					m.put("card_balance_final", Long.toString(o.finalBalance >= 0 ? o.finalBalance : o.balanceBefore));
					m.put("trade_no", o.outTradeNo);
					StringBuilder row = new StringBuilder("{");
					for (Map.Entry<String, String> e : m.entrySet())
						Http.jsonField(row, e.getKey(), e.getValue());
					a.append(row).append('}');
				}
				Http.send(r.ex, 200, "application/json; charset=UTF-8", a.append(']').toString());
				return;
			}
			Map<String, String> m;
			if (!"userinfo".equals(qt)) {
				m = fail("99", "unknown a_qt");
			} else if (cid16 == null) {
				m = fail("94", "user not found");
			} else {
				Card c = s.card("0000" + cid16);
				long avail = 0;
				for (Beta01Order o : orders.values())
					if (o.cid.equals(cid16) && o.paid && "OPEN".equals(o.state))
						avail += o.amount;
				m = new LinkedHashMap<>();
				m.put("a_cid", cid16);
				m.put("a_un", c.plateNo.isEmpty() ? "user" + cid16.substring(12) : c.plateNo);
				m.put("a_cxp", c.validThrough);
				m.put("a_avc", Long.toString(avail));
				m.put("a_sbb", Long.toString(Math.max(0, c.balance)));
				m.put("a_rc", "0");
			}
			json(r, m);
		}
	}

	private static Map<String, String> fail(String code, String desc) {
		Map<String, String> m = new LinkedHashMap<>();
		m.put("a_rc", code);
		m.put("a_rd", desc);
		return m;
	}

	private static void json(Http.Req r, Map<String, String> m) throws IOException {
		Http.send(r.ex, 200, "application/json; charset=UTF-8", compact(m));
	}

	/** Flat compact JSON; values never empty and free of the characters the app's parser splits on. */
	static String compact(Map<String, String> m) {
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, String> e : m.entrySet()) {
			String v = e.getValue().replaceAll("[,:\"{}\\\\\\s]", "_");
			Http.jsonField(sb, e.getKey(), v.isEmpty() ? "-" : v);
		}
		return sb.append('}').toString();
	}

	// ------------------------------------------------------------------ VPN portal SMS pages (https)

	void handlePortal(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getRawPath();
		boolean gen = path.equals("/por/example_gen_sms.csp"), auth = path.equals("/por/example_auth_sms.csp");
		if (!gen && !auth) {
			Http.notFound(ex);
			return;
		}
		Http.Req r = Http.read(ex);
		String bad = checkPortalParams(r);
		String answer;
		if (gen)
			answer = bad != null ? "errcode=1,sms_interval=0,param=" + bad : genSms(r);
		else
			answer = bad != null ? "0,bad parameter " + bad : authSms(r);
		Http.send(ex, 200, "text/plain; charset=UTF-8", answer);
	}

	/** The parameter the app checks before sending (RegisterCertifyActiviy.checkUrlParam) that is wrong, or null. */
	private static String checkPortalParams(Http.Req r) {
		String phone = r.get("phone");
		if (r.get("cardid").length() != 20)
			return "cardid";
		if (r.get("carid").isEmpty() || r.get("carid").length() > 20)
			return "carid";
		if (r.get("personid").isEmpty())
			return "personid";
		if (phone.length() < 8 || phone.length() > 12 || !phone.chars().allMatch(ch -> ch > ' ' && ch < 0x7F))
			return "phone";
		if (r.get("phone_hid").isEmpty())
			return "phone_hid";
		return null;
	}

	private String genSms(Http.Req r) {
		String phone = r.get("phone");
		int interval = Math.max(0, s.smsIntervalSeconds);
		synchronized (s) {
			Sms old = sms.get(phone);
			long waited = old == null ? Long.MAX_VALUE : System.currentTimeMillis() - old.issuedMs;
			if (old != null && !old.used && waited < interval * 1000L)
				return "errcode=2,sms_interval=" + ((interval * 1000L - waited + 999) / 1000);
			String code = String.format("%06d", s.randomInt(1000000));
			sms.remove(phone);
			sms.put(phone, new Sms(code, r.get("cardid")));
			return "errcode=0,sms_interval=" + interval;
		}
	}

	private String authSms(Http.Req r) {
		String phone = r.get("phone");
		synchronized (s) {
			Sms m = sms.get(phone);
			if (m == null)
				return "0,no sms code was sent to this phone";
			if (m.used)
				return "0,sms code already used";
			if (System.currentTimeMillis() - m.issuedMs > SMS_VALID_MS)
				return "0,sms code expired";
			if (!m.cardId.equals(r.get("cardid")))
				return "0,card differs from the sms request";
			if (!m.code.equals(r.get("sms"))) {
				if (++m.wrongTries >= SMS_MAX_TRIES)
					m.used = true;
				return "0,sms code mismatch";
			}
			m.used = true;
		}
		try {
			return "1," + Base64.getEncoder().encodeToString(clientCertificate(phone));
		} catch (Exception e) {
			return "0,certificate error " + e.getMessage();
		}
	}

	/** A PKCS12 holding the portal's key and certificate under the alias client-<phone>, protected by certPassword. */
	private byte[] clientCertificate(String phone) throws Exception {
		KeyStore.PrivateKeyEntry e = BackendServer.tlsKeyEntry();
		char[] pw = s.certPassword.toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("client-" + phone, e.getPrivateKey(), pw, e.getCertificateChain());
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ks.store(b, pw);
		return b.toByteArray();
	}

	// ------------------------------------------------------------------ vote page

	private void vote(Http.Req r, boolean success) throws IOException {
		String base = "http://" + r.host + VOTE_PATH;
		if (!success) {
			StringBuilder b = new StringBuilder("<p>How satisfied are you with the top-up?</p><ul>");
			for (int i = 5; i >= 1; i--)
				b.append("<li><a href=\"").append(base).append("/success?score=").append(i).append("\">").append(i)
						.append(i == 5 ? " (very satisfied)" : i == 1 ? " (not satisfied)" : "").append("</a></li>");
			Http.html(r.ex, 200, "Vote", b.append("</ul>").toString());
			return;
		}
		Long score = BackendServer.parseCents(r.get("score"));
		if (score == null || score < 1 || score > 5) {
			Http.html(r.ex, 400, "Vote", "<p>score must be 1 to 5.</p>");
			return;
		}
		int count, total = 0;
		synchronized (s) {
			if (votes[score.intValue()] < Integer.MAX_VALUE)
				votes[score.intValue()]++;
			count = votes[score.intValue()];
			for (int i = 1; i <= 5; i++)
				total += votes[i];
		}
		Http.html(r.ex, 200, "Thank you", "<p>Your score: " + score + ". Votes for " + score + ": " + count
				+ " of " + total + ".</p>");
	}

	/** Votes per score 1..5 (index 0 unused). */
	public int[] votes() {
		synchronized (s) {
			return votes.clone();
		}
	}

	// ------------------------------------------------------------------ APK

	/** A small zip naming the offered version. Not an installable APK: VersionManager's check
	 *  (getPackageArchiveInfo + same signatures as the installed app) needs a real APK signed like the app. */
	byte[] generatedApk() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(b)) {
			z.putNextEntry(new ZipEntry("STAND-IN.txt"));
			z.write(("Back-end stand-in download for version " + s.versionName + "-" + s.versionCode
					+ ".\nNot an installable APK: no AndroidManifest.xml and no signature.\n").getBytes(StandardCharsets.UTF_8));
			z.closeEntry();
		}
		return b.toByteArray();
	}
}
