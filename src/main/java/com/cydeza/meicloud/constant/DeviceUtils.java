/*
 * Produces a device identifier and reads the current Wi-Fi SSID through the application context.
 * getDeviceId tries three sources in order: the telephony device ID, then the secure ANDROID_ID
 * setting, then a UUID built from Build fields. It caches the first non-empty result in the public
 * static deviceId field. Exceptions from each source are swallowed, so a failure falls through to
 * the next source.
 */
package com.cydeza.meicloud.constant;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.app.MeiApp;

import java.lang.reflect.Field;
import java.util.UUID;

import org.apache.http.util.TextUtils;

public final class DeviceUtils {

    /**
     * Captured once at class initialization, so it stays null if MeiApp.appContext was not yet set
     * when this class was first used.
     */
    private static final Context appContext = MeiApp.appContext;
    private static final String logTag = "g";
    public static String deviceId;

    /**
     * Get device ID。<br>
     * Uses the IMEI first, then the ANDROID ID, then a generated ID.
     *
     * @return Device ID
     */
    @SuppressLint("MissingPermission")
    public static String getDeviceId() {
        if (!TextUtils.isEmpty(deviceId)) return deviceId;
        try {
            TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
            String strImei = tm.getDeviceId();
            deviceId = strImei;
        } catch (Exception e) {
        }

        if (TextUtils.isEmpty(deviceId)) {
            try {
                String strAndroidId = Settings.Secure.getString(MeiApp.appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
                deviceId = strAndroidId;
            } catch (Exception e) {
            }

            if (TextUtils.isEmpty(deviceId)) {
                try {
                    String androidDeviceId = buildFallbackDeviceId();
                    deviceId = androidDeviceId;
                } catch (Exception e) {
                }
                // This may still return null or empty if every source failed, and in that case the
                // next call tries all three sources again.
                return deviceId;
            }
            return deviceId;
        }

        return deviceId;
    }

    /**
     * Builds a UUID from two 64-bit halves. The high half is the hash of a digit string, "35"
     * followed by each of thirteen Build field lengths mod 10; for example, a BRAND of "google"
     * (length 6) adds the digit 6. The low half is the hash of the build serial. Both are int
     * hashes widened to long, so the same inputs always give the same ID.
     */
    public  static String buildFallbackDeviceId() {
        String androidDeviceId;
        StringBuilder sb = new StringBuilder();
        sb.append("35");
        sb.append(Build.BOARD.length() % 10);
        sb.append(Build.BRAND.length() % 10);
        sb.append(Build.CPU_ABI.length() % 10);
        sb.append(Build.DEVICE.length() % 10);
        sb.append(Build.DISPLAY.length() % 10);
        sb.append(Build.HOST.length() % 10);
        sb.append(Build.ID.length() % 10);
        sb.append(Build.MANUFACTURER.length() % 10);
        sb.append(Build.MODEL.length() % 10);
        sb.append(Build.PRODUCT.length() % 10);
        sb.append(Build.TAGS.length() % 10);
        sb.append(Build.TYPE.length() % 10);
        sb.append(Build.USER.length() % 10);

        long programmedPart = sb.toString().hashCode();

        long hardwarePart;

        try {
            // SERIAL is read by reflection, and any failure, including a null value, uses the hash
            // of a fixed string so the UUID can still be built.
            Field fieldSerial = Build.class.getField("SERIAL");
            Object objSerial = fieldSerial.get(null);
            String serial = objSerial.toString();
            hardwarePart = serial.hashCode();
        } catch (Exception e) {
            // the serial could not be read, use a fixed value instead
            hardwarePart = "serial".hashCode();
        }

        UUID u = new UUID(programmedPart, hardwarePart);
        androidDeviceId = u.toString();

        return androidDeviceId;
    }

    public static String getWifiSsid() {
        final WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Returns the SSID as WifiInfo reports it, and falls back to the notfound string resource
        // only when that SSID is null.
        if (wifiInfo.getSSID() != null) {
            return wifiInfo.getSSID();
        } else {
            return MeiApp.appContext.getResources().getString(R.string.notfound);
        }
    }
}
