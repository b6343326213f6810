/*
 * Holds the data gathered while registering a device: card, plate and certificate numbers,
 * mobile_no and mobile_hid, ex_device type and id, user name, registration type and verify_ok.
 * Registration screens fill it through the setters and read it back through the getters, and
 * isRegTypeAutoload, isRegTypeManual and isRegTypeValid interpret reg_type. The constructor also
 * runs clear, so a new or cleared record holds empty strings and zeros.
 */
package etc.obu.register;

import etc.obu.activity.GoetcApp;
import etc.obu.util.XData;
import etc.obu.util.XDebug;

public class UserInformation {

	private String card_no;
	private String card_type;
	private String card_type_name;
	private Integer card_balance;
	private String plate_no;
	private String cert_no;
	private String cert_type;
	private String mobile_no;
	private String mobile_hid;
	private String ex_device_type;
	private String ex_device_id;
	private String user_name;
	private String reg_type; // 注册类型：AUTOLOAD - 自动装载 ; MANUAL - 手动填入
	private Integer verify_ok; // 认证成功

	// ****************************************************************
	public UserInformation() {
		clear();
	}

	public void clear() {
		card_no = "";
		card_type = "";
		card_type_name = "";
		card_balance = 0;
		plate_no = "";
		cert_no = "";
		cert_type = "";
		mobile_no = "";
		mobile_hid = "";
		ex_device_type = "";
		ex_device_id = "";
		user_name = "";
		// An empty reg_type makes isRegTypeAutoload, isRegTypeManual and isRegTypeValid all false
		// until setRegType stores AUTOLOAD or MANUAL.
		reg_type = "";
		verify_ok = 0;
	}

	public void printSelf(String msg) {
		// A non-empty msg is wrapped in parentheses after the prefix; an empty msg adds nothing.
		String info = "UserInformation: "
				+ ((msg.length() > 0) ? ("(" + msg + ")") : msg) + " {";
		info += "\r\n card_no       =" + card_no;
		info += "\r\n card_type     =" + card_type;
		info += "\r\n card_type_name =" + card_type_name;
		info += "\r\n card_balance  =" + card_balance;
		info += "\r\n plate_no    =" + plate_no;
		info += "\r\n cert_no    =" + cert_no;
		info += "\r\n cert_type    =" + cert_type;
		info += "\r\n mobile_no     =" + mobile_no;
		info += "\r\n mobile_hid     =" + mobile_hid;
		info += "\r\n ex_device_type =" + ex_device_type;
		info += "\r\n ex_device_id   =" + ex_device_id;
		info += "\r\n user_name     =" + user_name;
		info += "\r\n verify_ok     =" + verify_ok;
		info += "\r\n }";
		XDebug.print(info);
	}

	public void printSelf() {
		printSelf("");
	}

	public String getCardNo() {
		return card_no;
	}

	public String getCardType() {
		return card_type;
	}

	public String getCardTypeName() {
		return card_type_name;
	}

	public int getCardBalance() {
		return card_balance;
	}

	public String getPlateNo() {
		return plate_no;
	}

	public String getCertNo() {
		return cert_no;
	}

	public String getCertType() {
		return cert_type;
	}

	public String getMobileNo() {
		return mobile_no;
	}

	public String getMobileHid() {
		return mobile_hid;
	}

	public String getExDeviceType() {
		return ex_device_type;
	}

	public String getExDeviceId() {
		return ex_device_id;
	}

	public String getUserName() {
		return user_name;
	}

	public String getRegType() {
		return reg_type;
	}

	public boolean isRegTypeAutoload() {
		// The match is exact and case-sensitive, and null is checked first, so a null reg_type
		// gives false instead of an exception.
		return (reg_type != null) && reg_type.equals("AUTOLOAD");
	}

	public boolean isRegTypeManual() {
		return (reg_type != null) && reg_type.equals("MANUAL");
	}

	public boolean isRegTypeValid() {
		boolean valid = false;
		// True only for the exact values AUTOLOAD and MANUAL, once reg_type passes XData.strValid.
		if (XData.strValid(reg_type)) {
			if (isRegTypeAutoload()) {
				valid = true;
			} else if (isRegTypeManual()) {
				valid = true;
			}
		}
		return valid;
	}

	public int getVerifyOk() {
		return verify_ok;
	}

	public void setCardNo(String cardNo) {
		card_no = cardNo;
	}

	public void setCardType(String cardType) {
		card_type = cardType;
	}

	public void setCardTypeName(String cardTypeName) {
		card_type_name = cardTypeName;
	}

	public void setCardBalance(Integer cardBalance) {
		card_balance = cardBalance;
	}

	public void setPlateNo(String plateNo) {
		plate_no = plateNo;
	}

	public void setCertNo(String certNo) {
		cert_no = certNo;
	}

	public void setCertType(String certType) {
		cert_type = certType;
	}

	/**
	 * Picks the number in this order: the argument when XData.isMobileNo accepts it, otherwise the
	 * device's own number when gPhone() is not null, and finally the default below when the result
	 * still fails XData.strValid. If the argument is rejected and gPhone() is null, the previous
	 * value is kept and then checked.
	 */
	public void setMobileNo(String mobileNo) {
		try {
			if (XData.isMobileNo(mobileNo)) {
				mobile_no = mobileNo;
			} else {
				if (GoetcApp.getInstance().gPhone() != null) {
					mobile_no = GoetcApp.getInstance().gPhone()
							.getNativePhoneNumber();
				}
			}
			if (!XData.strValid(mobile_no)) {
				mobile_no = "13900001390"; // 缺省手机号
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setMobileHid(String mobileHid) {
		mobile_hid = mobileHid;
	}

	public void setExDeviceType(String exDeviceType) {
		ex_device_type = exDeviceType;
	}

	public void setExDeviceId(String exDeviceId) {
		ex_device_id = exDeviceId;
	}

	public void setUserName(String userName) {
		user_name = userName;
	}

	public void setRegType(String regType) { // 注册类型
		reg_type = regType;
	}

	public void setVerifyOk(Integer verifyOk) {
		verify_ok = verifyOk;
	}

}
