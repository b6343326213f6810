/*
 * Static helpers for 20-character card ids, whose first four characters are a network code and
 * whose last sixteen are the card number. Most helpers first call isValidCardId, which logs and
 * rejects null or wrong-length ids. On rejection they return the input unchanged or false, while
 * cardIdNetCode returns an empty string without logging. The class also holds a table from
 * two-digit status codes to message text.
 */
package etc.obu.data;

import etc.obu.util.XDebug;

import java.util.Map;
import java.util.TreeMap;

public class CardDictionary {
    
    private static final String TAG = CardDictionary.class.getSimpleName();
    
    private static final String CARD_NETCODE_TEST = "0000";
    private static final String CARD_NETCODE_GTK = "2401";
    public static final String CARD_NETCODE_GTK_STRING = "3601";
    
    /**
     * TreeMap keyed by the two-digit code string, so iteration runs in code order, starting at
     * "00".
     */
    private static Map<String, String> mCardStatusMap = new TreeMap<String, String>();
    static {
        mCardStatusMap.put("00", "成功");
        mCardStatusMap.put("10", "赣通卡查询错误");
        mCardStatusMap.put("11", "赣通卡已列入黑名单");
        mCardStatusMap.put("12", "赣通卡已挂失");
        mCardStatusMap.put("13", "赣通卡已注销");
        mCardStatusMap.put("14", "密码不符");
        mCardStatusMap.put("15", "该卡不需要延期");
        mCardStatusMap.put("16", "赣通卡不可用");
        mCardStatusMap.put("17", "余额不足");
        mCardStatusMap.put("20", "银行账户不存在");
        mCardStatusMap.put("21", "签约关系已存在");
        mCardStatusMap.put("22", "签约关系不存在");
        mCardStatusMap.put("23", "停止代理");
        mCardStatusMap.put("24", "银行账户状态有误");
        mCardStatusMap.put("25", "流水号重复");
        mCardStatusMap.put("26", "金额不符");
        mCardStatusMap.put("27", "记录数不符");
        mCardStatusMap.put("30", "密钥申请失败");
        mCardStatusMap.put("31", "银行发行失败");
        mCardStatusMap.put("32", "流水号不存在");
        mCardStatusMap.put("33", "发票打印失败");
        mCardStatusMap.put("34", "发票重打印失败");
        mCardStatusMap.put("35", "发票号重复");
        mCardStatusMap.put("36", "充值发票重打印旧票号重复");
        mCardStatusMap.put("37", "终端不存在");
        mCardStatusMap.put("38", "终端不可用");
        mCardStatusMap.put("39", "终端未签到");
        mCardStatusMap.put("40", "不满足一车一卡");
        mCardStatusMap.put("41", "赣通卡已发行");
        mCardStatusMap.put("42", "赣通卡加入黑名单失败");
        mCardStatusMap.put("43", "用户证件不符");
        mCardStatusMap.put("44", "被补卡的原卡号不存在");
        mCardStatusMap.put("45", "联名卡补发失败");
        mCardStatusMap.put("46", "MD5校验不通过");
        mCardStatusMap.put("47", "解密错误");
        mCardStatusMap.put("48", "未找到指定文件");
        mCardStatusMap.put("90", "签到失败");
        mCardStatusMap.put("91", "充值失败");
        mCardStatusMap.put("92", "对账文件解析失败");
        mCardStatusMap.put("93", "伪消费失败");
        mCardStatusMap.put("94", "用户不存在");
        mCardStatusMap.put("95", "存在未结算流水");
        mCardStatusMap.put("96", "赣通卡未列入黑名单");
        mCardStatusMap.put("97", "删除黑名单失败");
        mCardStatusMap.put("98", "");
        mCardStatusMap.put("99", "其它错误");
    }
    
    /**
     * Returns the four-character prefix, or "" for a null id or one not exactly 20 characters
     * long, without logging.
     */
    public static String cardIdNetCode(String strCardId) {
        if(strCardId == null || strCardId.length() != 20) return "";
        return strCardId.substring(0, 4);
    }
    
    /**
     * msg names the caller, so the error log shows which check rejected the id.
     */
    public static boolean isValidCardId(String strCardId, String msg) {
        if(strCardId == null || strCardId.length() != 20) {
            logErr(msg + " invalid cardId=" + strCardId);
            return false;
        }
        return true;
    }
    
    /**
     * Rewrites only ids starting with "2401" into the "3601" form and keeps the sixteen-character
     * tail: "2401" followed by 16 digits becomes "3601" followed by the same digits. Any other id,
     * including an invalid one, comes back unchanged.
     */
    public static String transCardGtkNetCode(String strCardId) {
        if(isCardGtk(strCardId)) {
            String card = CARD_NETCODE_GTK_STRING;
            card += cardIdApply(strCardId);
            strCardId = card;
        }
        return strCardId;
    }
    
    public static boolean isCardGtk(String strCardId) {
        if(!isValidCardId(strCardId, "isCardGtk")) return false;
        return strCardId.substring(0, 4).equals(CARD_NETCODE_GTK);
    }
    
    public static boolean isCardGtkString(String strCardId) {
        if(!isValidCardId(strCardId, "isCardGtk")) return false;
        return strCardId.substring(0, 4).equals(CARD_NETCODE_GTK_STRING);
    }
    
    public static boolean isCardTest(String strCardId) {
        if(!isValidCardId(strCardId, "isCardTest")) return false;
        return strCardId.substring(0, 4).equals(CARD_NETCODE_TEST);
    }
    
    /**
     * Matches one exact twenty-character id rather than a prefix.
     */
    public static boolean isCardTest140030(String strCardId) {
        if(!isValidCardId(strCardId, "isCardTest140030")) return false;
        return strCardId.equals("00001400000000000030");
    }
    
    /**
     * Strips the network code, so a valid 20-character id yields its last 16 characters.
     */
    public static String cardIdApply(String strCardId) {
        if(!isValidCardId(strCardId, "cardIdApply")) return strCardId;
        return strCardId.substring(4, strCardId.length());
    }
    
    /**
     * Builds a masked form from characters 4 to 7 and the last four, joined by five asterisks. For
     * "24011234567890123456", cutStart is 20 - 16 = 4, giving "1234*****3456". Input already
     * containing "***" is returned as is, so repeated calls leave a masked id unchanged.
     */
    public static String cardIdEncrypt(String strCardId) {
        if(strCardId != null && strCardId.contains("***")) return strCardId;
        if(!isValidCardId(strCardId, "cardIdEncrypt")) return strCardId;
        int cutStart = strCardId.length() - 16;
        if(cutStart < 0) cutStart = 0;
        String encryptCardId = strCardId.substring(cutStart, cutStart + 4);
        encryptCardId += "*****";
        encryptCardId += strCardId.substring(strCardId.length() - 4, strCardId.length());
        return encryptCardId;
    }
    
    /**
     * Returns "***" plus the last four characters, e.g. "24011234567890123456" becomes "***3456".
     * Because that output contains "***", cardIdEncrypt passes it through untouched.
     */
    public static String cardIdTail(String strCardId) {
        if(!isValidCardId(strCardId, "cardIdTail")) return strCardId;
        String cardNum = "***";
        cardNum += strCardId.substring(strCardId.length() - 4, strCardId.length());
        return cardNum;
    }
    
    private static void logErr(String msg) {
        XDebug.log_e(TAG, msg);
    }
}
