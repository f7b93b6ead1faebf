/*
 * Keeps one named SharedPreferences file behind a lazily created, process-wide instance and offers
 * typed get/put helpers that write synchronously with commit. Higher-level helpers build keys from
 * a fixed prefix plus the uid and getMainSn() value that SessionManager holds at call time. A
 * setter and its getter therefore meet only when both run under the same session values. Raw info
 * strings are stored under a key suffix and decoded into an EXIF list when read.
 */
package com.cydeza.meicloud.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.cydeza.meicloud.bean.MapBean;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.protocol.bmodel.MeiPhoto1231Entity;

import java.util.List;

public class AppPreferences {
    /**
     * Changing this name points the helpers at a different, initially empty store.
     */
    private String prefsName = "meicloud_client_preferences_1";

    private SharedPreferences prefs;
    private static AppPreferences instance;

    private AppPreferences(Context context) {
        try {
            // Mode 0 is MODE_PRIVATE. If this throws, the exception is only printed and prefs
            // stays null.
            prefs = context.getSharedPreferences(prefsName, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Uses double-checked locking. Only the first caller's Context is used; contexts passed on
     * later calls are ignored.
     */
    public static AppPreferences getInstance(Context context) {
        if (instance == null) {
            synchronized (AppPreferences.class) {
                if (instance == null)
                    instance = new AppPreferences(context);
            }
        }
        return instance;
    }

    public int getInt(String key, int defvalue) {
        return prefs.getInt(key, defvalue);
    }

    public void putInt(String key, int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        // commit writes to disk synchronously before returning; its boolean result is not passed
        // back to the caller.
        editor.commit();
    }

    public String getString(String key, String defvalue) {
        return prefs.getString(key, defvalue);
    }

    public void putString(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * The boxed default is unboxed for the underlying call, so passing a null default throws
     * NullPointerException.
     */
    public Long getLong(String key, Long defvalue) {
        return prefs.getLong(key, defvalue);
    }

    public void putLong(String key, Long value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public boolean getBoolean(String key, boolean defvalue) {
        return prefs.getBoolean(key, defvalue);
    }

    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }


    /**
     * The key is the prefix plus mainSn. getExifList builds the same key from savePath, so a saved
     * value is found only when the caller passes the same string to both methods.
     */
    public void saveRawInfo(String mainSn, String rawInfo) {
        putString("key_rawinfo_prefix" + mainSn, rawInfo);
    }

    public List<MapBean> getExifList(String savePath) {
        // When nothing is stored, rawinfo is null and is handed to onDecode as it is.
        String rawinfo = getString("key_rawinfo_prefix" + savePath, null);

        MeiPhoto1231Entity entity1231 = new MeiPhoto1231Entity();
        entity1231.onDecode(rawinfo);
        return entity1231.getExiflist();
    }

    public void remove(String key) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key).commit();
    }

    /**
     * Example: with uid 42, mainSn "A1", what 2 and type 3, the key is
     * "key_3628_offset_pre_42_A1_2_3". An absent key reads as 0.
     */
    public int get3628Offset(int what, int type) {

        long currentLoginId = SessionManager.getInstance().getUid();
        String mainSn = SessionManager.getInstance().getMainSn();
        return getInt(String.format("%s_%s_%s_%s_%s", "key_3628_offset_pre", currentLoginId, mainSn, what, type), 0);
    }

    public void set3628Offset(int offset, int what, int type) {
        long currentLoginId = SessionManager.getInstance().getUid();
        String mainSn = SessionManager.getInstance().getMainSn();
        putInt(String.format("%s_%s_%s_%s_%s", "key_3628_offset_pre", currentLoginId, mainSn, what, type), offset);
    }


    /**
     * The key has the form key_<entityname>_offset_pre_<uid>_<mainSn>; with entityname 5 it
     * becomes "key_5_offset_pre_42_A1". setPreOffset fills the first slot with its type argument
     * using the same format.
     */
    public int getPreOffset(int entityname) {
        long currentLoginId = SessionManager.getInstance().getUid();
        String mainSn = SessionManager.getInstance().getMainSn();
        return getInt(String.format("key_%s_offset_pre_%s_%s", entityname, currentLoginId, mainSn), 0);
    }

    public void setPreOffset(int type, int value) {
        long currentLoginId = SessionManager.getInstance().getUid();
        String mainSn = SessionManager.getInstance().getMainSn();
        putInt(String.format("key_%s_offset_pre_%s_%s", type, currentLoginId, mainSn), value);
    }

    /**
     * Stored per uid and getMainSn() pair; reads as 0 until setScoreFlag has run under the same
     * values.
     */
    public int getScoreFlag() {
        long currentLoginId = SessionManager.getInstance().getUid();
        String mainSn = SessionManager.getInstance().getMainSn();
        return getInt(String.format("key_score_flag_pre_%s_%s", currentLoginId, mainSn), 0);

    }

    public void setScoreFlag(int scoreFlag) {
        long currentLoginId = SessionManager.getInstance().getUid();
        String mainSn = SessionManager.getInstance().getMainSn();
        putInt(String.format("key_score_flag_pre_%s_%s", currentLoginId, mainSn), scoreFlag);
    }

    public long getCurrentLoginId() {
        return getLong("key_current_login_meiid", 0l);
    }

    /**
     * Zero and negative ids are dropped, so any previously stored id stays. getCurrentLoginId
     * returns 0 only while no positive id has been saved.
     */
    public void setCurrentLoginId(long UID) {

        if (UID <= 0) {
            return;
        }
        putLong("key_current_login_meiid", UID);
    }


}
