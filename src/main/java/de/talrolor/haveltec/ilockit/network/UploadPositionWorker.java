/*
 * Uploads cached positions passed as JSON in the work input and deletes those cache rows once the
 * upload succeeds. doWork turns the "data" string into a list of Cache with Gson, starts
 * UseCasePositions.uploadPosition and registers a listener. On success the listener deletes the
 * same list through DbDeleteCache. An authentication error within the allowed tries fetches a new
 * session and uploads again. doWork does not wait for these callbacks and returns success once the
 * upload has been started.
 */
package de.talrolor.haveltec.ilockit.network;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.talrolor.haveltec.ilockit.network.model.Cache;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbDeleteCache;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class UploadPositionWorker extends Worker {
    private static final String LOG_TAG = UploadPositionWorker.class.getName();

    private LockDatabase lockDatabase;

    public UploadPositionWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        lockDatabase = LockDatabase.getInstance(context);
    }

    @NonNull
    @Override
    public Result doWork() {
        Gson gson = new Gson();
        // The anonymous TypeToken keeps the generic List<Cache> type for Gson, which a plain class
        // literal would lose to erasure.
        Type listType = new TypeToken<List<Cache>>(){}.getType();
        // Reads the "data" key. If it is absent, Gson returns null for the null string.
        String jsonCacheList = getInputData().getString("data");
        List<Cache> cache = gson.fromJson(jsonCacheList, listType);
        UseCasePositions useCasePositions = new UseCasePositions();
        try {
            useCasePositions.uploadPosition(cache);
            useCasePositions.registerListener(new UseCasePositions.Listener() {
                @Override
                public void onPositionUploaded() {
                    Log.d(LOG_TAG, "onPositionUploaded: ");
                    // Passes the same list that was uploaded to the delete task.
                    DbDeleteCache deleteCache = new DbDeleteCache();
                    deleteCache.execute(cache);
                }

                @Override
                public void onPositionsFetched(JSONArray jsonArray) {

                }

                @Override
                public void onError(VolleyError volleyError, int errorTries) {
                    Log.e(LOG_TAG, "onError: ", volleyError);
                    if (volleyError instanceof AuthFailureError) {
                        // While errorTries is at most 2, a new session is fetched and the same
                        // list is uploaded again. After that the error is only logged and the rows
                        // stay cached.
                        if (errorTries <= 2) {
                            Session session = new Session();
                            session.getSession(SharedPreferencesManager.getInstance().load("TOKEN", ""));
                            session.registerListener(new Session.Listener() {
                                @Override
                                public void newSessionFetched() {
                                    try {
                                        useCasePositions.uploadPosition(cache);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returned as soon as the upload has started. The callbacks run later and do not change
        // this result.
        return Result.success();
    }


}
