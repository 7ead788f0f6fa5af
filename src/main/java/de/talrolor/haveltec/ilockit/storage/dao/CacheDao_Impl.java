/*
 * Reads and writes rows of the Cache table for CacheDatabase. Each write opens a transaction
 * around one adapter call, and the statement is built once per adapter and reused. Each read
 * acquires a pooled RoomSQLiteQuery, binds its arguments and passes it to queryList, which maps
 * the rows to Cache objects and then releases the statement and its cursor.
 */
package de.talrolor.haveltec.ilockit.storage.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import de.talrolor.haveltec.ilockit.network.model.Cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room implementation of CacheDao. Cache.id is the cache_id key; Cache.deviceId is the id column.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CacheDao_Impl implements CacheDao {
  private final RoomDatabase __db;

  // Binds all five columns in the order named by its INSERT statement.
  private final EntityInsertionAdapter<Cache> __insertionAdapterOfCache;

  // Used only for deletes; it matches rows by cache_id alone.
  private final EntityDeletionOrUpdateAdapter<Cache> __deletionAdapterOfCache;

  public CacheDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCache = new EntityInsertionAdapter<Cache>(__db) {
      @Override
      public String createQuery() {
        // An id of 0 becomes NULL, so SQLite assigns the next key.
        return "INSERT OR ABORT INTO `Cache` (`cache_id`,`id`,`latitude`,`longitude`,`device_time`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Cache value) {
        // With the nullif in the statement, a new Cache whose id is 0 gets the next key from
        // SQLite, for example 5 when 4 is the highest; a nonzero id is stored as given, and a
        // duplicate aborts the insert.
        stmt.bindLong(1, value.getId());
        if (value.getDeviceId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getDeviceId());
        }
        stmt.bindDouble(3, value.getLatitude());
        stmt.bindDouble(4, value.getLongitude());
        if (value.getDeviceTime() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getDeviceTime());
        }
      }
    };
    this.__deletionAdapterOfCache = new EntityDeletionOrUpdateAdapter<Cache>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Cache` WHERE `cache_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Cache value) {
        // Only the key is bound, so the other fields of the Cache passed in do not affect which
        // row is deleted.
        stmt.bindLong(1, value.getId());
      }
    };
  }

  @Override
  public long insert(final Cache cache) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the SQLite row id of the new row, which is cache_id because that column is the
      // integer primary key.
      long _result = __insertionAdapterOfCache.insertAndReturnId(cache);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // Without setTransactionSuccessful, a throw from the insert reaches this line and the
      // transaction rolls back.
      __db.endTransaction();
    }
  }

  @Override
  public void deleteCache(final List<Cache> cache) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Deletes the whole list in one transaction; a Cache whose row is already gone deletes
      // nothing and does not stop the others.
      __deletionAdapterOfCache.handleMultiple(cache);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteCache(final Cache cache) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfCache.handle(cache);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Cache> getCache() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Cache", 0);
    return queryList(_statement);
  }

  @Override
  public List<Cache> getCacheByDeviceId(final String deviceId) {
    // LIKE treats % and _ in deviceId as wildcards and ignores ASCII case; a null deviceId binds
    // NULL, which matches no row.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Cache WHERE id LIKE ?", 1);
    if (deviceId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, deviceId);
    }
    return queryList(_statement);
  }

  @Override
  public Cache getCacheById(final long cacheId) {
    // cache_id is compared as text, so 5 matches only the row whose key is 5.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Cache WHERE cache_id LIKE ?", 1);
    _statement.bindLong(1, cacheId);
    final List<Cache> _result = queryList(_statement);
    // The key is unique, so the list holds one row or none, and none gives null.
    return _result.isEmpty() ? null : _result.get(0);
  }

  // Runs the query on the calling thread, maps every row and releases the statement.
  private List<Cache> queryList(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each of these lookups throws IllegalArgumentException if the query's result lacks the
      // column.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "cache_id");
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfDeviceTime = CursorUtil.getColumnIndexOrThrow(_cursor, "device_time");
      final List<Cache> _result = new ArrayList<Cache>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        // device id and device time keep NULL as null; latitude and longitude are NOT NULL and are
        // read directly.
        _result.add(new Cache(_cursor.getLong(_cursorIndexOfId),
            _cursor.isNull(_cursorIndexOfDeviceId) ? null : _cursor.getString(_cursorIndexOfDeviceId),
            _cursor.getDouble(_cursorIndexOfLatitude),
            _cursor.getDouble(_cursorIndexOfLongitude),
            _cursor.isNull(_cursorIndexOfDeviceTime) ? null : _cursor.getString(_cursorIndexOfDeviceTime)));
      }
      return _result;
    } finally {
      // The finally block runs on success and on any exception, so the cursor is always closed and
      // the statement always returned to the pool.
      _cursor.close();
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    // No columns need a type converter, so Room registers none for this DAO.
    return Collections.emptyList();
  }
}
