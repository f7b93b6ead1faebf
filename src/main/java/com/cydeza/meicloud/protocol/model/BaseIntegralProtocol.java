/*
 * Provides the shared base for integral-related JSON requests: subclasses supply the URL and
 * decode the reply, and this class supplies an empty default body plus a set of session and client
 * fields. BaseJsonProtocol.getRequest calls onEncode first and then addCommonData, so these common
 * keys are added after any subclass data.
 */
package com.cydeza.meicloud.protocol.model;

import com.cydeza.meicloud.app.MeiApp;
import com.cydeza.meicloud.R;
import com.android.volley.Response;
import com.cydeza.meicloud.callback.JsonProtocolCallback;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.util.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 积分相关协议的基类
 */
public abstract class BaseIntegralProtocol extends BaseJsonProtocol {
    public int code = -1;
    public String msg;
    /**
     * Read from a string resource when the object is built, so MeiApp.appContext must already be
     * set by then.
     */
    public String mHttpUrlPreAddress = MeiApp.appContext.getString(R.string.integral_address);

    public BaseIntegralProtocol(JsonProtocolCallback callback,
                                       Response.ErrorListener errorListener) {
        super(callback, errorListener);
    }

    @Override
    public abstract String getUrl();

    @Override
    public JSONObject onEncode() {
        return new JSONObject();
    }

    @Override
    public abstract void onDecode(String result);

    //在基类中动态添加一些公共的参数
    @Override
    public void addCommonData(JSONObject jo) {
        try {
            jo.put("timestamp", System.currentTimeMillis());
            jo.put("meiid", SessionManager.getInstance().getUid());
            jo.put("token", SessionManager.getInstance().getSessionKey());
            jo.put("clientversion", FileUtils.getVersionName());
            jo.put("clientdescription", "Android");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


}
