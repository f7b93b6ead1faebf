/*
 * Fetches details of one file or folder path for command 3231. onEncode sends meiid, the session
 * key and file_path. onDecode copies the reply's path, item counts, size, timestamps, camera data,
 * dimensions and location into the public fields. The requested path and the returned path live in
 * separate fields, so a reply never overwrites file_path, which equals relies on.
 */
package com.cydeza.meicloud.protocol.bmodel;

import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取文件或文件夹信息
 */
public class Entity3231 extends EntityImpl implements Serializable {

    private static final String TAG = "Entity3231";
    private static final long serialVersionUID = 1L;

    public long meiid;

    public String file_path;// 文件或者文件夹路径

    public String back_file_path;// 返回的文件夹或文件路径名

    public String display_path;// 显示文件夹路径名

    public int file_number;// 文件夹中文件个数

    public int folder_number;// 文件夹中文件夹个数

    public long space_size;// 当前文件夹占用空间

    public long upload_time;// 上传时间

    public long datetaken;// 拍照、拍视频时间

    public String model;// 照相机型号

    public String focal_length;// 焦距

    public String aperture;// 光圈

    public int width;// 图片宽度

    public int height;// 图片高度

    public long file_modified;// 文件最后修改日期

    public long duration;// 播放时长

    public double longitude;// 文件经度

    public double latitude;// 文件纬度

    /**
     * -999 remains when the reply could not be parsed as far as its code.
     */
    public int code = -999;

    public String message;

    public Entity3231() {
        super(3231, 0);
    }

    @Override
    public String onEncode() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("meiid", meiid);
            jsonObject.put("sessionkey", getNormalSessionKey());
            jsonObject.put("file_path", file_path);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        String send = jsonObject.toString();
        Logger.debug(TAG, "请求参数为:" + send);
        return send;
    }

    @Override
    public void onDecode(String json) {
        Logger.debug(TAG, "返回参数为:" + json);
        try {
            JSONObject jsonObject = new JSONObject(json);

            // code, message and file_path are required: if any is missing, the exception is logged
            // and every later field keeps its previous value.
            code = jsonObject.getInt("code");
            message = jsonObject.getString("message");

            back_file_path = jsonObject.getString("file_path");
            // From here on every key is optional: absent ints and longs become 0, absent strings
            // "", and absent longitude or latitude Double.NaN, so NaN marks a missing or
            // non-numeric coordinate.
            display_path = jsonObject.optString("display_path");
            file_number = jsonObject.optInt("file_number");
            folder_number = jsonObject.optInt("folder_number");
            space_size = jsonObject.optLong("space_size");
            upload_time = jsonObject.optLong("upload_time");
            datetaken = jsonObject.optLong("datetaken");
            model = jsonObject.optString("model");
            focal_length = jsonObject.optString("focal_length");
            aperture = jsonObject.optString("aperture");
            width = jsonObject.optInt("width");
            height = jsonObject.optInt("height");
            file_modified = jsonObject.optLong("file_modified");
            duration = jsonObject.optLong("duration");
            longitude = jsonObject.optDouble("longitude");
            latitude = jsonObject.optDouble("latitude");


        } catch (Exception e) {
            // Failures are only logged; callers learn of them through code staying at -999 or
            // through stale fields.
            Logger.error(TAG, "解析数据发生了异常", e);
        }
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
        Entity3231 other = (Entity3231) obj;
        // Only the handler and the requested path decide equality; reply fields are ignored.
        return (getHandler() == other.getHandler() && FileUtils.isStringEqual(this.file_path,
                other.file_path));
    }

    /**
     * Left empty because the request needs no local database rows.
     */
    @Override
    public void getDatabaseData() {
    }
}
