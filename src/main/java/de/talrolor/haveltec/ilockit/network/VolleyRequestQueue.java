/*
 * Keeps one process-wide Volley RequestQueue, created lazily on the first request, so all network
 * classes share it. Each request goes through a HurlStack whose URL rewriter is toServerUrl, and
 * each finished request is logged through the queue's finished listener.
 */
package de.talrolor.haveltec.ilockit.network;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

public class VolleyRequestQueue implements RequestQueue.RequestFinishedListener {


    /**
     * Initial socket timeout for the shared retry policy; Volley grows it by the backoff
     * multiplier on each retry.
     */
    public static final int SOCKET_TIMEOUT_MS = 5000;
    private RequestQueue requestQueue;
    private static VolleyRequestQueue instance = null;
    private static Context ctx;
    private static final String LOG_TAG = VolleyRequestQueue.class.getName();

    /**
     * Only the first caller's context is stored; later contexts are ignored once the instance
     * exists.
     */
    public static VolleyRequestQueue getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyRequestQueue(context);
        }
        return instance;
    }

    public static RetryPolicy createDefaultRetryPolicy() {
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(
                SOCKET_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        return retryPolicy;
    }

    private VolleyRequestQueue(Context context) {
        ctx = context;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Uses the application context so the queue doesn't hold an activity, and routes every
            // URL through toServerUrl before connecting.
            requestQueue = Volley.newRequestQueue(ctx.getApplicationContext(), new HurlStack(VolleyRequestQueue::toServerUrl));
            requestQueue.addRequestFinishedListener(this);
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    /**
     * With the system property server.url (e.g. http://127.0.0.1:8080) set, the scheme, host and
     * port of a URL are replaced by it; path and query stay. Unset: the URL is returned as is.
     */
    public static String toServerUrl(String url) {
        String server = System.getProperty("server.url");
        if (server == null || server.isEmpty()) {
            return url;
        }
        int pathStart = url.indexOf('/', url.indexOf("://") + 3);
        return server.replaceAll("/+$", "") + (pathStart < 0 ? "" : url.substring(pathStart));
    }

    @Override
    public void onRequestFinished(Request request) {
        Log.d(LOG_TAG, "onRequestFinished: " + request.toString());
    }
}
