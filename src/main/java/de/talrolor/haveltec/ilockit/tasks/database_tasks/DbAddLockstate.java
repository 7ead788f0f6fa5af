/*
 * Adds one lock state row in the background. onPreExecute obtains the shared database instance,
 * and doInBackground inserts only the first state passed to execute. On a constraint violation the
 * stack trace is printed and the task is cancelled; there is no listener, so the caller learns of
 * neither success nor failure.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.database.sqlite.SQLiteConstraintException;
import android.os.AsyncTask;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;

public class DbAddLockstate extends AsyncTask<Lock.Lockstate, Void, Void> {

    private static final String LOG_TAG = DbAddLockstate.class.getName();
    private LockDatabase lockDatabase;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        lockDatabase = LockDatabase.getInstance(StartApplication.getAppContext());
    }

    @Override
    protected Void doInBackground(Lock.Lockstate... lockstates) {
        try {
            lockDatabase.lockstateDao().addLockstate(lockstates[0]);
        } catch (SQLiteConstraintException e) {
            e.printStackTrace();
            this.cancel(true);
        }
        return null;
    }
}
