/*
 * Requests the list of mirror relations and turns the reply into BackupRelationBean objects.
 * onEncode sends only meiid and the session key. onDecode reads code and message, then converts
 * each "mirror_list" entry into a bean that holds both disk paths, their names and existence
 * flags, the completed and underway sync sizes, and the sync status. getDatabaseData loads
 * nothing.
 */
package com.cydeza.meicloud.protocol.bmodel;

import com.cydeza.meicloud.bean.BackupRelationBean;
import com.cydeza.meicloud.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Entity3402 extends EntityImpl implements Serializable{
	
	private static final long serialVersionUID = 1L;
	private static final String TAG = "Entity3402";
	public long meiid;
	public int code = -999;
	public String message;
	/**
	 * Null until a reply with a non-empty "mirror_list" array is decoded. An empty array leaves it
	 * as it was.
	 */
	public List<BackupRelationBean> mirror_list;				//同步列表
	
	public Entity3402() {
		super(3402, 0);
	}
	@Override
	public String onEncode() {
		JSONObject jsonObj = new JSONObject();
        try
        {
        	jsonObj.put("meiid", meiid);
        	jsonObj.put("sessionkey", getNormalSessionKey());
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return jsonObj.toString();
	}

	@Override
	public void onDecode(String data) {
		JSONObject jsonObj;
        try
        {
        	jsonObj = new JSONObject(data);
            code = jsonObj.getInt("code");
            message = jsonObj.getString("message");
            // getJSONArray throws when "mirror_list" is absent. Such a reply still sets code and
            // message, leaves mirror_list unchanged and logs the exception.
            JSONArray array = jsonObj.getJSONArray("mirror_list");
            if(array!=null&&array.length()>0){
            	JSONObject json = null;
            	// The new list replaces the old one before any entry is read. An entry missing a
            	// required key (any getString, getInt or getLong field) stops parsing, and only
            	// the earlier entries are kept. The disk names are optional and default to "".
            	mirror_list = new ArrayList<BackupRelationBean>();
            	for(int i=0;i<array.length();i++){
            		json = array.getJSONObject(i);
            		BackupRelationBean bean = new BackupRelationBean();
            		bean.mirror_id = json.getString("mirror_id");
            		bean.mirror_name = json.getString("mirror_name");
            		bean.first_disk_path = json.getString("first_disk_path");
            		bean.first_disk_name = json.optString("first_disk_name");
            		bean.first_disk_exists = json.getInt("first_disk_exists");
            		bean.second_disk_path = json.getString("second_disk_path");
            		bean.second_disk_name = json.optString("second_disk_name");
            		bean.second_disk_exists = json.getInt("second_disk_exists");
            		bean.sync_completed_size = json.getLong("sync_completed_size");
            		bean.sync_underway_size = json.getLong("sync_underway_size");
            		bean.sync_status = json.getInt("sync_status");
            		mirror_list.add(bean);
            	}
            }
        } catch (Exception e)
        {
            Logger.error(TAG, "解析数据发生了异常", e);
        }

	}

	@Override
	public void getDatabaseData() {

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
	public boolean equals(Object o) {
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
        Entity3402 entity = (Entity3402) o;
        // Only the handler is compared, so any two list requests with the same handler are equal
        // regardless of meiid.
        return (getHandler() == entity.getHandler());
	}
	

}
