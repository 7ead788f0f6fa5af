/*
 * Reads every lock row on a background thread and delivers the list to the listener on the main
 * thread. The listener's onStart hook fires inside doInBackground, so it runs on the worker thread
 * just before the query.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;

import java.util.List;

public class DbGetAllLocks extends AsyncTask<Void, Void, List<Lock>> {

    private LockDatabase lockDatabase;

    private DatabaseListener listener;

    public DbGetAllLocks(DatabaseListener listener) {
        this.listener = listener;
    }

    @Override
    protected List<Lock> doInBackground(Void... voids) {

        // Runs on the worker thread, not the main thread, before the lock query starts.
        listener.onStart();

        return lockDatabase.lockDao().getAllLocks();
    }

    @Override
    protected void onPreExecute() {

        super.onPreExecute();

        lockDatabase = LockDatabase.getInstance(StartApplication.getAppContext());
    }

    @Override
    protected void onPostExecute(List<Lock> locks) {
        super.onPostExecute(locks);

        listener.onGetLockList(locks);
    }

    public interface DatabaseListener {

        void onGetLockList(List<Lock> lockList);

        void onStart();
    }
}
