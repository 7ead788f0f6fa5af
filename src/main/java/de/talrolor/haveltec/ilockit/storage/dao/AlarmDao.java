package de.talrolor.haveltec.ilockit.storage.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import de.talrolor.haveltec.ilockit.screens.common.model.Lock;

import java.util.List;

/**
 * Basic database operations for an {@link Lock.Alarm}.
 * @see Lock
 */
@Dao
public interface AlarmDao {

    /**
     * ABORT makes an insert that clashes with an existing row fail with an exception instead of
     * replacing that row.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    void addAlarm(Lock.Alarm alarm);

    /**
     * LIKE on an integer argument behaves as an equality match here, so this removes all alarms of
     * the device.
     */
    @Query("DELETE FROM ALARM WHERE id LIKE :deviceId")
    void deleteAlarms(int deviceId);

    /**
     * Keeps only the 100 newest alarms.
     */
    @Query("DELETE FROM ALARM WHERE TIMESTAMP NOT IN (SELECT TIMESTAMP FROM ALARM ORDER BY TIMESTAMP DESC LIMIT 100)")
    void checkTheLimit();

    /**
     * @param deviceID
     * @return all alarms for the device
     */
    @Query ("SELECT * FROM ALARM WHERE id LIKE :deviceID")
    List<Lock.Alarm> getAlarmsById(int deviceID);

    @Query ("SELECT * FROM ALARM WHERE id LIKE :deviceID")
    LiveData<List<Lock.Alarm>> observeAlarmData(int deviceID);

    /**
     * Returns only the first matching row, or null when the device has no alarms.
     */
    @Query ("SELECT * FROM ALARM WHERE id LIKE :deviceID")
    Lock.Alarm getAlarmById(int deviceID);
}
