/*
 * Renames the item at filepath to newname. onEncode sends the session key, meiid, the path and the
 * new name, and onDecode reads back code and message. Construction sets priority 99. info and
 * is_file are neither sent nor read in this class; they only take part in equals.
 */
package com.cydeza.meicloud.protocol.bmodel;

import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.TimeStringUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件重命名
 *
 */
public class Entity3602 extends EntityImpl implements Serializable
{

    private static final long serialVersionUID = 1L;
    private static final String TAG = "Entity3602";
    /**
     * 文件路径
     */
    public String filepath;
    /**
     * 新名称
     */
    public String newname;
    /**
     * 返回码
     */
    public int code;
    /**
     * 返回消息
     */
    public String message;

    public long meiid;

    public FileInfo info;

    public int is_file;

    public Entity3602()
    {
        super(3602, 0);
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
            jsonObject.put("filepath", filepath);
            jsonObject.put("newname", newname);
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
            // Empty data is skipped. With unparseable JSON the exception is swallowed, so code and
            // message keep their previous values, which on a fresh object are 0 and null.
            if (!TimeStringUtils.isEmpty(data))
            {
                JSONObject jsonObject = new JSONObject(data);
                // A reply without "code" sets code to 0, and one without "message" sets message to
                // "", because optInt and optString supply those defaults.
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
        // Two rename requests match when their handler, is_file and the text of filepath and
        // newname agree and both refer to the same FileInfo object. meiid is ignored.
        Entity3602 entity = (Entity3602) o;
        return (getHandler() == entity.getHandler() &&
                this.is_file == entity.is_file &&
                FileUtils.isStringEqual(this.filepath, entity.filepath) &&
                FileUtils.isStringEqual(this.newname, entity.newname) &&
                this.info == entity.info
        );
    }

}
