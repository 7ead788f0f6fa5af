/*
 * Links, lists and re-keys lock devices on the backend. Each public method builds one Volley JSON
 * request and passes the parsed reply to the single registered Listener. setDevice posts a
 * device's identity and keys, getDevice and getDevices read the devices endpoint with or without
 * an id filter, and putKey sends a new key set with PUT. Every request carries the session cookie
 * from StartApplication, so a signed-in session is needed first, and each call picks its endpoint
 * from isDevUser(). All four requests share errorTries and the one onError callback, so an error
 * report does not say which request failed.
 */
package de.talrolor.haveltec.ilockit.network;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.helper.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UseCaseDevices {

    private static final String LOG_TAG = UseCaseDevices.class.getName();

    /**
     * One failure counter for all requests of this instance. It is never reset here.
     */
    private int errorTries = 0;
    private Listener listener;
    private String urlSetDevice = "https://prod.cyclevault.example/api/permissions/ilockit";
    private String debug_urlSetDevice = "https://staging.cyclevault.example/api/permissions/ilockit";
    private String urlGetDevice = "https://prod.cyclevault.example/api/devices";
    private String debug_urlGetDebice = "https://staging.cyclevault.example/api/devices";
    private String urlPutKey = "https://prod.cyclevault.example/api/devices/sync";
    private String debug_urlPutKey = "https://staging.cyclevault.example/devices/sync";

    private VolleyRequestQueue queue;

    public UseCaseDevices() {
        queue = VolleyRequestQueue.getInstance(StartApplication.getAppContext());
    }

    /**
     * Builds the JSON body from the arguments, adds hwId as the hex string produced by the Utils
     * calls, and posts it to the permissions endpoint. The reply object goes to onDeviceLinked.
     */
    public void setDevice(String name, String deviceId, String authId, String mac, String ltk, String colorCode) {

        JSONObject object = new JSONObject();
        try {
            object.put("deviceName", name);
            object.put("uniqueId", deviceId);
            object.put("authId", authId);
            object.put("ltk", ltk);
            object.put("mac", mac);
            object.put("hwId", Utils.byteArrayToHex(Utils.getUniqeHexID()));
            object.put("colorCode", colorCode);

            Log.d(LOG_TAG, "setDevice: " + name);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest setDevice = new JsonObjectRequest(Request.Method.POST,
                StartApplication.getUser_2().isDevUser() ? debug_urlSetDevice : urlSetDevice, object,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        listener.onDeviceLinked(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Post-increment passes the count from before this failure, so the first
                        // error reports 0, while UseCaseAccount reports 1 for its first error.
                        listener.onError(error, errorTries++);
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();

                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("Cookie", StartApplication.getCookie());

                return headers;
            }
        };

        // A 5000 ms timeout with zero retries means the link request is sent once, and a slow or
        // failed attempt goes straight to onError.
        setDevice.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0));

        Log.d(LOG_TAG, "setDevice: " + setDevice.toString());

        queue.addToRequestQueue(setDevice);
    }

    /**
     * Fetches the devices that match id. The result arrives as an array at onDeviceFetched, which
     * is kept apart from the onDevicesFetched callback that getDevices uses.
     */
    public void getDevice(final String id) {

        String tempGetDeviceUrlTest = StartApplication.getUser_2().isDevUser() ? debug_urlGetDebice : urlGetDevice;
        // The id is appended without URL encoding, so it must already be query-safe.
        String devicesUrl = tempGetDeviceUrlTest + "?id=" + id;

        JsonArrayRequest getDevices = new JsonArrayRequest(Request.Method.GET, devicesUrl, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        listener.onDeviceFetched(response);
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

                HashMap<String, String> headers = new HashMap<String, String>();

                headers.put("Accept", "application/json");
                headers.put("Cookie", StartApplication.getCookie());

                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<>();

                params.put("id", id);

                return params;
            }
        };

        getDevices.setRetryPolicy(VolleyRequestQueue.createDefaultRetryPolicy());

        queue.addToRequestQueue(getDevices);
    }

    /**
     * Uses the same endpoint as getDevice without an id filter, and the array goes to
     * onDevicesFetched.
     */
    public void getDevices() {

        String tempGetDeviceUrlTest = StartApplication.getUser_2().isDevUser() ? debug_urlGetDebice : urlGetDevice;

        JsonArrayRequest getDevices = new JsonArrayRequest(Request.Method.GET, tempGetDeviceUrlTest, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        listener.onDevicesFetched(response);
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

                HashMap<String, String> headers = new HashMap<>();

                headers.put("Accept", "application/json");
                headers.put("Cookie", StartApplication.getCookie());

                return headers;
            }
        };

        getDevices.setRetryPolicy(VolleyRequestQueue.createDefaultRetryPolicy());

        queue.addToRequestQueue(getDevices);
    }

    /**
     * Sends the four key fields with PUT to the sync endpoint. Only success or failure reaches the
     * listener, because onKeySync takes no arguments.
     */
    public void putKey(String deviceId, String authId, String mac, String ltk) {

        JSONObject object = new JSONObject();
        try {
            object.put("deviceId", deviceId);
            object.put("authId", authId);
            object.put("mac", mac);
            object.put("ltk", ltk);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = StartApplication.getUser_2().isDevUser() ? debug_urlPutKey : urlPutKey;

        JsonObjectRequest putKey = new JsonObjectRequest(Request.Method.PUT, url, object,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.d(LOG_TAG, "onResponse: " + response);
                        // The response object is logged and then dropped.
                        listener.onKeySync();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(LOG_TAG, "onErrorResponse: ", error);
                        listener.onError(error, errorTries++);
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();

                headers.put("Accept", "application/json");
                headers.put("Cookie", StartApplication.getCookie());

                return headers;
            }
        };

        Log.d(LOG_TAG, "putKey: " + putKey.toString());

        putKey.setRetryPolicy(VolleyRequestQueue.createDefaultRetryPolicy());

        queue.addToRequestQueue(putKey);
    }

    public void registerListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * onDeviceFetched and onDevicesFetched both receive arrays from the same endpoint and differ
     * only in which method asked. onError serves all four requests.
     */
    public interface Listener {

        void onDevicesFetched(JSONArray devices);

        void onDeviceFetched(JSONArray devices);

        void onDeviceLinked(JSONObject object);

        void onKeySync();

        void onError(VolleyError error, int errorTries);
    }
}
