package com.cydeza.meicloud.protocol.model;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.cydeza.meicloud.callback.JsonProtocolCallback;
import com.cydeza.meicloud.util.Logger;

import org.json.JSONObject;

/**
 * Base class for requests that post a JSON body and hand the decoded protocol object back through
 * JsonProtocolCallback.
 */
public abstract class BaseJsonProtocol {

    private MyJsonRequest mRequest;
    private JsonProtocolCallback mProtocolListener;
    private Response.ErrorListener mErrorListener;
    public boolean isSucces;
    /**
     * Called by Volley after parseNetworkResponse succeeds, so onDecode has already filled in the
     * subclass fields by then.
     */
    private Response.Listener<MyJsonRequest> mListener = new Response.Listener<MyJsonRequest>() {
        @Override
        public void onResponse(MyJsonRequest myJsonRequest) {
            mProtocolListener.onJsonResponse(BaseJsonProtocol.this);
        }
    };

    public abstract JSONObject onEncode();

    public abstract void onDecode(String result);

    public abstract void addCommonData(JSONObject jo);

    public abstract String getUrl();

    public BaseJsonProtocol(JsonProtocolCallback protocolListener, Response.ErrorListener errorListener) {
        this.mProtocolListener = protocolListener;
        this.mErrorListener = errorListener;
    }

    /**
     * The request is built once and then reused, so later changes to subclass fields do not reach
     * the body that is sent.
     */
    public MyJsonRequest getRequest() {
        if (mRequest == null) {
            JSONObject jo = onEncode();
            addCommonData(jo);
            // Always POST; the body is the JSON text after the common fields have been added.
            mRequest = new MyJsonRequest(com.android.volley.Request.Method.POST, getUrl(), jo.toString(), mListener, mErrorListener);
        }
        return mRequest;
    }

    /**
     * The parsed result is the request object itself, because the decoded data lives in the
     * enclosing protocol's fields.
     */
    private class MyJsonRequest extends JsonRequest<MyJsonRequest> {

        /**
         * Creates a new request with the given method.
         *  @param method        the HTTP method to use
         * @param url           URL to fetch the JSON at
         * @param requestBody   A {@link String} to post with the request. Null is allowed and
         *                      indicates no parameters will be posted along with request.
         * @param listener      Listener to receive the JSON response
         * @param errorListener Error listener, or null to ignore errors
         */
        public MyJsonRequest(int method, String url, String requestBody, Response.Listener<MyJsonRequest> listener, Response.ErrorListener errorListener) {
            super(method, url, requestBody, listener, errorListener);
        }

        @Override
        protected Response<MyJsonRequest> parseNetworkResponse(NetworkResponse response) {
            try {
                String jsonString = new String(
                        response.data,
                        HttpHeaderParser.parseCharset(response.headers));
                Logger.debug("BaseJsonProtocol", "返回数据为：" + jsonString);
                onDecode(jsonString);
                return Response.success(this,
                        HttpHeaderParser.parseCacheHeaders(response));
            } catch (Exception e) {
                e.printStackTrace();
                return Response.error(new ParseError(e));
            }
        }

    }
}
