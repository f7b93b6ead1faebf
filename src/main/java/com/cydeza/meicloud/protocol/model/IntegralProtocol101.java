/*
 * Requests the user's score totals from userScore/inqury, with the host taken from the inherited
 * mHttpUrlPreAddress and an empty JSON body. onDecode parses the reply into five score fields and
 * sets isSucces. If parsing fails while code is 500, it broadcasts ACTION_SEND_LOGIN_103_PROTOCOL
 * through the application context.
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
 * 用户查询总积分
 */
public class IntegralProtocol101 extends BaseIntegralProtocol {

    private static final String TAG = "IntegralProtocol101";

    public double total_score;
    public double accumulate_score;
    public double valid_score;
    public double yesterday_score;
    public double locked_score;


    public IntegralProtocol101(JsonProtocolCallback listener, Response.ErrorListener errorListener) {
        super(listener, errorListener);
    }

    @Override
    public String getUrl() {
        return String.format("http://%s/userScore/inqury", mHttpUrlPreAddress);
    }

    @Override
    public JSONObject onEncode() {
        JSONObject jsonObject = new JSONObject();
        return jsonObject;
    }

    @Override
    public void onDecode(String response) {
        try {
            Logger.debug(TAG, "返回参数为：" + response);
            JSONObject json = new JSONObject(response);
            // code and msg are read with opt methods first, defaulting to 0 and an empty string.
            // This way they are already set when a later required field throws.
            code = json.optInt("code");
            msg = json.optString("msg");
            // getDouble throws when a score is missing or not numeric, which sends the whole reply
            // to the catch with isSucces false. Scores read before the failure keep their new
            // values.
            total_score = json.getDouble("total_score");
            accumulate_score = json.getDouble("accumulate_score");
            valid_score = json.getDouble("valid_score");
            yesterday_score = json.getDouble("yesterday_score");
            locked_score = json.getDouble("locked_score");
            isSucces = true;
        } catch (Exception e) {
            Logger.error(TAG, "发生了异常", e);
            isSucces = false;
            // If the reply was not valid JSON, code still holds its earlier value here.
            if (code == 500) {
                //登录凭证过期
                MeiApp.appContext.sendBroadcast(new Intent(MbkConstants.ACTION_SEND_LOGIN_103_PROTOCOL));
            }
        }
    }
}
