/*
 * Builds the JSON request for command 3205 and reads back only a result code and message. The
 * request names an album and, optionally, a set of image ids. Callers fill meiid, albumid and
 * imagelist, then onEncode serialises them with the session key. onDecode stores the reply in code
 * and message, which getCode and getMessage expose.
 */
package com.cydeza.meicloud.protocol.bmodel;

import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.TimeStringUtils;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Entity3205 extends EntityImpl implements Serializable{

    private static final long serialVersionUID = 1L;

    public long meiid;

    public String albumid;

    public List<String> imagelist;// 图片id列表

    public int code;

    public String message;

    public Entity3205() {
        super(3205, 0);
    }

    @Override
    public String onEncode() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("sessionkey", getNormalSessionKey());
            jsonObject.put("meiid", getMeiid());
            // A null albumid leaves the key out of the request, because JSONObject.put with a null
            // value removes the mapping instead of writing null.
            jsonObject.put("albumid", albumid);
            // The list is sent only when it holds at least one id, each wrapped in its own object,
            // so ["a","b"] becomes "imagelist":[{"imageid":"a"},{"imageid":"b"}]; a null or empty
            // list omits the key entirely.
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
     * optInt gives 0 for a missing code, which matches the field's starting value, and optString
     * gives "" for a missing message; malformed JSON is swallowed, so both fields keep whatever
     * they held before.
     */
    @Override
    public void onDecode(String json) {
        try {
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
     * meiid, code and message play no part in equality, so two requests differing only in meiid
     * compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Entity3205 other = (Entity3205) obj;
        return (getHandler() == other.getHandler() && FileUtils
                .isStringEqual(this.albumid, other.albumid)) && this.imagelist == other.imagelist;
    }
}
