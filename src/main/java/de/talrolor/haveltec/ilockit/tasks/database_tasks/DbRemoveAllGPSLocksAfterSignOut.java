/*
 * Clears locally stored account and GPS lock data on sign-out, then notifies a listener. For each
 * GPS lock it deletes the key store entry named after the lock and the per-lock preference keys.
 * It then drops the cookie, user identifiers, tokens and last selected device, resets the
 * in-memory user to defaults and deletes all GPS lock rows. Everything runs in doInBackground
 * except the listener callback.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.common.model.User;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.storage.secure.KeyStoreManager;

import java.util.List;

public class DbRemoveAllGPSLocksAfterSignOut extends AsyncTask<Void, Void, Void> {

    private LockDatabase lockDatabase;
    private SharedPreferencesManager sharedPreferencesManager;
    private DbRemoveAllGPSLocksAfterSignOut.DatabaseListener listener;

    public DbRemoveAllGPSLocksAfterSignOut(DatabaseListener listener) {
        this.listener = listener;

        // Taken in the constructor, unlike the database, which is fetched in onPreExecute.
        sharedPreferencesManager = SharedPreferencesManager.getInstance();
    }

    @Override
    protected void onPreExecute() {

        super.onPreExecute();

        lockDatabase = LockDatabase.getInstance(StartApplication.getAppContext());
    }

    @Override
    protected Void doInBackground(Void... voids) {

        // Read before removeAllGPSLocks at the end, because the lock names are needed to build the
        // key store alias and the preference keys.
        final List<Lock> lockList = lockDatabase.lockDao().getAllGPSLocks();

        for (Lock lock : lockList) {

            KeyStoreManager keyStoreManager = new KeyStoreManager(StartApplication.getAppContext(), lock.getName());
            keyStoreManager.remove();

            // Per-lock keys are built from the lock name, so they only match entries written with
            // the same prefix or suffix and the same name.
            sharedPreferencesManager.remove(lock.getName() + "_DEVICE_LINKED");
            sharedPreferencesManager.remove(lock.getName() + "_DEVICE_FETCHED_FROM_SERVER");
            sharedPreferencesManager.remove("IV_" + lock.getName());
            sharedPreferencesManager.remove("IS_SETTINGS_SYNCHRONIZED_" + lock.getName());
        }

        sharedPreferencesManager.remove("COOKIE");
        // Clears both the persisted cookie and the copy held by StartApplication.
        StartApplication.setCookie(null);

        sharedPreferencesManager.remove("USER_ID");
        sharedPreferencesManager.remove("USER_MAIL");

        sharedPreferencesManager.remove("TOKEN");

        sharedPreferencesManager.remove("LAST_SELECTED_DEVICE");

        sharedPreferencesManager.remove("FIREBASE_TOKEN");

        StartApplication.setUser(User.initWithDefaults());

        // Runs last, so the rows deleted are the same GPS locks whose names were used above.
        lockDatabase.lockDao().removeAllGPSLocks();

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        listener.onGPSLocksRemoved();
    }


    public interface DatabaseListener {
        void onGPSLocksRemoved();
    }

}
