/*
 * Saves a whole settings object through the settings DAO on a background thread, rather than only
 * selected columns.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.settings.Settings;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;

public class DbUpdateSettings extends AsyncTask<Settings, Void, Void> {

    private LockDatabase lockDatabase;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Set in onPreExecute, which AsyncTask runs before doInBackground, so the database is
        // ready there.
        lockDatabase = LockDatabase.getInstance(StartApplication.getAppContext());
    }

    @Override
    protected Void doInBackground(Settings... settings) {
        lockDatabase.settingsDao().updateSettings(settings[0]);
        return null;
    }
}
