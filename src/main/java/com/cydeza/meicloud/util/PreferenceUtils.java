/*
 * Per-account settings stored through ChatDao as key/value rows, keyed by an owner id and a key
 * name that MbkConstants usually builds from a device serial. Booleans are written as 1 or 0, and
 * readers treat only 1 as true. When nothing has been saved, the default passed to
 * getConfigIntOrDefault decides the state. Overloads without an id use the current uid from
 * SessionManager, and those with one store under the id passed in, so writer and reader must use
 * the same id to see each other's values.
 */
package com.cydeza.meicloud.util;

import android.text.TextUtils;

import com.cydeza.meicloud.bean.MbkConstants;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.ChatDao;

import java.util.Locale;

/**
 * 保存数据库配置的工具类
 */

public class PreferenceUtils {

    public static boolean isAlbumBackupOpened(String deviceSN) {
        long uid = SessionManager.getInstance().getUid();
        // Delegates with the session uid as the owner id.
        return isAlbumBackupOpened(uid, deviceSN);
    }

    public static boolean isAlbumBackupOpened(long deviceId, String deviceSN) {
        // Default 1: album backup counts as on for a device until it is explicitly turned off.
        int intValue = ChatDao.getConfigIntOrDefault(deviceId, MbkConstants.getKeyOpenedAlbumBackup(deviceSN), 1);
        return intValue == 1;
    }

    public static void setAlbumBackupOpened(String deviceSN, boolean isOpened) {
        long uid = SessionManager.getInstance().getUid();
        setAlbumBackupOpened(uid, deviceSN, isOpened);
    }

    public static void setAlbumBackupOpened(long deviceId, String deviceSN, boolean isOpened) {
        // Stored as 1 or 0 so that the reader's comparison with 1 round-trips.
        ChatDao.saveConfigInt(deviceId, MbkConstants.getKeyOpenedAlbumBackup(deviceSN), isOpened ? 1 : 0);
    }

    public static int getHasBeenOpenIntegral(String deviceSN) {
        // Returns the stored int as it is; what its values mean is set by whoever calls
        // setHasBeenOpenIntegral.
        return ChatDao.getConfigInt(SessionManager.getInstance().getUid(),MbkConstants.getKeyHasBeenOpenIntegral(deviceSN));
    }

    public static void setHasBeenOpenIntegral(String deviceSN,int isHasScore) {
        ChatDao.saveConfigInt(SessionManager.getInstance().getUid(),MbkConstants.getKeyHasBeenOpenIntegral(deviceSN),isHasScore);
    }

    public static int getCanScoreSwitch(String deviceSN) {
        return ChatDao.getConfigInt(SessionManager.getInstance().getUid(),MbkConstants.getKeyCanScoreSwitch(deviceSN));
    }

    public static void setCanScoreSwitch(String deviceSN,int canScore) {
        ChatDao.saveConfigInt(SessionManager.getInstance().getUid(),MbkConstants.getKeyCanScoreSwitch(deviceSN),canScore);
    }

    public static boolean isJustWifiBackup(String deviceSN) {
        long uid = SessionManager.getInstance().getUid();
        // deviceSN is not used: the key is always built from the same empty string, so one
        // Wi-Fi-only setting covers every device, and it defaults to on.
        int intValue = ChatDao.getConfigIntOrDefault(uid, MbkConstants.getKeyJustWifiBackup(""), 1);
        return intValue == 1;
    }

    public static void setJustWifiBackup(String deviceSN, boolean justWifiBackup) {
        // Writes the same device-independent key that isJustWifiBackup reads.
        ChatDao.saveConfigInt(SessionManager.getInstance().getUid(), MbkConstants.getKeyJustWifiBackup(""), justWifiBackup ? 1 : 0);
    }

    public static boolean isAlbumBackupPathEnabled(String deviceSN, String path) {
        // Without a device serial no key can be formed, so every path reports disabled.
        if (TextUtils.isEmpty(deviceSN)) {
            return false;
        }
        // Lowercasing with the default locale makes keys case-insensitive, e.g. /DCIM/Camera and
        // /dcim/camera share one setting. The setter lowercases the same way so both hit the same
        // key, and the default of 1 keeps paths enabled until they are turned off.
        path = path.toLowerCase(Locale.getDefault());
        int intValue = ChatDao.getConfigIntOrDefault(SessionManager.getInstance().getUid(), MbkConstants.getKeyAlbumBackupPath(deviceSN, path), 1);
        return intValue == 1;
    }

    public static void setAlbumBackupPathEnabled(String deviceSN, String path, boolean newValue) {
        path = path.toLowerCase(Locale.getDefault());
        ChatDao.saveConfigInt(SessionManager.getInstance().getUid(), MbkConstants.getKeyAlbumBackupPath(deviceSN, path), newValue ? 1 : 0);
    }

    public static String getDefaultEnterSpaceDevice() {
        return getDefaultEnterSpaceDevice(SessionManager.getInstance().getUid());
    }

    public static String getDefaultEnterSpaceDevice(long uid) {
        // A non-positive uid returns null without querying the database.
        if (uid <= 0)
            return null;
        return ChatDao.getConfigValue(uid, "key_default_enter_space_device");
    }

    public static void setDefaultEnterSpaceDevice(String DeviceSn) {
        setDefaultEnterSpaceDevice(SessionManager.getInstance().getUid(), DeviceSn);
    }

    public static void setDefaultEnterSpaceDevice(long uid, String deviceSN) {
        ChatDao.saveConfig(uid, "key_default_enter_space_device", deviceSN);
    }

    /**
     * 是否能够修改用户账号
     */
    public static boolean isCanAlterAccountNumber() {
        // True only when the stored value is exactly 1.
        return ChatDao.getConfigInt(SessionManager.getInstance().getUid(), "key_is_can_alter_account_number") == 1;
    }

    public static void setCanAlterAccountNumber(boolean isCanAlter) {
        ChatDao.saveConfigInt(SessionManager.getInstance().getUid(), "key_is_can_alter_account_number", isCanAlter ? 1 : 0);
    }

    /**
     *
     *  设备选中 保存
     */
    public static boolean isSelectedDevice(long uid) {
        // The uid is used both as the owner id and inside the key name.
        return ChatDao.getConfigInt(uid, MbkConstants.getKeyIsSelectedDevice(uid)) == 1;
    }

    public static void setSelectedDevice(long uid,boolean local) {
        ChatDao.saveConfigInt(uid, MbkConstants.getKeyIsSelectedDevice(uid),local?1:0);
    }

    public static boolean isWXBackupOpened(long deviceId, String deviceSN){
        // An empty serial short-circuits to false before the database is touched.
        if(TextUtils.isEmpty(deviceSN)){
            return false;
        }
        // Unlike the other backup flags, WX backup defaults to off (0) when never saved, while its
        // photo, video, document and other-file sub-options below default to on.
        int intValue = ChatDao.getConfigIntOrDefault(deviceId, MbkConstants.getKeyOpenedWXBackup(deviceSN), 0);
        return intValue == 1;
    }

    public static void setWXBackupOpened(long deviceId, String deviceSN, boolean newValue){
        // An empty serial makes this a no-op, matching the getter, which then reports false.
        if(TextUtils.isEmpty(deviceSN)){
            return;
        }
        // Written with saveConfigBoolean; the getter reads it back through getConfigIntOrDefault
        // and treats 1 as true.
        ChatDao.saveConfigBoolean(deviceId, MbkConstants.getKeyOpenedWXBackup(deviceSN), newValue);
    }

    public static boolean isWXPhotoBackupOpened(long deviceId, String deviceSN){
        if(TextUtils.isEmpty(deviceSN)){
            return false;
        }
        int intValue = ChatDao.getConfigIntOrDefault(deviceId, MbkConstants.getKeyOpenedWXPhotoBackup(deviceSN), 1);
        return intValue == 1;
    }

    public static void setWXPhotoBackupOpened(long deviceId, String deviceSN, boolean newValue){
        if(TextUtils.isEmpty(deviceSN)){
            return;
        }
        ChatDao.saveConfigBoolean(deviceId, MbkConstants.getKeyOpenedWXPhotoBackup(deviceSN), newValue);
    }

    public static boolean isWXVideoBackupOpened(long deviceId, String deviceSN){
        if(TextUtils.isEmpty(deviceSN)){
            return false;
        }
        int intValue = ChatDao.getConfigIntOrDefault(deviceId, MbkConstants.getKeyOpenedWXVideoBackup(deviceSN), 1);
        return intValue == 1;
    }

    public static void setWXVideoBackupOpened(long deviceId, String deviceSN, boolean newValue){
        if(TextUtils.isEmpty(deviceSN)){
            return;
        }
        ChatDao.saveConfigBoolean(deviceId, MbkConstants.getKeyOpenedWXVideoBackup(deviceSN), newValue);
    }

    public static boolean isWXDocBackupOpened(long deviceId, String deviceSN){
        if(TextUtils.isEmpty(deviceSN)){
            return false;
        }
        int intValue = ChatDao.getConfigIntOrDefault(deviceId, MbkConstants.getKeyOpenedWXDocBackup(deviceSN), 1);
        return intValue == 1;
    }

    public static void setWXDocBackupOpened(long deviceId, String deviceSN, boolean newValue){
        if(TextUtils.isEmpty(deviceSN)){
            return;
        }
        ChatDao.saveConfigBoolean(deviceId, MbkConstants.getKeyOpenedWXDocBackup(deviceSN), newValue);
    }

    public static boolean isWXOtherFileBackupOpened(long deviceId, String deviceSN){
        if(TextUtils.isEmpty(deviceSN)){
            return false;
        }
        int intValue = ChatDao.getConfigIntOrDefault(deviceId, MbkConstants.getKeyOpenedWXOtherFileBackup(deviceSN), 1);
        return intValue == 1;
    }

    public static void setWXOtherFileBackupOpened(long deviceId, String deviceSN, boolean newValue){
        if(TextUtils.isEmpty(deviceSN)){
            return;
        }
        ChatDao.saveConfigBoolean(deviceId, MbkConstants.getKeyOpenedWXOtherFileBackup(deviceSN), newValue);
    }


    /**
     * 设置 群教程 弹窗滞否展示
     */
    public static void setGroupGuideCompleted( boolean isShow){
        // Stored under the session uid with a fixed key, so the flag is per account rather than
        // per device.
        ChatDao.saveConfigBoolean(SessionManager.getInstance().getUid(),"key_group_guide_completed", isShow);
    }

}
