/*
 * Room data access for table_settings: single-column reads, updates of column groups keyed by id,
 * whole-row insert and update, and two transactional helpers. The helpers combine the generated
 * queries so that a read and a write run in one database transaction. The add-or-update helper
 * inserts or updates depending on whether a row with the given id already exists.
 */
package de.talrolor.haveltec.ilockit.storage.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;
import androidx.room.Update;

import de.talrolor.haveltec.ilockit.screens.settings.Settings;

import java.util.List;

@Dao
public abstract class SettingsDao {

    private static final String LOG_TAG = SettingsDao.class.getName();

    /**
     * Returns null when no row has this id; the add-or-update helper relies on that null to choose
     * between insert and update.
     */
    @Query("SELECT * FROM table_settings WHERE id =:id LIMIT 1")
    public abstract Settings getSettingsForForeignId(int id);

    @Query("SELECT battery_optimization FROM table_settings WHERE id = :id LIMIT 1")
    public abstract boolean isBatteryOptimization(int id);

    @Query("SELECT automatic_reconnect FROM table_settings WHERE id = :id LIMIT 1")
    public abstract boolean isAutomaticReconnect(int id);

    /**
     * REPLACE makes an insert whose primary key already exists overwrite that row instead of
     * throwing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void addSettings(Settings settings);

    @Query("UPDATE table_settings SET alarm = :alarm, vibrate = :vibrate, sound = :sound, volume = :volume WHERE id = :id")
    public abstract void updateSettingsAlarm(int id, boolean alarm, boolean vibrate, boolean sound, int volume);

    @Query("UPDATE table_settings SET sound_id = :soundId, sound = :sound, vibrate = :vibrate, alarm = :alarm WHERE id = :id")
    public abstract void updateSettingsSound(int id, int soundId, boolean sound, boolean vibrate, boolean alarm);

    @Query("UPDATE table_settings SET battery_optimization = :batteryOptimization, automatic_reconnect = :autoReconnection, connection_attempts = :connectionAttemps WHERE id = :id")
    public abstract void updateSettingsReconnect(int id, boolean batteryOptimization, boolean autoReconnection,
                                                 int connectionAttemps);

    @Query("UPDATE table_settings SET alarm = :alarm, vibrate = :vibrate, sound_id = :soundId, volume = :volume, sound = :sound WHERE id = :id")
    public abstract void updateSettingsAutomatic(int id, int soundId, boolean vibrate, boolean sound, int volume, int alarm);

    @Query("SELECT id FROM table_settings")
    public abstract int[] getAllSettingsIds();

    @Query("SELECT * FROM table_settings")
    public abstract List<Settings> getAllSettings();

    @Update
    public abstract void updateSettings(Settings settings);

    /**
     * The update and the re-read run in one transaction, so the returned row reflects this write;
     * the row is looked up by foreignId, not by the object's own key.
     */
    @Transaction
    public Settings updateAndGetNewSettings(Settings settings, int foreignId) {
        updateSettings(settings);
        return getSettingsForForeignId(foreignId);
    }

    @Transaction
    public void checkIfSettingsStillAddedIfYesUpdateOtherwiseAdd(Settings settings, int foreignId) {
        Settings stored = getSettingsForForeignId(foreignId);
        if( stored == null) {
            // The new key is one more than the last id returned, e.g. ids [0, 1, 4] give 5; an
            // empty table starts at 0.
            final int [] ids = getAllSettingsIds();
            if(ids.length >= 1)
                settings.setSettingsId(ids[ids.length - 1] + 1);
            else
                settings.setSettingsId(0);
            addSettings(settings);
        }else {
            // The update matches by settingsId, so the settings are given the stored row's key.
            settings.setSettingsId(stored.getSettingsId());
            updateSettings(settings);
        }
    }
}
