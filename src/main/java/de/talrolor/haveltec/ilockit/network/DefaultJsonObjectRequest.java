/*
 * Volley JSON request that replaces the default headers with a fixed Accept header and the cookie
 * held by StartApplication; method, body and listeners pass unchanged to JsonObjectRequest.
 */
package de.talrolor.haveltec.ilockit.network;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * JSON object request of a signed-in user: it sends the session cookie.
 */
public class DefaultJsonObjectRequest extends JsonObjectRequest {

    public DefaultJsonObjectRequest(int method, String url, JSONObject jsonRequest,
                                    Response.Listener<JSONObject> listener,
                                    Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() {
        // A new map on each call, so the cookie current at send time is used; headers set anywhere
        // else are not merged in.
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Cookie", StartApplication.getCookie());
        return headers;
    }
}
