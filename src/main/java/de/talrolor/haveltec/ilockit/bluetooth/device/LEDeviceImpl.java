/*
 * Drives one Bluetooth LE lock through a single shared instance: it connects to the lock during
 * setup, reconnects it later, reads and writes its GATT characteristics and reacts to its
 * notifications. Setup walks the candidate list given to init(List) through setUpConnect. It
 * classifies each connected device by the services and characteristics it exposes, then bonds it,
 * reads its personal code or hands it to the no-bond manager, and initDevice ends by reading every
 * setting and storing a new Lock. The reconnect paths share the current device held by
 * StartApplication and coordinate through shared-preference flags for a running background scan or
 * connect. Read results are parsed into the shared lock, settings and key fob objects, and
 * lock-state notifications fan out to subscribers, the database and system notifications.
 */
package de.talrolor.haveltec.ilockit.bluetooth.device;

import android.Manifest;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.cyritro.sweetblue.BleCharacteristic;
import com.cyritro.sweetblue.BleDevice;
import com.cyritro.sweetblue.BleDeviceState;
import com.cyritro.sweetblue.BleManagerState;
import com.cyritro.sweetblue.BleService;
import com.cyritro.sweetblue.BondListener;
import com.cyritro.sweetblue.DeviceConnectListener;
import com.cyritro.sweetblue.DiscoveryListener;
import com.cyritro.sweetblue.ManagerStateListener;
import com.cyritro.sweetblue.NotificationListener;
import com.cyritro.sweetblue.ReadWriteListener;
import com.cyritro.sweetblue.ScanFilter;
import com.cyritro.sweetblue.ScanOptions;
import com.cyritro.sweetblue.utils.Interval;
import com.cyritro.sweetblue.utils.Uuids;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.bluetooth.LEBond;
import de.talrolor.haveltec.ilockit.bluetooth.LEReader;
import de.talrolor.haveltec.ilockit.bluetooth.LEWriter;
import de.talrolor.haveltec.ilockit.bluetooth.LeNotify;
import de.talrolor.haveltec.ilockit.bluetooth.ReconnectFilter;
import de.talrolor.haveltec.ilockit.bluetooth.UtilsLE;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManager;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManagerImpl;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.Commands;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManager;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManagerImpl;
import de.talrolor.haveltec.ilockit.bluetooth.receiver.ScanReceiver;
import de.talrolor.haveltec.ilockit.bluetooth.services.LEService;
import de.talrolor.haveltec.ilockit.common.BaseObservable;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.constants.Constants;
import de.talrolor.haveltec.ilockit.helper.Converters;
import de.talrolor.haveltec.ilockit.helper.LockUtil;
import de.talrolor.haveltec.ilockit.helper.Notifications;
import de.talrolor.haveltec.ilockit.helper.Utils;
import de.talrolor.haveltec.ilockit.helper.movement.MovementCheckService;
import de.talrolor.haveltec.ilockit.location.LocationService;
import de.talrolor.haveltec.ilockit.screens.alarm.AlarmActivity;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.settings.AlarmSettings;
import de.talrolor.haveltec.ilockit.screens.settings.AutomaticSettings;
import de.talrolor.haveltec.ilockit.screens.setup.SetUpErrorCallback;
import de.talrolor.haveltec.ilockit.screens.setup.colorcode.SetUpCreateColorCodeListener;
import de.talrolor.haveltec.ilockit.screens.setup.connect.SetUpConnectListener;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbAddAlarm;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbAddLock;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbAddLockstate;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbAddOrUpdateKeyFob;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbAddOrUpdateSettings;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbUpdateAll;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbUpdateLock;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.threeten.bp.ZoneOffset;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;

public class LEDeviceImpl extends BaseObservable<LEDevice.Listener> implements LEDevice, LEManager.Listener {

    private final static String LOG_TAG = LEDeviceImpl.class.getName();

    /**
     * Candidate devices supplied by init(List) for setup; setUpConnect tries them in order using
     * nextDevice as the index, and because the list starts empty an early setUpConnect goes
     * straight to the out-of-range branch.
     */
    private List<BleDevice> devices = new ArrayList<>();
    private LEBond leBond;
    private LEManager leManager;
    private SharedPreferencesManager sharedPreferencesManager;
    private LEWriter leWriter;
    private LEReader leReader;
    private LeNotify leNotify;
    private NoBondManager noBondManager;
    private SetUpConnectListener setUpConnectListener;
    private SetUpCreateColorCodeListener setUpCreateColorCodeListener;
    /**
     * Lock built by initDeviceBond during setup; it stays null until then, and the long-term key
     * getter and setter fall back to or mirror the application's current lock while it is null.
     */
    private Lock lock;

    /**
     * Index into devices of the candidate being tried; it advances when a connect fails for good
     * or the no-bond retry limit is hit, and returns to 0 when the list is exhausted or initDevice
     * runs.
     */
    private int nextDevice;
    /**
     * Result of the last classification in getDeviceTypeFromConnect, kept as a field because
     * initDeviceBond later switches on it to choose the Lock constructor arguments, so
     * classification has to happen before initDevice.
     */
    private DeviceTypes deviceTypes;
    private DbAddLock dbAddLock;
    /**
     * Shared instance, created on the first getInstance call and reused after that.
     */
    private static LEDeviceImpl instance;
    private LEDeviceState leDeviceState;
    /**
     * listener for listening for gatt notifies (e. g. "is unlocked", "is locked" or "try to open/close the lock"
     */
    private Set<LESubscribeListener> leSubscribeListeners;

    /**
     * Listeners told when a connect or scan attempt starts and stops; the boolean passed on stop
     * is true when the lock counts as found and false when a scan ended without it.
     */
    private Set<ProgressListener> progressListeners;


    /**
     * Single-slot callback for setup failures; each use checks it for null, so setup can run
     * without one.
     */
    private SetUpErrorCallback setUpErrorCallback;


    /**
     * Counts disconnected or short-term reconnecting states seen for a no-bond lock during setup;
     * at 3 the attempt is abandoned and the counter resets.
     */
    private int nobondConnectTries;
    /**
     * Set when a scanReconnect discovery matches the lock; onManagerStateChanged reads it when
     * scanning stops to decide whether to report the lock as not found.
     */
    private boolean isILIFound;

    //region CONSTRUCTOR
    private LEDeviceImpl() {
        // Starts at NULL, so a device with no native characteristics and no auth service keeps
        // NULL after its first classification.
        this.deviceTypes = DeviceTypes.NULL;
        this.nextDevice = 0;
        leSubscribeListeners = new HashSet<>();
        progressListeners = new HashSet<>();

        this.nobondConnectTries = 0;
        this.isILIFound = false;
    }

    /**
     * Lazily creates the shared instance; the anonymous callbacks below reach it either through
     * this method or through the enclosing instance.
     */
    public static LEDeviceImpl getInstance() {
        if (instance == null) {
            instance = new LEDeviceImpl();
        }
        return instance;
    }
    //endregion

    //region PUBLIC METHODS
    @Override
    public void init() {
        // Builds the reader, writer, notifier and bond helpers and picks up the shared managers;
        // most of the class dereferences these fields without null checks, so one of the init
        // overloads has to run first.
        leWriter = new LEWriter();
        leReader = new LEReader();
        sharedPreferencesManager = SharedPreferencesManager.getInstance();
        leManager = LEManagerImpl.getInstance();
        leBond = new LEBond(this);
        leNotify = new LeNotify();
        leDeviceState = LEDeviceState.getInstance();
        noBondManager = NoBondManagerImpl.getInstance();

        // When a device from an earlier session is already held, its state changes are routed to
        // the device-state listener right away, which the list overload below does not do.
        if (StartApplication.getDevice() != null) {
            StartApplication.getDevice().setListener_State(leDeviceState.deviceStateListener);
        }
    }

    @Override
    public void init(List<BleDevice> devices) {
        // Stores the setup candidates as given, then creates the same helpers as init().
        this.devices = devices;

        leWriter = new LEWriter();
        leReader = new LEReader();
        sharedPreferencesManager = SharedPreferencesManager.getInstance();
        leManager = LEManagerImpl.getInstance();
        leBond = new LEBond(this);
        leNotify = new LeNotify();
        leDeviceState = LEDeviceState.getInstance();
        noBondManager = NoBondManagerImpl.getInstance();
    }

    /**
     * Tries to connect to the candidate at nextDevice; each final failure moves on by recursion.
     * With two candidates that both fail, the indexes tried are 0, 1 and then 2, where get throws
     * and the catch resets the index and reports a search error. A successful connect stores the
     * device globally, turns on automatic reconnect and branches on the classified device type.
     */
    @Override
    public void setUpConnect() {

        try {
            devices.get(nextDevice).connect(new DeviceConnectListener() {
                @Override
                public void onEvent(ConnectEvent connectEvent) {
                    if (connectEvent.wasSuccess()) {
                        StartApplication.setDevice(connectEvent.device());
                        // Battery optimizing is switched on only on Oreo and above; automatic
                        // reconnect is switched on in both branches.
                        if (Utils.isOreoOrHigher()) {
                            StartApplication.getSettings().setAutomacticReconnect(true);
                            StartApplication.getSettings().setBatteryOptimizing(true);
                        } else {
                            StartApplication.getSettings().setAutomacticReconnect(true);
                            StartApplication.getSettings().setBatteryOptimizing(false);
                        }
                        // getDeviceTypeFromConnect also clears the lock's no-bond and GPS flags
                        // for the three bonded types, so those side effects are in place before
                        // any branch below runs.
                        switch (getDeviceTypeFromConnect(connectEvent)) {
                            case CLASSIC:
                                // Classic locks are bonded first; initDevice runs on a fresh bond
                                // or when bonding is already under way or done, and any other bond
                                // status is ignored with no callback.
                                connectEvent.device().bond(new BondListener() {
                                    @Override
                                    public void onEvent(BondEvent bondEvent) {
                                        switch (bondEvent.status()) {
                                            case ALREADY_BONDING_OR_BONDED:
                                            case SUCCESS:
                                                initDevice(bondEvent.device());
                                                break;
                                        }
                                    }
                                });
                                break;

                            // These locks are not bonded here; the personal code is read first. A
                            // first byte other than 99 is taken as an existing code, as the log
                            // says: it is stored, passed to the setup listener and the lock is
                            // initialised at once. With 99 nothing is initialised here and only
                            // the connect success is reported.
                            case CLASSIC_V2:
                            case PLUS:
                                //Read personal code
                                read(Constants.SERVICE, Constants.PERSONAL_CODE, new Listener() {
                                    @Override
                                    public void onSuccess(ReadWriteListener.ReadWriteEvent result) {
                                        byte[] value = result.data();
                                        // Only the first byte decides; the whole array is
                                        // formatted for storage and display.
                                        if (value[0] != 99) {
                                            Log.d(LOG_TAG, "onEvent: PERSONAL CODE ALREADY SET");
                                            Log.d(LOG_TAG, "onEvent: " + Utils.formatByteCode(value));
                                            StartApplication.getLock().setPersCode(Utils.formatByteCode(value));
                                            if (setUpConnectListener != null)
                                                setUpConnectListener.onColorCodeSelected(Utils.formatByteCode(value));
                                            //init old lock
                                            initDevice(result.device());
                                        }

                                        //Let the set up know the connect was successful
                                        if (setUpConnectListener != null)
                                            setUpConnectListener.onConnectSuccess(true);
                                    }

                                    @Override
                                    public void onFailed(ReadWriteListener.Status failure) {
                                        Log.e(LOG_TAG, "onFailed: personal code set up " + failure);
                                    }
                                });
                                break;

                            // GPS and no-bond locks go to the no-bond manager, which receives this
                            // instance, the MAC address and the native name before its service
                            // channels are subscribed.
                            case GPS:
                            case NON_BOND:
                                char firstChar = StartApplication.getAppVersion().charAt(0);
                                // Only the first character of the app version is checked, so "2.9"
                                // gives 2 and triggers the old-version callback; a character with
                                // no numeric value gives -1 and triggers it as well. The no-bond
                                // setup continues in both cases.
                                if (Character.getNumericValue(firstChar) < 3) {
                                    Log.d(LOG_TAG, "old app version");
                                    if (setUpErrorCallback != null) {
                                        setUpErrorCallback.oldAppVersion();
                                    }
                                }

                                noBondManager.init(LEDeviceImpl.getInstance(), connectEvent.device().getMacAddress(), connectEvent.device().getName_native());
                                noBondManager.subscribeServiceChannels();
                                break;
                        }

                    } else if (connectEvent.isRetrying()) {
                        // While the connect is still retrying nothing moves on; only the final
                        // failure in the else branch advances to the next candidate.
                        Log.d(LOG_TAG, "set up connect is retrying " + connectEvent.failEvent().failureCountSoFar());
                    } else {
                        Log.d(LOG_TAG, "set up connect failed");
                        //SUCHE NÄCHSTES GERÄT
                        nextDevice++;
                        setUpConnect();
                    }
                }
            });

            // This state listener runs beside the connect listener on the same candidate; it acts
            // only for locks flagged as no-bond, counting their drops in the shared
            // nobondConnectTries field.
            devices.get(nextDevice).setListener_State(e ->{
                if(e.didEnter(BleDeviceState.DISCONNECTED) || e.didEnter(BleDeviceState.RECONNECTING_SHORT_TERM)){
                    Log.d(LOG_TAG, "setUpConnect: entering disconnected or reconnect short term");
                    /* A no bond lock which is not paired would try to reconnect without limit. To prevent this the
                     * connect stops after three tries and continues with the next found device.
                     */
                    if(StartApplication.getLock().isNoBond()) {
                        nobondConnectTries++;
                        // Example: the third drop brings the counter to 3, so the device is
                        // disconnected, the no-bond flag is cleared, the counter is reset and
                        // setUpConnect moves to the next candidate; drops one and two only
                        // increment the counter.
                        if (nobondConnectTries == 3){
                            Log.e(LOG_TAG, "set up connect no bond connect tries limit reached");
                            e.device().disconnect();
                            // Clearing the flag means this listener stops counting for later
                            // candidates unless something sets the flag again.
                            StartApplication.getLock().setNoBond(false);
                            nobondConnectTries = 0;
                            nextDevice++;
                            setUpConnect();
                        }
                    }
                }
            });


        } catch (IndexOutOfBoundsException e) {
            // Reached when nextDevice passes the end of the list, including an empty list;
            // resetting to 0 lets a new setup start from the first candidate.
            nextDevice = 0;
            if(setUpErrorCallback != null) {
                setUpErrorCallback.searchError();
            }
        }
    }

    @Override
    public void reconnectInBackground() {

        // Without a stored device there is nothing to connect; on Oreo and above the background
        // scan is also stopped before returning.
        if (StartApplication.getDevice() == null) {
            if (Utils.isOreoOrHigher()) {
                stopInBackgroundScan();
            }
            Log.e(LOG_TAG, "reconnectInBackground: failed to start connecting, no device object found!");
            return;
        }
        // Connects the stored device from the background; each outcome clears the
        // IS_BACKGROUND_CONNECT_RUNNING flag, and LEService is then driven by action:
        // ACTION_REFRESH after success and ACTION_SCAN_FOR_DEVICE after a final failure.
        StartApplication.getDevice().connect(connectEvent -> {

            if (connectEvent.wasSuccess()) {
                SharedPreferencesManager.getInstance().save("IS_BACKGROUND_CONNECT_RUNNING", false);
                // No-bond locks skip the characteristic read and notification subscription here;
                // for other locks the read results are saved, with the settings and key fob taking
                // the lock's id first so their rows point at the same lock.
                if (!StartApplication.getLock().isNoBond()) {
                    readAllCharacteristics(new TransactionInitListener() {
                        @Override
                        public void onSuccess() {
                            new DbUpdateLock().execute(StartApplication.getLock());
                            StartApplication.getSettings().setId(StartApplication.getLock().getId());
                            StartApplication.getKeyFob().setId(StartApplication.getLock().getId());
                            new DbAddOrUpdateSettings().execute(StartApplication.getSettings());
                            if (StartApplication.getKeyFob().isKeyFobSetUp()) {
                                new DbAddOrUpdateKeyFob().execute(StartApplication.getKeyFob());
                            }
                        }

                        @Override
                        public void onFailed(ReadWriteListener.Status failure) {
                            Log.e(LOG_TAG, "reconnectInBackground->connectEvent->onFailed: reading all characteristics failed! \n" +
                                    failure);
                            SharedPreferencesManager.getInstance().save("IS_BACKGROUND_CONNECT_RUNNING", false);

                        }
                    });
                    // Subscription starts right after the read is queued rather than in its
                    // success callback, so notifications are enabled even when the read fails.
                    subscribeAllCharacteristics(true);
                }

                Log.d(LOG_TAG, "reconnectInBackground: was success!");

                Intent intent = new Intent(StartApplication.getAppContext(), LEService.class);
                intent.setAction("ACTION_REFRESH");
                StartApplication.getAppContext().startService(intent);

            } else if (connectEvent.isRetrying()) {
                Log.d(LOG_TAG, "reconnectInBackground: is still retrying count: " + connectEvent.failEvent().failureCountSoFar());
                SharedPreferencesManager.getInstance().save("IS_BACKGROUND_CONNECT_RUNNING", false);
            } else {
                Log.e(LOG_TAG, "reconnectInBackground: failed in background, restart scan process");
                Intent intent = new Intent(StartApplication.getAppContext(), LEService.class);
                SharedPreferencesManager.getInstance().save("IS_BACKGROUND_CONNECT_RUNNING", false);
                intent.setAction("ACTION_SCAN_FOR_DEVICE");

                StartApplication.getAppContext().startService(intent);
            }
        });
    }

    @Override
    public void reconnect() {
        if (StartApplication.getDevice() == null) {
            Log.e(LOG_TAG, "reconnect: no device object!");
            return;
        }

        // A device in any connecting state or in INITIALIZED is not connected again; the inner
        // test separates INITIALIZED, where progress stops as found, from an ongoing connect,
        // where progress is shown as started.
        if (StartApplication.getDevice().is(BleDeviceState.CONNECTING) ||
                StartApplication.getDevice().is(BleDeviceState.BLE_CONNECTING) ||
                StartApplication.getDevice().is(BleDeviceState.CONNECTING_OVERALL) ||
                StartApplication.getDevice().is(BleDeviceState.INITIALIZED)) {
            Log.w(LOG_TAG, "reconnect: device is not connectable because: ");
            if (!StartApplication.getDevice().is(BleDeviceState.CONNECTING) &&
                    !StartApplication.getDevice().is(BleDeviceState.BLE_CONNECTING) &&
                    !StartApplication.getDevice().is(BleDeviceState.CONNECTING_OVERALL)) {
                Log.w(LOG_TAG, "reconnect: I don't know");
                for (ProgressListener l : progressListeners) {
                    l.onProgressStop(true);
                }
            } else {
                Log.w(LOG_TAG, "reconnect: is try to reconnect");
                for (ProgressListener l : progressListeners) {
                    l.onProgressStart();
                }
            }
        } else {
            Log.d(LOG_TAG, "reconnect: device=" + StartApplication.getDevice() + " MAC=" + StartApplication.getDevice().getMacAddress());

            for (ProgressListener l : progressListeners) {
                l.onProgressStart();
            }

            // Progress listeners are told first, then the connect runs with
            // ReconnectDeviceConnectListener, which handles success, retrying and final failure.
            StartApplication.getDevice().connect(new ReconnectDeviceConnectListener());
        }
    }

    /**
     * Connect callback for reconnect: success reads the lock's settings back, retries are only
     * logged, and a final failure either ends the progress or falls back to a scan-based reconnect
     * depending on the failure status.
     */
    private class ReconnectDeviceConnectListener implements DeviceConnectListener {

        @Override
        public void onEvent(ConnectEvent connectEvent) {
            if (connectEvent.wasSuccess()) {
                handleSuccessEvent(connectEvent);

            } else if (connectEvent.isRetrying()) {
                Log.w(LOG_TAG, "ReconnectDeviceConnectListener.onEvent: is still retrying count: " + connectEvent.failEvent().failureCountSoFar() + "\n" + connectEvent.failEvent());
            } else {
                Log.e(LOG_TAG, "ReconnectDeviceConnectListener.onEvent: failed because " + connectEvent.failEvent().status() + ", should be reported to the user=" + connectEvent.failEvent().shouldBeReportedToUser() + "\n" + connectEvent.failEvent());
                handleFailEvent(connectEvent);
            }
        }

        /**
         * @param connectEvent the fail event
         */
        private void handleFailEvent(ConnectEvent connectEvent) {
            // The background-connect flag is cleared for every final failure, before the status
            // decides what happens next.
            Log.w(LOG_TAG, "handleNativeConnectionFailed: fail limit reached! \n" + connectEvent);
            //reset background connect flag
            sharedPreferencesManager.save("IS_BACKGROUND_CONNECT_RUNNING", false);

            // These statuses stop the progress listeners. Any other final failure is handled by
            // the scan-reconnect fallback.
            switch (connectEvent.failEvent().status()){
                // These five statuses end the attempt with progress stopped and isLockFound true;
                // no scan fallback starts for them.
                case DISCOVERING_SERVICES_FAILED:
                case BONDING_FAILED:
                case AUTHENTICATION_FAILED:
                case INITIALIZATION_FAILED:
                case ROGUE_DISCONNECT:
                    cancelProgressListeners(true);
                   break;
                default:
                    // Every other final status goes to the scan fallback.
                    handleNativeConnectionFailed();
                    break;
            }
        }

        /**
         * Tells every progress listener to stop, passing whether the lock counts as found.
         */
        private void cancelProgressListeners(boolean isLockFound) {
            if (progressListeners != null) {
                for (ProgressListener l : progressListeners) {
                    l.onProgressStop(isLockFound);
                }
            }
        }


        /**
         * method to handle any normal connection and gatt errors which could happen during the e. g. reconnect process.
         */
        private void handleNativeConnectionFailed() {
            // Fallback after a final connect failure: on Oreo and above with the
            // IS_BACKGROUND_SCAN_RUNNING flag set, progress is stopped and scanInBackground is
            // called; in the other cases scanReconnect runs a foreground scan for the lock.
            Log.d(LOG_TAG, "handleNativeConnectionFailed: trying once with scan and reconnect.");

            //the device type is only readable with BLUETOOTH_CONNECT on Android 12 and higher
            if (StartApplication.getDevice() != null && (!Utils.isAndroidSOrHigher() ||
                    ActivityCompat.checkSelfPermission(StartApplication.getAppContext(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)) {
                // getNative().getType() needs BLUETOOTH_CONNECT on Android 12 and later, so this
                // diagnostic log is written only when the permission is held or the version is
                // older.
                Log.d(LOG_TAG, "handleNativeConnectionFailed: device type " +
                        "unknown=" + (StartApplication.getDevice().getNative().getType() == BluetoothDevice.DEVICE_TYPE_UNKNOWN));
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //for API ver. >= 26
                if (sharedPreferencesManager.load("IS_BACKGROUND_SCAN_RUNNING", false)) {
                    cancelProgressListeners(true);
                    Log.d(LOG_TAG, "handleNativeConnectionFailed: scanInBackground.");
                    scanInBackground();
                } else {
                    Log.d(LOG_TAG, "handleNativeConnectionFailed: scanReconnect.");
                    scanReconnect();
                }
            } else { //API ver. <= 25
                Log.d(LOG_TAG, "handleNativeConnectionFailed: scanReconnect.");
                scanReconnect();
            }
        }

        /**
         * Clears the background-connect flag, starts the no-bond manager for a bonded no-bond
         * device, and for bonded-type locks reads every characteristic back into the shared lock
         * and settings and saves them. The type check resets the no-bond flag for the bonded
         * types, and the isNoBond test below sees that change.
         */
        private void handleSuccessEvent(ConnectEvent connectEvent) {
            SharedPreferencesManager.getInstance().save("IS_BACKGROUND_CONNECT_RUNNING", false);

            DeviceTypes deviceType = getDeviceTypeFromConnect(connectEvent);
            // A no-bond lock is initialised only when its bond state is BONDED; an unbonded one is
            // logged and left without the manager.
            if (DeviceTypes.NON_BOND == deviceType) {
                if (connectEvent.device().is(BleDeviceState.BONDED)) {
                    // Unlike setup, which passes the native device name, this passes the stored
                    // lock name.
                    noBondManager.init(LEDeviceImpl.getInstance(), connectEvent.device().getMacAddress(), StartApplication.getLock().getName());
                    noBondManager.subscribeServiceChannels();
                } else {
                    Log.e(LOG_TAG, "reconnect->connect: device is NON_BOND, but it is not BONDED!");
                }
            }
            //if lock is not a nobond lock
            if (!StartApplication.getLock().isNoBond()) {
                // The database updates happen only after the last characteristic of the batch
                // reports success; a failed read stops the progress as found instead.
                readAllCharacteristics(new TransactionInitListener() {
                    @Override
                    public void onSuccess() {
                        new DbUpdateLock().execute(StartApplication.getLock());
                        StartApplication.getSettings().setId(StartApplication.getLock().getId());
                        StartApplication.getKeyFob().setId(StartApplication.getLock().getId());
                        new DbAddOrUpdateSettings().execute(StartApplication.getSettings());
                        if (StartApplication.getKeyFob().isKeyFobSetUp()) {
                            new DbAddOrUpdateKeyFob().execute(StartApplication.getKeyFob());
                        }
                    }

                    @Override
                    public void onFailed(ReadWriteListener.Status failure) {
                        Log.e(LOG_TAG, "reconnect->connect->onFailed: failed on reading all characteristics \n" +
                                failure);
                        cancelProgressListeners(true);
                    }
                });
            } else {
                Log.d(LOG_TAG, "reconnect: IS NO BOND");
            }
        }
    }

    @Override
    public void scanReconnect() {
        Log.i(LOG_TAG, "scanReconnect: ");
        // Reset so onManagerStateChanged reports not found unless a discovery in this scan matches
        // the lock.
        isILIFound = false;

        // The background scan is stopped and the current device disconnected before the foreground
        // scan starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //for API ver. >= 26
            stopInBackgroundScan();
        }
        if (StartApplication.getDevice() != null) {
            StartApplication.getDevice().disconnect();
        }

        for (ProgressListener l : progressListeners) {
            l.onProgressStart();
        }

        // Registering before scanning lets the manager-state change at the end of the scan reach
        // onManagerStateChanged, which unregisters again.
        leManager.registerListener(this);
        leManager.scan(createScanReconnectScanOption());
    }

    /**
     * iLockIT sweetBlue {@link ScanOptions} for the scan reconnect.
     *
     * @return the scan options
     */
    private ScanOptions createScanReconnectScanOption() {
        // Five-second scan whose filter accepts a device with the stored MAC address or the stored
        // lock name, and whose discovery listener either reconnects the stored device or moves the
        // lock to a new MAC address.
        return new ScanOptions()
                .scanFor(Interval.FIVE_SECS)
                .withScanFilter(scanEvent -> {
                    // On Android 12 and later reading the native name needs BLUETOOTH_CONNECT, so
                    // without it every result is ignored and the scan ends with nothing found.
                    if (Utils.isAndroidSOrHigher() &&
                            ActivityCompat.checkSelfPermission(StartApplication.getAppContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        Log.e(LOG_TAG, "scanReconnect->scanEvent: missing permission BLUETOOTH_CONNECT!");
                        return ScanFilter.Please.ignore();
                    }
                    // The MAC test comes first; the name test matches only devices advertising
                    // exactly the stored lock name, which lets a lock showing up under another
                    // address through to the discovery listener.
                    if (scanEvent.macAddress().equals(StartApplication.getDevice().getMacAddress())) {
                        Log.d(LOG_TAG, "scanReconnect->scanEvent: acknowledge by MAC address!");
                        return ScanFilter.Please.acknowledge();
                    } else if (StartApplication.getLock().getName().equals(scanEvent.nativeInstance().getName())) {
                        Log.d(LOG_TAG, "scanReconnect->scanEvent: acknowledge by name=" + StartApplication.getLock().getName());
                        return ScanFilter.Please.acknowledge();
                    }

                    return ScanFilter.Please.ignore();
                })
                .withDiscoveryListener(new DiscoveryListener() {

                    @Override
                    public void onEvent(DiscoveryEvent discoveryEvent) {
                        if (Utils.isAndroidSOrHigher() &&
                                ActivityCompat.checkSelfPermission(StartApplication.getAppContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            Log.e(LOG_TAG, "scanReconnect->discoveryEvent: missing permission BLUETOOTH_CONNECT!");
                            return;
                        }
                        // Matching the stored device sets isILIFound before scans are stopped, so
                        // the end-of-scan handler does not report the lock as missing; reconnect
                        // then connects the same device object.
                        if (discoveryEvent.device().equals(StartApplication.getDevice())) {
                            isILIFound = true;
                            // stop all ongoing scans
                            leManager.stopAllScanning();

                            reconnect();

                        } else if (StartApplication.getLock().getName().equals(discoveryEvent.device().getNative().getName())) {
                            // A different device with the stored lock name is treated as the same
                            // lock under a new address.
                            Log.d(LOG_TAG, "scanReconnect->discoveryEvent: migrating MAC!");
                            fixMacAddress(discoveryEvent);
                        }
                    }

                    /**
                     * Helper method to migrate the MAC address of the current lock and to restart the scan.
                     *
                     * @param discoveryEvent the event of the lock found under a new MAC address
                     */
                    private void fixMacAddress(DiscoveryEvent discoveryEvent) {

                        // Rewrites the stored MAC of the current lock, then marks it found, stops
                        // scanning, clears the background-connect flag and asks LEService to
                        // initialise BLE and restart scanning.
                        LockUtil.migrateMacAddressOfCurrentLock(discoveryEvent.macAddress(), leManager);

                        isILIFound = true;
                        // stop all ongoing scans
                        leManager.stopAllScanning();
                        SharedPreferencesManager.getInstance().save("IS_BACKGROUND_CONNECT_RUNNING", false);
                        Intent intent = new Intent(StartApplication.getAppContext(), LEService.class);
                        intent.setAction("ACTION_INIT_BLE_AND_RESTART_SCAN");
                        StartApplication.getAppContext().startService(intent);
                    }
                });
    }

    /**
     * state listener of the ble manager. Used to stop the progress when the scan finished without finding the lock.
     *
     * @param stateEvent the manager state event
     */
    @Override
    public void onManagerStateChanged(ManagerStateListener.StateEvent stateEvent) {
        // Receives manager state changes while registered by scanReconnect.
        Log.d(LOG_TAG, "onManagerStateChanged: \n" + stateEvent);
        if (stateEvent.didExit(BleManagerState.SCANNING)) {
            // Example: a five-second scan that sees only other devices leaves isILIFound false, so
            // every progress listener gets onProgressStop(false); a scan stopped after a match
            // sends nothing here, since the match already started a reconnect or a migration.
            if (!isILIFound) {
                for (ProgressListener l : progressListeners) {
                    l.onProgressStop(false);
                }
            }
            // Unregistering on the scanning exit gives each scanReconnect one end-of-scan report.
            leManager.unregisterListener(this);
        }
    }

    @Override
    public void scanInBackground() {

        // The IS_BACKGROUND_SCAN_RUNNING preference keeps a second PendingIntent scan from
        // starting; it is cleared on permission failure, on an invalid address and in
        // stopInBackgroundScan.
        if (sharedPreferencesManager.load("IS_BACKGROUND_SCAN_RUNNING", false)) {
            Log.d(LOG_TAG, "scanInBackground: background scan already running, scan will not be executed!");
            return;
        }

        // A connect already under way takes precedence over a new scan.
        if (UtilsLE.isBleConnecting(StartApplication.getDevice())) {
            Log.w(LOG_TAG, "scanInBackground: connect already running, scan will not be executed!");
            return;
        }

        // The scan needs an active BLE manager and its platform scanner; when the scanner is
        // missing but BLE is active, LEService is asked to initialise BLE and restart the scan,
        // and when BLE is off nothing is started.
        if (leManager != null && leManager.isBleActive() && leManager.getLeScanner() != null) {
            Log.d(LOG_TAG, "scanInBackground: " + sharedPreferencesManager.load("LAST_SELECTED_DEVICE", "60:35:4B:79:D8:0B"));
            try {
                // The flag is set before the filters are built, so the invalid-address and
                // missing-permission paths below both clear it again.
                sharedPreferencesManager.save("IS_BACKGROUND_SCAN_RUNNING", true);

                // The platform delivers results matching any one filter in the list, so either the
                // address filter or the name filter can find the lock.
                List<android.bluetooth.le.ScanFilter> f = new ArrayList<>();
                if (sharedPreferencesManager.load("LAST_SELECTED_DEVICE", null) != null) {
                    // The stored address is upper-cased because the platform's address check
                    // accepts only upper-case hex; a malformed value throws
                    // IllegalArgumentException, caught below.
                    f.add(new android.bluetooth.le.ScanFilter.Builder().setDeviceAddress(sharedPreferencesManager.load("LAST_SELECTED_DEVICE", "60:35:4B:79:D8:0B").toUpperCase(Locale.ROOT)).build());
                    f.add(new android.bluetooth.le.ScanFilter.Builder().setDeviceName(StartApplication.getLock().getName()).build());
                } else {
                    Log.w(LOG_TAG, "scanInBackground: no last MAC address stored!");
                    // With no stored address and no current lock, the list stays empty and the
                    // scan runs without filters.
                    if (StartApplication.getLock() != null) {
                        f.add(new android.bluetooth.le.ScanFilter.Builder().setDeviceAddress(StartApplication.getLock().getMacAddress()).build());
                        f.add(new android.bluetooth.le.ScanFilter.Builder().setDeviceName(StartApplication.getLock().getName()).build());
                    }
                }

                // On Android 12 and later startScan needs BLUETOOTH_SCAN; without it the flag is
                // cleared so a later call can try again.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ActivityCompat.checkSelfPermission(StartApplication.getAppContext(), android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                        Log.e(LOG_TAG, "scanInBackground: Missing permission BLUETOOTH_SCAN");
                        sharedPreferencesManager.save("IS_BACKGROUND_SCAN_RUNNING", false);
                        return;
                    }
                }
                Log.d(LOG_TAG, "scanInBackground: start scanning...");
                // Results go to ScanReceiver through the PendingIntent, so they arrive without
                // this object listening for them.
                leManager.getLeScanner().startScan(f, null, getScanIntent(StartApplication.getAppContext()));
            } catch (IllegalArgumentException e) {
                // An invalid address ends the attempt: the flag is cleared and LEService receives
                // ACTION_CLEAR_NOTIFICATION.
                Log.e(LOG_TAG, "scanInBackground: not valid BLE address!", e);
                sharedPreferencesManager.save("IS_BACKGROUND_SCAN_RUNNING", false);
                Intent intent = new Intent(StartApplication.getAppContext(), LEService.class);
                intent.setAction("ACTION_CLEAR_NOTIFICATION");
                StartApplication.getAppContext().startService(intent);
            }
        } else {
            if (leManager != null) {
                if (leManager.isBleActive()) {
                    Intent intent = new Intent(StartApplication.getAppContext(), LEService.class);
                    intent.setAction("ACTION_INIT_BLE_AND_RESTART_SCAN");

                    StartApplication.getAppContext().startService(intent);
                    return;
                }
            } else {
                Log.e(LOG_TAG, "scanInBackground: leManager was null!");
            }
            return;
        }
    }

    /**
     * Builds the broadcast PendingIntent to ScanReceiver used both to start and to stop the
     * background scan; both calls build it with the same action, receiver and request code, so
     * they yield equal PendingIntents. FLAG_MUTABLE lets the platform add scan results as extras,
     * and FLAG_UPDATE_CURRENT reuses an existing matching intent.
     */
    private PendingIntent getScanIntent(Context llAppContext) {
        Intent intent = new Intent(llAppContext, ScanReceiver.class).setAction("de.talrolor.haveltec.ilockit.ACTION_FOUND");

        int flags = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;

        return PendingIntent.getBroadcast(llAppContext, 42, intent, flags);
    }

    @Override
    public void stopInBackgroundScan() {
        Log.d(LOG_TAG, "stopInBackgroundScan: ");
        // With BLE inactive nothing is stopped and the flag stays as it is; otherwise a wake lock
        // is released, the flag cleared and the PendingIntent scan stopped. leManager must have
        // been set by init.
        if (leManager.isBleActive()) {
            leManager.getSweetBlueManager().popWakeLock();
            sharedPreferencesManager.save("IS_BACKGROUND_SCAN_RUNNING", false);
            leManager.getSweetBlueManager().stopScan(getScanIntent(StartApplication.getAppContext()));
        }
    }

    //region READ/WRITE METHODS
    @Override
    public void write(UUID service, UUID characteristic, byte[] b) {
        // Broadcast write: the result goes to every LEDevice.Listener registered on this
        // observable, and a missing device is reported to all of them as NULL_DEVICE without any
        // Bluetooth call.
        BleDevice device = StartApplication.getDevice();
        if (device != null) {
            device.write(leWriter.getWriter(service, characteristic, b), event -> {
                if (event.wasSuccess()) {
                    for (LEDevice.Listener listener : getListeners()) {
                        listener.onSuccess(event);
                    }
                } else {
                    for (LEDevice.Listener listener : getListeners()) {
                        listener.onFailed(event.status());
                    }
                }
            });
        } else {
            for (LEDevice.Listener listener : getListeners()) {
                listener.onFailed(ReadWriteListener.Status.NULL_DEVICE);
            }
        }
    }

    @Override
    public void write(UUID service, UUID characteristic, byte[] b, Listener l) {
        // Same write, but the outcome goes only to the given listener, which also receives
        // NULL_DEVICE when no device is set.
        BleDevice device = StartApplication.getDevice();
        if (device != null) {
            device.write(leWriter.getWriter(service, characteristic, b), event -> {
                if (event.wasSuccess()) {
                    l.onSuccess(event);
                } else {
                    l.onFailed(event.status());
                }
            });
        } else {
            l.onFailed(ReadWriteListener.Status.NULL_DEVICE);
        }
    }

    @Override
    public void read(UUID characteristic) {
        // Unlike the write methods, the read methods dereference the current device directly, so a
        // device has to be set before calling them.
        StartApplication.getDevice().read(leReader.getReader(characteristic).setReadWriteListener(
                event -> {
                    if (event.wasSuccess()) {
                        for (LEDevice.Listener listener : getListeners()) {
                            listener.onSuccess(event);
                        }
                    } else {
                        for (LEDevice.Listener listener : getListeners()) {
                            listener.onFailed(event.status());
                        }
                    }
                }));
    }

    @Override
    public void read(UUID characteristic, Listener l) {
        // Per-call variant of the characteristic-only read; the result goes to l and not to
        // registered listeners.
        StartApplication.getDevice().read(leReader.getReader(characteristic).setReadWriteListener(
                event -> {
                    if (event.wasSuccess()) {
                        l.onSuccess(event);
                    } else {
                        l.onFailed(event.status());
                    }
                }));
    }

    @Override
    public void read(UUID service, UUID characteristic) {
        // Read with an explicit service; outcomes are broadcast to all registered listeners.
        StartApplication.getDevice().read(leReader.getReader(service, characteristic).setReadWriteListener(
                event -> {
                    if (event.wasSuccess()) {
                        for (LEDevice.Listener listener : getListeners()) {
                            listener.onSuccess(event);
                        }
                    } else {
                        for (LEDevice.Listener listener : getListeners()) {
                            listener.onFailed(event.status());
                        }
                    }
                }));
    }

    @Override
    public void read(UUID service, UUID characteristic, Listener l) {
        Log.d(LOG_TAG, "read on " + characteristic);
        // Per-call read with an explicit service, logging the characteristic before the read and a
        // line on success.
        StartApplication.getDevice().read(leReader.getReader(service, characteristic).setReadWriteListener(
                event -> {
                    if (event.wasSuccess()) {
                        Log.d(LOG_TAG, "read was success");
                        l.onSuccess(event);
                    } else {
                        l.onFailed(event.status());
                    }
                }));
    }

    @Override
    public void readAllCharacteristics(TransactionInitListener l) {
        // Thirteen characteristics read in one batch; BATTERY_LEVEL has to stay last because its
        // handler ends the batch, and FIRMWARE_VERSION comes before ALARM_TIME because the
        // alarm-time branch checks the plus flag that the firmware branch sets.
        UUID[] charUUIDs = {Constants.FIRMWARE_VERSION, Constants.ALARM_CONFIG, Constants.ALARM, Constants.AUTO_OPEN_CLOSE,
                Constants.DISTANCE_OPEN, Constants.DISTANCE_CLOSE, Constants.TON, Constants.PERSONAL_CODE, Constants.SHARE_CODE,
                Constants.ALARM_TIME, Constants.KEY_FOB_AUTO_MODE, Constants.KEY_FOB_RECONNECT_INTERVAL, Uuids.BATTERY_LEVEL};

        StartApplication.getDevice().readMany(leReader.getReaderForManys(charUUIDs, new ReadAllCharacteristicsReadWriteListener(l)));
    }

    /**
     * Receives one event per characteristic in the batch and writes each value into the shared
     * lock, settings or key fob. onSuccess fires only when the battery level arrives, so a failed
     * battery read means the batch never reports success, while onFailed can fire once for each
     * failing characteristic outside the three whose failures are only logged.
     */
    private class ReadAllCharacteristicsReadWriteListener implements ReadWriteListener {

        private TransactionInitListener l;

        public ReadAllCharacteristicsReadWriteListener(TransactionInitListener l) {
            this.l = l;
        }

        @Override
        public void onEvent(ReadWriteEvent result) {


            if (result.wasSuccess()) {
                if (result.charUuid() == Constants.FIRMWARE_VERSION) {
                    byte[] value = result.data();
                    // Byte 1 is the hardware version, and a non-zero byte 2 marks the plus model
                    // and is taken as its firmware; otherwise byte 0 is the firmware. Example: {7,
                    // 2, 0} gives hardware 2, not plus, firmware 7, while {7, 2, 4} gives plus
                    // with firmware 4.
                    StartApplication.getLock().setHardwareVersion(value[1]);
                    boolean isPlus = value[2] != 0;
                    StartApplication.getLock().setILockITPlus(isPlus);
                    if (isPlus) {
                        StartApplication.getLock().setFirmwareVersion(value[2]);
                    } else {
                        StartApplication.getLock().setFirmwareVersion(value[0]);
                    }
                } else if (result.charUuid() == Constants.ALARM) {
                    parseSettingsAlarmSettings(result);

                } else if (result.charUuid() == Constants.ALARM_CONFIG) {
                    parseSettingAlarmConfig(result);
                } else if (result.charUuid() == Constants.AUTO_OPEN_CLOSE) {
                    parseSettingsAutoModeOpenClose(result);
                } else if (result.charUuid() == Constants.DISTANCE_OPEN) {
                    parseSettingsAutoModeDistanceOpen(result);
                } else if (result.charUuid() == Constants.DISTANCE_CLOSE) {
                    parseSettingsAutoModeDistanceClose(result);
                } else if (result.charUuid() == Constants.TON) {
                    parseSettingsSoundSettings(result);
                } else if (result.charUuid() == Constants.SHARE_CODE) {
                    // Share and personal codes are stored only when the first byte is not 99;
                    // otherwise the lock keeps its earlier value.
                    byte[] value = result.data();
                    if (value[0] != 99)
                        StartApplication.getLock().setShareCode(Utils.formatByteCode(result.data()));
                } else if (result.charUuid() == Constants.PERSONAL_CODE) {
                    byte[] value = result.data();
                    if (value[0] != 99)
                        StartApplication.getLock().setPersCode(Utils.formatByteCode(result.data()));
                } else if (result.charUuid() == Constants.ALARM_TIME) {

                    // Alarm times are parsed only for plus locks; on other locks the value is
                    // dropped.
                    if (StartApplication.getLock().isILockITPlus()) {
                        parseAlarmTimeForILockItPlus(result);
                    }
                } else if (result.charUuid() == Constants.KEY_FOB_AUTO_MODE) {
                    parseSettingsKeyFobAutoMode(result);
                } else if (result.charUuid() == Constants.KEY_FOB_RECONNECT_INTERVAL) {

                    // The key fob takes the lock's id before its reconnect interval is stored.
                    StartApplication.getKeyFob().setId(StartApplication.getLock().getId());
                    StartApplication.getKeyFob().getKeyFobSettings().setKeyFobReconnectInterval(result.data_int(true));

                } else if (result.charUuid() == Uuids.BATTERY_LEVEL) {
                    Log.d(LOG_TAG, "start: battery level");
                    StartApplication.getLock().setBatteryLevel(result.data_int(true));
                    // Levels 0 to 39 inclusive raise the low-battery notification, so 39 does and
                    // 40 does not; the level is stored first in either case.
                    if (result.data_int(true) >= 0 && result.data_int(true) <= 39) {
                        Notifications.showBatteryLow(StartApplication.getAppContext(), false);
                    }
                    //calls here onSuccess due to this is the last characteristic read in the transaction
                    l.onSuccess();
                }

            } else {

                // Failures on the two key fob characteristics, alarm time and personal code are
                // only logged with firmware details, so the batch can still succeed; any other
                // failed characteristic calls onFailed.
                if (result.charUuid() == Constants.KEY_FOB_AUTO_MODE || result.charUuid() == Constants.KEY_FOB_RECONNECT_INTERVAL) {
                    Log.w(LOG_TAG, "readAllCharacteristics \n" +
                            "UUID " + result.charUuid() + "\n" +
                            " Status message: " + result.status() + "\n" +
                            " Firmwareversion: " + StartApplication.getLock().getFirmwareVersion());
                } else if (result.charUuid() == Constants.ALARM_TIME) {
                    Log.w(LOG_TAG, "readAllCharacteristics \n" +
                            "UUID " + result.charUuid() + "\n" +
                            " Status message: " + result.status() + "\n" +
                            " Firmwareversion: " + StartApplication.getLock().getFirmwareVersion() + "\n" +
                            " I LOCK IT plus: " + StartApplication.getLock().isILockITPlus());
                } else if (result.charUuid() == Constants.PERSONAL_CODE) {
                    Log.w(LOG_TAG, "readAllCharacteristics \n" +
                            "UUID " + result.charUuid() + "\n" +
                            " Status message: " + result.status() + "\n" +
                            " Firmwareversion: " + StartApplication.getLock().getFirmwareVersion() + "\n" +
                            " I LOCK IT plus: " + StartApplication.getLock().isILockITPlus());
                } else {
                    Log.e(LOG_TAG, "readAllCharacteristics \n" +
                            "UUID " + result.charUuid() + "\n" +
                            " Status message: " + result.status());
                    l.onFailed(result.status());
                }

            }
        }

        /**
         * Walks five two-byte pairs at offsets 0, 2, 4, 6 and 8; each pair that is not all zero
         * becomes a time stored at the pair's first index and is logged to the database when
         * logging is on. When any pair was set, a single zero byte is written back to the
         * characteristic and a notification lists the times.
         */
        private void parseAlarmTimeForILockItPlus(ReadWriteEvent result) {
            // The array has one slot per byte, so only even slots can be filled and the odd ones
            // stay null.
            ZonedDateTime[] zdtArray = new ZonedDateTime[result.data().length];

            boolean isAlarmSet = false;

            for (int i = 0; i < 10; i += 2) {
                // A pair counts as set when either byte is non-zero; for example bytes 0 and 5 at
                // offset 2 fill slot 2, while a 0, 0 pair is skipped.
                if (result.data()[i] != 0 || result.data()[i + 1] != 0) {
                    zdtArray[i] = Utils.convertBitsToAlarmTime(result.data()[i], result.data()[i + 1]);

                        //CALLBACK FOR WRITING ALARM TIMES TO DB
                        if (StartApplication.getLock().isLogginOn()) {
                            new DbAddAlarm().execute(new Lock.Alarm(StartApplication.getLock().getId(), Utils.convertBitsToAlarmTime(result.data()[i], result.data()[i + 1])));
                         }

                    isAlarmSet = true;
                }
            }

            if (isAlarmSet) {
                StringBuilder stringBuilder = new StringBuilder();

                // Uses the broadcast write, so its result reaches every registered
                // LEDevice.Listener.
                write(Constants.SERVICE, Constants.ALARM_TIME, new byte[]{0});

                // Null slots make the formatter throw NullPointerException, which the catch
                // absorbs, so only filled slots add a line to the notification text.
                for (int i = 0; i < zdtArray.length; i++) {
                    try {
                        Log.d(LOG_TAG, "ALARM TIMES: " + DateTimeFormatter.ofPattern("dd.MM.yyyy - HH:mm").format(zdtArray[i]));
                        stringBuilder.append(DateTimeFormatter.ofPattern("dd.MM.yyyy - HH:mm").format(zdtArray[i]));
                        stringBuilder.append("\n");
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }

                //SHOW LOCAL NOTIFICATION
                Notifications.showPreAlarmNotification(stringBuilder.toString(), StartApplication.getAppContext());
            }
        }

        /**
         * Maps the key fob mode byte: 0 means no key fob; 1 sets it up with automode, auto-open
         * and auto-close off; 3 adds automode; 7 adds auto-open; 11 has automode and auto-close
         * without auto-open; 15 turns all three on. Other values leave the key fob unchanged.
         */
        private void parseSettingsKeyFobAutoMode(ReadWriteEvent result) {

            switch (result.data_byte()) {
                case 0:
                    StartApplication.getKeyFob().setId(StartApplication.getLock().getId());
                    StartApplication.getKeyFob().setKeyFobSetUp(false);
                    break;
                case 1:
                    StartApplication.getKeyFob().setId(StartApplication.getLock().getId());
                    StartApplication.getKeyFob().setKeyFobSetUp(true);
                    StartApplication.getKeyFob().getKeyFobSettings().setKeyFobAutomode(false);
                    StartApplication.getKeyFob().getKeyFobSettings().setKeyFobAutoOpen(false);
                    StartApplication.getKeyFob().getKeyFobSettings().setKeyFobAutoClose(false);
                    break;
                case 3:
                    StartApplication.getKeyFob().setId(StartApplication.getLock().getId());
                    StartApplication.getKeyFob().setKeyFobSetUp(true);
                    StartApplication.getKeyFob().getKeyFobSettings().setKeyFobAutomode(true);
                    StartApplication.getKeyFob().getKeyFobSettings().setKeyFobAutoOpen(false);
                    StartApplication.getKeyFob().getKeyFobSettings().setKeyFobAutoClose(false);
                    break;
                case 7:
                    StartApplication.getKeyFob().setId(StartApplication.getLock().getId());
                    StartApplication.getKeyFob().setKeyFobSetUp(true);
                    StartApplication.getKeyFob().getKeyFobSettings().setKeyFobAutomode(true);
                    StartApplication.getKeyFob().getKeyFobSettings().setKeyFobAutoOpen(true);
                    StartApplication.getKeyFob().getKeyFobSettings().setKeyFobAutoClose(false);
                    break;
                case 11:
                    StartApplication.getKeyFob().setId(StartApplication.getLock().getId());
                    StartApplication.getKeyFob().setKeyFobSetUp(true);
                    StartApplication.getKeyFob().getKeyFobSettings().setKeyFobAutomode(true);
                    StartApplication.getKeyFob().getKeyFobSettings().setKeyFobAutoOpen(false);
                    StartApplication.getKeyFob().getKeyFobSettings().setKeyFobAutoClose(true);
                    break;
                case 15:
                    StartApplication.getKeyFob().setId(StartApplication.getLock().getId());
                    StartApplication.getKeyFob().setKeyFobSetUp(true);
                    StartApplication.getKeyFob().getKeyFobSettings().setKeyFobAutomode(true);
                    StartApplication.getKeyFob().getKeyFobSettings().setKeyFobAutoOpen(true);
                    StartApplication.getKeyFob().getKeyFobSettings().setKeyFobAutoClose(true);
                    break;
            }
        }

        /**
         * Maps the sound byte to a sound mode with warning, locking and unlocking flags; for
         * example 5 gives mode 5 with locking and unlocking sounds but no warning. Each listed
         * value except 3 also clears the do-not-disturb flag, and unlisted values change nothing.
         */
        private void parseSettingsSoundSettings(ReadWriteEvent result) {

            switch (result.data_byte()) {
                case 0:
                    StartApplication.getLock().setDoNotDisturbModeActivated(false);
                    StartApplication.getSettings().getSoundSettings().setSoundmode(0);
                    StartApplication.getSettings().getSoundSettings().setWarningSound(true);
                    StartApplication.getSettings().getSoundSettings().setLockingSound(true);
                    StartApplication.getSettings().getSoundSettings().setUnlockingSound(false);
                    break;
                case 1:
                    StartApplication.getLock().setDoNotDisturbModeActivated(false);
                    StartApplication.getSettings().getSoundSettings().setSoundmode(1);
                    StartApplication.getSettings().getSoundSettings().setWarningSound(true);
                    StartApplication.getSettings().getSoundSettings().setLockingSound(false);
                    StartApplication.getSettings().getSoundSettings().setUnlockingSound(false);
                    break;
                case 2:
                    StartApplication.getLock().setDoNotDisturbModeActivated(false);
                    StartApplication.getSettings().getSoundSettings().setSoundmode(2);
                    StartApplication.getSettings().getSoundSettings().setWarningSound(false);
                    StartApplication.getSettings().getSoundSettings().setLockingSound(true);
                    StartApplication.getSettings().getSoundSettings().setUnlockingSound(false);
                    break;
                case 4:
                    StartApplication.getLock().setDoNotDisturbModeActivated(false);
                    StartApplication.getSettings().getSoundSettings().setSoundmode(4);
                    StartApplication.getSettings().getSoundSettings().setWarningSound(false);
                    StartApplication.getSettings().getSoundSettings().setLockingSound(false);
                    StartApplication.getSettings().getSoundSettings().setUnlockingSound(true);
                    break;
                case 5:
                    StartApplication.getLock().setDoNotDisturbModeActivated(false);
                    StartApplication.getSettings().getSoundSettings().setSoundmode(5);
                    StartApplication.getSettings().getSoundSettings().setWarningSound(false);
                    StartApplication.getSettings().getSoundSettings().setLockingSound(true);
                    StartApplication.getSettings().getSoundSettings().setUnlockingSound(true);
                    break;
                case 6:
                    StartApplication.getLock().setDoNotDisturbModeActivated(false);
                    StartApplication.getSettings().getSoundSettings().setSoundmode(6);
                    StartApplication.getSettings().getSoundSettings().setWarningSound(true);
                    StartApplication.getSettings().getSoundSettings().setLockingSound(true);
                    StartApplication.getSettings().getSoundSettings().setUnlockingSound(true);
                    break;
                case 7:
                    StartApplication.getLock().setDoNotDisturbModeActivated(false);
                    StartApplication.getSettings().getSoundSettings().setSoundmode(7);
                    StartApplication.getSettings().getSoundSettings().setWarningSound(true);
                    StartApplication.getSettings().getSoundSettings().setLockingSound(false);
                    StartApplication.getSettings().getSoundSettings().setUnlockingSound(true);
                    break;

                // Mode 3 is what activateDoNotDisturbMode writes to the lock, so while
                // do-not-disturb is on the stored sound settings are kept for
                // deactivateDoNotDisturbMode to write back; only with do-not-disturb off is 3
                // stored as all sounds off.
                case 3:
                    if (!StartApplication.getLock().isDoNotDisturbModeActivated()) {
                        StartApplication.getSettings().getSoundSettings().setSoundmode(3);
                        StartApplication.getSettings().getSoundSettings().setWarningSound(false);
                        StartApplication.getSettings().getSoundSettings().setLockingSound(false);
                        StartApplication.getSettings().getSoundSettings().setUnlockingSound(false);

                    }
                    break;
            }
        }

        /**
         * Values 1 to 4 are stored as they are and 5 becomes 0; anything else is logged and
         * ignored.
         */
        private void parseSettingsAutoModeDistanceClose(ReadWriteEvent result) {

            switch (result.data_byte()) {
                case 1:
                    StartApplication.getSettings().getAutomaticSettings().setDistanceClose(1);
                    break;
                case 2:
                    StartApplication.getSettings().getAutomaticSettings().setDistanceClose(2);
                    break;
                case 3:
                    StartApplication.getSettings().getAutomaticSettings().setDistanceClose(3);
                    break;
                case 4:
                    StartApplication.getSettings().getAutomaticSettings().setDistanceClose(4);
                    break;
                case 5:
                    StartApplication.getSettings().getAutomaticSettings().setDistanceClose(0);
                    break;
                default:
                    Log.e(LOG_TAG, "read distance close: Bad value read, saving nothing locally.");
                    break;
            }
        }

        /**
         * Device values map one step up: 1 to 4 become 2 to 5, 5 becomes 1 and 6 becomes 0, so a
         * read of 3 stores distance 4. Other values are only logged.
         */
        private void parseSettingsAutoModeDistanceOpen(ReadWriteEvent result) {

            switch (result.data_byte()) {
                case 1:
                    StartApplication.getSettings().getAutomaticSettings().setDistanceOpen(2);
                    break;
                case 2:
                    StartApplication.getSettings().getAutomaticSettings().setDistanceOpen(3);
                    break;
                case 3:
                    StartApplication.getSettings().getAutomaticSettings().setDistanceOpen(4);
                    break;
                case 4:
                    StartApplication.getSettings().getAutomaticSettings().setDistanceOpen(5);
                    break;
                case 5:
                    StartApplication.getSettings().getAutomaticSettings().setDistanceOpen(1);
                    break;
                case 6:
                    StartApplication.getSettings().getAutomaticSettings().setDistanceOpen(0);
                    break;
                default:
                    Log.e(LOG_TAG, "read distance open: Bad value read, saving nothing locally.");
                    break;
            }
        }

        /**
         * Value 0 is what activateDoNotDisturbMode writes, so it is applied only when
         * do-not-disturb is off, keeping the stored mode for restoring; 1 to 3 clear
         * do-not-disturb and store the mode with auto-close for 1, auto-open for 2 and both for 3.
         */
        private void parseSettingsAutoModeOpenClose(ReadWriteEvent result) {
            AutomaticSettings autoSettings = StartApplication.getSettings().getAutomaticSettings();

            switch (result.data_byte()) {
                case 0:
                    if (!StartApplication.getLock().isDoNotDisturbModeActivated()) {
                        autoSettings.setAutomaticReconnect(0);
                        autoSettings.setAutoOpen(false);
                        autoSettings.setAutoClose(false);
                    }
                    break;
                case 1:
                    StartApplication.getLock().setDoNotDisturbModeActivated(false);
                    autoSettings.setAutomaticReconnect(1);
                    autoSettings.setAutoOpen(false);
                    autoSettings.setAutoClose(true);
                    break;
                case 2:
                    StartApplication.getLock().setDoNotDisturbModeActivated(false);
                    autoSettings.setAutomaticReconnect(2);
                    autoSettings.setAutoOpen(true);
                    autoSettings.setAutoClose(false);
                    break;
                case 3:
                    StartApplication.getLock().setDoNotDisturbModeActivated(false);
                    autoSettings.setAutomaticReconnect(3);
                    autoSettings.setAutoOpen(true);
                    autoSettings.setAutoClose(true);
                    break;
                default:
                    Log.e(LOG_TAG, "read auto open close: Bad value read, saving nothing locally.");
                    break;
            }
        }

        /**
         * Maps the alarm configuration byte to sensibility 1 to 4 plus silent and pre-alarm flags;
         * for example 9 stores sensibility 3 with a silent alarm and 40 stores sensibility 3 with
         * pre-alarm. Unlisted values are logged and leave the settings unchanged.
         */
        private void parseSettingAlarmConfig(ReadWriteEvent result) {
            AlarmSettings alarmSettings = StartApplication.getSettings().getAlarmSettings();

            switch (result.data_byte()) {
                case 2:
                    alarmSettings.setAlarmSensibility(1);
                    alarmSettings.setSilentAlarm(false);
                    alarmSettings.setPreAlarm(false);
                    break;
                case 4:
                    alarmSettings.setAlarmSensibility(2);
                    alarmSettings.setSilentAlarm(false);
                    alarmSettings.setPreAlarm(false);
                    break;
                case 5:
                    alarmSettings.setAlarmSensibility(2);
                    alarmSettings.setSilentAlarm(true);
                    alarmSettings.setPreAlarm(false);
                    break;
                case 16:
                    alarmSettings.setAlarmSensibility(4);
                    alarmSettings.setSilentAlarm(false);
                    alarmSettings.setPreAlarm(false);
                    break;
                case 17:
                    alarmSettings.setAlarmSensibility(4);
                    alarmSettings.setSilentAlarm(true);
                    alarmSettings.setPreAlarm(false);
                    break;
                case 36:
                    alarmSettings.setAlarmSensibility(2);
                    alarmSettings.setSilentAlarm(false);
                    alarmSettings.setPreAlarm(true);
                    break;
                case 40:
                    alarmSettings.setAlarmSensibility(3);
                    alarmSettings.setSilentAlarm(false);
                    alarmSettings.setPreAlarm(true);
                    break;
                case 34:
                    alarmSettings.setAlarmSensibility(1);
                    alarmSettings.setSilentAlarm(false);
                    alarmSettings.setPreAlarm(true);
                    break;
                case 48:
                    alarmSettings.setAlarmSensibility(4);
                    alarmSettings.setSilentAlarm(false);
                    alarmSettings.setPreAlarm(true);
                    break;
                case 8:
                    alarmSettings.setAlarmSensibility(3);
                    alarmSettings.setSilentAlarm(false);
                    alarmSettings.setPreAlarm(false);
                    break;
                case 9:
                    alarmSettings.setAlarmSensibility(3);
                    alarmSettings.setSilentAlarm(true);
                    alarmSettings.setPreAlarm(false);
                    break;
                case 3:
                    alarmSettings.setAlarmSensibility(1);
                    alarmSettings.setSilentAlarm(true);
                    alarmSettings.setPreAlarm(false);
                    break;
                default:
                    Log.e(LOG_TAG, "read alarm config: Bad value read, saving nothing locally.");
            }
        }

        /**
         * A 0 turns the alarm off only when do-not-disturb is off, because
         * activateDoNotDisturbMode writes 0 and the stored choice has to survive for
         * deactivateDoNotDisturbMode; 1 turns it on and clears do-not-disturb.
         */
        private void parseSettingsAlarmSettings(ReadWriteEvent result) {

            switch (result.data_byte()) {
                case 0:
                    if (!StartApplication.getLock().isDoNotDisturbModeActivated()) {
                        StartApplication.getSettings().getAlarmSettings().setAlarm(false);
                    }
                    break;
                case 1:
                    StartApplication.getSettings().getAlarmSettings().setAlarm(true);
                    StartApplication.getLock().setDoNotDisturbModeActivated(false);
                    break;
                default:
                    Log.e(LOG_TAG, "read alarm: Bad value read, saving nothing locally.");
                    break;
            }
        }
    }

    /**
     * Enables notifications for one characteristic with the given listener, or disables them; a
     * device has to be set.
     */
    @Override
    public void subscribe(UUID service, UUID characteristic, boolean enable, NotificationListener l) {
        if (enable) {
            StartApplication.getDevice().enableNotify(leNotify.getNotifier(service, characteristic).setNotificationListener(l));
        } else {
            StartApplication.getDevice().disableNotify(leNotify.getNotifier(service, characteristic));
        }
    }

    /**
     * Enables or disables notifications for several characteristics of one service in a single
     * call.
     */
    @Override
    public void subscribeForNoBondServices(UUID service, UUID[] characteristics, boolean enable, NotificationListener l) {
        if (enable) {
            StartApplication.getDevice().enableNotifies(leNotify.getNotifierForManys(service, characteristics, l));
        } else {
            StartApplication.getDevice().disableNotifies(leNotify.getNotifierForManys(service, characteristics, l));
        }
    }

    @Override
    public void subscribeAllCharacteristics(boolean enable) {
        // The lock-state, alarm and other characteristics of the main service share one listener,
        // which dispatches by characteristic.
        UUID[] charUUIDs = new UUID[]{Constants.LOCKSTATE, Constants.ALARM, Constants.OTHERS};
        if (enable) {
            StartApplication.getDevice().enableNotifies(leNotify.getNotifierForManys(Constants.SERVICE, charUUIDs, new NotificationListener() {
                @Override
                public void onEvent(NotificationEvent result) {

                    // Only successful native notifications are handled; any other event is
                    // dropped.
                    if (result.wasSuccess() && result.type().isNativeNotification()) {

                        if (result.charUuid() == Constants.LOCKSTATE) {
                            handleEventLockstate(result);

                        } else if (result.charUuid() == Constants.ALARM) {
                            handleEventAlarm(result);
                        } else if (result.charUuid() == Constants.OTHERS) {
                            handleEventOthers(result);
                        }
                    }
                }

                private void handleEventOthers(NotificationEvent result) {
                    // Byte 0x11 on this characteristic is answered by writing 0x05 and, once that
                    // write succeeds, the device is disconnected; a failed write does nothing.
                    if (result.data_byte() == 0x11) {

                        write(Constants.SERVICE, Constants.OTHERS, new byte[]{0x05}, new Listener() {
                            @Override
                            public void onSuccess(ReadWriteListener.ReadWriteEvent result) {
                                StartApplication.getDevice().disconnect();
                            }

                            @Override
                            public void onFailed(ReadWriteListener.Status failure) {

                            }
                        });
                    }
                }

                private void handleEventAlarm(NotificationEvent result) {
                    // Only byte 0x02 raises the alarm: it is logged with the current UTC time when
                    // logging is on, the alarm screen is opened and a notification is shown.
                    if (result.data_byte() == (byte) 0x02) {

                        if (StartApplication.getLock().isLogginOn()) {
                            new DbAddAlarm().execute(new Lock.Alarm(StartApplication.getLock().getId(), ZonedDateTime.now(ZoneOffset.UTC)));
                        }

                        Intent intent = new Intent(StartApplication.getAppContext(), AlarmActivity.class);
                        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from
                        // the application context, not from an activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        StartApplication.getAppContext().startActivity(intent);
                        Notifications.showWatchAlarmNotification(StartApplication.getAppContext());
                    }
                }

                // Dispatches on the lock-state byte: 0 unlocked, 1 locked, 3 to 5 error states
                // that are logged, reported and shown as notifications, and 6 starts the movement
                // check service; other values are ignored. Subscribers are told for 0, 1 and 3 to
                // 5 even when the state did not change.
                private void handleEventLockstate(NotificationEvent result) {

                    DbAddLockstate dbAddLockstate = new DbAddLockstate();

                    switch (result.data_byte()) {
                        case 0:
                            // Unlocked is written to the database only on a change from another
                            // state and only with logging on, so repeated 0 notifications add no
                            // rows; the state is set to 0 either way.
                            if (StartApplication.getLock().getLockState() != 0) {
                                //STATE UNLOCKED
                                //CALLBACK FOR WRITING TO DB
                                if (StartApplication.getLock().isLogginOn()) {
                                    dbAddLockstate.execute(new Lock.Lockstate(StartApplication.getLock().getId(), 0, ZonedDateTime.now(ZoneOffset.UTC)));
                                }
                            }
                            StartApplication.getLock().setLockState(0);
                            //CALLBACK FOR SUBSCRIBER
                            for (LESubscribeListener l : leSubscribeListeners) {
                                l.onLockStateChanged(Lockstates.UNLOCKED);
                            }

                            break;
                        case 1:
                            // A locked notification acts only on a change: it stores state 1 and
                            // hands a new lockstate to the location service rather than writing it
                            // to the database here. A lock at 0 receiving 1 starts the service,
                            // and a second 1 only notifies subscribers.
                            if (StartApplication.getLock().getLockState() != 1) {
                                StartApplication.getLock().setLockState(1);
                                //STATE LOCKED
                                Lock.Lockstate lockstate = new Lock.Lockstate(StartApplication.getLock().getId(), 1, ZonedDateTime.now(ZoneOffset.UTC));
                                startLocationService(lockstate);
                            }
                            //CALLBACK FOR SUBSCRIBER
                            for (LESubscribeListener l : leSubscribeListeners) {
                                l.onLockStateChanged(Lockstates.LOCKED);
                            }

                            break;
                        // The error cases leave the stored lock state unchanged.
                        case 3: {
                            //LOCK MOVED WHILE CLOSING
                            //CALLBACK FOR DB
                            if (StartApplication.getLock().isLogginOn()) {
                                // Error rows add a fourth argument to the lockstate: this case
                                // stores state 0 with 0x51, the next one state 1 with 0x53 and the
                                // one after state 0 with 0x52.
                                dbAddLockstate.execute(new Lock.Lockstate(StartApplication.getLock().getId(), 0, ZonedDateTime.now(ZoneOffset.UTC), 0x51));
                            }
                            //CALLBACK FOR SUBSCRIBER
                            for (LESubscribeListener l : leSubscribeListeners) {
                                l.onLockStateChanged(Lockstates.ERROR_LOCK_MOVE_WHILE_CLOSING);
                            }

                            Notifications.showErrorControllNotification(
                                    StartApplication.getAppContext().getString(R.string.error_title_lock),
                                    StartApplication.getAppContext().getString(R.string.error_lock_move),
                                    StartApplication.getAppContext().getString(R.string.move_lock_error_link),
                                    StartApplication.getAppContext());
                        }
                        break;
                        case 4: {
                            //BLOCK LOCK WHILE OPENING
                            //CALLBACK FOR DB
                            if (StartApplication.getLock().isLogginOn()) {
                                dbAddLockstate.execute(new Lock.Lockstate(StartApplication.getLock().getId(), 1, ZonedDateTime.now(ZoneOffset.UTC), 0x53));
                            }
                            //CALLBACK FOR SUBSCRIBER
                            for (LESubscribeListener l : leSubscribeListeners) {
                                l.onLockStateChanged(Lockstates.ERROR_BLOCK_LOCK_WHILE_OPENING);
                            }

                            Notifications.showErrorControllNotification(
                                    StartApplication.getAppContext().getString(R.string.error_title_lock),
                                    StartApplication.getAppContext().getString(R.string.error_lock_open),
                                    StartApplication.getAppContext().getString(R.string.open_lock_error_link),
                                    StartApplication.getAppContext());

                        }
                        break;
                        case 5: {
                            //BLOCK LOCK WHILE CLOSING
                            //CALLBACK FOR DB
                            if (StartApplication.getLock().isLogginOn()) {
                                dbAddLockstate.execute(new Lock.Lockstate(StartApplication.getLock().getId(), 0, ZonedDateTime.now(ZoneOffset.UTC), 0x52));
                            }
                            //CALLBACK FOR SUBSCRIBER
                            for (LESubscribeListener l : leSubscribeListeners) {
                                l.onLockStateChanged(Lockstates.ERROR_BLOCK_LOCK_WHILE_CLOSING);
                            }

                            Notifications.showErrorControllNotification(
                                    StartApplication.getAppContext().getString(R.string.error_title_lock),
                                    StartApplication.getAppContext().getResources().getString(R.string.error_lock_close),
                                    StartApplication.getAppContext().getString(R.string.close_lock_error_link),
                                    StartApplication.getAppContext());
                        }
                        break;
                        // Value 6 only starts the movement check service and tells no subscribers.
                        case 6:
                            //Start movement check service
                            StartApplication.getAppContext().startService(new Intent(StartApplication.getAppContext(), MovementCheckService.class));
                            break;
                        default:
                            break;
                    }

                }

                // Passes the lockstate's id, state and timestamp as extras to the location
                // service. From Oreo it is started as a foreground service; on Android 12 and
                // later the platform can refuse that from the background with
                // ForegroundServiceStartNotAllowedException, which is logged so the notification
                // handling carries on.
                private void startLocationService(Lock.Lockstate lockstate) {
                    Intent locationIntent = new Intent(StartApplication.getAppContext(), LocationService.class);
                    locationIntent.putExtra("LOCKSTATE_ID", lockstate.getId());
                    locationIntent.putExtra("LOCKSTATE_STATE", lockstate.getState());
                    locationIntent.putExtra("LOCKSTATE_TIME", Converters.zoneDateTimeToTimestamp(lockstate.getZdt()));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //for API ver. >= 26
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            try {
                                StartApplication.getAppContext().startForegroundService(locationIntent);
                            } catch (ForegroundServiceStartNotAllowedException exception) {
                                Log.e(LOG_TAG, "Cannot start service as in foreground! Battery optimization not turned off by user or missing permission SYSTEM_ALERT_WINDOW", exception);

                            }
                        } else {
                            StartApplication.getAppContext().startForegroundService(locationIntent);
                        }
                    } else {
                        StartApplication.getAppContext().startService(locationIntent);
                    }
                }
            }));
        } else {
            // Disabling passes no listener and is skipped with a log when no device is set.
            if (StartApplication.getDevice() != null) {
                StartApplication.getDevice().disableNotifies(leNotify.getNotifierForManys(Constants.SERVICE, charUUIDs, null));
            } else {
                Log.e(LOG_TAG, "subscribeAllCharacteristics: device is null, cannot disable notifies!");
            }
        }
    }

    /**
     * Ends the setup of a connected lock: the candidate index resets so a later setup starts from
     * the first device, and the lock's no-bond flag chooses between the request-based start and
     * the bonded read-and-store path.
     */
    @Override
    public void initDevice(BleDevice device) {
        Log.d(LOG_TAG, "initDevice: " + deviceTypes.toString());

        nextDevice = 0;

        if (StartApplication.getLock().isNoBond()) {
            initDeviceNobond();
        } else {
            initDeviceBond(device);
        }
    }

    /**
     * Reads every characteristic into the shared lock, then builds a new Lock from those values
     * for the type found at connect and adds it to the database; the rest of the setup runs in the
     * add callback, once the row and its id exist.
     */
    private void initDeviceBond(BleDevice device) {
        //read all characteristics
        readAllCharacteristics(new TransactionInitListener() {
            @Override
            public void onSuccess() {
                //init device for the first time
                String deviceName;
                // An empty native name is replaced by a fixed default name, which also becomes the
                // nickname.
                if (device.getName_native().equals(""))
                    deviceName = "I LOCK IT";
                else
                    deviceName = device.getName_native();


                // The three types differ in the code slot, where CLASSIC stores a fixed
                // placeholder and the others the personal code read earlier, and in one boolean
                // that only PLUS sets to true; any other type builds nothing here.
                switch (deviceTypes) {
                    case CLASSIC:
                        lock = new Lock(device.getMacAddress(), "LOCK_ID", deviceName,
                                "NO_HW_2", "NULL", StartApplication.getLock().getBatteryLevel(), 0, 0.0, 0.0,
                                StartApplication.getLock().getFirmwareVersion(), StartApplication.getLock().getHardwareVersion(), false, false, false,
                                false, true, false, false,
                                "NULL", "NULL", "NULL", "NULL");
                        break;
                    case CLASSIC_V2:
                        lock = new Lock(device.getMacAddress(), "LOCK_ID", deviceName,
                                StartApplication.getLock().getPersCode(), "NULL", StartApplication.getLock().getBatteryLevel(), 0, 0.0, 0.0,
                                StartApplication.getLock().getFirmwareVersion(), StartApplication.getLock().getHardwareVersion(), false, false, false,
                                false, true, false, false,
                                "NULL", "NULL", "NULL", "NULL");
                        break;
                    case PLUS:
                        lock = new Lock(device.getMacAddress(), "LOCK_ID", deviceName,
                                StartApplication.getLock().getPersCode(), "NULL", StartApplication.getLock().getBatteryLevel(), 0, 0.0, 0.0,
                                StartApplication.getLock().getFirmwareVersion(), StartApplication.getLock().getHardwareVersion(), false, false, false,
                                true, true, false, false,
                                "NULL", "NULL", "NULL", "NULL");
                        break;
                }

                lock.setNickName(deviceName);

                dbAddLock = new DbAddLock(new DbAddLock.DatabaseListener() {
                    @Override
                    public void onCompleted(Lock l) {

                        // The lock returned by the database replaces the shared one, and its id is
                        // copied to the settings and key fob before they are saved so all three
                        // rows refer to the same lock; the key fob is saved only when it is set
                        // up.
                        StartApplication.setLock(l);

                        StartApplication.getSettings().setId(l.getId());
                        StartApplication.getKeyFob().setId(l.getId());

                        new DbAddOrUpdateSettings().execute(StartApplication.getSettings());
                        if (StartApplication.getKeyFob().isKeyFobSetUp()) {
                            new DbAddOrUpdateKeyFob().execute(StartApplication.getKeyFob());
                        }

                        //mark the data model as loaded
                        StartApplication.setIsLoadDataModelTried(true);
                        // After the data model is marked loaded, the order continues: the
                        // colour-code listener is told, the manager gets the lock with its
                        // settings, notifications are enabled, LEService is started, the state
                        // listener is attached and the first-start preference is turned off.
                        StartApplication.setIsLoadDataModelWasSuccess(true);

                        setUpCreateColorCodeListener.onColorCodeWriteSuccess();

                        //Tell LEManager which Settings to use
                        leManager.setDevice(l, StartApplication.getSettings(), StartApplication.getKeyFob());

                        //subscribe to characteristics
                        subscribeAllCharacteristics(true);

                        //Start LE Service
                        Intent intent = new Intent(StartApplication.getAppContext(), LEService.class);
                        StartApplication.getAppContext().startService(intent);

                        //Set device observer
                        StartApplication.getDevice().setListener_State(leDeviceState.deviceStateListener);

                        //Turn off first start
                        sharedPreferencesManager.save("FIST_START", false);
                    }

                    @Override
                    public void onCancelled() {
                        //SHOW DIALOG FOR ERROR
                        Log.e(LOG_TAG, "onCancelled: add lock");
                        if (setUpErrorCallback != null)
                            setUpErrorCallback.sqlAddError();
                    }
                });
                dbAddLock.execute(lock);

            }

            @Override
            public void onFailed(ReadWriteListener.Status failure) {
                Log.e(LOG_TAG, "onFailed: read all characteristics after set up");
                // Only FAILED_TO_SEND_OUT is reported to the setup as a general error; other
                // failures are only logged.
                if (failure == ReadWriteListener.Status.FAILED_TO_SEND_OUT && setUpErrorCallback != null) {
                    setUpErrorCallback.generalError();
                }
            }
        });
    }

    /**
     * Starts a no-bond lock by sending one request to the auth service's user input/output
     * characteristic through the broadcast write. The payload is the Base64-decoded auth id with
     * byte 0x12 appended; GPS locks ask for their unique id, other locks ask for their
     * configuration with the manager's IV and long-term key.
     */
    private void initDeviceNobond() {

        if (StartApplication.getLock() != null) {
            if (StartApplication.getLock().isGPS()) {
                write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT, noBondManager.request(Utils.concat(Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT), new byte[]{0x12}), Commands.REQUEST_GPS_UNIQUE_ID));
            } else {
                write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT, noBondManager.request(Utils.concat(Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT), new byte[]{0x12}), Commands.REQUEST_LOCK_CONFIG, noBondManager.getIv(), noBondManager.getLongTermKey()));
            }
        } else {
            Log.e(LOG_TAG, "Current lock was null!");
        }
    }

    //endregion

    private DeviceTypes getDeviceTypeFromConnect(DeviceConnectListener.ConnectEvent connectEvent) {

        // Classifies the connected device from its native GATT table: a personal-code
        // characteristic gives CLASSIC_V2, that plus an alarm-time characteristic gives PLUS, no
        // personal code gives CLASSIC, and an auth service overrides all of them with NON_BOND.
        // Example: personal code and alarm time with no auth service give PLUS. With no
        // characteristics and no auth service the field keeps its previous value. For the three
        // bonded types the lock's no-bond and GPS flags are cleared.
        for (BleCharacteristic i : connectEvent.device().getNativeCharacteristics_List()) {
            if (i.getUuid().equals(Constants.PERSONAL_CODE)) {
                deviceTypes = DeviceTypes.CLASSIC_V2;
                break;
            } else {
                // Set on each non-matching characteristic, so the loop ends on CLASSIC unless a
                // personal-code characteristic appears.
                deviceTypes = DeviceTypes.CLASSIC;
            }
        }

        if (deviceTypes == DeviceTypes.CLASSIC_V2) {
            for (BleCharacteristic i : connectEvent.device().getNativeCharacteristics_List()) {
                if (i.getUuid().equals(Constants.ALARM_TIME)) {

                    deviceTypes = DeviceTypes.PLUS;
                    break;
                }
            }
        }

        for (BleService i : connectEvent.device().getNativeServices_List()) {
            if (i.getUuid().equals(Constants.AUTH_SERVICE)) {
                deviceTypes = DeviceTypes.NON_BOND;
                break;
            }
        }

        switch (deviceTypes) {
            case CLASSIC:
            case CLASSIC_V2:
            case PLUS:
                StartApplication.getLock().setNoBond(false);
                StartApplication.getLock().setGPS(false);
                break;
        }

        Log.d(LOG_TAG, "getDeviceTypeFromConnect: " + deviceTypes);

        return deviceTypes;
    }

    @Override
    public void forgetDevice() {
        // The reconnect filter is replaced before disconnecting, so it is already in place when
        // the disconnect happens; unbonding and clearing the stored data follow.
        StartApplication.getDevice().setListener_Reconnect(ReconnectFilter.noReconnect);
        StartApplication.getDevice().disconnect();
        StartApplication.getDevice().unbond();
        StartApplication.getDevice().clearAllData();
    }

    //region SETTINGS
    @Override
    public void updateLock(boolean isDoNotDisturbModeActivated) {
        // Sets the do-not-disturb flag on the shared lock and saves it together with the settings
        // and key fob.
        Lock lock = StartApplication.getLock();
        lock.setDoNotDisturbModeActivated(isDoNotDisturbModeActivated);

        new DbUpdateAll(lock, StartApplication.getSettings(), StartApplication.getKeyFob()).execute();
    }

    /**
     * Writes the quiet values 3, 0 and 0 to sound, alarm and automatic mode but leaves the local
     * settings untouched, which lets deactivateDoNotDisturbMode restore them; the parsers keep
     * them during do-not-disturb for the same reason.
     */
    @Override
    public void activateDoNotDisturbMode() {
        write(Constants.SERVICE, Constants.TON, new byte[]{0x3});
        write(Constants.SERVICE, Constants.ALARM, new byte[]{0x0});
        write(Constants.SERVICE, Constants.AUTO_OPEN_CLOSE, new byte[]{0x0});
        StartApplication.getLock().setDoNotDisturbModeActivated(true);
        updateLock(true);
    }

    /**
     * Writes the stored settings back to the lock; for example sound mode 6, alarm on and
     * automatic mode 2 become the bytes 6, 1 and 2. The flag is then cleared and everything saved.
     */
    @Override
    public void deactivateDoNotDisturbMode() {
        write(Constants.SERVICE, Constants.TON, new byte[]{(byte) StartApplication.getSettings().getSoundSettings().getSoundmode()});
        // The alarm boolean is written as 1 or 0, the two values parseSettingsAlarmSettings
        // accepts on reading.
        int isAlarmOn = StartApplication.getSettings().getAlarmSettings().isAlarm() ? 1 : 0;
        write(Constants.SERVICE, Constants.ALARM, new byte[]{(byte) isAlarmOn});
        write(Constants.SERVICE, Constants.AUTO_OPEN_CLOSE, new byte[]{(byte) StartApplication.getSettings().getAutomaticSettings().getAutomaticReconnect()});
        StartApplication.getLock().setDoNotDisturbModeActivated(false);
        updateLock(false);
    }
    //endregion

    //region GETTER METHODS
    @Override
    public SetUpConnectListener getSetUpConnectListener() {
        return setUpConnectListener;
    }

    @Override
    public SetUpErrorCallback getSetUpErrorCallback() {
        return setUpErrorCallback;
    }

    @Override
    public SetUpCreateColorCodeListener getSetUpCreateColorCodeListener() {
        return setUpCreateColorCodeListener;
    }

    @Override
    public byte[] getLongTermKey() {
        // The setup lock takes precedence while it exists; otherwise the key comes from the
        // application's current lock.
        if (lock != null){
            return lock.getLongTermKey();
        } else {
            return StartApplication.getLock().getLongTermKey();
        }
    }

    @Override
    public void setLongTermKey(byte[] key) {
        // Updates the application's lock and, when one was built during setup, the setup lock as
        // well, so the getter returns this key from either source.
        StartApplication.getLock().setLongTermKey(key);
        if (lock != null){
            Log.d(LOG_TAG, "set long-term in device");
            lock.setLongTermKey(key);
        }
    }
    //endregion

    //region LISTENERS
    public void registerSetUpConnectListener(SetUpConnectListener l) {
        // Single-slot registration: a new listener replaces the previous one.
        this.setUpConnectListener = l;
    }

    public void registerSetUpCreateColorCodeListener(SetUpCreateColorCodeListener l) {
        this.setUpCreateColorCodeListener = l;
    }

    /**
     * Subscriber and progress listeners are held in hash sets, so registering the same listener
     * twice has no extra effect.
     */
    public void registerLESubscribeListener(LESubscribeListener l) {
        leSubscribeListeners.add(l);
    }

    public void unregisterLESubscribeListener(LESubscribeListener l) {
        leSubscribeListeners.remove(l);
    }

    public void registerProgressListener(ProgressListener l) {
        progressListeners.add(l);
    }

    public void unregisterProgressListener(ProgressListener l) {
        progressListeners.remove(l);
    }

    public void registerSetUpErrorCallback(SetUpErrorCallback setUpErrorCallback) {
        this.setUpErrorCallback = setUpErrorCallback;
    }

    /**
     * Clears the error callback; setup code checks for null before each use.
     */
    public void unregisterSetUpErrorCallback() {
        this.setUpErrorCallback = null;
    }
    //endregion

    @Override
    public LEDeviceState getLEDeviceState() {
        return leDeviceState;
    }
}
