package etc.obu.chargetwo;

import etc.obu.activity.GoetcApp;
import etc.obu.data.CardDictionary;
import etc.obu.register.UserInformation;
import etc.obu.util.XData;
import etc.obu.util.XReflect;

/**
 * Mutable state for one charge session. Every field is a String or a boxed type and stays null
 * until set, so callers must expect nulls.
 */
public class TransactionData {
	
	public String apdu;                // H 效验数据
	public String apdu_type;           // H 效验类型
	/**
	 * Amount in cents, held as text. ord_amt_int() and ord_amt_yuan() convert it, e.g. 1050 cents
	 * is 10.50 yuan.
	 */
	public String ord_amt;             // H 订单金额（单位分)
	public String pay_type;            // H 支付类型
	public String pay_gateway;         // H 支付网关
	public String device_id;           // H 设备ID
	public String device_type;         // H 设备类别
	public String card_no;             // H 卡号
	public String card_balance;        // H 余额
	public String card_counter;        // H 卡交易计数器
	public String card_random;         // H 卡交易随机数
	public String card_mac1;           // H 卡交易数据验证码（MAC1）
	public String card_type;           // H 卡种类型 
	public String card_permission;     // H 卡权限
	public String card_status;         // H 卡状态(预留字段)
	public String card_status_code;    // H 卡状态码(BUS)
	public String card_status_desc;    // H 卡状态描述
	public String card_tac;            // H 卡交易认证码（TAC）
	public String cardcalc_mac_2;       //  H 终端计算MAC2
	public String datetime_mac_2;      // H 主机写卡时间	
	public String acq_id;              // H 收单机构代码
	public String biz_type;            // H 业务类别
	public String biz_status;          // H 交易状态
	public String mark_status;           
	public String timestamp;           // H 交易时间
	public String session_token;       // H 会话符
	public String desc_version;        //  状态描述 Check version check
	public String version_code;
	public String version_name;
	public String desc_register;       //  状态描述 Register check
	public String desc_echo;           //  状态描述 Echo check
	public String desc_card_verify;    //  状态描述 Card verify check
	public String desc_card_enquiry;   //  状态描述 Card enquiry check
	public String desc_query_charge;   //  状态描述 Query charge info
	public String desc_transfer_request;   //  状态描述 Transfer request
	public String desc_transfer_cancel;    //  状态描述 Transfer cancel
	public String desc_query_topup;    //  状态描述 Query topup status
	public String desc_credit_confirm; //  状态描述 Credit confirm check
	public String desc_credit_request; //  状态描述 Credit request check
	public String user_name;
	public String mobile_no;       // 手机号码
	public String mobile_hid;      // 手机号 HID
	/**
	 * The per-order limits are in cents. The *_yuan helpers convert them for display.
	 */
	public Integer max_credit_amount;
	public Integer max_transfer_amount;
	public String max_ord_amt;
	public Boolean credit_connect_ok;
	public String credit_time;         // H 圈存订单交易时间
	public String cert_no;             // H 会员标识号
	public String cert_type;

	public Boolean service_name_match;
	public Boolean result_version;     //  处理结果 Check version check	
	public Boolean result_register;    //  处理结果 Register check
	public Boolean result_echo;        //  处理结果 Check Echo check
	public Boolean result_card_verify; //  处理结果 Card verification 
	public Boolean result_card_enquiry;  //  处理结果 Card verify query  
	public Boolean result_query_charge;   //  处理结果 Query charge info
	public Boolean result_transfer_request;   // 处理结果 Transfer request
	public Boolean result_transfer_cancel;  //  处理结果 Transfer cancel
	public Boolean result_query_topup;    //  处理结果 Query topup status
	public Boolean result_credit_confirm; //  处理结果 Credit confirm check
	public Boolean result_credit_request; //  处理结果 Credit request check
	/**
	 * Kept as text. retry_left_int() and topup_fails_int() parse it through XData.str_to_int.
	 */
	public String  retry_left;            // 圈存重试次数
	public String credit_read_card_no;    // 卡号查询结果
	public String credit_read_card_balance;    // 卡余额查询结果
	public String credit_read_obu_id;    // obu id 查询结果
	public String biz_id;
	public Integer biz_result_count;
	public String biz_result_data;
	/**
	 * Set true when an earlier unfinished transfer is being redone instead of a new order.
	 */
	public Boolean transfer_redo;
	public String topup_fails;
	public Boolean write_card_ok;

	public String valid_from;
	public String valid_through;

	public void clear() {
	    // initialize() calls this first, so values from an earlier transaction do not carry over
	    // into the fields it fills.
	    XReflect.clearObject(this, "", 0);
	}
	
	////// 打印输出obj成员 /////////////////////////////////	
	public void printSelf(String hint) {
		XReflect.printObject(this, "TransactionData " + hint);
	}

	////// 打印详细obj成员 /////////////////////////////////	
	public String getDetail() {
		return XReflect.printObjectValidField(this, "TransactionData");
	}
	
	////// 获取部分卡号 /////////////////////////////////
	public String card_no_encrypt() {
		// The card number in the display form used on the summary screens.
		return CardDictionary.cardIdEncrypt(this.card_no);
	}
	
	////// 获取卡内余额 分 /////////////////////////////////
	public Integer card_balance_int() {
		// The balance in cents, as an integer. card_balance_yuan() gives the display amount.
		return XData.str_to_int(this.card_balance);
	}
	
	////// 获取卡内余额 元 /////////////////////////////////
	public String card_balance_yuan() {
		return XData.stringMoneyCentToYuan(this.card_balance);
	}
	
	
	////// 获取单笔最大转账单位 元 /////////////////////////////////
	public String max_transfer_amount_yuan() {
		return XData.stringMoneyCentToYuan(this.max_transfer_amount);
	}
	
	////// 获取单笔最大圈存单位 元 /////////////////////////////////
	public String max_credit_amount_yuan() {
		return XData.stringMoneyCentToYuan(this.max_credit_amount);
	}

	////// 获取订单金额 元 /////////////////////////////////
	public String ord_amt_yuan() {
		return XData.stringMoneyCentToYuan(this.ord_amt);
	}

	////// 获取订单金额 int 分 /////////////////////////////////
	public Integer ord_amt_int() {
		return XData.str_to_int(this.ord_amt);
	}
	
	////// 获取圈存重试次数 /////////////////////////////////
	public Integer retry_left_int() {
		return XData.str_to_int(this.retry_left);
	}
	
	////// 获取圈存等待次数 /////////////////////////////////
	public Integer topup_fails_int() {
		return XData.str_to_int(this.topup_fails);
	}

	////// 票根交易初始化 /////////////////////////////////
	public void initialize() {
		try {
			// The user is fetched before clear(). If it fails, the object is left as it was. A
			// failure after clear() leaves it cleared with only some fields filled.
			UserInformation user = GoetcApp.getInstance().gUserInformation();
			this.clear();
			this.user_name = user.getUserName();
			this.card_no = user.getCardNo();
			this.card_type = user.getCardType();
			this.device_id = user.getExDeviceId();
			this.device_type = user.getExDeviceType();
			this.mobile_no = user.getMobileNo();
			this.mobile_hid = user.getMobileHid();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
}
