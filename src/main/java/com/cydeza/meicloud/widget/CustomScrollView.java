/*
 * A ScrollView that logs the outcome of each of its three touch callbacks through Logger and keeps
 * the base behaviour, except that it always refuses to intercept.
 */
package com.cydeza.meicloud.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.cydeza.meicloud.util.Logger;

public class CustomScrollView extends ScrollView {

    private String tag = "CustomScrollView";

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result = super.onTouchEvent(ev);
        Logger.debug(tag, "onTouchEvent:" + result);
        return result;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = super.onInterceptTouchEvent(ev);
        Logger.debug(tag, "onInterceptTouchEvent:" + result);
        // The base result is computed and logged, then discarded. Returning false means this view
        // never takes a gesture from a child, so a child that got the down event keeps getting the
        // rest of the gesture.
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The raw action code is logged at error level before dispatch, and the dispatch result is
        // logged after it.
        Logger.error(tag, "action:" + ev.getAction());
        boolean result = super.dispatchTouchEvent(ev);
        Logger.debug(tag, "dispatchTouchEvent:" + result);
        return result;
    }
}
