/*
 * Process-wide Subject singleton, created on the first getInstance call; the private constructor
 * keeps other code from creating more instances.
 */
package com.cydeza.meicloud.common.clientconnect.msgmgr;

public class NotifyObserver extends Subject {
    private static NotifyObserver mInstance;

    public static NotifyObserver getInstance() {
        if (mInstance == null) {
            synchronized (NotifyObserver.class) {
                if (mInstance == null) {
                    mInstance = new NotifyObserver();
                }
            }
        }
        return mInstance;
    }

    private NotifyObserver() {
    }

}
