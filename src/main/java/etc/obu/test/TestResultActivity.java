/*
 * Shows the final report of a recharge test loop and then returns to the home page. On creation it
 * builds one text block from the static counters in `TestRecharge`: loop counts, start, end and
 * recharged balance, time cost, and fail-reason counts. It writes that block to the debug log and
 * the test logger, and then resets `TestRecharge`. A one-shot tip, set statically by the loop's
 * cancel button before this screen exists, is placed at the top and then cleared.
 */
package etc.obu.test;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import etc.market.demo.MarketDemoActivity;
import etc.obu.activity.GoetcApp;
import etc.obu.activity.HomePageActivity;
import etc.obu.goetc.R;
import etc.obu.util.XData;
import etc.obu.util.XDebug;
import etc.obu.util.XLogger;
import etc.obu.util.XTimer;

import java.text.DecimalFormat;

public class TestResultActivity extends MarketDemoActivity
{
    /**
     * Static so that `TestRecharge` can set it while no instance of this activity exists; it is
     * cleared after being shown once.
     */
    private static	String		mTip;

    private	TextView		test_result_txt;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        GoetcApp.getInstance().addActivity(this);
        setContentView(R.layout.test_result);
        setTopBarTitle("测试结果");
        setTopBarIcon();

        test_result_txt= (TextView)findViewById(R.id.test_result_txt);
        // `showResultString` resets the test state as a side effect, so building this screen again
        // shows zeroed counters.
        test_result_txt.setText( showResultString() );

        findViewById( R.id.test_result_btn_next ).setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                gotoNextPage();
            }
        } );
    }

    public static void setTip( String tip )
    {
        mTip= tip;
    }

    private String simpleResultString()
    {
        int nCount= TestRecharge.getTestLoopCount();
        int nSuccess= TestRecharge.getTestSuccessCount();
        int nFail= nCount - nSuccess;

        nCount-= TestRecharge.getFailCreditLoopCancel();
        nFail-= TestRecharge.getFailCreditLoopCancel();

        // 测试耗时
        double timeCost= 0.0;
        double timeAver= 0.0;

        if( nCount > 0 )
            timeCost= TestRecharge.getTimeCost() / 1000.0;

        if( nCount > 0 )
            timeAver= timeCost / nCount;

        // 格式转换
        DecimalFormat dft= new DecimalFormat( "0.000" );
        String timeCostStr= dft.format( timeCost );
        String timeAverStr= dft.format( timeAver );

        String s= "";
        s+= "------" + "\r\n";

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

        // 日志
        XDebug.log_i( "test", s );

        return s;
    }

    private String showResultString()
    {
        int nCount= TestRecharge.getTestLoopCount();
        int nSuccess= TestRecharge.getTestSuccessCount();
        int nFail= nCount - nSuccess;

        // Cancelled rounds are excluded from both the total and the failed counts, as in the loop
        // log.
        nCount-= TestRecharge.getFailCreditLoopCancel();
        nFail-= TestRecharge.getFailCreditLoopCancel();

        // 测试耗时
        double timeCost= 0.0;
        double timeAver= 0.0;

        if( nCount > 0 )
            timeCost= TestRecharge.getTimeCost() / 1000.0;

        if( nCount > 0 )
            timeAver= timeCost / nCount;

        // 格式转换
        DecimalFormat dft= new DecimalFormat( "0.000" );
        String timeCostStr= dft.format( timeCost );
        String timeAverStr= dft.format( timeAver );

        // 卡片余额
        int balanceStart= TestRecharge.getBalanceStart();
        int balanceEnd= TestRecharge.getBalanceEnd();
        // The recharged amount is the end balance minus the first nonzero balance recorded, in
        // cents, converted to yuan for display. For example, a start of 1000 and an end of 1500
        // show 5.00 recharged.
        int balanceDiff= balanceEnd - balanceStart;

        String s= "";
        // The tip appears only once; it is emptied here so a later report does not repeat it.
        if( XData.strValid( mTip ) )
        {
            s+= "" + mTip + "\r\n\r\n";
            mTip= "";
        }

        s+= "-------------------------------------------------------------------" + "\r\n";

        s+= "  [ 测试计数 ]" + "\r\n";
        s+= "  总计: " + nCount + " 次" + "\r\n";
        s+= "  成功: " + nSuccess + " 次" + "\r\n";
        s+= "  失败: " + nFail + " 次" + "\r\n";
        s+= "\r\n";

        s+= "  [ 卡片金额 ]" + "\r\n";
        s+= "  初始: ￥" + XData.stringMoneyCentToYuan( balanceStart ) + " " + "\r\n";
        s+= "  余额: ￥" + XData.stringMoneyCentToYuan( balanceEnd ) + " " + "\r\n";
        s+= "  充值: ￥" + XData.stringMoneyCentToYuan( balanceDiff ) + " " + "\r\n";
        s+= "\r\n";

        s+= "  [ 测试时间 ]" + "\r\n";
        s+= "  耗时: " + timeCostStr + " (s)" + "\r\n";
        s+= "  平均: " + timeAverStr + " (s)" + "\r\n";
        s+= "  当前: " + XTimer.datetimeString() + " " + "\r\n";

        s+= TestRecharge.getFailCountString();

        s+= "-------------------------------------------------------------------" + "\r\n";

        // 日志
        XDebug.log_i( "test", s );
        XLogger.logTest( s );

        // 清空
        TestRecharge.resetTestRecharge();

        return s;
    }

    private void gotoNextPage()
    {
        Intent intent= new Intent( this, HomePageActivity.class );
        startActivity( intent );
        // Finishes this screen after starting the home page, so it does not stay on the back
        // stack.
        finish();
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        // The back key is redirected to the home page. Every key, including back, returns false.
        if( keyCode == KeyEvent.KEYCODE_BACK )
        {
            gotoNextPage();
            return false;
        }
        else
            return false;
    }

}
