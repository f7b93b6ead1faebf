/*
 * Requests a file download for command 3209 and reads the fixed binary header of the reply.
 * onEncode sends the session key, meiid, image id, byte offset, file path, thumbnail level and the
 * is_download flag, and logs the request. The text onDecode does nothing; reply fields are filled
 * only by onDecodeBackByte, which reads code, backImageid, filesize, backOffset and filetype from
 * the start of a byte buffer.
 */
package com.cydeza.meicloud.protocol.bmodel;

import com.cydeza.communication.util.ByteUtil;
import com.cydeza.meicloud.bean.LoadNetPhotoBean;
import com.cydeza.meicloud.util.Logger;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Entity3209 extends EntityImpl implements Serializable {
    private static final String TAG = "Entity3209";
    private static final long serialVersionUID = 1L;

    public long meiid;

    public String imageid;

    public long offset;

    public int thumb_level;

    /**
     * Starts at 1 and goes into every request unless a caller changes it.
     */
    public int is_download = 1;

    public String filepath;

    public int mediatype;

    public LoadNetPhotoBean mLoadNetPhotoBean;
    /**
     * 下载的文件名称
     */
    public String filename;

    public long bank_width;

    public int downloadStatus;

    public byte[] fileBuf;

    // ----------返回数据----------
    public int code = -99999;

    public String backImageid;
    public long filesize;
    public long backOffset;
    public int filetype;


    public Entity3209() {
        super(3209, 0);

        setPriority(2);
    }

    @Override
    public String onEncode() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("sessionkey", getNormalSessionKey());
            jsonObject.put("meiid", getMeiid());
            jsonObject.put("imageid", imageid);
            jsonObject.put("offset", offset);
            jsonObject.put("filepath", filepath);
            jsonObject.put("thumb_level", thumb_level);
            jsonObject.put("is_download", is_download);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        String send = jsonObject.toString();
        Logger.debug(TAG, "3209请求参数：" + send);
        return send;

    }

    /**
     * Left empty: the reply of this command is handled by onDecodeBackByte, not as JSON text.
     */
    @Override
    public void onDecode(String json) {

    }

    // 头部: code(4) + imageid(32) + filesize(8) + offset(8) + filetype(4)
    public boolean onDecodeBackByte(byte[] json) {
        // The buffer must hold at least 4+32+8+8+4 = 56 bytes; a null or shorter buffer returns
        // false and leaves every reply field unchanged.
        if (json != null && json.length >= (4 + 32 + 8 + 8 + 4)) {

            int tmpIndex = 0;
            code = ByteUtil.byteArrayToInt(json, tmpIndex);
            tmpIndex += 4;
            // The 32 id bytes are turned into text with the platform default charset.
            backImageid = new String(json, tmpIndex, 32);
            tmpIndex += 32;
            filesize = ByteUtil.bytestoLong(json, tmpIndex);
            tmpIndex += 8;
            backOffset = ByteUtil.bytestoLong(json, tmpIndex);
            tmpIndex += 8;
            // Only the first 56 bytes are read here; anything after the header is left to the
            // caller.
            filetype = ByteUtil.byteArrayToInt(json, tmpIndex);
            return true;
        }
        return false;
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

    /**
     * Prints only the decoded reply fields, not the request parameters.
     */
    @Override
    public String toString() {
        return "Entity3209 [code=" + code + ", backImageid=" + backImageid + ", filesize=" + filesize
                + ", backOffset=" + backOffset
                + ", filetype=" + filetype + "]";
    }

    /**
     * Replaces the inherited timeout with a fixed 20000 for every request of this type.
     */
    @Override
    public long getTimeout() {
        return 20000;
    }


}
