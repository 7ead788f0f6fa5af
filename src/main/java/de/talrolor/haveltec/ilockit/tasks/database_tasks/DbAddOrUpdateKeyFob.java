/*
 * Saves one key fob off the main thread through the key fob DAO's add-or-update helper, passing
 * the fob together with its own id as the lookup key. Only the first fob given to execute is used.
 * A constraint violation cancels the task without logging, and there is no callback.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.database.sqlite.SQLiteConstraintException;
import android.os.AsyncTask;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.settings.keyfob.KeyFob;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;

public class DbAddOrUpdateKeyFob extends AsyncTask<KeyFob, Void, Void> {

    private LockDatabase lockDatabase;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        lockDatabase = LockDatabase.getInstance(StartApplication.getAppContext());
    }

    @Override
    protected Void doInBackground(KeyFob... keyFobs) {
        try {
            lockDatabase.keyFobDao().checkIfKeyFobStillAddedIfYesUpdateOtherwiseAdd(keyFobs[0], keyFobs[0].getId());
        } catch (SQLiteConstraintException e) {
            this.cancel(true);
        }
        return null;
    }
}
