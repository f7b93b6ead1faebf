/*
 * Builds the request for the 201 payment endpoint and parses its JSON reply into public fields
 * that the caller reads afterwards. Callers set orderId, payType and payModel before sending,
 * because onEncode copies them into the form map and onDecode uses payType to decide how to read
 * "result". BaseProtocol drives the calls: getUrl and onEncode for the request, then onDecode for
 * the response, with isSucces reporting whether parsing finished.
 */
package com.cydeza.meicloud.protocol.model;

import com.cydeza.meicloud.app.MeiApp;
import com.cydeza.meicloud.R;
import com.android.volley.Response;
import com.cydeza.meicloud.bean.WxPayParameterBean;
import com.cydeza.meicloud.callback.ProtocolCallback;
import com.cydeza.meicloud.util.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**使用json封装
 * 对应201支付接口获取交易信息接口
 */

public class PayProtocol201 extends BaseProtocol {

    private static final String TAG = "PayProtocol201";

    public int code;  //返回码
    public String msg;  //返回信息
    public String orderId;  //系统订单号
    public WxPayParameterBean mWxPayParameterBean;   //微信支付参数
    public String mAlOrderInfo;    //支付宝支付参数
    /**
     * Must already be set when the response arrives, since onDecode reads this field, not the
     * reply, to pick the result format.
     */
    public String payType;  //支付方式：(al:支付宝 ; wx:微信)
    public String payModel;   //支付模式

    public PayProtocol201(ProtocolCallback callback, Response.ErrorListener listener) {
        super(callback, listener);
    }

    @Override
    public Map<String, String> onEncode() {

        Map<String, String> map = new HashMap<String, String>();
        map.put("orderId", orderId);
        map.put("payType", payType);
        map.put("payModel",payModel);
        return map;
    }

    @Override
    public String getUrl() {
        return MeiApp.appContext.getString(R.string.pay_url);
    }

    @Override
    public void onDecode(String response) {
        Logger.debug(TAG, "返回参数为：" + response);
        try {
            JSONObject jsObject = new JSONObject(response);
            code = jsObject.getInt("code");
            msg = jsObject.getString("msg");
            // "al" keeps result as a raw string and "wx" expects an object with seven named keys;
            // any other payType leaves both payment fields untouched yet still marks success once
            // code and msg parse.
            if ("al".equals(payType)) {
                mAlOrderInfo = jsObject.getString("result");
            } else if ("wx".equals(payType)) {
                mWxPayParameterBean = new WxPayParameterBean();
                JSONObject object = jsObject.getJSONObject("result");
                mWxPayParameterBean.appid = object.getString("appid");
                mWxPayParameterBean.noncestr = object.getString("noncestr");
                mWxPayParameterBean.packageValue = object.getString("package");
                mWxPayParameterBean.partnerid = object.getString("partnerid");
                mWxPayParameterBean.prepayid = object.getString("prepayid");
                mWxPayParameterBean.sign = object.getString("sign");
                mWxPayParameterBean.timestamp = object.getString("timestamp");
            }
            isSucces = true;
        } catch (Exception e) {
            e.printStackTrace();
            isSucces = false;
        }
    }
}
