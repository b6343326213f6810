/*
 * Decides what a card may do next for crediting, using its permission, retry counters and business
 * status in the shared trdata, then sets the bottom buttons, tip texts and an info table.
 * checkCredit runs first and enables the left button only when retries remain; onCreate then
 * branches on test mode, on an interrupted credit (zero amount with status "30"), and on prepaid
 * versus alipay permission. For an interrupted credit with a stored confirm record, a confirm
 * request runs on a background thread, and processMessage turns the left button into confirm or
 * cancel and redraws the table. left_btn records that choice and onClick reads it.
 */
package etc.obu.chargetwo;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import etc.obu.activity.BaseActivity;
import etc.obu.activity.ConfigureActivity;
import etc.obu.activity.GoetcApp;
import etc.obu.activity.SessionActivity;
import etc.obu.chargeone.ChooseValueActivity;
import etc.obu.data.ProtocolGtkBeta02;
import etc.obu.data.StepFailReason;
import etc.obu.goetc.R;
import etc.obu.test.TestRecharge;
import etc.obu.util.ViewUtil;
import etc.obu.util.XData;
import etc.obu.util.XReflect;

import java.util.LinkedHashMap;
import java.util.Map;

public class EnterCreditActiviy extends SessionActivity implements View.OnClickListener
{
	private String currentStatus = "";
	private String amountTitle = "";
	/**
	 * Holds "credit", "cancel" or "confirm"; onClick starts crediting only for "credit" and goes
	 * home for any other value.
	 */
	private String left_btn = "credit";
	
	/**
	 * Only code handled in processMessage, posted when the confirm request returns.
	 */
	private final static int STATE_WRITE_CONFIRM = 0;
	
	private final TransactionData trdata = gTransactionData();
	/**
	 * Stored confirm record used in the interrupted-credit case; null when the database has none.
	 */
	private TransactionData lastTransfer = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		try {
			super.onCreate(savedInstanceState);
			GoetcApp.getInstance().addActivity(this);
			setContentView(R.layout.enter_credit);

            TAG = "EnterCredit";
        	setTopBarTitle("待圈存");

			ViewUtil.setOnClickButtonLeft(this);
			ViewUtil.setOnClickButtonRight(this);
			// Both buttons start disabled; checkCredit re-enables the left one only when retries
			// remain.
			disableTransferBtnRight();
			disableCreditBtnLeft();
			boolean toCredit = checkCredit();
			amountTitle = "在账金额";
			currentStatus = "待圈存";

			// In test mode the page forwards straight to crediting with the full amount or exits
			// home, and onClick ignores every click.
			if(ConfigureActivity.getTestMode())
			{
				setBackToHome(false);
				if(toCredit && isPrepaid())
				{
					trdata.ord_amt = XData.int_to_str(trdata.max_credit_amount);
					BaseActivity.forwardTo(this, ProgressCreditActivity.class);
				}
				else
				{
					logErr("test: toCredit="+toCredit+", isPrepaid()="+isPrepaid());
					exitToHome();
				}
				
			}
			else if(!toCredit)
			{
				setBackToHome(true);
			}
			else if((trdata.max_credit_amount.intValue()==0) &&
					(trdata.biz_status.equals("30")))
			{
				lastTransfer = gDatabase().getLastCreditConfirm();
				if(lastTransfer == null)
				{
					left_btn = "cancel";
					disableTransferBtnRight();
					enableCancelBtn();
					currentStatus = "有未完成的圈存";
					amountTitle = "待圈金额";
					showTipWarning("您有一笔未完成的圈存交易，请点击“取消”，联系人工客服进行处理。");
					
					TestRecharge.setFailReason(StepFailReason.CreditFailReason.CREDIT_ENTER_FAIL);
					logErr("checkCredit: CREDIT_ENTER_FAIL: biz_status=30");
				}
				else
				{
					// XReflect.cloneObject is applied with the stored record before the confirm
					// request; the result returns as STATE_WRITE_CONFIRM.
					XReflect.cloneObject(trdata, lastTransfer);
					doCreditConfirm();
				}
			}
			else if(isPrepaid())
			{
				enableTransferBtnRight();
				String showText = "您有预存金额，可以选择：";
				showText += "\r\n1、点击”转账“，使用支付宝转账";
				showText += "\r\n2、点击“圈存”，完成预存金额的圈存";
				showTipMessage(showText);
				currentStatus = "可转账或圈存";
				amountTitle = "预存金额";
			}
			else if(isAlipay())
			{
				disableTransferBtnRight();
				String showText = "欢迎使用金易行充值设备，您有在账金额请先完成对本卡片的圈存。";
				showTipMessage(showText);
				currentStatus = "转账成功，等待圈存";
				amountTitle = "在账金额";
			}
			else
				setBackToHome(true);
        	
			// Drawn after the branches so the table shows the amount title and status chosen by
			// them.
			drawFrameInfo();
			} catch (Exception e) {
				e.printStackTrace();
			}

	}

	private boolean isPrepaid()
	{
		// Compares with the enum constant's string form; card_permission must not be null or this
		// throws.
		return trdata.card_permission.equals(ProtocolGtkBeta02.CardPermission.STATUS_PREPAID.toString());
	}
	
	private boolean isAlipay()
	{
		return trdata.card_permission.equals(ProtocolGtkBeta02.CardPermission.STATUS_ALIPAY.toString());
	}
	
	private void drawFrameInfo()
	{
		Map<String, String> profileMap = new LinkedHashMap<String, String>();
		profileMap.put("用         户  ：", trdata.user_name);
		profileMap.put("卡         号  ：", trdata.card_no_encrypt());
		profileMap.put(amountTitle+" ：", "￥"+trdata.max_credit_amount_yuan());
		profileMap.put("交易状态 ：", currentStatus);
		
		ViewUtil v = new ViewUtil();
		ViewUtil.ColorSet colorBalance = v.new ColorSet(2, 1, getResources().getColor(R.color.recharge_blue_txt));
		ViewUtil.ColorSet colorStatus = v.new ColorSet(3, 1, getResources().getColor(R.color.recharge_blue_txt));
		ViewUtil.ColorSet[] colorArray = {colorBalance, colorStatus};
		ViewUtil.drawTableLayout(this, profileMap, colorArray);
	}
	
	private void showTipMessage(String text)
	{
		TextView tip = (TextView)findViewById(R.id.recharge_message_txt);
		TextView prompt = (TextView)findViewById(R.id.recharge_prompt_txt);
		tip.setText(text);
		prompt.setText("");
	}
	private void showTipWarning(String text)
	{
		TextView warning = (TextView)findViewById(R.id.recharge_warning_txt);
		warning.setText(text);
	}
	
	private void doCreditConfirm()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
			try {
	        	gSpiService().sendCreditConfirm();
				sendMessage(STATE_WRITE_CONFIRM);
				
        	}
        	catch(Exception e){e.printStackTrace();}
			}
		}).start();
	}
	private boolean checkCredit()
	{
		boolean ok = false;
		
		if(!isPrepaid() && !isAlipay())
		{
			showTipWarning("卡状态有误:"+trdata.card_status);
			TestRecharge.setFailReason(StepFailReason.CreditFailReason.CREDIT_ENTER_FAIL);
			logErr("checkCredit: CREDIT_ENTER_FAIL: card_status="+trdata.card_status);
			ok = false;
		}
		else if(trdata.retry_left_int() > 0)
		{
			if(trdata.topup_fails_int() == 0)
				showTipWarning("");
			else
				showTipWarning("剩余圈存次数"+trdata.retry_left+"次。");

			enableCreditBtnLeft();
			ok = true;
		}
		else
		{
			showTipWarning("圈存"+trdata.topup_fails+
					"次超过限制，请联系人工客服处理。");

			TestRecharge.setFailReason(StepFailReason.CreditFailReason.CREDIT_ENTER_FAIL);
			logErr("checkCredit: CREDIT_ENTER_FAIL: topup_fails="+trdata.topup_fails);
			ok = false;
		}
		
		return ok;
	}
	
	@Override
	public void onClick(View v) 
	{
		if(!ConfigureActivity.getTestMode())
		switch(v.getId())
		{
		case R.id.btn_bottom_left:
			if(left_btn.equals("credit"))
			{
				// Both permissions set the order amount to the whole creditable amount and record
				// the payment source; if neither matches, pay_type and ord_amt keep their old
				// values.
				if(trdata.card_permission.equals(ProtocolGtkBeta02.CardPermission.STATUS_PREPAID.toString()))
		        {
		        	trdata.pay_type = "prepaid";
		        	trdata.ord_amt = XData.int_to_str(trdata.max_credit_amount);
		        }
		        else if(trdata.card_permission.equals(ProtocolGtkBeta02.CardPermission.STATUS_ALIPAY.toString()))
		        {
		        	trdata.pay_type = "alipay";
		        	trdata.ord_amt = XData.int_to_str(trdata.max_credit_amount);
		        }
				BaseActivity.startTo(this, ProgressCreditActivity.class);
			}
			else
			{
				exitToHome();
			}
			break;
		case R.id.btn_bottom_right:
			// The right button always marks the payment as alipay and opens the amount choice.
			trdata.pay_type = "alipay";
			BaseActivity.startTo(this, ChooseValueActivity.class);
			break;
		}
		
	}
	protected void processMessage(int msg)
	{
		super.processMessage(msg);
		
		switch(msg)
		{
		case STATE_WRITE_CONFIRM:
			// The confirm result decides whether the pending credit can be finished (left button
			// becomes confirm) or must be cancelled.
			if(trdata.result_credit_confirm)
			{
				left_btn = "confirm";
				enableConfirmBtn();
				currentStatus = "有未完成的圈存";
				amountTitle = "待圈金额";
				showTipWarning("您有一笔未完成的圈存交易，"
						+ "请点击“确认”完成该笔交易。");
			}
			else
			{
				left_btn = "cancel";
				enableCancelBtn();
				currentStatus = "有未完成的圈存";
				amountTitle = "待圈金额";
				showTipWarning("您有一笔未完成的圈存交易，"
						+ "请点击“取消”，联系人工客服进行处理。");
				
				TestRecharge.setFailReason(StepFailReason.CreditFailReason.CREDIT_ENTER_FAIL);
				logErr("checkCredit: CREDIT_ENTER_FAIL: biz_status=30");
			}
			((android.view.ViewGroup) findViewById(R.id.frame_info_layout)).removeAllViews();
			drawFrameInfo();
			break;
		}
	}

}
