/*
 * Implements AlarmDao on Room. The constructor builds an insertion adapter and two reusable delete
 * statements once for the given database. Each write method checks that it is not inside a
 * suspending transaction and runs in its own transaction, so a failure rolls the change back. Each
 * read binds the device id into a pooled query, maps cursor rows to Lock.Alarm, turns the
 * TIMESTAMP long into a ZonedDateTime through Converters, and then releases the cursor and the
 * query. observeAlarmData instead returns LiveData that reruns the same mapping whenever the ALARM
 * table is invalidated.
 */
package de.talrolor.haveltec.ilockit.storage.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import de.talrolor.haveltec.ilockit.helper.Converters;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.threeten.bp.ZonedDateTime;

public final class AlarmDao_Impl implements AlarmDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Lock.Alarm> __insertionAdapterOfAlarm;

  /**
   * This statement and the one below are prepared once and shared across calls. Each use must
   * acquire it and release it in finally so the next call can reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAlarms;

  private final SharedSQLiteStatement __preparedStmtOfCheckTheLimit;

  public AlarmDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAlarm = new EntityInsertionAdapter<Lock.Alarm>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) stores an alarmId of 0 as NULL rather than as 0. INSERT OR ABORT makes a
        // constraint conflict fail the statement with an exception instead of replacing the
        // existing row.
        return "INSERT OR ABORT INTO `Alarm` (`alarmId`,`id`,`TIMESTAMP`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Lock.Alarm value) {
        // Bind positions 1 to 3 follow the column order of the insert query above.
        stmt.bindLong(1, value.getAlarmId());
        stmt.bindLong(2, value.getId());
        final Long _tmp;
        _tmp = Converters.zoneDateTimeToTimestamp(value.getZdt());
        // The converter can return null, and bindLong takes a primitive, so a null must be bound
        // explicitly as NULL to avoid unboxing it.
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp);
        }
      }
    };
    this.__preparedStmtOfDeleteAlarms = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM ALARM WHERE id LIKE ?";
        return _query;
      }
    };
    this.__preparedStmtOfCheckTheLimit = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM ALARM WHERE TIMESTAMP NOT IN (SELECT TIMESTAMP FROM ALARM ORDER BY TIMESTAMP DESC LIMIT 100)";
        return _query;
      }
    };
  }

  @Override
  public void addAlarm(final Lock.Alarm alarm) {
    __db.assertNotSuspendingTransaction();
    // If insert throws, setTransactionSuccessful is skipped and endTransaction rolls the insert
    // back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfAlarm.insert(alarm);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAlarms(final int deviceId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAlarms.acquire();
    int _argIndex = 1;
    // The int is bound as the LIKE pattern. A number has no wildcard characters, so 5 matches id 5
    // but not 15.
    _stmt.bindLong(_argIndex, deviceId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after endTransaction in finally, so the statement goes back to the pool even when
      // the delete fails.
      __preparedStmtOfDeleteAlarms.release(_stmt);
    }
  }

  @Override
  public void checkTheLimit() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfCheckTheLimit.acquire();
    __db.beginTransaction();
    try {
      // The limit covers the whole table, not one device. With 103 alarms at distinct times, the 3
      // oldest are deleted. Rows are matched by timestamp value, so alarms that share a kept
      // timestamp all survive.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfCheckTheLimit.release(_stmt);
    }
  }

  @Override
  public List<Lock.Alarm> getAlarmsById(final int deviceID) {
    final String _sql = "SELECT * FROM ALARM WHERE id LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, deviceID);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Throws if a column is missing from the result, so an incompatible table fails here rather
      // than reading the wrong data.
      final int _cursorIndexOfAlarmId = CursorUtil.getColumnIndexOrThrow(_cursor, "alarmId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfZdt = CursorUtil.getColumnIndexOrThrow(_cursor, "TIMESTAMP");
      final List<Lock.Alarm> _result = new ArrayList<Lock.Alarm>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final ZonedDateTime _tmpZdt;
        final Long _tmp;
        // Checked first so that a NULL column reaches the converter as null rather than being read
        // as a number.
        if (_cursor.isNull(_cursorIndexOfZdt)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfZdt);
        }
        _tmpZdt = Converters.fromTimestampToZonedDateTime(_tmp);
        final Lock.Alarm _item;
        _item = new Lock.Alarm(_tmpId,_tmpZdt);
        // alarmId is set after construction because the constructor takes only the device id and
        // the time.
        _item.setAlarmId(_cursor.getInt(_cursorIndexOfAlarmId));
        _result.add(_item);
      }
      // An empty result gives an empty list, never null.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Lock.Alarm getAlarmById(final int deviceID) {
    final String _sql = "SELECT * FROM ALARM WHERE id LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, deviceID);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfAlarmId = CursorUtil.getColumnIndexOrThrow(_cursor, "alarmId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfZdt = CursorUtil.getColumnIndexOrThrow(_cursor, "TIMESTAMP");
      final Lock.Alarm _result;
      // Only the first matching row is used, so other alarms for the device are ignored. No match
      // returns null.
      if(_cursor.moveToFirst()) {
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final ZonedDateTime _tmpZdt;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfZdt)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfZdt);
        }
        _tmpZdt = Converters.fromTimestampToZonedDateTime(_tmp);
        _result = new Lock.Alarm(_tmpId,_tmpZdt);
        _result.setAlarmId(_cursor.getInt(_cursorIndexOfAlarmId));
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
  public LiveData<List<Lock.Alarm>> observeAlarmData(final int deviceID) {
    final String _sql = "SELECT * FROM ALARM WHERE id LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, deviceID);
    // The final argument is a Callable run for the first value and again after each change to
    // ALARM. The false flag means it is not run inside a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"ALARM"}, false, new Callable<List<Lock.Alarm>>() {
      @Override
      public List<Lock.Alarm> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfAlarmId = CursorUtil.getColumnIndexOrThrow(_cursor, "alarmId");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfZdt = CursorUtil.getColumnIndexOrThrow(_cursor, "TIMESTAMP");
          final List<Lock.Alarm> _result = new ArrayList<Lock.Alarm>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final ZonedDateTime _tmpZdt;
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfZdt)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfZdt);
            }
            _tmpZdt = Converters.fromTimestampToZonedDateTime(_tmp);
            final Lock.Alarm _item;
            _item = new Lock.Alarm(_tmpId,_tmpZdt);
            _item.setAlarmId(_cursor.getInt(_cursorIndexOfAlarmId));
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed on each run. The bound query stays open because every rerun
          // needs it.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The query is released when the callable is finalized, once no further rerun can happen.
        _statement.release();
      }
    });
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
