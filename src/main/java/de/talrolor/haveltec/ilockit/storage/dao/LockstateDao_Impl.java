/*
 * Implements LockstateDao on a RoomDatabase by mapping each interface method to SQL on the
 * Lockstate table. Each row holds a lock id, a state code, a converted timestamp, an optional lock
 * error and a position. Each write runs in its own transaction with a reusable compiled statement
 * that is acquired before the call and released after it. Each read binds the lock id into a
 * pooled query and builds Lockstate objects from constructor arguments plus setters for the key
 * and coordinates. observeLockstateData keeps its query alive so Room can re-run it on every table
 * change.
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
import de.talrolor.haveltec.ilockit.screens.common.model.Lock.Lockstate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.threeten.bp.ZonedDateTime;

@SuppressWarnings({"unchecked", "deprecation"})
public final class LockstateDao_Impl implements LockstateDao {
  private final RoomDatabase __db;

  // Builds and binds the INSERT for one Lockstate; only addLockstate uses it.
  private final EntityInsertionAdapter<Lockstate> __insertionAdapterOfLockstate;

  // Compiled once and handed out by acquire; it must be released after each use so the next delete
  // can reuse it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteLockstates;

  // Same reuse pattern for the trimming DELETE, which binds no arguments.
  private final SharedSQLiteStatement __preparedStmtOfCheckTheLimit;

  public LockstateDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLockstate = new EntityInsertionAdapter<Lockstate>(__db) {
      @Override
      public String createQuery() {
        // nullif maps a lockstateId of 0 to NULL so SQLite assigns the key for a new entry; OR
        // ABORT makes an existing key throw instead of overwriting that row.
        return "INSERT OR ABORT INTO `Lockstate` (`lockstateId`,`id`,`STATE`,`TIMESTAMP`,`LOCK_ERROR`,`LOCKSTATE_LAT`,`LOCKSTATE_LONG`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Lockstate value) {
        // Positions follow the column list: 1 lockstateId, 2 id, 3 STATE, 4 TIMESTAMP, 5
        // LOCK_ERROR, 6 LOCKSTATE_LAT, 7 LOCKSTATE_LONG; reordering the binds would store values
        // in the wrong columns.
        stmt.bindLong(1, value.getLockstateId());
        stmt.bindLong(2, value.getId());
        stmt.bindLong(3, value.getState());
        final Long _tmp;
        // The converter may return null, and that is stored as SQL NULL rather than as a number.
        _tmp = Converters.zoneDateTimeToTimestamp(value.getZdt());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp);
        }
        // lockError is an Integer that may be null, so it is stored as NULL when absent instead of
        // being unboxed, which would throw.
        if (value.getLockError() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getLockError());
        }
        // Latitude goes to position 6 (LOCKSTATE_LAT) and longitude to 7 (LOCKSTATE_LONG), the
        // reverse of the order LockGPSData uses.
        stmt.bindDouble(6, value.getLatitude());
        stmt.bindDouble(7, value.getLongitude());
      }
    };
    this.__preparedStmtOfDeleteLockstates = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // LIKE compares the bound number as text, so id 3 removes rows for lock 3 but not for lock
        // 13.
        final String _query = "DELETE FROM LOCKSTATE WHERE id LIKE ?";
        return _query;
      }
    };
    this.__preparedStmtOfCheckTheLimit = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Keeps each row whose TIMESTAMP is among the 100 largest in the table, across all locks.
        // Ties on a kept timestamp all survive, so more than 100 rows can remain, and rows with a
        // NULL TIMESTAMP are not removed because NULL NOT IN yields NULL.
        final String _query = "DELETE FROM LOCKSTATE WHERE TIMESTAMP NOT IN (SELECT TIMESTAMP FROM LOCKSTATE ORDER BY TIMESTAMP DESC LIMIT 100)";
        return _query;
      }
    };
  }

  @Override
  public void addLockstate(final Lockstate lockstate) {
    // Room's guard against making this blocking call from a suspending-transaction context; it
    // throws instead of running.
    __db.assertNotSuspendingTransaction();
    // An exception from insert skips setTransactionSuccessful, so endTransaction rolls the row
    // back; otherwise it commits.
    __db.beginTransaction();
    try {
      __insertionAdapterOfLockstate.insert(lockstate);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteLockstates(final int id) {
    __db.assertNotSuspendingTransaction();
    // Acquired before the transaction and released in finally after endTransaction, so the shared
    // statement is returned even if the delete fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteLockstates.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteLockstates.release(_stmt);
    }
  }

  @Override
  public void checkTheLimit() {
    __db.assertNotSuspendingTransaction();
    // No argument is bound because the trimming query has none; the transaction ends before the
    // statement goes back.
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
  public List<Lockstate> getLockstatesById(final int id) {
    final String _sql = "SELECT * FROM LOCKSTATE WHERE id LIKE ?";
    // Pooled query with one argument slot, released in finally together with the cursor even when
    // mapping a row throws.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // All seven columns are located by name before the loop, and a missing one throws rather
      // than being read as something else.
      final int _cursorIndexOfLockstateId = CursorUtil.getColumnIndexOrThrow(_cursor, "lockstateId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "STATE");
      final int _cursorIndexOfZdt = CursorUtil.getColumnIndexOrThrow(_cursor, "TIMESTAMP");
      final int _cursorIndexOfLockError = CursorUtil.getColumnIndexOrThrow(_cursor, "LOCK_ERROR");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "LOCKSTATE_LAT");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "LOCKSTATE_LONG");
      // Sized from the row count; an id with no rows gives an empty list, never null.
      final List<Lockstate> _result = new ArrayList<Lockstate>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Lockstate _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final int _tmpState;
        _tmpState = _cursor.getInt(_cursorIndexOfState);
        final ZonedDateTime _tmpZdt;
        final Long _tmp;
        // Testing isNull first lets a NULL TIMESTAMP reach the converter as a null Long instead of
        // as a number.
        if (_cursor.isNull(_cursorIndexOfZdt)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfZdt);
        }
        _tmpZdt = Converters.fromTimestampToZonedDateTime(_tmp);
        final Integer _tmpLockError;
        // LOCK_ERROR is nullable, so NULL becomes a null Integer instead of a number.
        if (_cursor.isNull(_cursorIndexOfLockError)) {
          _tmpLockError = null;
        } else {
          _tmpLockError = _cursor.getInt(_cursorIndexOfLockError);
        }
        // The constructor takes lock id, state, time and lock error only; the key and both
        // coordinates are filled in through setters afterwards.
        _item = new Lockstate(_tmpId,_tmpState,_tmpZdt,_tmpLockError);
        final int _tmpLockstateId;
        _tmpLockstateId = _cursor.getInt(_cursorIndexOfLockstateId);
        _item.setLockstateId(_tmpLockstateId);
        final double _tmpLatitude;
        // Coordinates are read as plain doubles with no null check.
        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        _item.setLatitude(_tmpLatitude);
        final double _tmpLongitude;
        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        _item.setLongitude(_tmpLongitude);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Lockstate getLockstateById(final int id) {
    // Same query as getLockstatesById, but only the first row is mapped; with no ORDER BY, SQLite
    // chooses which row that is.
    final String _sql = "SELECT * FROM LOCKSTATE WHERE id LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfLockstateId = CursorUtil.getColumnIndexOrThrow(_cursor, "lockstateId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "STATE");
      final int _cursorIndexOfZdt = CursorUtil.getColumnIndexOrThrow(_cursor, "TIMESTAMP");
      final int _cursorIndexOfLockError = CursorUtil.getColumnIndexOrThrow(_cursor, "LOCK_ERROR");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "LOCKSTATE_LAT");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "LOCKSTATE_LONG");
      final Lockstate _result;
      if(_cursor.moveToFirst()) {
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final int _tmpState;
        _tmpState = _cursor.getInt(_cursorIndexOfState);
        final ZonedDateTime _tmpZdt;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfZdt)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfZdt);
        }
        _tmpZdt = Converters.fromTimestampToZonedDateTime(_tmp);
        final Integer _tmpLockError;
        if (_cursor.isNull(_cursorIndexOfLockError)) {
          _tmpLockError = null;
        } else {
          _tmpLockError = _cursor.getInt(_cursorIndexOfLockError);
        }
        _result = new Lockstate(_tmpId,_tmpState,_tmpZdt,_tmpLockError);
        final int _tmpLockstateId;
        _tmpLockstateId = _cursor.getInt(_cursorIndexOfLockstateId);
        _result.setLockstateId(_tmpLockstateId);
        final double _tmpLatitude;
        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        _result.setLatitude(_tmpLatitude);
        final double _tmpLongitude;
        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        _result.setLongitude(_tmpLongitude);
      } else {
        // A lock with no entries gives null rather than an exception.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<Lockstate>> observeLockstateData(final int id) {
    final String _sql = "SELECT * FROM LOCKSTATE WHERE id LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // Room re-runs the Callable on each reported change to LOCKSTATE, so every insert, delete or
    // trim refreshes observers; false means the read is not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"LOCKSTATE"}, false, new Callable<List<Lockstate>>() {
      @Override
      public List<Lockstate> call() throws Exception {
        // The same bound statement is reused for every refresh, so only the cursor is closed here.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfLockstateId = CursorUtil.getColumnIndexOrThrow(_cursor, "lockstateId");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "STATE");
          final int _cursorIndexOfZdt = CursorUtil.getColumnIndexOrThrow(_cursor, "TIMESTAMP");
          final int _cursorIndexOfLockError = CursorUtil.getColumnIndexOrThrow(_cursor, "LOCK_ERROR");
          final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "LOCKSTATE_LAT");
          final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "LOCKSTATE_LONG");
          final List<Lockstate> _result = new ArrayList<Lockstate>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Lockstate _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final int _tmpState;
            _tmpState = _cursor.getInt(_cursorIndexOfState);
            final ZonedDateTime _tmpZdt;
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfZdt)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfZdt);
            }
            _tmpZdt = Converters.fromTimestampToZonedDateTime(_tmp);
            final Integer _tmpLockError;
            if (_cursor.isNull(_cursorIndexOfLockError)) {
              _tmpLockError = null;
            } else {
              _tmpLockError = _cursor.getInt(_cursorIndexOfLockError);
            }
            _item = new Lockstate(_tmpId,_tmpState,_tmpZdt,_tmpLockError);
            final int _tmpLockstateId;
            _tmpLockstateId = _cursor.getInt(_cursorIndexOfLockstateId);
            _item.setLockstateId(_tmpLockstateId);
            final double _tmpLatitude;
            _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
            _item.setLatitude(_tmpLatitude);
            final double _tmpLongitude;
            _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
            _item.setLongitude(_tmpLongitude);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The query is returned to the pool only when this Callable is garbage collected, because
      // the LiveData may re-run it at any time until then.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Reports no required converter classes; Converters is used through static calls instead.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
