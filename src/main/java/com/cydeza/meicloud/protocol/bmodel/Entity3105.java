/*
 * Sends LED setting command 3105 with the command type, lamp number, lamp status and the open and
 * close times, then parses the reply's code, message and list of lamp states. The class defines no
 * equals of its own and its getDatabaseData does nothing, so only the encode/decode pair carries
 * behaviour.
 */
package com.cydeza.meicloud.protocol.bmodel;

import com.cydeza.meicloud.bean.LedBean;
import com.cydeza.meicloud.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 操作名称：提示灯设置
 */
public class Entity3105 extends EntityImpl implements Serializable {
    private static final String TAG = "Entity3105";
    private static final long serialVersionUID = 1L;

    public int code = -999;
    public String message;
    public long meiid;

    /**
     * onEncode writes every request field unconditionally, so fields left unset go out as 0.
     */
    public int cmd_type;
    public int led_number;//灯号
    public int led_status;//灯状态
    public long open_time;// 打开时间
    public long close_time;// 关闭时间

    //返回参数
    public List<LedBean> ledlist;

    public Entity3105() {
        super(3105, 0);
    }

    @Override
    public String onEncode() {
        JSONObject json = new JSONObject();
        try {
            json.put("meiid", meiid);
            json.put("sessionkey", getNormalSessionKey());
            json.put("cmd_type", cmd_type);
            json.put("led_number", led_number);
            json.put("led_status", led_status);
            json.put("open_time", open_time);
            json.put("close_time", close_time);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }


    @Override
    public void onDecode(String text) {
        try {
            JSONObject json = new JSONObject(text);
            code = json.getInt("code");
            // A missing message throws after code is set, and the lamp list is then not parsed.
            message = json.getString("message");

            JSONArray jlist = json.optJSONArray("ledlist");
            if (jlist != null && jlist.length() > 0) {
                ledlist = new ArrayList<>();
                for (int i = 0; i < jlist.length(); i++) {
                    JSONObject job = jlist.getJSONObject(i);

                    // Both keys are required in each entry; if the third of five entries lacks
                    // led_status, ledlist keeps the first two entries and the rest are dropped.
                    int number = job.getInt("led_number");
                    int status = job.getInt("led_status");

                    LedBean info = new LedBean();
                    info.led_number = number;
                    info.led_status = status;

                    ledlist.add(info);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "解析数据发生了异常", e);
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
        return this.message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

}
