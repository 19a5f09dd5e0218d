/*
 * Wraps one HTTP call for Volley. The constructors fix the method, url, an optional JSON body or
 * custom headers, and the class to parse into. Volley then asks this request for its headers, body
 * and content type when sending, hands the raw reply to parseNetworkResponse, and passes the
 * parsed value to deliverResponse, which forwards it to the listener. Parse failures come back as
 * ParseError results, which Volley routes to the error listener instead.
 */
package cn.selvilix.streaming.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * A request whose reply Gson parses into clazz. With Void.class any 2xx reply is a success and
 * the listener gets null.
 */
public class GsonRequest<T> extends Request<T> {
	private static final String CHARSET = "utf-8";

	private final Gson mGson = new Gson();
	private final Class<T> mClass;
	private final Map<String, String> mHeaders;
	private final String mBody;
	private final Response.Listener<T> mListener;

	/**
	 * @param body JSON sent as the request body, or null
	 */
	public GsonRequest(int method, String url, String body, Class<T> clazz, Response.Listener<T> listener,
			Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		mBody = body;
		mClass = clazz;
		// This constructor sets no headers, so getHeaders falls back to Volley's defaults.
		mHeaders = null;
		mListener = listener;
	}

	/**
	 * A GET request.
	 */
	public GsonRequest(String url, Map<String, String> headers, Class<T> clazz, Response.Listener<T> listener,
			Response.ErrorListener errorListener) {
		super(Method.GET, url, errorListener);
		mBody = null;
		mClass = clazz;
		mHeaders = headers;
		mListener = listener;
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// Headers given to the GET constructor replace the default set as a whole; nothing from
		// the default set is added to them.
		return mHeaders != null ? mHeaders : super.getHeaders();
	}

	@Override
	public String getBodyContentType() {
		// The JSON content type is declared whether or not mBody is set.
		return "application/json; charset=" + CHARSET;
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		try {
			return mBody == null ? null : mBody.getBytes(CHARSET);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		// Void requests never read the body, so even an empty reply succeeds.
		if (mClass == Void.class) {
			return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
		}
		try {
			// The charset is taken from the reply's Content-Type header, and is utf-8 when the
			// header names none.
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, CHARSET));
			return Response.success(mGson.fromJson(json, mClass), HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JsonSyntaxException e) {
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(T response) {
		mListener.onResponse(response);
	}
}
