/*
 * Reads all GPS locks from the lock DAO on a background thread and returns the list to the
 * listener on the main thread. The database singleton is fetched in onPreExecute so it is ready
 * before doInBackground runs.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;

import java.util.List;

public class DbGetAllGPSLocks extends AsyncTask<Void, Void, List<Lock>> {

    private LockDatabase lockDatabase;
    private DatabaseListener listener;

    public DbGetAllGPSLocks(DatabaseListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {

        super.onPreExecute();

        lockDatabase = LockDatabase.getInstance(StartApplication.getAppContext());
    }

    @Override
    protected void onPostExecute(List<Lock> locks) {
        super.onPostExecute(locks);

        // Passes on the list object returned by the DAO without filtering it.
        listener.onGetGPSLockList(locks);
    }

    @Override
    protected List<Lock> doInBackground(Void... voids) {

        return lockDatabase.lockDao().getAllGPSLocks();
    }

    public interface DatabaseListener {
        void onGetGPSLockList(List<Lock> gpsLocks);
    }
}
