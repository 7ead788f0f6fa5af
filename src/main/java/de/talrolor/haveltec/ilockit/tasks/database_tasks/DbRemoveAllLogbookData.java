/*
 * Deletes the alarms, GPS data and lock states stored for one id, given as the first execute
 * argument, on a background thread; there is no listener and no result.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;

public class DbRemoveAllLogbookData extends AsyncTask<Integer, Void, Void> {

    private LockDatabase lockDatabase;

    @Override
    protected void onPreExecute() {

        super.onPreExecute();

        lockDatabase = LockDatabase.getInstance(StartApplication.getAppContext());

    }

    @Override
    protected Void doInBackground(Integer... integers) {

        // All three deletes use the same id and run in sequence; if one throws, the ones after it
        // are skipped.
        lockDatabase.alarmDao().deleteAlarms(integers[0]);
        lockDatabase.lockGPSDao().deleteLockGPSData(integers[0]);
        lockDatabase.lockstateDao().deleteLockstates(integers[0]);

        return null;
    }

}
