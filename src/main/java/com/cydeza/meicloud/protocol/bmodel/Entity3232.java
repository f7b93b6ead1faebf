/*
 * Sends a path with the client type and device model for command 3232 and reads back whether the
 * server treats it as an auto-upload path. The constructor fixes clienttype and fills system_model
 * from FileUtils.getDeviceModel, so callers only set meiid and file_path before onEncode. onDecode
 * stores the code, message, auto-upload flag and the server's folder and display paths.
 */
package com.cydeza.meicloud.protocol.bmodel;

import com.cydeza.meicloud.util.FileUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Entity3232 extends EntityImpl implements Serializable {
    private static final long serialVersionUID = 1L;
    public long meiid;

    /**
     * 要设置的路径
     */
    public String file_path;
    /**
     * 客户端类型
     */
    public int clienttype;
    /**
     * 客户端系统机型
     */
    public String system_model;

    //服务器返回的参数
    /**
     * 1:自动上传，0：非自动上传
     */
    public int is_auto_uploadpath;
    /**
     * 文件夹或文件路径名
     */
    public String folder_path;
    /**
     * 显示文件夹路径名
     */
    public String display_path;
    public int code;

    public String message;


    public Entity3232() {
        super(3232, 0);
        // Every instance reports client type 3 unless a caller overwrites the public field before
        // encoding.
        clienttype = 3;

        // Read once at construction, so the same model string goes into every request made with
        // this object.
        system_model = FileUtils.getDeviceModel();
    }

    @Override
    public String onEncode() {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("sessionkey", getNormalSessionKey());
            jsonObject.put("meiid", getMeiid());
            jsonObject.put("file_path", file_path);
            jsonObject.put("clienttype", clienttype);
            jsonObject.put("system_model", system_model);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    @Override
    public void onDecode(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            // All reads are optional: a missing code or flag becomes 0 and a missing string "", so
            // a reply that omits is_auto_uploadpath looks like a non-auto-upload path.
            setCode(jsonObject.optInt("code"));
            setMessage(jsonObject.optString("message"));
            is_auto_uploadpath = jsonObject.optInt("is_auto_uploadpath");
            folder_path = jsonObject.optString("folder_path");
            display_path = jsonObject.optString("display_path");

        } catch (JSONException e) {
            // Malformed JSON is printed and the fields keep their earlier values.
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
        Entity3232 other = (Entity3232) obj;
        // Equality uses handler, clienttype and file_path, ignoring meiid and system_model.
        return (getHandler() == other.getHandler() && this.clienttype == other.clienttype && FileUtils.isStringEqual(
                this.file_path, other.file_path));

    }
}
