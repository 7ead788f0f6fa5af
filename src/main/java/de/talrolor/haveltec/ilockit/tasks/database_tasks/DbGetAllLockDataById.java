/*
 * Loads one lock by the id given as the first execute argument, then fills in its alarms, lock
 * states and GPS data from their DAOs on a background thread. Only the lock's isILockITPlus flag
 * reaches the listener; the loaded Lock is returned to onPostExecute but not passed on.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;

public class DbGetAllLockDataById extends AsyncTask<Integer, Void, Lock> {

    private static final String LOG_TAG = DbGetAllLockDataById.class.getCanonicalName();

    private LockDatabase lockDatabase;
    private OnDatabaseTask onDatabaseTask;
    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs after the
     * background work finishes.
     */
    private boolean wasILockItPlus;

    public DbGetAllLockDataById(OnDatabaseTask onDatabaseTask) {
        this.onDatabaseTask = onDatabaseTask;
    }

    @Override
    protected void onPreExecute() {

        super.onPreExecute();

        lockDatabase = LockDatabase.getInstance(StartApplication.getAppContext());
    }

    @Override
    protected Lock doInBackground(Integer... integers) {

        // Only the first argument is read; calling execute with no arguments throws
        // ArrayIndexOutOfBoundsException here.
        Lock lock = lockDatabase.lockDao().getLockById(integers[0]);

        // The three child lookups use the id of the loaded lock and run one after another.
        lock.setAlarms(lockDatabase.alarmDao().getAlarmsById(lock.getId()));
        lock.setLockstates(lockDatabase.lockstateDao().getLockstatesById(lock.getId()));
        lock.setLockGpsDataData(lockDatabase.lockGPSDao().getLockGPSData(lock.getId()));

        wasILockItPlus = lock.isILockITPlus();

        return lock;
    }

    @Override
    protected void onPostExecute(Lock lock) {
        super.onPostExecute(lock);

        onDatabaseTask.onTaskCompleted(wasILockItPlus);
    }
}
