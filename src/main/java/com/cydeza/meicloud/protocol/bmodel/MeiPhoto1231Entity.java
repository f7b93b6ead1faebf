/*
 * Requests the key/value list for one file id (protocol 1231). The request carries meiid, session
 * key and fileid, built with Gson. The reply is parsed with org.json into code, message, the
 * returned fileid and exiflist. meiid and sessionkey are read from SessionManager when the object
 * is constructed, not when it is encoded. The raw reply is kept in backJson.
 */
package com.cydeza.meicloud.protocol.bmodel;

import com.google.gson.JsonObject;
import com.cydeza.meicloud.bean.MapBean;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MeiPhoto1231Entity extends EntityImpl implements Serializable {

    private static final String TAG = "MeiPhoto1231Entity";
    private static final long serialVersionUID = 2131477194496443695L;

    /**
     * Captured once at construction, so a later change of user is not reflected in this instance.
     */
    private long meiid = SessionManager.getInstance().getUid();// 用户meiid
    /**
     * Uses the current device session key directly, not getNormalSessionKey, which keys by device
     * serial.
     */
    private String sessionkey = SessionManager.getInstance().getCurrentDeviceSessionKey();
    private String reqFileid;

    private int code;// 状态码
    private String message;// 返回信息

    private String backFileid;
    /**
     * Starts empty and is only appended to, so decoding the same instance twice accumulates
     * entries.
     */
    private List<MapBean> exiflist = new ArrayList<>();
    public int pagerPosition;
    /**
     * Set before parsing, so it holds the raw reply even when decoding fails.
     */
    public String backJson;

    public MeiPhoto1231Entity() {
        super(1231, 0);
    }

    @Override
    public String onEncode() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("meiid", Long.valueOf(meiid));
        jsonObject.addProperty("sessionkey", sessionkey);
        jsonObject.addProperty("fileid",reqFileid);
        return jsonObject.toString();
    }

    @Override
    public void onDecode(String resultString) {
        Logger.debug(TAG, "解析的json数据为:" + resultString);
        backJson = resultString;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject = new JSONObject(resultString);
            // code and message are optional and are assigned before the required fields. A later
            // failure therefore still leaves them set.
            code = jsonObject.optInt("code");
            message = jsonObject.optString("message");
            // getString and getJSONArray throw when fileid or exiflist is missing. The catch
            // swallows the exception, and no list entries are added.
            backFileid = jsonObject.getString("fileid");
            JSONArray jsonArray = jsonObject.getJSONArray("exiflist");
            if (jsonArray != null && jsonArray.length() > 0) {
                MapBean mapBean = null;
                for (int i = 0; i < jsonArray.length(); i++) {
                    mapBean = new MapBean();
                    // The root object is reused as the per-entry variable, since the root is no
                    // longer needed.
                    jsonObject = jsonArray.getJSONObject(i);
                    // Each entry needs both key and value. A failing entry stops the loop, and the
                    // pairs added before it remain in exiflist.
                    mapBean.key = jsonObject.getString("key");
                    mapBean.value = jsonObject.getString("value");
                    exiflist.add(mapBean);
                }
            }

        } catch (Exception e) {
        }
    }

    public String getReqFileid() {
        return reqFileid;
    }

    public void setReqFileid(String reqFileid) {
        this.reqFileid = reqFileid;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public void setCode(int code) {
        this.code = code;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getBackFileid() {
        return backFileid;
    }

    public void setBackFileid(String backFileid) {
        this.backFileid = backFileid;
    }

    public List<MapBean> getExiflist() {
        return exiflist;
    }

    public void setExiflist(List<MapBean> exiflist) {
        this.exiflist = exiflist;
    }
}
