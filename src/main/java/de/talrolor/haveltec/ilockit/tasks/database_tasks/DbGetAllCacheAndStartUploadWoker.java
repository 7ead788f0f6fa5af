/*
 * Reads all cache entries in the background and delivers them to a listener on the main thread.
 * The database singleton is fetched in onPreExecute, doInBackground returns the DAO's full list,
 * and onPostExecute passes it to onCompleted; what happens to the list is up to the listener.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.network.model.Cache;
import de.talrolor.haveltec.ilockit.storage.CacheDatabase;

import java.util.List;

public class DbGetAllCacheAndStartUploadWoker extends AsyncTask<Void, Void, List<Cache>> {

    private CacheDatabase cacheDatabase;
    private DatabaseListener databaseListener;

    public DbGetAllCacheAndStartUploadWoker(DatabaseListener listener) {
        databaseListener = listener;
    }

    /**
     * Only a completion callback is defined, so a cancelled read reports nothing to the listener.
     */
    public interface DatabaseListener {
        void onCompleted(List<Cache> cacheList);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        cacheDatabase = CacheDatabase.getInstance(StartApplication.getAppContext());
    }

    @Override
    protected List<Cache> doInBackground(Void... nothing) {
        return cacheDatabase.cacheDao().getCache();
    }

    @Override
    protected void onPostExecute(List<Cache> cacheList) {
        super.onPostExecute(cacheList);
        databaseListener.onCompleted(cacheList);
    }
}
