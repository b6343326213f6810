/*
 * Holds one ETC record, whose fields are all strings. Plain getters return fields as stored, while
 * the getters for coded fields turn codes into display labels through if/else chains of string
 * equality. Most unknown codes are logged through XDebug and give an empty label, though some
 * getters return a failure label instead. Those getters call equals on the field itself, so
 * passing null to the matching setter makes them throw NullPointerException.
 */
package etc.obu.chargeinfo;

import etc.obu.util.XDebug;

public class EtcContentItem
{
	/**
	 * Every field is set to "" except entry_station, entry_time, exit_station, exit_time and
	 * discount_rate, which stay null until their setters run.
	 */
	public EtcContentItem() {
		item_title = "";
		card_no = "";
		result_id = "";
        pos_id = "";
        trans_type = "";
        topup_time = "";
        topup_type = "";
        topup_amt = "";
        card_balance = "";
        confirm_flag = "";
        trans_status = "";
        trade_no = "";
        topup_status = "";
        transaction_type = "";
	}

	public void setTitle(String title) { this.item_title = title; }
	public void setCardNo(String cardno) { this.card_no = cardno; }
	public void setResultId(String result_id) { this.result_id = result_id; }
	public void setPosId(String pos_id) { this.pos_id = pos_id; }
	public void setTransType(String trans_type) { this.trans_type = trans_type; }
	public void setTopupTime(String topup_time) { this.topup_time = topup_time; }
	public void setTopupType(String topup_type) { this.topup_type = topup_type; }
	public void setTopupAmount(String topup_amt) { this.topup_amt = topup_amt; }
	public void setCardBalance(String card_balance) { this.card_balance = card_balance; }
	public void setConfirmFlag(String confirm_flag) { this.confirm_flag = confirm_flag; }
	public void setTradeNo(String trade_no) { this.trade_no = trade_no ;}
	public void setTopupStatus(String topup_status) { this.topup_status = topup_status; }
	public void setTransactionType(String transaction_type) { this.transaction_type = transaction_type; }
	public void setEntryStation(String entry_station) { this.entry_station = entry_station; }
	public void setEntryTime(String entry_time) { this.entry_time = entry_time; }
	public void setExitStation(String exit_station) { this.exit_station = exit_station; }
	public void setExitTime(String exit_time) { this.exit_time = exit_time; }
	public void setDiscountRate(String discount_rate) { this.discount_rate = discount_rate; }

	public String getTitle() { return this.item_title; }
	public String getCardNo() { return this.card_no; }
	public String getResultId() { return this.result_id; }
	public String getPosId() { return this.pos_id; }
	/**
	 * "1" maps to success, "0" to an empty label, and "2", "3", "4" and any other code to failure;
	 * only codes outside 0–4 are logged. For example, "7" returns 失败 and logs trans_type=7.
	 */
	public String getTransTypeStatus()
	{
		String status = "";
		if (trans_type.equals("1")) {
			status = "成功";
		}
		else if (trans_type.equals("2")) {
			status = "失败";
		}
		else if (trans_type.equals("3")) {
			status = "失败";
		}
		else if (trans_type.equals("4")) {
			status = "失败";
		}
		else if (trans_type.equals("0")) {
			status = "";
		}
		else {
			status = "失败";
			logErr("trans_type=" + trans_type);			
		}
		return status;	
	}

	public boolean getTransTypeResult()
	{
		// True only for exactly "1"; "", "0" and "3" all give false.
		return trans_type.equals("1") ? true : false;
	}

	/**
	 * Codes 1–4 get a label. Unlike getTransTypeStatus, "0" falls into the logged branch here and
	 * gives an empty string.
	 */
	public String getTransTypeDescription()
	{
		String statusDes = "";
		if (trans_type.equals("1")) {
			statusDes = "储值卡充值";
		}
		else if (trans_type.equals("2")) {
			statusDes = "伪交易";
		}
		else if (trans_type.equals("3")) {
			statusDes = "充值待校验";
		}
		else if (trans_type.equals("4")) {
			statusDes = "充值失败";
		}
		else {
			logErr("trans_type=" + trans_type);
		}
		return statusDes;
	}

	public String getTopupTime() { return this.topup_time; }
	/**
	 * Returns a label, not the raw code: "20"–"23" are translated, and anything else, including
	 * "", gives "" and is logged.
	 */
	public String getTopupType()
	{
		String typeDes = "";
		if (topup_type.equals("20")) {
			typeDes = "手工/支付宝充值";
		}
		else if (topup_type.equals("21")) {
			typeDes = "划账/预存金额充值";
		}
		else if (topup_type.equals("22")) {
			typeDes = "充值冲正";
		}
		else if (topup_type.equals("23")) {
			typeDes = "退款";
		}
		else {
			logErr("topup_type=" + topup_type);
		}
		return typeDes;
	}

	public String getTopupAmount() { return this.topup_amt; }
	public String getCardBalance() { return this.card_balance; }
	/**
	 * The "0" label ends with a trailing space, which shows wherever the label is displayed.
	 */
	public String getConfirmFlag ()
	{
		String status = "";
		if (confirm_flag.equals("0")) {
			status = "未确认 ";
		}
		else if (confirm_flag.equals("1")) {
			status = "客户端确认";
		}
		else if (confirm_flag.equals("2")) {
			status = "稽核有效";
		}
		else if (confirm_flag.equals("3")) {
			status = "稽核无效";
		}
		else {
			logErr("confirm_flag=" + confirm_flag);
		}
		return status;
	}

	/**
	 * An empty trans_status gives "", only "0204" gives success, and any other non-empty code
	 * gives failure; for example, "0203" returns 失败.
	 */
	private String getStatusFlag()
	{
		String status = this.trans_status;
		return status.length() == 0 ? "" : (status.equals("0204") ? "成功" : "失败");
	}

	/**
	 * Translates 0200–0204 and 0500–0505. Any other value, including the initial "", falls to the
	 * generic failure label 空中充值失败 and is not logged.
	 */
	private String getStatusString()
	{
		String status = "";
		if (trans_status.equals("0200")) {
			status = "充值初始化成功";
		}
		else if (trans_status.equals("0201")) {
			status = "订单提交成功";
		}
		else if(trans_status.equals("0202")) {
			status = "即时转账成功";
		}
		else if(trans_status.equals("0203")) {
			status = "圈存授权成功";
		}
		else if(trans_status.equals("0204")) {
			status = "圈存写卡成功";
		}
		else if(trans_status.equals("0500")) {
			status = "充值初始化失败";
		}
		else if(trans_status.equals("0501")) {
			status = "订单提交失败";
		}
		else if(trans_status.equals("0502")) {
			status = "即时转账失败";
		}
		else if(trans_status.equals("0503")) {
			status = "圈存授权失败";
		}
		else if(trans_status.equals("0504")) {
			status = "圈存写卡失败";
		}
		else if(trans_status.equals("0505")) {
			status = "支付宝校验失败";
		}
		else {
			status = "空中充值失败";
		}
		return status;
	}

	private String getTradeNo() { return this.trade_no; }
	public String getTopupStatus() { return this.topup_status; }

	public String getTransactionType() { return this.transaction_type; }
	/**
	 * "0" and "3" both map to 空中充值, and any other value gives "" without logging.
	 */
	public String getTransactionTypeName()
	{
		String tname = "";
		if (transaction_type.equals("0")) {
			tname = "空中充值";
		}
		else if (transaction_type.equals("1")) {
			tname = "消费记录";
		}
		else if (transaction_type.equals("2")) {
			tname = "通行记录";
		}
		else if (transaction_type.equals("3")) {
			tname = "空中充值";
		}
		return tname;
	}
	public String getEntryStation() { return this.entry_station; }
	public String getEntryTime() { return this.entry_time; }
	public String getExitStation() { return this.exit_station; }
	public String getExitTime() { return this.exit_time; }
	public String getDiscountRate() { return this.discount_rate; }

	/**
	 * Logs every unknown-code message under one fixed tag.
	 */
	private void logErr(String msg) {
		XDebug.log_e("EtcContentItem", msg);
	}

	/**
	 * Free-text title, stored and returned without translation.
	 */
	private String item_title;
	// 卡号
	private String card_no;

	// #查询充值信息成功的结果识别码
	private String result_id;

	// #查询充值信息失败的结果识别码
	private String pos_id;

	// #充值交易类型: 1 成功 2 伪交易 3 待校验 4 失败
	private String trans_type;

	// #充值时间
	private String topup_time;

	// #充值类型: 20 手工/支付宝 21 划账/预存金额 22 充值冲正 23 退款
	private String topup_type;

	// #充值金额
	private String topup_amt;

	// #充值后卡片余额
	private String card_balance;

	// #充值标识: 0: 未确认 1:客户端成功确认 2: 稽核有效 3：稽查无效
	private String confirm_flag;

	// #充值状态码
	private String trans_status;

	// #充值流水号
	private String trade_no;

	// #充值状态描述
	private String topup_status;

	// 交易类型(0:空中充值,1:消费记录,2:通行记录,3:空中充值)
	private String transaction_type;

	// #入口站点
	private String entry_station;

	// #入口时间
	private String entry_time;

	// 出口站点
	private String exit_station;

	// 出口时间
	private String exit_time;

	// 折扣率
	private String discount_rate;
}
