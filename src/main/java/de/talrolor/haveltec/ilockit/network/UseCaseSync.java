/*
 * Sends lock data (a color code, a label or a settings map) to the device sync endpoint as HTTP
 * PUT requests with JSON bodies, queued on the shared Volley queue. Each request picks the debug
 * or production URL from the user's dev flag and attaches the stored session cookie or leaves
 * headers to the request class. Responses are fanned out to the registered listeners, and one
 * errorTries counter per instance is shared by all requests. uploadAllSettings builds a full
 * settings map, registers a listener that stores a per-lock sync flag, and resends the map after
 * fetching a new session when an auth failure arrives.
 */
package de.talrolor.haveltec.ilockit.network;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import de.talrolor.haveltec.ilockit.common.BaseObservable;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.common.model.User;
import de.talrolor.haveltec.ilockit.screens.settings.AlarmSettings;
import de.talrolor.haveltec.ilockit.screens.settings.Settings;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UseCaseSync extends BaseObservable <UseCaseSync.Listener> {

    private static final String LOG_TAG = UseCaseSync.class.getName();
    /**
     * Every request body carries the lock id under this key; putSettings writes it into the
     * caller's map itself.
     */
    private static final String DEVICE_ID_ATTR_NAME = "deviceId";
    public static final String SOUND_ATTR_NAME = "sound";
    public static final String ALARM_ARMED_ATTR_NAME = "alarmArmed";
    public static final String ALARM_MODE_ATTR_NAME = "alarmMode";
    public static final String AUTO_OPEN_ATTR_NAME = "autoOpen";
    public static final String RSSI_OPEN_ATTR_NAME = "rssiOpen";
    public static final String RSSI_CLOSE_ATTR_NAME = "rssiClose";
    public static final String LABEL_ATTR_NAME = "label";
    public static final String DND_ACTIVE_ATTR_NAME = "dndActive";
    public static final String FIRMWARE_VERSION_ATTR_NAME = "firmwareVersion";

    private final VolleyRequestQueue queue;
    /**
     * Never reset in the code shown, and incremented once per listener on every error from any
     * request of this instance. Each listener gets the value before the increment: with one
     * listener, the first error reports 0 and leaves the field at 1.
     */
    private int errorTries = 0;

    public static final String URL_SYNC_DEVICES = "https://tracking.bikelock.example/api/devices/sync";

    public static final String DEBUG_URL_SYNC_DEVICES = "https://testserver.bikelock.example/api/devices/sync";

    public UseCaseSync() {
        queue = VolleyRequestQueue.getInstance(StartApplication.getAppContext());
    }


    public void syncColorCode (String lockId, String authId, String colorCode ) {
        JSONObject data = new JSONObject();
        try {
            data.put(DEVICE_ID_ATTR_NAME, lockId);
            data.put("authId", authId);
            data.put("colorCode", colorCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest postRequest;

            // The URL choice reads the dev flag of the application-wide user, not a user passed
            // in.
            postRequest = new JsonObjectRequest(Request.Method.PUT,StartApplication.getUser_2().isDevUser() ? DEBUG_URL_SYNC_DEVICES :  URL_SYNC_DEVICES, data, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    for (Listener listener : getListeners()) {
                        listener.onColorCodeSynchronized();
                    }
                }
            },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            for (Listener listener : getListeners()) {
                                listener.onError(error, errorTries++);
                            }
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Accept", "application/json");
                    // The session cookie is read when Volley builds the headers, so a session
                    // fetched before the request is sent is already used.
                    headers.put("Cookie", StartApplication.getCookie());
                    return headers;
                }
            };
        // Applies the shared 5000 ms timeout with Volley's default retry count and backoff
        // multiplier.
        postRequest.setRetryPolicy(VolleyRequestQueue.createDefaultRetryPolicy());
        queue.addToRequestQueue(postRequest);
    }

    /**
     * Only GPS locks with a non-null nickname are sent; failed checks are logged and return
     * without notifying any listener.
     */
    public void putLabel(Lock lock) {
        if(lock == null) {
            Log.e(LOG_TAG, "putLabel: lock cannot be null!");
            return;
        }

        if(!lock.isGPS()) {
            Log.e(LOG_TAG, "putLabel: setting label only possible for GPS lock!");
            return;
        }

        if(lock.getNickName() == null) {
            Log.e(LOG_TAG, "putLabel: label cannot be null!");
            return;
        }

        JSONObject data = new JSONObject();
        try {
            data.put(DEVICE_ID_ATTR_NAME, lock.getLockId());
            data.put(LABEL_ATTR_NAME, lock.getNickName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest putRequest;

            putRequest = new JsonObjectRequest(Request.Method.PUT, StartApplication.getUser_2().isDevUser() ? DEBUG_URL_SYNC_DEVICES : URL_SYNC_DEVICES, data, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d(LOG_TAG, "onResponse: " + response);
                    for (Listener listener : getListeners()) {
                        listener.onNickNameSynchronized();
                    }
                }
            },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e(LOG_TAG, "onErrorResponse: ", error);
                            for (Listener listener : getListeners()) {
                                listener.onError(error, errorTries++);
                            }
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Accept", "application/json");
                    // Unlike the color code request, this one also sets the body's content type
                    // explicitly.
                    headers.put("Content-Type", "application/json");
                    headers.put("Cookie", StartApplication.getCookie());
                    return headers;
                }
            };
        Log.d(LOG_TAG, "putLabel: " + putRequest.toString());
        putRequest.setRetryPolicy(VolleyRequestQueue.createDefaultRetryPolicy());
        queue.addToRequestQueue(putRequest);
    }

    /**
     * The URL is chosen from the user argument, and the map argument is changed in place, so
     * callers that reuse the map see the added lock id.
     */
    public void putSettings(final Lock lock, final User user, final Map<String, Object> attributes) {
        if(lock == null) {
            Log.e(LOG_TAG, "putSettings: lock cannot be null!");
            return;
        }

        if(!lock.isGPS()) {
            Log.e(LOG_TAG, "putSettings: put settings only possible for GPS lock!");
            return;
        }

        if(attributes == null) {
            Log.e(LOG_TAG, "putSettings: map of values cannot be null!");
            return;
        }


        Log.d(LOG_TAG, "putSettings: " + attributes.toString() + ", id: " + lock.getLockId());
        // Writing the id into the caller's map means a resend of the same map overwrites the key
        // with the same value.
        attributes.put(DEVICE_ID_ATTR_NAME, lock.getLockId());

        // JSONObject copies the map entries, so later changes to the map don't alter this request
        // body.
        JSONObject data = new JSONObject(attributes);
        JsonObjectRequest putRequest = new DefaultJsonObjectRequest(Request.Method.PUT, user.isDevUser() ? DEBUG_URL_SYNC_DEVICES : URL_SYNC_DEVICES, data, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(LOG_TAG, "onResponse: " + response);
                for (Listener listener : getListeners()) {
                    listener.onSettingsSynchronized();
                }
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(LOG_TAG, "onErrorResponse: " + error.toString(), error);

                        // The flag is keyed by the name of the application's current lock, not by
                        // the lock argument, so both must refer to the same lock for the flag to
                        // match.
                        SharedPreferencesManager.getInstance().save("IS_SETTINGS_SYNCHRONIZED_" + StartApplication.getLock().getName(), false);
                        for (Listener listener : getListeners()) {
                            listener.onError(error, errorTries++);
                        }
                    }
                });

        Log.d(LOG_TAG, "putSettings: " + putRequest.toString() );
        putRequest.setRetryPolicy(VolleyRequestQueue.createDefaultRetryPolicy());
        queue.addToRequestQueue(putRequest);
    }


    /**
     * Creates a fresh UseCaseSync on each call, so its errorTries count starts at 0 for every
     * upload.
     */
    public static void uploadAllSettings(final Lock lock, final User user, final Settings settings) {

        if(lock == null) {
            Log.e(LOG_TAG, "uploadAllSettings: lock cannot be null!");
            return;
        }

        if(user == null) {
            Log.e(LOG_TAG, "uploadAllSettings: user cannot be null!");
            return;
        }

        if(!lock.isGPS()) {
            Log.e(LOG_TAG, "uploadAllSettings: put settings only possible for GPS lock!");
            return;
        }

        final UseCaseSync useCaseSync = new UseCaseSync();

        Map<String, Object> syncAttributes = new HashMap<>();

        syncAttributes.put(SOUND_ATTR_NAME, settings.getSoundSettings().getSoundmode());
        syncAttributes.put(ALARM_ARMED_ATTR_NAME, settings.getAlarmSettings().isAlarm());
        // Sends only the second element of the byte array that AlarmSettings builds from the alarm
        // settings.
        syncAttributes.put(ALARM_MODE_ATTR_NAME, AlarmSettings.convertAlarmSettingsToByte(settings.getAlarmSettings())[1]);
        syncAttributes.put(AUTO_OPEN_ATTR_NAME, settings.getAutomaticSettings().getAutomode());
        syncAttributes.put(RSSI_OPEN_ATTR_NAME, settings.getAutomaticSettings().getDistanceOpen());
        syncAttributes.put(RSSI_CLOSE_ATTR_NAME, settings.getAutomaticSettings().getDistanceClose());
        syncAttributes.put(DND_ACTIVE_ATTR_NAME, lock.isDoNotDisturbModeActivated());
        syncAttributes.put(FIRMWARE_VERSION_ATTR_NAME, lock.getFirmwareVersion());

        useCaseSync.registerListener(new Listener() {
            @Override
            public void onSettingsSynchronized() {
                // Marks the current lock's settings as uploaded; putSettings' error path writes
                // false under the same key.
                SharedPreferencesManager.getInstance().save("IS_SETTINGS_SYNCHRONIZED_" + StartApplication.getLock().getName(), true);
            }

            @Override
            public void onColorCodeSynchronized() {

            }

            @Override
            public void onNickNameSynchronized() {

            }

            // With this as the only listener, auth failures report 0, 1 and 2 and each triggers a
            // resend, so at most three resends follow the first request; the fourth failure
            // reports 3 and stops. Other error types are dropped without a resend.
            @Override
            public void onError(VolleyError error, int errorTries) {
                // on an auth failure, fetch a new session and retry a limited number of times
                if(error instanceof AuthFailureError && errorTries <= 2) {
                    final Session session = new Session();
                    session.getSession(SharedPreferencesManager.getInstance().load("TOKEN", ""));
                    session.registerListener(new Session.Listener() {
                        @Override
                        public void newSessionFetched() {
                            // Resends the same map, which already holds the lock id from the first
                            // putSettings call.
                            useCaseSync.putSettings(lock, user, syncAttributes);
                        }

                    });
                }
            }
        });
        // First upload attempt; everything after it runs in the callbacks registered above.
        useCaseSync.putSettings(lock, user, syncAttributes);
    }

    public interface Listener {
        void onColorCodeSynchronized();
        void onNickNameSynchronized();
        void onSettingsSynchronized();
        /**
         * errorTries is the instance's counter before this notification's increment.
         */
        void onError(VolleyError error, int errorTries);
    }
}
