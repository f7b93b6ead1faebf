/*
 * Sends a withdrawal to the Currency/Withdraw endpoint on the configured host: the caller fills
 * address, amount and order_id, onEncode puts them into the JSON body, and onDecode reads the
 * reply into code, result and msg, with isSucces set after each step.
 */
package com.cydeza.meicloud.protocol.model;

import android.content.Intent;

import com.android.volley.Response;
import com.cydeza.meicloud.app.MeiApp;
import com.cydeza.meicloud.bean.MbkConstants;
import com.cydeza.meicloud.callback.JsonProtocolCallback;
import com.cydeza.meicloud.util.Logger;

import org.json.JSONObject;

/**
 * 提取积分
 */
public class IntegralProtocol104 extends BaseIntegralProtocol {

    private static final String TAG = "IntegralProtocol104";

    public String address;
    public double amount;
    public String order_id;
    public int result;

    public IntegralProtocol104(JsonProtocolCallback listener, Response.ErrorListener errorListener) {
        super(listener, errorListener);
    }

    @Override
    public String getUrl() {
        return String.format("http://%s/Currency/Withdraw", mHttpUrlPreAddress);
    }

    @Override
    public JSONObject onEncode() {
        JSONObject object = new JSONObject();
        try {
            object.put("address", address);
            object.put("amount", amount);
            object.put("order_id", order_id);
            // Reached only when all three puts complete without throwing.
            isSucces = true;
        } catch (Exception e) {
            e.printStackTrace();
            isSucces = false;
        }
        Logger.debug(TAG, "提取积分请求参数：" + object.toString());
        return object;
    }

    @Override
    public void onDecode(String response) {
        try {
            JSONObject json = new JSONObject(response);
            code = json.optInt("code");
            // getInt throws when result is missing or not a number, unlike the optInt and
            // optString calls beside it, so such a reply counts as a failure.
            result = json.getInt("result");
            msg = json.optString("msg");
            isSucces = true;
        } catch (Exception e) {
            e.printStackTrace();
            isSucces = false;
            // code was set before the throw, so a reply with code 500 and no result still sends
            // this broadcast.
            if (code == 500) {
                //登录凭证过期
                MeiApp.appContext.sendBroadcast(new Intent(MbkConstants.ACTION_SEND_LOGIN_103_PROTOCOL));
            }
        }
    }

}
