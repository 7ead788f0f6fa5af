/*
 * Removes a device's permission link on the backend with one DELETE request, optionally asking for
 * a factory reset, and reports to the registered Listener. The device id and the reset option go
 * in the query string and the StartApplication session cookie goes in the header. Each call picks
 * its endpoint from isDevUser().
 */
package de.talrolor.haveltec.ilockit.network;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;

import java.util.HashMap;
import java.util.Map;

public class UseCaseFactoryReset {

    private static final String LOG_TAG = UseCaseFactoryReset.class.getName();

    /**
     * Counts failures across calls on this instance. It is post-incremented, so the first error
     * reports 0.
     */
    private int errorTries = 0;

    private String url = "https://prod.cyclevault.example/api/permissions/ilockit?deviceId=";
    private String debug_url = "https://staging.cyclevault.example/api/permissions/ilockit?deviceId=";

    private VolleyRequestQueue queue;

    private Listener listener;

    public UseCaseFactoryReset() {
        queue = VolleyRequestQueue.getInstance(StartApplication.getAppContext());
    }

    /**
     * option is written as a decimal integer into factoryReset. For example, deviceId "A1" with
     * option 1 produces "...?deviceId=A1&factoryReset=1". deviceId is not URL-encoded.
     */
    public void unlinkDevice(String deviceId, int option) {

        Log.d(LOG_TAG, "unlinkDevice: " + deviceId);

        String tempUrl = StartApplication.getUser_2().isDevUser() ? debug_url : url;

        tempUrl += deviceId + "&factoryReset=" + option;

        StringRequest deviceUnlink = new StringRequest(Request.Method.DELETE, tempUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The raw response string is passed on without parsing.
                        listener.onDeviceUnlink(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onError(error, errorTries++);
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();

                headers.put("Content-Type", "application/json");
                headers.put("Cookie", StartApplication.getCookie());

                return headers;
            }
        };

        deviceUnlink.setRetryPolicy(VolleyRequestQueue.createDefaultRetryPolicy());

        queue.addToRequestQueue(deviceUnlink);
    }

    public void registerListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onDeviceUnlink(String response);

        void onError(VolleyError error, int errorTries);
    }
}
