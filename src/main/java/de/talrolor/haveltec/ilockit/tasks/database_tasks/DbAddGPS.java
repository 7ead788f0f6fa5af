/*
 * Writes one GPS data record for a lock on a background thread. The database singleton is fetched
 * in onPreExecute before the work starts, and only the first record handed to execute is inserted.
 * A constraint violation is printed and cancels the task, and nothing is reported to the caller.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.database.sqlite.SQLiteConstraintException;
import android.os.AsyncTask;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;

public class DbAddGPS extends AsyncTask<Lock.LockGPSData, Void, Void> {

    private static final String LOG_TAG = DbAddGPS.class.getName();
    private LockDatabase lockDatabase;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        lockDatabase = LockDatabase.getInstance(StartApplication.getAppContext());
    }

    @Override
    protected Void doInBackground(Lock.LockGPSData... lockGPSData) {
        try {
            lockDatabase.lockGPSDao().addLockGPSData(lockGPSData[0]);
        } catch (SQLiteConstraintException e) {
            e.printStackTrace();
            cancel(true);
        }
        return null;
    }
}
