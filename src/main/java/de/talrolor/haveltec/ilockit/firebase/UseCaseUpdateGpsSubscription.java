/*
 * Looks up one lock in the backend device data and stores its expiry date. updateExpireDate
 * registers a callback on a fresh UseCaseDevices, then requests the lock's id; the reply arrives
 * in onDeviceFetched. The listener must be set before the reply, since the success, not-found,
 * JSON and network paths all call it.
 */
package de.talrolor.haveltec.ilockit.firebase;

import com.android.volley.VolleyError;

import de.talrolor.haveltec.ilockit.network.UseCaseDevices;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbUpdateExpireDate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a GPS lock's device entry from the backend and stores its expiry date in the lock.
 */
public class UseCaseUpdateGpsSubscription {

    private UpdateGpsSubscriptionListener listener;

    public void setListener(UpdateGpsSubscriptionListener listener) {
        this.listener = listener;
    }

    public void updateExpireDate(final Lock lock) {
        UseCaseDevices useCaseDevices = new UseCaseDevices();
        useCaseDevices.registerListener(new UseCaseDevices.Listener() {
            @Override
            public void onDeviceFetched(JSONArray devices) {
                try {
                    // The first entry whose id equals the lock id wins; its date is set on the
                    // lock, saved to the database and reported.
                    for (int i = 0; i < devices.length(); i++) {
                        JSONObject device = devices.getJSONObject(i);
                        if (device.optString("id").equals(lock.getLockId())) {
                            lock.setExpireDate(device.getString("expiryDate"));
                            new DbUpdateExpireDate().execute(lock);
                            listener.onSubscriptionUpdated(lock);
                            return;
                        }
                    }
                    // Reached when no entry matched, including an empty array.
                    listener.onSubscriptionUpdateError(new JSONException("device " + lock.getLockId() + " not found"));
                } catch (JSONException e) {
                    listener.onSubscriptionUpdateError(e);
                }
            }

            @Override
            public void onError(VolleyError error, int errorTries) {
                listener.onSubscriptionUpdateError(error);
            }

            // These callbacks belong to other requests and are ignored here.
            @Override
            public void onDevicesFetched(JSONArray devices) {
            }

            @Override
            public void onDeviceLinked(JSONObject object) {
            }

            @Override
            public void onKeySync() {
            }
        });
        useCaseDevices.getDevice(lock.getLockId());
    }

    public interface UpdateGpsSubscriptionListener {
        void onSubscriptionUpdated(Lock gpsLock);

        void onSubscriptionUpdateError(Exception e);
    }
}
