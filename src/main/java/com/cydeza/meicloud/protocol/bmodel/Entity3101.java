/*
 * Builds the command 3101 request, which sends only meiid and the session key, and parses the
 * reply that describes the main device. The reply covers its serial, name, time, model, version,
 * LAN address and HDMI state, plus a list of disks, each with its partitions. equals matches any
 * two instances that share a handler.
 */
package com.cydeza.meicloud.protocol.bmodel;

import com.cydeza.meicloud.bean.DiskBean;
import com.cydeza.meicloud.bean.PartitionBean;
import com.cydeza.meicloud.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 操作名称：获取主设备基本信息
 */
public class Entity3101 extends EntityImpl implements Serializable {
    private static final String TAG = "Entity3101";
    private static final long serialVersionUID = 1L;

    /**
     * Stays -999 when the reply cannot be parsed or has no code.
     */
    public int code = -999;
    public String message;
    public long meiid;
    public String mainsn;
    public String device_name;
    public long device_time;
    public String model;
    public String version_name;
    public int version_code;
    public String lan_ip;
    public int hdmi_state;

    /**
     * Stays null unless the reply has a non-empty disklist; a disk whose partitionlist is absent
     * or empty gets no partitionList assigned here.
     */
    public List<DiskBean> disklist;

    public String mBackJson;

    public Entity3101() {
        super(3101, 0);
    }

    @Override
    public String onEncode() {
        JSONObject json = new JSONObject();
        try {
            json.put("meiid", meiid);
            json.put("sessionkey", getNormalSessionKey());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public void onDecode(String text) {
        // Stored before parsing, so the full reply stays available even when a required field is
        // missing and parsing stops.
        mBackJson = text;
        try {
            JSONObject json = new JSONObject(text);
            code = json.getInt("code");
            message = json.getString("message");
            // mainsn, device_name and device_time are required; the device fields after them use
            // opt* and fall back to an empty string or 0.
            mainsn = json.getString("mainsn");
            device_name = json.getString("device_name");
            device_time = json.getLong("device_time");
            model = json.optString("model");
            version_name = json.optString("version_name");
            version_code = json.optInt("version_code");
            lan_ip = json.optString("lan_ip");
            hdmi_state = json.optInt("hdmi_state");
            JSONArray jdisklist = json.optJSONArray("disklist");
            if (jdisklist != null && jdisklist.length() > 0) {
                disklist = new ArrayList<DiskBean>();
                for (int i = 0; i < jdisklist.length(); i++) {
                    JSONObject job = jdisklist.getJSONObject(i);
                    DiskBean info = new DiskBean();
                    info.name = job.getString("disk_name");
                    info.isMirrorDisk = job.optInt("is_mirror_disk");
                    info.totalSpace = job.getLong("total_space");
                    info.path = job.optString("disk_path");
                    // free_space is stored as usableSpace, both for the disk and for each of its
                    // partitions.
                    info.usableSpace = job.getLong("free_space");

                    JSONArray jpartitionlist = job.optJSONArray("partitionlist");
                    if (jpartitionlist != null && jpartitionlist.length() > 0) {
                        info.partitionList = new ArrayList<>();
                        for (int j = 0; j < jpartitionlist.length(); j++) {
                            JSONObject json3 = jpartitionlist.getJSONObject(j);
                            PartitionBean part = new PartitionBean();
                            part.totalSpace = json3.getLong("total_space");
                            part.usableSpace = json3.getLong("free_space");
                            info.partitionList.add(part);
                        }
                        // Only two or more partitions mark the disk as multi-partition: with 2
                        // entries size() is 2 and the flag is set, while with 1 entry it is left
                        // untouched.
                        if (info.partitionList.size() > 1) {
                            info.isMultiPartition = true;
                        }
                    }

                    disklist.add(info);
                }
            }
        } catch (Exception e) {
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
        return this.message;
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
        Entity3101 other = (Entity3101) obj;
        // Only the handler decides equality, so any two device-info requests from the same handler
        // count as the same.
        return this.getHandler() == other.getHandler();
    }

}
