/*
 * Fetches one page of score records for the device named by sn from aStick/inqury. onEncode sends
 * sn, pos and size. onDecode copies the echoed pos and size into back_pos and back_size and turns
 * each list entry into an IntegralRecordBean. A missing list is allowed, but a missing pos or size
 * fails the decode and, when code is 500, sends the ACTION_SEND_LOGIN_103_PROTOCOL broadcast.
 * simulationData builds a reply-shaped JSON string from pos and size.
 */
package com.cydeza.meicloud.protocol.model;

import android.content.Intent;

import com.android.volley.Response;
import com.cydeza.meicloud.app.MeiApp;
import com.cydeza.meicloud.bean.IntegralRecordBean;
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
 * 查询积分记录
 */
public class IntegralProtocol103 extends BaseIntegralProtocol {
    private static final String TAG = "IntegralProtocol103";

    public int pos;//从第几页开始取
    public int size;//取多少条
    public String sn;

    //返回的值
    public int back_pos, back_size;
    public List<IntegralRecordBean> list;

    public IntegralProtocol103(JsonProtocolCallback listener, Response.ErrorListener errorListener) {
        super(listener, errorListener);
    }

    @Override
    public JSONObject onEncode() {
        JSONObject json = new JSONObject();
        try {
            json.put("sn", sn);
            json.put("pos", pos);
            json.put("size", size);
            // isSucces is set here during encoding and set again by onDecode, so after a round
            // trip it reflects the decode.
            isSucces = true;
        } catch (Exception e) {
            Logger.error(TAG, "发生了异常", e);
            isSucces = false;
        }
        return json;
    }

    @Override
    public void onDecode(String response) {
        Logger.debug(TAG, "返回的数据为：" + response);
        try {
            JSONObject json = new JSONObject(response);
            code = json.optInt("code");
            msg = json.optString("msg");
            // These use getInt, so a reply lacking pos or size fails as a whole.
            back_pos = json.getInt("pos");
            back_size = json.getInt("size");
            // optJSONArray gives null for a missing list, which skips the loop. list then keeps
            // its earlier value.
            JSONArray jsonArray = json.optJSONArray("list");
            if (jsonArray != null && jsonArray.length() > 0) {
                // A fresh list per decode, so records from an earlier page are not carried over.
                list = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject integjson = jsonArray.getJSONObject(i);
                    IntegralRecordBean bean = new IntegralRecordBean();
                    // Missing values do not throw: optDouble yields NaN and optLong yields 0.
                    bean.amount = integjson.optDouble("amount");
                    bean.total = integjson.optDouble("total");
                    bean.create_time = integjson.optLong("create_time");
                    list.add(bean);
                }
            }
            isSucces = true;
        } catch (Exception e) {
            // This failure is printed as a stack trace rather than written through Logger.
            e.printStackTrace();
            isSucces = false;
            if (code == 500) {
                //登录凭证过期
                MeiApp.appContext.sendBroadcast(new Intent(MbkConstants.ACTION_SEND_LOGIN_103_PROTOCOL));
            }
        }
    }

    private String simulationData() {
        JSONObject json = new JSONObject();
        try {
            json.put("pos", pos);
            json.put("size", size);
            // From pos 5 on, the string holds only pos and size, with no list.
            if (pos < 5) {
                JSONArray array = new JSONArray();
                Random random = new Random();
                for (int i = 1; i <= size; i++) {
                    JSONObject obj = new JSONObject();
                    // nextInt(1000000) gives 0 to 999999, so amount falls between 1000 and just
                    // under 1001000. For example, 4520 + 1000 + 0.25 gives 5520.25.
                    obj.put("amount", random.nextInt(1000000) + 1000 + random.nextDouble());
                    obj.put("total", 111);
                    // Each entry is set back by pos times its 1-based index times 86400000 ms.
                    // With pos 2, entry 3 lies 6 × 86400000 ms before now.
                    obj.put("createTime", System.currentTimeMillis() - pos * i * 86400000);
                    array.put(obj);
                }
                json.put("list", array);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public String getUrl() {
        return String.format("http://%s/aStick/inqury", mHttpUrlPreAddress);
    }
}
