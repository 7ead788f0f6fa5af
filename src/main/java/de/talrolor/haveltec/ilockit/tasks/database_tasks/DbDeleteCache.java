/*
 * Deletes the given cache entries from the cache database on a background thread. The database
 * singleton is fetched in onPreExecute, and only the first list passed to execute is deleted.
 * Nothing is returned, and exceptions are not caught.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.network.model.Cache;
import de.talrolor.haveltec.ilockit.storage.CacheDatabase;

import java.util.List;

public class DbDeleteCache extends AsyncTask<List<Cache>, Void, Void> {

    private CacheDatabase cacheDatabase;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        cacheDatabase = CacheDatabase.getInstance(StartApplication.getAppContext());
    }

    @Override
    protected Void doInBackground(List<Cache>... cacheLists) {
        cacheDatabase.cacheDao().deleteCache(cacheLists[0]);
        return null;
    }
}
