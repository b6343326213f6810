/*
 * Keeps the state of a repeated recharge test as static fields and drives the loop between runs.
 * `resetTestRecharge` clears the counters. `enterNextTest` logs the previous round, counts the
 * next one and shows a progress dialog with a cancel button. The caller polls
 * `getEnterNextCanceled` and `isFinishTestLoop`, and records successes, balances and fail reasons
 * as it goes. `onFinishTestLoop` disconnects the device and opens `TestResultActivity`. That
 * activity reads these counters and then calls `resetTestRecharge`.
 */
package etc.obu.test;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;

import etc.obu.activity.ConfigureActivity;
import etc.obu.activity.GoetcApp;
import etc.obu.data.StepFailReason;
import etc.obu.util.XDebug;
import etc.obu.util.XTimer;

import java.text.DecimalFormat;

/**
 * 复充测试控制的全局变量
 */

public class TestRecharge
{
	private static boolean	testLoopFinished= false;
	private static int		testLoopCount= 0;
	private static int		testSuccessCount= 0;
	private static int		balanceStart= 0;
	private static int		balanceEnd= 0;
	private static long		timeStart= 0;
	private static long		timeEnd= 0;
	private static int		timeCost= 0;

	/**
	 * The dialog shown by the latest `enterNextTest`; it is replaced on each round and dismissed
	 * by `enterNextTestFinish`.
	 */
	private static ProgressDialog	dialog;
	private static boolean			enterNextCanceled= false;
	private static StepFailReason	stepFailReason;


	//
	// 对应参数界面
	//
	public static int		getTestLoopTotal()
	{
		return ConfigureActivity.getTestLoopValue();
	}

	public static int		getTestDelayMs()
	{
		return ConfigureActivity.getTestDelayValue();
	}


	//
	// 对应测试任务
	//
	public static void resetTestRecharge()
	{
		testLoopFinished= false;
		testLoopCount= 0;
		testSuccessCount= 0;
		balanceStart= 0;
		balanceEnd= 0;

		// Resets the timer as well as the counters, so the time cost is measured from here until
		// the first loop restarts it.
		timeStart= XTimer.getMillis();
		timeEnd= timeStart;
		timeCost= 0;
		enterNextCanceled= false;
		stepFailReason= new StepFailReason();
	}

	public static void resetTestTimer()
	{
		timeStart= XTimer.getMillis();
		timeEnd= timeStart;
		timeCost= 0;
	}

	public static void setFailReason( StepFailReason.CreditFailReason fail )
	{
		if( stepFailReason != null )
			stepFailReason.setFailReason( fail );
	}

	public static void addWriteRetry( int count )	{ stepFailReason.addWriteRetry( count ); }

	public static String getFailCountString()
	{
		return ( stepFailReason != null ) ? stepFailReason.getFailCountString() : "";
	}

	public static int getFailCreditLoopCancel()	{ return stepFailReason.getFailCreditLoopCancel(); }


	//
	// 判断测试次数
	//
	public static int  getTestLoopCount() { return testLoopCount; }
	public static void accTestLoopCount() { ++testLoopCount; }

	public static int  getTestSuccessCount() { return testSuccessCount; }
	public static void accTestSuccessCount() { ++testSuccessCount; }

	/**
	 * Latches the finished flag once the count reaches the configured total, stamping `timeEnd` at
	 * that moment; for example, with a total of 5, the call made after the fifth
	 * `accTestLoopCount` returns true from then on.
	 */
	public static boolean isFinishTestLoop()
	{
		if( ! testLoopFinished )
		{
			if( testLoopCount >= getTestLoopTotal() )
				setFinishTestLoop();
		}

		return testLoopFinished;
	}

	public static void setFinishTestLoop()
	{
		testLoopFinished= true;
		timeEnd= XTimer.getMillis();
	}


	//
	// 判断测试时间
	//
	public static int getTimeCost()
	{
		// Measures from `timeStart` to now, then subtracts the configured delay once per counted
		// loop, so that only the test work is timed. For example, 12000 ms elapsed over 5 loops
		// with a 2000 ms delay gives 2000 ms. A negative result is clamped to 0.
		timeEnd= XTimer.getMillis();
		timeCost= (int)( timeEnd - timeStart );

		// 测试间延时总计
		timeCost-= ( testLoopCount * getTestDelayMs() );
		if( timeCost < 0 )
			timeCost= 0;

		return timeCost;
	}


	//
	// 测试复充总金额
	//
	public static void updateTestBalance( int balance )
	{
		// A balance of 0 is treated as "not yet recorded", so the first nonzero balance becomes
		// the start value, while every call overwrites the end value.
		if( balanceStart == 0 )
			balanceStart= balance;

		balanceEnd= balance;
	}

	public static int getBalanceStart()	{ return balanceStart; }
	public static int getBalanceEnd()	{ return balanceEnd; }


	//
	// 测试循环结束
	//
	public static void onFinishTestLoop( Activity act )
	{
		// Order matters here: the device is disconnected and the progress dialog is dismissed
		// before leaving test mode and opening the result screen.
		GoetcApp.getInstance().gExDevice().disconnectDevice();

		enterNextTestFinish();
		ConfigureActivity.setTestMode( false );

		Intent intent= new Intent( act, TestResultActivity.class );
		act.startActivity( intent );
	}

	public static void enterNextTest( Activity act )
	{
		// 已经完成，不再弹出对话框
		if( isFinishTestLoop() )
			return;

		// Logs the statistics of the rounds completed so far before this round is counted, and
		// dismisses the previous round's dialog.
		logResultString();
		enterNextTestFinish();
		enterNextCanceled= false;

		// 计时， 计数
		if( getTestLoopCount() == 0 )
			resetTestTimer();

		accTestLoopCount();

		// 循环次数
		int nTotal= getTestLoopTotal();
		int nCount= getTestLoopCount();
		int nSuccess= getTestSuccessCount();

		// 测试状态信息
		String s= "测试 ( ";
		s+= "总数=" + nTotal;
		s+= ", 计数=" + nCount;
		s+= ", 成功=" + nSuccess;
		s+= " ) ";

		dialog= new ProgressDialog( act );
		dialog.setTitle( "测试" );
		// The only button is labelled cancel. It records a loop-cancel fail reason, sets the tip
		// for the result screen, and raises the flag that the loop reads through
		// `getEnterNextCanceled`.
		dialog.setButton( DialogInterface.BUTTON_POSITIVE, "取消", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog, int whichButton )
			{
				setFailReason( StepFailReason.CreditFailReason.CREDIT_LOOP_CANCEL );
				TestResultActivity.setTip( "循环测试已取消。" );
				enterNextCanceled= true;
			}
		} );

		dialog.setMessage( s );
		dialog.setCancelable( false );
		dialog.show();
	}

	/**
	 * Read-and-clear, so a cancel is reported to exactly one caller.
	 */
	public static boolean getEnterNextCanceled()
	{
		boolean cancel= enterNextCanceled;
		enterNextCanceled= false;
		return cancel;
	}

	public static void enterNextTestFinish()
	{
		if( dialog != null )
			dialog.dismiss();
	}

	private static void logResultString()
	{
		int nCount= getTestLoopCount();
		int nSuccess= getTestSuccessCount();
		int nFail= nCount - nSuccess;

		// 循环取消，不计入测试结果
		nCount-= getFailCreditLoopCancel();
		nFail-= getFailCreditLoopCancel();

		// 测试耗时
		double timeCost= 0.0;
		double timeAverage= 0.0;

		// The average is time cost divided by the adjusted count; both stay 0.000 when no
		// countable round has run.
		if( nCount > 0 )
			timeCost= getTimeCost() / 1000.0;

		if( nCount > 0 )
			timeAverage= timeCost / nCount;

		// 格式转换
		DecimalFormat dft= new DecimalFormat( "0.000" );
		String timeCostStr= dft.format( timeCost );
		String timeAverStr= dft.format( timeAverage );

		String s= "";
		s+= "\r\n" + "------" + "\r\n";
		s+= "  [ test-count ]" + "\r\n";
		s+= "  total  : " + nCount + " " + "\r\n";
		s+= "  success: " + nSuccess + " " + "\r\n";
		s+= "  failed : " + nFail + " " + "\r\n";
		s+= "\r\n";

		s+= "  [ test-time ]" + "\r\n";
		s+= "  timeCost: " + timeCostStr + " (s)" + "\r\n";
		s+= "  timeAverage: " + timeAverStr + " (s)" + "\r\n";
		s+= "  timeCurrent: " + XTimer.datetimeString() + " " + "\r\n";

		s+= "------" + "\r\n";

		// 测试状态信息
		XDebug.log_i( "test", s );
	}
}
