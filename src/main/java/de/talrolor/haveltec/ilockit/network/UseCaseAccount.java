/*
 * Signs a user in and out of the backend with Volley and reports each outcome to one registered
 * Listener. signIn posts email, password and firebaseToken as a form. When the response arrives,
 * it stores the Set-Cookie header in SharedPreferencesManager under "COOKIE" and in
 * StartApplication. signOut and the other use cases send that StartApplication cookie back in
 * their Cookie header, so signIn has to succeed first. Each call picks the staging or production
 * endpoint from StartApplication.getUser_2().isDevUser(), and registerListener must run before any
 * reply arrives because every callback uses listener without a null check.
 */
package de.talrolor.haveltec.ilockit.network;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.common.model.User;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import java.util.HashMap;
import java.util.Map;

public class UseCaseAccount {

    private static final String LOG_TAG = UseCaseAccount.class.getName();

    /**
     * Counts failures of signIn and signOut together on this instance and is never reset here, so
     * the value passed to onError keeps growing across calls.
     */
    private int errorTries = 0;

    private String urlSignIn = "https://prod.cyclevault.example/api/session";
    private String debug_urlSignIn = "https://staging.cyclevault.example/api/session";
    private String urlSignOut = "https://prod.cyclevault.example/api/session?firebaseToken=";
    private String debug_urlSignOut = "https://staging.cyclevault.example/api/session?firebaseToken=";

    private VolleyRequestQueue queue;
    private Listener listener;

    public UseCaseAccount() {
        queue = VolleyRequestQueue.getInstance(StartApplication.getAppContext());
    }

    public void signIn(final User user, final String firebaseToken) {

        StringRequest accountSignIn = new StringRequest(Request.Method.POST,
                StartApplication.getUser_2().isDevUser() ? debug_urlSignIn : urlSignIn,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        listener.onSignIn(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The counter is incremented before the callback, so the first failure
                        // reports 1.
                        errorTries++;
                        listener.onError(error, RequestCase.SIGN_IN, errorTries);
                    }
                }
        ) {

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                // This is null when the response has no Set-Cookie header, and that null is still
                // handed to both stores below.
                String cookies = response.headers.get("Set-Cookie");
                Log.d(LOG_TAG, "parseNetworkResponse: " + (cookies != null ? "cookie received" : "no cookie"));

                SharedPreferencesManager.getInstance().save("COOKIE", cookies);
                StartApplication.setCookie(cookies);

                return super.parseNetworkResponse(response);
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<>();

                params.put("email", user.getEmail());
                params.put("password", user.getPassword());
                params.put("firebaseToken", firebaseToken);

                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        // The policy sets a 5000 ms first timeout, one retry and backoff multiplier 1. The retry
        // timeout grows by 5000 × 1, so the second attempt waits 10000 ms.
        accountSignIn.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 1, 1f));

        queue.addToRequestQueue(accountSignIn);
    }

    public void signOut() {

        String tempUrlSignOut = StartApplication.getUser_2().isDevUser() ? debug_urlSignOut : urlSignOut;

        // The token stored under "FIREBASE_TOKEN" is appended raw. When none is stored, the query
        // ends in an empty value.
        tempUrlSignOut += SharedPreferencesManager.getInstance().load("FIREBASE_TOKEN", "");

        StringRequest accountSignOut = new StringRequest(Request.Method.DELETE, tempUrlSignOut,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        listener.onSignOut(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        errorTries++;
                        listener.onError(error, RequestCase.SIGN_OUT, errorTries);
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> headers = new HashMap<>();

                headers.put("Accept", "application/json");
                // Sends the session cookie that signIn's parseNetworkResponse put into
                // StartApplication.
                headers.put("Cookie", StartApplication.getCookie());

                return headers;
            }
        };

        queue.addToRequestQueue(accountSignOut);
    }

    public void registerListener(Listener listener) {
        this.listener = listener;
    }

    public enum RequestCase {
        SIGN_IN,
        SIGN_OUT
    }

    public interface Listener {
        void onSignIn(String response);

        void onSignOut(String response);

        /**
         * errorTries is this instance's count after the failure, and requestCase tells which of
         * the two calls failed.
         */
        void onError(VolleyError error, RequestCase requestCase, int errorTries);
    }
}
