/*
 * Builds the app's Room database for locks and their lock states, alarms, GPS fixes, settings and
 * key fobs. getInstance hands out one shared instance, which is built on first use with all
 * seventeen migrations registered. When an older file is opened, Room runs the registered
 * migrations in version order up to 18. Most migrations only add columns to Lock with ALTER TABLE.
 * Two of them rebuild tables by create, copy, drop and rename: 9 to 10 removes columns from Lock
 * and creates Settings and KeyFob, and 13 to 14 changes the lock key from MAC text to an integer
 * and rewires every child table to it.
 */
package de.talrolor.haveltec.ilockit.storage;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import de.talrolor.haveltec.ilockit.helper.Converters;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock.Alarm;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock.Lockstate;
import de.talrolor.haveltec.ilockit.screens.settings.Settings;
import de.talrolor.haveltec.ilockit.screens.settings.keyfob.KeyFob;
import de.talrolor.haveltec.ilockit.storage.dao.AlarmDao;
import de.talrolor.haveltec.ilockit.storage.dao.KeyFobDao;
import de.talrolor.haveltec.ilockit.storage.dao.LockDao;
import de.talrolor.haveltec.ilockit.storage.dao.LockGPSDao;
import de.talrolor.haveltec.ilockit.storage.dao.LockstateDao;
import de.talrolor.haveltec.ilockit.storage.dao.SettingsDao;

/**
 * The version here must equal the end version of the last migration (MIGRATION_17_18 ends at 18).
 * After migrating, Room checks the tables against these entity classes and fails to open the
 * database on a mismatch. So any change to an entity's columns needs a version bump and a matching
 * Migration.
 */
@Database(entities = {Lock.class, Lockstate.class, Alarm.class, Lock.LockGPSData.class, Settings.class, KeyFob.class}, version = 18,exportSchema = false)
@TypeConverters(Converters.class)
public abstract class LockDatabase extends RoomDatabase {

    // Stays null until the first getInstance call builds the database, and is then returned by
    // every later call.
    private static LockDatabase sInstance;
    // Room generates the bodies of these DAO accessors. Each DAO works on the one database
    // instance that produced it.
    public abstract LockDao lockDao();
    public abstract LockstateDao lockstateDao();

    public abstract AlarmDao alarmDao();

    public abstract LockGPSDao lockGPSDao();

    public abstract SettingsDao settingsDao();

    public abstract KeyFobDao keyFobDao();


    // Uses double-checked locking. The outer null check skips the lock once the instance exists.
    // The inner check, made while holding the class lock, stops two threads that both saw null
    // from building two databases. Only the context from the first successful call is used;
    // contexts passed later are ignored.
    public static LockDatabase getInstance(final Context context) {
        if (sInstance == null) {
            synchronized (LockDatabase.class) {
                if (sInstance == null) {
                    sInstance = buildDatabase(context);
                }
            }
        }
        return sInstance;
    }

    // Room links the registered migrations by their start and end versions, so the order of the
    // addMigrations calls does not matter. A file at version 5 runs 5_6, then 6_7, and so on
    // through 17_18. No fallback is set here, so a gap in the chain stops the database from
    // opening instead of recreating it.
    private static LockDatabase buildDatabase(final Context appContext) {

        // "lock-database" is the file name on the device. Renaming it would open a new, empty
        // database rather than the existing one.
        return Room.databaseBuilder(appContext, LockDatabase.class, "lock-database")

                .addMigrations(MIGRATION_1_2).addMigrations(MIGRATION_2_3).addMigrations(MIGRATION_3_4).addMigrations(MIGRATION_4_5)
                .addMigrations(MIGRATION_5_6).addMigrations(MIGRATION_6_7).addMigrations(MIGRATION_7_8).addMigrations(MIGRATION_8_9)
                .addMigrations(MIGRATION_9_10).addMigrations(MIGRATION_10_11).addMigrations(MIGRATION_11_12).addMigrations(MIGRATION_12_13)
                .addMigrations(MIGRATION_13_14).addMigrations(MIGRATION_14_15).addMigrations(MIGRATION_15_16).addMigrations(MIGRATION_16_17)
                .addMigrations(MIGRATION_17_18)
                .build();
    }

    // SQLite allows ADD COLUMN with NOT NULL only when a non-null default is given, so each column
    // below carries DEFAULT 0. Every existing lock row gets 0 in all four new columns.
    public static final androidx.room.migration.Migration MIGRATION_1_2 = new Migration(1,2) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE LOCK " + " ADD COLUMN SETTINGS_ALARM INTEGER NOT NULL DEFAULT 0");
            database.execSQL("ALTER TABLE LOCK " + " ADD COLUMN SETTINGS_AUTOMODE INTEGER NOT NULL DEFAULT 0");
            database.execSQL("ALTER TABLE LOCK " + " ADD COLUMN SETTINGS_SOUNDS INTEGER NOT NULL DEFAULT 0");
            database.execSQL("ALTER TABLE LOCK " + " ADD COLUMN DO_NOT_DISTURB_MODE INTEGER NOT NULL DEFAULT 0");
        }
    };

    // Unlike the other flags, this one defaults to 1, so locks that already exist start with the
    // flag set.
    public static final androidx.room.migration.Migration MIGRATION_2_3 = new Migration(2,3) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE LOCK " + " ADD COLUMN SMART_BATTERY_OPTIMIZATION INTEGER NOT NULL DEFAULT 1");

        }
    };

    // Existing locks get 0 for the new reconnect flag.
    public static final androidx.room.migration.Migration MIGRATION_3_4 = new Migration(3,4) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE LOCK " + " ADD COLUMN AUTOMATIC_RECONNECT INTEGER NOT NULL DEFAULT 0");

        }
    };

    // Creates the first three child tables. Each links to a lock through LOCK_MAC, which
    // references the text id column of Lock, and declares ON DELETE CASCADE so that deleting a
    // lock also deletes its child rows.
    public static final androidx.room.migration.Migration MIGRATION_4_5 = new Migration(4,5) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {

            // The declared type CHARACTER contains "CHAR", so SQLite gives the column text
            // affinity. The column is nullable, and rows that exist when it is added get the
            // default.
            database.execSQL("ALTER TABLE LOCK " + " ADD COLUMN LOCK_ID CHARACTER DEFAULT 0");
            // alarmId is declared INTEGER PRIMARY KEY, so it aliases the rowid and SQLite assigns
            // a value when the insert gives none. TIMESTAMP may be null.
            database.execSQL("CREATE TABLE ALARM ( alarmId INTEGER NOT NULL, LOCK_MAC TEXT NOT NULL, TIMESTAMP INTEGER DEFAULT 0, PRIMARY KEY(alarmId), FOREIGN KEY(LOCK_MAC) REFERENCES Lock(id) ON UPDATE NO ACTION ON DELETE CASCADE)");
            // Lock states follow the alarm layout and add a NOT NULL STATE that defaults to 0.
            database.execSQL("CREATE TABLE LOCKSTATE (lockstateId INTEGER NOT NULL, LOCK_MAC TEXT NOT NULL, STATE INTEGER NOT NULL DEFAULT 0,TIMESTAMP INTEGER DEFAULT 0, PRIMARY KEY(lockstateId), FOREIGN KEY(LOCK_MAC) REFERENCES Lock(id) ON UPDATE NO ACTION ON DELETE CASCADE)");
            // GPS fixes store longitude and latitude as NOT NULL floats defaulting to 0, keyed by
            // the lock's MAC like the other child tables.
            database.execSQL("CREATE TABLE LOCKGPSDATA (gpsId INTEGER NOT NULL, LOCK_MAC TEXT NOT NULL, LONGITUDE FLOAT NOT NULL DEFAULT 0, LATITUDE FLOAT NOT NULL DEFAULT 0,TIMESTAMP INTEGER DEFAULT 0, PRIMARY KEY(gpsId), FOREIGN KEY(LOCK_MAC) REFERENCES Lock(id) ON UPDATE NO ACTION ON DELETE CASCADE)");

        }
    };
    // LOCK_ERROR is added as nullable with default 0, so existing lock states read 0 and later
    // inserts may store null.
    public static final androidx.room.migration.Migration MIGRATION_5_6 = new Migration(5,6) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {

            database.execSQL("ALTER TABLE LOCK " + " ADD COLUMN IS_I_LOCK_IT_PLUS INTEGER NOT NULL DEFAULT 0");
            database.execSQL("ALTER TABLE LOCKSTATE " + " ADD COLUMN LOCK_ERROR INTEGER DEFAULT 0");

        }
    };


    // Adds a position to each lock state. Existing states get 0 for both coordinates.
    public static final androidx.room.migration.Migration MIGRATION_6_7 = new Migration(6,7) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE LOCKSTATE " + " ADD COLUMN LOCKSTATE_LAT FLOAT NOT NULL DEFAULT 0");
            database.execSQL("ALTER TABLE LOCKSTATE " + " ADD COLUMN LOCKSTATE_LONG FLOAT NOT NULL DEFAULT 0");
        }
    };


    // Existing locks get 0 for this flag.
    public static final androidx.room.migration.Migration MIGRATION_7_8 = new Migration(7,8) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {

            database.execSQL("ALTER TABLE LOCK " + " ADD COLUMN FIREBASE_ANALYTICS_SEND INTEGER NOT NULL DEFAULT 0");

        }
    };

    // Existing locks get 0 for this flag.
    public static final androidx.room.migration.Migration MIGRATION_8_9 = new Migration(8,9) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {

            database.execSQL("ALTER TABLE LOCK " + " ADD COLUMN IS_FIRMWARE_DOWNLOADED INTEGER NOT NULL DEFAULT 0");
        }
    };
    // The ALTER TABLE used here cannot drop columns, so Lock is rebuilt instead. Any column
    // missing from Lock_New loses its data, including SETTINGS_ALARM, SETTINGS_AUTOMODE,
    // SETTINGS_SOUNDS, SMART_BATTERY_OPTIMIZATION and AUTOMATIC_RECONNECT. The Settings and KeyFob
    // tables created below start with no rows.
    public static final androidx.room.migration.Migration MIGRATION_9_10 = new Migration(9,10) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {

            // id remains the TEXT primary key holding the lock's MAC in this version. The column
            // order defined here is the order the copy below relies on.
            database.execSQL("CREATE TABLE IF NOT EXISTS Lock_New ("
                                            + "id TEXT NOT NULL, "
                                            + "LOCK_ID TEXT, "
                                            + "LOCK_NAME TEXT, "
                                            + "PERSONAL_CODE TEXT, "
                                            + "SHARE_CODE TEXT, "
                                            + "BATTERY_LEVEL INTEGER NOT NULL, "
                                            + "LAST_LOCK_STATE INTEGER NOT NULL, "
                                            + "FIRMWARE_VERSION INTEGER NOT NULL, "
                                            + "HARDWARE_VERSION INTEGER NOT NULL, "
                                            + "LAST_POSITION_LANG REAL NOT NULL, "
                                            + "LAST_POSITION_LAT REAL NOT NULL, "
                                            + "DO_NOT_DISTURB_MODE INTEGER NOT NULL, "
                                            + "IS_I_LOCK_IT_PLUS INTEGER NOT NULL, "
                                            + "IS_FIRMWARE_DOWNLOADED INTEGER NOT NULL, "
                                            + "FIREBASE_ANALYTICS_SEND INTEGER NOT NULL, "
                                            + "PRIMARY KEY(id))");

                                    // The insert gives no column list, so SQLite fills Lock_New by
                                    // position. The fifteen selected columns must keep exactly the
                                    // order of the CREATE statement above, or values land in the
                                    // wrong columns.
                                    database.execSQL("INSERT INTO Lock_New SELECT "
                                            + "id, LOCK_ID, LOCK_NAME, PERSONAL_CODE, SHARE_CODE, BATTERY_LEVEL, "
                                            + "LAST_LOCK_STATE, FIRMWARE_VERSION, HARDWARE_VERSION, LAST_POSITION_LANG, "
                                            + "LAST_POSITION_LAT, DO_NOT_DISTURB_MODE, IS_I_LOCK_IT_PLUS, "
                                            + "IS_FIRMWARE_DOWNLOADED, FIREBASE_ANALYTICS_SEND "
                                            + "FROM Lock");

                                    // Lock is dropped only after the copy has read it, which frees
                                    // the name for the rename. Child tables name their parent as
                                    // Lock in text, so they resolve to the rebuilt table.
                                    database.execSQL("DROP TABLE Lock");
                                    database.execSQL("ALTER TABLE Lock_New RENAME TO Lock");


            // SQLite table names are case-insensitive, so LOCK here is the table just renamed to
            // Lock. The new column is appended at the end, and existing locks get 1.
            database.execSQL("ALTER TABLE LOCK " + "ADD COLUMN IS_LOGGING_ON INTEGER NOT NULL DEFAULT 1");


    // Settings links to a lock through LOCK_MAC, still the text key at this version. AUTOINCREMENT
    // means a settingsId is never reused, even after rows are deleted.
    database.execSQL("CREATE TABLE IF NOT EXISTS Settings ("
            +"settingsId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
            +"LOCK_MAC TEXT NOT NULL, "
            +"SMART_BATTERY_OPTIMIZATION INTEGER NOT NULL, "
            +"AUTOMATIC_RECONNECT INTEGER NOT NULL, "
            +"RECONNECT_INTERVAL INTEGER NOT NULL, "
            +"AUTO_OPEN INTEGER, "
            +"AUTO_CLOSE INTEGER, "
            +"AUTO_RECONNECT INTEGER, "
            +"DISTANCE_OPEN INTEGER, "
            +"DISTANCE_CLOSE INTEGER, "
            +"ALARM INTEGER, "
            +"SILENT_ALARM INTEGER, "
            +"PRE_ALARM INTEGER, "
            +"ALARM_SENSIBILITY INTEGER, "
            +"SOUNDMODE INTEGER, "
            +"LOCKING_SOUND INTEGER, "
            +"UNLOCKING_SOUND INTEGER, "
            +"WARNING_SOUND INTEGER, "
            +"FOREIGN KEY(LOCK_MAC) REFERENCES Lock(id) ON UPDATE NO ACTION ON DELETE CASCADE )");
            // Same linking as Settings. Only the last four KEY_FOB_ settings columns may be null,
            // and the other fields are NOT NULL without defaults, so every insert must supply
            // them.
            database.execSQL("CREATE TABLE IF NOT EXISTS KeyFob ("
                    +"keyFobId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                    +"LOCK_MAC TEXT NOT NULL, "
                    +"SERIAL_NUMBER INTEGER NOT NULL, "
                    +"FIRMWARE_VERSION INTEGER NOT NULL, "
                    +"KEY_FOB_CH INTEGER NOT NULL, "
                    +"KEY_FOB_FIRMWARE_DONWLOADED INTEGER NOT NULL, "
                    +"IS_KEY_FOB_SET_UP INTEGER NOT NULL, "
                    +"KEY_FOB_AUTOMODE INTEGER, "
                    +"KEY_FOB_AUTO_OPEN INTEGER, "
                    +"KEY_FOB_AUTO_CLOSE INTEGER, "
                    +"KEY_FOB_RECONNECT_INTERVAL INTEGER, "
                    +"FOREIGN KEY(LOCK_MAC) REFERENCES Lock(id) ON UPDATE NO ACTION ON DELETE CASCADE )");

        }
    };
    // IS_NO_BOND defaults to 0. AUTH_ID has no default, so existing locks get null.
    public static final androidx.room.migration.Migration MIGRATION_10_11 = new Migration(10,11) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE LOCK " + " ADD COLUMN IS_NO_BOND INTEGER NOT NULL DEFAULT 0");
            database.execSQL("ALTER TABLE LOCK " + " ADD COLUMN AUTH_ID TEXT");
        }
    };
    // Existing locks get 0 for IS_GPS and null for UNIQUE_GPS_ID.
    public static final androidx.room.migration.Migration MIGRATION_11_12 = new Migration(11,12) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE LOCK " + " ADD COLUMN IS_GPS INTEGER NOT NULL DEFAULT 0");
            database.execSQL("ALTER TABLE LOCK " + " ADD COLUMN UNIQUE_GPS_ID TEXT");
        }
    };


    // Added as nullable text, so existing locks get null.
    public static final androidx.room.migration.Migration MIGRATION_12_13 = new Migration(12,13) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE LOCK " + " ADD COLUMN EXPIRE_DATE TEXT");
        }
    };

    // Moves the lock key from the MAC text to an integer id. The steps run in a fixed order. First
    // the new Lock table is built and filled. Then the new Lockstate, LockGPSData and Alarm tables
    // are built and filled, with their lock id found by matching MACs in LOCK_NEW_2. Only then are
    // the old tables dropped and the new ones renamed. Settings and KeyFob are rebuilt last,
    // because their lookups read the renamed Lock table.
    public static final androidx.room.migration.Migration MIGRATION_13_14 = new Migration(13, 14) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {

            // id becomes an AUTOINCREMENT integer. MAC_ADDRESS is NOT NULL and receives the old
            // text key.
            database.execSQL("CREATE TABLE IF NOT EXISTS LOCK_NEW_2 ("
                    +"id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                    +"LOCK_ID TEXT, "
                    +"LOCK_NAME TEXT, "
                    +"MAC_ADDRESS TEXT NOT NULL, "
                    +"PERSONAL_CODE TEXT, "
                    +"SHARE_CODE TEXT, "
                    +"BATTERY_LEVEL INTEGER NOT NULL, "
                    +"LAST_LOCK_STATE INTEGER NOT NULL, "
                    +"FIRMWARE_VERSION INTEGER NOT NULL, "
                    +"HARDWARE_VERSION INTEGER NOT NULL, "
                    +"LAST_POSITION_LANG REAL NOT NULL, "
                    +"LAST_POSITION_LAT REAL NOT NULL, "
                    +"DO_NOT_DISTURB_MODE INTEGER NOT NULL, "
                    +"IS_I_LOCK_IT_PLUS INTEGER NOT NULL, "
                    +"IS_FIRMWARE_DOWNLOADED INTEGER NOT NULL, "
                    +"IS_LOGGING_ON INTEGER NOT NULL, "
                    +"FIREBASE_ANALYTICS_SEND INTEGER NOT NULL, "
                    +"IS_NO_BOND INTEGER NOT NULL, "
                    +"IS_GPS INTEGER NOT NULL, "
                    +"UNIQUE_GPS_ID TEXT, "
                    +"AUTH_ID TEXT, "
                    +"EXPIRE_DATE TEXT)");


            // The column list leaves out id, and the first selected value, the old id, goes into
            // MAC_ADDRESS. SQLite therefore numbers the locks 1, 2, 3 in the order it returns
            // them. For example, old keys "A" and "B" could become ids 1 and 2, with MAC_ADDRESS
            // set to "A" and "B".
            database.execSQL("INSERT INTO LOCK_NEW_2 ("
                    +"MAC_ADDRESS, "
                    +"LOCK_ID, "
                    +"LOCK_NAME, "
                    +"PERSONAL_CODE, "
                    +"SHARE_CODE, "
                    +"BATTERY_LEVEL, "
                    +"LAST_LOCK_STATE, "
                    +"FIRMWARE_VERSION, "
                    +"HARDWARE_VERSION, "
                    +"LAST_POSITION_LANG, "
                    +"LAST_POSITION_LAT, "
                    +"DO_NOT_DISTURB_MODE, "
                    +"IS_I_LOCK_IT_PLUS, "
                    +"IS_FIRMWARE_DOWNLOADED, "
                    +"IS_LOGGING_ON, "
                    +"FIREBASE_ANALYTICS_SEND, "
                    +"IS_NO_BOND, "
                    +"IS_GPS, "
                    +"UNIQUE_GPS_ID, "
                    +"AUTH_ID, "
                    +"EXPIRE_DATE) "
                    +"SELECT id, "
                    +"LOCK_ID, "
                    +"LOCK_NAME, "
                    +"PERSONAL_CODE, "
                    +"SHARE_CODE, "
                    +"BATTERY_LEVEL, "
                    +"LAST_LOCK_STATE, "
                    +"FIRMWARE_VERSION, "
                    +"HARDWARE_VERSION, "
                    +"LAST_POSITION_LANG, "
                    +"LAST_POSITION_LAT, "
                    +"DO_NOT_DISTURB_MODE, "
                    +"IS_I_LOCK_IT_PLUS, "
                    +"IS_FIRMWARE_DOWNLOADED, "
                    +"IS_LOGGING_ON, "
                    +"FIREBASE_ANALYTICS_SEND, "
                    +"IS_NO_BOND, "
                    +"IS_GPS, "
                    +"UNIQUE_GPS_ID, "
                    +"AUTH_ID, "
                    +"EXPIRE_DATE FROM Lock");


            // The new lock id is NOT NULL. A state whose LOCK_MAC matches no MAC_ADDRESS gets null
            // from the lookup below, which makes the insert fail and the migration with it.
            database.execSQL("CREATE TABLE IF NOT EXISTS LOCKSTATE_NEW ("
                    +"`lockstateId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                    +"`id` INTEGER NOT NULL, "
                    +"`STATE` INTEGER NOT NULL, "
                    +"`TIMESTAMP` INTEGER, "
                    +"`LOCK_ERROR` INTEGER, "
                    +"`LOCKSTATE_LAT` REAL NOT NULL, "
                    +"`LOCKSTATE_LONG` REAL NOT NULL, "
                    +"FOREIGN KEY(`id`) REFERENCES `Lock`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");


            // The id column gets the new integer id of the lock whose MAC_ADDRESS matches LOCK_MAC.
            // lockstateId values are kept, so existing row ids do not change.
            database.execSQL  ("INSERT INTO LOCKSTATE_NEW (`lockstateId`, "
                            +"`id`, "
                            +"`STATE`, "
                            +"`TIMESTAMP`, "
                            +"`LOCK_ERROR`, "
                            +"`LOCKSTATE_LAT`, "
                            +"`LOCKSTATE_LONG`) "
                            +"SELECT `lockstateId`, "
                            +"(SELECT LOCK_NEW_2.id FROM LOCK_NEW_2 WHERE LOCK_NEW_2.MAC_ADDRESS = Lockstate.LOCK_MAC), "
                            +"`STATE`, "
                            +"`TIMESTAMP`, "
                            +"`LOCK_ERROR`, "
                            +"`LOCKSTATE_LAT`, "
                            +"`LOCKSTATE_LONG` "
                            +"FROM Lockstate");

            // GPS fixes get the same integer lock id column as the new lock states.
            database.execSQL("CREATE TABLE IF NOT EXISTS LockGPSData_NEW ("
                    +"`gpsId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                    +"`id` INTEGER NOT NULL, "
                    +"`LONGITUDE` REAL NOT NULL, "
                    +"`LATITUDE` REAL NOT NULL, "
                    +"`TIMESTAMP` INTEGER, "
                    +"FOREIGN KEY(`id`) REFERENCES `Lock`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");

            // gpsId values are copied unchanged. The lock id is found by matching the fix's
            // LOCK_MAC against LOCK_NEW_2.MAC_ADDRESS, with the same NOT NULL rule as for lock
            // states.
            database.execSQL("INSERT INTO LockGPSData_NEW (`gpsId`, "
                            +"`id`, "
                            +"`LONGITUDE`, "
                            +"`LATITUDE`, "
                            +"`TIMESTAMP`) "
                            +"SELECT `gpsId`, "
                            +"(SELECT LOCK_NEW_2.id FROM LOCK_NEW_2 WHERE LOCK_NEW_2.MAC_ADDRESS = LockGPSData.LOCK_MAC), "
                            +"`LONGITUDE`, "
                            +"`LATITUDE`, "
                            +"`TIMESTAMP` FROM LockGPSData");


            // Alarms keep only their own id, the integer lock id and the timestamp.
            database.execSQL("CREATE TABLE IF NOT EXISTS Alarm_NEW ("
                    +"`alarmId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                    +"`id` INTEGER NOT NULL, "
                    +"`TIMESTAMP` INTEGER, "
                    +"FOREIGN KEY(`id`) REFERENCES `Lock`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
            
            // alarmId values are kept. id gets the new id of the lock matching the old LOCK_MAC value.
            database.execSQL("INSERT INTO Alarm_NEW (alarmId, id, TIMESTAMP) SELECT alarmId, (SELECT LOCK_NEW_2.id FROM LOCK_NEW_2 WHERE LOCK_NEW_2.MAC_ADDRESS = Alarm.LOCK_MAC), TIMESTAMP FROM Alarm");

            // All four drops come after every copy, because the copies read both the old child
            // tables and LOCK_NEW_2.
            database.execSQL("DROP TABLE Lock");
            database.execSQL("DROP TABLE Lockstate");
            database.execSQL("DROP TABLE LockGPSData");
            database.execSQL("DROP TABLE Alarm");

            // Each new table takes its old name, so the entity classes and the REFERENCES `Lock`
            // clauses written above now point at the rebuilt tables.
            database.execSQL("ALTER TABLE LOCK_NEW_2 RENAME TO Lock");
            database.execSQL("ALTER TABLE LOCKSTATE_NEW RENAME TO Lockstate");
            database.execSQL("ALTER TABLE LockGPSData_NEW RENAME TO LockGPSData");
            database.execSQL("ALTER TABLE Alarm_NEW RENAME TO Alarm");

            // Built after the renames, so Lock here is the integer-keyed table and the lookup
            // below can match Lock.MAC_ADDRESS. The old LOCK_MAC column gives way to the integer
            // id.
            database.execSQL("CREATE TABLE IF NOT EXISTS Settings_New ("
                    +"settingsId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                    +"id INTEGER NOT NULL, "
                    +"SMART_BATTERY_OPTIMIZATION INTEGER NOT NULL, "
                    +"AUTOMATIC_RECONNECT INTEGER NOT NULL, "
                    +"RECONNECT_INTERVAL INTEGER NOT NULL, "
                    +"AUTO_OPEN INTEGER, "
                    +"AUTO_CLOSE INTEGER, "
                    +"AUTO_RECONNECT INTEGER, "
                    +"DISTANCE_OPEN INTEGER, "
                    +"DISTANCE_CLOSE INTEGER, "
                    +"ALARM INTEGER, "
                    +"SILENT_ALARM INTEGER, "
                    +"PRE_ALARM INTEGER, "
                    +"ALARM_SENSIBILITY INTEGER, "
                    +"SOUNDMODE INTEGER, "
                    +"LOCKING_SOUND INTEGER, "
                    +"UNLOCKING_SOUND INTEGER, "
                    +"WARNING_SOUND INTEGER, "
                    +"FOREIGN KEY(id) REFERENCES Lock(id) ON UPDATE NO ACTION ON DELETE CASCADE )");

            // Here the id column comes first in the insert list, and the lock id looked up from
            // LOCK_MAC leads the SELECT to match it. Both lists must keep the same order.
            database.execSQL("INSERT INTO Settings_New (id, "
                    +"settingsId, "
                    +"SMART_BATTERY_OPTIMIZATION, "
                    +"AUTOMATIC_RECONNECT, "
                    +"RECONNECT_INTERVAL, "
                    +"AUTO_OPEN, "
                    +"AUTO_CLOSE, "
                    +"AUTO_RECONNECT, "
                    +"DISTANCE_OPEN, "
                    +"DISTANCE_CLOSE, "
                    +"ALARM, "
                    +"SILENT_ALARM, "
                    +"PRE_ALARM, "
                    +"ALARM_SENSIBILITY, "
                    +"SOUNDMODE, "
                    +"LOCKING_SOUND, "
                    +"UNLOCKING_SOUND, "
                    +"WARNING_SOUND) "
                    +"SELECT (SELECT Lock.id FROM Lock WHERE Lock.MAC_ADDRESS = Settings.LOCK_MAC), "
                    +"settingsId, "
                    +"SMART_BATTERY_OPTIMIZATION, "
                    +"AUTOMATIC_RECONNECT, "
                    +"RECONNECT_INTERVAL, "
                    +"AUTO_OPEN, "
                    +"AUTO_CLOSE, "
                    +"AUTO_RECONNECT, "
                    +"DISTANCE_OPEN, "
                    +"DISTANCE_CLOSE, "
                    +"ALARM, "
                    +"SILENT_ALARM, "
                    +"PRE_ALARM, "
                    +"ALARM_SENSIBILITY, "
                    +"SOUNDMODE, "
                    +"LOCKING_SOUND, "
                    +"UNLOCKING_SOUND, "
                    +"WARNING_SOUND "
                    +"FROM Settings");

            // Settings can be dropped once Settings_New holds every copied row.
            database.execSQL("DROP TABLE Settings");
            database.execSQL("ALTER TABLE Settings_New RENAME TO Settings");

            // This follows the same rebuild pattern as Settings: create, copy with the lock id
            // looked up from LOCK_MAC into id, drop, then rename.
            database.execSQL("CREATE TABLE IF NOT EXISTS KeyFob_New ("
                    +"keyFobId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                    +"id INTEGER NOT NULL, "
                    +"SERIAL_NUMBER INTEGER NOT NULL, "
                    +"FIRMWARE_VERSION INTEGER NOT NULL, "
                    +"KEY_FOB_CH INTEGER NOT NULL, "
                    +"KEY_FOB_FIRMWARE_DONWLOADED INTEGER NOT NULL, "
                    +"IS_KEY_FOB_SET_UP INTEGER NOT NULL, "
                    +"KEY_FOB_AUTOMODE INTEGER, "
                    +"KEY_FOB_AUTO_OPEN INTEGER, "
                    +"KEY_FOB_AUTO_CLOSE INTEGER, "
                    +"KEY_FOB_RECONNECT_INTERVAL INTEGER, "
                    +"FOREIGN KEY(id) REFERENCES Lock(id) ON UPDATE NO ACTION ON DELETE CASCADE )");

            // Same positional rule as for Settings: the first selected value, the lock id looked
            // up by MAC, fills id. ")SELECT" with no space between them is still valid SQL.
            database.execSQL("INSERT INTO KeyFob_New (id, "
                    +"keyFobId, "
                    +"SERIAL_NUMBER, "
                    +"FIRMWARE_VERSION, "
                    +"KEY_FOB_CH, "
                    +"KEY_FOB_FIRMWARE_DONWLOADED, "
                    +"IS_KEY_FOB_SET_UP, "
                    +"KEY_FOB_AUTOMODE, "
                    +"KEY_FOB_AUTO_OPEN, "
                    +"KEY_FOB_AUTO_CLOSE, "
                    +"KEY_FOB_RECONNECT_INTERVAL)"
                    +"SELECT (SELECT Lock.id FROM Lock WHERE Lock.MAC_ADDRESS = KeyFob.LOCK_MAC), "
                    +"keyFobId, "
                    +"SERIAL_NUMBER, "
                    +"FIRMWARE_VERSION, "
                    +"KEY_FOB_CH, "
                    +"KEY_FOB_FIRMWARE_DONWLOADED, "
                    +"IS_KEY_FOB_SET_UP, "
                    +"KEY_FOB_AUTOMODE, "
                    +"KEY_FOB_AUTO_OPEN, "
                    +"KEY_FOB_AUTO_CLOSE, "
                    +"KEY_FOB_RECONNECT_INTERVAL " +
                    "FROM KeyFob");

            // Dropping the old KeyFob frees its name for the rebuilt table.
            database.execSQL("DROP TABLE KeyFob");
            database.execSQL("ALTER TABLE KeyFob_New RENAME TO KeyFob");
        }
    };

    // Nullable with no default, so existing locks get null.
    public static final androidx.room.migration.Migration MIGRATION_14_15 = new Migration(14, 15) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE LOCK " + " ADD COLUMN HARDWARE_ID TEXT");
        }
    };

    // Fails if two locks already share a MAC_ADDRESS. IF NOT EXISTS lets the statement pass when
    // the index is already there. The index name follows Room's default index_<table>_<column>
    // pattern.
    public static final androidx.room.migration.Migration MIGRATION_15_16 = new Migration(15, 16) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {

            database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS "
                    + "`index_Lock_MAC_ADDRESS` "
                    + "ON LOCK (`MAC_ADDRESS`)");
        }
    };
    // Nullable text, so existing locks have no nickname.
    public static final androidx.room.migration.Migration MIGRATION_16_17 = new Migration(16, 17) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {

            database.execSQL("ALTER TABLE LOCK " + " ADD COLUMN NICKNAME TEXT");
        }
    };

    // Nullable text with no default, so existing locks get null.
    public static final androidx.room.migration.Migration MIGRATION_17_18 = new Migration(17, 18) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {

            database.execSQL("ALTER TABLE LOCK " + " ADD COLUMN LONG_TERM TEXT");
        }
    };



}
