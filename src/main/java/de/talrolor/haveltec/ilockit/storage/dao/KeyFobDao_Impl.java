/*
 * Reads and writes rows of the KeyFob table for KeyFobDao. The insert and update statements share
 * bindKeyFob, so both write the same eleven columns in one order, and every read goes through
 * readKeyFob, which rebuilds a KeyFob with its nested KeyFobSettings. The simple calls open a
 * transaction around one statement. The two combined calls run the base class's logic inside one
 * outer transaction, so the inner lookups and writes join that transaction and are committed or
 * rolled back together.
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

import de.talrolor.haveltec.ilockit.screens.settings.keyfob.KeyFob;
import de.talrolor.haveltec.ilockit.screens.settings.keyfob.KeyFobSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class KeyFobDao_Impl extends KeyFobDao {
  // Shared by every method; the adapters below keep their compiled statements tied to it.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<KeyFob> __insertionAdapterOfKeyFob;

  private final EntityDeletionOrUpdateAdapter<KeyFob> __updateAdapterOfKeyFob;

  public KeyFobDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // With the nullif in the statement, a keyFobId of 0 lets SQLite pick the key;
    // checkIfKeyFobStillAddedIfYesUpdateOtherwiseAdd sets 0 before it inserts for this reason.
    this.__insertionAdapterOfKeyFob = new EntityInsertionAdapter<KeyFob>(__db) {
      @Override
      public String createQuery() {
        // A keyFobId of 0 becomes NULL, so SQLite assigns the next key.
        return "INSERT OR ABORT INTO `KeyFob` (`keyFobId`,`id`,`SERIAL_NUMBER`,`FIRMWARE_VERSION`,`KEY_FOB_CH`,`KEY_FOB_FIRMWARE_DONWLOADED`,`IS_KEY_FOB_SET_UP`,`KEY_FOB_AUTOMODE`,`KEY_FOB_AUTO_OPEN`,`KEY_FOB_AUTO_CLOSE`,`KEY_FOB_RECONNECT_INTERVAL`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, KeyFob value) {
        bindKeyFob(stmt, value);
      }
    };
    // The statement also sets keyFobId, but to the same value it matches on, so the key of the row
    // never changes.
    this.__updateAdapterOfKeyFob = new EntityDeletionOrUpdateAdapter<KeyFob>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `KeyFob` SET `keyFobId` = ?,`id` = ?,`SERIAL_NUMBER` = ?,`FIRMWARE_VERSION` = ?,`KEY_FOB_CH` = ?,`KEY_FOB_FIRMWARE_DONWLOADED` = ?,`IS_KEY_FOB_SET_UP` = ?,`KEY_FOB_AUTOMODE` = ?,`KEY_FOB_AUTO_OPEN` = ?,`KEY_FOB_AUTO_CLOSE` = ?,`KEY_FOB_RECONNECT_INTERVAL` = ? WHERE `keyFobId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, KeyFob value) {
        bindKeyFob(stmt, value);
        // Index 12 is the WHERE argument: a KeyFob with keyFobId 7 rewrites all eleven columns of
        // row 7 and leaves every other row alone.
        stmt.bindLong(12, value.getKeyFobId());
      }
    };
  }

  // Indexes 1 to 11 follow the column order of both statements. A null KeyFobSettings writes NULL
  // into all four of its columns, which the read side turns back into null.
  private static void bindKeyFob(SupportSQLiteStatement stmt, KeyFob value) {
    stmt.bindLong(1, value.getKeyFobId());
    stmt.bindLong(2, value.getId());
    stmt.bindLong(3, value.getSerialNumber());
    // readKeyFob narrows this value to a byte, so only its low 8 bits survive the round trip.
    stmt.bindLong(4, value.getFirmwareVersion());
    // Booleans are stored as 1 or 0, and readKeyFob reads any nonzero value back as true.
    stmt.bindLong(5, value.isKeyFobCH() ? 1 : 0);
    stmt.bindLong(6, value.isKeyFobFirmwareDownloaded() ? 1 : 0);
    stmt.bindLong(7, value.isKeyFobSetUp() ? 1 : 0);
    final KeyFobSettings _tmpKeyFobSettings = value.getKeyFobSettings();
    if (_tmpKeyFobSettings != null) {
      stmt.bindLong(8, _tmpKeyFobSettings.isKeyFobAutomode() ? 1 : 0);
      stmt.bindLong(9, _tmpKeyFobSettings.isKeyFobAutoOpen() ? 1 : 0);
      stmt.bindLong(10, _tmpKeyFobSettings.isKeyFobAutoClose() ? 1 : 0);
      stmt.bindLong(11, _tmpKeyFobSettings.getKeyFobReconnectInterval());
    } else {
      stmt.bindNull(8);
      stmt.bindNull(9);
      stmt.bindNull(10);
      stmt.bindNull(11);
    }
  }

  @Override
  public long addKeyFob(final KeyFob keyFob) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the new row's id as a long; the base class casts it to int to store it as
      // keyFobId.
      long _result = __insertionAdapterOfKeyFob.insertAndReturnId(keyFob);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateKeyFob(final KeyFob keyFob) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If no row has this keyFobId, nothing is updated and no error is raised.
      __updateAdapterOfKeyFob.handle(keyFob);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public KeyFob updateAndGetNewKeyFob(final KeyFob keyFob, final int foreignId) {
    // The base class calls updateKeyFob and getKeyFobForForeignId, and each of them begins a
    // nested transaction that joins this one.
    __db.beginTransaction();
    try {
      // The lookup runs after the update in the same transaction, so the row it returns already
      // carries the new values.
      KeyFob _result = super.updateAndGetNewKeyFob(keyFob, foreignId);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void checkIfKeyFobStillAddedIfYesUpdateOtherwiseAdd(final KeyFob keyFob,
      final int foreignId) {
    __db.beginTransaction();
    try {
      // The lookup and the insert or update run in one transaction, so a failure in the write also
      // undoes nothing half-done from the lookup step.
      super.checkIfKeyFobStillAddedIfYesUpdateOtherwiseAdd(keyFob, foreignId);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Returns the first row whose id matches, or null when there is none.
  @Override
  public KeyFob getKeyFobForForeignId(final int id) {
    final String _sql = "SELECT * FROM KeyFob WHERE id LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // The integer id is compared as text, so 3 matches only rows whose id is exactly 3.
    _statement.bindLong(1, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // When several rows share this id, the first one SQLite returns is used and the rest are
      // ignored.
      return _cursor.moveToFirst() ? readKeyFob(_cursor) : null;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<KeyFob> getAllKeyFobs() {
    final String _sql = "SELECT * FROM KeyFob";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Presizes the list to the row count; an empty table gives an empty list, not null.
      final List<KeyFob> _result = new ArrayList<KeyFob>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        // readKeyFob resolves the column indexes again for every row, so the cursor's current row
        // is the only state it uses.
        _result.add(readKeyFob(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Maps the current row. The settings group is null only when all four of its columns are NULL.
  private static KeyFob readKeyFob(Cursor _cursor) {
    final int _cursorIndexOfKeyFobId = CursorUtil.getColumnIndexOrThrow(_cursor, "keyFobId");
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
    final int _cursorIndexOfSerialNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "SERIAL_NUMBER");
    final int _cursorIndexOfFirmwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "FIRMWARE_VERSION");
    final int _cursorIndexOfIsKeyFobCH = CursorUtil.getColumnIndexOrThrow(_cursor, "KEY_FOB_CH");
    final int _cursorIndexOfIsKeyFobFirmwareDownloaded = CursorUtil.getColumnIndexOrThrow(_cursor, "KEY_FOB_FIRMWARE_DONWLOADED");
    final int _cursorIndexOfIsKeyFobSetUp = CursorUtil.getColumnIndexOrThrow(_cursor, "IS_KEY_FOB_SET_UP");
    final int _cursorIndexOfKeyFobAutomode = CursorUtil.getColumnIndexOrThrow(_cursor, "KEY_FOB_AUTOMODE");
    final int _cursorIndexOfKeyFobAutoOpen = CursorUtil.getColumnIndexOrThrow(_cursor, "KEY_FOB_AUTO_OPEN");
    final int _cursorIndexOfKeyFobAutoClose = CursorUtil.getColumnIndexOrThrow(_cursor, "KEY_FOB_AUTO_CLOSE");
    final int _cursorIndexOfKeyFobReconnectInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "KEY_FOB_RECONNECT_INTERVAL");
    final KeyFobSettings _tmpKeyFobSettings;
    // If any one of the four columns is set, a settings object is built and the others are read
    // with getInt as they are; for example, 30 in the interval column and NULL in the other three
    // give settings with interval 30.
    if (! (_cursor.isNull(_cursorIndexOfKeyFobAutomode) && _cursor.isNull(_cursorIndexOfKeyFobAutoOpen) && _cursor.isNull(_cursorIndexOfKeyFobAutoClose) && _cursor.isNull(_cursorIndexOfKeyFobReconnectInterval))) {
      _tmpKeyFobSettings = new KeyFobSettings(_cursor.getInt(_cursorIndexOfKeyFobAutomode) != 0,
          _cursor.getInt(_cursorIndexOfKeyFobAutoOpen) != 0,
          _cursor.getInt(_cursorIndexOfKeyFobAutoClose) != 0,
          _cursor.getInt(_cursorIndexOfKeyFobReconnectInterval));
    } else {
      _tmpKeyFobSettings = null;
    }
    // The key and the lock's id are read back as int, matching the int parameter of
    // getKeyFobForForeignId.
    return new KeyFob(_cursor.getInt(_cursorIndexOfKeyFobId),
        _cursor.getInt(_cursorIndexOfId),
        _cursor.getInt(_cursorIndexOfSerialNumber),
        (byte) _cursor.getShort(_cursorIndexOfFirmwareVersion),
        _cursor.getInt(_cursorIndexOfIsKeyFobCH) != 0,
        _cursor.getInt(_cursorIndexOfIsKeyFobFirmwareDownloaded) != 0,
        _cursor.getInt(_cursorIndexOfIsKeyFobSetUp) != 0,
        _tmpKeyFobSettings);
  }

  // No type converters are needed, because every stored field is a number or a boolean.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
