/*
 * Sends HTTP requests for card acknowledgement, load credit and user queries to paths under a base
 * URL that is read from ConfigureActivity once, when the outer object is built. Each inner class
 * keeps its own request fields, set through setRequestData, and sends through the one WebConnector
 * it shares with its siblings. The inner classes are non-static, so they are created from an outer
 * instance with outer.new Acks() and similar. Call setRequestData before sendRequest, because the
 * card-based requests cut the card id while building their parameters. CreditForLoadRequest leaves
 * its parsed result in getDateTimeMac2 after sendRequest returns true.
 */
package etc.obu.data;

import etc.obu.activity.ConfigureActivity;
import etc.obu.activity.SessionActivity;
import etc.obu.util.XData;
import etc.obu.util.XDebug;

public class ProtocolGtkBeta01
{
	private static final String TAG = "ProtocolGtkBeta01";
	/**
	 * Prefix for every request URL; each inner class appends its own path to it, such as /acks or
	 * /auth.
	 */
	private String mBaseUrl = "";
	/**
	 * A single connector shared by all inner-class requests made through this outer instance.
	 */
	private WebConnector mWebConnector;

	public ProtocolGtkBeta01()
	{
		mBaseUrl = ConfigureActivity.getNetworkBaseUrl();
		mWebConnector = new WebConnector();
	}

	/**
	 * Posts a caller-built body to /acks, with no parsing of the reply.
	 */
	public class Acks
	{
		private String mMethod = "POST";
		private String mUrlParam = "";

		public void setRequestData(String data)
		{
			mUrlParam = data;
		}

		private String requestUrl()
		{
			String url = mBaseUrl;
			url += "/acks";
			return url;
		}

		/**
		 * Success means only that XData.strValid accepts the reply text; the reply's content is
		 * logged but not checked.
		 */
		public boolean sendRequest()
		{
			String response = mWebConnector.postRequest(requestUrl(),
					mUrlParam);
			boolean bValid = false;
			XDebug.log_i(TAG, "writeAck request=" + mUrlParam);
			if (XData.strValid(response))
			{
				XDebug.log_i(TAG, "writeAck response=" + response);
				bValid = true;
			} else
			{
				XDebug.log_e(TAG, "response=" + response);
			}
			return bValid;
		}
	}

	/**
	 * Asks /auth for the data needed to load credit and keeps date, time and the first 8 MAC
	 * characters as one string.
	 */
	public class CreditForLoadRequest
	{
		private String mMethod = "GET";
		private String mCardId = "";
		private String mOutTradeNo = "";
		private String mDateTimeMac2 = "";

		public void setRequestData(String cardId, String outTradeNo)
		{
			mCardId = cardId;
			mOutTradeNo = outTradeNo;
		}

		private String requestUrl()
		{
			String url = mBaseUrl;
			url += "/auth";
			return url;
		}

		private String requestUrlParam()
		{
			String urlParam = "";
			// The first four characters of the card id are dropped, so "12345678" is sent as
			// a_cid=5678; an id shorter than four characters makes substring throw.
			urlParam += "a_cid=" + mCardId.substring(4);
			urlParam += "&a_qtn=" + mOutTradeNo;
			return urlParam;
		}

		private void responseParse(String jsonStr)
		{
			 String mac2 = XData.jsonGetValueByKey(jsonStr, "a_m2");
			 String date = XData.jsonGetValueByKey(jsonStr, "a_prcd");
			 String time = XData.jsonGetValueByKey(jsonStr, "a_prct");
			 // A missing MAC, or one whose length is neither 8 nor 16, leaves mDateTimeMac2 as it
			 // was.
			 if (mac2 == null)
			 {
			 } 
			 else if (mac2.length() == 8 || mac2.length() == 16)
			 {
				 if (XData.strValid(date))
				 {
					 // Only the first 8 characters are kept, so a 16-character MAC such as
					 // "AAAAAAAABBBBBBBB" contributes "AAAAAAAA" after date and time.
					 mDateTimeMac2 = date + time + mac2.substring(0, 8); 
				 }
				 else
				 {
					 // With no date in the reply, the date comes from
					 // SessionActivity.getCreditDate(), and the reply's time field is not used.
					 mDateTimeMac2 = SessionActivity.getCreditDate() + mac2.substring(0, 8); 
				 }
			 }
		}

		public boolean sendRequest()
		{
			 boolean bValid = false;
			 
			 String jsonStr = mWebConnector.getRequest(requestUrl(),
					requestUrlParam());
			 if (XData.strValid(jsonStr))
			 {
				 responseParse(jsonStr);
			 } 
			 else
			 {
				 XDebug.log_e(TAG, "entity=null");
			 }
			 // The result depends on mDateTimeMac2 and not on this reply; the field is not cleared
			 // first, so a value left by an earlier call on the same instance also makes this
			 // return true.
			 bValid = XData.strValid(mDateTimeMac2);
			 
			 return bValid;
		}

		public String getDateTimeMac2()
		{
			return mDateTimeMac2;
		}
	}

	/**
	 * Queries /query for user info with a_qt=userinfo, using the same four-character card-id cut
	 * as the load request.
	 */
	public class QueryUser
	{
		private String mMethod = "GET";
		private String mCardId = "";

		public void setRequestData(String cardId)
		{
			mCardId = cardId;
		}

		private String requestUrl()
		{
			String url = mBaseUrl;
			url += "/query";
			return url;
		}

		private String requestUrlParam()
		{
			String urlParam = "";
			urlParam += "a_cid=" + mCardId.substring(4);
			urlParam += "&a_qt=userinfo";
			return urlParam;
		}

		/**
		 * Reads four keys from the reply into a local text, one CRLF-started line per key with a
		 * tab before the colon.
		 */
		private void responseParse(String jsonStr)
		{
			String userName = XData.jsonGetValueByKey(jsonStr, "a_un");
			String cardExpire = XData.jsonGetValueByKey(jsonStr, "a_cxp");
			String availableCredit = XData.jsonGetValueByKey(jsonStr, "a_avc");
			String sysBalanceBefore = XData.jsonGetValueByKey(jsonStr, "a_sbb");
			String queryUserInfo = "";
			queryUserInfo += "\r\n用户名\t：" + userName;
			queryUserInfo += "\r\n卡过期日\t：" + cardExpire;
			queryUserInfo += "\r\n预充值金额\t：" + availableCredit;
			queryUserInfo += "\r\n系统卡余额\t：" + sysBalanceBefore;
		}

		/**
		 * Returns true whenever a non-empty reply arrives; the reply is not parsed here.
		 */
		public boolean sendRequest()
		{
			String jsonStr = mWebConnector.getRequest(requestUrl(),
					requestUrlParam());
			boolean bValid = false;
			if (XData.strValid(jsonStr))
			{
				bValid = true;
			} else
			{
				XDebug.log_e(TAG, "entity=null");
			}
			return bValid;
		}
	}

	/**
	 * Holds a POST body and the /topups path.
	 */
	public class Topups
	{
		private String mMethod = "POST";
		private String mUrlParam = "";

		public void setRequestData(String postParam)
		{
			mUrlParam = postParam;
		}

		private String requestUrl()
		{
			String url = mBaseUrl;
			url += "/topups";
			return url;
		}
	}
}
