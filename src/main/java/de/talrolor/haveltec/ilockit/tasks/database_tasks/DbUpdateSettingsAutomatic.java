package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.settings.Settings;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;

/**
 * Stores just the automatic open/close columns, so concurrent writes to other settings groups are
 * not overwritten.
 */
public class DbUpdateSettingsAutomatic extends AsyncTask<Settings, Void, Void> {

    private LockDatabase lockDatabase;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        lockDatabase = LockDatabase.getInstance(StartApplication.getAppContext());
    }

    @Override
    protected Void doInBackground(Settings... settings) {

        Settings new_settings = settings[0];

        // Reconnect comes from the automatic settings object here, while the reconnect task reads
        // it from the top-level settings. The DAO takes auto close before auto open.
        lockDatabase.settingsDao().updateSettingsAutomatic(new_settings.getId(),
                new_settings.getAutomaticSettings().getAutomaticReconnect(),
                new_settings.getAutomaticSettings().isAutoClose(),
                new_settings.getAutomaticSettings().isAutoOpen(),
                new_settings.getAutomaticSettings().getDistanceOpen(),
                new_settings.getAutomaticSettings().getDistanceClose());
        return null;
    }
}
