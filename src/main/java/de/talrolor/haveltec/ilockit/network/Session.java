/*
 * Requests a new server session for the stored token and keeps the session cookie. getSession
 * chooses the test or production endpoint based on the current user and sends a GET through the
 * shared Volley queue. While parsing the response, it stores the Set-Cookie header in preferences
 * and in StartApplication, then notifies the registered listener. Errors are only logged, and the
 * listener is not called for them.
 */
package de.talrolor.haveltec.ilockit.network;

import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

/**
 * Fetches a session for a token and stores the returned session cookie.
 */

public class Session {
    private static final String LOG_TAG = Session.class.getName();

    private VolleyRequestQueue queue;
    /**
     * Checked when the response arrives, so it can still be registered right after getSession, as
     * the workers do.
     */
    private Listener listener;
    private String url = "https://tracking.lockservice.example/api/session?token=";
    private String debug_url ="https://testserver.lockservice.example/api/session?token=";

    public interface Listener {
        void newSessionFetched();
    }

    public Session() {
        queue = VolleyRequestQueue.getInstance(StartApplication.getAppContext());
    }

    public void getSession(String token) {
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(LOG_TAG, "onResponse: " + response);
                if (listener != null) {
                    listener.newSessionFetched();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(LOG_TAG, "onErrorResponse: ", error);
            }
        };
        String tmp_Url;
        // for test server
        if (StartApplication.getUser_2().isDevUser()) {
            tmp_Url = debug_url + token;
        } else {
            tmp_Url = url + token;
        }
        StringRequest request = new StringRequest(Request.Method.GET, tmp_Url, responseListener, errorListener) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Runs on Volley's network thread before onResponse, so the cookie is stored
                // before the listener runs. cookies is null when the header is absent.
                String cookies = response.headers.get("Set-Cookie");
                Log.d(LOG_TAG, "parseNetworkResponse: cookie received");
                SharedPreferencesManager.getInstance().save("COOKIE", cookies);
                StartApplication.setCookie(cookies);
                return super.parseNetworkResponse(response);
            }
        };
        // Starts with a 5000 ms timeout and allows one retry. With multiplier 1.0, Volley adds the
        // current timeout again, so the retry waits 10000 ms.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(5000, 1, 1.0f);
        request.setRetryPolicy(policy);
        queue.addToRequestQueue(request);
    }

    public void registerListener(Listener listener) {
        this.listener = listener;
    }
}
