/*
 * Volley error listener that passes each request error to FileUtils.showVolleyError with the
 * stored Context, but only when showErrors was true at construction; otherwise errors are silently
 * dropped.
 */
package com.cydeza.meicloud.callback;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cydeza.meicloud.util.FileUtils;

/**
 * 网络请求错误回调
 */
public class ToastErrorListener implements Response.ErrorListener {
    private Context context;
    private boolean showErrors;

    public ToastErrorListener(Context context, boolean showErrors) {
        this.context = context;
        this.showErrors = showErrors;
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        if (showErrors)
            FileUtils.showVolleyError(context, volleyError);
    }
}
