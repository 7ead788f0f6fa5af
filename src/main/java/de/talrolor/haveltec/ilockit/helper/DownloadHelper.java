/*
 * Volley request that returns the body bytes unchanged. parseNetworkResponse marks any response it
 * receives as a success with its cache headers. Volley then calls deliverResponse, which forwards
 * the bytes to the supplied listener. getParams hands Volley the form parameters given to the
 * constructor.
 */
package de.talrolor.haveltec.ilockit.helper;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

/**
 * Volley request that hands the raw response body (a firmware file) to its listener.
 */
public class DownloadHelper extends Request<byte[]> {

    private final Response.Listener<byte[]> listener;
    private final Map<String, String> params;

    public DownloadHelper(int method, String url, Response.ErrorListener errorListener,
                          Response.Listener<byte[]> listener, Map<String, String> params) {
        super(method, url, errorListener);
        this.listener = listener;
        this.params = params;
        // With caching off, Volley does not store the cache entry built in parseNetworkResponse,
        // so every request goes to the network.
        setShouldCache(false);
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        listener.onResponse(response);
    }
}
