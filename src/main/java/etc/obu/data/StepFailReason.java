/*
 * Keeps a running tally of why steps of a card credit (load) flow failed. Each call to
 * setFailReason stores the latest reason and bumps the one counter matching that enum value.
 * addWriteRetry adds to a separate retry total, and getFailCountString renders the counts as a
 * multi-line report. The counters last for the life of the object, because the reset routine is
 * private and is called only from the constructor.
 */
package etc.obu.data;

public class StepFailReason {
    
    //----------------------------------------------------------------------------------------------
    public enum CreditFailReason {
        /**
         * The only value with no counter: passing it to setFailReason replaces the latest reason
         * without counting anything.
         */
        STATUS_OK,
        ENQUIRY_FAIL,
        CARD_FORBID,

        TRANSFER_ENTER_FAIL,
        TRANSFER_REQUEST_FAIL,
        TRANSFER_CANCEL_FAIL,
        TRANSFER_ALIPAY_FAIL,

        CREDIT_ENTER_FAIL,
        CONNECT_FAIL,
        READ_OBU_FAIL,
        OBU_LOW_BATTERY,
        
        READ_CARD_FAIL,
        CARD_NUMBER_FAIL,
        CARD_VERIFY_FAIL,
        INITIALIZE_FOR_LOAD_FAIL,
        CREDIT_REQUEST_FAIL,
        CREDIT_FOR_LOAD_FAIL,
        CREDIT_CONFIRM_FAIL,

        CREDIT_LOOP_CANCEL
    }
    
    /**
     * Holds the reason from the most recent setFailReason call; it starts as STATUS_OK and is
     * reset to STATUS_OK by clear.
     */
    private CreditFailReason mFailReason = CreditFailReason.STATUS_OK;
    
    public StepFailReason() {
        // Field initializers run before this body even though they appear below it, so every field
        // is already zero here and clear restates that state.
        clear();
    }
    
    /**
     * One counter per failing enum value, each raised by one only inside setFailReason and reset
     * only by clear.
     */
    private int nFailEnquiry            = 0;
    private int nFailCardForbid         = 0;
    private int nFailTransferEnter      = 0;
    private int nFailTransferRequest    = 0;
    private int nFailTransferCancel     = 0;
    private int nFailTransferAlipay     = 0;
    private int nFailCreditEnter        = 0;
    private int nFailConnect            = 0;
    private int nFailReadObu            = 0;
    private int nFailObuLowBattery      = 0;
    private int nFailReadCard           = 0;
    private int nFailCardNumber         = 0;
    private int nFailCardVerify         = 0;
    private int nFailInitializeForLoad  = 0;
    private int nFailCreditRequest      = 0;
    private int nFailCreditForLoad      = 0;
    private int nFailCreditConfirm      = 0;
    private int nFailCreditLoopCancel   = 0;
    
    /**
     * Holds the sum of every n passed to addWriteRetry, not the number of calls, and is reported
     * as the write-retry line.
     */
    private int nWriteRetry = 0;
    
    private void clear() {
        mFailReason = CreditFailReason.STATUS_OK;
        
        nFailEnquiry            = 0;
        nFailCardForbid         = 0;
        
        nFailTransferEnter      = 0;
        nFailTransferRequest    = 0;
        nFailTransferCancel     = 0;
        nFailTransferAlipay     = 0;
        
        nFailCreditEnter        = 0;
        nFailConnect            = 0;
        nFailReadObu            = 0;
        nFailObuLowBattery      = 0;
        nFailReadCard           = 0;
        nFailCardNumber         = 0;
        nFailCardVerify         = 0;
        nFailInitializeForLoad  = 0;
        nFailCreditRequest      = 0;
        nFailCreditForLoad      = 0;
        nFailCreditConfirm      = 0;
        nFailCreditLoopCancel   = 0;
        
        nWriteRetry = 0;
    }
    
    public void setFailReason(CreditFailReason fail) {
        mFailReason = fail;
        // Each failing value increments exactly one counter, and STATUS_OK falls through to
        // default. Switching on an enum means a null argument throws NullPointerException here,
        // after mFailReason has already been set to null.
        switch (fail) {
        case ENQUIRY_FAIL:             nFailEnquiry++;             break;
        case CARD_FORBID:              nFailCardForbid++;          break;
        case TRANSFER_ENTER_FAIL:      nFailTransferEnter++;       break;
        case TRANSFER_REQUEST_FAIL:    nFailTransferRequest++;     break;
        case TRANSFER_CANCEL_FAIL:     nFailTransferCancel++;      break;
        case TRANSFER_ALIPAY_FAIL:     nFailTransferAlipay++;      break;
        case CREDIT_ENTER_FAIL:        nFailCreditEnter++;         break;
        case CONNECT_FAIL:             nFailConnect++;             break;
        case READ_OBU_FAIL:            nFailReadObu++;             break;
        case OBU_LOW_BATTERY:          nFailObuLowBattery++;       break;
        case READ_CARD_FAIL:           nFailReadCard++;            break;
        case CARD_NUMBER_FAIL:         nFailCardNumber++;          break;
        case CARD_VERIFY_FAIL:         nFailCardVerify++;          break;
        case INITIALIZE_FOR_LOAD_FAIL: nFailInitializeForLoad++;   break;
        case CREDIT_REQUEST_FAIL:      nFailCreditRequest++;       break;
        case CREDIT_FOR_LOAD_FAIL:     nFailCreditForLoad++;       break;
        case CREDIT_CONFIRM_FAIL:      nFailCreditConfirm++;       break;
        case CREDIT_LOOP_CANCEL:       nFailCreditLoopCancel++;    break;
        default:                                                   break;
        }
    }
    public void addWriteRetry(int n) {
        // Adds n as given: two calls with 3 leave 6, and a negative n lowers the total.
        nWriteRetry+=n;
    }
    /**
     * This is the only counter exposed on its own, so callers can check how many credit loops were
     * cancelled.
     */
    public int getFailCreditLoopCancel() {
        return nFailCreditLoopCancel;
    }
    //----------------------------------------------------------------------------------------------
    // log 
    //----------------------------------------------------------------------------------------------
    public String getFailCountString() {
        String fail_out = "";
        // <English>
        fail_out = "";
        // Each line ends in CRLF, and the report starts with a blank line.
        fail_out+= "\r\n";
        fail_out+= "  [ fail_account ]\r\n";
        fail_out+= "  enquiry          : " + nFailEnquiry + " \r\n";
        fail_out+= "  card_forbid      : " + nFailCardForbid + " \r\n";
        fail_out+= "  credit_enter     : " + nFailCreditEnter + " \r\n";
        fail_out+= "  connect_device   : " + nFailConnect + " \r\n";
        // Read-OBU failures and low-battery failures are summed into one line, so 2 read failures
        // and 1 low-battery failure print as 3.
        fail_out+= "  low_battery      : " + (nFailReadObu + nFailObuLowBattery) + " \r\n";
        fail_out+= "  read_card        : " + nFailReadCard + " \r\n";
        fail_out+= "  card_number      : " + nFailCardNumber + " \r\n";
        fail_out+= "  card_verify      : " + nFailCardVerify + " \r\n";
        fail_out+= "  initial_for_load : " + nFailInitializeForLoad + " \r\n";
        fail_out+= "  credit_request   : " + nFailCreditRequest + " \r\n";
        fail_out+= "  credit_for_load  : " + nFailCreditForLoad + " \r\n";
        fail_out+= "  credit_confirm   : " + nFailCreditConfirm + " \r\n";
        fail_out+= "  frame_retry      : " + nWriteRetry + " \r\n";
        fail_out+= "  cancel_loop      : " + nFailCreditLoopCancel + " \r\n";

        // Resetting the string here means the returned text is only the block built from this line
        // on, with each count followed by the Chinese unit for times.
        fail_out = "";
        fail_out+= "\r\n";
        fail_out+= "  [ 失败计数 ]\r\n";
        fail_out+= "  查询状态  : " + nFailEnquiry + " 次\r\n";
        fail_out+= "  卡片受限  : " + nFailCardForbid + " 次\r\n";
        fail_out+= "  进入圈存  : " + nFailCreditEnter + " 次\r\n";
        fail_out+= "  连接设备  : " + nFailConnect + " 次\r\n";
        // This line uses the same sum as the low_battery line: nFailReadObu plus
        // nFailObuLowBattery.
        fail_out+= "  设备低电  : " + (nFailReadObu + nFailObuLowBattery) + " 次\r\n";
        fail_out+= "  读取卡片  : " + nFailReadCard + " 次\r\n";
        fail_out+= "  卡号验证  : " + nFailCardNumber + " 次\r\n";
        fail_out+= "  卡片验证  : " + nFailCardVerify + " 次\r\n";
        fail_out+= "  卡初始化  : " + nFailInitializeForLoad + " 次\r\n";
        fail_out+= "  圈存请求  : " + nFailCreditRequest + " 次\r\n";
        fail_out+= "  圈存写卡  : " + nFailCreditForLoad + " 次\r\n";
        fail_out+= "  圈存确认  : " + nFailCreditConfirm + " 次\r\n";
        fail_out+= "  写卡重试  : " + nWriteRetry + " 次\r\n";
        fail_out+= "  取消操作  : " + nFailCreditLoopCancel + " 次\r\n";
        return fail_out;
    }
}
