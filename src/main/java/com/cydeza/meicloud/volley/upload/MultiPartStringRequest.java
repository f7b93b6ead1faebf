/*
 * Collects form fields and files in two HashMaps, which MultiPartStack reads through the getters
 * while writing the body; StringRequest handles the response. Adding the same param twice keeps
 * only the last value, and the getters return the live maps themselves.
 */
package com.cydeza.meicloud.volley.upload;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * A string request whose body MultiPartStack writes as multipart/form-data from its file and string parts.
 */
public class MultiPartStringRequest extends StringRequest implements MultiPartRequest {
    /**
     * Keys are form field names. Parts are written in HashMap iteration order, not in the order
     * they were added.
     */
    private final Map<String, File> mFileUploads = new HashMap<String, File>();
    private final Map<String, String> mStringUploads = new HashMap<String, String>();

    public MultiPartStringRequest(int method, String url, Response.Listener<String> listener,
                                  Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    @Override
    public void addFileUpload(String param, File file) {
        mFileUploads.put(param, file);
    }

    @Override
    public void addStringUpload(String param, String content) {
        mStringUploads.put(param, content);
    }

    @Override
    public Map<String, File> getFileUploads() {
        return mFileUploads;
    }

    @Override
    public Map<String, String> getStringUploads() {
        return mStringUploads;
    }
}
