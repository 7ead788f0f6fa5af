/*
 * Robolectric tests that run the app's AsyncTask database tasks against real SQLite files and then
 * check what those tasks read back, enqueue or delete. Every task goes through run(), which waits
 * for the background work and then drains the main looper, so listener callbacks have fired before
 * any assertion. Callbacks hand their results out through one-element arrays or through the
 * loaded* fields, which loadSelectedLock fills. setUp and tearDown null the singleton fields by
 * reflection, so every test reopens LockDatabase, CacheDatabase and SharedPreferencesManager from
 * scratch.
 */
package de.talrolor.haveltec.ilockit.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static de.talrolor.haveltec.ilockit.bluetooth.LockSetUpDriver.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.network.NetworkWorkerStarter;
import de.talrolor.haveltec.ilockit.network.model.Cache;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.settings.Settings;
import de.talrolor.haveltec.ilockit.screens.settings.keyfob.KeyFob;
import de.talrolor.haveltec.ilockit.screens.settings.keyfob.KeyFobSettings;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbAddLock;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbAddOrUpdateKeyFob;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbAddOrUpdateSettings;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbGetAllCacheAndStartUploadWoker;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbGetAllForALock;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbGetAllLockDataById;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbInsertCacheData;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbRemoveAllGPSLocksAfterSignOut;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.OnDatabaseTask;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's data store: the lock database (fresh and migrated), the cache database and the upload
 * it triggers, and the sign-out clean-up, all through the app's database tasks.
 */
@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {

    /**
     * Thirty-two ASCII characters, so 32 bytes; the test checks they come back from the database
     * byte for byte.
     */
    private static final byte[] LTK = "0123456789abcdef0123456789abcdef".getBytes();
    /**
     * Values in the column order of the version-1 table: MAC as id, name, personal code, share
     * code, battery 80, lock state 1, firmware 21, hardware 2, then 13.4 and 52.5 as the two
     * position columns.
     */
    private static final String LOCK_ROW_OF_VERSION_ONE = "INSERT INTO Lock VALUES ('C0:FF:EE:00:00:01', 'I LOCK IT', '010203', '999999', 80, 1, 21, 2, 13.4, 52.5)";
    /**
     * The Lock table as it stood at schema version 1, written by hand so the app's migrations have
     * a starting point.
     */
    private static final String LOCK_OF_VERSION_ONE = "CREATE TABLE Lock (id TEXT NOT NULL PRIMARY KEY, LOCK_NAME TEXT, PERSONAL_CODE TEXT, SHARE_CODE TEXT, BATTERY_LEVEL INTEGER NOT NULL, LAST_LOCK_STATE INTEGER NOT NULL, FIRMWARE_VERSION INTEGER NOT NULL, HARDWARE_VERSION INTEGER NOT NULL, LAST_POSITION_LANG REAL NOT NULL, LAST_POSITION_LAT REAL NOT NULL)";

    private Context context;
    /**
     * Filled by loadSelectedLock's callback and read by the assertions that follow it.
     */
    private Lock loadedLock;
    private Settings loadedSettings;
    private KeyFob loadedKeyFob;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Robolectric keeps static fields between tests; each test starts with its own files.
        resetSingletons();
        // Needed after every reset, since resetSingletons has just cleared this manager's instance
        // field.
        SharedPreferencesManager.initializeInstance(context);
    }

    @After
    public void tearDown() throws Exception {
        // Cleared again so instances opened by this test are not reused later in the same process.
        resetSingletons();
    }

    @Test
    public void databaseOfVersionOneIsMigratedAndRead() throws Exception {
        // The tests expect LockDatabase to open a file with this name.
        File file = context.getDatabasePath("lock-database");
        // The databases directory need not exist yet, and SQLite cannot create a file in a missing
        // directory.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL(LOCK_OF_VERSION_ONE);
        old.execSQL(LOCK_ROW_OF_VERSION_ONE);
        // Stored as SQLite's user_version, so the app sees a version-1 file and migrates it
        // upward.
        old.setVersion(1);
        // Closed so the app's own open is the only one on the file.
        old.close();

        // The first access through LockDatabase opens the file and upgrades it.
        loadSelectedLock();

        assertEquals("C0:FF:EE:00:00:01", loadedLock.getMacAddress());
        assertEquals("I LOCK IT", loadedLock.getName());
        assertEquals(21, loadedLock.getFirmwareVersion());
    }

    @Test
    public void lockStateOfAVersion13DatabaseStaysWithItsLock() throws Exception {
        // Version 13 linked lock states to their lock by MAC address; 14 gives locks a number.
        SupportSQLiteOpenHelper.Callback version13 = new SupportSQLiteOpenHelper.Callback(13) {
            @Override
            public void onCreate(SupportSQLiteDatabase db) {
                db.execSQL(LOCK_OF_VERSION_ONE);
                db.execSQL(LOCK_ROW_OF_VERSION_ONE);
                for (Migration step : new Migration[]{LockDatabase.MIGRATION_1_2, LockDatabase.MIGRATION_2_3, LockDatabase.MIGRATION_3_4,
                        LockDatabase.MIGRATION_4_5, LockDatabase.MIGRATION_5_6, LockDatabase.MIGRATION_6_7, LockDatabase.MIGRATION_7_8,
                        LockDatabase.MIGRATION_8_9, LockDatabase.MIGRATION_9_10, LockDatabase.MIGRATION_10_11,
                        LockDatabase.MIGRATION_11_12, LockDatabase.MIGRATION_12_13}) {
                    step.migrate(db);
                }
                // This state row is keyed by the MAC of the version-1 row, not by a number.
                db.execSQL("INSERT INTO Lockstate (LOCK_MAC, STATE, TIMESTAMP) VALUES (?, 1, 0)", new Object[]{"C0:FF:EE:00:00:01"});
            }

            @Override
            public void onUpgrade(SupportSQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // A plain SQLite helper outside Room, so the file is left at version 13 with exactly what
        // onCreate built.
        SupportSQLiteOpenHelper old = new FrameworkSQLiteOpenHelperFactory().create(
                SupportSQLiteOpenHelper.Configuration.builder(context).name("lock-database").callback(version13).build());
        // The helper opens lazily, and this call is what creates the file and runs onCreate.
        old.getWritableDatabase();
        old.close();

        loadSelectedLock();

        // Passes only if migrating to 14 moved the MAC-keyed state onto the lock's new numeric id,
        // so the lookup finds exactly that one row.
        assertEquals(1, db(() -> LockDatabase.getInstance(context).lockstateDao().getLockstatesById(loadedLock.getId())).size());
    }

    @Test
    public void addedLockIsReadBackWithSettingsAndKeyFob() throws Exception {
        Lock lock = gpsLock("C0:FF:EE:00:00:02", "4711");
        lock.setLongTermKey(LTK);
        // The lock as DbAddLock reports it, which carries the id the database assigned.
        Lock saved = addLock(lock);
        Settings settings = Settings.initWithDefaults();
        settings.setId(saved.getId());
        run(new DbAddOrUpdateSettings(), settings);
        // saved again from memory, where the new row's key is not known
        settings.setReconnectInterval(3);
        // This second save must update the existing settings row rather than add one; the
        // read-back of 3 below checks that.
        run(new DbAddOrUpdateSettings(), settings);
        run(new DbAddOrUpdateKeyFob(), new KeyFob(0, saved.getId(), 4660, (byte) 3, false, false, true,
                new KeyFobSettings(true, true, false, 1)));

        loadSelectedLock();

        assertEquals(saved.getId(), loadedLock.getId());
        assertArrayEquals(LTK, loadedLock.getLongTermKey());
        assertEquals(saved.getId(), loadedSettings.getId());
        assertEquals(3, loadedSettings.getReconnectInterval());
        assertEquals(4660, loadedKeyFob.getSerialNumber());
        assertTrue(loadedKeyFob.getKeyFobSettings().isKeyFobAutoOpen());
        // A one-element array so the anonymous listener can write the result the test then reads.
        final boolean[] wasPlus = new boolean[1];
        run(new DbGetAllLockDataById(new OnDatabaseTask() {
            @Override public void onTaskStarted() { }
            @Override public void onTaskCompleted(boolean success) { wasPlus[0] = success; }
            @Override public void onTaskCanceled() { }
        }), saved.getId());
        assertTrue(wasPlus[0]);
    }

    @Test
    public void cachedPositionIsStoredAndItsUploadEnqueued() throws Exception {
        // WorkManager can be initialised only once per process, and another test may already have
        // done so.
        if (!WorkManager.isInitialized()) {
            // Workers are not run here: the upload itself belongs to the positions job.
            WorkManager.initialize(context, new Configuration.Builder().setExecutor(command -> { }).build());
        }
        Lock lock = Lock.initWithDefaults();
        lock.setLockId("4711");
        // The current lock carries the same lock id, 4711, as the cached rows.
        StartApplication.setLock(lock);

        run(new DbInsertCacheData(), new Cache("4711", 52.5, 13.4, "2024-03-15T10:30:00"));

        final List<?>[] cached = new List<?>[1];
        // The task returns the cached rows through its callback and enqueues the upload as unique
        // work.
        run(new DbGetAllCacheAndStartUploadWoker(cacheList -> cached[0] = cacheList));
        assertEquals(1, cached[0].size());
        assertEquals(1, uploadWork().size());

        // a day offline: more rows than one worker's input holds are uploaded in parts
        db(() -> {
            // Written straight through the DAO, not through the task.
            for (int i = 0; i < 200; i++) CacheDatabase.getInstance(context).cacheDao().insert(new Cache("4711", 52.5, 13.4, "2024-03-15T10:30:00"));
            return null;
        });
        // This leaves 1 + 200 + 1 = 202 cached rows.
        run(new DbInsertCacheData(), new Cache("4711", 52.5, 13.4, "2024-03-15T10:30:00"));
        int rows = 0;
        for (WorkInfo info : uploadWork()) {
            // Each work item's "data" input is a JSON array of rows, and its length is that part's
            // row count.
            rows += new JSONArray(db(() -> WorkManagerImpl.getInstance(context).getWorkDatabase().workSpecDao()
                    .getWorkSpec(info.getId().toString()).input.getString("data"))).length();
        }
        // All 202 cached rows are accounted for across the parts.
        assertEquals(202, rows);
    }

    private List<WorkInfo> uploadWork() throws Exception {
        // Blocks for at most 10 seconds on the future, then throws a TimeoutException.
        return WorkManager.getInstance(context).getWorkInfosForUniqueWork(NetworkWorkerStarter.UPLOAD_POSITION_WORK).get(10, TimeUnit.SECONDS);
    }

    @Test
    public void signOutRemovesGpsLocksAndTheirPreferences() throws Exception {
        Lock gps = addLock(gpsLock("C0:FF:EE:00:00:03", "4712"));
        // A lock of type BONDED, which sign-out must keep.
        Lock bonded = addLock(new Lock("C0:FF:EE:00:00:04", "L2", "BONDED", "010203", "999999", 90, 0, 0.0, 0.0, 30, 2));
        SharedPreferencesManager preferences = SharedPreferencesManager.getInstance();
        // A flag keyed by the GPS lock's name and a cookie; both must be gone after sign-out.
        preferences.save(gps.getName() + "_DEVICE_LINKED", true);
        preferences.save("COOKIE", "session=1");
        final boolean[] removed = new boolean[1];

        run(new DbRemoveAllGPSLocksAfterSignOut(() -> removed[0] = true));

        assertTrue(removed[0]);
        assertFalse(preferences.load(gps.getName() + "_DEVICE_LINKED", false));
        assertNull(preferences.load("COOKIE", null));
        // Queried on a worker thread, as the tasks themselves do.
        List<Lock> left = Executors.newSingleThreadExecutor()
                .submit(() -> LockDatabase.getInstance(context).lockDao().getAllLocks()).get();
        assertEquals(1, left.size());
        // Only the bonded lock is left.
        assertEquals(bonded.getMacAddress(), left.get(0).getMacAddress());
    }

    /**
     * Fixed test values; the name is "GPS " followed by the lock id, for example "GPS 4712", and
     * the sign-out test keys a preference on it.
     */
    private static Lock gpsLock(String mac, String lockId) {
        return new Lock(mac, lockId, "GPS " + lockId, "010203", "NULL", 80, 1, 0.0, 0.0, 40, 3,
                false, false, false, true, true, true, true, "AQ==", "0102030405060708", "NULL", "0011223344556677");
    }

    /**
     * Returns what DbAddLock passes to onCompleted, or null if the task reports cancellation
     * instead.
     */
    private Lock addLock(Lock lock) throws Exception {
        final Lock[] saved = new Lock[1];
        run(new DbAddLock(new DbAddLock.DatabaseListener() {
            @Override public void onCompleted(Lock result) { saved[0] = result; }
            @Override public void onCancelled() { }
        }), lock);
        return saved[0];
    }

    private void loadSelectedLock() throws Exception {
        // The task takes no parameters and reports one lock with its settings and key fob through
        // this three-argument callback.
        run(new DbGetAllForALock((lock, settings, keyFob) -> {
            loadedLock = lock;
            loadedSettings = settings;
            loadedKeyFob = keyFob;
        }));
    }

    // Runs a database task to its end, including its main-thread result callback.
    @SafeVarargs
    private static <P> void run(AsyncTask<P, ?, ?> task, P... params) throws Exception {
        // The background work starts here.
        task.execute(params);
        // Waits for the background result; this throws if the task fails or takes longer than 10
        // seconds.
        task.get(10, TimeUnit.SECONDS);
        // The result callback is queued on Robolectric's paused main looper, so it runs only here,
        // and only after get() has ensured it was queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the static instance fields to null through reflection; renaming either field breaks
     * this with NoSuchFieldException.
     */
    private static void resetSingletons() throws Exception {
        for (Class<?> type : new Class<?>[]{LockDatabase.class, CacheDatabase.class, SharedPreferencesManager.class}) {
            // SharedPreferencesManager names its field "instance", while both database classes use
            // "sInstance".
            Field field = type.getDeclaredField(type == SharedPreferencesManager.class ? "instance" : "sInstance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
