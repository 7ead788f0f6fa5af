/*
 * Removes every cache entry stored for one device id: doInBackground looks up the entries for the
 * first id passed, then deletes that list through the cache DAO. Nothing is returned; an id with
 * no entries yields an empty list, and so nothing is deleted.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.network.model.Cache;
import de.talrolor.haveltec.ilockit.storage.CacheDatabase;

import java.util.List;

public class DbDeleteCacheForDeviceId extends AsyncTask<String, Void, Void> {

    private CacheDatabase cacheDatabase;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        cacheDatabase = CacheDatabase.getInstance(StartApplication.getAppContext());
    }

    @Override
    protected Void doInBackground(String... cache) {
        List<Cache> cacheList = cacheDatabase.cacheDao().getCacheByDeviceId(cache[0]);

        cacheDatabase.cacheDao().deleteCache(cacheList);
        return null;
    }
}
