/*
 * Android service that runs the steps of a card transaction against the server. Each send method
 * builds a JSON request with a ProtocolGtkBeta02.RequestFormater, turns it into URL form, sends it
 * through a new WebConnector and passes the JSON reply to a ResponseFormater. After that it reads
 * fields on the app-wide TransactionData objects from GoetcApp. initialize, run from
 * extraOnConnected, must come first, since it creates the protocol and both formatters; only
 * sendVersionRequest waits for it. The transaction steps retry until service_name_match is set
 * and, in finally, always store the TransactionData with a status tag, while echo and query calls
 * store nothing.
 */
package etc.obu.data;

import android.content.Intent;
import android.os.IBinder;

import etc.obu.activity.BaseService;
import etc.obu.activity.GoetcApp;
import etc.obu.chargetwo.TransactionData;
import etc.obu.util.XData;
import etc.obu.util.XTimer;

import org.json.JSONException;
import org.json.JSONObject;

public class SpiService extends BaseService
{
	public static final String ACTION_NO_RESPONSE = "etc.obu.data.SPI.NO_RESPONSE";
	/**
	 * Extra attempts for each transaction step: the do-while runs once and then repeats while
	 * --count >= 0, so 3 gives at most 4 attempts (the count runs 2, 1, 0, -1).
	 */
	private int mWaitServiceNameCount = 3;

	@Override
	public void onCreate()
	{
		super.onCreate();
		TAG = "SpiService";
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return super.onBind(intent);
	}

	@Override
	protected Class<?> intentClass()
	{
		return SpiService.class;
	}

	@Override
	protected void extraOnConnected()
	{
		super.extraOnConnected();
		initialize();
	}

	/**
	 * Polls up to 10 times, 300 ms apart (about 3 s), for initialize to run, since it only happens
	 * once the service is connected.
	 */
	private boolean waitForInitialize()
	{
		for (int i = 10; i > 0; --i)
		{
			if (mProtocol == null)
				XTimer.delayms(300);
			else
				break;
		}
		if (mProtocol == null)
		{
			logErr("waitForInitialize failed");
			return false;
		}
		return true;
	}

	private ProtocolGtkBeta02 mProtocol;
	private ProtocolGtkBeta02.RequestFormater mRequestFormater;
	private ProtocolGtkBeta02.ResponseFormater mResponseFormater;

	/**
	 * Both formatters are inner instances of the same protocol object, so they share its state.
	 */
	public void initialize()
	{
		mProtocol = new ProtocolGtkBeta02();
		mRequestFormater = mProtocol.new RequestFormater();
		mResponseFormater = mProtocol.new ResponseFormater();
	}

	/**
	 * Posts the request in URL form and returns the parsed JSON reply, or null when the encoded
	 * request is empty, the reply is empty or not JSON, or any exception occurs; callers treat
	 * null as "no response".
	 */
	private JSONObject sendRequest(String url, JSONObject req)
	{
		try
		{
			String request = ProtocolGtkBeta02.jsonToUrl(req);
			if (XData.strValid(request))
			{
				WebConnector webConnector = new WebConnector();
				String response = webConnector.postRequest(url, request);
				if (XData.strValid(response))
				{
					JSONObject jsonResp;
					try
					{
						jsonResp = new JSONObject(response);
						if (jsonResp != null)
						{
							return jsonResp;
						}
					} catch (JSONException e)
					{
						logErr("sendRequest: response=" + response);
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same contract as sendRequest, but sends with GET.
	 */
	private JSONObject getRequest(String url, JSONObject req)
	{
		try
		{
			String request = ProtocolGtkBeta02.jsonToUrl(req);
			if (XData.strValid(request))
			{
				WebConnector webConnector = new WebConnector();
				String response = webConnector.getRequest(url, request);
				if (XData.strValid(response))
				{
					JSONObject jsonResp;
					try
					{
						jsonResp = new JSONObject(response);
						if (jsonResp != null)
						{
							return jsonResp;
						}
					} catch (JSONException e)
					{
						e.printStackTrace();
						logErr("getRequest: response=" + response);
					}
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * An empty card number ends the method without a network call, but finally still stores the
	 * record as "enquiry". Each attempt clears the result, description and match flag, so nothing
	 * left over from an earlier attempt counts. A null reply does not leave the loop: it uses up
	 * an attempt just as a mismatch does.
	 */
	public void sendCardEnquiry()
	{
		String TAG = "sendCardEnquiry: ";
		TransactionData trdata = gTransactionData();
		int waitServiceCount = mWaitServiceNameCount;
		try
		{
			if (!XData.strValid(trdata.card_no))
			{
				trdata.desc_card_enquiry = "卡号为空";
				return;
			}
			do
			{
				trdata.result_card_enquiry = false;
				trdata.desc_card_enquiry = "";
				trdata.service_name_match = false;
				JSONObject req = new JSONObject();
				mRequestFormater.setCardEnquiry(req);
				String url = mProtocol.urlTopup();
				JSONObject response = sendRequest(url, req);
				if (response == null)
				{
					logErr(TAG + "response null");
					trdata.desc_card_enquiry = tipNoResponse();
				} else
				{
					mResponseFormater.parseBizCardEnquiry(response);
					if (!trdata.service_name_match)
					{
						logErr(TAG + "service_name_match=false");
						trdata.desc_card_enquiry = tipErrorData();
					}
					else break;
				}
			} while (--waitServiceCount >= 0);
			// The counter only drops below zero when every attempt ended without a match; a break
			// leaves it at zero or above.
			if(waitServiceCount < 0)
				logErr("waitServiceCount<0");
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			insertTrdata("enquiry");
		}
	}

	/**
	 * Same retry pattern as the enquiry, using the verify fields and stored as "verify".
	 */
	public void sendCardVerify()
	{
		String TAG = "sendCardVerify: ";
		TransactionData trdata = gTransactionData();
		int waitServiceCount = mWaitServiceNameCount;
		try
		{
			if (!XData.strValid(trdata.card_no))
			{
				trdata.desc_card_verify = "卡号为空";
				return;
			}
			do
			{
				trdata.result_card_verify = false;
				trdata.desc_card_verify = "";
				trdata.service_name_match = false;
				JSONObject req = new JSONObject();
				mRequestFormater.setCardVerify(req);
				String url = mProtocol.urlTopup();
				JSONObject response = sendRequest(url, req);
				if (response == null)
				{
					logErr(TAG + "response null");
					trdata.desc_card_verify = tipNoResponse();
				} else
				{
					mResponseFormater.parseBizCardVerify(response);
					if (!trdata.service_name_match)
					{
						logErr(TAG + "service_name_match=false");
						trdata.desc_card_verify = tipErrorData();
					}
					else break;
				}
			} while (--waitServiceCount >= 0);
			if(waitServiceCount < 0)
				logErr("waitServiceCount<0");
		} catch (Exception e)
		{
			e.printStackTrace();
		}finally
		{
			insertTrdata("verify");
		}
	}

	/**
	 * Same retry pattern with no card-number check; stored as "transfer".
	 */
	public void sendTransferRequest()
	{
		String TAG = "sendTransferRequest: ";
		TransactionData trdata = gTransactionData();
		int waitServiceCount = mWaitServiceNameCount;
		try
		{
			do
			{
				trdata.result_transfer_request = false;
				trdata.desc_transfer_request = "";
				trdata.service_name_match = false;
				JSONObject req = new JSONObject();
				mRequestFormater.setTransferRequest(req);
				String url = mProtocol.urlTopup();
				JSONObject response = sendRequest(url, req);
				if (response == null)
				{
					logErr(TAG + "response null");
					trdata.desc_transfer_request = tipNoResponse();
				} else
				{
					mResponseFormater.parseBizTransferRequest(response);

					if (!trdata.service_name_match)
					{
						logErr(TAG + "service_name_match=false");
						trdata.desc_transfer_request = tipErrorData();
					}
					else break;
				}
			} while (--waitServiceCount >= 0);
			if(waitServiceCount < 0)
				logErr("waitServiceCount<0");
		} catch (Exception e)
		{
			e.printStackTrace();
		}finally
		{
			insertTrdata("transfer");
		}
	}

	/**
	 * Same retry pattern; stored as "transfer_cancel".
	 */
	public void sendTransferCancel()
	{
		String TAG = "sendTransferCancel: ";
		TransactionData trdata = gTransactionData();
		int waitServiceCount = mWaitServiceNameCount;
		try
		{
			do
			{
				trdata.result_transfer_cancel = false;
				trdata.desc_transfer_cancel = "";
				trdata.service_name_match = false;
				JSONObject req = new JSONObject();
				mRequestFormater.setTransferCancel(req);
				String url = mProtocol.urlTopup();
				JSONObject response = sendRequest(url, req);
				if (response == null)
				{
					logErr(TAG + "response null");
					trdata.desc_transfer_cancel = tipNoResponse();
				} else
				{
					mResponseFormater.parseBizTransferCancel(response);
					if (!trdata.service_name_match)
					{
						logErr(TAG + "service_name_match=false");
						trdata.desc_transfer_cancel = tipErrorData();
					}
					else break;
				}
			} while (--waitServiceCount >= 0);
			if(waitServiceCount < 0)
				logErr("waitServiceCount<0");
		} catch (Exception e)
		{
			e.printStackTrace();
		}finally
		{
			insertTrdata("transfer_cancel");
		}
	}

	/**
	 * Same retry pattern for the credit request; stored with the "deposit" tag.
	 */
	public void sendCreditRequest()
	{
		String TAG = "sendCreditRequest: ";
		TransactionData trdata = gTransactionData();
		int waitServiceCount = mWaitServiceNameCount;
		try
		{
			do
			{
				trdata.result_credit_request = false;
				trdata.desc_credit_request = "";
				trdata.service_name_match = false;
				JSONObject req = new JSONObject();
				mRequestFormater.setCreditRequest(req);
				String url = mProtocol.urlTopup();
				JSONObject response = sendRequest(url, req);
				if (response == null)
				{
					logErr(TAG + "response null");
					trdata.desc_credit_request = tipNoResponse();
				} else
				{
					mResponseFormater.parseBizCreditRequest(response);
					if (!trdata.service_name_match)
					{
						logErr(TAG + "service_name_match=false");
						trdata.desc_credit_request = tipErrorData();
					}
					else break;
				}
			} while (--waitServiceCount >= 0);
			if(waitServiceCount < 0)
				logErr("waitServiceCount<0");
		} catch (Exception e)
		{
			e.printStackTrace();
		}finally
		{
			insertTrdata("deposit");
		}
	}

	/**
	 * Same retry pattern; stored as "confirm".
	 */
	public void sendCreditConfirm()
	{
		String TAG = "sendCreditConfirm: ";
		TransactionData trdata = gTransactionData();
		int waitServiceCount = mWaitServiceNameCount;
		try
		{
			do
			{
				trdata.result_credit_confirm = false;
				trdata.desc_credit_confirm = "";
				trdata.service_name_match = false;
				JSONObject req = new JSONObject();
				mRequestFormater.setCreditConfirm(req);
				String url = mProtocol.urlTopup();
				JSONObject response = sendRequest(url, req);
				if (response == null)
				{
					logErr(TAG + "response null");
					trdata.desc_credit_confirm = tipNoResponse();
				} else
				{
					mResponseFormater.parseBizCreditConfirm(response);
					if (!trdata.service_name_match)
					{
						logErr(TAG + "service_name_match=false");
						trdata.desc_credit_confirm = tipErrorData();
					}
					else break;
				}
			} while (--waitServiceCount >= 0);
			if(waitServiceCount < 0)
				logErr("waitServiceCount<0");
		} catch (Exception e)
		{
			e.printStackTrace();
		}finally
		{
			insertTrdata("confirm");
		}
	}

	/**
	 * Sends once to the register URL, with no retry and no service-name check; the record is
	 * always stored as "register".
	 */
	public void sendRegister(String reg_type, String card_no, String plate_no,
			String cert_no, String cert_type)
	{
		String TAG = "sendRegister: ";
		TransactionData trdata = gTransactionData();
		try
		{
			trdata.result_register = false;
			trdata.desc_register = "";
			JSONObject req = new JSONObject();
			mRequestFormater.setRegister(req, reg_type, card_no, plate_no,
					cert_no, cert_type);
			String url = mProtocol.urlRegister();
			JSONObject response = sendRequest(url, req);
			if (response == null)
			{
				logErr(TAG + "response null");
				trdata.desc_register = tipNoResponse();
			} 
			else
			{
				mResponseFormater.parseBizRegister(response);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}finally
		{
			insertTrdata("register");
		}
	}

	/**
	 * Totals from one echoKpbs run, read directly by the caller.
	 */
	public class EchoResult
	{
		public int packetCount;
		public int responseCount;
		public int failCount;
		public int kpbs;
		public long timeCost;
		
		public EchoResult(int packet)
		{
			packetCount = packet;
			responseCount = 0;
			failCount = 0;
			kpbs = 0;
			timeCost = 0;
		}
	}
	
	/**
	 * Sends packetCount echoes one after another through the app's SpiService instance and times
	 * only the successful ones. The rate counts 2 bytes per packet, failed ones included, over the
	 * successful time. For example, 10 packets taking 500 ms in total give 20 / 0.5 = 40 bytes/s,
	 * stored as 320. With responses but 0 ms measured, the division gives Infinity and the int
	 * cast yields Integer.MAX_VALUE.
	 */
	public EchoResult echoKpbs(int packetCount)
	{
		long timecost = 0;
		EchoResult result = new EchoResult(packetCount);
		
		TransactionData echo = GoetcApp.getInstance().gQueryEcho();
		
		for (int i = packetCount; i > 0; --i)
		{
			long t1 = System.currentTimeMillis();
			GoetcApp.getInstance().gSpiService().sendEcho();
			// Reads the shared echo object that sendEcho just reset and filled in.
			if (echo.result_echo)
			{
				long t2 =  System.currentTimeMillis();
				long span = t2 - t1;
				timecost += span;
				++result.responseCount;
			}
			else
			{
				++result.failCount;
				logErr("echo fail");
			}
		}
		if(result.responseCount > 0)
		{
			double second = new Long(timecost).doubleValue() / 1000.0;
			double bytes = packetCount * 2;
			double bps = bytes / second;
			int kpbs = (int)(bps * 8);
			result.kpbs = kpbs;
			result.timeCost = timecost;
		}
		
		return result;
	}
	
	/**
	 * Resets the shared echo data and sets result_echo only when a JSON reply comes back; on
	 * failure or exception it is left as initialize set it.
	 */
	public void sendEcho()
	{
		String TAG = "sendEcho: ";
		TransactionData echo = GoetcApp.getInstance().gQueryEcho();
		try
		{
			echo.initialize();
			JSONObject req = new JSONObject();
			mRequestFormater.setEcho(req);
			String url = mProtocol.urlQuery();
			JSONObject response = getRequest(url, req);
			if (response == null)
			{
				logErr(TAG + "response null");
			}
			else echo.result_echo = true;
		} catch (Exception e)
		{
			logErr(TAG + "error");
		}
	}

	/**
	 * Only this request waits for initialize; if the wait fails, the version fields keep their
	 * earlier values and no request is sent.
	 */
	public void sendVersionRequest()
	{
		String TAG = "sendVersionRequest: ";
		TransactionData trdata = gTransactionData();
		try
		{
			if (waitForInitialize())
			{
				trdata.result_version = false;
				trdata.desc_version = "";
				JSONObject req = new JSONObject();
				mRequestFormater.setVersionRequest(req);
				String url = mProtocol.urlVersion();
				JSONObject response = getRequest(url, req);
				if (response == null)
				{
					logErr(TAG + "response null");
					trdata.desc_version = tipNoResponse();
				} else
				{
					mResponseFormater.parseBizVersionRequest(response);
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns 0 when the request failed; otherwise it returns the version string converted by
	 * XData.str_to_int.
	 */
	public int getAppVersionCodeOnServer()
	{
		int versionCode = 0;
		TransactionData trdata = gTransactionData();
		sendVersionRequest();
		if (trdata.result_version)
		{
			System.out.println("trdata.version_code=" + trdata.version_code);
			versionCode = XData.str_to_int(trdata.version_code);
		}else
		{
			logErr("getAppVersionCodeOnServer failed");
		}
		return versionCode;
	}

	/**
	 * Resets the shared query data and stores the card number before sending, so it is set even
	 * when no reply comes.
	 */
	public void sendQueryTopup(String card_no, int count)
	{
		String TAG = "sendQueryTopup: ";
		TransactionData query = GoetcApp.getInstance().gQueryData();
		try
		{
			query.initialize();
			query.card_no = card_no;
			JSONObject req = new JSONObject();
			mRequestFormater.setQueryTopup(req, card_no, count);
			String url = mProtocol.urlQuery();
			JSONObject response = getRequest(url, req);
			if (response == null)
			{
				logErr(TAG + "response null");
				query.desc_query_topup = tipNoResponse();
			} else
			{
				mResponseFormater.parseBizQueryTopup(response);
			}
		} catch (Exception e)
		{
			logErr(TAG + "error");
		}
	}

	public void sendQueryCharge(String card_no, int count)
	{
		String TAG = "sendQueryCharge: ";
		TransactionData query = GoetcApp.getInstance().gQueryData();
		try
		{
			query.initialize();
			query.card_no = card_no;
			
			String Gtk_card_no = card_no;
			// Non-GTK cards stop here, leaving the query data reset except for card_no and with no
			// description set.
			if(!CardDictionary.isCardGtk(Gtk_card_no))
			{
				logErr(TAG + "support gtk only: card_no=" + Gtk_card_no);
				return;
			}
			
			JSONObject req = new JSONObject();
			mRequestFormater.setQueryCharge(req, Gtk_card_no, count);
			String url = mProtocol.urlQuery();
			JSONObject response = getRequest(url, req);
			if (response == null)
			{
				logErr(TAG + "response null");
				query.desc_query_charge = tipNoResponse();
			} else
			{
				mResponseFormater.parseBizQueryCharge(response);
			}
		} catch (Exception e)
		{
			logErr(TAG + "error");
		}
	}

	private TransactionData gTransactionData()
	{
		return GoetcApp.getInstance().gTransactionData();
	}

	/**
	 * Stamps the step tag on the shared TransactionData and inserts it into the app database.
	 */
	private void insertTrdata(String mark_status)
	{
		TransactionData trdata = gTransactionData();
		trdata.mark_status = mark_status;
		GoetcApp.getInstance().gDatabase().insertTransaction(trdata);
	}
	/**
	 * Fixed message suffixes that start with a comma, so they can follow other text.
	 */
	private String tipNoResponse()
	{
		return ", 网络服务受限";
	}
	private String tipErrorData()
	{
		return ", 数据有误";
	}
}
