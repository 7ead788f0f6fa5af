/*
 * Deletes one lock row by the id given as the first execute argument, on a background thread. The
 * listener gets onCompleted after a normal run or onCancelled when the task was cancelled,
 * following AsyncTask's callback rules.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;
import android.util.Log;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

public class DbRemoveLock extends AsyncTask<Integer, Void, Void> {

    private static final String LOG_TAG = DbRemoveLock.class.getCanonicalName();

    private LockDatabase lockDatabase;
    private final DatabaseListener databaseListener;
    private SharedPreferencesManager sharedPreferencesManager;

    public DbRemoveLock(DatabaseListener databaseListener) {
        this.databaseListener = databaseListener;
    }

    @Override
    protected void onPreExecute() {

        super.onPreExecute();

        lockDatabase = LockDatabase.getInstance(StartApplication.getAppContext());
        sharedPreferencesManager = SharedPreferencesManager.getInstance();
    }


    @Override
    protected Void doInBackground(Integer... integers) {
        // Only removeLockById is called here; DbRemoveAllLogbookData is the task that clears
        // alarms, GPS data and lock states for an id.
        lockDatabase.lockDao().removeLockById(integers[0]);

        Log.d(LOG_TAG, "doInBackground: REMOVE LOCK "+integers[0]);

        return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        databaseListener.onCancelled();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        databaseListener.onCompleted();
    }

    public interface DatabaseListener {
        void onCompleted();

        void onCancelled();
    }
}
