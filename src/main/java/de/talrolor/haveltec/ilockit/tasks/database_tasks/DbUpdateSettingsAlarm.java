package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.settings.Settings;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;

/**
 * Stores just the alarm columns of the settings row, leaving sound, automatic and reconnect values
 * untouched.
 */
public class DbUpdateSettingsAlarm extends AsyncTask<Settings, Void, Void> {

    private LockDatabase lockDatabase;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        lockDatabase = LockDatabase.getInstance(StartApplication.getAppContext());
    }

    @Override
    protected Void doInBackground(Settings... settings) {

        Settings new_settings = settings[0];

        // The row is chosen by the settings id, and the alarm values come from the nested alarm
        // settings object, in the DAO's order: alarm, silent, pre alarm.
        lockDatabase.settingsDao().updateSettingsAlarm(new_settings.getId(),
                new_settings.getAlarmSettings().isAlarm(),
                new_settings.getAlarmSettings().isSilentAlarm(),
                new_settings.getAlarmSettings().isPreAlarm(),
                new_settings.getAlarmSettings().getAlarmSensibility());

        return null;
    }
}
