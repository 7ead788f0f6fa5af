/*
 * Stores and reads Lock records in the SQLite table `Lock` through Room. One insertion adapter and
 * one update adapter turn the 25 properties of a Lock into statement parameters, two shared delete
 * statements remove rows by id or by the GPS flag, and four read methods map cursor rows back into
 * Lock objects. Every write runs inside a transaction on __db that is ended in a finally block, so
 * an exception rolls the change back. Two methods wrap superclass logic in one transaction, and
 * booleans are stored as 1 or 0 and read back as nonzero meaning true.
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

import de.talrolor.haveltec.ilockit.screens.common.model.Lock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Concrete LockDao whose statements all run on the RoomDatabase passed to the constructor. The
 * adapters and shared statements are built once per instance and reused for every call. Column
 * names appear in several places (the insert, the update, both deletes and the reads), so a schema
 * change must be applied to each of them.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class LockDao_Impl extends LockDao {
  // The database every statement and transaction in this class runs against. Transactions begun
  // here can nest with the ones the superclass code starts through the same instance.
  private final RoomDatabase __db;

  // Compiled INSERT OR ABORT statement, reused by addLock for a single row and by addLocks for a
  // batch.
  private final EntityInsertionAdapter<Lock> __insertionAdapterOfLock;

  // Compiled UPDATE OR ABORT statement that locates the row by id and overwrites every column.
  private final EntityDeletionOrUpdateAdapter<Lock> __updateAdapterOfLock;

  // Reusable DELETE-by-id statement. Every acquire on it must be matched by a release, which
  // removeLockById does in its finally block.
  private final SharedSQLiteStatement __preparedStmtOfRemoveLockById;

  // Reusable statement that deletes every row flagged as GPS. It takes no arguments, so it can be
  // executed right after it is acquired.
  private final SharedSQLiteStatement __preparedStmtOfRemoveAllGPSLocks;

  // Only builds the statement objects; no SQL runs here. Each createQuery below returns the text
  // that Room compiles when the statement is first acquired.
  public LockDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The parameter positions bound in bind must follow the column list of this INSERT, from 1 for
    // id to 25 for HARDWARE_ID.
    this.__insertionAdapterOfLock = new EntityInsertionAdapter<Lock>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so a new Lock built with id 0 is inserted
        // without an explicit id, while id 7 is stored as 7. OR ABORT makes a constraint conflict,
        // such as a duplicate id, throw and undo this statement.
        return "INSERT OR ABORT INTO `Lock` (`id`,`MAC_ADDRESS`,`LOCK_ID`,`LOCK_NAME`,`NICKNAME`,`PERSONAL_CODE`,`LONG_TERM`,`SHARE_CODE`,`BATTERY_LEVEL`,`LAST_LOCK_STATE`,`FIRMWARE_VERSION`,`HARDWARE_VERSION`,`LAST_POSITION_LANG`,`LAST_POSITION_LAT`,`DO_NOT_DISTURB_MODE`,`IS_I_LOCK_IT_PLUS`,`IS_FIRMWARE_DOWNLOADED`,`IS_LOGGING_ON`,`FIREBASE_ANALYTICS_SEND`,`IS_NO_BOND`,`IS_GPS`,`UNIQUE_GPS_ID`,`AUTH_ID`,`EXPIRE_DATE`,`HARDWARE_ID`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Lock value) {
        // Position 1 is the id. The nullif in the SQL handles the 0 case, so the raw value is
        // bound unchanged.
        stmt.bindLong(1, value.getId());
        // Each nullable String column binds NULL explicitly, because bindString does not accept a
        // null value. The same pattern repeats for positions 2 through 8 and 22 through 25.
        if (value.getMacAddress() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getMacAddress());
        }
        if (value.getLockId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getLockId());
        }
        if (value.getName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getName());
        }
        if (value.getNickName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getNickName());
        }
        if (value.getPersCode() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getPersCode());
        }
        if (value.getLongTerm() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getLongTerm());
        }
        if (value.getShareCode() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getShareCode());
        }
        // Integer properties are widened to long for binding. Positions 9 to 12 are battery level,
        // lock state, firmware version and hardware version, in that order.
        stmt.bindLong(9, value.getBatteryLevel());
        stmt.bindLong(10, value.getLockState());
        stmt.bindLong(11, value.getFirmwareVersion());
        stmt.bindLong(12, value.getHardwareVersion());
        // Position 13 is LAST_POSITION_LANG, filled from getGpsLong, and position 14 is
        // LAST_POSITION_LAT, filled from getGpsLat. Swapping them would silently store transposed
        // coordinates.
        stmt.bindDouble(13, value.getGpsLong());
        stmt.bindDouble(14, value.getGpsLat());
        final int _tmp;
        // Boolean flags are stored as 1 for true and 0 for false. The read methods decode any
        // nonzero value as true, and the GPS delete and GPS query both match the value 1.
        _tmp = value.isDoNotDisturbModeActivated() ? 1 : 0;
        stmt.bindLong(15, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isILockITPlus() ? 1 : 0;
        stmt.bindLong(16, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.isFirmwareDownloaded() ? 1 : 0;
        stmt.bindLong(17, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.isLogginOn() ? 1 : 0;
        stmt.bindLong(18, _tmp_3);
        final int _tmp_4;
        _tmp_4 = value.isFirebaseAnalyticsSend() ? 1 : 0;
        stmt.bindLong(19, _tmp_4);
        final int _tmp_5;
        _tmp_5 = value.isNoBond() ? 1 : 0;
        stmt.bindLong(20, _tmp_5);
        final int _tmp_6;
        // Position 21, IS_GPS, is the flag that removeAllGPSLocks and getAllGPSLocks filter on.
        _tmp_6 = value.isGPS() ? 1 : 0;
        stmt.bindLong(21, _tmp_6);
        // The last four nullable strings fill positions 22 to 25 in column order: unique GPS id,
        // auth id, expire date and hardware id.
        if (value.getUniqueGPSId() == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, value.getUniqueGPSId());
        }
        if (value.getAuthId() == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindString(23, value.getAuthId());
        }
        if (value.getExpireDate() == null) {
          stmt.bindNull(24);
        } else {
          stmt.bindString(24, value.getExpireDate());
        }
        if (value.getHardwareId() == null) {
          stmt.bindNull(25);
        } else {
          stmt.bindString(25, value.getHardwareId());
        }
      }
    };
    // Shares the same 25 parameter positions as the insert, plus position 26 for the WHERE clause.
    this.__updateAdapterOfLock = new EntityDeletionOrUpdateAdapter<Lock>(__db) {
      @Override
      public String createQuery() {
        // Every column is rewritten, including id, and the row is found by the id bound at
        // position 26. A Lock whose id matches no row changes nothing and raises no error. OR
        // ABORT makes a constraint conflict throw.
        return "UPDATE OR ABORT `Lock` SET `id` = ?,`MAC_ADDRESS` = ?,`LOCK_ID` = ?,`LOCK_NAME` = ?,`NICKNAME` = ?,`PERSONAL_CODE` = ?,`LONG_TERM` = ?,`SHARE_CODE` = ?,`BATTERY_LEVEL` = ?,`LAST_LOCK_STATE` = ?,`FIRMWARE_VERSION` = ?,`HARDWARE_VERSION` = ?,`LAST_POSITION_LANG` = ?,`LAST_POSITION_LAT` = ?,`DO_NOT_DISTURB_MODE` = ?,`IS_I_LOCK_IT_PLUS` = ?,`IS_FIRMWARE_DOWNLOADED` = ?,`IS_LOGGING_ON` = ?,`FIREBASE_ANALYTICS_SEND` = ?,`IS_NO_BOND` = ?,`IS_GPS` = ?,`UNIQUE_GPS_ID` = ?,`AUTH_ID` = ?,`EXPIRE_DATE` = ?,`HARDWARE_ID` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Lock value) {
        // Position 1 sets id to the same value used in the WHERE clause, so the row keeps its key.
        stmt.bindLong(1, value.getId());
        if (value.getMacAddress() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getMacAddress());
        }
        if (value.getLockId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getLockId());
        }
        if (value.getName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getName());
        }
        if (value.getNickName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getNickName());
        }
        if (value.getPersCode() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getPersCode());
        }
        if (value.getLongTerm() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getLongTerm());
        }
        if (value.getShareCode() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getShareCode());
        }
        // Same widening of the integer properties as in the insert, at positions 9 to 12.
        stmt.bindLong(9, value.getBatteryLevel());
        stmt.bindLong(10, value.getLockState());
        stmt.bindLong(11, value.getFirmwareVersion());
        stmt.bindLong(12, value.getHardwareVersion());
        // LAST_POSITION_LANG at 13 comes from getGpsLong and LAST_POSITION_LAT at 14 comes from
        // getGpsLat, matching the insert.
        stmt.bindDouble(13, value.getGpsLong());
        stmt.bindDouble(14, value.getGpsLat());
        final int _tmp;
        // Flags use the same 1 or 0 encoding as the insert, so an updated row filters the same way
        // as an inserted one.
        _tmp = value.isDoNotDisturbModeActivated() ? 1 : 0;
        stmt.bindLong(15, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isILockITPlus() ? 1 : 0;
        stmt.bindLong(16, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.isFirmwareDownloaded() ? 1 : 0;
        stmt.bindLong(17, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.isLogginOn() ? 1 : 0;
        stmt.bindLong(18, _tmp_3);
        final int _tmp_4;
        _tmp_4 = value.isFirebaseAnalyticsSend() ? 1 : 0;
        stmt.bindLong(19, _tmp_4);
        final int _tmp_5;
        _tmp_5 = value.isNoBond() ? 1 : 0;
        stmt.bindLong(20, _tmp_5);
        final int _tmp_6;
        _tmp_6 = value.isGPS() ? 1 : 0;
        stmt.bindLong(21, _tmp_6);
        if (value.getUniqueGPSId() == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, value.getUniqueGPSId());
        }
        if (value.getAuthId() == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindString(23, value.getAuthId());
        }
        if (value.getExpireDate() == null) {
          stmt.bindNull(24);
        } else {
          stmt.bindString(24, value.getExpireDate());
        }
        if (value.getHardwareId() == null) {
          stmt.bindNull(25);
        } else {
          stmt.bindString(25, value.getHardwareId());
        }
        // Position 26 is the WHERE id. It is bound from the same getter as position 1, so the
        // update targets the row whose id the Lock already carries.
        stmt.bindLong(26, value.getId());
      }
    };
    this.__preparedStmtOfRemoveLockById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // SQLite identifiers are case-insensitive, so LOCK here names the same table as `Lock` in
        // the insert and update.
        final String _query = "DELETE FROM LOCK WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveAllGPSLocks = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Matches rows whose IS_GPS holds 1, which is the value bound for a true isGPS.
        final String _query = "DELETE FROM LOCK WHERE IS_GPS = 1";
        return _query;
      }
    };
  }

  @Override
  public long addLock(final Lock lock) {
    // Room check made before blocking database work; it throws rather than running this call in a
    // conflicting transaction context.
    __db.assertNotSuspendingTransaction();
    // The insert runs in its own transaction. If insertAndReturnId throws,
    // setTransactionSuccessful is skipped and endTransaction rolls the insert back.
    __db.beginTransaction();
    try {
      // Returns the row id of the new row. When the Lock had id 0 this is the id the table
      // assigned, which callers can use in place of the Lock's own id field.
      final long _result = __insertionAdapterOfLock.insertAndReturnId(lock);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void addLocks(final List<Lock> locks) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Inserts each Lock in list order inside one transaction. If any row aborts on a conflict,
      // the exception skips setTransactionSuccessful and none of the list is kept. An empty list
      // commits nothing.
      __insertionAdapterOfLock.insert(locks);
      __db.setTransactionSuccessful();
    } finally {
      // Ended in finally so the transaction is closed on both success and exception. Leaving it
      // open would block every later write on the database.
      __db.endTransaction();
    }
  }

  @Override
  public void updateLock(final Lock lock) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds and executes the UPDATE for this one Lock. The count of rows it changed is
      // discarded, so a missing row goes unnoticed by the caller.
      __updateAdapterOfLock.handle(lock);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void checkIfLocksStillAddedIfYesUpdateOtherwiseAdd(final List<Lock> locks) {
    // Wraps the superclass logic in one transaction, so every DAO call it makes joins this
    // transaction. An exception anywhere inside rolls back all of its changes together. No
    // suspending-transaction check is made here before beginning.
    __db.beginTransaction();
    try {
      // Runs the body defined in LockDao. This override adds only the transaction boundary around
      // it.
      super.checkIfLocksStillAddedIfYesUpdateOtherwiseAdd(locks);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Lock updateAndGetNewLock(final Lock oldLock, final int id) {
    // Same transaction wrapper as above. Work that the superclass does through this DAO either
    // commits as a whole or is rolled back as a whole.
    __db.beginTransaction();
    try {
      // The Lock returned by the superclass is passed through unchanged, and it is returned only
      // after the transaction has been marked successful.
      Lock _result = super.updateAndGetNewLock(oldLock, id);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void removeLockById(final int id) {
    __db.assertNotSuspendingTransaction();
    // acquire hands out the shared compiled statement when it is free, and a fresh one otherwise.
    // The argument is bound before the transaction begins.
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveLockById.acquire();
    int _argIndex = 1;
    // The int id is widened to long. The single placeholder is at index 1.
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      // Deletes the matching row. The returned count is ignored, so an id with no row deletes
      // nothing and raises no error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after endTransaction and inside finally, so the statement goes back for reuse
      // even when the delete throws.
      __preparedStmtOfRemoveLockById.release(_stmt);
    }
  }

  @Override
  public void removeAllGPSLocks() {
    __db.assertNotSuspendingTransaction();
    // No argument is bound, because the GPS condition is written into the SQL text.
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveAllGPSLocks.acquire();
    __db.beginTransaction();
    try {
      // Removes every row with IS_GPS equal to 1 in a single statement. If nothing matches,
      // nothing is deleted.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Returned for reuse after the transaction ends, on both the success and the exception path.
      __preparedStmtOfRemoveAllGPSLocks.release(_stmt);
    }
  }

  @Override
  public List<Lock> getAllLocks() {
    // No WHERE and no ORDER BY, so the list holds every row in whatever order SQLite yields.
    final String _sql = "SELECT * FROM LOCK";
    // Pooled query object with zero bind arguments. It must be released in the finally block so
    // the pool can reuse it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // false asks for the cursor as-is rather than a copied one, and null means no cancellation
    // signal. This read runs without a transaction.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop. getColumnIndexOrThrow throws
      // if a column is missing, so a renamed column fails here rather than reading a wrong value.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfMacAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "MAC_ADDRESS");
      final int _cursorIndexOfLockId = CursorUtil.getColumnIndexOrThrow(_cursor, "LOCK_ID");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "LOCK_NAME");
      final int _cursorIndexOfNickName = CursorUtil.getColumnIndexOrThrow(_cursor, "NICKNAME");
      final int _cursorIndexOfPersCode = CursorUtil.getColumnIndexOrThrow(_cursor, "PERSONAL_CODE");
      final int _cursorIndexOfLongTerm = CursorUtil.getColumnIndexOrThrow(_cursor, "LONG_TERM");
      final int _cursorIndexOfShareCode = CursorUtil.getColumnIndexOrThrow(_cursor, "SHARE_CODE");
      final int _cursorIndexOfBatteryLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "BATTERY_LEVEL");
      final int _cursorIndexOfLockState = CursorUtil.getColumnIndexOrThrow(_cursor, "LAST_LOCK_STATE");
      final int _cursorIndexOfFirmwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "FIRMWARE_VERSION");
      final int _cursorIndexOfHardwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "HARDWARE_VERSION");
      final int _cursorIndexOfGpsLong = CursorUtil.getColumnIndexOrThrow(_cursor, "LAST_POSITION_LANG");
      final int _cursorIndexOfGpsLat = CursorUtil.getColumnIndexOrThrow(_cursor, "LAST_POSITION_LAT");
      final int _cursorIndexOfDoNotDisturbMode = CursorUtil.getColumnIndexOrThrow(_cursor, "DO_NOT_DISTURB_MODE");
      final int _cursorIndexOfILockITPlus = CursorUtil.getColumnIndexOrThrow(_cursor, "IS_I_LOCK_IT_PLUS");
      final int _cursorIndexOfFirmwareDownloaded = CursorUtil.getColumnIndexOrThrow(_cursor, "IS_FIRMWARE_DOWNLOADED");
      final int _cursorIndexOfLogginOn = CursorUtil.getColumnIndexOrThrow(_cursor, "IS_LOGGING_ON");
      final int _cursorIndexOfFirebaseAnalyticsSend = CursorUtil.getColumnIndexOrThrow(_cursor, "FIREBASE_ANALYTICS_SEND");
      final int _cursorIndexOfNoBond = CursorUtil.getColumnIndexOrThrow(_cursor, "IS_NO_BOND");
      final int _cursorIndexOfGPS = CursorUtil.getColumnIndexOrThrow(_cursor, "IS_GPS");
      final int _cursorIndexOfUniqueGPSId = CursorUtil.getColumnIndexOrThrow(_cursor, "UNIQUE_GPS_ID");
      final int _cursorIndexOfAuthId = CursorUtil.getColumnIndexOrThrow(_cursor, "AUTH_ID");
      final int _cursorIndexOfExpireDate = CursorUtil.getColumnIndexOrThrow(_cursor, "EXPIRE_DATE");
      final int _cursorIndexOfHardwareId = CursorUtil.getColumnIndexOrThrow(_cursor, "HARDWARE_ID");
      // Sized to the row count up front. An empty table yields an empty list, never null.
      final List<Lock> _result = new ArrayList<Lock>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Lock _item;
        final int _tmpId;
        // Reads the id as a Java int.
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpMacAddress;
        // Each nullable text column is tested with isNull first, so a NULL stored value comes back
        // as a Java null.
        if (_cursor.isNull(_cursorIndexOfMacAddress)) {
          _tmpMacAddress = null;
        } else {
          _tmpMacAddress = _cursor.getString(_cursorIndexOfMacAddress);
        }
        final String _tmpLockId;
        if (_cursor.isNull(_cursorIndexOfLockId)) {
          _tmpLockId = null;
        } else {
          _tmpLockId = _cursor.getString(_cursorIndexOfLockId);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpNickName;
        if (_cursor.isNull(_cursorIndexOfNickName)) {
          _tmpNickName = null;
        } else {
          _tmpNickName = _cursor.getString(_cursorIndexOfNickName);
        }
        final String _tmpPersCode;
        if (_cursor.isNull(_cursorIndexOfPersCode)) {
          _tmpPersCode = null;
        } else {
          _tmpPersCode = _cursor.getString(_cursorIndexOfPersCode);
        }
        final String _tmpShareCode;
        if (_cursor.isNull(_cursorIndexOfShareCode)) {
          _tmpShareCode = null;
        } else {
          _tmpShareCode = _cursor.getString(_cursorIndexOfShareCode);
        }
        final int _tmpBatteryLevel;
        // Integer columns are read with getInt, the reverse of the long binding used on write.
        _tmpBatteryLevel = _cursor.getInt(_cursorIndexOfBatteryLevel);
        final int _tmpLockState;
        _tmpLockState = _cursor.getInt(_cursorIndexOfLockState);
        final int _tmpFirmwareVersion;
        _tmpFirmwareVersion = _cursor.getInt(_cursorIndexOfFirmwareVersion);
        final int _tmpHardwareVersion;
        _tmpHardwareVersion = _cursor.getInt(_cursorIndexOfHardwareVersion);
        final double _tmpGpsLong;
        // LAST_POSITION_LANG fills _tmpGpsLong and LAST_POSITION_LAT fills _tmpGpsLat, mirroring
        // positions 13 and 14 of the insert.
        _tmpGpsLong = _cursor.getDouble(_cursorIndexOfGpsLong);
        final double _tmpGpsLat;
        _tmpGpsLat = _cursor.getDouble(_cursorIndexOfGpsLat);
        final boolean _tmpDoNotDisturbModeActivated;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDoNotDisturbMode);
        // Any nonzero stored value decodes as true. For example, 1 becomes true and 0 becomes
        // false.
        _tmpDoNotDisturbModeActivated = _tmp != 0;
        final boolean _tmpILockITPlus;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfILockITPlus);
        _tmpILockITPlus = _tmp_1 != 0;
        final boolean _tmpFirmwareDownloaded;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfFirmwareDownloaded);
        _tmpFirmwareDownloaded = _tmp_2 != 0;
        final boolean _tmpLogginOn;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfLogginOn);
        _tmpLogginOn = _tmp_3 != 0;
        final boolean _tmpFirebaseAnalyticsSend;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfFirebaseAnalyticsSend);
        _tmpFirebaseAnalyticsSend = _tmp_4 != 0;
        final boolean _tmpNoBond;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfNoBond);
        _tmpNoBond = _tmp_5 != 0;
        final boolean _tmpGPS;
        final int _tmp_6;
        _tmp_6 = _cursor.getInt(_cursorIndexOfGPS);
        // Decodes the IS_GPS flag, the column the GPS query and the GPS delete filter on.
        _tmpGPS = _tmp_6 != 0;
        final String _tmpUniqueGPSId;
        if (_cursor.isNull(_cursorIndexOfUniqueGPSId)) {
          _tmpUniqueGPSId = null;
        } else {
          _tmpUniqueGPSId = _cursor.getString(_cursorIndexOfUniqueGPSId);
        }
        final String _tmpAuthId;
        if (_cursor.isNull(_cursorIndexOfAuthId)) {
          _tmpAuthId = null;
        } else {
          _tmpAuthId = _cursor.getString(_cursorIndexOfAuthId);
        }
        final String _tmpExpireDate;
        if (_cursor.isNull(_cursorIndexOfExpireDate)) {
          _tmpExpireDate = null;
        } else {
          _tmpExpireDate = _cursor.getString(_cursorIndexOfExpireDate);
        }
        final String _tmpHardwareId;
        if (_cursor.isNull(_cursorIndexOfHardwareId)) {
          _tmpHardwareId = null;
        } else {
          _tmpHardwareId = _cursor.getString(_cursorIndexOfHardwareId);
        }
        // The constructor order differs from the column order: latitude comes before longitude,
        // firebase-send comes before firmware-downloaded, and authId comes before uniqueGPSId.
        // This argument list must track the Lock constructor exactly, or values land in the wrong
        // fields with no compile error where the types agree.
        _item = new Lock(_tmpId,_tmpMacAddress,_tmpLockId,_tmpName,_tmpNickName,_tmpPersCode,_tmpShareCode,_tmpBatteryLevel,_tmpLockState,_tmpGpsLat,_tmpGpsLong,_tmpFirmwareVersion,_tmpHardwareVersion,_tmpFirebaseAnalyticsSend,_tmpFirmwareDownloaded,_tmpDoNotDisturbModeActivated,_tmpILockITPlus,_tmpLogginOn,_tmpNoBond,_tmpGPS,_tmpAuthId,_tmpUniqueGPSId,_tmpExpireDate,_tmpHardwareId);
        // LONG_TERM is not a constructor parameter, so it is read after construction and applied
        // through setLongTerm.
        final String _tmpLongTerm;
        if (_cursor.isNull(_cursorIndexOfLongTerm)) {
          _tmpLongTerm = null;
        } else {
          _tmpLongTerm = _cursor.getString(_cursorIndexOfLongTerm);
        }
        // Must run after construction. Without it, the loaded Lock would carry whatever long-term
        // value its constructor leaves.
        _item.setLongTerm(_tmpLongTerm);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the pooled query is released, on every path including an
      // exception while mapping rows.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Lock> getAllGPSLocks() {
    // IS 1 matches only rows whose IS_GPS equals 1. Unlike = 1, a NULL value gives false rather
    // than NULL, so such rows are simply excluded.
    final String _sql = "SELECT * FROM LOCK WHERE IS_GPS IS 1";
    // Pooled query with zero arguments, released in finally together with closing the cursor.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Same name-based column lookup as getAllLocks, so the same missing-column failure applies.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfMacAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "MAC_ADDRESS");
      final int _cursorIndexOfLockId = CursorUtil.getColumnIndexOrThrow(_cursor, "LOCK_ID");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "LOCK_NAME");
      final int _cursorIndexOfNickName = CursorUtil.getColumnIndexOrThrow(_cursor, "NICKNAME");
      final int _cursorIndexOfPersCode = CursorUtil.getColumnIndexOrThrow(_cursor, "PERSONAL_CODE");
      final int _cursorIndexOfLongTerm = CursorUtil.getColumnIndexOrThrow(_cursor, "LONG_TERM");
      final int _cursorIndexOfShareCode = CursorUtil.getColumnIndexOrThrow(_cursor, "SHARE_CODE");
      final int _cursorIndexOfBatteryLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "BATTERY_LEVEL");
      final int _cursorIndexOfLockState = CursorUtil.getColumnIndexOrThrow(_cursor, "LAST_LOCK_STATE");
      final int _cursorIndexOfFirmwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "FIRMWARE_VERSION");
      final int _cursorIndexOfHardwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "HARDWARE_VERSION");
      final int _cursorIndexOfGpsLong = CursorUtil.getColumnIndexOrThrow(_cursor, "LAST_POSITION_LANG");
      final int _cursorIndexOfGpsLat = CursorUtil.getColumnIndexOrThrow(_cursor, "LAST_POSITION_LAT");
      final int _cursorIndexOfDoNotDisturbMode = CursorUtil.getColumnIndexOrThrow(_cursor, "DO_NOT_DISTURB_MODE");
      final int _cursorIndexOfILockITPlus = CursorUtil.getColumnIndexOrThrow(_cursor, "IS_I_LOCK_IT_PLUS");
      final int _cursorIndexOfFirmwareDownloaded = CursorUtil.getColumnIndexOrThrow(_cursor, "IS_FIRMWARE_DOWNLOADED");
      final int _cursorIndexOfLogginOn = CursorUtil.getColumnIndexOrThrow(_cursor, "IS_LOGGING_ON");
      final int _cursorIndexOfFirebaseAnalyticsSend = CursorUtil.getColumnIndexOrThrow(_cursor, "FIREBASE_ANALYTICS_SEND");
      final int _cursorIndexOfNoBond = CursorUtil.getColumnIndexOrThrow(_cursor, "IS_NO_BOND");
      final int _cursorIndexOfGPS = CursorUtil.getColumnIndexOrThrow(_cursor, "IS_GPS");
      final int _cursorIndexOfUniqueGPSId = CursorUtil.getColumnIndexOrThrow(_cursor, "UNIQUE_GPS_ID");
      final int _cursorIndexOfAuthId = CursorUtil.getColumnIndexOrThrow(_cursor, "AUTH_ID");
      final int _cursorIndexOfExpireDate = CursorUtil.getColumnIndexOrThrow(_cursor, "EXPIRE_DATE");
      final int _cursorIndexOfHardwareId = CursorUtil.getColumnIndexOrThrow(_cursor, "HARDWARE_ID");
      // Pre-sized to the number of matching rows. No GPS locks gives an empty list.
      final List<Lock> _result = new ArrayList<Lock>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Lock _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpMacAddress;
        if (_cursor.isNull(_cursorIndexOfMacAddress)) {
          _tmpMacAddress = null;
        } else {
          _tmpMacAddress = _cursor.getString(_cursorIndexOfMacAddress);
        }
        final String _tmpLockId;
        if (_cursor.isNull(_cursorIndexOfLockId)) {
          _tmpLockId = null;
        } else {
          _tmpLockId = _cursor.getString(_cursorIndexOfLockId);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpNickName;
        if (_cursor.isNull(_cursorIndexOfNickName)) {
          _tmpNickName = null;
        } else {
          _tmpNickName = _cursor.getString(_cursorIndexOfNickName);
        }
        final String _tmpPersCode;
        if (_cursor.isNull(_cursorIndexOfPersCode)) {
          _tmpPersCode = null;
        } else {
          _tmpPersCode = _cursor.getString(_cursorIndexOfPersCode);
        }
        final String _tmpShareCode;
        if (_cursor.isNull(_cursorIndexOfShareCode)) {
          _tmpShareCode = null;
        } else {
          _tmpShareCode = _cursor.getString(_cursorIndexOfShareCode);
        }
        final int _tmpBatteryLevel;
        _tmpBatteryLevel = _cursor.getInt(_cursorIndexOfBatteryLevel);
        final int _tmpLockState;
        _tmpLockState = _cursor.getInt(_cursorIndexOfLockState);
        final int _tmpFirmwareVersion;
        _tmpFirmwareVersion = _cursor.getInt(_cursorIndexOfFirmwareVersion);
        final int _tmpHardwareVersion;
        _tmpHardwareVersion = _cursor.getInt(_cursorIndexOfHardwareVersion);
        final double _tmpGpsLong;
        // Longitude and latitude are read from their separate columns and passed to the
        // constructor in the reversed order it expects.
        _tmpGpsLong = _cursor.getDouble(_cursorIndexOfGpsLong);
        final double _tmpGpsLat;
        _tmpGpsLat = _cursor.getDouble(_cursorIndexOfGpsLat);
        final boolean _tmpDoNotDisturbModeActivated;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDoNotDisturbMode);
        _tmpDoNotDisturbModeActivated = _tmp != 0;
        final boolean _tmpILockITPlus;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfILockITPlus);
        _tmpILockITPlus = _tmp_1 != 0;
        final boolean _tmpFirmwareDownloaded;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfFirmwareDownloaded);
        _tmpFirmwareDownloaded = _tmp_2 != 0;
        final boolean _tmpLogginOn;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfLogginOn);
        _tmpLogginOn = _tmp_3 != 0;
        final boolean _tmpFirebaseAnalyticsSend;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfFirebaseAnalyticsSend);
        _tmpFirebaseAnalyticsSend = _tmp_4 != 0;
        final boolean _tmpNoBond;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfNoBond);
        _tmpNoBond = _tmp_5 != 0;
        final boolean _tmpGPS;
        final int _tmp_6;
        _tmp_6 = _cursor.getInt(_cursorIndexOfGPS);
        // Given the WHERE clause, this flag decodes as true for every row returned here.
        _tmpGPS = _tmp_6 != 0;
        final String _tmpUniqueGPSId;
        if (_cursor.isNull(_cursorIndexOfUniqueGPSId)) {
          _tmpUniqueGPSId = null;
        } else {
          _tmpUniqueGPSId = _cursor.getString(_cursorIndexOfUniqueGPSId);
        }
        final String _tmpAuthId;
        if (_cursor.isNull(_cursorIndexOfAuthId)) {
          _tmpAuthId = null;
        } else {
          _tmpAuthId = _cursor.getString(_cursorIndexOfAuthId);
        }
        final String _tmpExpireDate;
        if (_cursor.isNull(_cursorIndexOfExpireDate)) {
          _tmpExpireDate = null;
        } else {
          _tmpExpireDate = _cursor.getString(_cursorIndexOfExpireDate);
        }
        final String _tmpHardwareId;
        if (_cursor.isNull(_cursorIndexOfHardwareId)) {
          _tmpHardwareId = null;
        } else {
          _tmpHardwareId = _cursor.getString(_cursorIndexOfHardwareId);
        }
        // Same constructor argument order as in getAllLocks. Keep the two in step when Lock's
        // constructor changes.
        _item = new Lock(_tmpId,_tmpMacAddress,_tmpLockId,_tmpName,_tmpNickName,_tmpPersCode,_tmpShareCode,_tmpBatteryLevel,_tmpLockState,_tmpGpsLat,_tmpGpsLong,_tmpFirmwareVersion,_tmpHardwareVersion,_tmpFirebaseAnalyticsSend,_tmpFirmwareDownloaded,_tmpDoNotDisturbModeActivated,_tmpILockITPlus,_tmpLogginOn,_tmpNoBond,_tmpGPS,_tmpAuthId,_tmpUniqueGPSId,_tmpExpireDate,_tmpHardwareId);
        final String _tmpLongTerm;
        if (_cursor.isNull(_cursorIndexOfLongTerm)) {
          _tmpLongTerm = null;
        } else {
          _tmpLongTerm = _cursor.getString(_cursorIndexOfLongTerm);
        }
        // Long-term value applied after construction, as in the other readers.
        _item.setLongTerm(_tmpLongTerm);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Cleanup order matches the other readers: close the cursor, then release the query.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Lock getLockById(final int id) {
    // LIKE compares the text forms of the two values. An integer id has no wildcard characters, so
    // it acts as equality here: 15 matches 15 but not 5 or 150.
    final String _sql = "SELECT * FROM LOCK WHERE id LIKE ?";
    // One bind argument, filled at index 1 just below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The int id is widened to long for binding.
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    // Plain read outside any transaction. The cursor is closed in finally.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfMacAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "MAC_ADDRESS");
      final int _cursorIndexOfLockId = CursorUtil.getColumnIndexOrThrow(_cursor, "LOCK_ID");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "LOCK_NAME");
      final int _cursorIndexOfNickName = CursorUtil.getColumnIndexOrThrow(_cursor, "NICKNAME");
      final int _cursorIndexOfPersCode = CursorUtil.getColumnIndexOrThrow(_cursor, "PERSONAL_CODE");
      final int _cursorIndexOfLongTerm = CursorUtil.getColumnIndexOrThrow(_cursor, "LONG_TERM");
      final int _cursorIndexOfShareCode = CursorUtil.getColumnIndexOrThrow(_cursor, "SHARE_CODE");
      final int _cursorIndexOfBatteryLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "BATTERY_LEVEL");
      final int _cursorIndexOfLockState = CursorUtil.getColumnIndexOrThrow(_cursor, "LAST_LOCK_STATE");
      final int _cursorIndexOfFirmwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "FIRMWARE_VERSION");
      final int _cursorIndexOfHardwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "HARDWARE_VERSION");
      final int _cursorIndexOfGpsLong = CursorUtil.getColumnIndexOrThrow(_cursor, "LAST_POSITION_LANG");
      final int _cursorIndexOfGpsLat = CursorUtil.getColumnIndexOrThrow(_cursor, "LAST_POSITION_LAT");
      final int _cursorIndexOfDoNotDisturbMode = CursorUtil.getColumnIndexOrThrow(_cursor, "DO_NOT_DISTURB_MODE");
      final int _cursorIndexOfILockITPlus = CursorUtil.getColumnIndexOrThrow(_cursor, "IS_I_LOCK_IT_PLUS");
      final int _cursorIndexOfFirmwareDownloaded = CursorUtil.getColumnIndexOrThrow(_cursor, "IS_FIRMWARE_DOWNLOADED");
      final int _cursorIndexOfLogginOn = CursorUtil.getColumnIndexOrThrow(_cursor, "IS_LOGGING_ON");
      final int _cursorIndexOfFirebaseAnalyticsSend = CursorUtil.getColumnIndexOrThrow(_cursor, "FIREBASE_ANALYTICS_SEND");
      final int _cursorIndexOfNoBond = CursorUtil.getColumnIndexOrThrow(_cursor, "IS_NO_BOND");
      final int _cursorIndexOfGPS = CursorUtil.getColumnIndexOrThrow(_cursor, "IS_GPS");
      final int _cursorIndexOfUniqueGPSId = CursorUtil.getColumnIndexOrThrow(_cursor, "UNIQUE_GPS_ID");
      final int _cursorIndexOfAuthId = CursorUtil.getColumnIndexOrThrow(_cursor, "AUTH_ID");
      final int _cursorIndexOfExpireDate = CursorUtil.getColumnIndexOrThrow(_cursor, "EXPIRE_DATE");
      final int _cursorIndexOfHardwareId = CursorUtil.getColumnIndexOrThrow(_cursor, "HARDWARE_ID");
      final Lock _result;
      // Only the first row is mapped. If several rows matched, the rest are ignored.
      if(_cursor.moveToFirst()) {
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpMacAddress;
        if (_cursor.isNull(_cursorIndexOfMacAddress)) {
          _tmpMacAddress = null;
        } else {
          _tmpMacAddress = _cursor.getString(_cursorIndexOfMacAddress);
        }
        final String _tmpLockId;
        if (_cursor.isNull(_cursorIndexOfLockId)) {
          _tmpLockId = null;
        } else {
          _tmpLockId = _cursor.getString(_cursorIndexOfLockId);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpNickName;
        if (_cursor.isNull(_cursorIndexOfNickName)) {
          _tmpNickName = null;
        } else {
          _tmpNickName = _cursor.getString(_cursorIndexOfNickName);
        }
        final String _tmpPersCode;
        if (_cursor.isNull(_cursorIndexOfPersCode)) {
          _tmpPersCode = null;
        } else {
          _tmpPersCode = _cursor.getString(_cursorIndexOfPersCode);
        }
        final String _tmpShareCode;
        if (_cursor.isNull(_cursorIndexOfShareCode)) {
          _tmpShareCode = null;
        } else {
          _tmpShareCode = _cursor.getString(_cursorIndexOfShareCode);
        }
        final int _tmpBatteryLevel;
        _tmpBatteryLevel = _cursor.getInt(_cursorIndexOfBatteryLevel);
        final int _tmpLockState;
        _tmpLockState = _cursor.getInt(_cursorIndexOfLockState);
        final int _tmpFirmwareVersion;
        _tmpFirmwareVersion = _cursor.getInt(_cursorIndexOfFirmwareVersion);
        final int _tmpHardwareVersion;
        _tmpHardwareVersion = _cursor.getInt(_cursorIndexOfHardwareVersion);
        final double _tmpGpsLong;
        _tmpGpsLong = _cursor.getDouble(_cursorIndexOfGpsLong);
        final double _tmpGpsLat;
        _tmpGpsLat = _cursor.getDouble(_cursorIndexOfGpsLat);
        final boolean _tmpDoNotDisturbModeActivated;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDoNotDisturbMode);
        _tmpDoNotDisturbModeActivated = _tmp != 0;
        final boolean _tmpILockITPlus;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfILockITPlus);
        _tmpILockITPlus = _tmp_1 != 0;
        final boolean _tmpFirmwareDownloaded;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfFirmwareDownloaded);
        _tmpFirmwareDownloaded = _tmp_2 != 0;
        final boolean _tmpLogginOn;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfLogginOn);
        _tmpLogginOn = _tmp_3 != 0;
        final boolean _tmpFirebaseAnalyticsSend;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfFirebaseAnalyticsSend);
        _tmpFirebaseAnalyticsSend = _tmp_4 != 0;
        final boolean _tmpNoBond;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfNoBond);
        _tmpNoBond = _tmp_5 != 0;
        final boolean _tmpGPS;
        final int _tmp_6;
        _tmp_6 = _cursor.getInt(_cursorIndexOfGPS);
        _tmpGPS = _tmp_6 != 0;
        final String _tmpUniqueGPSId;
        if (_cursor.isNull(_cursorIndexOfUniqueGPSId)) {
          _tmpUniqueGPSId = null;
        } else {
          _tmpUniqueGPSId = _cursor.getString(_cursorIndexOfUniqueGPSId);
        }
        final String _tmpAuthId;
        if (_cursor.isNull(_cursorIndexOfAuthId)) {
          _tmpAuthId = null;
        } else {
          _tmpAuthId = _cursor.getString(_cursorIndexOfAuthId);
        }
        final String _tmpExpireDate;
        if (_cursor.isNull(_cursorIndexOfExpireDate)) {
          _tmpExpireDate = null;
        } else {
          _tmpExpireDate = _cursor.getString(_cursorIndexOfExpireDate);
        }
        final String _tmpHardwareId;
        if (_cursor.isNull(_cursorIndexOfHardwareId)) {
          _tmpHardwareId = null;
        } else {
          _tmpHardwareId = _cursor.getString(_cursorIndexOfHardwareId);
        }
        // Same constructor order as the list readers: latitude before longitude and authId before
        // uniqueGPSId.
        _result = new Lock(_tmpId,_tmpMacAddress,_tmpLockId,_tmpName,_tmpNickName,_tmpPersCode,_tmpShareCode,_tmpBatteryLevel,_tmpLockState,_tmpGpsLat,_tmpGpsLong,_tmpFirmwareVersion,_tmpHardwareVersion,_tmpFirebaseAnalyticsSend,_tmpFirmwareDownloaded,_tmpDoNotDisturbModeActivated,_tmpILockITPlus,_tmpLogginOn,_tmpNoBond,_tmpGPS,_tmpAuthId,_tmpUniqueGPSId,_tmpExpireDate,_tmpHardwareId);
        final String _tmpLongTerm;
        if (_cursor.isNull(_cursorIndexOfLongTerm)) {
          _tmpLongTerm = null;
        } else {
          _tmpLongTerm = _cursor.getString(_cursorIndexOfLongTerm);
        }
        // LONG_TERM is set afterwards because the constructor has no parameter for it.
        _result.setLongTerm(_tmpLongTerm);
      } else {
        // No matching row gives null, so callers must check for null before using the result.
        _result = null;
      }
      return _result;
    } finally {
      // The cursor and the pooled query are freed whether a Lock was found or not.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Lock getLockByMacAddress(final String macAddress) {
    // LIKE is case-insensitive for ASCII in SQLite, so "aa:bb" also finds "AA:BB". A '%' or '_' in
    // the argument acts as a wildcard; for example, '_' matches any single character.
    final String _sql = "SELECT * FROM LOCK WHERE MAC_ADDRESS LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null address binds NULL. Then MAC_ADDRESS LIKE NULL is never true, no row is found and the
    // method returns null.
    if (macAddress == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, macAddress);
    }
    __db.assertNotSuspendingTransaction();
    // Read outside a transaction, with the cursor returned as-is and no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfMacAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "MAC_ADDRESS");
      final int _cursorIndexOfLockId = CursorUtil.getColumnIndexOrThrow(_cursor, "LOCK_ID");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "LOCK_NAME");
      final int _cursorIndexOfNickName = CursorUtil.getColumnIndexOrThrow(_cursor, "NICKNAME");
      final int _cursorIndexOfPersCode = CursorUtil.getColumnIndexOrThrow(_cursor, "PERSONAL_CODE");
      final int _cursorIndexOfLongTerm = CursorUtil.getColumnIndexOrThrow(_cursor, "LONG_TERM");
      final int _cursorIndexOfShareCode = CursorUtil.getColumnIndexOrThrow(_cursor, "SHARE_CODE");
      final int _cursorIndexOfBatteryLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "BATTERY_LEVEL");
      final int _cursorIndexOfLockState = CursorUtil.getColumnIndexOrThrow(_cursor, "LAST_LOCK_STATE");
      final int _cursorIndexOfFirmwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "FIRMWARE_VERSION");
      final int _cursorIndexOfHardwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "HARDWARE_VERSION");
      final int _cursorIndexOfGpsLong = CursorUtil.getColumnIndexOrThrow(_cursor, "LAST_POSITION_LANG");
      final int _cursorIndexOfGpsLat = CursorUtil.getColumnIndexOrThrow(_cursor, "LAST_POSITION_LAT");
      final int _cursorIndexOfDoNotDisturbMode = CursorUtil.getColumnIndexOrThrow(_cursor, "DO_NOT_DISTURB_MODE");
      final int _cursorIndexOfILockITPlus = CursorUtil.getColumnIndexOrThrow(_cursor, "IS_I_LOCK_IT_PLUS");
      final int _cursorIndexOfFirmwareDownloaded = CursorUtil.getColumnIndexOrThrow(_cursor, "IS_FIRMWARE_DOWNLOADED");
      final int _cursorIndexOfLogginOn = CursorUtil.getColumnIndexOrThrow(_cursor, "IS_LOGGING_ON");
      final int _cursorIndexOfFirebaseAnalyticsSend = CursorUtil.getColumnIndexOrThrow(_cursor, "FIREBASE_ANALYTICS_SEND");
      final int _cursorIndexOfNoBond = CursorUtil.getColumnIndexOrThrow(_cursor, "IS_NO_BOND");
      final int _cursorIndexOfGPS = CursorUtil.getColumnIndexOrThrow(_cursor, "IS_GPS");
      final int _cursorIndexOfUniqueGPSId = CursorUtil.getColumnIndexOrThrow(_cursor, "UNIQUE_GPS_ID");
      final int _cursorIndexOfAuthId = CursorUtil.getColumnIndexOrThrow(_cursor, "AUTH_ID");
      final int _cursorIndexOfExpireDate = CursorUtil.getColumnIndexOrThrow(_cursor, "EXPIRE_DATE");
      final int _cursorIndexOfHardwareId = CursorUtil.getColumnIndexOrThrow(_cursor, "HARDWARE_ID");
      final Lock _result;
      // When the pattern matches several rows, the first row the cursor yields is returned.
      // Without an ORDER BY, that order is not defined.
      if(_cursor.moveToFirst()) {
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpMacAddress;
        if (_cursor.isNull(_cursorIndexOfMacAddress)) {
          _tmpMacAddress = null;
        } else {
          _tmpMacAddress = _cursor.getString(_cursorIndexOfMacAddress);
        }
        final String _tmpLockId;
        if (_cursor.isNull(_cursorIndexOfLockId)) {
          _tmpLockId = null;
        } else {
          _tmpLockId = _cursor.getString(_cursorIndexOfLockId);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpNickName;
        if (_cursor.isNull(_cursorIndexOfNickName)) {
          _tmpNickName = null;
        } else {
          _tmpNickName = _cursor.getString(_cursorIndexOfNickName);
        }
        final String _tmpPersCode;
        if (_cursor.isNull(_cursorIndexOfPersCode)) {
          _tmpPersCode = null;
        } else {
          _tmpPersCode = _cursor.getString(_cursorIndexOfPersCode);
        }
        final String _tmpShareCode;
        if (_cursor.isNull(_cursorIndexOfShareCode)) {
          _tmpShareCode = null;
        } else {
          _tmpShareCode = _cursor.getString(_cursorIndexOfShareCode);
        }
        final int _tmpBatteryLevel;
        _tmpBatteryLevel = _cursor.getInt(_cursorIndexOfBatteryLevel);
        final int _tmpLockState;
        _tmpLockState = _cursor.getInt(_cursorIndexOfLockState);
        final int _tmpFirmwareVersion;
        _tmpFirmwareVersion = _cursor.getInt(_cursorIndexOfFirmwareVersion);
        final int _tmpHardwareVersion;
        _tmpHardwareVersion = _cursor.getInt(_cursorIndexOfHardwareVersion);
        final double _tmpGpsLong;
        _tmpGpsLong = _cursor.getDouble(_cursorIndexOfGpsLong);
        final double _tmpGpsLat;
        _tmpGpsLat = _cursor.getDouble(_cursorIndexOfGpsLat);
        final boolean _tmpDoNotDisturbModeActivated;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDoNotDisturbMode);
        _tmpDoNotDisturbModeActivated = _tmp != 0;
        final boolean _tmpILockITPlus;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfILockITPlus);
        _tmpILockITPlus = _tmp_1 != 0;
        final boolean _tmpFirmwareDownloaded;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfFirmwareDownloaded);
        _tmpFirmwareDownloaded = _tmp_2 != 0;
        final boolean _tmpLogginOn;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfLogginOn);
        _tmpLogginOn = _tmp_3 != 0;
        final boolean _tmpFirebaseAnalyticsSend;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfFirebaseAnalyticsSend);
        _tmpFirebaseAnalyticsSend = _tmp_4 != 0;
        final boolean _tmpNoBond;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfNoBond);
        _tmpNoBond = _tmp_5 != 0;
        final boolean _tmpGPS;
        final int _tmp_6;
        _tmp_6 = _cursor.getInt(_cursorIndexOfGPS);
        _tmpGPS = _tmp_6 != 0;
        final String _tmpUniqueGPSId;
        if (_cursor.isNull(_cursorIndexOfUniqueGPSId)) {
          _tmpUniqueGPSId = null;
        } else {
          _tmpUniqueGPSId = _cursor.getString(_cursorIndexOfUniqueGPSId);
        }
        final String _tmpAuthId;
        if (_cursor.isNull(_cursorIndexOfAuthId)) {
          _tmpAuthId = null;
        } else {
          _tmpAuthId = _cursor.getString(_cursorIndexOfAuthId);
        }
        final String _tmpExpireDate;
        if (_cursor.isNull(_cursorIndexOfExpireDate)) {
          _tmpExpireDate = null;
        } else {
          _tmpExpireDate = _cursor.getString(_cursorIndexOfExpireDate);
        }
        final String _tmpHardwareId;
        if (_cursor.isNull(_cursorIndexOfHardwareId)) {
          _tmpHardwareId = null;
        } else {
          _tmpHardwareId = _cursor.getString(_cursorIndexOfHardwareId);
        }
        // The constructor order must stay in line with the other three readers and with Lock's
        // constructor.
        _result = new Lock(_tmpId,_tmpMacAddress,_tmpLockId,_tmpName,_tmpNickName,_tmpPersCode,_tmpShareCode,_tmpBatteryLevel,_tmpLockState,_tmpGpsLat,_tmpGpsLong,_tmpFirmwareVersion,_tmpHardwareVersion,_tmpFirebaseAnalyticsSend,_tmpFirmwareDownloaded,_tmpDoNotDisturbModeActivated,_tmpILockITPlus,_tmpLogginOn,_tmpNoBond,_tmpGPS,_tmpAuthId,_tmpUniqueGPSId,_tmpExpireDate,_tmpHardwareId);
        final String _tmpLongTerm;
        if (_cursor.isNull(_cursorIndexOfLongTerm)) {
          _tmpLongTerm = null;
        } else {
          _tmpLongTerm = _cursor.getString(_cursorIndexOfLongTerm);
        }
        // Applies the long-term value that the constructor leaves out.
        _result.setLongTerm(_tmpLongTerm);
      } else {
        // No match, or a null address, ends here with a null result.
        _result = null;
      }
      return _result;
    } finally {
      // Resources are freed on every path, including when mapping a column throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Lock> getAllLocksWithLockId() {
    // Keeps only rows whose LOCK_ID holds a value, and the keyword case does not matter to SQLite.
    // An empty string is not NULL, so such rows are still included.
    final String _sql = "SELECT * FROM LOCK WHERE LOCK_ID IS NOT NUll";
    // Zero-argument pooled query, released in finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfMacAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "MAC_ADDRESS");
      final int _cursorIndexOfLockId = CursorUtil.getColumnIndexOrThrow(_cursor, "LOCK_ID");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "LOCK_NAME");
      final int _cursorIndexOfNickName = CursorUtil.getColumnIndexOrThrow(_cursor, "NICKNAME");
      final int _cursorIndexOfPersCode = CursorUtil.getColumnIndexOrThrow(_cursor, "PERSONAL_CODE");
      final int _cursorIndexOfLongTerm = CursorUtil.getColumnIndexOrThrow(_cursor, "LONG_TERM");
      final int _cursorIndexOfShareCode = CursorUtil.getColumnIndexOrThrow(_cursor, "SHARE_CODE");
      final int _cursorIndexOfBatteryLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "BATTERY_LEVEL");
      final int _cursorIndexOfLockState = CursorUtil.getColumnIndexOrThrow(_cursor, "LAST_LOCK_STATE");
      final int _cursorIndexOfFirmwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "FIRMWARE_VERSION");
      final int _cursorIndexOfHardwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "HARDWARE_VERSION");
      final int _cursorIndexOfGpsLong = CursorUtil.getColumnIndexOrThrow(_cursor, "LAST_POSITION_LANG");
      final int _cursorIndexOfGpsLat = CursorUtil.getColumnIndexOrThrow(_cursor, "LAST_POSITION_LAT");
      final int _cursorIndexOfDoNotDisturbMode = CursorUtil.getColumnIndexOrThrow(_cursor, "DO_NOT_DISTURB_MODE");
      final int _cursorIndexOfILockITPlus = CursorUtil.getColumnIndexOrThrow(_cursor, "IS_I_LOCK_IT_PLUS");
      final int _cursorIndexOfFirmwareDownloaded = CursorUtil.getColumnIndexOrThrow(_cursor, "IS_FIRMWARE_DOWNLOADED");
      final int _cursorIndexOfLogginOn = CursorUtil.getColumnIndexOrThrow(_cursor, "IS_LOGGING_ON");
      final int _cursorIndexOfFirebaseAnalyticsSend = CursorUtil.getColumnIndexOrThrow(_cursor, "FIREBASE_ANALYTICS_SEND");
      final int _cursorIndexOfNoBond = CursorUtil.getColumnIndexOrThrow(_cursor, "IS_NO_BOND");
      final int _cursorIndexOfGPS = CursorUtil.getColumnIndexOrThrow(_cursor, "IS_GPS");
      final int _cursorIndexOfUniqueGPSId = CursorUtil.getColumnIndexOrThrow(_cursor, "UNIQUE_GPS_ID");
      final int _cursorIndexOfAuthId = CursorUtil.getColumnIndexOrThrow(_cursor, "AUTH_ID");
      final int _cursorIndexOfExpireDate = CursorUtil.getColumnIndexOrThrow(_cursor, "EXPIRE_DATE");
      final int _cursorIndexOfHardwareId = CursorUtil.getColumnIndexOrThrow(_cursor, "HARDWARE_ID");
      // Pre-sized to the filtered row count. If no lock has a LOCK_ID, the result is an empty
      // list.
      final List<Lock> _result = new ArrayList<Lock>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Lock _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpMacAddress;
        if (_cursor.isNull(_cursorIndexOfMacAddress)) {
          _tmpMacAddress = null;
        } else {
          _tmpMacAddress = _cursor.getString(_cursorIndexOfMacAddress);
        }
        final String _tmpLockId;
        // Given the WHERE clause, this branch never yields null for rows returned by this query.
        if (_cursor.isNull(_cursorIndexOfLockId)) {
          _tmpLockId = null;
        } else {
          _tmpLockId = _cursor.getString(_cursorIndexOfLockId);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpNickName;
        if (_cursor.isNull(_cursorIndexOfNickName)) {
          _tmpNickName = null;
        } else {
          _tmpNickName = _cursor.getString(_cursorIndexOfNickName);
        }
        final String _tmpPersCode;
        if (_cursor.isNull(_cursorIndexOfPersCode)) {
          _tmpPersCode = null;
        } else {
          _tmpPersCode = _cursor.getString(_cursorIndexOfPersCode);
        }
        final String _tmpShareCode;
        if (_cursor.isNull(_cursorIndexOfShareCode)) {
          _tmpShareCode = null;
        } else {
          _tmpShareCode = _cursor.getString(_cursorIndexOfShareCode);
        }
        final int _tmpBatteryLevel;
        _tmpBatteryLevel = _cursor.getInt(_cursorIndexOfBatteryLevel);
        final int _tmpLockState;
        _tmpLockState = _cursor.getInt(_cursorIndexOfLockState);
        final int _tmpFirmwareVersion;
        _tmpFirmwareVersion = _cursor.getInt(_cursorIndexOfFirmwareVersion);
        final int _tmpHardwareVersion;
        _tmpHardwareVersion = _cursor.getInt(_cursorIndexOfHardwareVersion);
        final double _tmpGpsLong;
        _tmpGpsLong = _cursor.getDouble(_cursorIndexOfGpsLong);
        final double _tmpGpsLat;
        // Longitude and latitude are read separately and passed to the constructor in
        // latitude-first order.
        _tmpGpsLat = _cursor.getDouble(_cursorIndexOfGpsLat);
        final boolean _tmpDoNotDisturbModeActivated;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDoNotDisturbMode);
        _tmpDoNotDisturbModeActivated = _tmp != 0;
        final boolean _tmpILockITPlus;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfILockITPlus);
        _tmpILockITPlus = _tmp_1 != 0;
        final boolean _tmpFirmwareDownloaded;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfFirmwareDownloaded);
        _tmpFirmwareDownloaded = _tmp_2 != 0;
        final boolean _tmpLogginOn;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfLogginOn);
        _tmpLogginOn = _tmp_3 != 0;
        final boolean _tmpFirebaseAnalyticsSend;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfFirebaseAnalyticsSend);
        _tmpFirebaseAnalyticsSend = _tmp_4 != 0;
        final boolean _tmpNoBond;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfNoBond);
        _tmpNoBond = _tmp_5 != 0;
        final boolean _tmpGPS;
        final int _tmp_6;
        _tmp_6 = _cursor.getInt(_cursorIndexOfGPS);
        _tmpGPS = _tmp_6 != 0;
        final String _tmpUniqueGPSId;
        if (_cursor.isNull(_cursorIndexOfUniqueGPSId)) {
          _tmpUniqueGPSId = null;
        } else {
          _tmpUniqueGPSId = _cursor.getString(_cursorIndexOfUniqueGPSId);
        }
        final String _tmpAuthId;
        if (_cursor.isNull(_cursorIndexOfAuthId)) {
          _tmpAuthId = null;
        } else {
          _tmpAuthId = _cursor.getString(_cursorIndexOfAuthId);
        }
        final String _tmpExpireDate;
        if (_cursor.isNull(_cursorIndexOfExpireDate)) {
          _tmpExpireDate = null;
        } else {
          _tmpExpireDate = _cursor.getString(_cursorIndexOfExpireDate);
        }
        final String _tmpHardwareId;
        if (_cursor.isNull(_cursorIndexOfHardwareId)) {
          _tmpHardwareId = null;
        } else {
          _tmpHardwareId = _cursor.getString(_cursorIndexOfHardwareId);
        }
        // Same constructor argument order as the other readers. All four must change together with
        // Lock's constructor.
        _item = new Lock(_tmpId,_tmpMacAddress,_tmpLockId,_tmpName,_tmpNickName,_tmpPersCode,_tmpShareCode,_tmpBatteryLevel,_tmpLockState,_tmpGpsLat,_tmpGpsLong,_tmpFirmwareVersion,_tmpHardwareVersion,_tmpFirebaseAnalyticsSend,_tmpFirmwareDownloaded,_tmpDoNotDisturbModeActivated,_tmpILockITPlus,_tmpLogginOn,_tmpNoBond,_tmpGPS,_tmpAuthId,_tmpUniqueGPSId,_tmpExpireDate,_tmpHardwareId);
        final String _tmpLongTerm;
        if (_cursor.isNull(_cursorIndexOfLongTerm)) {
          _tmpLongTerm = null;
        } else {
          _tmpLongTerm = _cursor.getString(_cursorIndexOfLongTerm);
        }
        // LONG_TERM is set after construction, then the Lock is appended in cursor order.
        _item.setLongTerm(_tmpLongTerm);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed, then the query is returned to the pool, even if a row fails to map.
      _cursor.close();
      _statement.release();
    }
  }

  // Reports that this DAO needs no type-converter instances. Every column maps directly to an int,
  // double, String, or a boolean stored as an integer.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
