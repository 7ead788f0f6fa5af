/*
 * Stores one cache entry, then reads back every cached entry for the current application lock and
 * schedules an upload of that list as JSON. The insert and read run in doInBackground. Gson
 * serialization and the call into NetworkWorkerStarter happen on the main thread in onPostExecute.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;

import com.google.gson.Gson;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.network.NetworkWorkerStarter;
import de.talrolor.haveltec.ilockit.network.model.Cache;
import de.talrolor.haveltec.ilockit.storage.CacheDatabase;

import java.util.List;

public class DbInsertCacheData extends AsyncTask<Cache, Void, List<Cache>> {

    private CacheDatabase cacheDatabase;

    @Override
    protected void onPreExecute() {

        super.onPreExecute();

        cacheDatabase = CacheDatabase.getInstance(StartApplication.getAppContext());
    }

    @Override
    protected List<Cache> doInBackground(Cache... caches) {

        cacheDatabase.cacheDao().insert(caches[0]);

        // Reads by the lock id of StartApplication.getLock(), not by a field of the inserted
        // entry, so the upload covers all cached entries of the active lock.
        return cacheDatabase.cacheDao().getCacheByDeviceId(StartApplication.getLock().getLockId());
    }

    @Override
    protected void onPostExecute(List<Cache> cache) {
        super.onPostExecute(cache);

        Gson gson = new Gson();

        NetworkWorkerStarter.onTimeUploadPosition(StartApplication.getAppContext(), gson.toJson(cache));
    }
}
