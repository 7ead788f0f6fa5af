/*
 * Stores and loads Settings rows in the Settings table through a RoomDatabase. It flattens the
 * nested AutomaticSettings, AlarmSettings and SoundSettings objects into eighteen columns when
 * writing and rebuilds them when reading. Whole-object writes use an insertion adapter and an
 * update adapter keyed by settingsId. Four reusable prepared statements each rewrite one column
 * group for every row whose id matches. Reads map columns by name, turn the stored 1/0 integers
 * back into booleans, and close the cursor and release the query in finally. Each write runs in
 * its own transaction, and two methods wrap logic inherited from SettingsDao in a single
 * transaction.
 */
package de.talrolor.haveltec.ilockit.storage.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import de.talrolor.haveltec.ilockit.screens.settings.AlarmSettings;
import de.talrolor.haveltec.ilockit.screens.settings.AutomaticSettings;
import de.talrolor.haveltec.ilockit.screens.settings.Settings;
import de.talrolor.haveltec.ilockit.screens.settings.SoundSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Concrete SettingsDao in which every method binds its arguments in the exact column order of its
 * SQL text. Adding or reordering a Settings column means changing the SQL strings, the bind
 * indexes and the cursor lookups together, or values will land in the wrong columns.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class SettingsDao_Impl extends SettingsDao {
  // Database that supplies connections and transactions. It is shared by every adapter and
  // statement holder built in the constructor.
  private final RoomDatabase __db;

  // Holds the INSERT statement; only addSettings uses it.
  private final EntityInsertionAdapter<Settings> __insertionAdapterOfSettings;

  // Holds the full-row UPDATE matched on settingsId; only updateSettings uses it.
  private final EntityDeletionOrUpdateAdapter<Settings> __updateAdapterOfSettings;

  // Reusable UPDATE for the five automatic columns. Each call acquires it and releases it again,
  // and the three holders below follow the same pattern.
  private final SharedSQLiteStatement __preparedStmtOfUpdateSettingsAutomatic;

  // Reusable UPDATE for the four alarm columns.
  private final SharedSQLiteStatement __preparedStmtOfUpdateSettingsAlarm;

  // Reusable UPDATE for the four sound columns.
  private final SharedSQLiteStatement __preparedStmtOfUpdateSettingsSound;

  // Reusable UPDATE for the battery, reconnect flag and interval columns.
  private final SharedSQLiteStatement __preparedStmtOfUpdateSettingsReconnect;

  // Only creates the adapters and statement holders. The SQL text of each is supplied by its
  // createQuery when the holder asks for it, not at this point.
  public SettingsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSettings = new EntityInsertionAdapter<Settings>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns a settingsId of 0 into NULL, so an object whose id is still 0 does
        // not store 0 as its key; any other value is stored as given. OR ABORT makes a constraint
        // clash throw and undo only this statement.
        return "INSERT OR ABORT INTO `Settings` (`settingsId`,`id`,`SMART_BATTERY_OPTIMIZATION`,`AUTOMATIC_RECONNECT`,`RECONNECT_INTERVAL`,`AUTO_OPEN`,`AUTO_CLOSE`,`AUTO_RECONNECT`,`DISTANCE_OPEN`,`DISTANCE_CLOSE`,`ALARM`,`SILENT_ALARM`,`PRE_ALARM`,`ALARM_SENSIBILITY`,`SOUNDMODE`,`LOCKING_SOUND`,`UNLOCKING_SOUND`,`WARNING_SOUND`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Settings value) {
        // Bind indexes 1 to 18 follow the column list of the INSERT text one by one. Booleans
        // become 1 or 0, so isBatteryOptimizing() returning true binds 1 at index 3. settingsId,
        // id and the interval are bound as plain integers.
        stmt.bindLong(1, value.getSettingsId());
        stmt.bindLong(2, value.getId());
        final int _tmp;
        _tmp = value.isBatteryOptimizing() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isAutomacticReconnect() ? 1 : 0;
        stmt.bindLong(4, _tmp_1);
        stmt.bindLong(5, value.getReconnectInterval());
        final AutomaticSettings _tmpAutomaticSettings = value.getAutomaticSettings();
        // A null AutomaticSettings writes NULL into all five of its columns. On read, those five
        // columns being all NULL is exactly what brings the field back as null.
        if (_tmpAutomaticSettings != null) {
          final int _tmp_2;
          _tmp_2 = _tmpAutomaticSettings.isAutoOpen() ? 1 : 0;
          stmt.bindLong(6, _tmp_2);
          final int _tmp_3;
          _tmp_3 = _tmpAutomaticSettings.isAutoClose() ? 1 : 0;
          stmt.bindLong(7, _tmp_3);
          stmt.bindLong(8, _tmpAutomaticSettings.getAutomaticReconnect());
          stmt.bindLong(9, _tmpAutomaticSettings.getDistanceOpen());
          stmt.bindLong(10, _tmpAutomaticSettings.getDistanceClose());
        } else {
          stmt.bindNull(6);
          stmt.bindNull(7);
          stmt.bindNull(8);
          stmt.bindNull(9);
          stmt.bindNull(10);
        }
        final AlarmSettings _tmpAlarmSettings = value.getAlarmSettings();
        // Same rule for the alarm group at indexes 11 to 14: three flags as 1 or 0 and the
        // sensibility as an integer, or four NULLs when the group is absent.
        if (_tmpAlarmSettings != null) {
          final int _tmp_4;
          _tmp_4 = _tmpAlarmSettings.isAlarm() ? 1 : 0;
          stmt.bindLong(11, _tmp_4);
          final int _tmp_5;
          _tmp_5 = _tmpAlarmSettings.isSilentAlarm() ? 1 : 0;
          stmt.bindLong(12, _tmp_5);
          final int _tmp_6;
          _tmp_6 = _tmpAlarmSettings.isPreAlarm() ? 1 : 0;
          stmt.bindLong(13, _tmp_6);
          stmt.bindLong(14, _tmpAlarmSettings.getAlarmSensibility());
        } else {
          stmt.bindNull(11);
          stmt.bindNull(12);
          stmt.bindNull(13);
          stmt.bindNull(14);
        }
        final SoundSettings _tmpSoundSettings = value.getSoundSettings();
        // Sound group at indexes 15 to 18. SOUNDMODE is stored as the int itself and the three
        // sound flags as 1 or 0; a null group writes four NULLs.
        if (_tmpSoundSettings != null) {
          stmt.bindLong(15, _tmpSoundSettings.getSoundmode());
          final int _tmp_7;
          _tmp_7 = _tmpSoundSettings.isLockingSound() ? 1 : 0;
          stmt.bindLong(16, _tmp_7);
          final int _tmp_8;
          _tmp_8 = _tmpSoundSettings.isUnlockingSound() ? 1 : 0;
          stmt.bindLong(17, _tmp_8);
          final int _tmp_9;
          _tmp_9 = _tmpSoundSettings.isWarningSound() ? 1 : 0;
          stmt.bindLong(18, _tmp_9);
        } else {
          stmt.bindNull(15);
          stmt.bindNull(16);
          stmt.bindNull(17);
          stmt.bindNull(18);
        }
      }
    };
    this.__updateAdapterOfSettings = new EntityDeletionOrUpdateAdapter<Settings>(__db) {
      @Override
      public String createQuery() {
        // Sets every column, settingsId included, and finds the row by settingsId. An object whose
        // settingsId has no row changes nothing and raises no error.
        return "UPDATE OR ABORT `Settings` SET `settingsId` = ?,`id` = ?,`SMART_BATTERY_OPTIMIZATION` = ?,`AUTOMATIC_RECONNECT` = ?,`RECONNECT_INTERVAL` = ?,`AUTO_OPEN` = ?,`AUTO_CLOSE` = ?,`AUTO_RECONNECT` = ?,`DISTANCE_OPEN` = ?,`DISTANCE_CLOSE` = ?,`ALARM` = ?,`SILENT_ALARM` = ?,`PRE_ALARM` = ?,`ALARM_SENSIBILITY` = ?,`SOUNDMODE` = ?,`LOCKING_SOUND` = ?,`UNLOCKING_SOUND` = ?,`WARNING_SOUND` = ? WHERE `settingsId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Settings value) {
        // Indexes 1 to 18 are bound exactly as in the insertion adapter, including the NULL
        // handling for absent groups.
        stmt.bindLong(1, value.getSettingsId());
        stmt.bindLong(2, value.getId());
        final int _tmp;
        _tmp = value.isBatteryOptimizing() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isAutomacticReconnect() ? 1 : 0;
        stmt.bindLong(4, _tmp_1);
        stmt.bindLong(5, value.getReconnectInterval());
        final AutomaticSettings _tmpAutomaticSettings = value.getAutomaticSettings();
        if (_tmpAutomaticSettings != null) {
          final int _tmp_2;
          _tmp_2 = _tmpAutomaticSettings.isAutoOpen() ? 1 : 0;
          stmt.bindLong(6, _tmp_2);
          final int _tmp_3;
          _tmp_3 = _tmpAutomaticSettings.isAutoClose() ? 1 : 0;
          stmt.bindLong(7, _tmp_3);
          stmt.bindLong(8, _tmpAutomaticSettings.getAutomaticReconnect());
          stmt.bindLong(9, _tmpAutomaticSettings.getDistanceOpen());
          stmt.bindLong(10, _tmpAutomaticSettings.getDistanceClose());
        } else {
          stmt.bindNull(6);
          stmt.bindNull(7);
          stmt.bindNull(8);
          stmt.bindNull(9);
          stmt.bindNull(10);
        }
        final AlarmSettings _tmpAlarmSettings = value.getAlarmSettings();
        if (_tmpAlarmSettings != null) {
          final int _tmp_4;
          _tmp_4 = _tmpAlarmSettings.isAlarm() ? 1 : 0;
          stmt.bindLong(11, _tmp_4);
          final int _tmp_5;
          _tmp_5 = _tmpAlarmSettings.isSilentAlarm() ? 1 : 0;
          stmt.bindLong(12, _tmp_5);
          final int _tmp_6;
          _tmp_6 = _tmpAlarmSettings.isPreAlarm() ? 1 : 0;
          stmt.bindLong(13, _tmp_6);
          stmt.bindLong(14, _tmpAlarmSettings.getAlarmSensibility());
        } else {
          stmt.bindNull(11);
          stmt.bindNull(12);
          stmt.bindNull(13);
          stmt.bindNull(14);
        }
        final SoundSettings _tmpSoundSettings = value.getSoundSettings();
        if (_tmpSoundSettings != null) {
          stmt.bindLong(15, _tmpSoundSettings.getSoundmode());
          final int _tmp_7;
          _tmp_7 = _tmpSoundSettings.isLockingSound() ? 1 : 0;
          stmt.bindLong(16, _tmp_7);
          final int _tmp_8;
          _tmp_8 = _tmpSoundSettings.isUnlockingSound() ? 1 : 0;
          stmt.bindLong(17, _tmp_8);
          final int _tmp_9;
          _tmp_9 = _tmpSoundSettings.isWarningSound() ? 1 : 0;
          stmt.bindLong(18, _tmp_9);
        } else {
          stmt.bindNull(15);
          stmt.bindNull(16);
          stmt.bindNull(17);
          stmt.bindNull(18);
        }
        // Index 19 is the WHERE key. Because it is the same value bound at index 1, the row keeps
        // its own settingsId.
        stmt.bindLong(19, value.getSettingsId());
      }
    };
    this.__preparedStmtOfUpdateSettingsAutomatic = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // LIKE with an integer argument and no wildcard compares the text forms, so id 5 matches a
        // stored 5 but not 15. Every row carrying that id is changed, not just one.
        final String _query = "UPDATE Settings SET AUTO_RECONNECT =? ,AUTO_OPEN =?, AUTO_CLOSE =?, DISTANCE_OPEN =?, DISTANCE_CLOSE =? WHERE id LIKE ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateSettingsAlarm = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Same id matching as above, applied to the four alarm columns.
        final String _query = "UPDATE Settings SET ALARM =? ,SILENT_ALARM =?, PRE_ALARM =?, ALARM_SENSIBILITY =? WHERE id LIKE ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateSettingsSound = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Same id matching, applied to the four sound columns.
        final String _query = "UPDATE Settings SET SOUNDMODE =? ,LOCKING_SOUND =?, UNLOCKING_SOUND =?, WARNING_SOUND =? WHERE id LIKE ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateSettingsReconnect = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Same id matching, applied to the battery flag, reconnect flag and reconnect interval.
        final String _query = "UPDATE Settings SET SMART_BATTERY_OPTIMIZATION =? ,AUTOMATIC_RECONNECT =?, RECONNECT_INTERVAL =? WHERE id LIKE ?";
        return _query;
      }
    };
  }

  @Override
  public void addSettings(final Settings settings) {
    // Runs the insert in its own transaction. If the insert throws, setTransactionSuccessful is
    // skipped and endTransaction rolls the change back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfSettings.insert(settings);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateSettings(final Settings settings) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows changed. That count is dropped here, so a caller cannot
      // tell whether any row matched.
      __updateAdapterOfSettings.handle(settings);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Settings updateAndGetNewSettings(final Settings oldSettings, final int id) {
    // Runs the inherited SettingsDao logic inside one transaction, so all of its work either
    // commits together or, if it throws, is rolled back. The result is returned only after success
    // has been marked.
    __db.beginTransaction();
    try {
      Settings _result = super.updateAndGetNewSettings(oldSettings, id);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void checkIfSettingsStillAddedIfYesUpdateOtherwiseAdd(final Settings settings,
      final int id) {
    // Wraps the inherited check-then-write logic in one transaction. This keeps the existence
    // check and the following insert or update from being split by another write.
    __db.beginTransaction();
    try {
      super.checkIfSettingsStillAddedIfYesUpdateOtherwiseAdd(settings, id);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateSettingsAutomatic(final int id, final int automaticMode,
      final boolean isAutoClose, final boolean isAutoOpen, final int distanceOpen,
      final int distanceClose) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before binding. It must be released in finally, after
    // endTransaction, so that the next call can reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateSettingsAutomatic.acquire();
    int _argIndex = 1;
    // Bind order follows the SQL columns, not the parameter list. automaticMode goes to
    // AUTO_RECONNECT, then isAutoOpen, then isAutoClose, even though the signature lists
    // isAutoClose before isAutoOpen.
    _stmt.bindLong(_argIndex, automaticMode);
    _argIndex = 2;
    final int _tmp;
    _tmp = isAutoOpen ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 3;
    final int _tmp_1;
    _tmp_1 = isAutoClose ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp_1);
    _argIndex = 4;
    _stmt.bindLong(_argIndex, distanceOpen);
    _argIndex = 5;
    _stmt.bindLong(_argIndex, distanceClose);
    _argIndex = 6;
    // Index 6 is the id used by the WHERE clause.
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      // The affected row count is returned but ignored. Zero matching rows is not treated as an
      // error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateSettingsAutomatic.release(_stmt);
    }
  }

  @Override
  public void updateSettingsAlarm(final int id, final boolean isAlarm, final boolean isSilentAlarm,
      final boolean isPreAlarm, final int alarmSensibility) {
    __db.assertNotSuspendingTransaction();
    // Acquired before binding and released in finally, as in updateSettingsAutomatic.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateSettingsAlarm.acquire();
    int _argIndex = 1;
    final int _tmp;
    _tmp = isAlarm ? 1 : 0;
    // Example: a call with (3, true, false, true, 2) binds 1, 0, 1 and 2 to the four alarm
    // columns, then 3 as the id.
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    final int _tmp_1;
    _tmp_1 = isSilentAlarm ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp_1);
    _argIndex = 3;
    final int _tmp_2;
    _tmp_2 = isPreAlarm ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp_2);
    _argIndex = 4;
    _stmt.bindLong(_argIndex, alarmSensibility);
    _argIndex = 5;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateSettingsAlarm.release(_stmt);
    }
  }

  @Override
  public void updateSettingsSound(final int id, final int soundMode, final boolean isLockingSound,
      final boolean isUnlockingSound, final boolean isWarningSound) {
    __db.assertNotSuspendingTransaction();
    // Acquired before binding and released in finally after the transaction ends.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateSettingsSound.acquire();
    int _argIndex = 1;
    // soundMode is bound unchanged; the three sound flags follow as 1 or 0, and the id goes last
    // at index 5.
    _stmt.bindLong(_argIndex, soundMode);
    _argIndex = 2;
    final int _tmp;
    _tmp = isLockingSound ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 3;
    final int _tmp_1;
    _tmp_1 = isUnlockingSound ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp_1);
    _argIndex = 4;
    final int _tmp_2;
    _tmp_2 = isWarningSound ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp_2);
    _argIndex = 5;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateSettingsSound.release(_stmt);
    }
  }

  @Override
  public void updateSettingsReconnect(final int id, final boolean isSmartBatteryOptimization,
      final boolean isAutomaticReconnect, final int reconnectInterval) {
    __db.assertNotSuspendingTransaction();
    // Acquired before binding and released in finally after the transaction ends.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateSettingsReconnect.acquire();
    int _argIndex = 1;
    final int _tmp;
    _tmp = isSmartBatteryOptimization ? 1 : 0;
    // The two flags become 1 or 0, the interval is bound unchanged, and index 4 carries the id.
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    final int _tmp_1;
    _tmp_1 = isAutomaticReconnect ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp_1);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, reconnectInterval);
    _argIndex = 4;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateSettingsReconnect.release(_stmt);
    }
  }

  @Override
  public Settings getSettingsForForeignId(final int id) {
    // Filters on the id column, not settingsId, using the same text-based LIKE match as the update
    // statements.
    final String _sql = "SELECT * FROM Settings WHERE id LIKE ?";
    // Pooled query object with one argument slot. It is released in finally so the pool can hand
    // it out again.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    // false means the cursor is not copied, and null means no cancellation signal is used.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once before reading. A missing column throws here
      // instead of reading the wrong one.
      final int _cursorIndexOfSettingsId = CursorUtil.getColumnIndexOrThrow(_cursor, "settingsId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfBatteryOptimizing = CursorUtil.getColumnIndexOrThrow(_cursor, "SMART_BATTERY_OPTIMIZATION");
      final int _cursorIndexOfAutomacticReconnect = CursorUtil.getColumnIndexOrThrow(_cursor, "AUTOMATIC_RECONNECT");
      final int _cursorIndexOfReconnectInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "RECONNECT_INTERVAL");
      final int _cursorIndexOfAutoOpen = CursorUtil.getColumnIndexOrThrow(_cursor, "AUTO_OPEN");
      final int _cursorIndexOfAutoClose = CursorUtil.getColumnIndexOrThrow(_cursor, "AUTO_CLOSE");
      final int _cursorIndexOfAutomaticReconnect = CursorUtil.getColumnIndexOrThrow(_cursor, "AUTO_RECONNECT");
      final int _cursorIndexOfDistanceOpen = CursorUtil.getColumnIndexOrThrow(_cursor, "DISTANCE_OPEN");
      final int _cursorIndexOfDistanceClose = CursorUtil.getColumnIndexOrThrow(_cursor, "DISTANCE_CLOSE");
      final int _cursorIndexOfAlarm = CursorUtil.getColumnIndexOrThrow(_cursor, "ALARM");
      final int _cursorIndexOfSilentAlarm = CursorUtil.getColumnIndexOrThrow(_cursor, "SILENT_ALARM");
      final int _cursorIndexOfPreAlarm = CursorUtil.getColumnIndexOrThrow(_cursor, "PRE_ALARM");
      final int _cursorIndexOfAlarmSensibility = CursorUtil.getColumnIndexOrThrow(_cursor, "ALARM_SENSIBILITY");
      final int _cursorIndexOfSoundmode = CursorUtil.getColumnIndexOrThrow(_cursor, "SOUNDMODE");
      final int _cursorIndexOfLockingSound = CursorUtil.getColumnIndexOrThrow(_cursor, "LOCKING_SOUND");
      final int _cursorIndexOfUnlockingSound = CursorUtil.getColumnIndexOrThrow(_cursor, "UNLOCKING_SOUND");
      final int _cursorIndexOfWarningSound = CursorUtil.getColumnIndexOrThrow(_cursor, "WARNING_SOUND");
      final Settings _result;
      // moveToFirst is false for an empty result, which returns null. Any further matching rows
      // are ignored.
      if(_cursor.moveToFirst()) {
        final int _tmpSettingsId;
        _tmpSettingsId = _cursor.getInt(_cursorIndexOfSettingsId);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final boolean _tmpBatteryOptimizing;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfBatteryOptimizing);
        _tmpBatteryOptimizing = _tmp != 0;
        final boolean _tmpAutomacticReconnect;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfAutomacticReconnect);
        _tmpAutomacticReconnect = _tmp_1 != 0;
        final int _tmpReconnectInterval;
        _tmpReconnectInterval = _cursor.getInt(_cursorIndexOfReconnectInterval);
        final AutomaticSettings _tmpAutomaticSettings;
        // The automatic group becomes null only when all five of its columns are NULL. If any one
        // of them holds a value, the object is built from all five.
        if (! (_cursor.isNull(_cursorIndexOfAutoOpen) && _cursor.isNull(_cursorIndexOfAutoClose) && _cursor.isNull(_cursorIndexOfAutomaticReconnect) && _cursor.isNull(_cursorIndexOfDistanceOpen) && _cursor.isNull(_cursorIndexOfDistanceClose))) {
          final boolean _tmpAutoOpen;
          final int _tmp_2;
          _tmp_2 = _cursor.getInt(_cursorIndexOfAutoOpen);
          _tmpAutoOpen = _tmp_2 != 0;
          final boolean _tmpAutoClose;
          final int _tmp_3;
          _tmp_3 = _cursor.getInt(_cursorIndexOfAutoClose);
          _tmpAutoClose = _tmp_3 != 0;
          final int _tmpAutomaticReconnect1;
          _tmpAutomaticReconnect1 = _cursor.getInt(_cursorIndexOfAutomaticReconnect);
          final int _tmpDistanceOpen;
          _tmpDistanceOpen = _cursor.getInt(_cursorIndexOfDistanceOpen);
          final int _tmpDistanceClose;
          _tmpDistanceClose = _cursor.getInt(_cursorIndexOfDistanceClose);
          _tmpAutomaticSettings = new AutomaticSettings(_tmpAutoOpen,_tmpAutoClose,_tmpAutomaticReconnect1,_tmpDistanceOpen,_tmpDistanceClose);
        }  else  {
          _tmpAutomaticSettings = null;
        }
        final AlarmSettings _tmpAlarmSettings;
        // Same all-NULL rule for the four alarm columns.
        if (! (_cursor.isNull(_cursorIndexOfAlarm) && _cursor.isNull(_cursorIndexOfSilentAlarm) && _cursor.isNull(_cursorIndexOfPreAlarm) && _cursor.isNull(_cursorIndexOfAlarmSensibility))) {
          final boolean _tmpAlarm;
          final int _tmp_4;
          _tmp_4 = _cursor.getInt(_cursorIndexOfAlarm);
          _tmpAlarm = _tmp_4 != 0;
          final boolean _tmpSilentAlarm;
          final int _tmp_5;
          _tmp_5 = _cursor.getInt(_cursorIndexOfSilentAlarm);
          _tmpSilentAlarm = _tmp_5 != 0;
          final boolean _tmpPreAlarm;
          final int _tmp_6;
          _tmp_6 = _cursor.getInt(_cursorIndexOfPreAlarm);
          _tmpPreAlarm = _tmp_6 != 0;
          final int _tmpAlarmSensibility;
          _tmpAlarmSensibility = _cursor.getInt(_cursorIndexOfAlarmSensibility);
          _tmpAlarmSettings = new AlarmSettings(_tmpAlarm,_tmpSilentAlarm,_tmpPreAlarm,_tmpAlarmSensibility);
        }  else  {
          _tmpAlarmSettings = null;
        }
        final SoundSettings _tmpSoundSettings;
        // Same all-NULL rule for the four sound columns.
        if (! (_cursor.isNull(_cursorIndexOfSoundmode) && _cursor.isNull(_cursorIndexOfLockingSound) && _cursor.isNull(_cursorIndexOfUnlockingSound) && _cursor.isNull(_cursorIndexOfWarningSound))) {
          final int _tmpSoundmode;
          _tmpSoundmode = _cursor.getInt(_cursorIndexOfSoundmode);
          final boolean _tmpLockingSound;
          final int _tmp_7;
          _tmp_7 = _cursor.getInt(_cursorIndexOfLockingSound);
          _tmpLockingSound = _tmp_7 != 0;
          final boolean _tmpUnlockingSound;
          final int _tmp_8;
          _tmp_8 = _cursor.getInt(_cursorIndexOfUnlockingSound);
          _tmpUnlockingSound = _tmp_8 != 0;
          final boolean _tmpWarningSound;
          final int _tmp_9;
          _tmp_9 = _cursor.getInt(_cursorIndexOfWarningSound);
          _tmpWarningSound = _tmp_9 != 0;
          _tmpSoundSettings = new SoundSettings(_tmpSoundmode,_tmpLockingSound,_tmpUnlockingSound,_tmpWarningSound);
        }  else  {
          _tmpSoundSettings = null;
        }
        // Arguments follow the Settings constructor order: settingsId, id, the two flags, the
        // interval, then the three groups, any of which may be null.
        _result = new Settings(_tmpSettingsId,_tmpId,_tmpBatteryOptimizing,_tmpAutomacticReconnect,_tmpReconnectInterval,_tmpAutomaticSettings,_tmpAlarmSettings,_tmpSoundSettings);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Settings> getAllSettings() {
    // This query spells the table name in a different case from the other queries. SQLite table
    // names are not case-sensitive, so it reads the same table.
    final String _sql = "SELECT * FROM SETTINGS";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSettingsId = CursorUtil.getColumnIndexOrThrow(_cursor, "settingsId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfBatteryOptimizing = CursorUtil.getColumnIndexOrThrow(_cursor, "SMART_BATTERY_OPTIMIZATION");
      final int _cursorIndexOfAutomacticReconnect = CursorUtil.getColumnIndexOrThrow(_cursor, "AUTOMATIC_RECONNECT");
      final int _cursorIndexOfReconnectInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "RECONNECT_INTERVAL");
      final int _cursorIndexOfAutoOpen = CursorUtil.getColumnIndexOrThrow(_cursor, "AUTO_OPEN");
      final int _cursorIndexOfAutoClose = CursorUtil.getColumnIndexOrThrow(_cursor, "AUTO_CLOSE");
      final int _cursorIndexOfAutomaticReconnect = CursorUtil.getColumnIndexOrThrow(_cursor, "AUTO_RECONNECT");
      final int _cursorIndexOfDistanceOpen = CursorUtil.getColumnIndexOrThrow(_cursor, "DISTANCE_OPEN");
      final int _cursorIndexOfDistanceClose = CursorUtil.getColumnIndexOrThrow(_cursor, "DISTANCE_CLOSE");
      final int _cursorIndexOfAlarm = CursorUtil.getColumnIndexOrThrow(_cursor, "ALARM");
      final int _cursorIndexOfSilentAlarm = CursorUtil.getColumnIndexOrThrow(_cursor, "SILENT_ALARM");
      final int _cursorIndexOfPreAlarm = CursorUtil.getColumnIndexOrThrow(_cursor, "PRE_ALARM");
      final int _cursorIndexOfAlarmSensibility = CursorUtil.getColumnIndexOrThrow(_cursor, "ALARM_SENSIBILITY");
      final int _cursorIndexOfSoundmode = CursorUtil.getColumnIndexOrThrow(_cursor, "SOUNDMODE");
      final int _cursorIndexOfLockingSound = CursorUtil.getColumnIndexOrThrow(_cursor, "LOCKING_SOUND");
      final int _cursorIndexOfUnlockingSound = CursorUtil.getColumnIndexOrThrow(_cursor, "UNLOCKING_SOUND");
      final int _cursorIndexOfWarningSound = CursorUtil.getColumnIndexOrThrow(_cursor, "WARNING_SOUND");
      // The list is presized to the row count. An empty table yields an empty list, never null.
      final List<Settings> _result = new ArrayList<Settings>(_cursor.getCount());
      // moveToNext starts before the first row, so every row, including the first, is mapped with
      // the same rules as getSettingsForForeignId.
      while(_cursor.moveToNext()) {
        final Settings _item;
        final int _tmpSettingsId;
        _tmpSettingsId = _cursor.getInt(_cursorIndexOfSettingsId);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final boolean _tmpBatteryOptimizing;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfBatteryOptimizing);
        _tmpBatteryOptimizing = _tmp != 0;
        final boolean _tmpAutomacticReconnect;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfAutomacticReconnect);
        _tmpAutomacticReconnect = _tmp_1 != 0;
        final int _tmpReconnectInterval;
        _tmpReconnectInterval = _cursor.getInt(_cursorIndexOfReconnectInterval);
        final AutomaticSettings _tmpAutomaticSettings;
        if (! (_cursor.isNull(_cursorIndexOfAutoOpen) && _cursor.isNull(_cursorIndexOfAutoClose) && _cursor.isNull(_cursorIndexOfAutomaticReconnect) && _cursor.isNull(_cursorIndexOfDistanceOpen) && _cursor.isNull(_cursorIndexOfDistanceClose))) {
          final boolean _tmpAutoOpen;
          final int _tmp_2;
          _tmp_2 = _cursor.getInt(_cursorIndexOfAutoOpen);
          _tmpAutoOpen = _tmp_2 != 0;
          final boolean _tmpAutoClose;
          final int _tmp_3;
          _tmp_3 = _cursor.getInt(_cursorIndexOfAutoClose);
          _tmpAutoClose = _tmp_3 != 0;
          final int _tmpAutomaticReconnect1;
          _tmpAutomaticReconnect1 = _cursor.getInt(_cursorIndexOfAutomaticReconnect);
          final int _tmpDistanceOpen;
          _tmpDistanceOpen = _cursor.getInt(_cursorIndexOfDistanceOpen);
          final int _tmpDistanceClose;
          _tmpDistanceClose = _cursor.getInt(_cursorIndexOfDistanceClose);
          _tmpAutomaticSettings = new AutomaticSettings(_tmpAutoOpen,_tmpAutoClose,_tmpAutomaticReconnect1,_tmpDistanceOpen,_tmpDistanceClose);
        }  else  {
          _tmpAutomaticSettings = null;
        }
        final AlarmSettings _tmpAlarmSettings;
        if (! (_cursor.isNull(_cursorIndexOfAlarm) && _cursor.isNull(_cursorIndexOfSilentAlarm) && _cursor.isNull(_cursorIndexOfPreAlarm) && _cursor.isNull(_cursorIndexOfAlarmSensibility))) {
          final boolean _tmpAlarm;
          final int _tmp_4;
          _tmp_4 = _cursor.getInt(_cursorIndexOfAlarm);
          _tmpAlarm = _tmp_4 != 0;
          final boolean _tmpSilentAlarm;
          final int _tmp_5;
          _tmp_5 = _cursor.getInt(_cursorIndexOfSilentAlarm);
          _tmpSilentAlarm = _tmp_5 != 0;
          final boolean _tmpPreAlarm;
          final int _tmp_6;
          _tmp_6 = _cursor.getInt(_cursorIndexOfPreAlarm);
          _tmpPreAlarm = _tmp_6 != 0;
          final int _tmpAlarmSensibility;
          _tmpAlarmSensibility = _cursor.getInt(_cursorIndexOfAlarmSensibility);
          _tmpAlarmSettings = new AlarmSettings(_tmpAlarm,_tmpSilentAlarm,_tmpPreAlarm,_tmpAlarmSensibility);
        }  else  {
          _tmpAlarmSettings = null;
        }
        final SoundSettings _tmpSoundSettings;
        if (! (_cursor.isNull(_cursorIndexOfSoundmode) && _cursor.isNull(_cursorIndexOfLockingSound) && _cursor.isNull(_cursorIndexOfUnlockingSound) && _cursor.isNull(_cursorIndexOfWarningSound))) {
          final int _tmpSoundmode;
          _tmpSoundmode = _cursor.getInt(_cursorIndexOfSoundmode);
          final boolean _tmpLockingSound;
          final int _tmp_7;
          _tmp_7 = _cursor.getInt(_cursorIndexOfLockingSound);
          _tmpLockingSound = _tmp_7 != 0;
          final boolean _tmpUnlockingSound;
          final int _tmp_8;
          _tmp_8 = _cursor.getInt(_cursorIndexOfUnlockingSound);
          _tmpUnlockingSound = _tmp_8 != 0;
          final boolean _tmpWarningSound;
          final int _tmp_9;
          _tmp_9 = _cursor.getInt(_cursorIndexOfWarningSound);
          _tmpWarningSound = _tmp_9 != 0;
          _tmpSoundSettings = new SoundSettings(_tmpSoundmode,_tmpLockingSound,_tmpUnlockingSound,_tmpWarningSound);
        }  else  {
          _tmpSoundSettings = null;
        }
        _item = new Settings(_tmpSettingsId,_tmpId,_tmpBatteryOptimizing,_tmpAutomacticReconnect,_tmpReconnectInterval,_tmpAutomaticSettings,_tmpAlarmSettings,_tmpSoundSettings);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int[] getAllSettingsIds() {
    final String _sql = "SELECT settingsId FROM Settings";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The array is sized by the row count and filled from column 0, since only settingsId is
      // selected. An empty table gives a zero-length array.
      final int[] _result = new int[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final int _item;
        _item = _cursor.getInt(0);
        _result[_index] = _item;
        _index++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public boolean isBatteryOptimization(final int id) {
    // No row for the id returns false, just as a stored 0 does. With several matching rows, only
    // the first is read.
    final String _sql = "SELECT SMART_BATTERY_OPTIMIZATION FROM SETTINGS WHERE id LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final boolean _result;
      if(_cursor.moveToFirst()) {
        final int _tmp;
        _tmp = _cursor.getInt(0);
        _result = _tmp != 0;
      } else {
        _result = false;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public boolean isAutomaticReconnect(final int id) {
    // Same rules as isBatteryOptimization: a missing row or a stored 0 gives false, and only the
    // first matching row counts.
    final String _sql = "SELECT AUTOMATIC_RECONNECT FROM SETTINGS WHERE id LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final boolean _result;
      if(_cursor.moveToFirst()) {
        final int _tmp;
        _tmp = _cursor.getInt(0);
        _result = _tmp != 0;
      } else {
        _result = false;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // The list is empty because every column maps to an int or a boolean that this DAO converts
  // itself, so no type converters are needed.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
