// Stand-in for ShareSDK's cn.sharesdk.framework.Platform: no platform app can be reached, so showUser signs in
// the platform's account kept on this phone (PlatformDb) and share hands its parameters straight back (kept
// as the last share for a test to read); both end in onComplete on the caller's thread.
package cn.sharesdk.framework;

import java.util.HashMap;

public abstract class Platform {
    public static final int SHARE_WEBPAGE = 4;
    private static final int ACTION_USER_INFOR = 8;
    private static final int ACTION_SHARE = 9;
    private static HashMap<String, Object> lastShare;

    private PlatformDb db;
    private PlatformActionListener listener;

    public abstract String getName();

    public boolean isAuthValid() {
        return getDb().isValid();
    }

    public PlatformDb getDb() {
        if (db == null) db = new PlatformDb(getName());
        return db;
    }

    public void setPlatformActionListener(PlatformActionListener l) {
        listener = l;
    }

    /**
     * Does nothing in this stub. In ShareSDK, SSOSetting(true) turns off sign-in through the
     * platform's own app and uses web authorization instead.
     */
    public void SSOSetting(boolean disabled) {
    }

    public void removeAccount(boolean removeCookie) {
        getDb().signOut();
    }

    public void showUser(String account) {
        getDb().signIn();
        HashMap<String, Object> res = new HashMap<>();
        res.put("id", getDb().getUserId());
        res.put("nickname", getDb().getUserName());
        complete(ACTION_USER_INFOR, res);
    }

    public void share(ShareParams params) {
        HashMap<String, Object> res = new HashMap<>(params.params);
        res.put("platform", getName());
        synchronized (Platform.class) {
            lastShare = res;
        }
        complete(ACTION_SHARE, new HashMap<>(params.params));
    }

    /** The parameters of the last share and its platform's name under "platform"; null before any. */
    public static synchronized HashMap<String, Object> lastShare() {
        return lastShare;
    }

    /**
     * Only onComplete is ever called in this stub, whereas ShareSDK also reports onError or
     * onCancel.
     */
    private void complete(int action, HashMap<String, Object> res) {
        if (listener != null) {
            listener.onComplete(this, action, res);
        }
    }

    public static class ShareParams {
        private final HashMap<String, Object> params = new HashMap<>();

        public void setTitle(String title) {
            params.put("title", title);
        }

        public void setTitleUrl(String titleUrl) {
            params.put("titleUrl", titleUrl);
        }

        public void setText(String text) {
            params.put("text", text);
        }

        public void setImagePath(String imagePath) {
            params.put("imagePath", imagePath);
        }

        public void setUrl(String url) {
            params.put("url", url);
        }

        public void setShareType(int shareType) {
            params.put("shareType", shareType);
        }
    }
}
