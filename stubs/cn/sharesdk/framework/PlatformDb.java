// Stand-in for ShareSDK's cn.sharesdk.framework.PlatformDb: no account is ever stored, so all values are null.
package cn.sharesdk.framework;

public class PlatformDb {
    public String getUserId() {
        return null;
    }

    public String getUserName() {
        return null;
    }

    public String getUserIcon() {
        return null;
    }
}
