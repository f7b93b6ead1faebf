/*
 * Fetches one page of withdrawal records from Currency/InquryUserApplyStatus. onEncode sends pos
 * and size. onDecode stores the echoed pos and size in back_pos and back_size and maps each list
 * entry to an ExtractMoneyBean. pos, size and every entry field except fee are required, so one
 * bad entry fails the whole decode. A code of 500 read from the reply then sends the
 * ACTION_SEND_LOGIN_103_PROTOCOL broadcast. simulationData builds a reply-shaped JSON string from
 * pos and size.
 */
package com.cydeza.meicloud.protocol.model;

import android.content.Intent;

import com.android.volley.Response;
import com.cydeza.meicloud.app.MeiApp;
import com.cydeza.meicloud.bean.ExtractMoneyBean;
import com.cydeza.meicloud.bean.MbkConstants;
import com.cydeza.meicloud.callback.JsonProtocolCallback;
import com.cydeza.meicloud.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 积分提现记录
 */
public class IntegralProtocol106 extends BaseIntegralProtocol {

    private static final String TAG = "IntegralProtocol106";

    public int pos;//从第几页开始取
    public int size;//取多少条
    //返回的值
    public int back_pos, back_size;
    public List<ExtractMoneyBean> list;

    public IntegralProtocol106(JsonProtocolCallback listener, Response.ErrorListener errorListener) {
        super(listener, errorListener);
    }

    @Override
    public String getUrl() {
        return String.format("http://%s/Currency/InquryUserApplyStatus", mHttpUrlPreAddress);
    }

    @Override
    public JSONObject onEncode() {
        JSONObject json = new JSONObject();
        try {
            json.put("pos", pos);
            json.put("size", size);
        } catch (Exception e) {
            // On an exception, the JSON is returned as far as it got and isSucces is left
            // untouched.
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public void onDecode(String response) {
        try {
            Logger.debug(TAG, "返回参数为：" + response);
            JSONObject json = new JSONObject(response);
            code = json.optInt("code");
            msg = json.optString("msg");
            // getInt makes pos and size mandatory in the reply.
            back_pos = json.getInt("pos");
            back_size = json.getInt("size");
            // A missing list is accepted: optJSONArray returns null and the loop is skipped,
            // leaving list at its earlier value.
            JSONArray array = json.optJSONArray("list");
            if (array != null && array.length() > 0) {
                // A fresh list per decode, so entries from an earlier page are not carried over.
                list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    ExtractMoneyBean bean = new ExtractMoneyBean();
                    JSONObject jsonObject = array.getJSONObject(i);
                    bean.address = jsonObject.getString("address");
                    bean.amount = jsonObject.getDouble("amount");
                    bean.apply_id = jsonObject.getString("apply_id");
                    bean.ctime = jsonObject.getLong("ctime");
                    bean.id = jsonObject.getLong("id");
                    bean.status = jsonObject.getInt("status");
                    // The reply key is mei_id, stored in the bean's meiid field.
                    bean.meiid = jsonObject.getLong("mei_id");
                    bean.utime = jsonObject.getLong("utime");
                    // fee is the only optional entry field. A missing fee becomes NaN rather than
                    // throwing.
                    bean.fee = jsonObject.optDouble("fee");
                    // If entry 3 lacks a field, list holds entries 1 and 2 when the catch runs.
                    list.add(bean);
                }
            }
            isSucces = true;
        } catch (Exception e) {
            Logger.error(TAG, "发生异常：", e);
            isSucces = false;
            // code holds this reply's value only if the JSON parsed.
            if (code == 500) {
                //登录凭证过期
                MeiApp.appContext.sendBroadcast(new Intent(MbkConstants.ACTION_SEND_LOGIN_103_PROTOCOL));
            }
        }
    }

    private String simulationData() {
        JSONObject json = new JSONObject();
        try {
            json.put("page", pos);
            json.put("limit", size);
            // Pages 0 to 4 get size entries. From 5 on, only page and limit are written.
            if (pos < 5) {
                JSONArray array = new JSONArray();
                Random random = new Random();
                for (int i = 1; i <= size; i++) {
                    JSONObject obj = new JSONObject();
                    // nextInt(1000000) plus 1000 plus a fraction keeps amount between 1000 and
                    // just under 1001000.
                    obj.put("amount", random.nextInt(1000000) + 1000 + random.nextDouble());
                    // ctime and utime are both now minus pos × i × 86400000 ms. For example, pos 1
                    // and i 2 give 2 × 86400000 ms before now.
                    obj.put("ctime", System.currentTimeMillis() - pos * i * 86400000);
                    obj.put("status", "未知状态");
                    obj.put("meiid", 1000);
                    obj.put("utime", System.currentTimeMillis() - pos * i * 86400000);
                    // id runs from 1 to size. status is written as text, not as a number.
                    obj.put("id", i);
                    obj.put("address", "haha");
                    obj.put("apply_id", "haha");
                    array.put(obj);
                }
                json.put("list", array);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
