/*
 * Builds the JSON request for a folder operation and reads back its result code and message.
 * onEncode serializes meiid, the session key, operate_kind and, when present, the file ids held in
 * filelist. onDecode fills code and message from the reply. getDatabaseData loads nothing for this
 * request.
 */
package com.cydeza.meicloud.protocol.bmodel;

import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.util.Logger;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 操作文件夹
 */
public class Entity3301 extends EntityImpl implements Serializable
{
    private static final long serialVersionUID = 1L;
    private static final String TAG = "Entity3301";
    public int operate_kind; //操作类型
    public List<FileInfo> filelist;
    /**
     * Stays -999 until onDecode reads an integer "code", so a reply that fails to parse or lacks
     * that key leaves it at -999.
     */
    public int code = -999;
    public long meiid;
    public String message;

    public Entity3301()
    {
        super(3301, 0);
    }

    @Override
    public String onEncode()
    {
        JSONObject jsonobj = new JSONObject();
        try
        {
            jsonobj.put("meiid", meiid);
            jsonobj.put("sessionkey", getNormalSessionKey());
            jsonobj.put("operate_kind", operate_kind);
            // A null or empty filelist omits the "filelist" key entirely instead of sending an
            // empty array. Each entry that is sent carries only its fileid.
            if (filelist != null && filelist.size() > 0)
            {
                JSONArray filearray = new JSONArray();

                JSONObject json = null;
                for (FileInfo info : filelist)
                {
                    json = new JSONObject();
                    json.put("fileid", info.fileid);
                    filearray.put(json);
                }
                jsonobj.put("filelist", filearray);
            }

        } catch (JSONException e)
        {
            // After a JSONException the partly filled object is still serialized, so the request
            // may lack the keys that came after the failing put.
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
            // code is assigned before message is read. A reply such as {"code":0} with no
            // "message" therefore sets code to 0, leaves message unchanged and logs the exception.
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
        // filelist is compared by reference, so two requests match only when they hold the very
        // same list object, not merely lists with equal contents.
        Entity3301 entity = (Entity3301) o;
        return (getHandler() == entity.getHandler() &&
                this.operate_kind == entity.operate_kind&&
                this.filelist==entity.filelist);
    }


}
