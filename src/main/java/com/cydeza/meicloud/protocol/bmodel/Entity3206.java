/*
 * Sends command 3206 with the session key, meiid, an album id and an optional list of image ids,
 * then keeps the code and message from the reply. Fields are filled by the caller before onEncode,
 * and results are read back through getCode and getMessage after onDecode has run.
 */
package com.cydeza.meicloud.protocol.bmodel;

import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.TimeStringUtils;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Entity3206 extends EntityImpl implements Serializable{
    private static final long serialVersionUID = 1L;
    public long meiid;

    public String albumid;

    public List<String> imagelist;// 图片id列表

    public int code;

    public String message;

    public Entity3206() {
        super(3206, 0);
    }

    @Override
    public String onEncode() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("sessionkey", getNormalSessionKey());
            jsonObject.put("meiid", getMeiid());
            // When albumid is null the key is dropped from the JSON, since put with a null value
            // removes the mapping.
            jsonObject.put("albumid", albumid);
            // Ids are sent as an array of one-field objects, e.g. ["p1"] gives
            // "imagelist":[{"imageid":"p1"}]; without at least one id no imagelist key is written.
            if(imagelist != null && imagelist.size()>0){
                JSONArray array = new JSONArray();
                for (String str : imagelist) {
                    JSONObject json = new JSONObject();
                    json.put("imageid", str);
                    array.put(json);
                }
                jsonObject.put("imagelist", array);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Both reads are optional, so an empty JSON object sets code to 0 and message to ""; a parse
     * failure is ignored, and the previous values stay in place.
     */
    @Override
    public void onDecode(String json) {
        try {
            // Decoding runs only when TimeStringUtils.isEmpty reports the reply as non-empty;
            // otherwise code and message are left untouched.
            if (!TimeStringUtils.isEmpty(json)) {
                JSONObject jsonObject = new JSONObject(json);
                setCode(jsonObject.optInt("code"));
                setMessage(jsonObject.optString("message"));
            }
        } catch (JSONException e) {
        }
    }
    public long getMeiid() {
        return meiid;
    }

    public void setMeiid(long meiid) {
        this.meiid = meiid;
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

    /**
     * Equality looks at the handler and album id, and never at meiid, code or message.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Entity3206 other = (Entity3206) obj;
        return (getHandler() == other.getHandler() && FileUtils
                .isStringEqual(this.albumid, other.albumid)) && this.imagelist == other.imagelist;
    }
}
