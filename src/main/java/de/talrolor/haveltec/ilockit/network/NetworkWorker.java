/*
 * Registers the current lock with the server as a WorkManager job and waits for the outcome.
 * doWork calls UseCaseDevices.setDevice with the lock's data and then blocks on a latch.
 * onDeviceLinked stores the returned id and expiry date in the database and preferences, onError
 * sets failure, and onStopped releases the wait. An authentication failure within the allowed
 * tries fetches a new session and repeats setDevice instead of ending the work.
 */
package de.talrolor.haveltec.ilockit.network;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.helper.Utils;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.CountDownLatch;

public class NetworkWorker extends Worker {

    private static final String LOG_TAG = NetworkWorker.class.getName();

    private LockDatabase lockDatabase;
    private VolleyRequestQueue queue;
    /**
     * Set by the callbacks; doWork waits for them before returning it.
     */
    private volatile Result result = Result.failure();
    /**
     * Counted down by a completed link, a final error or onStopped. Once the count is zero,
     * further countDown calls have no effect.
     */
    private final CountDownLatch done = new CountDownLatch(1);

    public NetworkWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        lockDatabase = LockDatabase.getInstance(context);
        queue = VolleyRequestQueue.getInstance(StartApplication.getAppContext());
    }

    @NonNull
    @Override
    public Result doWork() {
        Lock lock = StartApplication.getLock();
        Log.d(LOG_TAG, "doWork started");
        try {
            // The long-term key is sent as Base64 without line breaks. It is computed once and
            // reused by the retry after a new session.
            String base64 = Base64.encodeToString(lock.getLongTermKey(), Base64.NO_WRAP);
            UseCaseDevices useCaseDevices = new UseCaseDevices();
            useCaseDevices.registerListener(new UseCaseDevices.Listener() {

                @Override
                public void onKeySync() {
                }

                @Override
                public void onDevicesFetched(JSONArray jsonArray) {

                }

                @Override
                public void onDeviceFetched(JSONArray jsonArray) {

                }

                @Override
                public void onDeviceLinked(JSONObject jsonObject) {
                    try {
                        lock.setLockId(jsonObject.getString("id"));
                        lock.setExpireDate(jsonObject.getString("expiryDate"));
                        lockDatabase.lockDao().updateLock(lock);
                        // save state in shared preferences
                        SharedPreferencesManager.getInstance().save(lock.getName() + "_DEVICE_LINKED", true);
                        // Success is set only after the id, the expiry date, the database row and
                        // the linked flag have all been stored.
                        result = Result.success();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        result = Result.failure();
                    }
                    // Released after either outcome, so doWork returns.
                    done.countDown();
                }

                @Override
                public void onError(VolleyError volleyError, int errorTries) {
                    Log.e(LOG_TAG, "NetworkWorker: onError: ", volleyError);
                    if (volleyError instanceof AuthFailureError) {
                        // While errorTries is at most 2, a new session is fetched and setDevice is
                        // repeated. Returning here leaves the latch closed, so doWork waits for
                        // the result of that retry.
                        if (errorTries <= 2) {
                            Session session = new Session();
                            // Uses the stored token, or an empty string if none was saved.
                            session.getSession(SharedPreferencesManager.getInstance().load("TOKEN", ""));
                            session.registerListener(new Session.Listener() {
                                @Override
                                public void newSessionFetched() {
                                    useCaseDevices.setDevice(lock.getName(),
                                            lock.getUniqueGPSId(),
                                            Utils.byteArrayToHex(Base64.decode(lock.getAuthId(), Base64.DEFAULT)),
                                            lock.getMacAddress(), base64, lock.getPersCode());
                                }
                            });
                            return;
                        }
                    }
                    result = Result.failure();
                    done.countDown();
                }
            });
            // The Base64 auth id is decoded and sent as hex.
            useCaseDevices.setDevice(lock.getName(), lock.getUniqueGPSId(), Utils.byteArrayToHex(Base64.decode(lock.getAuthId(), Base64.DEFAULT)), lock.getMacAddress(), base64, lock.getPersCode());
            // Blocks the worker's background thread until a callback or onStopped releases the
            // latch.
            done.await();
        } catch (Exception e) {
            // An exception before or during the wait, including an interrupt, leaves result
            // unchanged. That is failure unless a callback has already set it.
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void onStopped() {
        super.onStopped();
        // Releases a doWork that is still waiting when WorkManager stops the job, so it returns
        // the current result.
        done.countDown();
    }
}
