/*
 * Sends a batch file action chosen by action_kind, with a list of file paths, and collects the
 * paths the server reports as failed. Only each FileInfo's filepath goes into the request, and the
 * reply's faillist objects are reduced to their filepath strings.
 */
package com.cydeza.meicloud.protocol.bmodel;

import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Entity3801 extends EntityImpl implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String TAG = "Entity3801";
    public long meiid;
    public int action_kind;
    public int code = -999;
    public String message;
    /**
     * Supplied by the caller. It may stay null, in which case no filelist key is sent.
     */
    public List<FileInfo> filelist;
    /**
     * Stays null unless a reply carries a non-empty faillist, so readers must check it for null as
     * well as for empty.
     */
    public List<String> faillist;

    public Entity3801() {
        super(3801, 0);
    }

    @Override
    public String onEncode() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("meiid", meiid);
            jsonObject.put("sessionkey", getNormalSessionKey());
            jsonObject.put("action_kind", action_kind);
            if (filelist != null && filelist.size() > 0) {
                JSONArray jsonArray = new JSONArray();
                JSONObject object = null;
                for (FileInfo info : filelist) {
                    object = new JSONObject();
                    object.put("filepath", info.filepath);
                    jsonArray.put(object);
                }
                jsonObject.put("filelist", jsonArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    @Override
    public void onDecode(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            // A missing code or message throws, leaving code at -999 and faillist unchanged.
            code = jsonObject.getInt("code");
            message = jsonObject.getString("message");
            JSONArray dellistArray = jsonObject.optJSONArray("faillist");
            if (dellistArray != null && dellistArray.length() > 0) {
                faillist = new ArrayList<>();
                JSONObject object = null;
                for (int i = 0; i < dellistArray.length(); i++) {
                    object = dellistArray.getJSONObject(i);
                    String path = object.getString("filepath");
                    faillist.add(path);
                }
            }
        } catch (Exception e) {
            Logger.error("Entity3801", "解析数据发生了异常", e);
        }
    }

    @Override
    public void getDatabaseData() {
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

    @Override
    public long getTimeout() {
        // Returns the same 10000 as the search request Entity3611.
        return 10000L;
    }
}
