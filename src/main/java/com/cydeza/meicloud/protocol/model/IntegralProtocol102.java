/*
 * Requests the user's device list with per-device scores from allStick/inquryAllStick, sending an
 * empty JSON body. onDecode fills total_score and builds millList with one MillIntegralBean per
 * list entry, then sets isSucces. Any missing field sends control to the catch. There, a code of
 * 500 already read from the reply triggers the ACTION_SEND_LOGIN_103_PROTOCOL broadcast.
 */
package com.cydeza.meicloud.protocol.model;

import android.content.Intent;

import com.android.volley.Response;
import com.cydeza.meicloud.app.MeiApp;
import com.cydeza.meicloud.bean.MbkConstants;
import com.cydeza.meicloud.bean.MillIntegralBean;
import com.cydeza.meicloud.callback.JsonProtocolCallback;
import com.cydeza.meicloud.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 查询绑定智能水杯
 */
public class IntegralProtocol102 extends BaseIntegralProtocol {

    private static final String TAG = "IntegralProtocol102";
    public double total_score;
    public List<MillIntegralBean> millList;
    public IntegralProtocol102(JsonProtocolCallback listener, Response.ErrorListener errorListener) {
        super(listener, errorListener);
    }

    @Override
    public String getUrl() {
        return String.format("http://%s/allStick/inquryAllStick", mHttpUrlPreAddress);
    }

    @Override
    public JSONObject onEncode() {
        return new JSONObject();
    }

    @Override
    public void onDecode(String response) {
        try {
            Logger.debug(TAG, "返回数据为：" + response);
            JSONObject json = new JSONObject(response);
            code = json.optInt("code");
            msg = json.optString("msg");
            total_score = json.getDouble("total_score");//昨日收益总额；
            // getJSONArray throws when list is absent, so a reply without it fails as a whole.
            JSONArray jsonArray = json.getJSONArray("list");
            if (jsonArray != null && jsonArray.length() > 0) {
                // A new list is made only when entries exist. With an empty array, millList keeps
                // its earlier value, which is null on a fresh object.
                millList = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    MillIntegralBean bean = new MillIntegralBean();
                    JSONObject obj = jsonArray.getJSONObject(i);
                    // Every bean field is required. An entry missing one aborts the loop, leaving
                    // millList with only the entries before it.
                    bean.sn = obj.getString("sn");
                    bean.status = obj.getInt("status");
                    bean.name = obj.getString("name");
                    bean.yesterday_score = obj.getDouble("yesterday_score");
                    bean.total_score = obj.getDouble("total_score");
                    millList.add(bean);
                }
            }
            isSucces = true;
        } catch (Exception e) {
            Logger.error(TAG, "发生了异常", e);
            isSucces = false;
            // code comes from this reply only if the JSON parsed. Otherwise it still holds its
            // earlier value.
            if (code == 500) {
                //登录凭证过期
                MeiApp.appContext.sendBroadcast(new Intent(MbkConstants.ACTION_SEND_LOGIN_103_PROTOCOL));
            }
        }
    }

}
