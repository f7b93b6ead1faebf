/*
 * A Volley request that turns a response body into an instance of a given class with Gson,
 * decrypting it first when needed. The constructor records the target class, the listener and the
 * request object. If that object is an AProtocol, its encryption type decides whether
 * switchDecrypt changes the body. parseNetworkResponse decodes, decrypts, parses, copies request
 * parameters into an AProtocol result and reports any failure as a ParseError. deliverResponse
 * then passes the result to the listener.
 */
package com.cydeza.meicloud.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.cydeza.meicloud.protocol.AProtocol;
import com.cydeza.meicloud.util.EncryptUtils;
import com.cydeza.meicloud.util.Logger;

import org.json.JSONObject;

public class GsonRequest<T> extends Request<T> {
	private static final String TAG = "GsonRequest";
	private final Response.Listener<T> mListener;
	private Gson mGson;
	private Class<T> mClass;
	private T mObj;
	/**
	 * Remains 0 unless the request object is an AProtocol; only the value 2 turns on decryption.
	 */
	private int mEncryptType;

    public GsonRequest(int method, String url, Class<T> clazz, Response.Listener<T> listener, Response.ErrorListener errorListener, T object) {
		super(method, url, errorListener);
		 mGson = new Gson();
		mClass = clazz;
		mListener = listener;
		mObj = object;
		if(object instanceof AProtocol)
		{
			mEncryptType = ((AProtocol) object).mEncryptType;
		}
	}

    @Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
			// The body is decoded with the charset from the response headers.
			String json  = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			Logger.debug(TAG, "接收响应"+json);
			json = switchDecrypt(json, mClass);
			Logger.debug(TAG, "解密后"+json);
			T results = mGson.fromJson(json,mClass);
			// When both sides are AProtocol, fields from the request object are copied into the
			// parsed result.
			if(results != null && mObj != null && results instanceof  AProtocol && mObj instanceof AProtocol)
			{
				((AProtocol) results).copyReqParam((AProtocol) mObj);
			}
			// A null result, for example from Gson or after a failed decryption, is reported as a
			// ParseError.
			if(results == null)
				return Response.error(new ParseError(new RuntimeException()));
			return Response.success(results, HttpHeaderParser.parseCacheHeaders(response));
		} catch (Exception e)
		{
			Logger.error(TAG,"发生了异常:" ,e);
			return Response.error(new ParseError(e));
		}
    }

	public String switchDecrypt(String json ,Class<T> clazz)
	{
		// For type 2, the body is a JSON object whose "key" and "value" are decrypted with the
		// public key; any exception yields null.
		if(mEncryptType != 2)
			return json;
		try {
			JSONObject jo = new JSONObject(json);
			String key = jo.optString("key");
			String value = jo.optString("value");
			return EncryptUtils.decryptHybrid(EncryptUtils.getPublicKey(),key,value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	@Override
	protected void deliverResponse(T response) {
		 mListener.onResponse(response);
	}

}
