/*
 * Creates a folder named folder_name under folder_path. onEncode sends the session key, meiid, the
 * parent path and the name, and onDecode reads back code and message. The request gets priority 99
 * at construction. meiid is private and is reached only through getMeiid and setMeiid.
 */
package com.cydeza.meicloud.protocol.bmodel;

import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.TimeStringUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 新建文件夹
 */
public class Entity3601 extends EntityImpl implements Serializable
{

    private static final long serialVersionUID = 1L;

    /**
     * 设备号
     */
    private long meiid;
    // 父路径
    public String folder_path;
    // 文件夹名称
    public String folder_name;
    /**
     * 返回码
     */
    public int code;
    /**
     * 返回消息
     */
    public String message;

    public Entity3601()
    {
        super(3601, 0);
        // Every new-folder request starts with priority 99, because no other method in this class
        // changes it.
        setPriority(99);
    }

    @Override
    public String onEncode()
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("sessionkey", getNormalSessionKey());
            jsonObject.put("meiid", getMeiid());
            jsonObject.put("folder_path", folder_path);
            jsonObject.put("folder_name", folder_name);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    @Override
    public void onDecode(String data)
    {
        try
        {
            // Empty data skips parsing and leaves code and message as they were. code starts at 0
            // because it has no initializer.
            if (!TimeStringUtils.isEmpty(data))
            {
                JSONObject jsonObject = new JSONObject(data);
                // optInt and optString set code to 0 when "code" is missing and message to "" when
                // "message" is missing, instead of throwing. Invalid JSON is swallowed before
                // either is set.
                setCode(jsonObject.optInt("code"));
                setMessage(jsonObject.optString("message"));
            }
        } catch (JSONException e)
        {
            // 解析失败时保留原有的返回码和消息
        }

    }

    public long getMeiid()
    {
        return meiid;
    }

    public void setMeiid(long meiid)
    {
        this.meiid = meiid;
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
        Entity3601 entity = (Entity3601) o;
        // Matching compares the handler plus the text of folder_path and folder_name; meiid is not
        // compared.
        return (getHandler() == entity.getHandler() &&
                FileUtils.isStringEqual(this.folder_path, entity.folder_path) &&
                FileUtils.isStringEqual(this.folder_name, entity.folder_name)
        );
    }
}
