/*
 * Hands the first list of locks to the lock DAO's add-or-update helper in the background; nothing
 * is returned or reported. Unlike the insert tasks that catch constraint errors, no exception is
 * caught here, so a database error propagates out of doInBackground.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;

import java.util.List;

public class DbAddOrUpdateLocks extends AsyncTask<List<Lock>, Void, Void> {

    private LockDatabase lockDatabase;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        lockDatabase = LockDatabase.getInstance(StartApplication.getAppContext());
    }

    @Override
    protected Void doInBackground(List<Lock>... lockLists) {
        lockDatabase.lockDao().checkIfLocksStillAddedIfYesUpdateOtherwiseAdd(lockLists[0]);
        return null;
    }
}
