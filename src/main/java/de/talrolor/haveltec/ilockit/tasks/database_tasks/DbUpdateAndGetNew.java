/*
 * Passes the old lock, settings and key fob together with an id to each DAO's updateAndGetNew
 * method and keeps what they return. It then saves the new lock's MAC address as the last selected
 * device and reports the three new objects to the listener. Settings and key fob fall back to
 * defaults when a DAO returns null.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.settings.Settings;
import de.talrolor.haveltec.ilockit.screens.settings.keyfob.KeyFob;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

public class DbUpdateAndGetNew extends AsyncTask<Void, Void, Void> {

    private LockDatabase lockDatabase;
    private Lock oldLock;
    private Settings oldSettings;
    private KeyFob oldKeyFob;

    private Lock newLock;
    private Settings newSettings;
    private KeyFob newKeyFob;

    /**
     * Handed unchanged to all three DAO calls.
     */
    private int id;

    private DatabaseListener databaseListener;


    public DbUpdateAndGetNew(Lock oldLock, Settings oldSettings, KeyFob oldKeyFob, int id, DatabaseListener databaseListener) {
        this.oldLock = oldLock;
        this.oldSettings = oldSettings;
        this.oldKeyFob = oldKeyFob;
        this.id = id;
        this.databaseListener = databaseListener;
    }

    @Override
    protected void onPreExecute() {

        super.onPreExecute();

        lockDatabase = LockDatabase.getInstance(StartApplication.getAppContext());
    }

    @Override
    protected Void doInBackground(Void... voids) {

        newLock = lockDatabase.lockDao().updateAndGetNewLock(oldLock, id);
        newSettings = lockDatabase.settingsDao().updateAndGetNewSettings(oldSettings, id);

        // When the old key fob is not set up, its DAO call is skipped and newKeyFob stays null,
        // which the fallback below then replaces.
        if (oldKeyFob.isKeyFobSetUp()) {
            newKeyFob = lockDatabase.keyFobDao().updateAndGetNewKeyFob(oldKeyFob, id);
        }

        // These defaults keep null settings or a null key fob from reaching the listener.
        if (newKeyFob == null) {
            newKeyFob = KeyFob.initWithDefaults();
        }
        if (newSettings == null) {
            newSettings = Settings.initWithDefaults();
        }


        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // Saved on the main thread after the background work, so DbGetAllForALock selects this
        // lock's MAC address on its next run.
        SharedPreferencesManager.getInstance().save("LAST_SELECTED_DEVICE", newLock.getMacAddress());

        databaseListener.onCompleted(newLock, newSettings, newKeyFob);
    }

    public interface DatabaseListener {
        void onCompleted(Lock lock, Settings settings, KeyFob keyFob);
    }

}
