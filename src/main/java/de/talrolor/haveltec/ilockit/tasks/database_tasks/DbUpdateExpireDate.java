/*
 * Copies the expire date of a given lock onto the stored GPS lock with the same lock id and writes
 * that row back. A null lock, null lock id or null expire date is logged and ignored. The match
 * comes from scanning only the GPS locks returned by the DAO, so other locks are never updated.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;
import android.util.Log;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;

import java.util.ListIterator;

public class DbUpdateExpireDate extends AsyncTask<Lock, Void, Void> {

    private static final String LOG_TAG = DbUpdateExpireDate.class.getCanonicalName();

    private LockDatabase lockDatabase;

    @Override
    protected void onPreExecute() {

        super.onPreExecute();

        lockDatabase = LockDatabase.getInstance(StartApplication.getAppContext());
    }

    @Override
    protected Void doInBackground(Lock... locks) {

        if (locks[0] == null) {

            Log.e(LOG_TAG, "doInBackground: requested lock is null!");

            return null;
        }


        // equals is called on getLockId below, so a null lock id has to be rejected here.
        if (locks[0].getLockId() == null) {

            Log.e(LOG_TAG, "doInBackground: Lock cannot be null!");

            return null;
        }

        if (locks[0].getExpireDate() == null) {

            Log.e(LOG_TAG, "doInBackground: Expire date cannot be null!");

            return null;
        }


        Lock dbLock = null;

        ListIterator<Lock> iterator = lockDatabase.lockDao().getAllGPSLocks().listIterator();

        // The dbLock == null condition stops the scan at the first match; if two rows share a lock
        // id, only the first is updated.
        while (iterator.hasNext() && dbLock == null) {

            Lock iterGpsLock = iterator.next();

            if (locks[0].getLockId().equals(iterGpsLock.getLockId())) {

                dbLock = iterGpsLock;
            }
        }

        if (dbLock != null) {

            // Only the expire date comes from the argument; the stored row is what gets written,
            // so its other fields keep their database values.
            dbLock.setExpireDate(locks[0].getExpireDate());

            lockDatabase.lockDao().updateLock(dbLock);

            Log.d(LOG_TAG, "doInBackground: updated expire date of lock " + dbLock.getName() + " lockId=" + dbLock.getLockId());
        } else {

            Log.e(LOG_TAG, "doInBackground: lock with id " + locks[0].getId() + " not found in database!");
        }

        return null;
    }
}
