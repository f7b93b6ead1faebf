/*
 * Keeps a list of observers and passes each notification to all of them, in attach order.
 */
package com.cydeza.meicloud.common.clientconnect.msgmgr;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Subject of the observer pattern. Notifications come from worker threads while observers attach
 * and detach on the UI thread, so the list is copy-on-write.
 */
public class Subject {
    private final List<Observer> observers = new CopyOnWriteArrayList<Observer>();

    public void attach(Observer observer) {
        observers.add(observer);
    }

    public void detach(Observer observer) {
        observers.remove(observer);
    }

    /**
     * Iterates a snapshot of the list. An observer may detach inside update without error, and one
     * attached meanwhile is first called on the next notification.
     */
    public void nodifyObservers(Object notification) {
        for (Observer observer : observers) {
            observer.update(notification);
        }
    }
}
