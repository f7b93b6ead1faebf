/*
 * Sorts the active connection into the app's numeric network types using ConnectivityManager.
 */
package com.cydeza.meicloud.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    /**
     * 0: no network, 4: Wi-Fi, 1: any other connection (mobile data).
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is treated the same as having no network.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        // Every connected type other than Wi-Fi, Ethernet included, maps to 1.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 4 : 1;
    }

    public static boolean isWifiConnected(Context context) {
        return getNetworkType(context) == 4;
    }
}
