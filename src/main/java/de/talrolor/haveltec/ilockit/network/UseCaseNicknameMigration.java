/*
 * Copies locally stored lock nicknames to the backend as labels. migrateNicknames loads the GPS
 * lock list through DbGetAllGPSLocks, whose callback onGetGPSLockList starts one UseCaseSync
 * upload for each lock with a non-empty nickname. The IS_LABEL_MIGRATION_DONE flag in
 * SharedPreferencesManager records the outcome: it is set true as each upload starts and set false
 * when an upload gives up.
 */
package de.talrolor.haveltec.ilockit.network;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;

import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbGetAllGPSLocks;

import java.util.List;

public class UseCaseNicknameMigration implements DbGetAllGPSLocks.DatabaseListener {

    private static final String LOG_TAG = UseCaseNicknameMigration.class.getName();

    private SharedPreferencesManager sharedPreferencesManager;

    public UseCaseNicknameMigration() {
    }

    public void migrateNicknames() {

        // This is assigned before the database task starts because onGetGPSLockList writes through
        // the field and would fail if it were still null.
        sharedPreferencesManager = SharedPreferencesManager.getInstance();

        DbGetAllGPSLocks dbGetAllGPSLocks = new DbGetAllGPSLocks(this);
        dbGetAllGPSLocks.execute();
    }

    @Override
    public void onGetGPSLockList(List<Lock> gpsLockList) {

        // A null list means there is nothing to migrate, and the flag is left untouched.
        if(gpsLockList != null) {
            for (final Lock lock : gpsLockList) {

                final String nickname = lock.getNickName();

                // Locks with a null or empty nickname are skipped, so a list with no nicknames
                // also leaves the flag unchanged.
                if (nickname != null && !nickname.equals("")) {

                    // Each lock gets its own UseCaseSync, so its listener, and the lock its retry
                    // puts again, stay separate from the other locks.
                    final UseCaseSync useCaseSync = new UseCaseSync();
                    useCaseSync.registerListener(new UseCaseSync.Listener() {

                        @Override
                        public void onSettingsSynchronized() {

                        }

                        @Override
                        public void onNickNameSynchronized() {
                            Log.d(LOG_TAG, "migrate label " + nickname);
                        }

                        @Override
                        public void onColorCodeSynchronized() {

                        }

                        @Override
                        public void onError(VolleyError error, int errorTries) {

                            Log.d(LOG_TAG, "onError: " + error);

                            // On an auth failure with a reported count of at most 2, the session
                            // is renewed with the stored "TOKEN" and the same label is put again.
                            // Any other error, or a count above 2, marks the migration as not
                            // done.
                            if (error instanceof AuthFailureError && errorTries <= 2) {
                                Session session = new Session();
                                session.getSession(SharedPreferencesManager.getInstance().load("TOKEN", ""));

                                session.registerListener(new Session.Listener() {
                                    @Override
                                    public void newSessionFetched() {
                                        useCaseSync.putLabel(lock);
                                    }
                                });

                            } else {
                                Log.e(LOG_TAG, "onError: label migration of lock "
                                        + lock.getLockId() + " failed!");

                                sharedPreferencesManager.save("IS_LABEL_MIGRATION_DONE", false);
                            }
                        }
                    });

                    // The flag is saved before putLabel, so a failure callback that arrives later
                    // can overwrite it with false.
                    sharedPreferencesManager.save("IS_LABEL_MIGRATION_DONE", true);
                    useCaseSync.putLabel(lock);

                    Log.d(LOG_TAG, "migrate label " + nickname);
                }
            }
        }
    }
}
