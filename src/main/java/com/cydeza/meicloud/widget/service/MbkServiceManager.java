/*
 * Classifies the active network into the static netType code and hands it to SessionManager, and
 * computes the Wi-Fi broadcast address into AppConfig.address. An instance listens for
 * connectivity changes while it lives: each change refreshes network state through FileUtils
 * before announcing "com.network.prompt", so receivers of that broadcast see the refreshed state.
 * Every instance must be paired with onDestroy, which unregisters the receiver the constructor
 * registers.
 */
package com.cydeza.meicloud.widget.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.cydeza.meicloud.app.MeiApp;
import com.cydeza.meicloud.common.clientconnect.UdpSocket;
import com.cydeza.meicloud.constant.AppConfig;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.util.FileUtils;

/**
 * Tracks the network type (0 none, 1 2G, 2 3G, 3 other mobile, 4 Wi-Fi), the Wi-Fi broadcast
 * address that LAN discovery sends to, and while an instance lives, turns connectivity changes
 * into the "com.network.prompt" broadcast.
 */
public class MbkServiceManager {
    /**
     * Static and shared by all callers: the last code checkNetType computed, 0 until it first
     * runs.
     */
    public static int netType = 0;

    private Context mContext;
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on every connectivity broadcast, including the sticky one delivered right after
            // registration.
            FileUtils.refreshNetwork();
            context.sendBroadcast(new Intent("com.network.prompt"));
        }
    };

    public MbkServiceManager(Context context) {
        mContext = context;
        // Registered on the given context, kept in mContext so onDestroy unregisters from the same
        // one.
        context.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void onDestroy() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so call
        // this once per instance.
        mContext.unregisterReceiver(mReceiver);
    }

    public static void checkNetType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network and one not yet connected both count as 0.
        if (info == null || !info.isConnected()) {
            netType = 0;
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            netType = 4;
        } else {
            // Mobile subtypes map to a generation; anything unlisted, LTE for one, becomes 3.
            switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    netType = 1;
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    netType = 2;
                    break;
                default:
                    netType = 3;
            }
        }
        SessionManager.getInstance().setNetMode(netType);
    }

    /** Sets AppConfig.address to the broadcast address of the current Wi-Fi network. */
    public static String getBroadIP() {
        WifiManager wm = (WifiManager) MeiApp.appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wm.getDhcpInfo();
        // Network bits of the ip OR-ed with all host bits set. DhcpInfo keeps the first octet in
        // the lowest byte, hence low-byte-first formatting: a mask whose three low bytes are 0xff
        // keeps the ip's first three octets and makes the last 255, and an all-ones mask leaves
        // the ip unchanged.
        int b = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        // The top byte uses >>> so sign extension cannot make it negative; the other bytes are
        // masked after >>.
        AppConfig.address = (b & 0xff) + "." + (b >> 8 & 0xff) + "." + (b >> 16 & 0xff) + "." + (b >>> 24);
        return AppConfig.address;
    }

    /** Refreshes the network state and starts LAN discovery, or scans again at once if it runs. */
    public static void resSetUDP() {
        FileUtils.refreshNetwork();
        UdpSocket.getInstance().connectSocket();
    }
}
