/*
 * Static holder of one queue: init builds it from a context, and getRequestQueue returns null
 * until init has run.
 */
package com.cydeza.meicloud.volley;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one app-wide Volley queue, made by init when the application starts.
 */
public class MyVolley {
    private static RequestQueue mRequestQueue;

    public static void init(Context context) {
        mRequestQueue = Volley.newRequestQueue(context);
    }

    public static RequestQueue getRequestQueue() {
        return mRequestQueue;
    }
}
