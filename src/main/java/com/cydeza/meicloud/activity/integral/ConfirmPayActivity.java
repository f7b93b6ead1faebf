/*
 * Pays the withdrawal fee through Alipay or WeChat Pay, then submits the withdrawal itself. The
 * fee is fetched again on every onResume. Confirm creates a server order, fetches payment
 * parameters for it and launches the chosen payment app. Alipay reports back through payHandler
 * and WeChat through onNewIntent. Both lead to checkOrderStatus, which asks the server whether the
 * order is paid and, if so, sends the withdrawal with the address and amount from the Intent.
 * orderId ties these steps together, and isPaying blocks repeat taps until a failure or
 * showPayResult clears it.
 */
package com.cydeza.meicloud.activity.integral;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.app.MeiApp;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.bean.PayResult;
import com.cydeza.meicloud.bean.WxPayParameterBean;
import com.cydeza.meicloud.callback.JsonProtocolCallback;
import com.cydeza.meicloud.callback.ProtocolCallback;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.task.SaveWalletTask;
import com.cydeza.meicloud.util.AppPreferences;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.FileUtils2;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.protocol.model.BaseIntegralProtocol;
import com.cydeza.meicloud.protocol.model.BaseJsonProtocol;
import com.cydeza.meicloud.protocol.model.BaseProtocol;
import com.cydeza.meicloud.protocol.model.Cloud500Entity;
import com.cydeza.meicloud.protocol.model.Cloud501Entity;
import com.cydeza.meicloud.protocol.model.IntegralProtocol104;
import com.cydeza.meicloud.protocol.model.IntegralProtocol107;
import com.cydeza.meicloud.protocol.model.PayProtocol201;
import com.cydeza.meicloud.volley.GsonRequest;
import com.cydeza.meicloud.volley.MyVolley;
import com.cydeza.meicloud.volley.ServerUrl;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Map;

//提现手续费支付页面：用支付宝或微信支付手续费，支付成功后提交提现请求

public class ConfirmPayActivity extends BaseTitleAct implements View.OnClickListener, Response.ErrorListener, JsonProtocolCallback, ProtocolCallback {
    /**
     * The two checkboxes act as a pair: each click handler checks one and clears the other.
     * Confirm reads them to choose the platform, testing Alipay first.
     */
    private CheckBox zfbCheckBox;
    private CheckBox wxCheckBox;
    private TextView feeText;

    /**
     * Server order id from the order-creation reply. It is used for the paid-status query, the
     * withdrawal request and the failure text in showPayResult.
     */
    private String orderId;
    /**
     * Either "al" or "wx", set on confirm and read later by cloudPayListener and handlePayOrder to
     * pick the payment path.
     */
    private String payType;
    /**
     * Set when confirm starts a payment and cleared on the failure paths and in showPayResult;
     * while true, further confirm taps are ignored.
     */
    private boolean isPaying;
    private Context context = this;
    /**
     * Counts paid-status retries after network errors; see orderStatusErrorListener.
     */
    private int retryCount;

    /**
     * Withdrawal target and amount from the launching Intent. Both are passed unchanged to the
     * withdrawal request, and the address also goes to SaveWalletTask.
     */
    private String walletAddress;
    private double extractCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readIntentArgs();
        initView();
        initData();
        // The back-home button is not bound here; showPayResult binds it once the result panel is
        // visible.
        bindClickListeners();
    }

    private void readIntentArgs() {
        Intent intent = getIntent();
        walletAddress = intent.getStringExtra("address");
        // A missing count extra gives 0.
        extractCount = intent.getDoubleExtra("count", 0d);
        Logger.debug("ConfirmPayActivity", "mWalletAddress:" + walletAddress + "---mExtractCount:"+extractCount);
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_confirm_pay);
        initStatusBar();

        feeText = (TextView) findViewById(R.id.confirm_pay_tv_fee);
        zfbCheckBox = (CheckBox) findViewById(R.id.confirm_pay_checkbox_zfb);
        wxCheckBox = (CheckBox) findViewById(R.id.confirm_pay_checkbox_wx);
    }

    @Override
    public void initData() {
        showFee();
    }

    private void showFee() {
        // Shows the fee cached in SessionManager at once; handleFee calls this again after storing
        // the server reply there.
        double fee = SessionManager.getInstance().getExtractFee();
        feeText.setText(getString(R.string.money_symbol) + FileUtils.formatDecimalDigits(fee, 2));
    }

    @Override
    protected void onResume() {
        super.onResume();
        //显示刷新！
        requestFee();
    }

    /**
     * Runs on each onResume, so the fee is fetched again when returning from a payment app as well
     * as on first display. A successful reply reaches onJsonResponse. On a network error the
     * screen shows a no-connection or generic toast and finishes, so no payment can start without
     * a fee.
     */
    private void requestFee() {
        RequestQueue requestQueue = MyVolley.getRequestQueue();
        Request<?> request = (new IntegralProtocol107(this, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (volleyError instanceof NoConnectionError) {
                    showToast(MeiApp.appContext.getResources().getString(R.string.login_tip1));
                } else {
                    showToast(MeiApp.appContext.getResources().getString(R.string.login_tip2));
                }
                finish();
            }
        })).getRequest();
        requestQueue.add(request);
    }

    /**
     * Last step, called from onPaySuccess with the Intent's address and amount and the paid
     * orderId. Success and server-side failure come back through onJsonResponse; a network error
     * ends the flow on the failure panel.
     */
    private void requestWithdraw(String address, double amount, String order_id) {
        RequestQueue requestQueue = MyVolley.getRequestQueue();
        IntegralProtocol104 protocol = new IntegralProtocol104(this, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                hideNetReqDialog();
                isPaying = false;
                showPayResult(false, "");
            }
        });
        protocol.address = address;
        protocol.amount = amount;
        protocol.order_id = order_id;
        requestQueue.add(protocol.getRequest());
    }


    /**
     * Second step: asks the server for platform-specific payment parameters for the order made by
     * requestCloudPay. The activity is both the response callback (onProtocolResponse) and the
     * error listener (onErrorResponse, which clears isPaying).
     */
    private void requestPayOrder(String order_id, String pay_platform, String pay_manner) {
        RequestQueue requestQueue = MyVolley.getRequestQueue();
        PayProtocol201 protocol = new PayProtocol201(this, this);
        protocol.orderId = order_id;
        protocol.payType = pay_platform;
        protocol.payModel = pay_manner;
        requestQueue.add(protocol.getRequest());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The WeChat outcome arrives as a new Intent to this activity carrying a wx_pay_result
        // extra. A missing extra becomes -2 and, like any non-zero code, only clears isPaying so
        // the user can try again.
        int resultCode = intent.getIntExtra("wx_pay_result", -2);
        //0：微信支付成功
        if (resultCode == 0) {
            checkOrderStatus();
        } else {
            isPaying = false;
        }
    }

    private void bindClickListeners() {
        findViewById(R.id.confirm_pay_iv_back).setOnClickListener(this);
        findViewById(R.id.confirm_pay_btn_confirm).setOnClickListener(this);
        findViewById(R.id.confirm_pay_rl_zfb).setOnClickListener(this);
        findViewById(R.id.confirm_pay_rl_wx).setOnClickListener(this);
        findViewById(R.id.confirm_pay_checkbox_zfb).setOnClickListener(this);
        findViewById(R.id.confirm_pay_checkbox_wx).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.confirm_pay_iv_back:
                finish();
                break;
            case R.id.confirm_pay_btn_backhome:
                FileUtils2.openHome(this);
                finish();
                break;
            case R.id.confirm_pay_btn_confirm:
                // Ignores taps while a payment is running, so one press cannot start two orders.
                if (isPaying) {
                    return;
                }
                // extractFee stays 0 until the fee request from onResume succeeds, so confirming
                // before then is rejected.
                if (extractFee <= 0) {
                    ToastUtil.showResId(context, R.string.pay_money_error);
                    return;
                }
                // The formatted string, not the raw double, is what goes to the server as
                // total_amount.
                String minutes = FileUtils.formatDecimalDigits(extractFee, 2);
                Logger.debug("ConfirmPayActivity", "\u670d\u52a1\u5668\u4e0a\u83b7\u53d6\u5230\u7684\u652f\u4ed8\u91d1\u989d\u4e3a\uff1a" + minutes);
                // Set before the platform branch; the WeChat branch clears it again when the
                // installed WeChat cannot pay.
                isPaying = true;
                if (zfbCheckBox.isChecked()) {
                    payType = "al";
                    requestCloudPay(minutes, "al", "1");
                } else if (wxCheckBox.isChecked()) {
                    if (!isWxPaySupported()) {
                        ToastUtil.showResId(context, R.string.can_not_support_wx_pay);
                        isPaying = false;
                        return;
                    }
                    // Drops any earlier order id, so a WeChat result cannot trigger a query for an
                    // old order before cloudPayListener stores the new id.
                    orderId = null;
                    payType = "wx";
                    requestCloudPay(minutes, "wx", "1");
                }
                break;
            // Tapping a row or its checkbox selects that platform and clears the other.
            case R.id.confirm_pay_rl_zfb:
            case R.id.confirm_pay_checkbox_zfb:
                zfbCheckBox.setChecked(true);
                wxCheckBox.setChecked(false);
                break;
            case R.id.confirm_pay_rl_wx:
            case R.id.confirm_pay_checkbox_wx:
                zfbCheckBox.setChecked(false);
                wxCheckBox.setChecked(true);
                break;
        }
    }

    /**
     * Error listener for PayProtocol201, registered in requestPayOrder: it clears isPaying and
     * shows a no-connection toast or a generic one.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        isPaying = false;
        if (error instanceof NoConnectionError) {
            showToast(MeiApp.appContext.getResources().getString(R.string.login_tip1));
        } else {
            showToast(MeiApp.appContext.getResources().getString(R.string.login_tip2));
        }
    }

    /**
     * Handles the integral protocols: 107 carries the fee and 104 the withdrawal result.
     */
    @Override
    public void onJsonResponse(BaseJsonProtocol protocol) {
        if (protocol.isSucces) { //请求成功
            if (protocol instanceof IntegralProtocol107) {
                IntegralProtocol107 feeProtocol = (IntegralProtocol107) protocol;
                handleFee(feeProtocol);
            } else if (protocol instanceof IntegralProtocol104) {
                IntegralProtocol104 withdrawProtocol = (IntegralProtocol104) protocol;
                handleWithdrawResult(withdrawProtocol);
            }
        } else { //失败
            // The failure toast reads "code--msg" when the server sent text, and otherwise shows a
            // generic unknown-error string.
            if (protocol instanceof BaseIntegralProtocol) {
                BaseIntegralProtocol temp = (BaseIntegralProtocol) protocol;
                if (TextUtils.isEmpty(temp.msg)) {
                    showToast(getString(R.string.unkonwn_error));
                } else {
                    showToast(temp.code + "--" + temp.msg);
                }
            } else {
                showToast(getString(R.string.unkonwn_error));
            }
            // A failed withdrawal also moves to the result panel in its failure form, which clears
            // isPaying there.
            if (protocol instanceof IntegralProtocol104) {
                showPayResult(false, "");
            }
        }
    }

    @Override
    public void onProtocolResponse(BaseProtocol protocol) {
        if (protocol instanceof PayProtocol201) {
            PayProtocol201 protocol2 = (PayProtocol201) protocol;
            handlePayOrder(protocol2);
        }
    }

    /**
     * Code 200 means the server returned payment parameters, and the path follows payType from the
     * confirm tap. For Alipay an empty order string counts as an error, while the WeChat bean is
     * passed on as it is. Any other code clears isPaying and shows "code__msg".
     */
    private void handlePayOrder(PayProtocol201 protocol2) {
        if (protocol2.code == 200) {
            if ("al".equals(payType)) {
                if (!TextUtils.isEmpty(protocol2.mAlOrderInfo)) {
                    launchAliPay(protocol2.mAlOrderInfo);
                } else {
                    isPaying = false;
                    ToastUtil.showResId(context, R.string.unkonwn_error);
                }
            } else if ("wx".equals(payType)) {
                launchWxPay(protocol2.mWxPayParameterBean);
            }
        } else {
            isPaying = false;
            ToastUtil.showText(context, protocol2.code + "__" + protocol2.msg);
        }
    }

    /**
     * Fee from the last successful 107 reply; it stays 0 until then, which blocks confirm.
     */
    private double extractFee;

    /**
     * Stores the whole reply in SessionManager and its locked days under key_integral_locked_days
     * in AppPreferences, then redraws the fee label from SessionManager.
     */
    private void handleFee(IntegralProtocol107 feeProtocol) {
        extractFee = feeProtocol.extract_fee;
        AppPreferences config = AppPreferences.getInstance(context);
        SessionManager.getInstance().setIntegralInfo(feeProtocol);
        config.putInt("key_integral_locked_days", feeProtocol.locked_days);
        showFee();
    }

    private void handleWithdrawResult(IntegralProtocol104 withdrawProtocol) {
        // Extra text for the failure panel: for example result 0, code 5 and msg "x" give a line
        // break followed by "0---5---x".
        String msg = String.format("\n%s---%s---%s", withdrawProtocol.result, withdrawProtocol.code,
                withdrawProtocol.msg);
        // Only result == 1 counts as success, and the extra text is shown only on failure.
        showPayResult(withdrawProtocol.result == 1, msg);
    }

    /**
     * Ends the flow: hides the paying layout and shows the result layout. It then sets either the
     * success title, or an error marker plus "transaction id label:orderId" followed by append.
     * The back-home button is wired here because it can only be reached on this panel.
     */
    private void showPayResult(boolean success, String append) {
        hideNetReqDialog();
        isPaying = false;
        findViewById(R.id.confirm_pay_ll_paying).setVisibility(View.GONE);
        findViewById(R.id.confirm_pay_ll_paysuccess).setVisibility(View.VISIBLE);

        if (success) {
            ((TextView) findViewById(R.id.confirm_pay_tv_title)).setText(R.string.pay_success);
        } else {
            findViewById(R.id.confirm_pay_tv_result_error).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.confirm_pay_tv_result_info)).setText(String.format("%s:%s%s",
                    getString(R.string.transaction_id), orderId, append));
        }
        findViewById(R.id.confirm_pay_btn_backhome).setOnClickListener(this);
    }

    private static final int SDK_PAY_FLAG = 1;
    /**
     * Created while the activity is built, so it handles messages on that thread. Alipay results
     * posted from the worker thread are therefore processed where the UI and isPaying are updated.
     * The same handler is passed to SaveWalletTask.
     */
    private Handler payHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == SDK_PAY_FLAG) {
                PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                payResult.getResult();
                String resultStatus = payResult.getResultStatus();
                // Status "9000" leads to the server-side paid check and "6001" only clears
                // isPaying quietly. Any other status also clears isPaying and shows a toast with
                // the status appended.
                if (TextUtils.equals(resultStatus, "9000")) {
                    Logger.debug("ConfirmPayActivity", "\u652f\u4ed8\u6210\u529f\uff1a");
                    checkOrderStatus();
                } else {
                    if (TextUtils.equals(resultStatus, "6001")) {
                        isPaying = false;
                    } else {
                        Logger.debug("ConfirmPayActivity", "\u652f\u4ed8\u5931\u8d25\uff1a" + resultStatus);
                        isPaying = false;
                        Toast.makeText(context, getString(R.string.pay_error) + resultStatus, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    };
    /**
     * Body of the latest order-creation request, kept in a field so the anonymous GsonRequest's
     * getParams can read it.
     */
    private Cloud500Entity payRequest;

    /**
     * Builds a PayReq from the seven fields of the server's WeChat parameters and hands it to the
     * WeChat app. The outcome arrives later through onNewIntent, not as a return value.
     */
    public void launchWxPay(WxPayParameterBean wxPayParameter) {
        IWXAPI wxAPI = WXAPIFactory.createWXAPI(this, null);
        wxAPI.registerApp(getString(R.string.wx_pay_appid));
        PayReq req = new PayReq();
        req.appId = wxPayParameter.appid;
        req.partnerId = wxPayParameter.partnerid;
        req.prepayId = wxPayParameter.prepayid;
        req.packageValue = wxPayParameter.packageValue;
        req.nonceStr = wxPayParameter.noncestr;
        req.timeStamp = wxPayParameter.timestamp;
        req.sign = wxPayParameter.sign;
        wxAPI.sendReq(req);
    }

    /**
     * PayTask.payV2 blocks until the user finishes in Alipay, so it runs on a new thread. Its
     * result map is posted to payHandler with what set to SDK_PAY_FLAG.
     */
    public void launchAliPay(final String orderInfo) {
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(ConfirmPayActivity.this);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                payHandler.sendMessage(msg);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }


    /**
     * First step: creates the order on the server from the user id, session key, amount, platform
     * ("al" or "wx") and pay_manner "1". The request is a POST to ServerUrl.defaultUrl using the
     * entity's getParams as its fields. A progress dialog is shown until one of the two listeners
     * hides it.
     */
    private void requestCloudPay(String total_amount, String pay_plateform, String pay_manner) {
        RequestQueue requestQueue = MyVolley.getRequestQueue();
        payRequest = new Cloud500Entity();
        payRequest.meiid = SessionManager.getInstance().getUid();
        payRequest.sessionkey = SessionManager.getInstance().getSessionKey();
        payRequest.total_amount = total_amount;
        payRequest.pay_manner = pay_manner;
        payRequest.pay_plateform = pay_plateform;
        GsonRequest gsonRequest = new GsonRequest<Cloud500Entity>(Request.Method.POST, ServerUrl.defaultUrl, Cloud500Entity.class, cloudPayListener(), cloudPayErrorListener(), payRequest) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return payRequest.getParams();
            }
        };
        showNetReqDialog();
        requestQueue.add(gsonRequest);
    }

    private Response.Listener<Cloud500Entity> cloudPayListener() {
        return new Response.Listener<Cloud500Entity>() {
            @Override
            public void onResponse(Cloud500Entity response) {
                handleEntity(response);
            }

            public void handleEntity(Cloud500Entity response) {
                if (response != null) {
                    hideNetReqDialog();
                    // Code 0 means the order exists: its id is kept in orderId for the later paid
                    // check and withdrawal, and payment parameters are then requested with manner
                    // "auth". Any other code shows "code-message" and stops the flow.
                    if (response.code == 0) {
                        orderId = response.order_id;
                        requestPayOrder(response.order_id, payType, "auth");
                    } else {
                        isPaying = false;
                        ToastUtil.showText(context, response.code + "-" + response.message);
                    }
                } else {
                    ToastUtil.showResId(context, R.string.unkonwn_error);
                    isPaying = false;
                }
            }
        };
    }

    /**
     * A network failure while creating the order clears isPaying, closes the dialog and shows a
     * no-connection or generic toast.
     */
    private Response.ErrorListener cloudPayErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                isPaying = false;
                hideNetReqDialog();
                if (error instanceof NoConnectionError) {
                    showToast(MeiApp.appContext.getResources().getString(R.string.login_tip1));
                } else {
                    showToast(MeiApp.appContext.getResources().getString(R.string.login_tip2));
                }
            }
        };
    }

    /**
     * Asks the server whether the order is paid, sending the order id, session key and user id.
     * The entity is final so that getParams in the anonymous request can read it.
     */
    private void requestOrderStatus(String orderId) {
        RequestQueue requestQueue = MyVolley.getRequestQueue();
        final Cloud501Entity orderEntity = new Cloud501Entity();
        orderEntity.order_id = orderId;
        orderEntity.sessionkey = SessionManager.getInstance().getSessionKey();
        orderEntity.meiid = SessionManager.getInstance().getUid();
        GsonRequest gsonRequest = new GsonRequest<Cloud501Entity>(Request.Method.POST, ServerUrl.defaultUrl, Cloud501Entity.class, orderStatusListener(),
                orderStatusErrorListener(), orderEntity) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return orderEntity.getParams();
            }
        };
        showNetReqDialog();
        requestQueue.add(gsonRequest);
    }

    private Response.Listener<Cloud501Entity> orderStatusListener() {
        return new Response.Listener<Cloud501Entity>() {
            @Override
            public void onResponse(Cloud501Entity response) {
                handleEntity(response);
            }

            public void handleEntity(Cloud501Entity response) {
                if (response == null) {
                    isPaying = false;
                    ToastUtil.showResId(context, R.string.unkonwn_error);
                    hideNetReqDialog();
                    return;
                }
                // Only code 0 with is_pay "1" counts as paid. Code 0 with any other is_pay shows
                // the failure panel, and a non-zero code shows "code-message" and stops.
                if (response.code == 0) {
                    if ("1".equals(response.is_pay)) {
                        onPaySuccess();
                    } else {
                        isPaying = false;
                        hideNetReqDialog();
                        showPayResult(false, "");
                    }
                } else {
                    isPaying = false;
                    hideNetReqDialog();
                    ToastUtil.showText(context, response.code + "-" + response.message);
                }
            }
        };
    }

    /**
     * 订单已支付：提交提现请求，并在后台执行保存钱包地址的任务。
     */
    private void onPaySuccess() {
        Logger.error("ConfirmPayActivity", "\u8ba2\u5355\u6210\u529f\u652f\u4ed8,isPaying:" + isPaying);
        requestWithdraw(walletAddress, extractCount, orderId);
        // The wallet-saving task is queued on a pool thread and does not wait for the withdrawal
        // reply.
        SaveWalletTask userTask = new SaveWalletTask(context, payHandler, null, walletAddress, 2, 0L);
        ExecutorPools.getPool2().execute(userTask);
    }

    private Response.ErrorListener orderStatusErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors retry the paid-status query: retryCount goes from 0 to 3 over
                // three retries, so up to four requests are sent. The fourth failure resets the
                // counter, closes the dialog, clears isPaying and shows a toast.
                if (retryCount < 3) {
                    retryCount++;
                    checkOrderStatus();
                } else {
                    retryCount = 0;
                    hideNetReqDialog();
                    isPaying = false;
                    if (error instanceof NoConnectionError) {
                        showToast(MeiApp.appContext.getResources().getString(R.string.login_tip1));
                    } else {
                        showToast(MeiApp.appContext.getResources().getString(R.string.login_tip2));
                    }
                }
            }
        };
    }

    private void checkOrderStatus() {
        // Both payment paths reach this point; with no order id, no query is sent and only a
        // generic error toast appears.
        if (!TextUtils.isEmpty(orderId)) {
            requestOrderStatus(orderId);
        } else {
            ToastUtil.showResId(context, R.string.unkonwn_error);
        }
    }

    /**
     * Creates a WeChat API handle with the configured app id and compares the installed app's
     * supported API level with the threshold below.
     */
    public boolean isWxPaySupported() {
        boolean flag = false;
        IWXAPI wxAPI = WXAPIFactory.createWXAPI(this, getString(R.string.wx_pay_appid));
        int wxSdkVersion = wxAPI.getWXAppSupportAPI();
        //微信支付所需的最低 SDK 版本
        if (wxSdkVersion >= 570425345) {
            flag = true;
        }
        return flag;
    }

    /**
     * Colours the status bar with the title background colour.
     */
    @Override
    public int getStatusBarResource() {
        return R.color.title_bkg;
    }
}
