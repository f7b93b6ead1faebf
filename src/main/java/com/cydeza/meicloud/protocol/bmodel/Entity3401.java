/*
 * Sends a request describing a mirror pair between two disk paths and reads back its result code
 * and message. onEncode puts meiid, the session key, both disk paths, mirror_name and action_kind
 * into one JSON object. onDecode reads only code and message. No database data is needed.
 */
package com.cydeza.meicloud.protocol.bmodel;

import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Entity3401 extends EntityImpl implements Serializable
{
    private static final long serialVersionUID = 1L;
    private static final String TAG = "Entity3401";
    public long meiid;
    /**
     * Left at -999 when the reply cannot be parsed or has no integer "code".
     */
    public int code = -999;
    public String message;
    public String first_disk_path;                              //一号盘路径
    public String second_disk_path;                             //二号盘路径
    public String mirror_name;									//同步对名字
    public int action_kind;                                     //操作类型
    
    public Entity3401()
    {
        super(3401, 0);
    }

    @Override
    public String onEncode()
    {
    	JSONObject jsonobj = new JSONObject();
        try
        {
            jsonobj.put("meiid", meiid);
            jsonobj.put("sessionkey", getNormalSessionKey());
            // With org.json, putting a null value removes the key, so an unset path or name is
            // simply absent from the request.
            jsonobj.put("first_disk_path", first_disk_path);
            jsonobj.put("second_disk_path", second_disk_path);
            jsonobj.put("mirror_name", mirror_name);
            jsonobj.put("action_kind", action_kind);
        } catch (JSONException e)
        {
            // A JSONException here still returns whatever keys were added before the failure.
            e.printStackTrace();
        }
        return jsonobj.toString();
    }

    @Override
    public void onDecode(String data)
    {
    	JSONObject jsonobj;
        try
        {
            jsonobj = new JSONObject(data);
            // message is read after code, so a reply that has a code but no message updates code
            // only and logs the error.
            code = jsonobj.getInt("code");
            message = jsonobj.getString("message");
        } catch (Exception e)
        {
            Logger.error(TAG, "解析数据发生了异常", e);
        }

    }

    @Override
    public void getDatabaseData()
    {
    }

    @Override
    public int getCode()
    {
        return code;
    }

    @Override
    public void setCode(int code)
    {
        this.code = code;
    }

    @Override
    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null)
        {
            return false;
        }
        if (getClass() != o.getClass())
        {
            return false;
        }
        // meiid is not part of the comparison, so requests with different meiid values but the
        // same handler, action and strings are equal.
        Entity3401 entity = (Entity3401) o;
        // Paths and name are compared by FileUtils.isStringEqual rather than by reference, so equal
        // strings from different sources match.
        return (getHandler() == entity.getHandler() &&
                this.action_kind == entity.action_kind &&
                FileUtils.isStringEqual(first_disk_path, entity.first_disk_path) &&
                FileUtils.isStringEqual(second_disk_path, entity.second_disk_path) &&
                FileUtils.isStringEqual(mirror_name, entity.mirror_name));
    }

}
