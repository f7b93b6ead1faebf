/*
 * Two constructors split the roles: one builds the request from a user id and port, the other
 * parses a reply. Equality and hash by serial let collections hold one entry per device, and
 * cloneEntity copies a newer reply into the entry already held. Address, port and the Wi-Fi flag
 * are set afterwards through setters.
 */
package com.cydeza.meicloud.common.clientconnect;

import com.cydeza.meicloud.constant.DeviceUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LAN discovery message. The request is the JSON {"meiid", "port"} that UdpSocket broadcasts; a
 * device answers with the JSON {"yunbangsn", "yunbangname"}, and UdpSocket adds the sender's
 * address. A reply records when it arrived and on which Wi-Fi.
 */
public class UdpEntity {
    public long uid;
    public int port;
    public long time;
    public String mClientWifiName;
    private String yunbangsn;
    private String yunbangname;
    private String yunbangIp;
    private int yunbangPort;
    private boolean wifi;

    public UdpEntity(long uid) {
        this.uid = uid;
    }

    public UdpEntity(String reply) throws JSONException {
        JSONObject json = new JSONObject(reply);
        // optString gives an empty string for a missing key, so a reply without yunbangsn still
        // builds, with an empty serial.
        yunbangsn = json.optString("yunbangsn");
        yunbangname = json.optString("yunbangname");
        time = System.currentTimeMillis();
        mClientWifiName = DeviceUtils.getWifiSsid();
    }

    public String onEncode() {
        JSONObject json = new JSONObject();
        try {
            json.put("meiid", uid);
            json.put("port", port);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /** Refreshes this entry from a newer reply of the same device. */
    public void cloneEntity(UdpEntity other) {
        // Copies everything except yunbangsn, the field equals compares, so the entry keeps its
        // identity.
        yunbangname = other.yunbangname;
        yunbangIp = other.yunbangIp;
        yunbangPort = other.yunbangPort;
        wifi = other.wifi;
        time = other.time;
        mClientWifiName = other.mClientWifiName;
    }

    public String getYunbangsn() {
        return yunbangsn;
    }

    public String getYunbangname() {
        return yunbangname;
    }

    public String getYunbangIp() {
        return yunbangIp;
    }

    public void setYunbangIp(String yunbangIp) {
        this.yunbangIp = yunbangIp;
    }

    public void setYunbangPort(int yunbangPort) {
        this.yunbangPort = yunbangPort;
    }

    public void setWifi(boolean wifi) {
        this.wifi = wifi;
    }

    @Override
    public boolean equals(Object o) {
        // Compares only the serial. An entry with a null serial, such as one built for a request,
        // equals nothing, itself included.
        return o instanceof UdpEntity && yunbangsn != null && yunbangsn.equals(((UdpEntity) o).yunbangsn);
    }

    @Override
    public int hashCode() {
        return yunbangsn == null ? 0 : yunbangsn.hashCode();
    }
}
