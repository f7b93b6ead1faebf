/*
 * Lazily created singleton of Subject. Every caller shares one subject, and the private
 * constructor leaves getInstance as the only way to obtain it.
 */
package com.cydeza.meicloud.common.clientconnect.msgmgr;

/**
 * 数据中转站，观察者模式中的主题（单例）
 */
public class TransmitObserver extends Subject {
    private static TransmitObserver mInstance;

    public static TransmitObserver getInstance() {
        if (mInstance == null) {
            synchronized (TransmitObserver.class) {
                if (mInstance == null) {
                    mInstance = new TransmitObserver();
                }
            }
        }
        return mInstance;
    }

    private TransmitObserver() {
    }

}
