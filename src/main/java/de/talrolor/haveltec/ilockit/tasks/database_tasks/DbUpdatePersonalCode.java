/*
 * Writes a lock's new personal code to the database on a background thread by loading the stored
 * lock with the same id, copying only that code onto it, and saving it back.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;

public class DbUpdatePersonalCode extends AsyncTask<Lock, Void, Void> {

    private LockDatabase lockDatabase;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        lockDatabase = LockDatabase.getInstance(StartApplication.getAppContext());
    }

    @Override
    protected Void doInBackground(Lock... lock) {
        // Only the first lock passed is read.
        Lock lockOld = lockDatabase.lockDao().getLockById(lock[0].getId());
        lockOld.setPersCode(lock[0].getPersCode());
        lockDatabase.lockDao().updateLock(lockOld);
        return null;
    }
}
