/*
 * Robolectric tests for the app's background work against simulated locks: each test sets up a
 * lock through LockSetUpDriver, sets off a lock or system event (closing, an alarm, scan results,
 * a step, location fixes, a crash) and waits for the result in notifications, started services,
 * the lock database or the backend server. Robolectric records the services the app starts instead
 * of running them, so the tests build each service themselves and hand it its intents (deliver,
 * started). WorkManager and the app singletons live in static fields, so tearDown stops the server
 * and clears WorkManager after every test. The class is also the UseCasePositions listener, and
 * its callbacks fill answer for await.
 */
package de.talrolor.haveltec.ilockit.bluetooth.services;

import static de.talrolor.haveltec.ilockit.bluetooth.LockSetUpDriver.storedLocks;
import static de.talrolor.haveltec.ilockit.bluetooth.LockSetUpDriver.db;
import static de.talrolor.haveltec.ilockit.bluetooth.LockSetUpDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.android.volley.VolleyError;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.bluetooth.LockSetUpDriver;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDeviceImpl;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManagerImpl;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondCommandNumbers;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManager;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManagerImpl;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondStatus;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.constants.Constants;
import de.talrolor.haveltec.ilockit.helper.movement.MovementCheckService;
import de.talrolor.haveltec.ilockit.location.LocationService;
import de.talrolor.haveltec.ilockit.network.UseCasePositions;
import de.talrolor.haveltec.ilockit.screens.alarm.AlarmActivity;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.help.HelpActivity;
import de.talrolor.haveltec.ilockit.screens.logbook.LogbookActivity;
import de.talrolor.haveltec.ilockit.screens.send_logs.SendLogsActivity;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import standin.backend.BackendServer;
import standin.lock.BondedLock;
import standin.lock.NoBondLock;
import standin.lock.StandInLocks;

/** The jobs without a screen: LE service, scan receiver, lock events, location and upload, movement check, crash. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest implements UseCasePositions.Listener {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    /**
     * The no-bond lock that setUp links to the app; it stays in range at NO_BOND_MAC unless a test
     * moves it.
     */
    private final NoBondLock lock = new NoBondLock(StandInLocks.NO_BOND_MAC);
    /**
     * One-slot mailbox: the listener callbacks put either a VolleyError or the fetched JSONArray
     * here, and await blocks until LockSetUpDriver.await finds it filled.
     */
    private final Object[] answer = new Object[1];
    private LockSetUpDriver driver;
    private BackendServer server;
    /**
     * Grows with every intent deliver hands on, so each startCommand call gets a new start id as
     * it would from the system.
     */
    private int startId;

    @After
    public void tearDown() throws Exception {
        // Clears the url so later tests do not send requests to a server stopped here; only the
        // GPS upload test starts one, hence the null check.
        System.clearProperty("server.url");
        if (server != null) server.stop();
        resetWorkManager();
    }

    @Test
    public void autoReconnectRunsInTheForegroundAndReconnectsOnAStep() throws Exception {
        setUp(true, false);
        // A step detector has to exist before the service starts, or it has no sensor to listen on
        // for the reconnect below.
        Sensor step = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR);
        ShadowSensorManager sensors = shadowOf(app.getSystemService(SensorManager.class));
        sensors.addSensor(step);
        LEService service = Robolectric.buildService(LEService.class).create().startCommand(0, 1).get();
        // The foreground notification uses id 121 and its own channel, which must exist for the
        // service to post it.
        assertEquals(121, shadowOf(service).getLastForegroundNotificationId());
        assertNotNull(notifications.getNotificationChannel("NOTIFY_CHANNEL_LE_SERVICE_ID"));

        // Clears the statuses first, so the wait below can only pass on the authentication of the
        // new connection.
        disconnect();
        // A single step event is enough to make the service connect to the lock again.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(step, new float[]{1}).build());
        waitFor(() -> driver.statuses.contains(NoBondStatus.AUTHENTICATION_SUCCESSFUL));
    }

    @Test
    public void smartSavingScansInTheBackgroundAndTheScanReceiverReconnects() throws Exception {
        ServiceController<LEService> service = scanInTheBackground();
        sendScanResults();
        deliver(service);
        waitFor(() -> driver.statuses.contains(NoBondStatus.AUTHENTICATION_SUCCESSFUL));
        // Once connected, the background scan is stopped and no scan stays active.
        assertTrue(scanner().getActiveScans().isEmpty());
    }

    @Test
    public void scanReceiverMovesTheLockToItsNewMacAddressAndScansAgain() throws Exception {
        ServiceController<LEService> service = scanInTheBackground();
        String moved = "DA:7A:10:C4:00:11";
        // The lock leaves its old address and shows up in range under moved, so only the scan
        // result can tell the app where it went.
        StandInLocks.remove(lock);
        StandInLocks.putInRange(new NoBondLock(moved));
        // the name the system read from the advertising
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(moved)).setName("I LOCK IT");
        sendScanResults();
        deliver(service);
        // The stored lock now carries the new address, and the latest scan filters on it instead
        // of the old one.
        assertEquals(moved, storedLocks().get(0).getMacAddress());
        List<ShadowBluetoothLeScanner.ScanParams> scans = scanner().getActiveScans();
        assertEquals(moved, scans.get(scans.size() - 1).scanFilters().get(0).getDeviceAddress());
    }

    @Test
    public void lockStatesGoToTheLogbookAndABlockedBoltIsNotified() throws Exception {
        setUp(false, false);
        lock.close();
        // Closing the lock starts LocationService with state 1 to record where it was locked.
        assertEquals(1, started(LocationService.class).getIntExtra("LOCKSTATE_STATE", -1));
        lock.open();
        lock.blockWhileClosing();
        waitFor(() -> lockstates().size() == 2);
        assertEquals(null, lockstates().get(0).getLockError());
        // Two logbook rows: the plain closing has no error, the blocked bolt stores the error code
        // the lock reported.
        assertEquals(0x52, (int) lockstates().get(1).getLockError());

        // Notification 111's first button opens the help screen on the link for a failed closing.
        Intent help = shadowOf(notification(111).actions[0].actionIntent).getSavedIntent();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(app.getString(R.string.close_lock_error_link), help.getStringExtra("LINK_ID"));

        // with the logbook off an opening still counts, so the next locking saves its place again
        StartApplication.getLock().setLogginOn(false);
        lock.close();
        // started waits for this exact service; another LocationService start must come after each
        // closing, even though the opening between them was not logged.
        started(LocationService.class);
        lock.open();
        lock.close();
        started(LocationService.class);
    }

    @Test
    public void reconnectReportsStoredAlarmsAsAPreAlarmAndALowBattery() throws Exception {
        setUp(false, false);
        // The alarm and the low battery happen while the app is away, so they reach it only on the
        // reconnect.
        disconnect();
        lock.triggerAlarm();
        lock.setBatteryLevel(20);
        Robolectric.buildService(LEService.class).create();
        LEDeviceImpl.getInstance().reconnect();

        // Notification 115 opens a task stack whose top activity is the logbook.
        Intent[] logbook = shadowOf(notification(115).contentIntent).getSavedIntents();
        assertEquals(LogbookActivity.class.getName(), logbook[logbook.length - 1].getComponent().getClassName());
        assertEquals(app.getString(R.string.toast_battery_level_low), notification(116).extras.getString(Notification.EXTRA_TEXT));
        // The stored alarm is saved exactly once for this lock in the alarm table.
        waitFor(() -> db(() -> LockDatabase.getInstance(app).alarmDao().getAlarmsById(StartApplication.getLock().getId())).size() == 1);
    }

    @Test
    public void bondedLockAlarmsAreStoppedFromTheNotificationAndItsButtonDisconnects() throws Exception {
        // A bonded lock with the PLUS firmware, set up through the same driver as the no-bond one.
        BondedLock bonded = new BondedLock(StandInLocks.BONDED_MAC, BondedLock.Firmware.PLUS);
        driver = LockSetUpDriver.start(bonded).setUp();
        disconnect();
        bonded.triggerAlarm();
        Robolectric.buildService(LEService.class).create();
        LEDeviceImpl.getInstance().reconnect();
        notification(115);
        // After reporting the stored alarm the app resets the lock's ALARM_TIME value, whose first
        // byte drops to 0.
        waitFor(() -> bonded.valueOf(Constants.ALARM_TIME)[0] == 0);

        // A second alarm, now while connected, opens AlarmActivity and posts notification 110,
        // whose first button stops the alarm and removes that notification.
        bonded.triggerAlarm();
        Intent[] alarm = new Intent[1];
        waitFor(() -> (alarm[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(AlarmActivity.class.getName(), alarm[0].getComponent().getClassName());
        notification(110).actions[0].actionIntent.send();
        waitFor(() -> shadowOf(notifications).getNotification(110) == null);

        // A press of the lock's button ends the connection.
        bonded.pressButton();
        waitFor(() -> !bonded.isConnected());
    }

    @Test
    public void movementCheckAsksTheLockForItsStateAgain() throws Exception {
        setUp(false, false);
        lock.close();
        lock.move();
        NoBondCommandNumbers[] heard = new NoBondCommandNumbers[1];
        // Records the last user command the manager hears, so the test can see the movement check
        // asking for LOCK_STATE.
        NoBondManagerImpl.getInstance().registerListener(new NoBondManager.Listener() {
            public void onNotifyStatus(NoBondStatus status) { }
            public void onNotifyGeneralInputOutput(NoBondCommandNumbers command, byte[] value) { }
            public void onNotifyUserInputOutput(NoBondCommandNumbers command, byte[] value) { heard[0] = command; }
        });
        // Built with the intent the app started, so the service gets the app's own extras.
        MovementCheckService check = Robolectric.buildService(MovementCheckService.class, started(MovementCheckService.class))
                .create().startCommand(0, 1).get();
        // Runs five seconds of main looper time so work the check posts with a delay gets its
        // turn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> heard[0] == NoBondCommandNumbers.LOCK_STATE);
        // The check stops itself once it has asked the lock.
        assertTrue(shadowOf(check).isStoppedBySelf());
    }

    @Test
    public void lockingRecordsThePositionAndUploadsItForAGpsLock() throws Exception {
        server = BackendServer.start(0);
        System.setProperty("server.url", server.url());
        // WorkManager must be cleared before the startup provider below, so its initialiser builds
        // a fresh instance for this application.
        resetWorkManager();
        // the host's part: the package manager names the app's default process after the package,
        // which WorkManager checks before it runs work
        app.getApplicationInfo().processName = app.getPackageName();
        // The androidx startup provider runs the library initialisers, WorkManager's among them.
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        setUp(false, false);
        // Only a lock linked to the account as a GPS lock gets its positions uploaded.
        LockSetUpDriver.signInAndLinkAsGpsLock(server);
        // Without fine location permission LocationService would get no fixes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        lock.close();
        LocationService service = Robolectric.buildService(LocationService.class, started(LocationService.class))
                .create().startCommand(0, 1).get();
        // Three identical GPS fixes, each stamped with the current elapsed time and followed by
        // five seconds of looper time; after them the service has stopped itself.
        for (int i = 0; i < 3; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(52.52);
            fix.setLongitude(13.405);
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
        waitFor(() -> lockstates().size() == 1);
        assertEquals(52.52, lockstates().get(0).getLatitude(), 0);
        // The longitude also ends up in the stored preferences, the latitude in the logbook row.
        assertEquals(13.405, SharedPreferencesManager.getInstance().loadGPSLong(), 0);

        UseCasePositions positions = new UseCasePositions();
        positions.registerListener(this);
        JSONArray uploaded = new JSONArray();
        // The upload runs as background work, so the test keeps asking the server for the lock's
        // positions over a wide time range, up to 500 times, until an answer holds at least one.
        for (int i = 0; i < 500 && uploaded.length() == 0; i++) {
            positions.getPositions(StartApplication.getLock().getLockId(), "2000-01-01T00:00Z", "2100-01-01T00:00Z");
            uploaded = (JSONArray) await();
        }
        assertEquals(52.52, uploaded.getJSONObject(0).getDouble("latitude"), 0);
    }

    @Test
    public void aCrashOpensTheSendLogScreen() throws Exception {
        // keeps the test run alive where the handler ends the process
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission permission) { }
            // Every permission check passes except exit, which throws instead, so System.exit(1)
            // turns into a SecurityException carrying the status.
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        // The exception is left uncaught, so it reaches the app's default uncaught exception
        // handler.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash");
        });
        crashing.start();
        crashing.join();
        try {
            // The exit happens while the main looper runs its queued work: idle must throw with
            // status 1.
            assertEquals("exit 1", assertThrows(SecurityException.class, () -> shadowOf(Looper.getMainLooper()).idle()).getMessage());
        } finally {
            // Removes the security manager even when the assertion fails, so later tests run
            // without it.
            System.setSecurityManager(null);
        }
        Intent log = shadowOf(app).getNextStartedActivity();
        // The started intent is resolved through the package manager, so the check holds whether
        // or not the intent names its component.
        assertEquals(SendLogsActivity.class.getName(),
                app.getPackageManager().resolveActivity(log, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
    }

    /** A set-up no-bond lock; the LE service's settings as the battery optimisation screen leaves them. */
    private void setUp(boolean automaticReconnect, boolean smartSaving) throws Exception {
        driver = LockSetUpDriver.start(lock).setUp();
        // The same values go to the stored preferences and to the app's settings object, so the
        // service sees them whichever it reads.
        SharedPreferencesManager.getInstance().save("AUTOMATIC_RECONNECT", automaticReconnect);
        SharedPreferencesManager.getInstance().save("BATTERY_OPTIMIZATION", smartSaving);
        StartApplication.getSettings().setAutomacticReconnect(automaticReconnect);
        StartApplication.getSettings().setBatteryOptimizing(smartSaving);
        // Drops the services started during set-up, so started and deliver only see what the
        // test's steps cause.
        shadowOf(app).clearStartedServices();
    }

    /** Smart saving: the app goes to the background with the lock away, the service starts its scan. */
    private ServiceController<LEService> scanInTheBackground() throws Exception {
        setUp(false, true);
        // The service exists before the disconnect and the move to the background, so the command
        // these send can be delivered to it.
        ServiceController<LEService> service = Robolectric.buildService(LEService.class).create();
        disconnect();
        ((StartApplication) app).onAppBackgrounded();
        deliver(service);
        return service;
    }

    private void disconnect() {
        // Forgets old statuses and removes the top connect listener before the disconnect, so the
        // lock is not taken for connected again.
        driver.statuses.clear();
        StartApplication.getDevice().popListener_Connect();
        StartApplication.getDevice().disconnect();
    }

    private ShadowBluetoothLeScanner scanner() {
        return shadowOf(LEManagerImpl.getInstance().getLeScanner());
    }

    private void sendScanResults() throws Exception {
        // Answers the first active scan through its own pending intent and filters, as the
        // platform would.
        ShadowBluetoothLeScanner.ScanParams scan = scanner().getActiveScans().get(0);
        StandInLocks.sendPlatformScanResults(app, scan.pendingIntent(), scan.scanFilters());
        // Lets the scan receiver's work on the main looper run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the commands the app sent to the LE service on to it, as the system does. */
    private void deliver(ServiceController<LEService> service) {
        Intent intent;
        // Drains every queued start intent, one startCommand each with a new start id.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    private Intent started(Class<?> service) throws InterruptedException {
        Intent[] intent = new Intent[1];
        // Takes started services off the queue in order and drops any of another class, until one
        // of the wanted class comes.
        waitFor(() -> (intent[0] = shadowOf(app).getNextStartedService()) != null
                && intent[0].getComponent().getClassName().equals(service.getName()));
        return intent[0];
    }

    private Notification notification(int id) throws InterruptedException {
        waitFor(() -> shadowOf(notifications).getNotification(id) != null);
        return shadowOf(notifications).getNotification(id);
    }

    private List<Lock.Lockstate> lockstates() {
        return db(() -> LockDatabase.getInstance(app).lockstateDao().getLockstatesById(StartApplication.getLock().getId()));
    }

    /** Robolectric keeps static fields between tests: WorkManager starts afresh. */
    private static void resetWorkManager() throws Exception {
        // Both static instances are cleared by reflection, so the next getInstance builds a new
        // WorkManager.
        for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * Each callback overwrites answer, so await returns whichever answer came last.
     */
    public void onError(VolleyError error, int errorTries) { answer[0] = error; }
    public void onPositionsFetched(JSONArray array) { answer[0] = array; }
    public void onPositionUploaded() { }

    private Object await() throws InterruptedException {
        return LockSetUpDriver.await(answer);
    }
}
