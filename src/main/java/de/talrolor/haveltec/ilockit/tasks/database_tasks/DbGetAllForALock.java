/*
 * Loads the selected lock with its settings and key fob row on a background thread and hands all
 * three to a listener on the main thread. onPreExecute fetches the database and preferences
 * singletons. doInBackground reads every lock, settings and key fob row and picks the lock whose
 * MAC address matches the saved LAST_SELECTED_DEVICE preference. It then pairs settings and key
 * fob with that lock by its getId value. Before matching, locks without a long-term key get one
 * moved from the key store into the lock row.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;
import android.util.Log;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.settings.Settings;
import de.talrolor.haveltec.ilockit.screens.settings.keyfob.KeyFob;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.storage.secure.KeyStoreManager;

import java.util.List;

public class DbGetAllForALock extends AsyncTask<Void, Void, Void> {

    private static final String LOG_TAG = DbGetAllForALock.class.getCanonicalName();

    private LockDatabase lockDatabase;
    private SharedPreferencesManager sharedPreferencesManager;

    /**
     * Stays null when the table is empty or no lock's MAC address matches; the listener then
     * receives null.
     */
    private Lock lock;
    /**
     * Settings and key fob start as the application's current objects, so they are replaced only
     * when a row with the matching id exists.
     */
    private KeyFob keyFob = StartApplication.getKeyFob();
    private Settings settings = StartApplication.getSettings();

    private DatabaseListener databaseListener;

    public DbGetAllForALock(DatabaseListener databaseListener) {
        this.databaseListener = databaseListener;
    }

    @Override
    protected void onPreExecute() {

        super.onPreExecute();

        lockDatabase = LockDatabase.getInstance(StartApplication.getAppContext());
        sharedPreferencesManager = SharedPreferencesManager.getInstance();
    }

    @Override
    protected Void doInBackground(Void... voids) {


        List<Lock> locks = lockDatabase.lockDao().getAllLocks();
        List<Settings> settingsList = lockDatabase.settingsDao().getAllSettings();
        List<KeyFob> keyFobs = lockDatabase.keyFobDao().getAllKeyFobs();


        if (!locks.isEmpty()) {
            // The default passed to load also serves as a marker: getting it back means no device
            // was stored, so the first lock is selected and persisted.
            String macAddress = sharedPreferencesManager.load("LAST_SELECTED_DEVICE", "60:35:4B:79:D8:0B");
            // Overwritten with the matched lock's id below; used only for the settings and key fob
            // lookups.
            int lockId = 123;

            if (macAddress.equals("60:35:4B:79:D8:0B")) {

                macAddress = locks.get(0).getMacAddress();
                lockId = locks.get(0).getId();

                sharedPreferencesManager.save("LAST_SELECTED_DEVICE", macAddress);
            }

            // Runs before the search on the same Lock instances, so a lock handed to the listener
            // already carries any migrated long-term key in memory.
            keyStoreMigration(locks);

            // The first lock whose MAC equals the selected address wins.
            for (Lock lock : locks) {
                if (lock.getMacAddress().equals(macAddress)) {

                    this.lock = lock;
                    lockId = lock.getId();

                    break;
                }
            }

            for (Settings settings : settingsList) {
                if (settings.getId() == lockId) {

                    this.settings = settings;

                    break;
                }
            }

            for (KeyFob keyFob : keyFobs) {
                if (keyFob.getId() == lockId) {

                    this.keyFob = keyFob;

                    break;
                }
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        databaseListener.onComplete(lock, settings, keyFob);
    }

    /**
     * Only locks whose getLongTerm() is null are touched. A failure is logged for that lock and
     * does not stop the loop or the task.
     */
    private void keyStoreMigration(List<Lock> locks) {
        for (Lock lock : locks) {

            if (lock.getLongTerm() == null) {

                Log.d(LOG_TAG, "keyStoreMigration: need migration");

                /*
                  NO BOND locks: try the lock name as KeyStore alias
                  first, then fall back to the MAC address
                 */

                if (lock.isNoBond()) {

                    KeyStoreManager keyStoreManager = new KeyStoreManager(StartApplication.getAppContext(), lock.getName());

                    try {
                        // A null load becomes an exception so the catch block tries the MAC
                        // address alias instead, just as when the move itself throws.
                        if (keyStoreManager.load() == null) {
                            throw new Exception("No key stored under the lock name");
                        }
                        moveLtkToLocalDb(lock, keyStoreManager);

                    } catch (Exception e) {

                        // If nothing is stored under the MAC alias either, moveLtkToLocalDb
                        // returns without change and the lock stays unmigrated for the next run.
                        keyStoreManager = new KeyStoreManager(StartApplication.getAppContext(), lock.getMacAddress());

                        try {
                            moveLtkToLocalDb(lock, keyStoreManager);
                        } catch (Exception e1) {
                            e1.printStackTrace();

                            Log.e(LOG_TAG, "keyStoreMigration: something went wrong");
                        }
                    }

                } else {

                    KeyStoreManager keyStoreManager = new KeyStoreManager(StartApplication.getAppContext(), lock.getName());

                    try {

                        moveLtkToLocalDb(lock, keyStoreManager);

                    } catch (Exception e) {
                        e.printStackTrace();

                        Log.e(LOG_TAG, "Migration of lock " + lock.getName() + " failed!");
                    }
                }
            }
        }
    }

    /**
     * Does nothing when the key store returns null. Otherwise it sets the key on the given Lock,
     * hands the row write to a separate DbUpdateLock task, and removes the key store entry.
     */
    private void moveLtkToLocalDb(Lock lock, KeyStoreManager keyStoreManager) throws Exception {
        byte[] ltk = keyStoreManager.load();

        if (ltk != null) {

            DbUpdateLock dbUpdateLock = new DbUpdateLock();

            lock.setLongTermKey(ltk);

            dbUpdateLock.execute(lock);

            keyStoreManager.remove();
        }
    }

    /**
     * Receives the selected lock, or null if none matched. It also receives either the matching
     * settings and key fob rows or the application's current ones.
     */
    public interface DatabaseListener {
        void onComplete(Lock lock, Settings settings, KeyFob keyFob);
    }

}
