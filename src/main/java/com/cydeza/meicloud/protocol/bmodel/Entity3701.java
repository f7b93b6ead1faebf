/*
 * Sends a player control command and reads back the player's state. onEncode puts the command
 * code, media type, file path and seek position into the request. onDecode fills the video state,
 * current position, duration, play path and the echoed command from the reply. equals decides when
 * two commands count as the same.
 */
package com.cydeza.meicloud.protocol.bmodel;

import com.cydeza.meicloud.util.Logger;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 此协议用于控制播放器状态
 */
public class Entity3701 extends EntityImpl implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String TAG = "Entity3701";

    public long meiid;
    public int operate_cmd;
    /**
     * The command code echoed by the reply, kept apart from operate_cmd, which holds what was
     * sent.
     */
    public int back_operate_cmd;
    public int mediatype;
    public String filepath;
    public int code;
    public String message;
    public int video_state;
    public int video_current_position;
    public int video_duration;
    public String video_play_path;
    /**
     * Sent with every command, not only with seeks.
     */
    public int seek_position;

    public Entity3701() {
        super(3701, 0);
    }

    @Override
    public String onEncode() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("sessionkey", getNormalSessionKey());
            jsonObject.put("meiid", getMeiid());

            jsonObject.put("operate_cmd", operate_cmd);
            jsonObject.put("mediatype", mediatype);
            // A null filepath leaves the key out of the JSON, because org.json drops keys put with
            // a null value.
            jsonObject.put("filepath", filepath);
            jsonObject.put("seek_position", seek_position);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    @Override
    public void onDecode(String json) {
        Logger.debug("Entity3701", "返回的数据为：" + json);
        try {
            JSONObject jsonObject = new JSONObject(json);
            // All reply fields use opt reads, so missing ones become 0 or an empty string. Only a
            // string that does not parse as JSON reaches the catch, which leaves every field as it
            // was.
            setCode(jsonObject.optInt("code"));
            setMessage(jsonObject.optString("message"));
            video_state = jsonObject.optInt("video_state");
            video_current_position = jsonObject.optInt("video_current_position");
            video_duration = jsonObject.optInt("video_duration");
            video_play_path = jsonObject.optString("video_play_path");
            back_operate_cmd = jsonObject.optInt("back_operate_cmd");
        } catch (JSONException e) {
            e.printStackTrace();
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

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;

        Entity3701 other = (Entity3701) obj;
        // The same command code makes two requests equal regardless of filepath or media type. For
        // example, two requests that both have operate_cmd 3 are equal even with different paths.
        // Requests with different codes fall back to the base class equality.
        if (operate_cmd == other.operate_cmd) {
            // a seek command only matches one with the same target position
            if (operate_cmd == 7) {
                return seek_position == other.seek_position;
            }
            return true;
        } else {
            return super.equals(obj);
        }
    }
}
