/*
 * Builds a keyword search request for files and parses the reply into FileInfo records. onEncode
 * sends the session key, meiid, query type, keywords, offset and page size as one JSON object.
 * onDecode reads the result code, the message, the keywords echoed back and a filelist array. The
 * request fields are public and most also have setters, so callers can fill them either way before
 * encoding. equals treats two requests with the same handler and the same query parameters as the
 * same search.
 */
package com.cydeza.meicloud.protocol.bmodel;

import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.util.FileUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Entity3611 extends EntityImpl implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Private, unlike the other request fields, so it is reachable only through getMeiid and
     * setMeiid; onEncode reads it through the getter.
     */
    private long meiid;
    public String keywords;
    public int querytype;
    public int querynums;
    public int code;
    public String message;
    public int offset;
    /**
     * Set only by onDecode from the reply's keywords field; the request's own keywords field is
     * left untouched.
     */
    public String backKeywords;
    /**
     * Filled by onDecode. It starts empty and is never cleared, so decoding a second reply on the
     * same instance appends to the first.
     */
    public List<FileInfo> filelist = new ArrayList<>();

    public Entity3611() {
        super(3611, 0);
    }

    @Override
    public String onEncode() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("sessionkey", getNormalSessionKey());
            jsonObject.put("meiid", getMeiid());
            jsonObject.put("querytype", querytype);
            // A null keyword string leaves the keywords key out of the request, because org.json
            // drops keys put with a null value.
            jsonObject.put("keywords", getKeywords());
            jsonObject.put("offset", getOffset());
            jsonObject.put("querynums", getQuerynums());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    @Override
    public void onDecode(String json) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json);
            // optInt and optString give 0 and an empty string when code or message is missing, so
            // these two reads never abort decoding.
            setCode(jsonObject.optInt("code"));
            setMessage(jsonObject.optString("message"));
            // getString throws if the reply has no keywords. The JSONException is caught below, so
            // code and message are already set but filelist stays as it was.
            backKeywords = jsonObject.getString("keywords");
            JSONArray jsonArray = jsonObject.optJSONArray("filelist");
            // A missing or empty filelist leaves the list unchanged.
            if (jsonArray != null && jsonArray.length() > 0) {
                JSONObject object = null;
                for (int i = 0; i < jsonArray.length(); i++) {
                    object = jsonArray.getJSONObject(i);
                    FileInfo fileInfo = new FileInfo();
                    // Fields read with a get method are required: if an entry lacks one, decoding
                    // stops at that entry and keeps the entries added before it. Fields read with
                    // an opt method default to an empty string or 0.
                    fileInfo.fileid = object.getString("fileid");
                    fileInfo.filepath = object.getString("filepath");
                    fileInfo.thumbpath = object.optString("thumbpath");

                    fileInfo.localpath = object.optString("localpath");
                    fileInfo.deviceid = object.optString("deviceid");
                    fileInfo.filename = object.optString("filename");
                    fileInfo.filesize = object.getLong("filesize");
                    fileInfo.mediatype = object.getInt("mediatype");

                    fileInfo.width = object.getInt("width");
                    fileInfo.height = object.getInt("height");
                    fileInfo.longitude = object.getDouble("longitude");
                    fileInfo.latitude = object.getDouble("latitude");
                    fileInfo.year = object.getInt("year");
                    fileInfo.month = object.getInt("month");
                    fileInfo.day = object.getInt("day");

                    fileInfo.orientation = object.getInt("orientation");
                    fileInfo.datetaken = object.getLong("datetaken");
                    fileInfo.duration = object.getLong("duration");
                    fileInfo.md5 = object.optString("md5");
                    fileInfo.dateadded = object.getLong("dateadded");
                    fileInfo.datemodified = object.getLong("datemodified");
                    fileInfo.file_modified = object.optLong("file_modified");
                    // is_file is taken from the reply and defaults to 0 when absent.
                    fileInfo.is_file = object.optInt("is_file");

                    filelist.add(fileInfo);
                }
            }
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

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getQuerynums() {
        return querynums;
    }

    public void setQuerynums(int querynums) {
        this.querynums = querynums;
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
    public long getTimeout() {
        return 10000L;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;

        Entity3611 other = (Entity3611) obj;
        // The handler is compared by reference and keywords through FileUtils.isStringEqual.
        // meiid, backKeywords and filelist take no part in equality.
        return getHandler() == other.getHandler() &&
                this.querytype == other.querytype &&
                this.offset == other.offset &&
                this.querynums == other.querynums &&
                FileUtils.isStringEqual(this.keywords, other.keywords);
    }
}
