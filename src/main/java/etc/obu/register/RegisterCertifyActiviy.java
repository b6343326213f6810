/*
 * Runs the device-binding screen. It shows the card's details, then binds the card in one of three
 * ways, chosen by configuration flags: through the SPI service, through an SMS-verified HTTPS
 * exchange that downloads a certificate file, or by going straight to success. Slow calls run on
 * background threads. These threads store their results in fields or in trdata and then call
 * sendMessage with a state constant, and processMessage reads those results back to choose the
 * next step. The full chain is doRegisterEnquiry, then postRegisterRequest, then the user types
 * the code, then postSmsVerifyRequest, and finally onSuccess or onFailed. Each stage is picked in
 * processMessage.
 */
package etc.obu.register;

import Decoder.BASE64Decoder;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import etc.obu.activity.ConfigureActivity;
import etc.obu.activity.GoetcApp;
import etc.obu.activity.HomePageActivity;
import etc.obu.activity.SessionActivity;
import etc.obu.chargetwo.TransactionData;
import etc.obu.data.CardDictionary;
import etc.obu.goetc.R;
import etc.obu.util.RememberEditText;
import etc.obu.util.ViewUtil;
import etc.obu.util.XData;
import etc.obu.util.XDebug;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class RegisterCertifyActiviy extends SessionActivity implements View.OnClickListener {

	/**
	 * State codes that worker threads pass through sendMessage to processMessage. Each must stay
	 * distinct so the switch can tell the stages apart.
	 */
	static final private int STATE_REGISTER_ENQUIRY_FINISH = 0;
	static final private int STATE_REGISTER_RESPONSE = 1; 
	static final private int STATE_SMS_VERIFY_RESPONSE = 2;

	/**
	 * Host used to build both HTTPS URLs. It is read from a system property, with a fallback when
	 * the property is unset.
	 */
	static final private String VPN_IP = System.getProperty("vpn.ip", "203.0.113.10");
	/**
	 * Evaluated when the class loads, so GoetcApp's instance and its context must already exist by
	 * then.
	 */
	static final private String CERT_PATH = GoetcApp.getInstance().getLocalContext().getFilesDir() + "/";
	static final private String CERT_NAME = "cert_example.p12";
	static final private String CERT_PASSWD = "<cert-password>";

	/**
	 * File that the decoded certificate overwrites and that isCertificateValid checks.
	 */
	static private String mCertificateFileName = CERT_PATH + CERT_NAME;
	
	/**
	 * Reset by postRegisterRequest and set from the "errcode" key of the SMS-request response.
	 * Only the value "0" counts as success in processMessage.
	 */
	private String mRegisterErrcode = "";
	/**
	 * Seconds the SMS-code send button stays enabled; it stays 0 when the response has no
	 * sms_interval key.
	 */
	private int mSmsIntervalSecond = 0;
	/**
	 * Full SMS-verify response, kept so the failure tip can show its first 20 characters.
	 */
	private String mSmsVerifyResponse = "";
	/**
	 * Set only after the certificate bytes have been written and closed. processMessage uses it to
	 * choose success.
	 */
	private boolean mCertificateSaved = false;
	/**
	 * In seconds; postRequest multiplies it by 1000 for both the connect and the read timeouts.
	 */
	private int mPostTimeoutSecond = 30;
	/**
	 * Decides whether onPause stores the user record as unverified.
	 */
	private boolean mSuccess = false;
	
	private LinearLayout register_certify_status_layout = null;

	private RememberEditText mobile_no_edt = null;
	private RememberEditText sms_code_edt = null;

	private Button register_btn = null;
	private Button cancel_btn = null;
	private Button sms_code_send_btn = null;
	private Button certify_finish_btn = null;
	private TextView register_tip_txt = null;
	/**
	 * Shared transaction data. It is initialised in onCreate, and its result_register, cert_no and
	 * desc_register fields are read after gSpiService().sendRegister returns.
	 */
	private final TransactionData trdata = GoetcApp.getInstance().gTransactionData();

	TrustManager[] xtmArray = new MytmArray[] { new MytmArray() };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			GoetcApp.getInstance().addActivity(this);
			setContentView(R.layout.register_certify);
			
			TAG = "RegisterCertify";
			setForward(false);

			setLeftCancel();
			setTopBarTitle("设备绑定");
			drawFrameInfo();

			initView();
			ConfigureActivity.autoSetNetworkType();
			trdata.initialize();
			// Setup below runs only outside register mode; in register mode the inputs stay
			// visible and binding waits for the register button.
			if( !ConfigureActivity.getRegister() )
			{
				gUserInformation().setMobileNo("");
				gUserInformation().setMobileHid(getMobileId());  
				gUserInformation().setUserName(getUserName());
				
				// && binds tighter than ||, so this reads "test card OR (neither SPI nor SVPN)".
				// For example, SPI off and SVPN off gives immediate success even for a normal
				// card.
				if( CardDictionary.isCardTest140030(gUserInformation().getCardNo()) || !ConfigureActivity.getRegisterUseSpi() && !ConfigureActivity.getRegisterUseSvpn() )
				{
					mobile_no_edt.setVisibility(View.GONE);
					sms_code_edt.setVisibility(View.GONE);
					register_btn.setVisibility(View.GONE);
					sms_code_send_btn.setVisibility(View.GONE);
					onSuccess(); // don't do register_enquiry, register_request, sms_request, but goto success directly
				}
				else if( !ConfigureActivity.getRegisterUseSvpn() )
				{
					// no svpn registration: hide the sms inputs and buttons
					mobile_no_edt.setVisibility(View.GONE);
					sms_code_edt.setVisibility(View.GONE);
					register_btn.setVisibility(View.GONE);
					sms_code_send_btn.setVisibility(View.GONE);
					// Reaching this branch with SVPN off means SPI is on, so the enquiry starts at
					// once with no button press. When SVPN is on, the inputs stay visible for the
					// SMS flow.
					if( ConfigureActivity.getRegisterUseSpi() )
						doRegisterEnquiry();
				}
			}
		} catch (Exception ex) {
			// Any setup failure is only printed, leaving the screen in whatever state it reached.
			ex.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		try {
			// An interrupted or failed binding is saved with verify flag 0 on every pause, so it
			// never stays marked as verified.
			if( !mSuccess )
			{
				gUserInformation().setVerifyOk(0);
				this.gDatabase().insertUserInfo(gUserInformation());
			}
			String tag = "register " + mSuccess;
			gUserInformation().printSelf(tag);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		super.onPause();
	}

	/**
	 * Enables the finish button so the user can leave after a failed step; mSuccess false makes
	 * onPause store the record as unverified.
	 */
	private void onFailed() {
		mSuccess = false;
		enableFinishBtn();
	}

	/**
	 * Always true outside register mode. In register mode it only checks that the certificate path
	 * is an existing regular file, not what the file contains.
	 */
	public static boolean isCertificateValid() {
		boolean success = true;
		if (ConfigureActivity.getRegister()) {
			try {
				File file = new File(mCertificateFileName);
				success = file.exists() && file.isFile();
			} catch (Exception ex) {
				success = false;
				ex.printStackTrace();
			}
		}
		return success;
	}

	/**
	 * Builds label-to-value rows for the header table. LinkedHashMap keeps insertion order, so
	 * rows appear in the order added. The card-type row is skipped when its value is invalid, and
	 * the balance row appears only when the registration type is not manual.
	 */
	private void drawFrameInfo(){
		Map<String, String> map = new LinkedHashMap<String, String>();
		String s = gUserInformation().getCardTypeName();
		if (XData.strValid(s)) {
			map.put("卡  名  称  ：", s);
		}
		s = gUserInformation().getCardNo();
		// The card number is shown only in the form returned by cardIdEncrypt.
		s = CardDictionary.cardIdEncrypt(s);
		map.put("卡          号 ：", s);
		s = gUserInformation().getPlateNo();
		map.put("车   牌  号 ：", s);

		if (!gUserInformation().isRegTypeManual()) {
			// The balance is held in cents and converted to a yuan string for display.
			int cent = gUserInformation().getCardBalance();
			s = "￥" + XData.stringMoneyCentToYuan(cent);
			map.put("当前余额 ：", s);
		}
		ViewUtil.drawTableLayout(this, map);
	}
	
	public static boolean isMobileNo(String mobileNo) {
		return XData.isMobileNo(mobileNo);
	}

	public static boolean isSmsCode(String smsCode) {
		return XData.isSmsCode(smsCode);
	}

	/**
	 * Binds the views and sets the starting button states. The finish button stays disabled until
	 * onSuccess or onFailed enables it.
	 */
	private void initView() {
		try {
			TextView register_result_txt = (TextView) findViewById(R.id.register_result_txt);
			register_certify_status_layout = (LinearLayout) findViewById(R.id.register_certify_status_layout);

			if (gUserInformation().isRegTypeManual()) {
				register_result_txt.setText("验证成功");
			} else {
				register_result_txt.setText("读卡成功");
			}

			mobile_no_edt = (RememberEditText) findViewById(R.id.mobile_no_edt);
			sms_code_edt = (RememberEditText) findViewById(R.id.sms_code_edt);

			mobile_no_edt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						public void onFocusChange(View v, boolean hasFocus) {
							if (hasFocus) {
								mobile_no_edt.getText().toString();
							}
						}
					});

			sms_code_edt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						public void onFocusChange(View v, boolean hasFocus) {
							if (hasFocus) {
								sms_code_edt.getText().toString();
							}
						}
					});

			// Both register and SMS-send clicks go to this activity's onClick.
			register_btn = (Button) findViewById(R.id.register_btn);
			register_btn.setOnClickListener(this);
			enableRegisterBtn();

			sms_code_send_btn = (Button) findViewById(R.id.sms_code_send_btn);
			sms_code_send_btn.setOnClickListener(this);
			enableRegisterBtn();

			ViewUtil.setOnClickButtonLeft(this);
			ViewUtil.setOnClickButtonRight(this);
			enableCancelBtn();
			disableFinishBtn();

			register_tip_txt = (TextView) findViewById(R.id.register_tip_txt);
			register_tip_txt.setText("");

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Marks the binding verified (flag 1), saves the user record, and sets the app's registered
	 * and bond flags. The tip gains the card status code and description when card detail is
	 * configured. Afterward, cancel is disabled and finish is the way out.
	 */
	private void onSuccess() {
		try {
			mSuccess = true;
			gUserInformation().setVerifyOk(1);
			gDatabase().insertUserInfo(gUserInformation());
			goetcApp().setRegistered(true);
			ConfigureActivity.setBondFlag(true);
			
			register_tip_txt.setTextSize(16);

			String tip = "恭喜您：绑定成功，欢迎使用金易行！";
			if (ConfigureActivity.getCardDetail()) {
				String status = "card_status=" + trdata.card_status_code + ": " + trdata.card_status_desc;
				tip += status;
			}
			showTip(true, tip);

			enableFinishBtn();
			disableCancelBtn();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The enable/disable helpers swap the background drawable together with the enabled state, so
	 * the look always matches whether the button accepts clicks.
	 */
	private void enableRegisterBtn() {
		register_btn.setEnabled(true);
		register_btn.setBackgroundResource(R.drawable.register_send_sms_btn_draw);
	}

	private void disableRegisterBtn() {
		register_btn.setEnabled(false);
		register_btn.setBackgroundResource(R.drawable.register_send_sms_btn_disable);
	}

	private void enableSmsSendBtn() {
		sms_code_send_btn.setEnabled(true);
		sms_code_send_btn.setBackgroundResource(R.drawable.register_send_sms_btn_draw);
	}

	private void disableSmsSendBtn() {
		sms_code_send_btn.setEnabled(false);
		sms_code_send_btn.setBackgroundResource(R.drawable.register_send_sms_btn_disable);
	}

	/**
	 * ok picks the normal tip colour; false picks the warning colour used for errors.
	 */
	private void showTip(boolean ok, String tip) {
		register_tip_txt.setText(tip);
		if (ok) {
			register_tip_txt.setTextColor(getResources().getColor(R.color.recharge_tip_txt));
		} else {
			register_tip_txt.setTextColor(getResources().getColor(R.color.recharge_warning_txt));
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_bottom_left:
				exitToHome();
				break;

			case R.id.btn_bottom_right:
				forwardTo(RegisterCertifyActiviy.this, HomePageActivity.class);
				break;

			// Both action buttons are disabled before any request starts. They are re-enabled in
			// processMessage once a response arrives or the SMS interval ends.
			case R.id.register_btn:
				disableRegisterBtn();
				disableSmsSendBtn();
				// Register mode and SPI mode both begin with the SPI enquiry. Otherwise the SMS
				// request is sent directly, using a fixed certificate number so that
				// checkUrlParam's certno check passes.
				if (ConfigureActivity.getRegister()) {
					doRegisterEnquiry();
				} else if (ConfigureActivity.getRegisterUseSpi()) {
					doRegisterEnquiry();
				} else {
					gUserInformation().setMobileNo(smsMobileNo());
					gUserInformation().setMobileHid(getMobileId());
					gUserInformation().setUserName(getUserName());
					gUserInformation().setVerifyOk(0);
					gUserInformation().setCertNo("000000000000000001");
					postRegisterRequest();
				}
				break;

			case R.id.sms_code_send_btn: {
				String smsCode = sms_code_edt.getText().toString();
				// An invalid code shows a warning tip and sends nothing.
				if (isSmsCode(smsCode)) {
					postSmsVerifyRequest();
				} else {
					showTip(false, "请输入6位验证码...");
				}
				break;
			}

			default:
				Log.w(TAG, "onClick no process");
		}
	}

	// Trust every server - don't check for any certificate
	private void trustAllHosts() {
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, xtmArray, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	static HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	};

	/**
	 * Sends the parameters as the URL query of a POST with no request body. It returns the
	 * response text only for HTTP 200, and an empty string for any other status or an IOException.
	 * It blocks, so callers run it on worker threads.
	 */
	private String postRequest(String url, String s) {
		String response = "";

		try {
			URL urls = new URL(url + "?" + s);
			// the query carries the sms code and personal data, so only the url is traced
			XDebug.print("postRequest=" + url);
			HttpsURLConnection conn = (HttpsURLConnection) urls.openConnection();
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(mPostTimeoutSecond * 1000);
			conn.setReadTimeout(mPostTimeoutSecond * 1000);
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);

			XDebug.print("method=" + conn.getRequestMethod());
			// Reading the response code is what sends the request and waits for the reply within
			// the timeouts.
			int code = conn.getResponseCode();
			XDebug.print("code=" + code);
			String message = conn.getResponseMessage();
			XDebug.print("message" + message);

			if (conn.getResponseCode() == 200) {
				InputStream is = conn.getInputStream(); // Read the input stream
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int len;

				// Copies the body in chunks of up to 1024 bytes until read returns -1 at end of
				// stream.
				while (true) {
					len = is.read(buffer);
					if (len == -1) {
						break;
					}
					baos.write(buffer, 0, len);
				}
				// Bytes are turned into text with the platform default charset.
				response = baos.toString();
				baos.close();
				is.close();
				String trace = response;
				// Only the first 20 characters are traced, so the certificate payload is not
				// written to the log.
				if (trace.length() > 20) {
					trace = trace.substring(0, 20);
				}

				XDebug.print("postResponse=" + trace);
			}
			conn.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Device identifier from the app's phone helper; it is sent as phone_hid and stored as the
	 * mobile hid.
	 */
	private String getMobileId() {
		String id = goetcApp().gPhone().getMobileId();
		XData.stringFillRight(id, 15);
		return id;
	}

	private void doRegisterEnquiry() {
		showTip(true, "正在提交注册申请...");
		// smsMobileNo reads and may clear the edit text, so it runs here on the UI thread before
		// the worker starts.
		gUserInformation().setMobileNo(smsMobileNo());
		gUserInformation().setMobileHid(getMobileId());
		gUserInformation().setUserName(getUserName());
		gUserInformation().setVerifyOk(0);

		new Thread(new Runnable() {
					public void run() {
						try {
							String reg_type = gUserInformation().getRegType();
							String card_no = gUserInformation().getCardNo();
							String plate_no = gUserInformation().getPlateNo();
							String cert_no = gUserInformation().getCertNo();
							String cert_type = gUserInformation().getCertType();
							// Runs off the UI thread. If this call or the copy below throws, no
							// state message is sent and the screen keeps showing the pending tip.
							gSpiService().sendRegister(reg_type, card_no, plate_no, cert_no, cert_type);
							if (trdata.result_register) {
								gUserInformation().setCertNo(trdata.cert_no);
							}
							sendMessage(STATE_REGISTER_ENQUIRY_FINISH);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}).start();
	}

	/**
	 * Uses the card number's tail as the user name, or "**" when the card number is invalid.
	 */
	private String getUserName() {
		String name = "";
		String s = gUserInformation().getCardNo();
		if (XData.strValid(s)) {
			name = CardDictionary.cardIdTail(s);
		} else {
			name = "**";
		}
		return name;
	}

	/**
	 * Returns the typed number only if it passes isMobileNo. Otherwise it clears the field and
	 * returns an empty string, so it touches the view and must run on the UI thread.
	 */
	private String smsMobileNo() {
		String s = mobile_no_edt.getText().toString();
		if (!isMobileNo(s)) {
			s = "";
			mobile_no_edt.setText(s);
		}
		return s;
	}

	/**
	 * Each value is percent-encoded before joining, so characters such as '&' or '=' inside a
	 * value cannot split the query.
	 */
	private String getRegisterUrlParam() {
		// cardid=XXX&carid=XXX&personid=XXX&phone=XXX&phone_hid=XXX
		String s = "";
		s += "cardid=" + urlEncode(gUserInformation().getCardNo()) + "&";
		s += "carid=" + urlEncode(gUserInformation().getPlateNo()) + "&";
		s += "personid=" + urlEncode(gUserInformation().getCertNo()) + "&";
		s += "phone=" + urlEncode(smsMobileNo()) + "&";
		s += "phone_hid=" + urlEncode(getMobileId());
		return s;
	}

	/**
	 * Same fields as the register query plus the typed SMS code, read from the view here before
	 * the worker starts.
	 */
	private String getSmsUrlParam() {
		// cardid=XXX&carid=XXX&personid=XXX&phone=XXX&phone_hid=XXX&sms=XXX
		String s = "";
		s += "cardid=" + urlEncode(gUserInformation().getCardNo()) + "&";
		s += "carid=" + urlEncode(gUserInformation().getPlateNo()) + "&";
		s += "personid=" + urlEncode(gUserInformation().getCertNo()) + "&";
		s += "phone=" + urlEncode(smsMobileNo()) + "&";
		s += "phone_hid=" + urlEncode(getMobileId()) + "&";
		s += "sms=" + urlEncode(sms_code_edt.getText().toString());
		return s;
	}

	// a query value, percent-encoded in UTF-8 (a space as %20)
	private static String urlEncode(String value) {
		try {
			// URLEncoder encodes a space as '+', which is replaced, so "A B" becomes "A%20B".
			// UnsupportedEncodingException is an IOException, and on it the raw value is returned.
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
		} catch (IOException e) {
			return value;
		}
	}

	/**
	 * Returns null when every field passes, otherwise "error request:" followed by one "\r\n
	 * name=value" line per failing field. The card number must be exactly 20 characters, the plate
	 * at most 20, and the other fields valid. For example, a 21-character plate and an invalid
	 * phone give two lines. An invalid phone also clears its input through smsMobileNo.
	 */
	private String checkUrlParam() {
		String error = "";
		String name = "";
		String param = gUserInformation().getCardNo();
		name = "cardno";
		if (!XData.strValid(param) || !(param.length() == 20)) {
			error += "\r\n " + name + "=" + param;
		}

		param = gUserInformation().getPlateNo();
		name = "plateno";
		if (!XData.strValid(param) || !(param.length() <= 20)) {
			error += "\r\n " + name + "=" + param;
		}

		param = gUserInformation().getCertNo();
		name = "certno";
		if (!XData.strValid(param)) {
			error += "\r\n " + name + "=" + param;
		}

		param = smsMobileNo();
		name = "phone";
		if (!XData.strValid(param) || !isMobileNo(param)) {
			error += "\r\n " + name + "=" + param;
		}

		param = getMobileId();
		name = "phone_hid";
		if (!XData.strValid(param)) {
			error += "\r\n " + name + "=" + param;
		}
		if (error.length() > 0) {
			error = "error request:" + error;
		} else {
			error = null;
		}
		return error;
	}

	/**
	 * The four response fields are cleared first, so processMessage cannot act on a previous
	 * round's result.
	 */
	private void postRegisterRequest() {
		mRegisterErrcode = "";
		mSmsIntervalSecond = 0;
		mSmsVerifyResponse = "";
		mCertificateSaved = false;

		String error = checkUrlParam();
		if (error != null) {
			showTip(false, error);
		} else {
			// Parameters are built on the UI thread because they read the edit texts.
			final String urlParam = getRegisterUrlParam();
			showTip(true, "正在获取短信验证码...");
			new Thread(new Runnable() {
						public void run() {
							try {
								String url = "https://" + VPN_IP + ":443/por/example_gen_sms.csp";
								String response = postRequest(url, urlParam);
								// Parses "key=value" pairs separated by commas. For example,
								// "errcode=0,sms_interval=60" gives errcode "0" and an interval of
								// 60. Pairs without '=' are skipped, and an empty response leaves
								// errcode empty, which leads to the failure path.
								String[] keyvalues = response.split(",");
								for (int i = 0; i < keyvalues.length; i++) {
									String[] keyvalue = keyvalues[i].split("=");
									if (keyvalue.length > 1) {
										String key = keyvalue[0];
										String value = keyvalue[1];

										if (key.equals("errcode")) {
											mRegisterErrcode = value;
											mRegisterErrcode.equals("0");
										}
										if (key.equals("sms_interval")) {
											mSmsIntervalSecond = XData.str_to_int(value);
										}
									}
								}
								sendMessage(STATE_REGISTER_RESPONSE);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}).start();
		}
	}

	/**
	 * Checks the fields, then on a worker thread posts the typed code. If the reply carries a
	 * certificate, it is written to mCertificateFileName before STATE_SMS_VERIFY_RESPONSE is sent.
	 */
	private void postSmsVerifyRequest() {
		String error = checkUrlParam();
		if (error != null) {
			showTip(false, error);
		} else {
			final String urlParam = getSmsUrlParam();
			showTip(true, "正在获取证书...");
			new Thread(new Runnable() {
						public void run() {
							try {
								String url = "https://" + VPN_IP + ":443/por/example_auth_sms.csp";
								String response = postRequest(url, urlParam);
								mSmsVerifyResponse = response;
								// a response of "1" plus separator carries the base64 certificate
								if (response.length() > 1 && response.substring(0, 1).equals("1")) {
									// Skips the leading "1" and one separator character, so
									// "1,<data>" decodes <data>. A reply of exactly two characters
									// decodes an empty string.
									String strBase64 = response.substring(2);
									BASE64Decoder decoder = new BASE64Decoder();
									byte[] buffer = decoder.decodeBuffer(strBase64);
									String fileName = mCertificateFileName;
									// Overwrites any earlier certificate file at the same path.
									FileOutputStream fout = new FileOutputStream(fileName);
									fout.write(buffer);
									fout.flush();
									fout.close();
									mCertificateSaved = true;
								}
								logOut("mCertificateSaved=" + mCertificateSaved);
								sendMessage(STATE_SMS_VERIFY_RESPONSE);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}).start();
		}
	}

	/**
	 * Runs after the base handling, using the fields and trdata that the worker set before calling
	 * sendMessage.
	 */
	protected void processMessage(int msg) {
		super.processMessage(msg);
		switch (msg) {
			case STATE_REGISTER_ENQUIRY_FINISH:
				try {
					if (trdata.result_register) {
						// Register mode and SVPN mode continue to the SMS request. With neither
						// set, the successful SPI enquiry alone completes binding.
						if (ConfigureActivity.getRegister()) {
							postRegisterRequest();
						} else if (ConfigureActivity.getRegisterUseSvpn()) {
							postRegisterRequest();
						} else {
							//连接spi登录成功
							onSuccess();
						}
					} else {
						onFailed();
						showTip(false, "注册申请失败 " + trdata.desc_register);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;

			case STATE_REGISTER_RESPONSE:
				try {
					// Opens a window for sending the code that lasts mSmsIntervalSecond seconds.
					// For example, sms_interval=60 reverts the buttons after 60000 ms. With no
					// interval in the response, the delay is 0 and the send button is disabled
					// again almost at once.
					if (mRegisterErrcode.equals("0")) {
						showTip(true, "请输入验证码...");
						enableSmsSendBtn();

						Handler mHandler = new Handler();
						mHandler.postDelayed(new Runnable() {
									public void run() {
										enableRegisterBtn();
										disableSmsSendBtn();
										showTip(true, "");
									}
								}, mSmsIntervalSecond * 1000);
					} else {
						enableRegisterBtn();
						onFailed();
						showTip(false, "获取验证码失败 " + mRegisterErrcode);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
			case STATE_SMS_VERIFY_RESPONSE:
				try {
					// Success depends only on whether the certificate file was written, not on the
					// rest of the response text.
					if (mCertificateSaved) {
						onSuccess();
					} else {
						// The failure tip shows at most the first 20 characters of the server
						// response.
						String trace = mSmsVerifyResponse;
						if (trace.length() > 20) {
							trace = trace.substring(0, 20);
						}
						onFailed();
						showTip(false, "注册失败: " + trace);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
		}
	}

	class MytmArray implements X509TrustManager {
		public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		}

		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}

}
