/*
 * Writes one lock, the first execute argument, through the lock DAO on a background thread with no
 * callback; DbGetAllForALock uses it to persist a migrated long-term key.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;

public class DbUpdateLock extends AsyncTask<Lock, Void, Void> {

   private LockDatabase lockDatabase;

    @Override
    protected void onPreExecute() {

        super.onPreExecute();

        lockDatabase = LockDatabase.getInstance(StartApplication.getAppContext());

    }

    @Override
    protected Void doInBackground(Lock... locks) {

        // Any extra locks passed to execute are ignored.
        lockDatabase.lockDao().updateLock(locks[0]);

        return null;
    }

}
