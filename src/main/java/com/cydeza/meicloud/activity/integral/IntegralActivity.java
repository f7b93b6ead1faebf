/*
 * Shows the integral summary and links to the withdrawal, device detail, history and rule screens.
 * Each resume queues a balance request (IntegralProtocol101) and a wallet-info request
 * (IntegralProtocol107), and both replies arrive through onJsonResponse. The balance reply fills
 * the three figures and also caches the valid and locked scores in SessionManager, where
 * ExtractIntegralActivity reads them. The wallet-info reply is stored in SessionManager, and its
 * lock days go into preferences under the key that screen reads.
 */
package com.cydeza.meicloud.activity.integral;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.app.MeiApp;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.callback.JsonProtocolCallback;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.protocol.model.BaseIntegralProtocol;
import com.cydeza.meicloud.protocol.model.BaseJsonProtocol;
import com.cydeza.meicloud.protocol.model.IntegralProtocol101;
import com.cydeza.meicloud.protocol.model.IntegralProtocol107;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.AppPreferences;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.volley.MyVolley;

/**
 * *积分总页面
 */
public class IntegralActivity extends BaseTitleAct implements View.OnClickListener, Response.ErrorListener, JsonProtocolCallback {

    private TextView currentText;
    private TextView accumulationText;
    private TextView yesterdayText;

    private Context context = this;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initData();
        bindClicks();
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_integral);
        initStatusBar();

        // The top block is padded by the status bar height so its content starts below the status
        // bar, which getStatusBarResource sets to transparent.
        findViewById(R.id.integral_ll_top).setPadding(0,FileUtils.getStatusBarHeight(context),0,0);
        currentText = findViewById(R.id.integral_tv_current);
        accumulationText = findViewById(R.id.integral_tv_accumulation);
        yesterdayText = findViewById(R.id.integral_tv_yesterday);
    }


    private void bindClicks(){
        findViewById(R.id.integral_iv_back).setOnClickListener(this);
        findViewById(R.id.integral_rl_extract_integral).setOnClickListener(this);
        findViewById(R.id.integral_rl_device_detail).setOnClickListener(this);
        findViewById(R.id.integral_rl_extract_history).setOnClickListener(this);
        findViewById(R.id.integral_rl_rule_description).setOnClickListener(this);
    }

    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {

        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Both requests run on every resume, so figures changed by a withdrawal are up to date on
        // return.
        requestBalance();
        requestWalletInfo();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.integral_iv_back:
                finish();
                break;
            case R.id.integral_rl_extract_integral:
                ActivityUtils.startActivity(this, ExtractIntegralActivity.class,false);
                break;
            case R.id.integral_rl_device_detail:
                ActivityUtils.startActivity(this, UserIntegralActivity.class,false);
                break;
            case R.id.integral_rl_extract_history:
                ActivityUtils.startActivity(this, ExtractHistoryActivity.class,false);
                break;
            case R.id.integral_rl_rule_description:
                ActivityUtils.startActivity(this, IntegralRuleActivity.class,false);
                break;
        }
    }

    private void requestBalance(){
        RequestQueue requestQueue = MyVolley.getRequestQueue();
        IntegralProtocol101 protocol=new IntegralProtocol101(this, this);
        requestQueue.add(protocol.getRequest());
    }

    private void requestWalletInfo(){
        RequestQueue requestQueue = MyVolley.getRequestQueue();
        IntegralProtocol107 protocol107 = new IntegralProtocol107(this,this);
        requestQueue.add(protocol107.getRequest());
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Network errors only show a toast, one text for no connection and another for any other
        // Volley error; the figures keep their previous values.
        if(error instanceof NoConnectionError){
            showToast(MeiApp.appContext.getResources().getString(R.string.login_tip1));
        }else{
            showToast(MeiApp.appContext.getResources().getString(R.string.login_tip2));
        }
    }

    @Override
    public void onJsonResponse(BaseJsonProtocol jsonProtocol) {
        // Successful replies are routed by protocol class. A failure shows code--msg when the
        // integral protocol carries a message, otherwise a generic text.
        if(jsonProtocol.isSucces){
            if(jsonProtocol instanceof IntegralProtocol101){
                handleBalance((IntegralProtocol101) jsonProtocol);
            }else if(jsonProtocol instanceof IntegralProtocol107){
                handleWalletInfo((IntegralProtocol107) jsonProtocol);
            }
        }else{
            if (jsonProtocol instanceof BaseIntegralProtocol){
                BaseIntegralProtocol baseIntegralProtocol = (BaseIntegralProtocol) jsonProtocol;
                if (!TextUtils.isEmpty(baseIntegralProtocol.msg)){
                    showToast(baseIntegralProtocol.code+"--"+baseIntegralProtocol.msg);
                    return;
                }
            }
            showToast(getString(R.string.unkonwn_error));
        }
    }

    private void handleWalletInfo(IntegralProtocol107 protocol107){
        AppPreferences appPreferences = AppPreferences.getInstance(context);
        SessionManager.getInstance().setIntegralInfo(protocol107);
        // Uses the same preference key that ExtractIntegralActivity reads for its lock-days text.
        appPreferences.putInt("key_integral_locked_days",protocol107.locked_days);
    }

    private void handleBalance(IntegralProtocol101 protocol101){
        currentText.setText(FileUtils.formatDecimal(protocol101.valid_score));
        String totalIntegral = String.format("%s:%s",getString(R.string.accumulation_total_integral),FileUtils.formatDecimal(protocol101.total_score));
        accumulationText.setText(totalIntegral);
        // A yesterday score of -1 is shown as the na string instead of a number.
        String yesterdayIntegral = protocol101.yesterday_score==-1?getString(R.string.na):FileUtils.formatDecimal(protocol101.yesterday_score);
        String yesterdaytext = String.format("%s:%s",getString(R.string.yesterday_earnings),yesterdayIntegral);
        yesterdayText.setText(yesterdaytext);

        // These two fields form the balance cache that ExtractIntegralActivity subtracts, valid
        // minus locked, to get the withdrawable amount.
        SessionManager.getInstance().totalSize = protocol101.valid_score;
        SessionManager.getInstance().progress = protocol101.locked_score;

    }

    @Override
    public int getStatusBarResource() {
        return R.color.transparent;
    }

    @Override
    public void initData() {

    }

}
