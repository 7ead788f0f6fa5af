/*
 * Writes one key fob, the first execute argument, through the key fob DAO on a background thread,
 * with no callback.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.settings.keyfob.KeyFob;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;

public class DbUpdateKeyFob extends AsyncTask<KeyFob, Void, Void> {

   private LockDatabase lockDatabase;

    @Override
    protected void onPreExecute() {

        super.onPreExecute();

        lockDatabase = LockDatabase.getInstance(StartApplication.getAppContext());

    }

    @Override
    protected Void doInBackground(KeyFob... keyFobs) {

        // Only the first argument is used; any further ones are ignored.
        lockDatabase.keyFobDao().updateKeyFob(keyFobs[0]);

        return null;
    }

}
