/*
 * Mutable holder for one top-up's card and transaction values. Its helpers split the card number
 * and convert cent balances to yuan strings.
 */
package etc.obu.chargeone;

import etc.obu.util.XData;
import etc.obu.util.XDebug;
import etc.obu.util.XReflect;

public class Blotter01 {

	public String card_no;
	public String card_type;
	public Integer balance_initial;
	public Integer credit_choose;
	public String out_trade_no;
	public String mac1;
	public String mac2;
	public String datetime_mac2;
	public String tac;
	public Integer write_ok;
	public Integer balance_final;
	public Integer balance_final_read;
	public Integer credit_final;

	public void clear() {
		XReflect.clearObject(this, "", 0);
	}

	// 清空交易数据。
	public void clearTransaction() {
		// Resets each field to an empty string or zero, so later reads do not hit null.
		card_no = "";
		card_type = "";
		balance_initial = 0;
		credit_choose = 0;
		out_trade_no = "";
		mac1 = "";
		mac2 = "";
		datetime_mac2 = "";
		tac = "";
		write_ok = 0;
		balance_final = 0;
		balance_final_read = 0;
		credit_final = 0;
	}

	private void logErr(String txt) {
		XDebug.log_e("Blotter01", txt);
	}

	public String card_no_network() {
		// Expects card_no to be set and at least 4 characters long; a shorter or null value
		// throws.
		return card_no.substring(0, 4);
	}

	public String card_no_apply() {
		String s = "";
		// A null card number, or one shorter than 20 characters, gives an empty string; for
		// example, a 20-character number yields its last 16.
		if (null != card_no && card_no.length() >= 20) {
			s = card_no.substring(4);
		} else {
			logErr("invalid card_no=" + card_no);
		}
		return s;
	}

	public String card_balance_initial_yuan() {
		return XData.stringMoneyCentToYuan(balance_initial.intValue());
	}

	public String card_balance_yuan() {
		return XData.stringMoneyCentToYuan(balance_final.intValue());
	}
}
