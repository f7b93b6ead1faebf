/*
 * Lets the user withdraw integral points to a wallet address, checking the typed amount against
 * the balance cached in SessionManager, where totalSize holds the valid score and progress the
 * locked score, so the withdrawable amount is totalSize minus progress. Each resume queues a
 * wallet-info request (IntegralProtocol107) and a balance request (IntegralProtocol101), and
 * onJsonResponse routes their replies by class. The wallet-info reply sets loaded, which
 * submitExtract needs before it validates anything. A zero or percentage fee sends the withdrawal
 * (IntegralProtocol104) from here, while a fixed fee opens ConfirmPayActivity instead.
 */
package com.cydeza.meicloud.activity.integral;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.CommonQrActivity;
import com.cydeza.meicloud.app.MeiApp;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.bean.MbkConstants;
import com.cydeza.meicloud.callback.JsonProtocolCallback;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.dialog.InfoDialog2;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.protocol.model.BaseIntegralProtocol;
import com.cydeza.meicloud.protocol.model.BaseJsonProtocol;
import com.cydeza.meicloud.protocol.model.IntegralProtocol101;
import com.cydeza.meicloud.protocol.model.IntegralProtocol104;
import com.cydeza.meicloud.protocol.model.IntegralProtocol107;
import com.cydeza.meicloud.task.SaveWalletTask;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.AppPreferences;
import com.cydeza.meicloud.util.EthAddressParser;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.volley.MyVolley;

import java.math.RoundingMode;

/**
 * 积分提现
 *
 */
public class ExtractIntegralActivity extends BaseTitleAct implements TextWatcher, View.OnClickListener, Response.ErrorListener, JsonProtocolCallback {

    private Context context = this;
    private EditText walletEdit;
    private EditText countEdit;
    private TextView canExtractText;
    private TextView lockedText;
    private TextView feeText;
    private TextView infoText;
    private TextView percentFeeText;
    /**
     * Set while an IntegralProtocol104 request is pending so a second confirm tap is ignored;
     * cleared by that request's own error listener, by a failed 104 reply, or by
     * handleExtractResult.
     */
    protected boolean isRequesting;

    /**
     * True only between a wallet-info reply and the next onPause or withdrawal result; while
     * false, updateFeeText shows only the label and submitExtract refetches wallet info instead of
     * submitting.
     */
    private boolean loaded;
    //为0时不可提现
    private int canExtractCount;
    /**
     * Withdrawal cycle from the last wallet-info reply; it selects the info message, and values of
     * zero or less pick a different text.
     */
    private int cycleWeek;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are looked up first because initData writes into countEdit and the text views; the
        // text watcher is attached last, so the prefilled amount does not trigger updateFeeText.
        initView();
        initData();
        setListeners();
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_extract_integral);
        initStatusBar();
        walletEdit = findViewById(R.id.extract_integral_et_wallet);
        countEdit = findViewById(R.id.extract_integral_et_count);
        canExtractText = findViewById(R.id.extract_integral_tv_valid);
        lockedText = findViewById(R.id.extract_integral_tv_locked);
        feeText = findViewById(R.id.extract_integral_tv_fee);
        infoText = findViewById(R.id.extract_integral_tv_info);
        percentFeeText = findViewById(R.id.extract_integral_tv_percent_fee);
        findViewById(R.id.extract_integral_iv_help).setVisibility(View.GONE);
    }

    @Override
    public void initData() {
        SessionManager sessionManager = SessionManager.getInstance();
        // Uses the balance already cached in SessionManager, for example by IntegralActivity,
        // before this screen's own requests return. With total 12 and locked 3 the count field is
        // prefilled with 9; nothing is prefilled when the difference is zero or negative.
        double total = sessionManager.totalSize;
        double locked = sessionManager.progress;
        double canExtractNum = total-locked;
        if (canExtractNum>0){
            countEdit.setText(FileUtils.formatDecimal(canExtractNum));
        }
        updateCanExtractText();
        updateLockedText();
    }

    private void updateLockedText(){
        AppPreferences appPreferences = AppPreferences.getInstance(context);
        int newSyncOpeningDays = SessionManager.getInstance().getLockedDaysNewOpening();
        // The new-opening note is added only when its day count is above zero; otherwise an empty
        // string leaves just the lock-days text inside the parentheses.
        String info = newSyncOpeningDays>0?String.format(getString(R.string.extract_integral_info_26),newSyncOpeningDays):"";

        // Lock days come from preferences written by handleWalletInfo and default to 0 before any
        // reply has been stored.
        String lockInfo = String.format(getString(R.string.extract_integral_info_6),appPreferences.getInt("key_integral_locked_days", 0));
        lockedText.setText(String.format("%s:%s  (%s%s)",getString(R.string.locked_count),FileUtils.formatDecimal(SessionManager.getInstance().progress),lockInfo,info));

        // The fee line is refreshed here too, so each wallet-info reply also redraws it.
        updateFeeText();
    }

    private void updateFeeText(){

        String feeTitle=getString(R.string.fee);
        // Fee settings from SessionManager are used only after a wallet-info reply in this
        // session; before that only the label is shown.
        if (!loaded){
            feeText.setText(feeTitle);
            return;
        }

        SessionManager.getInstance();
        double fee = SessionManager.getInstance().getExtractFee();
        int payType = SessionManager.getInstance().getPayType();
        // payType 0 is a fixed cash amount and payType 1 a fraction of the amount; any other value
        // leaves both fee views unchanged.
        switch (payType){
            //现金扣除
            case 0:
                percentFeeText.setVisibility(View.GONE);
                if (fee==0){
                    feeText.setText(String.format("%s\uff1a0",feeTitle));
                }else {
                    feeText.setText(String.format("%s\uff1a\u00a5%s",feeTitle, FileUtils.formatDecimalDigits(fee,2)));
                }
                break;

            //百分比扣除
            case 1:
                percentFeeText.setVisibility(View.VISIBLE);
                // fee holds a fraction in this mode, so 0.02 becomes 2 followed by a percent sign.
                String feePercent=FileUtils.formatDecimal(100*fee)+"%";
                percentFeeText.setText(String.format(getString(R.string.extract_integral_percent_fee),feePercent));

                double validCount = getValidCount();
                if (validCount>0){
                    // The fee in SHC is the validated amount times the fraction, rounded half-up:
                    // 50 at 0.02 gives 1 SHC. An invalid or over-balance amount makes
                    // getValidCount return 0, so only the label is shown.
                    double shc_fee = validCount*fee;
                    String shc_fee_text=String.format("%s\uff1a%s SHC",feeTitle,FileUtils.formatDecimalRounded(shc_fee, RoundingMode.HALF_UP));
                    feeText.setText(shc_fee_text);
                }else {
                    feeText.setText(feeTitle);
                }
                break;
        }
    }

    /**
     * Returns the typed amount when it passes the same format and balance checks as submitExtract,
     * otherwise 0, and shows no message; the minimum of 1 that submitExtract enforces is not
     * applied here.
     */
    private double getValidCount(){
        String countText = countEdit.getText().toString();
        // A leading or trailing dot counts as incomplete input, so ".5" and "5." both give 0.
        if (TextUtils.isEmpty(countText)||countText.indexOf(".")==0||countText.indexOf(".")==countText.length()-1){
            return 0;
        }
        // More decimal places than MbkConstants.INTEGRAL_MAX_DECIMALS also give 0.
        if (FileUtils.getDecimalPlaces(countText)>MbkConstants.INTEGRAL_MAX_DECIMALS){
            String.format(getString(R.string.extract_integral_info_15),MbkConstants.INTEGRAL_MAX_DECIMALS);
            return 0;
        }
        double count;
        try{
            count = Double.valueOf(countText);
        }catch (NumberFormatException e){
            e.printStackTrace();
            return 0;
        }
        Logger.debug("ExtractIntegralActivity","count:"+count);
        if (count<=0){
            return 0;
        }
        SessionManager manager = SessionManager.getInstance();
        double total = manager.totalSize;
        double locked = manager.progress;
        // With total 12 and locked 3, typing 10 gives 0 because 10 + 3 exceeds 12, while 9 is
        // returned as typed.
        if (count+locked>total){
            return 0;
        }
        return count;
    }

    /**
     * Shows the progress dialog and queues a wallet-info request; the flag is set on
     * protocol107.flg and read back in handleWalletInfo, where 0 only hides the dialog and 1
     * continues submitExtract.
     */
    private void fetchIntegralInfo(int flag){
        showNetReqDialog();
        RequestQueue requestQueue = MyVolley.getRequestQueue();
        IntegralProtocol107 protocol107 = new IntegralProtocol107(this,this);
        protocol107.flg=flag;
        requestQueue.add(protocol107.getRequest());
    }

    /**
     * Queues a balance request without showing the progress dialog; the reply goes to
     * handleBalance, which rewrites the cached balance.
     */
    private void fetchBalance(){
        RequestQueue requestQueue = MyVolley.getRequestQueue();
        IntegralProtocol101 protocol101=new IntegralProtocol101(this, this);
        requestQueue.add(protocol101.getRequest());
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Both queries run on every resume, so coming back from ConfirmPayActivity or
        // WalletActivity refreshes fee settings and balance; onPause has cleared loaded, so
        // submission waits for the new reply.
        fetchIntegralInfo(0);
        fetchBalance();
    }

    private void setListeners(){
        findViewById(R.id.extract_integral_iv_back).setOnClickListener(this);
        findViewById(R.id.extract_integral_iv_clear).setOnClickListener(this);
        findViewById(R.id.extract_integral_iv_qr).setOnClickListener(this);
        findViewById(R.id.extract_integral_tv_wallet).setOnClickListener(this);
        findViewById(R.id.extract_integral_confirm).setOnClickListener(this);
        findViewById(R.id.extract_integral_iv_help).setOnClickListener(this);
        // Only the amount field is watched, because the percentage fee depends on the typed
        // amount.
        countEdit.addTextChangedListener(this);

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.extract_integral_iv_back:
                finish();
                break;
            case R.id.extract_integral_iv_clear:
                countEdit.setText("");
                break;
            case R.id.extract_integral_iv_qr:
                // The scanned text comes back through onActivityResult, which checks only the
                // result code.
                ActivityUtils.startActivityForResult(this, CommonQrActivity.class,262,false);
                break;
            case R.id.extract_integral_tv_wallet:
                ActivityUtils.startActivity(this, WalletActivity.class,false);
                break;
            case R.id.extract_integral_iv_help:
                Bundle bundle =new Bundle();
                // isFinish true makes ExtractIntegralFlowPathActivity simply close on its confirm
                // button instead of opening another copy of this screen.
                bundle.putBoolean("isFinish",true);
                ActivityUtils.startActivity(this, ExtractIntegralFlowPathActivity.class,bundle,false);
                break;
            case R.id.extract_integral_confirm:
                submitExtract();
                break;
        }
    }

    private void submitExtract(){

        // Without a wallet-info reply a refetch with flag 1 is sent, and handleWalletInfo calls
        // this method again once loaded is true.
        if (!loaded){
            fetchIntegralInfo(1);
            return;
        }

        // A canExtractCount of 0 from the server blocks withdrawal with a dialog showing the
        // server's forbidden message, or a default text when that message is empty.
        if (canExtractCount==0){
            String tip = SessionManager.getInstance().getForbiddenMsg();
            if (TextUtils.isEmpty(tip)){
                tip = getString(R.string.extract_integral_info_25);
            }
            InfoDialog2 infoDialog = new InfoDialog2(context, false);
            infoDialog.showMessage(tip);
            return;
        }

        String address = walletEdit.getText().toString();
        String countText = countEdit.getText().toString();

        if (TextUtils.isEmpty(address)) {
            ToastUtil.showResId(context,R.string.please_input_wallet_address);
            return;
        }
        if (TextUtils.isEmpty(countText)) {
            ToastUtil.showResId(context,R.string.please_input_extract_count);
            return;
        }
        // Rejects a leading or trailing dot, such as ".5" or "5.", before parsing.
        if (countText.indexOf(".")==0||countText.indexOf(".")==countText.length()-1){
            ToastUtil.showResId(context,R.string.extract_count_format_error);
            return;
        }
        Logger.debug("ExtractIntegralActivity","countText:"+countText);
        if (FileUtils.getDecimalPlaces(countText)>MbkConstants.INTEGRAL_MAX_DECIMALS){
            String text = String.format(getString(R.string.extract_integral_info_15),MbkConstants.INTEGRAL_MAX_DECIMALS);
            ToastUtil.showText(context,text);
            return;
        }
        double count;
        try{
            count = Double.valueOf(countText);
        }catch (NumberFormatException e){
            e.printStackTrace();
            ToastUtil.showResId(context,R.string.extract_count_input_error);
            return;
        }
        Logger.debug("ExtractIntegralActivity","count:"+count);
        if (count<=0){
            ToastUtil.showResId(context,R.string.extract_count_input_error);
            return;
        }
        // Amounts above zero but below 1, such as 0.5, are refused with the minimum-amount
        // message.
        if (count<1){
            ToastUtil.showResId(context,R.string.min_extract_integral);
            return;
        }
        SessionManager manager = SessionManager.getInstance();
        double total = manager.totalSize;
        double locked = manager.progress;
        if (count+locked>total){
            ToastUtil.showResId(context,R.string.exceed_can_extract_count);
            return;
        }
        // The address must pass FileUtils.isHexColor before anything is sent.
        if (!FileUtils.isHexColor(address)){
            ToastUtil.showResId(context,R.string.extract_integral_info_20);
            return;
        }
        //扣费
        double fee = SessionManager.getInstance().getExtractFee();
        int payType = SessionManager.getInstance().getPayType();
        // A zero fee, or a percentage fee (payType 1), needs no payment step, so the request goes
        // out now with an empty order number and the address is saved in the background by
        // SaveWalletTask.
        if (fee==0||payType==1){
            sendExtractRequest(address,count,"");

            //保存钱包地址
            SaveWalletTask task = new SaveWalletTask(context,mHandler,null,address,2,0L);
            ExecutorPools.getPool2().execute(task);
            return;
        }

        //跳转到缴费页面
        Bundle bundle = new Bundle();
        // A fixed cash fee leads to ConfirmPayActivity with the address and amount, and this
        // screen sends no request in that case.
        bundle.putString("address",address);
        bundle.putDouble("count",count);
        ActivityUtils.startActivity(this,ConfirmPayActivity.class,bundle,false);
    }

    /**
     * 发送提现请求
     */
    private void sendExtractRequest(String address,double count,String pay_order_no){
        // Returns at once while an earlier 104 request is pending, so repeated taps or a second
        // path into this method send only one request.
        if (isRequesting){
            return;
        }
        showNetReqDialog();
        isRequesting = true;
        RequestQueue requestQueue = MyVolley.getRequestQueue();
        // A separate error listener is used because the activity's onErrorResponse does not clear
        // isRequesting; without it, one network error would block every later withdrawal on this
        // activity instance.
        IntegralProtocol104 protocol104 = new IntegralProtocol104(this, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideNetReqDialog();
                isRequesting = false;
                if(error instanceof NoConnectionError){
                    showToast(MeiApp.appContext.getResources().getString(R.string.login_tip1));
                }else{
                    showToast(MeiApp.appContext.getResources().getString(R.string.login_tip2));
                }
            }
        });
        protocol104.address = address;
        protocol104.amount = count;
        protocol104.order_id = pay_order_no;
        requestQueue.add(protocol104.getRequest());
    }

    @Override
    public int getStatusBarResource() {
        return R.color.title_bkg;
    }

    @Override
    protected void onPause() {
        super.onPause();
        FileUtils.hideSoftKeyboardInActivity(this);
        // Clearing loaded makes the next submission wait for the wallet-info reply that onResume
        // requests.
        loaded = false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Recomputes the fee line on each edit, so the percentage fee follows the typed amount.
        updateFeeText();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code is checked. Non-empty QR text is reduced to an address by
        // EthAddressParser and placed in the wallet field; empty or missing content leaves the
        // field as it was.
        if(resultCode == 1283){
            if(data == null){
                return;
            }
            String content = data.getStringExtra("qr");
            if (!TextUtils.isEmpty(content)) {
                walletEdit.setText(EthAddressParser.getInstance().extractAddress(content));
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Handles network errors for the 107 and 101 requests; it hides the dialog but leaves
        // isRequesting and loaded unchanged.
        hideNetReqDialog();
        if(error instanceof NoConnectionError){
            showToast(MeiApp.appContext.getResources().getString(R.string.login_tip1));
        }else{
            showToast(MeiApp.appContext.getResources().getString(R.string.login_tip2));
        }
    }

    @Override
    public void onJsonResponse(BaseJsonProtocol jsonProtocol) {
        // Each failed reply hides the progress dialog and shows the server code and message; a
        // failed 104 reply also clears isRequesting so the user can retry.
        if(jsonProtocol instanceof IntegralProtocol107){
            IntegralProtocol107 integralProtocol107 = (IntegralProtocol107) jsonProtocol;
            if(jsonProtocol.isSucces){
                handleWalletInfo(integralProtocol107);
            }else{
                hideNetReqDialog();
                showRequestError(jsonProtocol);
            }
        }else  if(jsonProtocol instanceof IntegralProtocol104){
            if(jsonProtocol.isSucces){
                handleExtractResult((IntegralProtocol104) jsonProtocol);
            }else{
                hideNetReqDialog();
                isRequesting = false;
                showRequestError(jsonProtocol);
            }
        } else  if(jsonProtocol instanceof IntegralProtocol101){
            if(jsonProtocol.isSucces){
                handleBalance((IntegralProtocol101) jsonProtocol);
            }else{
                hideNetReqDialog();
                showRequestError(jsonProtocol);
            }
        }
    }

    /**
     * Shows code--msg when the integral protocol carries a message, otherwise a generic
     * unknown-error text.
     */
    private void showRequestError(BaseJsonProtocol jsonProtocol){
        if (jsonProtocol instanceof BaseIntegralProtocol){
            BaseIntegralProtocol baseIntegralProtocol = (BaseIntegralProtocol) jsonProtocol;
            if (!TextUtils.isEmpty(baseIntegralProtocol.msg)){
                showToast(baseIntegralProtocol.code+"--"+baseIntegralProtocol.msg);
                return;
            }
        }

        showToast(getString(R.string.unkonwn_error));
    }

    private void handleBalance(IntegralProtocol101 protocol101){
        //刷新

        SessionManager manager = SessionManager.getInstance();
        // Stores the valid score in totalSize and the locked score in progress, the pair that
        // every balance check here subtracts; only the withdrawable line is redrawn, not the
        // locked line.
        manager.totalSize = protocol101.valid_score;
        manager.progress = protocol101.locked_score;
        updateCanExtractText();
    }

    private void updateCanExtractText(){
        SessionManager manager = SessionManager.getInstance();
        double total = manager.totalSize;
        double locked = manager.progress;
        double canExtractNum = total-locked;
        // A zero or negative difference is shown as 0, for example total 2 with locked 5.
        String countWithUnit = canExtractNum<=0?"0":  FileUtils.formatDecimal(canExtractNum);
        canExtractText.setText(String.format("%s:%s",getString(R.string.can_be_extracted_count),countWithUnit));
    }

    private void handleExtractResult(IntegralProtocol104 protocol104){
        hideNetReqDialog();
        String title;
        String infoText;
        // result 0 means the transfer failed; any other value shows the success title and text.
        if (protocol104.result==0){
            title =getString(R.string.transfer_accounts_error);
            infoText=getString(R.string.extract_integral_info_19);
        }else {
            title = getString(R.string.transfer_accounts_success);
            infoText=getString(R.string.extract_integral_info_18);
        }

        isRequesting = false;
        InfoDialog2 infoDialog= new InfoDialog2(context,false);
        infoDialog.showTitledMessage(title,infoText);
        // Clears loaded and the amount, then asks for balance and wallet info again so the next
        // withdrawal uses fresh figures.
        loaded = false;
        countEdit.setText("");
        fetchBalance();
        fetchIntegralInfo(0);
    }

    private void handleWalletInfo(IntegralProtocol107 protocol107){
        loaded = true;

        AppPreferences appPreferences = AppPreferences.getInstance(context);
        SessionManager.getInstance().setIntegralInfo(protocol107);
        canExtractCount = protocol107.can_extract;
        cycleWeek = protocol107.cycle_week;
        String cycleWeekText;
        // Cycle 1 inserts no word, 2 to 4 use string resources, and any other value is inserted as
        // its number, so 6 becomes "6"; a cycle of 0 or less uses the other message.
        switch (cycleWeek){
            case 1:
                cycleWeekText = "";
                break;
            case 2:
                cycleWeekText = getString(R.string.two);
                break;
            case 3:
                cycleWeekText = getString(R.string.three);
                break;
            case 4:
                cycleWeekText = getString(R.string.four);
                break;
                default:
                    cycleWeekText = cycleWeek+"";
                    break;
        }

        String infoTextFormate = cycleWeek>0?String.format(getString(R.string.extract_integral_info_7), cycleWeekText):getString(R.string.extract_integral_info_21);
        infoText.setText(infoTextFormate);
        // Lock days are stored before updateLockedText runs, because it reads them back from
        // preferences.
        appPreferences.putInt("key_integral_locked_days",protocol107.locked_days);
        updateLockedText();
        // flg 0 comes from onResume or a finished withdrawal and only ends the wait; flg 1 comes
        // from a confirm tapped before loading, so that submission continues here.
        if (protocol107.flg==0){
            hideNetReqDialog();
        }else if(protocol107.flg==1){
            submitExtract();
        }
    }
}
