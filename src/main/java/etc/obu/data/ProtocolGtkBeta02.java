/*
 * Builds signed JSON request bodies for a card top-up HTTP service and turns its signed JSON
 * replies into fields of the app's shared transaction record. RequestFormater fills each request
 * in a fixed order: it sets the service name, adds the header and base fields, adds business
 * fields read from TransactionData and the user information, and then adds an MD5 signature. The
 * signature is computed over the key-sorted fields, with sign and sign_type left out.
 * ResponseFormater compares the returned service against the static lastServiceName, then checks
 * biz_result and recomputes the same signature before copying results, descriptions and returned
 * values into TransactionData, or into the separate query record for history queries. Because
 * lastServiceName is static and rewritten by every request build, the service check always
 * compares against the request formatted most recently.
 */
package etc.obu.data;

import etc.obu.activity.ConfigureActivity;
import etc.obu.activity.GoetcApp;
import etc.obu.chargetwo.TransactionData;
import etc.obu.util.XData;
import etc.obu.util.XDebug;
import etc.obu.util.XReflect;
import etc.obu.util.XTimer;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

//HTTP协议格式定义
public class ProtocolGtkBeta02 {
	private static final String    TAG = "ProtocolGtkSpi";
	/**
	 * App-wide transaction record, captured once in the constructor; request builders read from it
	 * and response parsers write into it, so a request built after a parse sees values such as
	 * session_token and biz_id set by that parse.
	 */
	private final TransactionData  trdata;
	
	private static void logOut(String msg)    {XDebug.log_i(TAG, msg);}
	private static void logErr(String msg)    {XDebug.log_e(TAG, msg);}
	private static String jsonGetString(JSONObject obj, String name) {
		return XData.jsonGetString(obj, name);
	}
	
	//接口格式规范（终端与接入服务）
	private static final String 
			serviceNameCardEnquiry  = "genvict.etccards.topup.enquiry",
			serviceNameCardVerify   = "genvict.etccards.topup.verify",
			serviceNameTransferRequest = "genvict.etccards.topup.transfer",
			serviceNameTransferCancel  = "genvict.etccards.topup.transfer.cancel",		
			serviceNameCreditRequest   = "genvict.etccards.topup.deposit",
			serviceNameCreditConfirm   = "genvict.etccards.topup.confirm"; 
	/**
	 * Static, so every instance shares it; appendServiceName overwrites it on each request build
	 * and parseBizResult compares the response's service against it. It starts empty, which skips
	 * the mismatch check until the first request is built.
	 */
	private static String lastServiceName = "";

    public ProtocolGtkBeta02() {
		GoetcApp app = GoetcApp.getInstance();
		this.trdata  = app.gTransactionData();
	}
    private String spiMobileNo() {
    	return GoetcApp.getInstance().gUserInformation().getMobileNo();	
    }
    private String spiMobileId() {
    	return GoetcApp.getInstance().gUserInformation().getMobileHid();
    }
    private String spiDeviceId() {
    	return GoetcApp.getInstance().gUserInformation().getExDeviceId();
    }
    /**
     * Picks the device type by substring: "OBU" is tested first, so a value containing both OBU
     * and READER yields "OBU"; for example "EX_READER_1" gives "READER", and anything with neither
     * is logged and sent as "MOBILE".
     */
    private String spiDeviceType() {
    	String deviceType = GoetcApp.getInstance().gUserInformation().getExDeviceType();
    	String type;
    	if (deviceType.contains("OBU")) {
    		type = "OBU";
    	} else if (deviceType.contains("READER")) {
    		type = "READER";
    	} else {
    		logErr("deviceType=" + deviceType + ", unknown type");
    		type = "MOBILE";
    	}
    	return type;
    }
    
    /**
     * Exact, case-sensitive match: "DEBIT" and "CREDIT" pass through, and any other value, "debit"
     * included, is logged and replaced by "CREDIT".
     */
    private String formatCardType(String cardType) {
    	String card_type;
    	if ( cardType.equals("DEBIT") 
    			|| cardType.equals("CREDIT") ) {
    		card_type = cardType;
    	} else {
    		logErr("cardType="+cardType+", unknown type");
    		card_type = "CREDIT";
    	}
    	
    	return card_type;
    }
    //卡号转换为平台卡号
    private String formatCardNo(String cardId) {
    	String card_no;
    	if (CardDictionary.isValidCardId(cardId, "formatCardNo") == false) {
    		card_no = "";
    	} else if (CardDictionary.isCardGtk(cardId)) {
    		card_no = CardDictionary.transCardGtkNetCode(cardId);
    	} else {
    		card_no = cardId;
    	}
    	return card_no;
    }
    
    
    /**
     * Runs the signer on a sample object. Because its key is "signtype", not "sign_type", the
     * sign_type removal logs "not found" and the string hashed is
     * "a=aaa&b=bbb&signtype=sign_type"; the digest is only computed, not returned.
     */
    public static void testSignData() {
    	JSONObject reqObj = new JSONObject();
    	
    	try {
    		reqObj.put("signtype", "sign_type");
    		reqObj.put("sign", "sign_value");
    		reqObj.put("b", "bbb");
    		reqObj.put("a", "aaa");
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
    	signJsonObject(reqObj);
    }
    
    //按键名排序后拼接(去掉sign_type与sign), 取MD5
    private static String signJsonObject(JSONObject reqObj) {
    	if (reqObj == null) {
    		return "";
    	}
    	
    	TreeMap<String,String> signPair = new TreeMap<String,String>();
    	
    	if (XReflect.parseJsonToMap(reqObj, signPair) ) {
    		if ( signPair.containsKey("sign_type") ) {
    			signPair.remove("sign_type");
        	} else {
        		logErr("remove key(sign_type) not found");
        	}
        	if ( signPair.containsKey("sign") ) {
        		signPair.remove("sign");
        	} else {
        		logErr("remove key(sign) not found");
        	}
    	}
    	
    	String signStr = makeSignString(signPair);
    	return MD5Util.getMD5String(signStr);
    }
    
    /**
     * Joins entries in map order as key=value separated by "&", with no URL encoding; a null value
     * becomes empty. For example, {a:"1", b:null, c:"x"} gives "a=1&b=&c=x". Any exception while
     * iterating turns the whole result into "".
     */
    private static String makeSignString(Map<String,String> signPair) {
    	if (signPair == null) {
    		return "";
    	}
    	
    	String result = "", value, temp;
    	try {
	    	Iterator<String> it = signPair.keySet().iterator();
	    	Object obj, key, data;
	    	while(it.hasNext()){
	    		 key  = it.next();
	    		 data = signPair.get(key);
	    		 if (data == null) {
	    			 value = "";
	    		 } else {
	    			 value = data.toString();
	    		 }
	    		 temp  = result;
	    		 if (temp.length() > 0) {
	    			 temp += "&";
	    		 }
	    		 result= temp + key + "=" + value;
	    	}
    	} catch (Exception e) {
    		result = "";
    		e.printStackTrace();
    	}
    	return result;
    }
    /**
     * Same sorted key=value string as the signer uses, but sign and sign_type are kept. setEcho
     * uses it to measure the request's current length.
     */
    public static String jsonToUrl(JSONObject reqObj) {
    	if (reqObj == null) {
    		return "";
    	}
    	TreeMap<String,String> signPair = new TreeMap<String,String>();
    	if (XReflect.parseJsonToMap(reqObj, signPair) ) {
        	return makeSignString(signPair);
    	} else {
    		return "";
    	}
    }
    
    
    /**
     * Non-static inner class, so instances are made from a ProtocolGtkBeta02 and read its trdata.
     * Every public setter runs the same sequence, and signData must stay last because the digest
     * covers only the fields already present.
     */
    public class RequestFormater {

        /**
         * The enquiry carries no session_token; that token comes back in the enquiry response and
         * appendBizCommon sends it in later top-up requests.
         */
        public void setCardEnquiry(JSONObject reqObj) {
        	appendServiceName(reqObj, serviceNameCardEnquiry);
        	appendHeadData(reqObj);
        	appendBaseData(reqObj);
        	appendBizCardEnquiry(reqObj);
        	signData(reqObj);
        }
		public void setCardVerify(JSONObject reqObj) {
        	appendServiceName(reqObj, serviceNameCardVerify);
        	appendHeadData(reqObj);
        	appendBaseData(reqObj);
        	appendBizCardVerify(reqObj);
        	signData(reqObj);
		}        
		public void setTransferRequest(JSONObject reqObj) {
        	appendServiceName(reqObj, serviceNameTransferRequest);
        	appendHeadData(reqObj);
        	appendBaseData(reqObj);
        	appendBizTransferRequest(reqObj);
        	signData(reqObj);
		} 
		public void setTransferCancel(JSONObject reqObj) {
        	appendServiceName(reqObj, serviceNameTransferCancel);
        	appendHeadData(reqObj);
        	appendBaseData(reqObj);
        	appendBizTransferCancel(reqObj);
        	signData(reqObj);
		} 		
		public void setCreditRequest(JSONObject reqObj) {
        	appendServiceName(reqObj, serviceNameCreditRequest);
        	appendHeadData(reqObj);
        	appendBaseData(reqObj);
        	appendBizCreditRequest(reqObj);
        	signData(reqObj);
		}   	
		public void setCreditConfirm(JSONObject reqObj) {
        	appendServiceName(reqObj, serviceNameCreditConfirm);
        	appendHeadData(reqObj);
        	appendBaseData(reqObj);
        	appendBizCreditConfirm(reqObj);
        	signData(reqObj);
		} 		
		/**
		 * Unlike the top-up requests, the card number and identity fields come from the arguments
		 * rather than from trdata.
		 */
		public void setRegister(JSONObject reqObj, String reg_type,
				String card_no, String plate_no, String cert_no, String cert_type) {
        	appendServiceName(reqObj, "genvict.etccards.register");
        	appendHeadData(reqObj);
        	appendBaseData(reqObj);
        	appendBizRegister(reqObj, reg_type, card_no, plate_no, cert_no, cert_type);
        	signData(reqObj);
		} 
		/**
		 * Pads echo_data so that the measured query string reaches 1024 characters. If the string
		 * up to "&echo_data=" is 300 characters long, remain is 724 and that many random
		 * characters are added. The measurement includes the empty sign placeholder, which
		 * signData then replaces.
		 */
		public void setEcho(JSONObject reqObj) {
        	appendServiceName(reqObj, "genvict.etccards.query.echo");
        	appendHeadData(reqObj);
        	appendBaseData(reqObj);
        	//计算其余参数的长度, 补齐echo字段
        	String signStr = jsonToUrl(reqObj);
        	String temp    = signStr + "&echo_data=";
        	int remain     = 1024 - temp.length();
        	appendBizEcho(reqObj, remain);
        	signStr = jsonToUrl(reqObj);
        	signData(reqObj);
		}
		/**
		 * Only the service, header and base fields are signed here; the request has no business
		 * fields.
		 */
		public void setVersionRequest(JSONObject reqObj) {
        	appendServiceName(reqObj, "genvict.goetc.app.version");
        	appendHeadData(reqObj);
        	appendBaseData(reqObj);
        	signData(reqObj);
		} 		
		/**
		 * appendBizQueryTopup caps result_count at 20, so a request for 50 asks for 20.
		 */
		public void setQueryTopup(JSONObject reqObj, String card_no, int result_count) {
			if (CardDictionary.isCardGtk(card_no)) {
				appendServiceName(reqObj, "genvict.etccards.query.apptopup");
			} else {
				appendServiceName(reqObj, "genvict.etccards.query.apptopup");
			}        	
        	appendHeadData(reqObj);
        	appendBaseData(reqObj);
        	appendBizQueryTopup(reqObj, card_no, result_count);
        	signData(reqObj);
		} 		
		/**
		 * Only Gtk cards get a service name from this call. For other cards an error is logged,
		 * and the object is still given the remaining fields and signed.
		 */
		public void setQueryCharge(JSONObject reqObj, String card_no, int result_count) {
			if (CardDictionary.isCardGtk(card_no)) {
				appendServiceName(reqObj, "genvict.etccards.query.charge");
			} else {
				logErr("setQueryCharge: support gtk only, card_no="+card_no);
			}
        	appendHeadData(reqObj);
        	appendBaseData(reqObj);
        	appendBizQueryCharge(reqObj, card_no, result_count);
        	signData(reqObj);
		} 			
		
		//构造签名字段
		private void signData(JSONObject reqObj) {
			String sign = signJsonObject(reqObj);
			try {
				reqObj.put("sign", sign);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		//构造服务名
		private void appendServiceName(JSONObject reqObj, String name) {
			try {
				reqObj.put("service", name);
				lastServiceName = name;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		//构造头部数据
		private void appendHeadData(JSONObject reqObj) {
			try {
				reqObj.put("charset", "UTF-8");
				reqObj.put("sign",    "");
				reqObj.put("sign_type", "MD5");
				reqObj.put("version", "1.0");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		//构造基础数据
		private void appendBaseData(JSONObject reqObj) {
			try {
				reqObj.put("req_id", "");
				reqObj.put("timestamp", XTimer.datetimeString("yyyyMMddHHmmss"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		//构造业务数据1
		private void appendBizCardEnquiry(JSONObject reqObj) {
			try {
		    	reqObj.put("client_id",  "GENVICT");
		    	reqObj.put("biz_type",   "TOPUP");
		    	
		    	String card_no;
		    	card_no = formatCardNo( trdata.card_no );
		    	reqObj.put("card_no",    card_no);
		    	
		    	reqObj.put("mobile_no",  spiMobileNo());
		    	reqObj.put("mobile_hid", spiMobileId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		//构造业务数据, 公共数据
		private void appendBizCommon(JSONObject reqObj) {
			try {
		    	reqObj.put("client_id",  "GENVICT");
		    	reqObj.put("session_token", trdata.session_token);  //公共字段
		    	
		    	reqObj.put("biz_type",   "TOPUP");
		    	reqObj.put("card_no",    formatCardNo( trdata.card_no ) );
		    	reqObj.put("mobile_no",  spiMobileNo());
		    	reqObj.put("mobile_hid", spiMobileId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		//构造业务数据2
		private void appendBizCardVerify(JSONObject reqObj) {
			try {
		    	appendBizCommon(reqObj);
		    	
		    	// Sends the balance read from the card, not the card_balance field that the credit
		    	// requests use.
		    	reqObj.put("card_balance", trdata.credit_read_card_balance);
		    	
		    	//固定字段
		    	reqObj.put("device_type",  spiDeviceType());
		    	reqObj.put("device_id",    spiDeviceId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		//构造业务数据3
		private void appendBizTransferRequest(JSONObject reqObj) {
			try {
		    	appendBizCommon(reqObj);
		    	
		    	// The acquirer id is fixed and is the same value parseBizCardEnquiry assigns as
		    	// pay_type for transfer-capable cards.
		    	reqObj.put("acq_id",  "alipay");
		    	reqObj.put("ord_amt", trdata.ord_amt);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		//构造业务数据4
		private void appendBizTransferCancel(JSONObject reqObj) {
			try {
		    	appendBizCommon(reqObj);
		    	
		    	// biz_id is the id stored from the earlier transfer response, identifying which
		    	// transfer to cancel.
		    	reqObj.put("biz_id",  trdata.biz_id);
		    	reqObj.put("acq_id",  "alipay");
		    	reqObj.put("ord_amt", trdata.ord_amt);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		//构造业务数据5
		private void appendBizCreditRequest(JSONObject reqObj) {
			try {
		    	appendBizCommon(reqObj);
		    	
		    	// Counter, random and MAC1 are card values from the load-initialization step; the
		    	// server answers with a MAC2 APDU that parseBizCreditRequest stores.
		    	reqObj.put("pay_type",     trdata.pay_type);
		    	reqObj.put("ord_amt",      trdata.ord_amt);
		    	reqObj.put("card_balance", trdata.card_balance);
		    	reqObj.put("card_counter", trdata.card_counter);
		    	reqObj.put("card_random",  trdata.card_random);
		    	reqObj.put("card_mac1",    trdata.card_mac1);
		    	
		    	//固定字段
		    	reqObj.put("device_type",  spiDeviceType());
		    	reqObj.put("device_id",    spiDeviceId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		//构造业务数据6
		private void appendBizCreditConfirm(JSONObject reqObj) {
			try {
		    	appendBizCommon(reqObj);
		    	
		    	// biz_id ties the confirmation to the credit request; result reports whether
		    	// writing the card succeeded, and card_tac carries the card's transaction code.
		    	reqObj.put("biz_id",       trdata.biz_id);
		    	//写卡成功, 提交SUCCESS
		    	if (trdata.write_card_ok)
		    		reqObj.put("result",       "SUCCESS");
		    	else 
		    		reqObj.put("result",       "FAIL");
		    	
		    	reqObj.put("result_desc",  "");
		    	
		    	reqObj.put("pay_type",     trdata.pay_type);
		    	reqObj.put("ord_amt",      trdata.ord_amt);
		    	reqObj.put("card_balance", trdata.card_balance);
		    	//写卡认证码
		    	reqObj.put("card_tac",    trdata.card_tac); 
		    	
		    	//固定字段
		    	reqObj.put("device_type",  spiDeviceType());
		    	reqObj.put("device_id",    spiDeviceId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		//构造业务数据, 卡注册 配置功能
		private void appendBizRegister(JSONObject reqObj, String reg_type,
				String card_no, String plate_no, String cert_no, String cert_type) {
			try {
				reqObj.put("client_id", "GENVICT");
				reqObj.put("biz_type", "TOPUP");
				reqObj.put("reg_type", reg_type);
				reqObj.put("card_no",  formatCardNo(card_no) );
				reqObj.put("plate_no", plate_no );
				reqObj.put("cert_no",  cert_no);
				reqObj.put("cert_type",cert_type);
				reqObj.put("mobile_no",spiMobileNo());
				reqObj.put("mobile_hid", spiMobileId());
				//固定字段
		    	reqObj.put("device_type",  spiDeviceType());
		    	reqObj.put("device_id",    spiDeviceId());				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		//构造业务数据, echo包
		private void appendBizEcho(JSONObject reqObj, int echoDataLength) {
			try {
		    	// The length comes from setEcho's 1024-character target, so echo_data alone sets
		    	// the final size of the request.
		    	String echoData = XData.getRadomString(echoDataLength);
		    	reqObj.put("echo_data", echoData);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		private void appendBizQueryTopup(JSONObject reqObj, String card_no, int count) {
			try {
				// Only the upper bound is enforced; zero or negative counts are sent as given, and
				// begin_sn is always "0", so results start from the first entry.
				if (count > 20)
					count = 20; //最多20条
				
		    	reqObj.put("client_id",  "GENVICT");
		    	
		    	reqObj.put("biz_type",   "TOPUP");
		    	reqObj.put("card_no",    formatCardNo(card_no));
		    	
		    	reqObj.put("begin_sn",    "0");
		    	reqObj.put("result_count",XData.int_to_str(count));
		    	
		    	reqObj.put("mobile_no",  spiMobileNo());
		    	reqObj.put("mobile_hid", spiMobileId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		private void appendBizQueryCharge(JSONObject reqObj, String card_no, int count) {
			try {
				// Same cap and fields as the top-up query; only the service name chosen by
				// setQueryCharge differs.
				if (count > 20)
					count = 20; //最多20条
				
		    	reqObj.put("client_id",  "GENVICT");
		    	
		    	reqObj.put("biz_type",   "TOPUP");
		    	reqObj.put("card_no",    formatCardNo(card_no));
		    	
		    	reqObj.put("begin_sn",    "0");
		    	reqObj.put("result_count",XData.int_to_str(count));
		    	
		    	reqObj.put("mobile_no",  spiMobileNo());
		    	reqObj.put("mobile_hid", spiMobileId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}		
    }
    
    public class ResponseFormater {

		/**
		 * Recomputes the signature over the response with sign and sign_type removed and compares
		 * it to the received sign. A missing or invalid value on either side, a mismatch, or any
		 * exception gives false; of the header fields read, only sign is compared.
		 */
		public boolean parseHeadData(JSONObject resObj) {
			try {
		    	String service  =  jsonGetString(resObj, "service");
		    	String charset  =  jsonGetString(resObj, "charset");
		    	String sign_type=  jsonGetString(resObj, "sign_type");
		    	String sign     =  jsonGetString(resObj, "sign");
		    	
		    	String md5 = signJsonObject(resObj);
		    	//签名不符(或无签名)的响应按失败处理
		    	if (XData.strValid(md5) && XData.strValid(sign)) {
		    		return md5.equals(sign);
		    	}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		//响应数据
		public void parseBaseData(JSONObject resObj) {
			try {
				String timestamp = jsonGetString(resObj, "timestamp");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		private String parseBizResultDesc(JSONObject resObj) {
			String biz_result_desc;
			biz_result_desc = jsonGetString(resObj, "biz_result_desc");
			return biz_result_desc;
		}
		/**
		 * The status code and description are stored in trdata before any check, so they reflect
		 * this reply even when it fails. The result is true only when there is no service
		 * mismatch, biz_result is "SUCCESS" and the signature verifies. For example, if the last
		 * request was topup.verify and the reply says topup.enquiry, service_name_match becomes
		 * false and the result is false. Services outside the top-up prefix, such as queries, skip
		 * the mismatch check.
		 */
		private boolean parseBizResult(JSONObject resObj) {
			boolean result = false;
			try {
				String biz_result = jsonGetString(resObj, "biz_result");
				String biz_result_code = jsonGetString(resObj, "biz_result_code");
				String biz_result_desc = parseBizResultDesc(resObj);
				
				trdata.card_status_code = biz_result_code;
				trdata.card_status_desc = biz_result_desc;
				if (!isValidCardStatusCode(trdata.card_status_code)) {
					logErr("biz_result_code="+trdata.card_status_code+", desc="+trdata.card_status_desc);
				}
				
				trdata.service_name_match = true;
				String service  =  jsonGetString(resObj, "service");
				if (XData.strValid(service) && XData.strValid(lastServiceName)
						&& lastServiceName.contains("genvict.etccards.topup")
						&& !service.equals(lastServiceName) ) {
					logErr("service(" + service + ") != serviceRequest(" + lastServiceName + ")");
					trdata.service_name_match = false;
				} else if ( biz_result.equals("SUCCESS") && parseHeadData(resObj) ) {
					result = true;
				} else {
					logErr("biz_result=" + biz_result + ", biz_result_code=" + biz_result_code);
					logErr("biz_result_desc=" + biz_result_desc);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		
		/**
		 * On success, card_status selects permission and pay type: "00" means transfer; "01" means
		 * transfer when biz_status is "20" and prepaid otherwise; "02" means STATUS_ALIPAY; "99"
		 * and any other value mean forbidden, with pay_type left empty. A missing session_token
		 * marks the enquiry as failed, but the remaining fields are still copied.
		 */
		public void parseBizCardEnquiry(JSONObject resObj) {
			try {
				if (!parseBizResult(resObj) ) {
					trdata.result_card_enquiry = false;
					trdata.desc_card_enquiry   = jsonGetString(resObj, "biz_result_desc");
				} else {
					trdata.result_card_enquiry = true;
					trdata.desc_card_enquiry   = "";
					
					trdata.session_token = jsonGetString(resObj, "session_token");
					if ( !XData.strValid(trdata.session_token) ) {
						logErr("CardEnquiry: session_token="+trdata.session_token);
						trdata.result_card_enquiry = false;
						trdata.desc_card_enquiry   = "session_token=null";
					}
					
					trdata.valid_from = jsonGetString(resObj, "valid_from");
					trdata.valid_through = jsonGetString(resObj, "valid_through");
					trdata.max_ord_amt = jsonGetString(resObj, "max_ord_amt");
					trdata.card_status = jsonGetString(resObj, "card_status");
					trdata.topup_fails = jsonGetString(resObj, "topup_fails");
					trdata.retry_left  = jsonGetString(resObj, "retry_left");
					trdata.biz_status  = jsonGetString(resObj, "biz_status");
					
					String status = trdata.card_status;
					trdata.pay_type    = "";
					// Both limits come from the same max_ord_amt string; XData.str_to_int converts
					// it.
					trdata.max_transfer_amount = XData.str_to_int(trdata.max_ord_amt);
					trdata.max_credit_amount   = XData.str_to_int(trdata.max_ord_amt);
					if (status.equals("00")) {
						trdata.card_permission = CardPermission.STATUS_TRANSFER.toString();
						trdata.pay_type = "alipay";
					} else if (status.equals("01")) {
						if (trdata.biz_status.equals("20")) {
							trdata.card_permission = CardPermission.STATUS_TRANSFER.toString();
							trdata.pay_type = "alipay";
						} else {
							trdata.card_permission = CardPermission.STATUS_PREPAID.toString();
							trdata.pay_type = "prepaid";
						}
					} else if (status.equals("02")) {
						trdata.card_permission = CardPermission.STATUS_ALIPAY.toString();
						trdata.pay_type = "alipay";
					} else if (status.equals("99")) {
						trdata.card_permission = CardPermission.STATUS_FOBIDDEN.toString();
					} else {
						trdata.card_permission = CardPermission.STATUS_FOBIDDEN.toString();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}	

		public void parseBizCardVerify(JSONObject resObj) {
			try {
				if (!parseBizResult(resObj) ) {
					trdata.result_card_verify = false;
					trdata.desc_card_verify   = jsonGetString(resObj, "biz_result_desc");
				} else {
					trdata.result_card_verify = true;
					trdata.desc_card_verify   = "";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * biz_id and pay_gateway are kept for later steps: the cancel and credit requests reuse
		 * the stored biz_id.
		 */
		public void parseBizTransferRequest(JSONObject resObj) {
			try {
				if (!parseBizResult(resObj) ) {
					trdata.result_transfer_request = false;
					trdata.desc_transfer_request   = jsonGetString(resObj, "biz_result_desc");
				} else {
					trdata.result_transfer_request = true;
					trdata.desc_transfer_request   = "";
					
					trdata.biz_id      = jsonGetString(resObj,  "biz_id");
					trdata.pay_gateway = jsonGetString(resObj,  "pay_gateway");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		public void parseBizTransferCancel(JSONObject resObj) {
			try {
				if (!parseBizResult(resObj) ) {
					trdata.result_transfer_cancel = false;
					trdata.desc_transfer_cancel   = jsonGetString(resObj, "biz_result_desc");
				} else {
					trdata.result_transfer_cancel = true;
					trdata.desc_transfer_cancel   = "";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}		
		
		/**
		 * datetime_mac_2 is filled only when apdu_type is exactly "MAC2"; any other type clears it
		 * and is logged, while apdu itself is always stored.
		 */
		public void parseBizCreditRequest(JSONObject resObj) {
			try {
				if (!parseBizResult(resObj) ) {
					trdata.result_credit_request = false;
					trdata.desc_credit_request   = jsonGetString(resObj, "biz_result_desc");
				} else {
					trdata.result_credit_request = true;
					trdata.desc_credit_request   = "";
					
					trdata.biz_id         = jsonGetString(resObj,  "biz_id");
					trdata.apdu_type      = jsonGetString(resObj,  "apdu_type");
					trdata.apdu           = jsonGetString(resObj,  "apdu");
					
					if (trdata.apdu_type.equals("MAC2")) {
						trdata.datetime_mac_2 = jsonGetString(resObj,  "apdu");
					} else {
						trdata.datetime_mac_2 = "";
						logErr("CreditRequest apdu_type="+trdata.apdu_type);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		public void parseBizCreditConfirm(JSONObject resObj) {
			try {
				if (!parseBizResult(resObj) ) {
					trdata.result_credit_confirm = false;
					trdata.desc_credit_confirm   = jsonGetString(resObj, "biz_result_desc");
				} else {
					trdata.result_credit_confirm = true;
					trdata.desc_credit_confirm   = "";
					
					trdata.biz_id      = jsonGetString(resObj,  "biz_id");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}	
		
		/**
		 * On success the server's cert_type and cert_no replace the stored values.
		 */
		public void parseBizRegister(JSONObject resObj) {
			try {
				if (!parseBizResult(resObj) ) {
					trdata.result_register = false;
					trdata.desc_register   = jsonGetString(resObj, "biz_result_desc");
				} else {
					trdata.result_register = true;
					trdata.desc_register   = "";
					
					trdata.cert_type = jsonGetString(resObj, "cert_type");
					trdata.cert_no   = jsonGetString(resObj, "cert_no");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}	
		
		/**
		 * Does not use parseBizResult, so success here means only that the signature verifies. The
		 * version field is split on "-": "2.1-35" gives name "2.1" and code "35", extra parts are
		 * ignored, and a value without "-" only logs.
		 */
		public void parseBizVersionRequest(JSONObject resObj) {

			try {
				trdata.result_version     = parseHeadData(resObj);
				trdata.desc_version       = "";
					
				String version =  jsonGetString(resObj, "version");
				String[] pair = version.split("-");
				if (pair.length < 2) {
					logErr("parse version="+version);
				} else {
					trdata.version_name = pair[0];
					trdata.version_code = pair[1];
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		public void parseBizQueryTopup(JSONObject resObj) {
			try {
				// Writes results into the separate query record, but parseBizResult still writes
				// the status code and description into the main transaction record.
				TransactionData trdata = GoetcApp.getInstance().gQueryData();
				
				if (!parseBizResult(resObj) ) {
					trdata.result_query_topup = false;
					trdata.desc_query_topup   = jsonGetString(resObj, "biz_result_desc");
				} else {
					trdata.result_query_topup = true;
					trdata.desc_query_topup   = "";
					
					//字符串转换为结构类型
					String resultCount =  jsonGetString(resObj,  "biz_result_count");
					trdata.biz_result_count = XData.str_to_int(resultCount);
					trdata.biz_result_data = jsonGetString(resObj,  "biz_result_data");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		public void parseBizQueryCharge(JSONObject resObj) {
			try {
				// Same as parseBizQueryTopup, with the charge result fields of the query record.
				TransactionData trdata = GoetcApp.getInstance().gQueryData();
				
				if (!parseBizResult(resObj) ) {
					trdata.result_query_charge = false;
					trdata.desc_query_charge   = jsonGetString(resObj, "biz_result_desc");
				} else {
					trdata.result_query_charge = true;
					trdata.desc_query_charge   = "";
					
					//字符串转换为结构类型
					String resultCount =  jsonGetString(resObj,  "biz_result_count");
					trdata.biz_result_count = XData.str_to_int(resultCount);
					trdata.biz_result_data = jsonGetString(resObj,  "biz_result_data");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }

    //网络交互URL
    
    public String  urlTopup() {
    	// Top-up calls go to the base URL, while query and register calls below use the outer URL
    	// and the version check uses the home URL.
    	return ConfigureActivity.getNetworkBaseUrl() + "/topup" + "/etccards";
    }
    public String  urlQuery() {
    	return ConfigureActivity.getNetworkOutterUrl() + "/query" + "/etccards";
    }      
    public String  urlRegister() { //注册接口、配置功能接口
    	return ConfigureActivity.getNetworkOutterUrl() + "/register" + "/etccards";
    }
    public String  urlVersion() {
    	return ConfigureActivity.getHomeNetworkUrl() + "/app/version";
    }
    
    //静态帮助函数
    public static boolean isValidCardStatusCode(String statusCode) {
		// Only the exact string "00" counts as valid; null, empty or any other code is logged by
		// parseBizResult.
		if (XData.strValid(statusCode) &&
				statusCode.equals("00"))
			return true;
		return false;
	}
    
    //enqiry接口的状态定义
    public enum CardPermission
	{   
    	/**
    	 * toInt returns the ordinal, so the constant order fixes the integer values: TRANSFER 0,
    	 * PREPAID 1, ALIPAY 2, FOBIDDEN 3. Reordering the constants changes those numbers.
    	 */
    	STATUS_TRANSFER,      //00 转账
	    STATUS_PREPAID,       //01 预付
	    STATUS_ALIPAY,        //02 转账
	    STATUS_FOBIDDEN,      //99 及其他, 不可用
	    ;
		
		public static int toInt(CardPermission v) 
	    { 
	        return (v.ordinal()); 
	    }
    }
}
