/*
 * Reads and uploads a device's recorded positions through the backend's positions endpoint.
 * getPositions sends a GET with a from/to time range and the device id in the query, defaults the
 * range to the last two weeks, and passes the JSON array to the listener. uploadPosition posts a
 * list of Cache entries, serialized by Gson as one JSON array. Both send the StartApplication
 * session cookie, pick staging or production per call from isDevUser(), and share errorTries and
 * onError.
 */
package de.talrolor.haveltec.ilockit.network;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.network.model.Cache;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.threeten.bp.ZoneOffset;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;

public class UseCasePositions {

    /**
     * One failure count for both requests. The error callbacks post-increment it, so the first
     * failure reports 0.
     */
    private int errorTries = 0;

    private String url = "https://prod.cyclevault.example/api/positions";
    private String debug_url = "https://staging.cyclevault.example/api/positions";

    private Listener listener;
    private VolleyRequestQueue queue;

    public UseCasePositions() {
        queue = VolleyRequestQueue.getInstance(StartApplication.getAppContext());
    }

    /**
     * fromDate and toDate are inserted verbatim, so a range given by the caller must already be
     * query-safe. The default below applies only when both are null.
     */
    public void getPositions(String deviceId, String fromDate, String toDate) {

        // without a range, fetch the last two weeks in UTC
        if (fromDate == null && toDate == null) {

            // The pattern keeps minutes, drops seconds and appends a literal Z. now() is read
            // separately for each end, so the span is two weeks plus the brief time between the
            // two reads.
            fromDate = ZonedDateTime.now(ZoneOffset.UTC).minusWeeks(2).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm'Z'"));
            toDate = ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm'Z'"));
        }

        String tempUrl = StartApplication.getUser_2().isDevUser() ? debug_url : url;

        // For example, deviceId "42" gives "...?from=<from>&to=<to>&deviceId=42". None of the
        // values is URL-encoded.
        tempUrl += "?from=" + fromDate + "&to=" + toDate + "&deviceId=" + deviceId;

        JsonArrayRequest getPositions = new JsonArrayRequest(Request.Method.GET, tempUrl, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        listener.onPositionsFetched(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onError(error, errorTries++);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();

                headers.put("Accept", "application/json");
                headers.put("Cookie", StartApplication.getCookie());

                return headers;
            }
        };

        Log.d("UseCasePositions", "getPositions: " + getPositions.getUrl());

        getPositions.setRetryPolicy(VolleyRequestQueue.createDefaultRetryPolicy());

        queue.addToRequestQueue(getPositions);
    }

    /**
     * Sends the whole list in a single POST. onPositionUploaded is told only of success and
     * receives no response body.
     */
    public void uploadPosition(List<Cache> positionsCache) throws JSONException {

        final Gson gson = new Gson();

        String tempUrl = StartApplication.getUser_2().isDevUser() ? debug_url : url;

        // Unlike getPositions, no retry policy is set here, so the default that Volley's Request
        // constructor installs applies.
        StringRequest storePosition = new StringRequest(Request.Method.POST, tempUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        listener.onPositionUploaded();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onError(error, errorTries++);
                    }
                }) {

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    // Every Java platform must support UTF-8, so the catch branch below is not
                    // expected to run. If it did, no body would be sent.
                    return gson.toJson(positionsCache).getBytes("utf-8");
                } catch (UnsupportedEncodingException e) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                            gson.toJson(positionsCache), "utf-8");
                    return null;
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> headers = new HashMap<>();

                headers.put("Accept", "application/json");
                headers.put("Cookie", StartApplication.getCookie());

                return headers;
            }

            @Override
            public String getBodyContentType() {
                // This matches the JSON body from getBody, and Volley sends it as the request's
                // Content-Type.
                return "application/json; charset=utf-8";
            }
        };

        Log.d("USE_CASE_POSITIONS", "uploadPosition: " + queue.toString());

        queue.addToRequestQueue(storePosition);
    }

    public void registerListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {

        void onPositionsFetched(JSONArray array);

        void onPositionUploaded();

        void onError(VolleyError error, int errorTries);
    }
}
