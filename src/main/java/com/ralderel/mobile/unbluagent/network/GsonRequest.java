/*
 * Volley GET request that parses the response body as JSON into a fixed class with Gson and hands
 * the result to a listener. Volley calls parseNetworkResponse first and then deliverResponse with
 * the parsed object. Headers come from the constructor's map or else from Volley's defaults.
 * Params always fall back to Volley's defaults, because the field is set to null.
 */
package com.ralderel.mobile.unbluagent.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.nio.charset.Charset;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class GsonRequest<T> extends Request<T> {
    private final Class<T> clazz;
    private final Gson gson = new Gson();
    private final Map<String, String> headers;
    private final Response.Listener<T> listener;
    private final Map<String, String> params;

    public GsonRequest(String url, Class<T> clazz, Map<String, String> headers, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(Request.Method.GET, url, errorListener);
        Intrinsics.checkParameterIsNotNull(url, "url");
        Intrinsics.checkParameterIsNotNull(clazz, "clazz");
        Intrinsics.checkParameterIsNotNull(listener, "listener");
        Intrinsics.checkParameterIsNotNull(errorListener, "errorListener");
        this.clazz = clazz;
        this.headers = headers;
        this.params = null;
        this.listener = listener;
    }

    @Override
    protected void deliverResponse(T t) {
        this.listener.onResponse(t);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> map = this.headers;
        // A null header map means Volley's default headers are sent.
        if (map == null) {
            map = super.getHeaders();
            Intrinsics.checkExpressionValueIsNotNull(map, "super.getHeaders()");
        }
        return map;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> map = this.params;
        if (map == null) {
            map = super.getParams();
            Intrinsics.checkExpressionValueIsNotNull(map, "super.getParams()");
        }
        return map;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        ParseError parseError;
        Intrinsics.checkParameterIsNotNull(response, "response");
        try {
            byte[] data = response.data;
            Intrinsics.checkExpressionValueIsNotNull(data, "response.data");
            // The charset comes from the Content-Type header, and Volley's parser falls back to
            // ISO-8859-1 when the header names none.
            Charset charset = Charset.forName(HttpHeaderParser.parseCharset(response.headers));
            // Cache headers are parsed from the same response so Volley can store the entry.
            return Response.success(this.gson.fromJson(new String(data, charset), this.clazz), HttpHeaderParser.parseCacheHeaders(response));
        } catch (JsonSyntaxException e) {
            parseError = new ParseError(e);
        }
        return Response.error(parseError);
    }
}
