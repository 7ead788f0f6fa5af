/*
 * Drives the app's lock set-up from a test. start resets the app's singletons, grants the
 * Bluetooth permissions, enables the adapter, puts the given peripherals in range and registers
 * one driver as listener on LEManagerImpl, LEDeviceImpl and NoBondManagerImpl. setUp then scans
 * and connects, and it pumps the main looper until the colour code write is reported. In between,
 * onConnectSuccess writes the fixed CODE: a no-bond lock gets it as a response command, after
 * which onNotifyStatus starts device init, while a bonded lock gets a direct characteristic write
 * followed by bonding. Static helpers poll conditions, sign in and link the lock on a backend,
 * read the stored locks and run database queries on one background thread.
 */
package de.talrolor.haveltec.ilockit.bluetooth;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import com.android.volley.VolleyError;
import com.cyritro.sweetblue.BondListener;
import com.cyritro.sweetblue.ReadWriteListener;

import de.talrolor.haveltec.ilockit.bluetooth.device.LEDevice;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDeviceImpl;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDeviceState;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManagerImpl;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.Commands;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondCommandNumbers;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManager;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManagerImpl;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondStatus;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.constants.Constants;
import de.talrolor.haveltec.ilockit.helper.Utils;
import de.talrolor.haveltec.ilockit.network.UseCaseAccount;
import de.talrolor.haveltec.ilockit.network.UseCaseDevices;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.common.model.User;
import de.talrolor.haveltec.ilockit.screens.setup.SetUpErrorCallback;
import de.talrolor.haveltec.ilockit.screens.setup.colorcode.SetUpCreateColorCodeListener;
import de.talrolor.haveltec.ilockit.screens.setup.connect.SetUpConnectListener;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbGetAllLocks;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import standin.backend.BackendServer;
import standin.lock.StandInLocks;

/**
 * Plays the set-up screens' part (pick the colour code, wait for the stored lock) around the
 * app's LEManagerImpl, LEDeviceImpl and NoBondManagerImpl, and drives the main looper.
 */
public class LockSetUpDriver implements SetUpConnectListener, SetUpCreateColorCodeListener, SetUpErrorCallback,
        NoBondManager.Listener {
    /**
     * A single daemon thread, so queries run one after another and the thread does not keep the
     * JVM alive.
     */
    private static final ExecutorService DATABASE = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "test-database");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * The personal code written to every lock; it is stored through Utils.formatByteCode, and the
     * tests read it back as "032110".
     */
    static final byte[] CODE = {3, 21, 10};

    /**
     * Every no-bond status reported, in order; tests clear it before an action and then wait for a
     * WRITE_SUCCESS.
     */
    public final List<NoBondStatus> statuses = new ArrayList<>();
    public final List<String> errors = new ArrayList<>();
    /**
     * Set once the colour code write succeeds, and setUp waits on it.
     */
    boolean stored;
    /**
     * Set when a colour code is selected, which makes onConnectSuccess write no code.
     */
    private boolean codeFromLock;
    /**
     * Makes sure the code is written at most once, even if connect success is reported again.
     */
    private boolean codeSent;
    /**
     * True between sending the no-bond code response and its WRITE_SUCCESS, so only that first
     * success triggers device init.
     */
    private boolean awaitingCodeAck;

    /** Fresh singletons, Bluetooth on and permitted, only the given locks in range. */
    public static LockSetUpDriver start(standin.lock.Peripheral... locks) throws Exception {
        // reset must run first; otherwise the getInstance calls below would return singletons left
        // over from an earlier test.
        reset();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        SharedPreferencesManager.initializeInstance(app);
        StandInLocks.clear();
        for (standin.lock.Peripheral lock : locks) {
            StandInLocks.putInRange(lock);
        }
        LockSetUpDriver driver = new LockSetUpDriver();
        // The listeners are registered on the fresh singletons only after init, so callers should
        // use setUp or the lock only once start has returned.
        LEManagerImpl.getInstance().init(app);
        LEDeviceImpl leDevice = LEDeviceImpl.getInstance();
        leDevice.registerSetUpConnectListener(driver);
        leDevice.registerSetUpCreateColorCodeListener(driver);
        leDevice.registerSetUpErrorCallback(driver);
        LEManagerImpl.getInstance().registerSetUpErrorCallback(driver);
        NoBondManagerImpl.getInstance().registerListener(driver);
        return driver;
    }

    /** Searches, connects and sets up the lock as the set-up screens do. */
    public LockSetUpDriver setUp() throws Exception {
        // Returns only after onColorCodeWriteSuccess has been called; otherwise waitFor fails the
        // test after 30 seconds.
        LEManagerImpl.getInstance().scanAndConnect();
        waitFor(() -> stored);
        return this;
    }

    /** After sign-in the set-up lock is linked on the backend and marked as a GPS lock. */
    public static void signInAndLinkAsGpsLock(BackendServer server) throws Exception {
        Object[] answer = new Object[1];
        // The user must exist on the backend before sign-in. Each request's answer, success or
        // error, lands in answer[0], and await takes it and clears the slot before the next
        // request.
        server.addUser("rider@example.org", "secret");
        UseCaseAccount account = new UseCaseAccount();
        account.registerListener(new UseCaseAccount.Listener() {
            public void onSignIn(String response) { answer[0] = response; }
            public void onSignOut(String response) { }
            public void onError(VolleyError error, UseCaseAccount.RequestCase requestCase, int tries) { answer[0] = error; }
        });
        account.signIn(new User("rider", "rider@example.org", "secret", "Europe/Berlin", "EN"), "fcm-token");
        await(answer);
        UseCaseDevices devices = new UseCaseDevices();
        devices.registerListener(new UseCaseDevices.Listener() {
            public void onDevicesFetched(JSONArray list) { }
            public void onDeviceFetched(JSONArray list) { }
            public void onDeviceLinked(JSONObject object) { answer[0] = object; }
            public void onKeySync() { }
            public void onError(VolleyError error, int errorTries) { answer[0] = error; }
        });
        // Links the lock under its app name with the no-bond MAC and code 032110; the id in the
        // backend's reply becomes the lock id.
        devices.setDevice(StartApplication.getLock().getName(), "A1B2C3", "01", StandInLocks.NO_BOND_MAC, "bHRr", "032110");
        StartApplication.getLock().setLockId(((JSONObject) await(answer)).getString("id"));
        StartApplication.getLock().setGPS(true);
    }

    /** Waits for the listener's answer in answer[0], takes it and clears the slot. */
    public static Object await(Object[] answer) throws InterruptedException {
        waitFor(() -> answer[0] != null);
        Object result = answer[0];
        answer[0] = null;
        return result;
    }

    /** Runs a database query off the main thread, as Room requires, and returns its result. */
    public static <T> T db(Callable<T> query) {
        try {
            // Waits at most 5 seconds; a timeout or an exception from the query is rethrown as
            // IllegalStateException carrying the cause.
            return DATABASE.submit(query).get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The 30-second deadline uses wall-clock time. Each round moves the main looper's clock on
        // by 100 ms and runs the tasks that are due, then sleeps 2 ms so that other threads can
        // make progress.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(2);
        }
    }

    public static List<Lock> storedLocks() throws InterruptedException {
        List<List<Lock>> result = new ArrayList<>();
        // DbGetAllLocks answers through its listener, so the list goes into a holder that waitFor
        // polls until it is filled.
        new DbGetAllLocks(new DbGetAllLocks.DatabaseListener() {
            @Override
            public void onGetLockList(List<Lock> lockList) {
                result.add(lockList);
            }

            @Override
            public void onStart() {
            }
        }).execute();
        waitFor(() -> !result.isEmpty());
        return result.get(0);
    }

    public static int authId() {
        // The first byte of the Base64-decoded auth id, read as unsigned (0 to 255); for example,
        // a byte of -1 gives 255.
        return Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT)[0] & 0xFF;
    }

    //--- the colour code screen

    @Override
    public void onColorCodeSelected(String code) {
        codeFromLock = true;
    }

    @Override
    public void onConnectSuccess(boolean hw2) {
        if (codeFromLock || codeSent) {
            return;
        }
        codeSent = true;
        LEDeviceImpl leDevice = LEDeviceImpl.getInstance();
        if (StartApplication.getLock().isNoBond()) {
            // The header is the decoded auth id bytes followed by the byte 18.
            byte[] hdr = Utils.concat(Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT), new byte[]{18});
            awaitingCodeAck = true;
            // The code goes out as a personal-code response on the user input/output
            // characteristic, and its completion arrives as WRITE_SUCCESS in onNotifyStatus.
            leDevice.write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT,
                    NoBondManagerImpl.getInstance().response(hdr, Commands.RESPONSE_PERSONAL_CODE, CODE));
        } else {
            // On a bonded lock the code is written straight to the personal code characteristic;
            // after a successful write the device bonds, and init runs when bonding succeeds or is
            // already under way or done.
            leDevice.write(Constants.SERVICE, Constants.PERSONAL_CODE, CODE, new LEDevice.Listener() {
                @Override
                public void onSuccess(ReadWriteListener.ReadWriteEvent e) {
                    StartApplication.getLock().setPersCode(Utils.formatByteCode(CODE));
                    e.device().bond(b -> {
                        if (b.status() == BondListener.Status.SUCCESS || b.status() == BondListener.Status.ALREADY_BONDING_OR_BONDED) {
                            leDevice.initDevice(b.device());
                        }
                    });
                }

                @Override
                public void onFailed(ReadWriteListener.Status status) {
                    errors.add("code " + status);
                }
            });
        }
    }

    @Override
    public void onNotifyStatus(NoBondStatus status) {
        statuses.add(status);
        // Only the first WRITE_SUCCESS after the code response counts; clearing the flag stops
        // later writes, such as alarm or sound, from starting init again.
        if (status == NoBondStatus.WRITE_SUCCESS && awaitingCodeAck) {
            awaitingCodeAck = false;
            StartApplication.getLock().setPersCode(Utils.formatByteCode(CODE));
            LEDeviceImpl.getInstance().initDevice(StartApplication.getDevice());
        }
    }

    @Override
    public void onColorCodeWriteSuccess() {
        stored = true;
    }

    @Override
    public void onStateUpdateReceived(String stateText) {
    }

    @Override
    public void onNotifyGeneralInputOutput(NoBondCommandNumbers commandNumber, byte[] value) {
    }

    @Override
    public void onNotifyUserInputOutput(NoBondCommandNumbers commandNumber, byte[] value) {
    }

    //--- set-up errors

    @Override
    public void searchError() {
        // Each set-up error is only recorded as a short tag in errors; setUp keeps waiting, so a
        // failed set-up ends in the waitFor timeout.
        errors.add("search");
    }

    @Override
    public void bondingError() {
        errors.add("bonding");
    }

    @Override
    public void sqlAddError() {
        errors.add("sql");
    }

    @Override
    public void oldAppVersion() {
        errors.add("oldAppVersion");
    }

    @Override
    public void notSignInOrNoInternetConnection() {
        errors.add("notSignIn");
    }

    @Override
    public void generalError() {
        errors.add("general");
    }

    /**
     * Robolectric keeps static fields between tests; the app's singletons start fresh. (The
     * SweetBlue stand-in starts afresh by itself for each new Application.)
     */
    private static void reset() throws Exception {
        // Sets each singleton's static field to null by reflection; LockDatabase keeps its
        // instance in sInstance and the others keep theirs in instance.
        for (Class<?> type : new Class<?>[]{LEManagerImpl.class, LEDeviceImpl.class, NoBondManagerImpl.class,
                LEDeviceState.class, SharedPreferencesManager.class, LockDatabase.class}) {
            Field field = type.getDeclaredField(type == LockDatabase.class ? "sInstance" : "instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // The device held by StartApplication is cleared as well, so no device from an earlier
        // test remains there.
        StartApplication.setDevice(null);
    }
}
