/*
 * Sends a request that applies action_kind to the paths in filelist, with target_folder_path as
 * the destination, and collects the paths that failed. onEncode sends the session key, meiid, the
 * target path, each path wrapped as {"filepath": ...}, and action_kind. onDecode logs the raw
 * reply, reads code and message, and builds faillist. getPriority derives the priority from
 * action_kind on every call, and getTimeout returns a fixed 10000. equals matches requests by
 * handler, target path, action and the set of paths.
 */
package com.cydeza.meicloud.protocol.bmodel;

import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.TimeStringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * 移动文件
 */
public class Entity3603 extends EntityImpl implements Serializable
{
    private static final long serialVersionUID = 1L;
    private static final String TAG = "Entity3603";
    /**
     * 目标文件夹路径
     */
    public String target_folder_path;
    /**
     * 要操作的文件路径列表
     */
    public List<String> filelist;
    /**
     * 操作类型
     */
    public int action_kind;


    public int code;
    /**
     * Null until a reply carries a non-empty "faillist". An empty or absent array leaves it
     * unchanged.
     */
    public List<String> faillist;
    public long meiid;
    public String message;

    public Entity3603()
    {
        super(3603, 0);
    }

    @Override
    public String onEncode()
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("sessionkey", getNormalSessionKey());
            jsonObject.put("meiid", getMeiid());
            jsonObject.put("target_folder_path", target_folder_path);
            // A null or empty filelist omits the key. action_kind is added afterwards, so it is
            // sent either way.
            if (filelist != null && filelist.size() > 0)
            {
                JSONArray jsonArray = new JSONArray();
                for (int i=0;i<filelist.size();i++){
                    JSONObject filepathObj = new JSONObject();
                    filepathObj.put("filepath", filelist.get(i));
                    jsonArray.put(filepathObj);
                }
                jsonObject.put("filelist", jsonArray);
            }
            jsonObject.put("action_kind", action_kind);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    @Override
    public void onDecode(String data)
    {

        Logger.debug(TAG,"3603返回："+data);

        try
        {
            if (!TimeStringUtils.isEmpty(data))
            {
                JSONObject jsonObject = new JSONObject(data);
                setCode(jsonObject.optInt("code"));
                setMessage(jsonObject.optString("message"));
                // Each faillist entry must have a "filepath". An entry without it throws, and
                // parsing stops with faillist holding the paths read before it; code and message
                // are already set by then.
                JSONArray jsonArray = jsonObject.optJSONArray("faillist");
                if(jsonArray!=null&&jsonArray.length()>0){
                    faillist = new ArrayList<>();
                    for(int i=0;i<jsonArray.length();i++){
                        JSONObject object = jsonArray.getJSONObject(i);
                        String faillistData = object.getString("filepath");
                        faillist.add(faillistData);
                    }
                }
            }
        } catch (JSONException e)
        {
            // 解析失败时保留已解析的结果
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

    /**
     * The priority is recomputed from action_kind each time it is read: action_kind 3 gives 99,
     * and any other value gives 90. Because setPriority runs here, changing action_kind after
     * construction changes what later calls return.
     */
    @Override
    public int getPriority()
    {
        if (action_kind == 3)
        {
            setPriority(99);
        } else
        {
            setPriority(90);
        }
        return super.getPriority();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        final Entity3603 other = (Entity3603) obj;
        if (this.getHandler() == other.getHandler())
        {
            // target_folder_path is compared with ==, so both requests must hold the same String
            // object, not just equal text.
            if (this.target_folder_path == other.target_folder_path &&
                    this.action_kind == other.action_kind)
            {
                // A null list counts as size 0, so null and empty filelists match each other.
                // Different sizes fall through to the final return false.
                int thisSize = this.filelist == null ? 0 : this.filelist.size();
                int otherSize = other.filelist == null ? 0 : other.filelist.size();
                if (thisSize == otherSize)
                {
                    if (thisSize == 0)
                    {
                        return true;// 都为空
                    } else
                    {
                        // Each path in this list must appear somewhere in the other list. Order is
                        // ignored, so ["a","b"] equals ["b","a"]. Counts are not checked beyond
                        // the size match.
                        for (String file : this.filelist)
                        // 逐个对比
                        {
                            if (other.filelist.contains(file))
                            {
                                continue;
                            } else
                            {
                                return false;
                            }
                        }
                        return true;
                    }
                }
            } else
            {
                return false;
            }
        } else
        {
            return false;
        }
        return false;
    }

    /**
     * The same 10000 is returned for every request, whatever the length of filelist or the value
     * of action_kind.
     */
    @Override
    public long getTimeout()
    {
        return 10 * 1000;
    }
}
