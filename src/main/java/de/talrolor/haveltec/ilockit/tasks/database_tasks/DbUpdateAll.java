/*
 * Writes a lock, its settings and, in some cases, its key fob back to the database on a background
 * thread. The three objects are fixed at construction. The key fob row is written only when
 * isKeyFobSetUp() is true, and an optional listener is told when the writes are done.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.settings.Settings;
import de.talrolor.haveltec.ilockit.screens.settings.keyfob.KeyFob;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;

public class DbUpdateAll extends AsyncTask<Void, Void, Void> {

    private LockDatabase lockDatabase;
    private Lock lock;
    private Settings settings;
    private KeyFob keyFob;

    private DatabaseListener databaseListener;


    /**
     * With this constructor databaseListener stays null, so onPostExecute skips the callback.
     */
    public DbUpdateAll(Lock lock, Settings settings, KeyFob keyFob) {
        this.lock = lock;
        this.settings = settings;
        this.keyFob = keyFob;
    }

    public DbUpdateAll(Lock lock, Settings settings, KeyFob keyFob, DatabaseListener databaseListener) {
        this.databaseListener = databaseListener;
        this.lock = lock;
        this.settings = settings;
        this.keyFob = keyFob;
    }

    @Override
    protected void onPreExecute() {

        super.onPreExecute();

        lockDatabase = LockDatabase.getInstance(StartApplication.getAppContext());
    }

    @Override
    protected Void doInBackground(Void... voids) {

        // Lock and settings are updated on every run, whether or not the key fob is set up.
        lockDatabase.lockDao().updateLock(lock);
        lockDatabase.settingsDao().updateSettings(settings);
        
        // When the passed fob is not set up, the stored key fob row is left unchanged.
        if (keyFob.isKeyFobSetUp()) {
            lockDatabase.keyFobDao().updateKeyFob(keyFob);
        }
        

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // Null when the three-argument constructor was used.
        if (databaseListener != null) {

            databaseListener.onCompleted();
        }
    }

    public interface DatabaseListener {
        void onCompleted();
    }

}
