/*
 * Persists one settings object in the background. It first mirrors the battery optimization and
 * automatic reconnect flags into shared preferences, then inserts or updates the settings row
 * through the DAO helper, keyed by the settings' id. On a constraint violation the exception and
 * identifying values are sent to Firebase Crashlytics, and the task is cancelled.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.database.sqlite.SQLiteConstraintException;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.settings.Settings;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

public class DbAddOrUpdateSettings extends AsyncTask<Settings, Void, Void> {

    private static final String LOG_TAG = DbAddOrUpdateSettings.class.getName();
    private LockDatabase lockDatabase;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        lockDatabase = LockDatabase.getInstance(StartApplication.getAppContext());
    }

    @Override
    protected Void doInBackground(Settings... settings) {
        Log.w(LOG_TAG, "doInBackground: " + settings[0].getId());
        // The preferences are written before the database call, so they hold the new flags even if
        // the row write fails.
        SharedPreferencesManager.getInstance().save("BATTERY_OPTIMIZATION", settings[0].isBatteryOptimizing());
        SharedPreferencesManager.getInstance().save("AUTOMATIC_RECONNECT", settings[0].isAutomacticReconnect());
        try {
            lockDatabase.settingsDao().checkIfSettingsStillAddedIfYesUpdateOtherwiseAdd(settings[0], settings[0].getId());
        } catch (SQLiteConstraintException e) {
            e.printStackTrace();

            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.recordException(e);
            // The custom keys tie the error to the current lock's firmware and id and to both
            // settings keys; sendUnsentReports requests that pending reports be uploaded now.
            crashlytics.setCustomKey("FIRMWARE_VERSION", StartApplication.getLock().getFirmwareVersion());
            crashlytics.setCustomKey("LOCK_ID", StartApplication.getLock().getLockId());
            crashlytics.setCustomKey("SETTINGS_ID", settings[0].getSettingsId());
            crashlytics.setCustomKey("FOREIGN_KEY", settings[0].getId());
            crashlytics.sendUnsentReports();

            this.cancel(true);
        }

        return null;
    }
}
