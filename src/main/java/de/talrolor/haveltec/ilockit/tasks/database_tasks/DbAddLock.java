/*
 * Inserts one lock, reads the stored row back and reports it to a listener on the main thread.
 * onPreExecute fetches the preferences and database singletons, and doInBackground inserts the
 * first lock and reloads it by the generated row id. onPostExecute records the lock's MAC address
 * as the last selected device before calling onCompleted. A constraint violation cancels the task,
 * so onCancelled reaches the listener instead.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.database.sqlite.SQLiteConstraintException;
import android.os.AsyncTask;
import android.util.Log;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

public class DbAddLock extends AsyncTask<Lock, Void, Lock> {

    private static final String LOG_TAG = DbAddLock.class.getName();

    private LockDatabase lockDatabase;
    private SharedPreferencesManager sharedPreferencesManager;
    private DatabaseListener databaseListener;

    public DbAddLock(DatabaseListener listener) {
        databaseListener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        sharedPreferencesManager = SharedPreferencesManager.getInstance();
        lockDatabase = LockDatabase.getInstance(StartApplication.getAppContext());
    }

    @Override
    protected void onPostExecute(Lock lock) {
        super.onPostExecute(lock);
        sharedPreferencesManager.save("LAST_SELECTED_DEVICE", lock.getMacAddress());
        databaseListener.onCompleted(lock);
    }

    @Override
    protected Lock doInBackground(Lock... locks) {
        Log.i(LOG_TAG, "doInBackground: DO DATABASE WORK");
        try {
            // The insert returns the new row id, narrowed to int for the lookup; reading the row
            // back returns the lock exactly as stored.
            long id = lockDatabase.lockDao().addLock(locks[0]);
            return lockDatabase.lockDao().getLockById((int) id);
        } catch (SQLiteConstraintException e) {
            e.printStackTrace();
            // After cancel, onPostExecute is skipped, so this null never reaches onCompleted.
            this.cancel(true);
            return null;
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        databaseListener.onCancelled();
    }

    public interface DatabaseListener {
        void onCompleted(Lock lock);
        void onCancelled();
    }
}
