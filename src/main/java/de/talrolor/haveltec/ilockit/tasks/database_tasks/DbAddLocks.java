/*
 * Inserts a list of locks in the background and hands the whole lock table back to a listener.
 * doInBackground inserts only the first list passed, then reads all locks, and onPostExecute
 * passes them to onCompleted on the main thread.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.database.sqlite.SQLiteConstraintException;
import android.os.AsyncTask;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;

import java.util.List;

public class DbAddLocks extends AsyncTask<List<Lock>, Void, List<Lock>> {

    private LockDatabase lockDatabase;
    private DatabaseListener listener;

    public DbAddLocks(DatabaseListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        lockDatabase = LockDatabase.getInstance(StartApplication.getAppContext());
    }

    @Override
    protected List<Lock> doInBackground(List<Lock>... lists) {
        try {
            lockDatabase.lockDao().addLocks(lists[0]);
        } catch (SQLiteConstraintException e) {
            e.printStackTrace();
            // Cancelling does not stop the method: it still reads all locks, but the result then
            // goes to onCancelled, so the listener gets onCanceled and no list.
            this.cancel(true);
        }
        return lockDatabase.lockDao().getAllLocks();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        listener.onCanceled();
    }

    @Override
    protected void onPostExecute(List<Lock> locks) {
        super.onPostExecute(locks);
        listener.onCompleted(locks);
    }

    public interface DatabaseListener {
        void onCompleted(List<Lock> locks);
        void onCanceled();
    }
}
