/*
 * Base for form-encoded POST requests sent through Volley. The request is built once in the
 * constructor, and its parameters come from onEncode each time Volley asks for them. On Volley's
 * parse step the raw reply is logged and passed to onDecode. A good parse hands the listener this
 * protocol object, and any exception from decoding becomes a ParseError for the error listener.
 */
package com.cydeza.meicloud.protocol.model;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.cydeza.meicloud.callback.ProtocolCallback;
import com.cydeza.meicloud.util.Logger;

import java.util.Map;

public abstract class BaseProtocol {
	private static final String TAG="BaseProtocol";
	public boolean isSucces;
	private MyJsonRequest mRequest;
	private ProtocolCallback mProtocolListener;
	
	public abstract String getUrl();
	public abstract Map<String, String> onEncode();
	public abstract void onDecode(String result);
	
	public BaseProtocol(ProtocolCallback listener, Response.ErrorListener errorListener) {
		mProtocolListener = listener;
		// getUrl and onEncode run here, inside the superclass constructor, before a subclass's own
		// field initializers run.
		mRequest = new MyJsonRequest(Request.Method.POST, getUrl(), errorListener, onEncode());
	}

	private class MyJsonRequest extends Request<MyJsonRequest>
	{
		public MyJsonRequest(int method, String url,
				Response.ErrorListener errorListener, Map<String,String>map) {
			super(method, url, errorListener);
		}

		@Override
		protected Map<String,String> getParams() throws AuthFailureError {
			return onEncode();
		}

		@Override
		protected Response<MyJsonRequest> parseNetworkResponse(NetworkResponse response) {
			try {
				String data=new String(response.data,HttpHeaderParser.parseCharset(response.headers));
				Logger.debug(TAG, "返回的数据为："+data);
				onDecode(data);
				return Response.success(getRequest(),HttpHeaderParser.parseCacheHeaders(response));
			} catch (Exception e) {
				return Response.error(new ParseError(e));
			}
		}

		@Override
		protected void deliverResponse(MyJsonRequest request) {
			// Ignores the parsed value and reports the outer protocol, whose fields onDecode has
			// already filled.
			mProtocolListener.onProtocolResponse(BaseProtocol.this);
		}
		
	}
	

	public MyJsonRequest getRequest() {
		return mRequest;
	}
	
	
}
