/*
 * Implements LockGPSDao on a RoomDatabase by turning each interface method into SQL against the
 * LockGPSData table. Each write (insert, delete by lock id, trimming to the newest timestamps)
 * runs in its own transaction and reuses one compiled statement per method, acquired and released
 * around the call. Each read binds the lock id into a pooled query, maps every cursor row to a
 * LockGPSData with the TIMESTAMP converted through Converters, and then releases the query. The
 * LiveData variant instead keeps its query alive and re-runs it whenever the table changes.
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
import de.talrolor.haveltec.ilockit.screens.common.model.Lock.LockGPSData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.threeten.bp.ZonedDateTime;

@SuppressWarnings({"unchecked", "deprecation"})
public final class LockGPSDao_Impl implements LockGPSDao {
  private final RoomDatabase __db;

  // Builds and binds the INSERT for one LockGPSData; only addLockGPSData uses it.
  private final EntityInsertionAdapter<LockGPSData> __insertionAdapterOfLockGPSData;

  // Compiled once and handed out by acquire; it must be released after each use so the next call
  // can reuse it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteLockGPSData;

  // Same reuse pattern for the trimming DELETE, which binds no arguments.
  private final SharedSQLiteStatement __preparedStmtOfCheckTheLimit;

  public LockGPSDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLockGPSData = new EntityInsertionAdapter<LockGPSData>(__db) {
      @Override
      public String createQuery() {
        // nullif turns a gpsId of 0 into NULL, so an unsaved entity gets a key assigned by SQLite
        // while any other value is inserted as given; OR ABORT makes a key clash throw instead of
        // replacing the existing row.
        return "INSERT OR ABORT INTO `LockGPSData` (`gpsId`,`id`,`LONGITUDE`,`LATITUDE`,`TIMESTAMP`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LockGPSData value) {
        // Bind positions follow the column list: 1 gpsId, 2 id, 3 LONGITUDE, 4 LATITUDE, 5
        // TIMESTAMP; swapping the two bindDouble calls would store each coordinate in the other's
        // column.
        stmt.bindLong(1, value.getGpsId());
        stmt.bindLong(2, value.getId());
        stmt.bindDouble(3, value.getLongitude());
        stmt.bindDouble(4, value.getLatitude());
        final Long _tmp;
        // The time is turned into a nullable Long, and a null result is stored as SQL NULL rather
        // than as a number.
        _tmp = Converters.zoneDateTimeToTimestamp(value.getZdt());
        if (_tmp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp);
        }
      }
    };
    this.__preparedStmtOfDeleteLockGPSData = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // id is compared with LIKE, so the bound number matches by its text form: 7 matches 7 but
        // not 17.
        final String _query = "DELETE FROM LOCKGPSDATA WHERE id LIKE ?";
        return _query;
      }
    };
    this.__preparedStmtOfCheckTheLimit = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Keeps each row whose TIMESTAMP is among the 100 largest in the whole table, regardless
        // of lock. Rows tied on a kept timestamp all survive, so more than 100 can remain, and a
        // row with a NULL TIMESTAMP is not deleted here because NULL NOT IN yields NULL.
        final String _query = "DELETE FROM LOCKGPSDATA WHERE TIMESTAMP NOT IN (SELECT TIMESTAMP FROM LOCKGPSDATA ORDER BY TIMESTAMP DESC LIMIT 100)";
        return _query;
      }
    };
  }

  @Override
  public void addLockGPSData(final LockGPSData gpsdata) {
    // Room's guard against running this blocking call from a suspending-transaction context; it
    // throws rather than running.
    __db.assertNotSuspendingTransaction();
    // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls the
    // insert back; otherwise the insert commits.
    __db.beginTransaction();
    try {
      __insertionAdapterOfLockGPSData.insert(gpsdata);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteLockGPSData(final int id) {
    __db.assertNotSuspendingTransaction();
    // The statement is taken before the transaction and returned in the finally block after
    // endTransaction, so it goes back even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteLockGPSData.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteLockGPSData.release(_stmt);
    }
  }

  @Override
  public void checkTheLimit() {
    __db.assertNotSuspendingTransaction();
    // Nothing is bound because the query has no parameters; the finally block ends the transaction
    // before returning the statement.
    final SupportSQLiteStatement _stmt = __preparedStmtOfCheckTheLimit.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfCheckTheLimit.release(_stmt);
    }
  }

  @Override
  public List<LockGPSData> getLockGPSData(final int id) {
    final String _sql = "SELECT * FROM LOCKGPSDATA WHERE id LIKE ?";
    // Pooled query with one argument slot, released in the finally block with the cursor, so a
    // mapping exception does not keep it out of the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name once before the loop, and a missing column throws instead of
      // reading the wrong data.
      final int _cursorIndexOfGpsId = CursorUtil.getColumnIndexOrThrow(_cursor, "gpsId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "LONGITUDE");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "LATITUDE");
      final int _cursorIndexOfZdt = CursorUtil.getColumnIndexOrThrow(_cursor, "TIMESTAMP");
      // Sized from the row count; an id with no rows yields an empty list, never null.
      final List<LockGPSData> _result = new ArrayList<LockGPSData>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LockGPSData _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final double _tmpLongitude;
        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        final double _tmpLatitude;
        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        final ZonedDateTime _tmpZdt;
        final Long _tmp;
        // Checking isNull first keeps a NULL TIMESTAMP as a null Long for the converter instead of
        // reading it as a number.
        if (_cursor.isNull(_cursorIndexOfZdt)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfZdt);
        }
        _tmpZdt = Converters.fromTimestampToZonedDateTime(_tmp);
        // The constructor takes lock id, longitude, latitude and time; gpsId is not among its
        // arguments, so the row's key is set right after.
        _item = new LockGPSData(_tmpId,_tmpLongitude,_tmpLatitude,_tmpZdt);
        final int _tmpGpsId;
        _tmpGpsId = _cursor.getInt(_cursorIndexOfGpsId);
        _item.setGpsId(_tmpGpsId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<LockGPSData>> observeLockGPSData(final int id) {
    final String _sql = "SELECT * FROM LOCKGPSDATA WHERE id LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // The LiveData re-runs the Callable whenever Room reports a change to LOCKGPSDATA, so writes
    // through any DAO method refresh observers; false means the read is not wrapped in a
    // transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"LOCKGPSDATA"}, false, new Callable<List<LockGPSData>>() {
      @Override
      public List<LockGPSData> call() throws Exception {
        // Runs on each refresh with the same bound statement; only the cursor is closed here
        // because the statement must survive later refreshes.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfGpsId = CursorUtil.getColumnIndexOrThrow(_cursor, "gpsId");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "LONGITUDE");
          final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "LATITUDE");
          final int _cursorIndexOfZdt = CursorUtil.getColumnIndexOrThrow(_cursor, "TIMESTAMP");
          final List<LockGPSData> _result = new ArrayList<LockGPSData>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final LockGPSData _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final double _tmpLongitude;
            _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
            final double _tmpLatitude;
            _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
            final ZonedDateTime _tmpZdt;
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfZdt)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfZdt);
            }
            _tmpZdt = Converters.fromTimestampToZonedDateTime(_tmp);
            _item = new LockGPSData(_tmpId,_tmpLongitude,_tmpLatitude,_tmpZdt);
            final int _tmpGpsId;
            _tmpGpsId = _cursor.getInt(_cursorIndexOfGpsId);
            _item.setGpsId(_tmpGpsId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The query lives as long as the LiveData needs it and goes back to the pool only when this
      // Callable is garbage collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LockGPSData getLockGPS(final int id) {
    // Same query as getLockGPSData, but only the first row is mapped; with no ORDER BY, SQLite
    // decides which row comes first.
    final String _sql = "SELECT * FROM LOCKGPSDATA WHERE id LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfGpsId = CursorUtil.getColumnIndexOrThrow(_cursor, "gpsId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "LONGITUDE");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "LATITUDE");
      final int _cursorIndexOfZdt = CursorUtil.getColumnIndexOrThrow(_cursor, "TIMESTAMP");
      final LockGPSData _result;
      if(_cursor.moveToFirst()) {
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final double _tmpLongitude;
        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        final double _tmpLatitude;
        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        final ZonedDateTime _tmpZdt;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfZdt)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfZdt);
        }
        _tmpZdt = Converters.fromTimestampToZonedDateTime(_tmp);
        _result = new LockGPSData(_tmpId,_tmpLongitude,_tmpLatitude,_tmpZdt);
        final int _tmpGpsId;
        _tmpGpsId = _cursor.getInt(_cursorIndexOfGpsId);
        _result.setGpsId(_tmpGpsId);
      } else {
        // An id with no rows gives null, not an exception.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Reports no required converter classes; Converters is called through its static methods
  // instead.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
