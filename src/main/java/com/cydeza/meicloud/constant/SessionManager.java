/*
 * Keeps process-wide session state in one lazily created instance. This covers the user id, user
 * detail and session key, the current yunbang entity, status records per sn, UDP entities, the
 * share list, a wait dialog and a soft-reference cache. Several getters fall back to preferences
 * or the database when memory is empty, so the uid and current device can be restored after the
 * process restarts. Many per-device lookups default to getMainSn, which reads the yunbang field
 * directly. It is therefore null until setYunbang or a restoring getYunbang call has supplied an
 * entity.
 */
package com.cydeza.meicloud.constant;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.Window;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.home.HomeActivity;
import com.cydeza.meicloud.app.MeiApp;
import com.cydeza.meicloud.bean.DeviceStatusBean;
import com.cydeza.meicloud.bean.SpeedBean;
import com.cydeza.meicloud.bean.UserDetailBean;
import com.cydeza.meicloud.common.clientconnect.UdpEntity;
import com.cydeza.meicloud.common.clientconnect.msgmgr.DownloadManager;
import com.cydeza.meicloud.common.clientconnect.msgmgr.UploadManager;
import com.cydeza.meicloud.db.BindYunbangManager;
import com.cydeza.meicloud.db.UserDetailDao;
import com.cydeza.meicloud.entity.SelectableItem;
import com.cydeza.meicloud.log.image.MediaUtils;
import com.cydeza.meicloud.protocol.model.IntegralProtocol107;
import com.cydeza.meicloud.protocol.model.YunbangEntity;
import com.cydeza.meicloud.util.AppPreferences;
import com.cydeza.meicloud.util.PreferenceUtils;
import com.cydeza.meicloud.widget.service.MbkServiceManager;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//管理程序运行时的一些公共属性和方法
public class SessionManager {
    public boolean enabled;
    public boolean ready;
    public int count;
    public double totalSize;
    public double progress;
    public String tag;

    private long uid;
    private String password;
    public Map<String, SpeedBean> speedMap = new HashMap<>();
    /**
     * Scanned linearly by findUdpEntity and getConnectType, where the first entry with a matching
     * sn wins. getUdpEntities returns this same list object for callers to fill, and resetContext
     * and clearUdpEntities empty it.
     */
    private ArrayList<UdpEntity> udpEntities = new ArrayList<>();
    /**
     * Overwritten by every getConnectType call, so it only holds the latest result.
     */
    private String connectType = "netty";
    private UdpEntity udpEntity = null;
    private static SessionManager sessionManager;
    /**
     * Set by setNetMode and read only by getConnectType; it stays 0 until set.
     */
    private int netType = 0;
    /**
     * Read only while userDetail is null. It starts empty, but clearSession sets it to null.
     */
    private String cachedSessionKey = "";
    private Context context;
    /**
     * Values are held through SoftReference, so the collector may drop them under memory pressure.
     * Entries are never removed, so a key can map to a cleared reference.
     */
    private Map<String, SoftReference> softCache = new HashMap<>();

    private UserDetailBean userDetail;
    private IntegralProtocol107 integralInfo;
    private String cachedUserId = "";
    /**
     * At most one wait dialog is tracked, and it stays tied to the context that created it.
     */
    private Dialog waitDialog;

    /**
     * Starts with the application context. resetContext or setContext can replace it, and later
     * preference reads and writes use the replacement.
     */
    private SessionManager() {
        context = MeiApp.appContext;
    }

    /**
     * The first call creates the instance under a class lock, and later calls return that same
     * instance.
     */
    public static SessionManager getInstance() {
        if (sessionManager == null) {
            synchronized (SessionManager.class) {
                if (sessionManager == null) {
                    sessionManager = new SessionManager();
                }
            }
        }
        return sessionManager;
    }

    /**
     * Upload paths are stored per device, under a fixed prefix plus the main sn; for example, sn
     * "A1" gives "key_upload_path_preA1". When no device is set the key ends in "null", and the
     * result is null when nothing was stored.
     */
    public String getUploadPath() {
        return AppPreferences.getInstance(context).getString("key_upload_path_pre" + getMainSn(), null);
    }

    public String getUploadDisplayPath() {
        return AppPreferences.getInstance(context).getString("key_upload_display_path_pre" + getMainSn(), null);
    }

    public void setUploadPath(String path) {
        AppPreferences.getInstance(context).putString("key_upload_path_pre" + getMainSn(), path);
    }

    public void setUploadDisplayPath(String displayPath) {
        AppPreferences.getInstance(context).putString("key_upload_display_path_pre" + getMainSn(), displayPath);
    }

    /**
     * Swaps the context and also empties the UDP entity list, unlike setContext, which changes
     * only the context.
     */
    public void resetContext(Context context) {
        this.context = context;
        udpEntities.clear();
    }

    /**
     * Joins the numeric uid and main sn as text; for example, uid 42 and sn "A1" give "42A1".
     */
    public String getUploadKey() {
        return getUid() + getMainSn();
    }

    /**
     * Creates and shows a dialog when none is tracked, and replaces a tracked one that is no
     * longer showing. A tracked dialog that is already showing is left alone. A null context
     * leaves nothing shown, and any exception is swallowed, so a failure to show is silent.
     */
    public void showWaitDialog(Context context) {
        try {
            if (waitDialog == null) {
                if (context == null) {
                    return;
                }
                ViewGroup pBar = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.dialog_castwait, null);
                waitDialog = new Dialog(context);
                waitDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.R.color.transparent));
                // Dialog requires requestWindowFeature to be called before setContentView, so this
                // order must be kept.
                waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                waitDialog.setCanceledOnTouchOutside(false);
                waitDialog.setContentView(pBar);
                waitDialog.show();
            } else {
                if (!waitDialog.isShowing()) {
                    waitDialog.dismiss();
                    waitDialog = null;
                    if (context == null) {
                        return;
                    }
                    ViewGroup pBar = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.dialog_castwait, null);
                    waitDialog = new Dialog(context);
                    waitDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.R.color.transparent));
                    waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    waitDialog.setCanceledOnTouchOutside(false);
                    waitDialog.setContentView(pBar);
                    waitDialog.show();
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * The reference is cleared only when the dialog is showing. A tracked dialog that is not
     * showing stays referenced until showWaitDialog replaces it.
     */
    public void dismissWaitDialog() {
        try {
            if (waitDialog != null && waitDialog.isShowing()) {
                waitDialog.dismiss();
                waitDialog = null;
            }
        } catch (Exception e) {

        }
    }

    public long getUid() {
        return resolveUid(true);
    }

    /**
     * With allowFallback true and no positive uid in memory, this loads the stored login id and
     * keeps it. With false it returns the in-memory value as is, which is 0 before any set or
     * load.
     */
    public long resolveUid(boolean allowFallback) {
        if (allowFallback && uid <= 0) {
            uid = AppPreferences.getInstance(context).getCurrentLoginId();
        }
        return uid;
    }

    public void setUid(long uid) {
        // Non-positive ids are ignored, so they never overwrite the stored login id. Valid ids are
        // written to preferences and then kept in memory.
        if (uid <= 0) {
            return;
        }
        AppPreferences.getInstance(context).setCurrentLoginId(uid);
        this.uid = uid;
    }

    /**
     * A loaded user detail takes precedence. Otherwise this returns the value from setUserId,
     * which starts as the empty string.
     */
    public String getUserId() {
        if (userDetail != null) {
            return userDetail.userid;
        } else {
            return cachedUserId;
        }
    }

    public String getCachedUserId() {
        return cachedUserId;
    }

    public void setUserId(String userid) {
        cachedUserId = userid;
    }

    public String getSessionKey() {
        if (userDetail != null) {
            return userDetail.sessionkey;
        } else {
            return cachedSessionKey;
        }
    }

    /**
     * Updates both the cache and any loaded detail, so getSessionKey returns the new key whichever
     * source it reads.
     */
    public void setSessionKey(String sessionkey) {
        cachedSessionKey = sessionkey;
        if (userDetail != null) {
            userDetail.sessionkey = sessionkey;
        }
    }

    public String getCurrentDeviceSessionKey() {
        return getDeviceSessionKey(null);
    }

    /**
     * A null sn means the current main sn. The key comes from the record written by
     * updateDeviceStatus, or is null when no record exists.
     */
    public String getDeviceSessionKey(String sn) {
        if (sn == null) sn = getMainSn();
        DeviceStatusBean statusBean = findDeviceStatus(sn);
        if (statusBean == null) {
            return null;
        }
        return statusBean.sessionKey;
    }

    /**
     * Returns -1 when there is no status record for the sn.
     */
    public int getDeviceVersionCode(String sn) {
        if (sn == null) sn = getMainSn();
        DeviceStatusBean statusBean = findDeviceStatus(sn);
        if (statusBean == null) {
            return -1;
        }
        return statusBean.deviceVersionCode;
    }


    /**
     * Clears only the key and keeps the record and its status. Unlike the getters, a null sn is
     * not replaced by the main sn, so it finds nothing.
     */
    public synchronized void clearDeviceSessionKey(String sn) {
        DeviceStatusBean statusBean = findDeviceStatus(sn);
        if (statusBean == null) {
            return;
        }
        statusBean.sessionKey = null;
    }

    public void updateDeviceStatus(String sn, int status, String sessionKey) {
        updateDeviceStatus(sn, status, sessionKey, -1);
    }

    /**
     * Creates the record the first time an sn is seen, then overwrites status and session key on
     * every call, even with null. The version code is kept unless a value other than -1 is passed,
     * which is why the shorter overload passes -1.
     */
    public synchronized void updateDeviceStatus(String sn, int status, String sessionKey, int deviceVersionCode) {
        if (TextUtils.isEmpty(sn)) {
            return;
        }
        DeviceStatusBean statusBean = deviceStatusMap.get(sn);
        if (statusBean == null) {
            statusBean = new DeviceStatusBean();
            deviceStatusMap.put(sn, statusBean);
        }
        statusBean.deviceSn = sn;
        statusBean.status = status;
        statusBean.sessionKey = sessionKey;
        if (deviceVersionCode != -1) {
            statusBean.deviceVersionCode = deviceVersionCode;
        }
    }

    /**
     * Returns the shared record object rather than a copy, so later updates through
     * updateDeviceStatus are visible to whoever holds it.
     */
    public synchronized DeviceStatusBean findDeviceStatus(String sn) {
        if (TextUtils.isEmpty(sn)) {
            return null;
        }
        return deviceStatusMap.get(sn);
    }

    /**
     * Returns 0 both for an empty sn and for an unknown sn, so callers cannot tell these apart
     * from a stored status of 0.
     */
    public int getDeviceStatusCode(String sn) {
        if (TextUtils.isEmpty(sn)) {
            return 0;
        }
        DeviceStatusBean statusBean = findDeviceStatus(sn);
        if (statusBean == null) {
            return 0;
        }
        return statusBean.status;
    }

    public String getMainSn() {
        if (yunbang != null) {
            return yunbang.mainsn;
        }
        return null;
    }

    /**
     * Null is ignored, so this cannot clear the device; clearSession does that.
     */
    public void setYunbang(YunbangEntity yunbang) {
        if (yunbang == null) {
            return;
        }
        this.yunbang = yunbang;
    }

    /**
     * Clears the device entity and the cached key, but keeps userDetail and uid. getSessionKey
     * therefore still returns the detail's key when a detail is loaded.
     */
    public void clearSession() {
        yunbang = null;
        cachedSessionKey = null;
    }

    public String getYunbangName() {
        if (yunbang != null) {
            return yunbang.yunbangname;
        }
        return null;
    }

    /**
     * Sets status 0 and drops the session key, while the version code survives because the
     * overload passes -1.
     */
    public void setDeviceOffline(String sn) {
        updateDeviceStatus(sn, 0, null);
    }

    public boolean isCurrentDeviceOnline() {
        return isDeviceOnline(getMainSn());
    }

    /**
     * Only status 1 counts as online.
     */
    public boolean isDeviceOnline(String sn) {
        return getDeviceStatusCode(sn) == 1;
    }

    /**
     * Keyed by sn, and accessed inside the synchronized methods of this instance.
     */
    private HashMap<String, DeviceStatusBean> deviceStatusMap = new HashMap<>();

    /**
     * The first entry whose yunbang sn equals the argument is returned, and null entries are
     * skipped.
     */
    public UdpEntity findUdpEntity(String sn) {
        if (TextUtils.isEmpty(sn)) {
            return null;
        }
        UdpEntity udpEntity = null;
        if (udpEntities != null && udpEntities.size() > 0) {
            for (int i = 0; i < udpEntities.size(); i++) {
                udpEntity = udpEntities.get(i);
                if (udpEntity != null) {
                    if (sn.equals(udpEntity.getYunbangsn())) {
                        return udpEntity;
                    }
                }
            }
        }
        return null;
    }

    public void setUdpEntity(UdpEntity udpEntity) {
        this.udpEntity = udpEntity;
    }

    public ArrayList<UdpEntity> getUdpEntities() {
        return udpEntities;
    }

    public void clearUdpEntities() {
        udpEntities.clear();
    }

    private YunbangEntity yunbang;

    public YunbangEntity getYunbang() {
        //应用在前台运行且内存中无当前设备时，才会去读取Preference
        if (yunbang == null && HomeActivity.isForeground) {
            long uid = getUid();
            String lastEnter = PreferenceUtils.getDefaultEnterSpaceDevice(uid);
            if (TextUtils.isEmpty(lastEnter)) {
                return null;
            } else {
                YunbangEntity device = BindYunbangManager.getInstance().queryBySn(uid, lastEnter);
                if (device != null) {
                    yunbang = device;
                }
                return yunbang;
            }
        }
        return yunbang;
    }

    /**
     * Decides by netType. 0 gives "no", and any value other than 0 or 4 gives "p2p". With 4 the
     * result is "netty" only when a UDP entity has a matching sn, otherwise "p2p". An entity with
     * a null sn throws inside the loop and is skipped by the catch.
     */
    public String getConnectType(String sn) {
        connectType = "no";
        if (netType == 0) {
            connectType = "no";
        } else if (netType != 4) {
            connectType = "p2p";
        } else {
            if (udpEntities != null && udpEntities.size() > 0) {
                for (int i = 0; i < udpEntities.size(); i++) {
                    try {
                        if (udpEntities.get(i).getYunbangsn().equals(sn)) {
                            connectType = "netty";
                            return connectType;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                connectType = "p2p";
            } else {
                connectType = "p2p";
            }
        }
        return connectType;
    }

    public void setNetMode(int netType) {
        this.netType = netType;
    }

    /**
     * Reads MbkServiceManager.netType, not the field set by setNetMode. A value of 0 is never
     * blocked and 4 is always blocked. Any other value is blocked unless the just-Wi-Fi-backup
     * preference for the sn is true.
     */
    public boolean isNetBlocked(String sn) {
        if (MbkServiceManager.netType != 0) {
            if (MbkServiceManager.netType == 4) {
                return true;
            }
            if (!PreferenceUtils.isJustWifiBackup(sn)) {
                return true;
            }
        }
        return false;
    }

    /**
     * False for 0 and 4, true for every other value of MbkServiceManager.netType.
     */
    public boolean isInternetAvailable() {
        if (MbkServiceManager.netType == 0) {
            return false;
        } else {
            if (MbkServiceManager.netType == 4) {
                return false;
            }
        }
        return true;
    }

    public boolean isCurrentDeviceReachable() {
        return isDeviceReachable(getMainSn());
    }

    /**
     * Combining the two checks above, this is true only when netType is neither 0 nor 4 and the
     * just-Wi-Fi-backup preference for the sn is true.
     */
    public boolean isDeviceReachable(String sn) {
        return !isNetBlocked(sn) && isInternetAvailable();
    }

    /**
     * Uses the share list when it has entries and otherwise queries albums from media storage. It
     * keeps each album body whose backup path is enabled for the main sn. The result is null when
     * no albums exist at all, but an empty list when albums exist and none are enabled.
     */
    public List<String> getSharedPathList() {
        //获取当前允许备份的相册Path列表
        List<SelectableItem> albums = getShareList();
        if (albums == null || albums.size() == 0) {
            albums = MediaUtils.queryAlbums(context);
        }
        if (albums == null || albums.size() == 0) return null;
        String sn = SessionManager.getInstance().getMainSn();
        List<String> pathList = new ArrayList<String>();
        for (SelectableItem selectableItem : albums) {
            if (PreferenceUtils.isAlbumBackupPathEnabled(sn, selectableItem.getBody())) {
                pathList.add(selectableItem.getBody());
            }
        }
        return pathList;
    }

    /**
     * Prefers the loaded user detail's password over the local field.
     */
    public String getPassword() {
        if (userDetail != null) {
            return userDetail.password;
        }
        return password;
    }

    private List<SelectableItem> shareList = new ArrayList<>();

    public List<SelectableItem> getShareList() {
        return shareList;
    }

    /**
     * Stores the given list itself, so null here makes getShareList return null, which
     * getSharedPathList treats like an empty list.
     */
    public void setShareList(List<SelectableItem> shareList) {
        this.shareList = shareList;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Loads from the database by uid on first need. A null result is not kept, so each call
     * queries again until a detail is found.
     */
    public synchronized UserDetailBean getUserDetail() {
        if (userDetail == null) {
            userDetail = UserDetailDao.getInstance().findByMeiid(getUid());
        }
        return userDetail;
    }

    public void setUserDetail(UserDetailBean userDetail) {
        this.userDetail = userDetail;
    }

    /**
     * The key joins a fixed prefix, the meiid and the sn as text, and the result is false when
     * nothing was stored.
     */
    public boolean isInitUploadSettingSuccess(long meiid, String sn) {
        String key = "key_is_init_upload_setting_success_prefix" + meiid + sn;
        return AppPreferences.getInstance(context).getBoolean(key, false);
    }

    /**
     * Sums the current upload and download counts from their managers at call time.
     */
    public int getTransferCount() {
        int count = 0;
        count += UploadManager.getInstance().getUploadCount();
        count += DownloadManager.getInstance().getDownloadCount();
        return count;
    }

    /**
     * This reader and the three after it return 0, or null for the message, until setIntegralInfo
     * supplies data.
     */
    public double getExtractFee() {
        return integralInfo == null ? 0 : integralInfo.extract_fee;
    }

    public int getPayType() {
        return integralInfo == null ? 0 : integralInfo.pay_type;
    }

    public String getForbiddenMsg() {
        return integralInfo == null ? null : integralInfo.forbidden_msg;
    }

    public int getLockedDaysNewOpening() {
        return integralInfo == null ? 0 : integralInfo.locked_days_newopening;
    }

    public void setIntegralInfo(IntegralProtocol107 integralInfo) {
        this.integralInfo = integralInfo;
    }

    /**
     * A second put with the same key replaces the earlier reference.
     */
    public void putSoftCache(String key, Object value) {
        SoftReference ref = new SoftReference(value);
        softCache.put(key, ref);
    }

    /**
     * Returns null both for an unknown key and for a value the collector has reclaimed, so callers
     * must handle null and rebuild the value.
     */
    public Object getSoftCache(String key) {
        SoftReference softRef = softCache.get(key);
        if (softRef != null) {
            return softRef.get();
        }
        return null;
    }
}
