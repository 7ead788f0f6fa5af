/*
 * Inserts one alarm row off the main thread: onPreExecute fetches the database singleton on the
 * calling thread, then doInBackground adds only the first alarm passed to execute. A constraint
 * violation is printed and marks the task cancelled; no result or callback is produced either way.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.database.sqlite.SQLiteConstraintException;
import android.os.AsyncTask;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;

public class DbAddAlarm extends AsyncTask<Lock.Alarm, Void, Void> {

    private static final String LOG_TAG = DbAddAlarm.class.getName();
    private LockDatabase lockDatabase;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        lockDatabase = LockDatabase.getInstance(StartApplication.getAppContext());
    }

    @Override
    protected Void doInBackground(Lock.Alarm... alarms) {
        try {
            lockDatabase.alarmDao().addAlarm(alarms[0]);
        } catch (SQLiteConstraintException e) {
            e.printStackTrace();
            this.cancel(true);
        }

        return null;
    }
}
