/*
 * Stores a settings object's battery optimisation flag, automatic reconnect flag and reconnect
 * interval in the row with its id, on a background thread.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.settings.Settings;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;

public class DbUpdateSettingsReconnect extends AsyncTask<Settings, Void, Void> {

    private LockDatabase lockDatabase;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        lockDatabase = LockDatabase.getInstance(StartApplication.getAppContext());
    }

    @Override
    protected Void doInBackground(Settings... settings) {

        // Only the first settings object passed is used.
        Settings new_settings = settings[0];

        // These values come from the top-level settings, and only its id selects the row.
        lockDatabase.settingsDao().updateSettingsReconnect(new_settings.getId(),
                new_settings.isBatteryOptimizing(), new_settings.isAutomacticReconnect(),
                new_settings.getReconnectInterval());

        return null;
    }
}
