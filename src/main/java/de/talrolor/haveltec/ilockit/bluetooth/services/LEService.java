/*
 * Runs as an Android started service that keeps a Bluetooth LE lock reachable. On each start
 * request it either handles an action through the battery-optimizing path or registers a motion
 * sensor whose readings trigger reconnects. The device, manager and no-bond helpers come from
 * singletons wired up in initManagers, and this service listens to their connection and adapter
 * events as well as to app foreground and background changes. Many of these events become new
 * start intents sent back to this service, so they pass through onStartCommand and are acted on
 * only when a lock is known and no data load is in progress. Shared preferences hold the mode
 * switches, and one foreground notification with id 121 is shown or cleared depending on the mode.
 */
package de.talrolor.haveltec.ilockit.bluetooth.services;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.cyritro.sweetblue.BleDeviceState;
import com.cyritro.sweetblue.BleManagerConfig;
import com.cyritro.sweetblue.BleManagerState;
import com.cyritro.sweetblue.ManagerStateListener;
import com.cyritro.sweetblue.utils.Uuids;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.bluetooth.UtilsLE;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDevice;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDeviceImpl;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDeviceState;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManager;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManagerImpl;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManager;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManagerImpl;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.constants.Constants;
import de.talrolor.haveltec.ilockit.helper.Logging;
import de.talrolor.haveltec.ilockit.helper.NotificationManagerHelper;
import de.talrolor.haveltec.ilockit.helper.Permissions;
import de.talrolor.haveltec.ilockit.helper.Utils;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.settings.Settings;
import de.talrolor.haveltec.ilockit.screens.settings.keyfob.KeyFob;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbGetAllForALock;

/**
 * Acts as the listener for device connection events, app lifecycle changes, BLE adapter state and
 * sensor readings, so every callback below runs inside this one long-lived service instance.
 */
public class LEService extends Service implements LEDeviceState.Listener,
        StartApplication.LifecycleListener, LEManager.Listener, SensorEventListener {
    private static final String LOG_TAG = LEService.class.getName();

    /**
     * Action strings carried by start intents; batteryOptimizingSetUp dispatches on them, and
     * startNewCommand uses them to send work back into this service.
     */
    public static final String ACTION_INTENT_STOP_SERVICE = "ACTION_STOP_SERVICE";
    public static final String ACTION_INTENT_INIT_LE = "ACTION_INIT_BLE";
    public static final String ACTION_INTENT_STOP_SCAN = "ACTION_STOP_SCAN";
    public static final String ACTION_INTENT_SCAN_FOR_DEVICE = "ACTION_SCAN_FOR_DEVICE";
    public static final String ACTION_INTENT_INIT_LE_AND_RESTART_SCAN = "ACTION_INIT_BLE_AND_RESTART_SCAN";
    public static final String ACTION_INTENT_CONNECT_TO_DISCOVERED_DEVICE = "ACTION_CONNECT_TO_DISCOVERED_DEVICE";
    public static final String ACTION_INTENT_CLEAR_NOTIFICATION = "ACTION_CLEAR_NOTIFICATION";
    public static final String ACTION_INTENT_REFRESH = "ACTION_REFRESH";
    /**
     * Built by initForeground or initForegroundPreOreo and reused by connectToDevice when it has
     * to promote the service to the foreground with id 121.
     */
    private Notification notification;
    private LEDeviceState leDeviceState;
    private LEDevice leDevice;
    private LEManager leManager;
    private NoBondManager noBondManager;
    /**
     * Holds the startId of the most recent scan request, set by both scan-starting actions.
     */
    private int scanId;
    /**
     * Accelerometer state: the lastValue fields are the baseline sample, the filteredValue fields
     * hold the per-axis change since that baseline, count is the number of evaluated samples, and
     * movementCounter counts axes over the movement threshold.
     */
    private boolean isFirstSensorDataPoint = true;
    private float lastValueX = 0;
    private float lastValueY = 0;
    private float lastValueZ = 0;
    private long lastTimestamp = 0;
    private int count = 0;
    private float filteredValueX;
    private float filteredValueY;
    private float filteredValueZ;
    private int movementCounter = 0;
    private SensorManager sensorManager;
    private SharedPreferencesManager sharedPreferencesManager;
    /**
     * Kept in sync by onAppBackgrounded and onAppForegrounded; several reconnect and scan paths
     * run only while this is true.
     */
    private boolean isAppInBackground = false;
    /**
     * Set while the lock data is being loaded from the database, so start commands that arrive
     * during the load are ignored instead of acting on a lock still in its default state.
     */
    private boolean retrievingData = false;

    /**
     * Clears both background flags because a new instance has no scan or connect running yet. It
     * also builds the notification before initManagers, so on Oreo and later startForeground may
     * already have been called here.
     */
    public void onCreate() {
        super.onCreate();
        Log.i(LOG_TAG, "onCreate: ");
        sharedPreferencesManager = SharedPreferencesManager.getInstance();
        sharedPreferencesManager.save("IS_BACKGROUND_SCAN_RUNNING", false);
        sharedPreferencesManager.save("IS_BACKGROUND_CONNECT_RUNNING", false);
        createNotification();
        initManagers();
        ((StartApplication) getApplication()).registerListener(this);
        // ProcessLifecycleOwner reports CREATED when no activity is started, so a service launched
        // with the UI closed begins in background mode.
        isAppInBackground = ProcessLifecycleOwner.get().getLifecycle().getCurrentState() == Lifecycle.State.CREATED;
        boolean isDebugging = sharedPreferencesManager.load("DEBUG_MODE", false);
        if (isDebugging) Logging.startLogging(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The app keeps a single current lock, and every path below depends on it being non-null.
        Log.i(LOG_TAG, "onStartCommand: FIRE FIRE FIRE id=" + startId);
        Lock lock = StartApplication.getLock();
        if (lock != null && !retrievingData) {
            Log.d(LOG_TAG, "onStartCommand: working with lock name=" + lock.getName() + " id=" + lock.getLockId() + " MAC=" + lock.getMacAddress());
            // In the foreground the command runs at once. In the background it runs only after the
            // first start is over, and if the lock still looks like a default, unloaded model, it
            // is first loaded from the database.
            if (!isAppInBackground) {
                Log.d(LOG_TAG, "onStartCommand: app not in background");
                executeStartCommand(intent, startId);
            } else if (!sharedPreferencesManager.load("FIST_START", true)) {
                if (Lock.isSupposedInDefaultState(lock)) {
                    Log.d(LOG_TAG, "onStartCommand: app in background");
                    Log.d(LOG_TAG, "onStartCommand: current lock is supposed to be in default state! Try to load lock data from database.");
                    loadDbOnStartCommand(intent, startId);
                } else executeStartCommand(intent, startId);
            }
        } else Log.w(LOG_TAG, "onStartCommand: lock is null or waiting for data!");

        // The service asks the system to recreate it only when one of the two reconnect modes is
        // enabled, and battery optimization is checked first. For example, with
        // BATTERY_OPTIMIZATION false and AUTOMATIC_RECONNECT true the result is START_STICKY, and
        // with both false it is START_NOT_STICKY.
        return sharedPreferencesManager.load("BATTERY_OPTIMIZATION", false) ? Service.START_STICKY :
                (sharedPreferencesManager.load("AUTOMATIC_RECONNECT", false)) ? Service.START_STICKY :
                        Service.START_NOT_STICKY;
    }

    /**
     * Routes the intent to exactly one mode. Battery optimization wins over automatic reconnect,
     * and if neither preference is set the intent is dropped.
     */
    private void executeStartCommand(Intent intent, int startId) {
        if (sharedPreferencesManager.load("BATTERY_OPTIMIZATION", false)) {
            Log.d(LOG_TAG, "executeStartCommand: intelligent energy saving active, starting batteryOptimizingSetUp");
            batteryOptimizingSetUp(intent, startId);
        } else if (sharedPreferencesManager.load("AUTOMATIC_RECONNECT", false)) {
            Log.d(LOG_TAG, "executeStartCommand: starting stepSensorSetUp");
            stepSensorSetUp(intent);
        }
    }

    /**
     * Synchronized, and the retrievingData check comes first, so two start commands cannot launch
     * two database loads at the same time.
     */
    private synchronized void loadDbOnStartCommand(Intent intent, int startId) {
        if (retrievingData) return;

        retrievingData = true;
        // On Android S and later, missing Bluetooth permissions end the attempt at once; the flag
        // is cleared and listeners are told the load failed, so waiting screens are not left
        // hanging.
        if (Utils.isAndroidSOrHigher() && !Permissions.isBluetoothPermissionsGranted()) {
            Log.e(LOG_TAG, "onStartCommand: Bluetooth scan or connect permission not granted!");
            retrievingData = false;
            invokeListenerOnModelLoaded(false);
        } else {
            // The load runs asynchronously, and the whole outcome is handled in onComplete.
            new DbGetAllForALock(new DbGetAllForALock.DatabaseListener() {
                @Override
                public void onComplete(Lock lock, Settings settings, KeyFob keyFob) {
                    Log.d(LOG_TAG, "onComplete: lock=" + lock);
                    // A model counts as loaded only when it differs from the default state. The
                    // manager is then initialised with it, and the notification is rebuilt because
                    // its content and foreground behaviour depend on the loaded settings.
                    if (lock != null && !Lock.isSupposedInDefaultState(lock)) {
                        leManager.init(LEService.this);
                        leManager.setDevice(lock, settings, keyFob);
                        createNotification();
                        StartApplication.setIsLoadDataModelTried(true);
                        invokeListenerOnModelLoaded(true);
                    } else invokeListenerOnModelLoaded(false);
                    // The flag is cleared before the deferred command runs, and the command runs
                    // whether or not the load succeeded.
                    retrievingData = false;
                    executeStartCommand(intent, startId);
                }
            }).execute();
        }
    }

    /**
     * Records in the application that a load was attempted and whether it worked, then tells any
     * registered listener; if no listener is set, only the stored flags remain.
     */
    private void invokeListenerOnModelLoaded(boolean wasSuccess) {
        StartApplication.setIsLoadDataModelTried(true);
        StartApplication.setIsLoadDataModelWasSuccess(wasSuccess);
        StartApplication.ServiceLoadedModelListener serviceLoadedModelListener = StartApplication.getServiceLoadedModelListener();
        if (serviceLoadedModelListener != null) serviceLoadedModelListener.onModelLoadedCompleted(wasSuccess);
    }

    /**
     * Chooses the notification path by OS level, because notification channels only exist from
     * Oreo on.
     */
    private void createNotification() {
        if (Utils.isOreoOrHigher()) initForeground();
        else initForegroundPreOreo();
    }

    /**
     * A stop action stops the service, but the code then goes on to register a sensor in the same
     * call.
     */
    private void stepSensorSetUp(Intent intent) {
        if (intent != null && intent.getAction() != null) {
            Log.d(LOG_TAG, "stepSensorSetUp: action=" + intent.getAction());
            if (intent.getAction().equals(ACTION_INTENT_STOP_SERVICE))
                stopService();
        }
        // A hardware step detector is preferred, polled at the normal rate. If none exists, the
        // accelerometer is used at the fastest rate and onSensorChanged filters its samples
        // itself.
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
        Sensor accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (stepSensor != null) {
            sensorManager.registerListener(this, stepSensor, SensorManager.SENSOR_DELAY_NORMAL);
            Log.d(LOG_TAG, "stepSensorSetup: register stepSensor");
        } else if (accelerometerSensor != null) {
            Log.d(LOG_TAG, "stepSensorSetup: no step sensor found, using accelerometer sensor!");
            sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_FASTEST);
        } else
            Log.e(LOG_TAG, "stepSensorSetUp: cannot find sensor!");
    }

    /**
     * Dispatches the battery-optimization actions. An intent with no action, such as a system
     * restart of a sticky service, starts a scan only when the device is known, disconnected and
     * the app is in the background.
     */
    private void batteryOptimizingSetUp(Intent intent, int startId) {
        if (intent != null && intent.getAction() != null) {
            Log.d(LOG_TAG, "batteryOptimizingSetup: action=" + intent.getAction() + " startId: " + startId);
            switch (intent.getAction()) {
                case ACTION_INTENT_STOP_SERVICE:
                    stopService();
                    break;
                case ACTION_INTENT_INIT_LE:
                    initManagers();
                    break;
                case ACTION_INTENT_SCAN_FOR_DEVICE:
                    scanId = startId;
                    // Clears any connect notification left over before a new background scan
                    // starts.
                    clearNotification();
                    scanForDevice();
                    break;
                case ACTION_INTENT_CLEAR_NOTIFICATION:
                    clearNotification();
                    break;
                case ACTION_INTENT_STOP_SCAN:
                    stopScan();
                    break;
                case ACTION_INTENT_CONNECT_TO_DISCOVERED_DEVICE:
                    connectToDevice();
                    break;
                case ACTION_INTENT_REFRESH:
                    refresh();
                    break;
                // Same as a scan request, but the manager, device and listener wiring are built
                // again first.
                case ACTION_INTENT_INIT_LE_AND_RESTART_SCAN:
                    initManagers();
                    scanId = startId;
                    clearNotification();
                    scanForDevice();
                    break;
                default:
                    break;
            }
        } else if (StartApplication.getDevice() != null && StartApplication.getDevice().is(BleDeviceState.DISCONNECTED) && isAppInBackground) {
            scanForDevice();
        }
    }

    /**
     * Returns null, so the service cannot be bound and is only driven by start intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Only the scan flag is reset here; the service itself keeps running.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.d(LOG_TAG, "onTaskRemoved: ");
        SharedPreferencesManager.getInstance().save("IS_BACKGROUND_SCAN_RUNNING", false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(LOG_TAG, "onDestroy: ");
        // Unregisters from every source that was registered with this instance so no callbacks
        // reach a destroyed service.
        leDeviceState.unregisterListener(this);
        leManager.unregisterListener(this);
        ((StartApplication) getApplication()).unregisterListener(this);
        // sensorManager is only assigned in stepSensorSetUp, so it is null when that mode never
        // ran; the catch covers that case.
        try {
            sensorManager.unregisterListener(this);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets a copy of the manager config, turns off GATT refresh and applies it back, so the change
     * affects later connections rather than the copy alone.
     */
    @Override
    public void onServicesDiscovered() {
        Log.d(LOG_TAG, "onServicesDiscovered: ");
        SharedPreferencesManager.getInstance().save("IS_FIRMWARE_UPDATE_FINISCHED", false);
        BleManagerConfig config = leManager.getSweetBlueManager().getConfigClone();
        config.useGattRefresh = false;
        leManager.getSweetBlueManager().setConfig(config);
    }

    /**
     * In battery-optimizing mode a live connection ends the background scan, and the connect
     * notification is cleared through a new start command.
     */
    @Override
    public void onConnected() {
        Log.d(LOG_TAG, "onConnected: ");
        if (StartApplication.getSettings().isBatteryOptimizing()) {
            startNewCommand(ACTION_INTENT_CLEAR_NOTIFICATION);
            stopScan();
        }

        // No-bond locks hand their channel subscription to the no-bond manager. Bonded locks
        // subscribe to all characteristics and read battery level, lock state and firmware version
        // directly, after which any scan still running is stopped.
        if (StartApplication.getDevice() != null) {
            if (StartApplication.getLock().isNoBond()) {
                noBondManager.init(leDevice, StartApplication.getDevice().getMacAddress(), StartApplication.getLock().getName());
                noBondManager.subscribeServiceChannels();
            } else {
                Log.d(LOG_TAG, "onConnected: isNoBond=false");
                leDevice.subscribeAllCharacteristics(true);
                leDevice.read(Uuids.BATTERY_LEVEL);
                leDevice.read(Constants.SERVICE, Constants.LOCKSTATE);
                leDevice.read(Constants.SERVICE, Constants.FIRMWARE_VERSION);
            }
            leManager.getSweetBlueManager().stopScan();
        } else Log.w(LOG_TAG, "onConnected: device is null!");
    }

    /**
     * For no-bond locks, authentication is reset. If the device is still bonded and a long-term
     * key exists, the bond is removed; failures are only printed so the rest of the handler still
     * runs.
     */
    @Override
    public void onDisconnected() {
        Log.d(LOG_TAG, "onDisconnected: ");
        if (StartApplication.getLock().isNoBond()) {
            noBondManager.setAuthentication(false);
            if (StartApplication.getDevice().is(BleDeviceState.BONDED))
                try {
                    if (leDevice.getLongTermKey() != null)
                        StartApplication.getDevice().unbond();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
        // In battery-optimizing mode a drop while in the background with BLE on starts a new
        // background scan, which is how the lock gets found again.
        if (StartApplication.getSettings().isBatteryOptimizing() && isAppInBackground && leManager.isBleActive()) {
            startNewCommand(ACTION_INTENT_SCAN_FOR_DEVICE);
        }
    }

    @Override
    public void onReconnectLongTerm() {
        Log.i(LOG_TAG, "onReconnectLongTerm: ");
    }

    /**
     * A short reconnect cycle means the no-bond session must authenticate again.
     */
    @Override
    public void onReconnectShortTerm() {
        Log.d(LOG_TAG, "onReconnectShortTerm: ");
        if (StartApplication.getLock().isNoBond()) noBondManager.setAuthentication(false);
    }

    @Override
    public void onExitReconnectingLongTerm() {
        Log.i(LOG_TAG, "onExitReconnectingLongTerm: ");
    }

    /**
     * When the Bluetooth adapter turns on while the app is in the background in battery-optimizing
     * mode, a scan is requested, since scans cannot run while BLE is off.
     */
    @Override
    public void onManagerStateChanged(ManagerStateListener.StateEvent stateEvent) {
        if (StartApplication.getSettings().isBatteryOptimizing()) {
            if (stateEvent.didEnter(BleManagerState.ON) && isAppInBackground) {
                Log.d(LOG_TAG, "enter ble on");
                startNewCommand(ACTION_INTENT_SCAN_FOR_DEVICE);
            }
        }
    }

    /**
     * Going to the background with a known but disconnected device starts a background scan, but
     * only in battery-optimizing mode and only with BLE active.
     */
    @Override
    public void onAppBackgrounded() {
        Log.d(LOG_TAG, "onAppBackgrounded: ");
        isAppInBackground = true;
        if (StartApplication.getDevice() != null) {
            if (StartApplication.getSettings().isBatteryOptimizing() && StartApplication.getDevice().is(BleDeviceState.DISCONNECTED)) {
                if (leManager.isBleActive()) startNewCommand(ACTION_INTENT_SCAN_FOR_DEVICE);
            }
        } else Log.w(LOG_TAG, "onAppBackgrounded: device is null");
    }

    @Override
    public void onAppForegrounded() {
        Log.d(LOG_TAG, "onAppForegrounded: ");
        isAppInBackground = false;
    }

    /**
     * Registers again if the device state has no listeners left, so sensor-driven reconnects keep
     * getting state callbacks.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (leDevice.getLEDeviceState().getListeners().isEmpty()) initManagers();
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                // Sets the baseline from this sample. Since the timestamp also becomes this
                // sample's own, the 10 ms check below fails and the sample is not compared.
                if (isFirstSensorDataPoint) {
                    lastTimestamp = event.timestamp;
                    lastValueX = event.values[0];
                    lastValueY = event.values[1];
                    lastValueZ = event.values[2];
                    isFirstSensorDataPoint = false;
                }

                if ((event.timestamp - lastTimestamp) >= 10000000) { // only evaluate samples at least 10 ms apart
                    lastTimestamp = event.timestamp;
                    // Per-axis difference from the previous evaluated sample. For example, a
                    // previous X of 0.5 and a current X of 3.0 give -2.5, and |−2.5| ≥ 2, so that
                    // axis counts as movement.
                    filteredValueX = lastValueX - event.values[0];
                    filteredValueY = lastValueY - event.values[1];
                    filteredValueZ = lastValueZ - event.values[2];
                    lastValueX = event.values[0];
                    lastValueY = event.values[1];
                    lastValueZ = event.values[2];

                    // count is never reset, so only the first evaluated sample of this service's
                    // life is left out of movement counting.
                    if (count >= 1) {
                        if (Math.abs(filteredValueX) >= 2) movementCounter++;
                        if (Math.abs(filteredValueY) >= 2) movementCounter++;
                        if (Math.abs(filteredValueZ) >= 2) movementCounter++;
                    }

                    // Any axis over the threshold sets a new baseline and clears the counter, then
                    // tries a reconnect only if the device exists, is not connected, BLE is on and
                    // no scan is running.
                    if (movementCounter > 0) {
                        isFirstSensorDataPoint = true;
                        movementCounter = 0;
                        if (StartApplication.getDevice() != null && !StartApplication.getDevice().is(BleDeviceState.CONNECTED) && leManager.isBleActive() && !leManager.getSweetBlueManager().isScanning()) {
                            if (StartApplication.getLock().isNoBond()) {
                                // For no-bond locks a reconnect is skipped during a DFU process so
                                // the update is not disturbed.
                                if (!noBondManager.isDfuProcess()) {
                                    Log.i(LOG_TAG, "######### RECONNECT FROM SENSOR SERVICE ACCEL SENSOR ##########");
                                    leManager.getSweetBlueManager().pushWakeLock();
                                    leDevice.reconnectInBackground();
                                }
                            } else {
                                Log.i(LOG_TAG, "######### RECONNECT FROM SENSOR SERVICE ACCEL SENSOR ##########");
                                leManager.getSweetBlueManager().pushWakeLock();
                                leDevice.reconnectInBackground();
                            }
                        }
                    }
                    count++;
                }
                break;
            // Every detected step attempts a direct reconnect under the same conditions as the
            // accelerometer path, apart from the baseline filtering.
            case Sensor.TYPE_STEP_DETECTOR:
                if (StartApplication.getDevice() != null && StartApplication.getDevice().is(BleDeviceState.CONNECTED) == false) {
                    if (leManager.isBleActive() && !leManager.getSweetBlueManager().isScanning())
                        if (StartApplication.getLock().isNoBond()) {
                            if (!noBondManager.isDfuProcess()) {
                                Log.d(LOG_TAG, "######### RECONNECT FROM SENSOR SERVICE STEPSENSOR ##########");
                                leManager.getSweetBlueManager().pushWakeLock();
                                leDevice.reconnect();
                            }
                        } else {
                            Log.d(LOG_TAG, "######### RECONNECT FROM SENSOR SERVICE STEPSENSOR ##########");
                            leManager.getSweetBlueManager().pushWakeLock();
                            leDevice.reconnect();
                        }
                }
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Sends an intent with the given action back to this service, so the work goes through
     * onStartCommand and its lock, loading and mode checks rather than running directly.
     */
    private void startNewCommand(String intentActionOrStartId) {
        Log.d(LOG_TAG, "startNewCommand: " + intentActionOrStartId);
        Intent intent = new Intent(this, LEService.class);
        intent.setAction(intentActionOrStartId);
        startService(intent);
    }

    /**
     * Background scanning is only used from Oreo on; on older versions this does nothing.
     */
    private void stopScan() {
        Log.d(LOG_TAG, "stopScan");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) leDevice.stopInBackgroundScan();
    }

    private void scanForDevice() {
        Log.d(LOG_TAG, "scanForDevice: " + leDevice + " " + StartApplication.getDevice());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) leDevice.scanInBackground();
    }

    /**
     * If the phone is already connected to this device at the OS level, only the notification is
     * cleared. Otherwise the service is promoted to the foreground with notification 121 before
     * reconnecting, and on Android S and later a refused promotion is logged and the reconnect
     * still goes ahead.
     */
    private void connectToDevice() {
        stopScan();
        Log.d(LOG_TAG, "connectToDevice");
        if (StartApplication.getDevice() != null && UtilsLE.isConnectedToSpecificDeviceNative()) {
            startNewCommand(ACTION_INTENT_CLEAR_NOTIFICATION);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    startForeground(121, notification);
                } catch (ForegroundServiceStartNotAllowedException e) {
                    Log.e(LOG_TAG, "Cannot start service as in foreground! Battery optimization not turned off by user " +
                            "or missing permission SYSTEM_ALERT_WINDOW", e);
                }
            } else startForeground(121, notification);
            leDevice.reconnectInBackground();
        }
    }

    /**
     * Clears the notification and rebuilds the managers and listener wiring.
     */
    private void refresh() {
        clearNotification();
        initManagers();
    }

    /**
     * On Xiaomi devices the notification and foreground state are kept. Elsewhere notification 121
     * is cancelled and foreground mode is dropped together with its notification.
     */
    private void clearNotification() {
        if (!Utils.isXiaomi()) {
            NotificationManager notificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationMgr.cancel(121);
            stopForeground(true);
        }
    }

    /**
     * Drops foreground mode before stopSelf so the notification is removed together with the
     * service.
     */
    private void stopService() {
        Log.d(LOG_TAG, "LEService stopped!");
        stopForeground(true);
        stopSelf();
    }

    /**
     * Wires the singleton manager, no-bond manager and device to this service, and can run again
     * on refresh, re-init actions and sensor callbacks.
     */
    private void initManagers() {
        Log.d(LOG_TAG, "initLe: ");
        leManager = LEManagerImpl.getInstance();
        leManager.init(this);
        leManager.registerListener(this);
        noBondManager = NoBondManagerImpl.getInstance();
        // If no device is set, one is created from the last saved address. An invalid address
        // throws IllegalArgumentException, which is logged, leaving the device null for the checks
        // elsewhere.
        if (StartApplication.getDevice() == null) {
            try {
                StartApplication.setDevice(leManager.newDevice(sharedPreferencesManager.load("LAST_SELECTED_DEVICE", "")));
            } catch (IllegalArgumentException e) {
                Log.w(LOG_TAG, "initManagers: not valid ble address: " + sharedPreferencesManager.load("LAST_SELECTED_DEVICE", ""));
            }
        }
        leDevice = LEDeviceImpl.getInstance();
        leDevice.init();
        leDeviceState = leDevice.getLEDeviceState();
        leDeviceState.registerListener(this);
    }

    /**
     * The service stays in the background with a connect notification when battery optimization
     * runs on a non-Xiaomi phone or automatic reconnect is off. Otherwise it becomes a foreground
     * service with id 121.
     */
    private void initForeground() {
        if (Utils.isOreoOrHigher()) {
            // Notification channels are only available on API 26+
            NotificationManagerHelper.createLEServiceChannel(this);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "NOTIFY_CHANNEL_LE_SERVICE_ID");
            if ((!Utils.isXiaomi() && StartApplication.getSettings().isBatteryOptimizing()) || !StartApplication.getSettings().isAutomacticReconnect()) {
                Log.d(LOG_TAG, "initForeground: Not calling startForeground");
                notification = mBuilder.setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                        .setSmallIcon(R.drawable.ilockit_app_drawer_alpha)
                        .setPriority(NotificationCompat.PRIORITY_MIN)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(getString(R.string.progress_connect))
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .build();

            } else {
                Log.d(LOG_TAG, "initForeground: Calling startForeground");
                notification = mBuilder
                        .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                        .setSmallIcon(R.drawable.ilockit_app_drawer_alpha)
                        .setPriority(NotificationCompat.PRIORITY_MIN)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(getString(R.string.forground_service_text))
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .build();

                // From Android S on, startForeground can throw while the app is in the background,
                // so the failure is logged and the service carries on without foreground status.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    try {
                        startForeground(121, notification);
                    } catch (ForegroundServiceStartNotAllowedException e) {
                        Log.e(LOG_TAG, "Cannot start service as in foreground! Battery optimization not turned off by user " +
                                "or missing permission SYSTEM_ALERT_WINDOW", e);
                    }
                } else
                    startForeground(121, notification);

            }

        }
    }


    /**
     * Same choice as initForeground but without a channel, and the service becomes a foreground
     * service only when automatic reconnect is enabled.
     */
    private void initForegroundPreOreo() {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        if (StartApplication.getSettings().isAutomacticReconnect()) {

            notification = mBuilder
                    .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    .setSmallIcon(R.drawable.ilockit_app_drawer_alpha)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.forground_service_text))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    startForeground(121, notification);
                } catch (ForegroundServiceStartNotAllowedException e) {
                    Log.e(LOG_TAG, "Cannot start service as in foreground! Battery optimization not turned off " +
                            "by user or missing permission SYSTEM_ALERT_WINDOW", e);
                }
            } else
                startForeground(121, notification);

        } else {

            // Only built here, not shown; connectToDevice may later show it through
            // startForeground.
            notification = mBuilder
                    .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    .setSmallIcon(R.drawable.ilockit_app_drawer_alpha)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.progress_connect))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();
        }
    }

}
