/*
 * Stores a settings object's sound mode and its locking, unlocking and warning sound toggles in
 * the row matching its id, on a background thread.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.settings.Settings;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;

public class DbUpdateSettingsSounds extends AsyncTask<Settings, Void, Void> {

    private LockDatabase lockDatabase;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        lockDatabase = LockDatabase.getInstance(StartApplication.getAppContext());
    }

    @Override
    protected Void doInBackground(Settings... settings) {

        Settings new_settings = settings[0];

        // All four sound values come from the nested sound settings object, in the order the DAO
        // call takes them: mode, locking, unlocking, warning.
        lockDatabase.settingsDao().updateSettingsSound(new_settings.getId(),
                new_settings.getSoundSettings().getSoundmode(),
                new_settings.getSoundSettings().isLockingSound(),
                new_settings.getSoundSettings().isUnlockingSound(),
                new_settings.getSoundSettings().isWarningSound());

        return null;
    }
}
