/*
 * Keeps one shared stack of activities that callers push onto and that can remove an activity
 * alone or finish it first. finishActivitiesUntil unwinds the stack from the top, finishing each
 * activity down to and including the first one of the given class.
 */
package com.cydeza.meicloud.app;

import android.app.Activity;

import java.util.Stack;

public class ActivityStack {
    private static Stack<Activity> activities;
    private static ActivityStack instance;

    private ActivityStack() {
    }

    public static ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();
        }
        return instance;
    }

    //把一个activity放到栈里面
    public void push(Activity act) {
        if (activities == null) {
            activities = new Stack<>();
        }
        activities.add(act);
    }

    /**
     * 结束并从栈中删除activity
     */
    public void finishAndRemove(Activity act) {
        if (act != null) {
            activities.remove(act);
            act.finish();
        }
    }

    /**
     * 从栈中删除activity
     */
    public void remove(Activity act) {
        if (act != null) {
            activities.remove(act);
        }
    }

    /**
     * 结束activity，直到该activity
     */
    public void finishActivitiesUntil(Class<?> cls) {
        if (activities == null || activities.isEmpty()) {
            return;
        }

        // Walks from the top. Each finishAndRemove shrinks the stack by one, which keeps index i
        // at the new top. For a stack A, B, C with class B, C and then B are finished and A stays.
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (i < activities.size()) {
                Activity act = activities.get(i);
                finishAndRemove(act);
                if (act.getClass().equals(cls)) {
                    return;
                }
            } else {
                return;
            }
        }
    }
}
