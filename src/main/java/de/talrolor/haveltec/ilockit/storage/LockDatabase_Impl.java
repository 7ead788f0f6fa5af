/*
 * Builds, checks and gives access to the on-device SQLite schema behind LockDatabase. It has six
 * tables: a parent Lock table keyed by an autoincrement id, and five child tables (Lockstate,
 * LockGPSData, Alarm, Settings, KeyFob) whose id column references Lock.id with ON DELETE CASCADE.
 * Room calls createOpenHelper, and the RoomOpenHelper it wraps drives the delegate:
 * createAllTables for a fresh file, the migration hooks on a version change, onValidateSchema to
 * compare the live tables with the expected layout, then onOpen. The DAO accessors lazily create
 * one implementation per database instance, and clearAllTables empties every table in one
 * transaction.
 */
package de.talrolor.haveltec.ilockit.storage;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import de.talrolor.haveltec.ilockit.storage.dao.AlarmDao;
import de.talrolor.haveltec.ilockit.storage.dao.AlarmDao_Impl;
import de.talrolor.haveltec.ilockit.storage.dao.KeyFobDao;
import de.talrolor.haveltec.ilockit.storage.dao.KeyFobDao_Impl;
import de.talrolor.haveltec.ilockit.storage.dao.LockDao;
import de.talrolor.haveltec.ilockit.storage.dao.LockDao_Impl;
import de.talrolor.haveltec.ilockit.storage.dao.LockGPSDao;
import de.talrolor.haveltec.ilockit.storage.dao.LockGPSDao_Impl;
import de.talrolor.haveltec.ilockit.storage.dao.LockstateDao;
import de.talrolor.haveltec.ilockit.storage.dao.LockstateDao_Impl;
import de.talrolor.haveltec.ilockit.storage.dao.SettingsDao;
import de.talrolor.haveltec.ilockit.storage.dao.SettingsDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class LockDatabase_Impl extends LockDatabase {
  // Each DAO field is written at most once, inside the synchronized block of its accessor. It is
  // volatile so that a thread taking the unlocked fast path sees a fully constructed DAO once it
  // reads a non-null reference.
  private volatile LockDao _lockDao;

  private volatile AlarmDao _alarmDao;

  private volatile LockGPSDao _lockGPSDao;

  private volatile LockstateDao _lockstateDao;

  private volatile SettingsDao _settingsDao;

  private volatile KeyFobDao _keyFobDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate gets 18 as the schema version, which RoomOpenHelper compares with the version
    // stored in the file to choose between creating, migrating or simply opening. The first hash
    // string after the delegate must equal the one createAllTables writes into room_master_table.
    // RoomOpenHelper checks that stored value on open, so a layout change without a matching hash
    // is caught.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(18) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Lock is created first because the other five tables reference it, and IF NOT EXISTS
        // makes a repeated call harmless. MAC_ADDRESS is the only NOT NULL text column. The unique
        // index on the next line makes an insert that repeats an existing MAC address raise a
        // constraint conflict.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Lock` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `MAC_ADDRESS` TEXT NOT NULL, `LOCK_ID` TEXT, `LOCK_NAME` TEXT, `NICKNAME` TEXT, `PERSONAL_CODE` TEXT, `LONG_TERM` TEXT, `SHARE_CODE` TEXT, `BATTERY_LEVEL` INTEGER NOT NULL, `LAST_LOCK_STATE` INTEGER NOT NULL, `FIRMWARE_VERSION` INTEGER NOT NULL, `HARDWARE_VERSION` INTEGER NOT NULL, `LAST_POSITION_LANG` REAL NOT NULL, `LAST_POSITION_LAT` REAL NOT NULL, `DO_NOT_DISTURB_MODE` INTEGER NOT NULL, `IS_I_LOCK_IT_PLUS` INTEGER NOT NULL, `IS_FIRMWARE_DOWNLOADED` INTEGER NOT NULL, `IS_LOGGING_ON` INTEGER NOT NULL, `FIREBASE_ANALYTICS_SEND` INTEGER NOT NULL, `IS_NO_BOND` INTEGER NOT NULL, `IS_GPS` INTEGER NOT NULL, `UNIQUE_GPS_ID` TEXT, `AUTH_ID` TEXT, `EXPIRE_DATE` TEXT, `HARDWARE_ID` TEXT)");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_Lock_MAC_ADDRESS` ON `Lock` (`MAC_ADDRESS`)");
        // Each child row stores its owner's Lock.id in its own id column, while its primary key
        // has a separate name (lockstateId here). Deleting a Lock row removes its child rows in
        // all five tables through ON DELETE CASCADE, but only on connections where onOpen has
        // switched foreign keys on.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Lockstate` (`lockstateId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `id` INTEGER NOT NULL, `STATE` INTEGER NOT NULL, `TIMESTAMP` INTEGER, `LOCK_ERROR` INTEGER, `LOCKSTATE_LAT` REAL NOT NULL, `LOCKSTATE_LONG` REAL NOT NULL, FOREIGN KEY(`id`) REFERENCES `Lock`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `LockGPSData` (`gpsId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `id` INTEGER NOT NULL, `LONGITUDE` REAL NOT NULL, `LATITUDE` REAL NOT NULL, `TIMESTAMP` INTEGER, FOREIGN KEY(`id`) REFERENCES `Lock`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Alarm` (`alarmId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `id` INTEGER NOT NULL, `TIMESTAMP` INTEGER, FOREIGN KEY(`id`) REFERENCES `Lock`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Only the three numeric settings after id are NOT NULL; the remaining thirteen columns
        // accept NULL, and the Settings map in onValidateSchema must state the same nullability or
        // validation fails.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Settings` (`settingsId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `id` INTEGER NOT NULL, `SMART_BATTERY_OPTIMIZATION` INTEGER NOT NULL, `AUTOMATIC_RECONNECT` INTEGER NOT NULL, `RECONNECT_INTERVAL` INTEGER NOT NULL, `AUTO_OPEN` INTEGER, `AUTO_CLOSE` INTEGER, `AUTO_RECONNECT` INTEGER, `DISTANCE_OPEN` INTEGER, `DISTANCE_CLOSE` INTEGER, `ALARM` INTEGER, `SILENT_ALARM` INTEGER, `PRE_ALARM` INTEGER, `ALARM_SENSIBILITY` INTEGER, `SOUNDMODE` INTEGER, `LOCKING_SOUND` INTEGER, `UNLOCKING_SOUND` INTEGER, `WARNING_SOUND` INTEGER, FOREIGN KEY(`id`) REFERENCES `Lock`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Any column changed here must be changed identically in the KeyFob map of
        // onValidateSchema, because validation compares names, declared types, nullability and
        // primary-key position column by column.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `KeyFob` (`keyFobId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `id` INTEGER NOT NULL, `SERIAL_NUMBER` INTEGER NOT NULL, `FIRMWARE_VERSION` INTEGER NOT NULL, `KEY_FOB_CH` INTEGER NOT NULL, `KEY_FOB_FIRMWARE_DONWLOADED` INTEGER NOT NULL, `IS_KEY_FOB_SET_UP` INTEGER NOT NULL, `KEY_FOB_AUTOMODE` INTEGER, `KEY_FOB_AUTO_OPEN` INTEGER, `KEY_FOB_AUTO_CLOSE` INTEGER, `KEY_FOB_RECONNECT_INTERVAL` INTEGER, FOREIGN KEY(`id`) REFERENCES `Lock`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // room_master_table holds a single row under a fixed id, so INSERT OR REPLACE overwrites
        // that row instead of adding a second one when the tables are created again; the stored
        // string is the identity hash handed to RoomOpenHelper.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5c9514416d9fb573021883d8a2b7db54')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Runs when a destructive fallback replaces the schema: all six tables are dropped, then
        // each registered callback receives onDestructiveMigration with the emptied database.
        // mCallbacks can be null when none were configured, hence the check; the size is read once
        // and callbacks run in list order.
        _db.execSQL("DROP TABLE IF EXISTS `Lock`");
        _db.execSQL("DROP TABLE IF EXISTS `Lockstate`");
        _db.execSQL("DROP TABLE IF EXISTS `LockGPSData`");
        _db.execSQL("DROP TABLE IF EXISTS `Alarm`");
        _db.execSQL("DROP TABLE IF EXISTS `Settings`");
        _db.execSQL("DROP TABLE IF EXISTS `KeyFob`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        // Only notifies callbacks; the tables themselves come from createAllTables, which
        // RoomOpenHelper runs before this hook on a new database.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set first so that the invalidation tracker and the callbacks below can
        // reach the opened database through this instance.
        mDatabase = _db;
        _db.execSQL("PRAGMA foreign_keys = ON");
        // Prepares the change-tracking state the InvalidationTracker from
        // createInvalidationTracker relies on, before any callback or DAO query uses the
        // connection.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Clears any full-text-search sync triggers so migration statements run on tables without
        // them attached; RoomOpenHelper calls this before the migration steps and onPostMigrate
        // after them.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Checks the tables in the order Lock, Lockstate, LockGPSData, Alarm, Settings, KeyFob and
        // returns at the first mismatch, so one report names one table. Each expected TableInfo is
        // built from column, foreign-key and index descriptions and compared with TableInfo.read,
        // which reads the live table's layout from SQLite. Each map's capacity equals its column
        // count, 25 for Lock.
        final HashMap<String, TableInfo.Column> _columnsLock = new HashMap<String, TableInfo.Column>(25);
        // Column arguments are name, declared type, NOT NULL flag, position in the primary key (1
        // for the single key column, 0 for all others), default value (none here) and origin. For
        // id this yields INTEGER, NOT NULL, first key column, matching the CREATE TABLE text.
        _columnsLock.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLock.put("MAC_ADDRESS", new TableInfo.Column("MAC_ADDRESS", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLock.put("LOCK_ID", new TableInfo.Column("LOCK_ID", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLock.put("LOCK_NAME", new TableInfo.Column("LOCK_NAME", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLock.put("NICKNAME", new TableInfo.Column("NICKNAME", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLock.put("PERSONAL_CODE", new TableInfo.Column("PERSONAL_CODE", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLock.put("LONG_TERM", new TableInfo.Column("LONG_TERM", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLock.put("SHARE_CODE", new TableInfo.Column("SHARE_CODE", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLock.put("BATTERY_LEVEL", new TableInfo.Column("BATTERY_LEVEL", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLock.put("LAST_LOCK_STATE", new TableInfo.Column("LAST_LOCK_STATE", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLock.put("FIRMWARE_VERSION", new TableInfo.Column("FIRMWARE_VERSION", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLock.put("HARDWARE_VERSION", new TableInfo.Column("HARDWARE_VERSION", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLock.put("LAST_POSITION_LANG", new TableInfo.Column("LAST_POSITION_LANG", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLock.put("LAST_POSITION_LAT", new TableInfo.Column("LAST_POSITION_LAT", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLock.put("DO_NOT_DISTURB_MODE", new TableInfo.Column("DO_NOT_DISTURB_MODE", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLock.put("IS_I_LOCK_IT_PLUS", new TableInfo.Column("IS_I_LOCK_IT_PLUS", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLock.put("IS_FIRMWARE_DOWNLOADED", new TableInfo.Column("IS_FIRMWARE_DOWNLOADED", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLock.put("IS_LOGGING_ON", new TableInfo.Column("IS_LOGGING_ON", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLock.put("FIREBASE_ANALYTICS_SEND", new TableInfo.Column("FIREBASE_ANALYTICS_SEND", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLock.put("IS_NO_BOND", new TableInfo.Column("IS_NO_BOND", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLock.put("IS_GPS", new TableInfo.Column("IS_GPS", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLock.put("UNIQUE_GPS_ID", new TableInfo.Column("UNIQUE_GPS_ID", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLock.put("AUTH_ID", new TableInfo.Column("AUTH_ID", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLock.put("EXPIRE_DATE", new TableInfo.Column("EXPIRE_DATE", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLock.put("HARDWARE_ID", new TableInfo.Column("HARDWARE_ID", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Lock references no other table, so its foreign-key set is empty. Its single index is
        // unique and ascending on MAC_ADDRESS, and its name must match the one used in
        // createAllTables.
        final HashSet<TableInfo.ForeignKey> _foreignKeysLock = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLock = new HashSet<TableInfo.Index>(1);
        _indicesLock.add(new TableInfo.Index("index_Lock_MAC_ADDRESS", true, Arrays.asList("MAC_ADDRESS"), Arrays.asList("ASC")));
        final TableInfo _infoLock = new TableInfo("Lock", _columnsLock, _foreignKeysLock, _indicesLock);
        final TableInfo _existingLock = TableInfo.read(_db, "Lock");
        if (!_infoLock.equals(_existingLock)) {
          // The failure message names the entity class and prints both layouts. For example, a
          // Lock table lacking the unique index shows that index under Expected but not under
          // Found. RoomOpenHelper treats a false result as an error and does not open the
          // database.
          return new RoomOpenHelper.ValidationResult(false, "Lock(de.talrolor.haveltec.ilockit.screens.common.model.Lock).\n"
                  + " Expected:\n" + _infoLock + "\n"
                  + " Found:\n" + _existingLock);
        }
        // In Lockstate, STATE and both coordinates are NOT NULL, while TIMESTAMP and LOCK_ERROR
        // may be NULL. lockstateId is the key column; id only links the row to its lock.
        final HashMap<String, TableInfo.Column> _columnsLockstate = new HashMap<String, TableInfo.Column>(7);
        _columnsLockstate.put("lockstateId", new TableInfo.Column("lockstateId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLockstate.put("id", new TableInfo.Column("id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLockstate.put("STATE", new TableInfo.Column("STATE", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLockstate.put("TIMESTAMP", new TableInfo.Column("TIMESTAMP", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLockstate.put("LOCK_ERROR", new TableInfo.Column("LOCK_ERROR", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLockstate.put("LOCKSTATE_LAT", new TableInfo.Column("LOCKSTATE_LAT", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLockstate.put("LOCKSTATE_LONG", new TableInfo.Column("LOCKSTATE_LONG", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLockstate = new HashSet<TableInfo.ForeignKey>(1);
        // ForeignKey takes the ON DELETE action before the ON UPDATE action, the reverse of their
        // order in the SQL text. So CASCADE then NO ACTION matches ON UPDATE NO ACTION ON DELETE
        // CASCADE, with the child id column pointing at Lock.id.
        _foreignKeysLockstate.add(new TableInfo.ForeignKey("Lock", "CASCADE", "NO ACTION", Arrays.asList("id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesLockstate = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLockstate = new TableInfo("Lockstate", _columnsLockstate, _foreignKeysLockstate, _indicesLockstate);
        final TableInfo _existingLockstate = TableInfo.read(_db, "Lockstate");
        if (!_infoLockstate.equals(_existingLockstate)) {
          return new RoomOpenHelper.ValidationResult(false, "Lockstate(de.talrolor.haveltec.ilockit.screens.common.model.Lock.Lockstate).\n"
                  + " Expected:\n" + _infoLockstate + "\n"
                  + " Found:\n" + _existingLockstate);
        }
        // LockGPSData follows the same pattern with five columns, of which only TIMESTAMP may be
        // NULL.
        final HashMap<String, TableInfo.Column> _columnsLockGPSData = new HashMap<String, TableInfo.Column>(5);
        _columnsLockGPSData.put("gpsId", new TableInfo.Column("gpsId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLockGPSData.put("id", new TableInfo.Column("id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLockGPSData.put("LONGITUDE", new TableInfo.Column("LONGITUDE", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLockGPSData.put("LATITUDE", new TableInfo.Column("LATITUDE", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLockGPSData.put("TIMESTAMP", new TableInfo.Column("TIMESTAMP", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLockGPSData = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysLockGPSData.add(new TableInfo.ForeignKey("Lock", "CASCADE", "NO ACTION", Arrays.asList("id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesLockGPSData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLockGPSData = new TableInfo("LockGPSData", _columnsLockGPSData, _foreignKeysLockGPSData, _indicesLockGPSData);
        final TableInfo _existingLockGPSData = TableInfo.read(_db, "LockGPSData");
        if (!_infoLockGPSData.equals(_existingLockGPSData)) {
          return new RoomOpenHelper.ValidationResult(false, "LockGPSData(de.talrolor.haveltec.ilockit.screens.common.model.Lock.LockGPSData).\n"
                  + " Expected:\n" + _infoLockGPSData + "\n"
                  + " Found:\n" + _existingLockGPSData);
        }
        // Alarm holds only a key, the owning lock's id and a nullable TIMESTAMP.
        final HashMap<String, TableInfo.Column> _columnsAlarm = new HashMap<String, TableInfo.Column>(3);
        _columnsAlarm.put("alarmId", new TableInfo.Column("alarmId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlarm.put("id", new TableInfo.Column("id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlarm.put("TIMESTAMP", new TableInfo.Column("TIMESTAMP", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAlarm = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysAlarm.add(new TableInfo.ForeignKey("Lock", "CASCADE", "NO ACTION", Arrays.asList("id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesAlarm = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAlarm = new TableInfo("Alarm", _columnsAlarm, _foreignKeysAlarm, _indicesAlarm);
        final TableInfo _existingAlarm = TableInfo.read(_db, "Alarm");
        if (!_infoAlarm.equals(_existingAlarm)) {
          return new RoomOpenHelper.ValidationResult(false, "Alarm(de.talrolor.haveltec.ilockit.screens.common.model.Lock.Alarm).\n"
                  + " Expected:\n" + _infoAlarm + "\n"
                  + " Found:\n" + _existingAlarm);
        }
        // Settings has 18 columns, matching createAllTables: the key, the lock id, three NOT NULL
        // numeric settings, then thirteen nullable ones.
        final HashMap<String, TableInfo.Column> _columnsSettings = new HashMap<String, TableInfo.Column>(18);
        _columnsSettings.put("settingsId", new TableInfo.Column("settingsId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSettings.put("id", new TableInfo.Column("id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSettings.put("SMART_BATTERY_OPTIMIZATION", new TableInfo.Column("SMART_BATTERY_OPTIMIZATION", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSettings.put("AUTOMATIC_RECONNECT", new TableInfo.Column("AUTOMATIC_RECONNECT", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSettings.put("RECONNECT_INTERVAL", new TableInfo.Column("RECONNECT_INTERVAL", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSettings.put("AUTO_OPEN", new TableInfo.Column("AUTO_OPEN", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSettings.put("AUTO_CLOSE", new TableInfo.Column("AUTO_CLOSE", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSettings.put("AUTO_RECONNECT", new TableInfo.Column("AUTO_RECONNECT", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSettings.put("DISTANCE_OPEN", new TableInfo.Column("DISTANCE_OPEN", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSettings.put("DISTANCE_CLOSE", new TableInfo.Column("DISTANCE_CLOSE", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSettings.put("ALARM", new TableInfo.Column("ALARM", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSettings.put("SILENT_ALARM", new TableInfo.Column("SILENT_ALARM", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSettings.put("PRE_ALARM", new TableInfo.Column("PRE_ALARM", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSettings.put("ALARM_SENSIBILITY", new TableInfo.Column("ALARM_SENSIBILITY", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSettings.put("SOUNDMODE", new TableInfo.Column("SOUNDMODE", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSettings.put("LOCKING_SOUND", new TableInfo.Column("LOCKING_SOUND", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSettings.put("UNLOCKING_SOUND", new TableInfo.Column("UNLOCKING_SOUND", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSettings.put("WARNING_SOUND", new TableInfo.Column("WARNING_SOUND", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSettings = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysSettings.add(new TableInfo.ForeignKey("Lock", "CASCADE", "NO ACTION", Arrays.asList("id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesSettings = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSettings = new TableInfo("Settings", _columnsSettings, _foreignKeysSettings, _indicesSettings);
        final TableInfo _existingSettings = TableInfo.read(_db, "Settings");
        if (!_infoSettings.equals(_existingSettings)) {
          return new RoomOpenHelper.ValidationResult(false, "Settings(de.talrolor.haveltec.ilockit.screens.settings.Settings).\n"
                  + " Expected:\n" + _infoSettings + "\n"
                  + " Found:\n" + _existingSettings);
        }
        // KeyFob's first seven columns are NOT NULL and its last four, from KEY_FOB_AUTOMODE on,
        // are nullable.
        final HashMap<String, TableInfo.Column> _columnsKeyFob = new HashMap<String, TableInfo.Column>(11);
        _columnsKeyFob.put("keyFobId", new TableInfo.Column("keyFobId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsKeyFob.put("id", new TableInfo.Column("id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsKeyFob.put("SERIAL_NUMBER", new TableInfo.Column("SERIAL_NUMBER", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsKeyFob.put("FIRMWARE_VERSION", new TableInfo.Column("FIRMWARE_VERSION", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsKeyFob.put("KEY_FOB_CH", new TableInfo.Column("KEY_FOB_CH", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsKeyFob.put("KEY_FOB_FIRMWARE_DONWLOADED", new TableInfo.Column("KEY_FOB_FIRMWARE_DONWLOADED", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsKeyFob.put("IS_KEY_FOB_SET_UP", new TableInfo.Column("IS_KEY_FOB_SET_UP", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsKeyFob.put("KEY_FOB_AUTOMODE", new TableInfo.Column("KEY_FOB_AUTOMODE", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsKeyFob.put("KEY_FOB_AUTO_OPEN", new TableInfo.Column("KEY_FOB_AUTO_OPEN", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsKeyFob.put("KEY_FOB_AUTO_CLOSE", new TableInfo.Column("KEY_FOB_AUTO_CLOSE", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsKeyFob.put("KEY_FOB_RECONNECT_INTERVAL", new TableInfo.Column("KEY_FOB_RECONNECT_INTERVAL", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysKeyFob = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysKeyFob.add(new TableInfo.ForeignKey("Lock", "CASCADE", "NO ACTION", Arrays.asList("id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesKeyFob = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoKeyFob = new TableInfo("KeyFob", _columnsKeyFob, _foreignKeysKeyFob, _indicesKeyFob);
        final TableInfo _existingKeyFob = TableInfo.read(_db, "KeyFob");
        if (!_infoKeyFob.equals(_existingKeyFob)) {
          return new RoomOpenHelper.ValidationResult(false, "KeyFob(de.talrolor.haveltec.ilockit.screens.settings.keyfob.KeyFob).\n"
                  + " Expected:\n" + _infoKeyFob + "\n"
                  + " Found:\n" + _existingKeyFob);
        }
        // Reached only when all six tables match. The message is null because RoomOpenHelper uses
        // it only on failure.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "5c9514416d9fb573021883d8a2b7db54", "0a2220f0c75dad69af1ec508a0e8caf3");
    // Takes the context and database name from the Room configuration and attaches the
    // RoomOpenHelper callback. Creating, upgrading and opening the file therefore all pass through
    // the delegate above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    // The factory carried in the configuration chooses the SQLite open-helper implementation; this
    // method only hands it the settings.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no full-text shadow tables and no views here, so both maps stay empty. The tracker
    // watches the six tables by name, and observers registered for one of them are notified after
    // a write changes it.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Lock","Lockstate","LockGPSData","Alarm","Settings","KeyFob");
  }

  @Override
  public void clearAllTables() {
    // Refuses to run on the main thread, since deleting every row and vacuuming the file can take
    // a while.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All six deletes share one transaction. Either every table is emptied, or, if a statement
      // throws, endTransaction rolls back without the success mark and no table is.
      super.beginTransaction();
      // Defers foreign-key checks until commit, so deleting the parent Lock rows before the child
      // tables cannot fail on an intermediate state. By commit every table is empty and no
      // reference remains.
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      _db.execSQL("DELETE FROM `Lock`");
      _db.execSQL("DELETE FROM `Lockstate`");
      _db.execSQL("DELETE FROM `LockGPSData`");
      _db.execSQL("DELETE FROM `Alarm`");
      _db.execSQL("DELETE FROM `Settings`");
      _db.execSQL("DELETE FROM `KeyFob`");
      super.setTransactionSuccessful();
    } finally {
      // endTransaction sits in finally so that a failed delete still closes the transaction
      // instead of leaving the connection inside it.
      super.endTransaction();
      // A full checkpoint copies write-ahead-log pages back into the main file. The cursor is
      // closed at once because only the side effect is wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so it runs only when this call was not nested
      // in an outer one; it rebuilds the file to release the space the deleted rows used.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the converter classes its implementation reports, which lets Room
    // check, when the database is built, that every required converter was supplied.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(LockDao.class, LockDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(AlarmDao.class, AlarmDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(LockGPSDao.class, LockGPSDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(LockstateDao.class, LockstateDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SettingsDao.class, SettingsDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(KeyFobDao.class, KeyFobDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs are required, so the set stays empty.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    // This database contributes no auto migrations, so version changes depend on the migrations or
    // fallback given in the configuration.
    return Arrays.asList();
  }

  @Override
  public LockDao lockDao() {
    // Double-checked lazy creation: the volatile read answers most calls without locking, and the
    // second null check inside the lock makes two racing threads share one LockDao_Impl. The lock
    // is this database object, shared by all six accessors, so first-time creation of different
    // DAOs is serialized.
    if (_lockDao != null) {
      return _lockDao;
    } else {
      synchronized(this) {
        if(_lockDao == null) {
          _lockDao = new LockDao_Impl(this);
        }
        return _lockDao;
      }
    }
  }

  @Override
  public AlarmDao alarmDao() {
    // Same pattern as lockDao. The AlarmDao_Impl is given this database, so its queries use this
    // open helper and its transactions.
    if (_alarmDao != null) {
      return _alarmDao;
    } else {
      synchronized(this) {
        if(_alarmDao == null) {
          _alarmDao = new AlarmDao_Impl(this);
        }
        return _alarmDao;
      }
    }
  }

  @Override
  public LockGPSDao lockGPSDao() {
    // Same pattern; after the first call every caller receives the same LockGPSDao_Impl for the
    // life of this database instance.
    if (_lockGPSDao != null) {
      return _lockGPSDao;
    } else {
      synchronized(this) {
        if(_lockGPSDao == null) {
          _lockGPSDao = new LockGPSDao_Impl(this);
        }
        return _lockGPSDao;
      }
    }
  }

  @Override
  public LockstateDao lockstateDao() {
    // Same pattern; the inner null check stops a thread that waited on the lock from replacing a
    // LockstateDao_Impl another thread just created.
    if (_lockstateDao != null) {
      return _lockstateDao;
    } else {
      synchronized(this) {
        if(_lockstateDao == null) {
          _lockstateDao = new LockstateDao_Impl(this);
        }
        return _lockstateDao;
      }
    }
  }

  @Override
  public SettingsDao settingsDao() {
    // Same pattern; the SettingsDao_Impl is built on the first request, not when the database is
    // opened.
    if (_settingsDao != null) {
      return _settingsDao;
    } else {
      synchronized(this) {
        if(_settingsDao == null) {
          _settingsDao = new SettingsDao_Impl(this);
        }
        return _settingsDao;
      }
    }
  }

  @Override
  public KeyFobDao keyFobDao() {
    // Same pattern as the other accessors, locking on this database object to create the single
    // KeyFobDao_Impl.
    if (_keyFobDao != null) {
      return _keyFobDao;
    } else {
      synchronized(this) {
        if(_keyFobDao == null) {
          _keyFobDao = new KeyFobDao_Impl(this);
        }
        return _keyFobDao;
      }
    }
  }
}
