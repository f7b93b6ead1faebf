/*
 * Reads the withdrawal configuration from Config/findConfig with an empty request body. onDecode
 * requires extract_fee, locked_days, max_extract, cycle_week and can_extract. It reads pay_type,
 * forbidden_msg and locked_days_newopening with defaults of 0 or an empty string. A failed decode
 * sets isSucces false and, with code 500, sends the ACTION_SEND_LOGIN_103_PROTOCOL broadcast.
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
 * 查找配置信息
 */
public class IntegralProtocol107 extends BaseIntegralProtocol {
    private static final String TAG = "IntegralProtocol107";

    public int can_extract;//1能提现，0不能提现
    public int cycle_week;//固定提现周期
    public double extract_fee;//提现手续费
    public int locked_days;//锁定天数
    public int locked_days_newopening;//新开杯锁定天数
    public double max_extract;//最小提现
    public int pay_type;//类型 0：integral，1:bgc
    public String forbidden_msg;
    public int flg;//调用方标记，随本对象回到回调，不发给服务器


    public IntegralProtocol107(JsonProtocolCallback listener, Response.ErrorListener errorListener) {
        super(listener, errorListener);
    }

    @Override
    public String getUrl() {
        return String.format("http://%s/Config/findConfig", mHttpUrlPreAddress);
    }

    @Override
    public JSONObject onEncode() {
        return new JSONObject();
    }

    @Override
    public void onDecode(String response) {
        Logger.debug(TAG, "返回参数为：" + response);
        try {
            JSONObject object = new JSONObject(response);
            code = object.optInt("code");
            msg = object.optString("msg");
            // Required fields are read first. If one fails, the optional ones below it are not
            // read and keep their earlier values.
            extract_fee = object.getDouble("extract_fee");
            locked_days = object.getInt("locked_days");
            max_extract = object.getDouble("max_extract");
            cycle_week = object.getInt("cycle_week");
            can_extract = object.getInt("can_extract");
            // These opt reads never throw, so their absence alone cannot fail the decode.
            pay_type = object.optInt("pay_type");
            forbidden_msg = object.optString("forbidden_msg");
            locked_days_newopening = object.optInt("locked_days_newopening");
            isSucces = true;
        } catch (Exception e) {
            // Logged with an empty message; the exception carries the detail.
            Logger.error(TAG, "", e);
            isSucces = false;
            // code is from this reply only if the JSON parsed, since it is read before any
            // required field.
            if (code == 500) {
                //登录凭证过期
                MeiApp.appContext.sendBroadcast(new Intent(MbkConstants.ACTION_SEND_LOGIN_103_PROTOCOL));
            }
        }
    }
}
