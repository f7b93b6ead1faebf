/*
 * Stores download offsets in a preferences file of their own, keyed by download URL plus an MD5 of
 * the local save path, so they can be read back later. Like AppPreferences, it is a lazily created
 * singleton whose first Context wins, and it writes synchronously with commit.
 */
package com.cydeza.meicloud.util;

import android.content.Context;
import android.content.SharedPreferences;

public class DownloadOffsetPrefs {

    /**
     * A separate file keeps these offsets out of the main client preferences.
     */
    private String prefsName = "meicloud_client_preferences_download_offset";

    private SharedPreferences prefs;
    private static DownloadOffsetPrefs instance;

    private DownloadOffsetPrefs(Context context) {
        try {
            prefs = context.getSharedPreferences(prefsName, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static DownloadOffsetPrefs getInstance(Context context) {
        if (instance == null) {
            synchronized (DownloadOffsetPrefs.class) {
                if (instance == null)
                    instance = new DownloadOffsetPrefs(context);
            }
        }
        return instance;
    }

    public Long getLong(String key, Long defvalue) {
        return prefs.getLong(key, defvalue);
    }

    public void putLong(String key, Long value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public long getOffset(String downUrl, String savePath) {

        // Key example: prefix + URL + "_savelocalpath_" + md5(savePath). One URL saved to two
        // paths therefore keeps two separate offsets. The getter returns 0 when nothing has been
        // stored.
        return getLong("key_download_offset_prefix" + downUrl + "_savelocalpath_" + Md5Utils.md5(savePath), 0l);
    }

    public void setOffset(String downUrl, String savePath, long offset) {

        // Uses the same key format as getOffset, so the URL and path must match exactly for the
        // value to be found again.
        putLong("key_download_offset_prefix" + downUrl + "_savelocalpath_" + Md5Utils.md5(savePath), offset);
    }

}
