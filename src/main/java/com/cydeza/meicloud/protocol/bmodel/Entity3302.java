/*
 * Synchronises the favourites list. A request carries a page window (offset, querynums) and, once
 * loaded, the local favourite ids with their modification times; the reply lists ids to delete and
 * full favourite records. getDatabaseData reads the local page from FavoriteDao into reqFilelist,
 * and onEncode sends reqFilelist only if it is non-empty, so getDatabaseData must run first for
 * local state to be sent. onDecode fills code, message, dellist and filelist. dellist and filelist
 * start as empty lists, so callers see an empty list rather than null when a reply has none.
 */
package com.cydeza.meicloud.protocol.bmodel;

import android.database.Cursor;

import com.cydeza.meicloud.bean.FavoriteInfo;
import com.cydeza.meicloud.db.FavoriteDao;
import com.cydeza.meicloud.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收藏列表同步
 */
public class Entity3302 extends EntityImpl implements Serializable
{
    private static final long serialVersionUID = 1L;
    private static final String TAG = "Entity3302";
    public long meiid;
    public int code = -999;
    public int offset;
    public int querynums;
    /**
     * Holds the reply's favourite records. It is replaced by a new list only when the reply has a
     * non-empty "filelist" array; otherwise it keeps its previous contents.
     */
    public List<FavoriteInfo> filelist = new ArrayList<FavoriteInfo>();
    /**
     * Filled by getDatabaseData and null until then. While it is null, onEncode sends no
     * "filelist".
     */
    public List<FavoriteInfo> reqFilelist;
    public List<String> dellist = new ArrayList<String>();
    public String message;

    public Entity3302()
    {
        super(3302, 0);
    }

    @Override
    public String onEncode()
    {
        JSONObject jsonobj = new JSONObject();
        try
        {
            jsonobj.put("meiid", meiid);
            jsonobj.put("sessionkey", getNormalSessionKey());
            jsonobj.put("offset", offset);
            jsonobj.put("querynums", querynums);
            if (reqFilelist != null && reqFilelist.size() > 0)
            {
                JSONArray filearray = new JSONArray();
                for (int i = 0; i < reqFilelist.size(); i++)
                {
                    JSONObject json = new JSONObject();
                    FavoriteInfo info = reqFilelist.get(i);
                    json.put("fileid", info.fileid);
                    // The local modification time is sent under "favorite_modified", the same key
                    // onDecode later reads back into favorite_date_modified.
                    json.put("favorite_modified", info.favorite_date_modified);
                    filearray.put(json);
                }
                jsonobj.put("filelist", filearray);
            }
        } catch (JSONException e)
        {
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
            code = jsonobj.getInt("code");
            message = jsonobj.getString("message");
            // optJSONArray yields null for a missing key, so a reply without "dellist", or with an
            // empty one, leaves the existing dellist untouched.
            JSONArray dellistarray = jsonobj.optJSONArray("dellist");
            if (dellistarray != null && dellistarray.length() > 0)
            {
                dellist = new ArrayList<String>();
                JSONObject json = null;
                for (int i = 0; i < dellistarray.length(); i++)
                {
                    json = dellistarray.getJSONObject(i);
                    String nameStr = json.getString("fileid");
                    dellist.add(nameStr);
                }
            }
            JSONArray filelistarray = jsonobj.optJSONArray("filelist");
            if (filelistarray != null && filelistarray.length() > 0)
            {
                // The fresh list is assigned before the loop. If an entry lacks a required field
                // (read with getString, getLong, getInt or getDouble), the exception ends parsing
                // and filelist keeps only the entries before it; for example, a bad third entry
                // leaves two records.
                filelist = new ArrayList<FavoriteInfo>();
                JSONObject json = null;
                for (int i = 0; i < filelistarray.length(); i++)
                {
                    json = filelistarray.getJSONObject(i);
                    FavoriteInfo info = new FavoriteInfo();
                    info.fileid = json.getString("fileid");
                    info.filepath = json.getString("filepath");
                    // The opt reads default missing optional strings to "" and file_modified to 0,
                    // whereas any missing get field aborts the whole parse.
                    info.thumbpath = json.optString("thumbpath");
                    info.localpath = json.optString("localpath");
                    info.deviceid = json.optString("deviceid");
                    info.filename = json.optString("filename");
                    info.filesize = json.getLong("filesize");
                    info.mediatype = json.getInt("mediatype");
                    info.width = json.getInt("width");
                    info.height = json.getInt("height");
                    info.longitude = json.getDouble("longitude");
                    info.latitude = json.getDouble("latitude");
                    info.year = json.getInt("year");
                    info.month = json.getInt("month");
                    info.day = json.getInt("day");
                    info.orientation = json.getInt("orientation");
                    info.datetaken = json.getLong("datetaken");
                    info.duration = json.getLong("duration");
                    info.md5 = json.optString("md5");
                    info.dateadded = json.getLong("dateadded");
                    info.datemodified = json.getLong("datemodified");
                    info.file_modified = json.optLong("file_modified");
                    // Every record from the reply is marked as a file (is_file = 1). Its
                    // favourite-added time comes from the "date_favorite" key.
                    info.is_file = 1;
                    info.favorite_date_added = json.getLong("date_favorite");
                    info.favorite_date_modified = json.getLong("favorite_modified");
                    filelist.add(info);
                }
            }
        } catch (Exception e)
        {
            Logger.error(TAG, "解析数据发生了异常", e);
        }

    }

    /**
     * Reads favourite_id and date_modified for the page that starts at offset and holds up to
     * querynums rows. A failure after the query is printed and leaves reqFilelist with the rows
     * read so far. The finally block closes the cursor whenever one was returned.
     */
    @Override
    public void getDatabaseData()
    {
        Cursor cursor = null;
        try
        {
            cursor = FavoriteDao.getInstance().queryFavoriteCursor(offset, querynums);
            reqFilelist = new ArrayList<FavoriteInfo>();

            while (cursor.moveToNext())
            {
                FavoriteInfo info = new FavoriteInfo();
                String fileid = cursor.getString(cursor.getColumnIndex("favorite_id"));
                long datemodified = cursor.getLong(cursor.getColumnIndex("date_modified"));
                info.fileid = fileid;
                info.favorite_date_modified = datemodified;
                reqFilelist.add(info);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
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
        Entity3302 entity = (Entity3302) o;
        // Requests match on handler and page window only; reqFilelist and meiid are not compared.
        return  (getHandler() == entity.getHandler() &&
                this.offset == entity.offset &&
                this.querynums == entity.querynums);
    }

}
