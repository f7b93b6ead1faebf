/*
 * Carries one chunk of a file upload: imageid, the total filesize, this chunk's offset and its
 * bytes in imagedata. onEncode puts these into JSON, while getByte builds a binary header from
 * filesize, the id's bytes and offset, using longtoByte for the two numbers. onDecode reads the
 * server reply, replaces imageid with the reply's req_fileid, and fills a FileInfo or LatelyBean
 * under the same rules as Entity3160.onDecode.
 */
package com.cydeza.meicloud.protocol.bmodel;

import android.text.TextUtils;

import com.cydeza.communication.util.ByteUtil;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.bean.LatelyBean;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 3161 备份文件到图像库
 */
public class Entity3161 extends EntityImpl implements Serializable {
	private static final long serialVersionUID = 9114170294951864381L;
	private static final String TAG = "Entity3161";
	public String imageid; // 相片id(必选)
	public long filesize; // 相片文件大小(字节)
	public long offset;
	public byte[] imagedata;
	public String localPath;//本地路径

	public int code;
	public String message;

	public FileInfo fileInfo;
	public LatelyBean latelyBean;
	public String filepath; //  相片路径
	public String display_path; //显示路径，注意和filepath的区别，显示用此路径
	public String storage_id; //共享盘的id
	public int file_count; //文件夹下的文件个数

	public Entity3161() {
		super(3161, 0);
	}

	@Override
	public String onEncode() {
		// Unlike Entity3160, this sends no sessionkey; a null imageid or imagedata is dropped from
		// the JSON by JSONObject.put.
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("filesize", getFilesize());
			jsonObj.put("imageid", getImageid());
			jsonObj.put("offset", getOffset());
			jsonObj.put("imagedata", getImagedata());

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj.toString();
	}

	public byte[] getByte() {
		// The header is 8 bytes of filesize, then the id's bytes in the platform default charset,
		// then 8 bytes of offset, so an id of "ab" gives 18 bytes.
		byte[] filesizeBytes = longtoByte(getFilesize());// 8个字节
		byte[] imageidbyte = getImageid().getBytes();
		byte[] offsetBytes = longtoByte(getOffset());// 8个字节
		byte[] imageByte = ByteUtil.byteMerger(filesizeBytes, imageidbyte, offsetBytes);
		return imageByte;
	}
	/**
	 * long类型转化成byte数组，8个字节
	 */
	public static byte[] longtoByte(long l) {
		// Writes the value big-endian: each shift brings the next byte down and the cast keeps its
		// low 8 bits. Example: 258 gives 0,0,0,0,0,0,1,2, and -1 gives eight 0xFF bytes because >>
		// keeps the sign.
		byte b[] = new byte[8];
		b[0] = (byte) (l >> 56);
		b[1] = (byte) (l >> 48);
		b[2] = (byte) (l >> 40);
		b[3] = (byte) (l >> 32);
		b[4] = (byte) (l >> 24);
		b[5] = (byte) (l >> 16);
		b[6] = (byte) (l >> 8);
		b[7] = (byte) l;

		return b;
	}

	@Override
	public void onDecode(String jsonStr) {
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			// code must be present, but message is optional here, unlike in Entity3160.
			code = jsonObject.getInt("code");
			message = jsonObject.optString("message");
			// Overwrites the request's imageid with the reply's id, or with "" when the reply
			// lacks it.
			imageid = jsonObject.optString("req_fileid");
			filepath = jsonObject.optString("filepath");//文件路径
			display_path = jsonObject.optString("display_path");//显示路径
			storage_id = jsonObject.optString("storage_id");
			file_count = jsonObject.optInt("file_count");//文件夹下的文件个数
			// As in Entity3160, fileInfo is built only for a non-empty filepath and is assigned
			// before its required keys are read.
			if (!TextUtils.isEmpty(filepath)) {
				fileInfo = new FileInfo();
				fileInfo.fileid = jsonObject.optString("fileid");
				fileInfo.is_file = jsonObject.getInt("is_file");
				fileInfo.filepath = filepath;
				fileInfo.thumbpath = jsonObject.optString("thumbpath");
				fileInfo.localpath = jsonObject.optString("localpath");
				fileInfo.deviceid = jsonObject.optString("deviceid");
				fileInfo.filename = jsonObject.optString("filename");
				fileInfo.filesize = jsonObject.getLong("filesize");
				fileInfo.mediatype = jsonObject.getInt("mediatype");
				fileInfo.width = jsonObject.getInt("width");
				fileInfo.height = jsonObject.getInt("height");
				fileInfo.longitude = jsonObject.getDouble("longitude");
				fileInfo.latitude = jsonObject.getDouble("latitude");
				fileInfo.year = jsonObject.getInt("year");
				fileInfo.month = jsonObject.getInt("month");
				fileInfo.day = jsonObject.getInt("day");
				fileInfo.orientation = jsonObject.getInt("orientation");
				fileInfo.datetaken = jsonObject.getLong("datetaken");
				fileInfo.duration = jsonObject.getLong("duration");
				fileInfo.md5 = jsonObject.optString("md5");
				fileInfo.dateadded = jsonObject.getLong("dateadded");
				fileInfo.datemodified = jsonObject.getLong("datemodified");
				fileInfo.file_modified = jsonObject.optLong("file_modified");
			}
			// A missing or non-positive lately_id skips the LatelyBean.
			long lately_id = jsonObject.optLong("lately_id");
			if(lately_id>0){
				latelyBean = new LatelyBean();
				latelyBean.lately_id = lately_id;
				latelyBean.action_kind = jsonObject.getInt("action_kind");
				latelyBean.device_type = jsonObject.getInt("device_type");
				latelyBean.lately_dateadded = jsonObject.optLong("lately_dateadded");
				latelyBean.lately_datemodified = jsonObject.optLong("lately_datemodified");
				latelyBean.fileid = jsonObject.getString("fileid");
				latelyBean.filepath = jsonObject.getString("filepath");
				latelyBean.thumbpath = jsonObject.optString("thumbpath");
				latelyBean.localpath = jsonObject.optString("localpath");
				latelyBean.deviceid = jsonObject.optString("deviceid");
				latelyBean.filename = jsonObject.optString("filename");
				latelyBean.filesize = jsonObject.getLong("filesize");
				latelyBean.mediatype = jsonObject.getInt("mediatype");
				latelyBean.width = jsonObject.getInt("width");
				latelyBean.height = jsonObject.getInt("height");
				latelyBean.longitude = jsonObject.getDouble("longitude");
				latelyBean.latitude = jsonObject.getDouble("latitude");
				latelyBean.year = jsonObject.getInt("year");
				latelyBean.month = jsonObject.getInt("month");
				latelyBean.day = jsonObject.getInt("day");
				latelyBean.orientation = jsonObject.getInt("orientation");
				latelyBean.datetaken = jsonObject.getLong("datetaken");
				latelyBean.duration = jsonObject.getLong("duration");
				latelyBean.md5 = jsonObject.optString("md5");
				latelyBean.dateadded = jsonObject.getLong("dateadded");
				latelyBean.datemodified = jsonObject.getLong("datemodified");
				latelyBean.file_modified = jsonObject.optLong("file_modified");
				latelyBean.is_file = jsonObject.getInt("is_file");
			}
		} catch (JSONException e) {
			// Parse errors are only logged, and fields read so far stay set.
			e.printStackTrace();
		}
	}

	public String getImageid() {
		return imageid;
	}

	public void setImageid(String imageid) {
		this.imageid = imageid;
	}

	public long getFilesize() {
		return filesize;
	}

	public void setFilesize(long filesize) {
		this.filesize = filesize;
	}

	public long getOffset() {
		return offset;
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}

	public byte[] getImagedata() {
		return imagedata;
	}

	public void setImagedata(byte[] imagedata) {
		this.imagedata = imagedata;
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
	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}
}
