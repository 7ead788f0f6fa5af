/*
 * Implements LEManager as a lazily created singleton wrapping a SweetBlue BleManager. init stores
 * the context, builds the configuration and manager in setConfig, and forwards manager state
 * events to observers. setDevice then creates the BleDevice for the chosen lock and publishes it,
 * with the lock, key fob and settings, on StartApplication. scanAndConnect runs periodic scans and
 * collects devices named ilockit in deviceList. After each scan round it looks up the stored
 * locks, drops the known ones and hands the rest, strongest signal first, to LEDeviceImpl for
 * connection. On every third round it reports a search error instead.
 */
package de.talrolor.haveltec.ilockit.bluetooth.manager;

import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.cyritro.sweetblue.BleDevice;
import com.cyritro.sweetblue.BleDeviceState;
import com.cyritro.sweetblue.BleManager;
import com.cyritro.sweetblue.BleManagerConfig;
import com.cyritro.sweetblue.BleManagerState;
import com.cyritro.sweetblue.BleScanPower;
import com.cyritro.sweetblue.DiscoveryListener;
import com.cyritro.sweetblue.LogOptions;
import com.cyritro.sweetblue.ManagerStateListener;
import com.cyritro.sweetblue.ResetListener;
import com.cyritro.sweetblue.ScanFilter;
import com.cyritro.sweetblue.ScanOptions;
import com.cyritro.sweetblue.utils.Interval;

import de.talrolor.haveltec.ilockit.bluetooth.LEBond;
import de.talrolor.haveltec.ilockit.bluetooth.ReconnectFilter;
import de.talrolor.haveltec.ilockit.bluetooth.UtilsLE;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDevice;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDeviceImpl;
import de.talrolor.haveltec.ilockit.common.BaseObservable;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.helper.Permissions;
import de.talrolor.haveltec.ilockit.helper.Utils;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.settings.Settings;
import de.talrolor.haveltec.ilockit.screens.settings.keyfob.KeyFob;
import de.talrolor.haveltec.ilockit.screens.setup.SetUpErrorCallback;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbGetAllLocks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LEManagerImpl extends BaseObservable<LEManager.Listener> implements LEManager {
    private static final String LOG_TAG = LEManagerImpl.class.getName();
    /**
     * The single shared instance, created on the first getInstance call.
     */
    private static LEManagerImpl instance;
    /**
     * Null until setConfig runs; most methods call it without a null check, so init must come
     * first.
     */
    private BleManager bleManager;
    private BleManagerConfig config;
    private SharedPreferencesManager sharedPreferencesManager;
    private Context context;
    private LEBond leBond;
    private LEDevice leDevice;
    private SetUpErrorCallback setUpErrorCallback;

    /**
     * Holds devices named exactly ilockit, gathered by scanAndConnectListener; entries matching
     * stored locks are removed in getFilteredDeviceList, and the others stay across scan rounds.
     */
    private List<BleDevice> deviceList = new ArrayList<>();
    /**
     * Counts the scan rounds of scanAndConnect, cycling through 1, 2 and 3; the value 3 triggers
     * the search error.
     */
    private int scanCounter = 0;

    /**
     * Creates the instance lazily; the returned object has no BleManager until init is called.
     */
    public static LEManagerImpl getInstance() {
        if (instance == null) {
            instance = new LEManagerImpl();
        }
        return instance;
    }

    @Override
    public void init(Context context) {
        // setConfig passes this context to BleManager.get, so the context must be stored before
        // that call.
        this.context = context;
        // The preferences singleton must exist before setConfig fetches it with getInstance.
        SharedPreferencesManager.initializeInstance(context);

        this.leBond = new LEBond();

        setConfig();

        // Forward the BleManager state changes to the registered listeners.
        bleManager.setListener_State(managerStateListener);

    }

    @Override
    public void setConfig() {
        sharedPreferencesManager = SharedPreferencesManager.getInstance();

        // A fresh LEBond supplies the bond retry filter and, for the matching manufacturers below,
        // the bond filter.
        leBond = new LEBond();

        config = new BleManagerConfig();
        config.loggingOptions = LogOptions.ON;
        config.scanPower = BleScanPower.AUTO;
        config.autoEnableNotifiesOnReconnect = false;

        config.autoBondFixes = false;

        // Reads the lock from StartApplication, so a lock must be set before setConfig runs. Locks
        // without bonding never use GATT refresh; other locks use it only once the stored
        // firmware-update flag is true, which defaults to false.
        if (StartApplication.getLock().isNoBond()) {
            config.useGattRefresh = false;
        } else {

            config.useGattRefresh = sharedPreferencesManager.load("IS_FIRMWARE_UPDATE_FINISCHED", false);
        }

        config.bondRetryFilter = leBond.bondRetryFilter;

        config.undiscoverDeviceWhenBleTurnsOff = true;
        config.autoReconnectDeviceWhenBleTurnsBackOn = false;
        config.blockingShutdown = true;

        config.defaultDeviceStates = BleDeviceState.VALUES();

        config.reconnectFilter = ReconnectFilter.batteryOptimization();

        // Substring check on the manufacturer string exactly as the platform reports it; only
        // matching devices skip the forced bond dialog and use the LEBond bond filter.
        if(Build.MANUFACTURER.contains("sony") || Build.MANUFACTURER.contains("motorola")) {
            config.forceBondDialog = false;
            config.bondFilter = leBond.bondFilter;
        }

        // Builds or fetches the SweetBlue manager with the configuration assembled above.
        bleManager = BleManager.get(context, config);
    }

    @Override
    public BleDevice newDevice(String macAddress) {
        // On Android S or higher without Bluetooth permissions, returns null instead of a device,
        // so callers must handle null.
        if (Utils.isAndroidSOrHigher() && !Permissions.isBluetoothPermissionsGranted()) {
            Log.e(LOG_TAG, "newDevice: missing Bluetooth permission to create device!");
            return null;
        } else {
            return bleManager.newDevice(macAddress);
        }
    }


    @Override
    public void close() {
        // Does nothing when no device is selected, and the manager state listener then stays in
        // place.
        if (StartApplication.getDevice() != null) {
            StartApplication.getDevice().setListener_State(null);
            StartApplication.getDevice().setListener_Bond(null);
            StartApplication.getDevice().setListener_Reconnect(null);
            StartApplication.getDevice().setListener_Connect(null);
            StartApplication.getDevice().setListener_Notification(null);

            // Also clears the manager state listener, so LEManager observers receive no further
            // state events until init sets the forwarding listener again.
            bleManager.setListener_State(null);

            // Notifications are turned off before the disconnect is requested.
            LEDeviceImpl.getInstance().subscribeAllCharacteristics(false);
            StartApplication.getDevice().disconnect();
        }
    }


    @Override
    public void setDevice(Lock lock, Settings settingsObj, KeyFob keyFob) {
        // Without permissions no device is created, but the lock, key fob and settings below are
        // still stored, and any device set earlier still gets the reconnect listener.
        if (Utils.isAndroidSOrHigher() && !Permissions.isBluetoothPermissionsGranted()) {
            Log.e(LOG_TAG, "setDevice: missing Bluetooth permission - cannot create device!");
        } else {
            // Builds the manager if init has not run, attaching the forwarding state listener as
            // init does.
            if (bleManager == null) {
                setConfig();
                bleManager.setListener_State(managerStateListener);
            }
            BleDevice bleDevice = bleManager.newDevice(lock.getMacAddress());
            StartApplication.setDevice(bleDevice);
        }

        // Persists the lock's MAC under LAST_SELECTED_DEVICE; sharedPreferencesManager is assigned
        // in setConfig, so setConfig must have run before this.
        sharedPreferencesManager.save("LAST_SELECTED_DEVICE", lock.getMacAddress());

        StartApplication.setLock(lock);
        StartApplication.setKeyFob(keyFob);

        // Settings whose id is 123 are not published, and the settings already on StartApplication
        // stay in effect.
        if (settingsObj.getId() != 123) {
            StartApplication.setSettings(settingsObj);
        }

        // Checked again because the permission branch may have left no device set.
        if (StartApplication.getDevice() != null) {
            StartApplication.getDevice().setListener_Reconnect(ReconnectFilter.deviceReconnectFilter);
        }
    }

    @Override
    public List<BleDevice> getDevices_List() {
        return bleManager.getDevices_List();
    }

    @Override
    public void disconnectFromAllDevices() {
        // Only devices in the INITIALIZED state are disconnected; devices in other states are left
        // alone.
        List<BleDevice> deviceList = bleManager.getDevices_List(BleDeviceState.INITIALIZED);
        for (BleDevice device : deviceList) {
            device.disconnect();
        }
    }

    @Override
    public void shutdown() {
        bleManager.shutdown();
    }

    @Override
    public void resetBleStack(ResetListener listener) {
        bleManager.reset(listener);
    }

    @Override
    public void stopAllScanning() {
        bleManager.stopScan();

        // Clears the persisted background-scan flag so that readers of the flag see no scan
        // running.
        sharedPreferencesManager.save("IS_BACKGROUND_SCAN_RUNNING", false);
    }

    @Override
    public void toggleBLE(boolean enable) {
        if (enable) {
            bleManager.turnOn();
        } else {
            bleManager.turnOff();
        }
    }

    @Override
    public boolean isBleActive() {
        // True only while the manager is in the ON state.
        return bleManager.is(BleManagerState.ON);
    }

    @Override
    public void scan(ScanOptions scanOptions) {
        // Skips the scan while the current device is connecting, without telling the caller.
        if (UtilsLE.isBleConnecting(StartApplication.getDevice())) {
            Log.w(LOG_TAG, "scan: scan will not be executed because a connect is already running!");
            return;
        }
        bleManager.startScan(scanOptions);
    }

    @Override
    public void scanAndConnect() {
        if (UtilsLE.isBleConnecting(StartApplication.getDevice())) {
            Log.w(LOG_TAG, "scanAndConnect: scan will not be executed because a connect is already running!");
            return;
        }
        // Registers an inline state listener through the same setter init uses for
        // managerStateListener; each exit from SCANNING ends one round.
        bleManager.setListener_State(e -> {
            if (e.didEnter(BleManagerState.STARTING_SCAN)) {
                Log.d(LOG_TAG, "onEvent: MANAGER STARTING SCAN");
            } else if (e.didEnter(BleManagerState.SCANNING)) {
                Log.d(LOG_TAG, "onEvent: MANAGER SCANNING");
            } else if (e.didExit(BleManagerState.SCANNING)) {
                // Resetting before the increment makes the counter run 1, 2, 3, 1 and so on, so
                // the round after a 3 starts again at 1.
                if (scanCounter == 3) {
                    scanCounter = 0;
                }

                scanCounter++;

                Log.d(LOG_TAG, "onEvent: MANAGER EXIT SCANNING // SCAN COUNTER: " + scanCounter);
                // Stops the periodic scan so that each round is handled once before another scan
                // is started.
                bleManager.stopScan(scanAndConnectFilter);

                DbGetAllLocks dbGetAllLocks = new DbGetAllLocks(new DbGetAllLocks.DatabaseListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onGetLockList(List<Lock> locks) {
                        // Stored locks are removed from the discovered list, so only devices not
                        // yet in the database are offered for connection, strongest first.
                        List<BleDevice> bleDeviceList = getFilteredDeviceList(locks);
                        if (!bleDeviceList.isEmpty()) {
                            leDevice = LEDeviceImpl.getInstance();
                            leDevice.init(bleDeviceList);
                            leDevice.setUpConnect();
                        } else {
                            // With no candidates, starts another round, which registers this
                            // listener again and restarts the scan.
                            scanAndConnect();
                        }
                    }
                });

                // On the third round the database query is skipped and the search error is
                // reported instead; no new scan is started here.
                if (scanCounter == 3) {
                    Log.d(LOG_TAG, "SHOW SCAN ERROR LAYOUT!");

                    if (setUpErrorCallback != null) {
                        setUpErrorCallback.searchError();
                    }

                    bleManager.stopScan(scanAndConnectFilter);
                } else {
                    dbGetAllLocks.execute();
                }
            }
        });

        bleManager.startScan(getScanAndConnectOptions());
    }

    @Override
    public void scanForKeyFob(DiscoveryListener discoveryListener) {
        bleManager.startScan(getKeyFobScanOptions(discoveryListener));
    }

    /**
     * Filter for the scan for key fobs.
     */
    private final ScanFilter keyFobScanFilter = event -> {
        // Matches on the normalized name; only matching devices reach the discovery listener.
        if (event.name_normalized().contains("keyfob")) {
            return ScanFilter.Please.acknowledge();
        }
        return ScanFilter.Please.ignore();
    };

    /**
     *  Scans for the KeyFob with a 10 seconds scan period.
     */
    private ScanOptions getKeyFobScanOptions(DiscoveryListener discoveryListener) {
        return new ScanOptions()
                .withDiscoveryListener(discoveryListener)
                .withScanFilter(keyFobScanFilter)
                .scanFor(Interval.TEN_SECS);
    }

    /**
     *  Scan options for the periodic scan for ilockit devices.
     */
    private ScanOptions getScanAndConnectOptions() {
        final ScanOptions scanOptions = new ScanOptions();

        scanOptions.withScanFilter(scanAndConnectFilter)
                .withDiscoveryListener(scanAndConnectListener)
                .scanPeriodically(Interval.FIVE_SECS, Interval.ONE_SEC); //One Scan for 5 seconds and delay of 1 second
        return scanOptions;
    }

    @Override
    public void scanForDfuTarget(DiscoveryListener discoveryListener) {
        bleManager.startScan(getDfuTargetOptions(discoveryListener));
    }

    /**
     *  Scans for the dfu mode device with a 10 seconds scan period.
     */
    private ScanOptions getDfuTargetOptions(DiscoveryListener discoveryListener) {

        return new ScanOptions()
                .withScanFilter(dfuTargetScanFilter)
                .withDiscoveryListener(discoveryListener)
                .scanFor(Interval.TEN_SECS);
    }


    /**
     * Filter for the scan for the bootloader mode device, which advertises with the incremented MAC address.
     */
    private final ScanFilter dfuTargetScanFilter = new ScanFilter() {
        @Override
        public Please onEvent(ScanEvent scanEvent) {
            Log.d(LOG_TAG, "SCAN FOR DFU TARGET  " + scanEvent.macAddress() + " " + scanEvent.name_native());
            // Needs a selected device; acknowledges only scan results whose MAC contains the
            // incremented MAC of that device.
            if (scanEvent.macAddress().contains(UtilsLE.incrementedMacAddress(StartApplication.getDevice().getMacAddress()))) {
                return Please.acknowledge();
            } else {
                return Please.ignore();
            }
        }
    };

    /**
     * Scan filter that accepts devices whose name contains "ilockit". Then continue
     * to the scanning listener.
     */
    private final ScanFilter scanAndConnectFilter = e -> {
        Log.d(LOG_TAG, "Scan and Connect Filter " + e.name_normalized() + " " + e.name_native() + " " + e.macAddress() + " " + "flag: " + e.advertisingFlags());

        // Substring match, so names with more characters after ilockit pass here but are dropped
        // by the exact check in scanAndConnectListener.
        if (e.name_normalized().contains("ilockit")) {
            Log.d(LOG_TAG, "onEvent: SCAN FILTER found ilockit " + e.macAddress());
            return ScanFilter.Please.acknowledge();
        } else {
            return ScanFilter.Please.ignore();
        }
    };

    /**
     * Callback for results/updates from a BLE peripheral scan.
     */
    private final DiscoveryListener scanAndConnectListener = e -> {
        // Handles both first and repeated sightings; contains keeps the same device from being
        // added twice, and duplicate MACs are removed later in getFilteredDeviceList.
        if (e.was(DiscoveryListener.LifeCycle.DISCOVERED) || e.was(DiscoveryListener.LifeCycle.REDISCOVERED)) {
            if (e.device().getName_normalized().equals("ilockit")) {

                if (!deviceList.contains(e.device())) {
                    deviceList.add(e.device());
                }
            }
        }
    };

    /**
     * Removes from deviceList every discovered device whose MAC belongs to a stored lock, so
     * deviceList itself is changed. It then returns the remaining devices, one per MAC, sorted
     * from strongest to weakest RSSI.
     */
    private List<BleDevice> getFilteredDeviceList(List<Lock> lockList) {
        List<BleDevice> bleDeviceList = new ArrayList<>();

        Set<String> macAddressSet = new HashSet<>();

        for (Lock lock : lockList) {
            for (int i = 0; i < deviceList.size(); i++) {
                if (lock.getMacAddress().equals(deviceList.get(i).getMacAddress())) {
                    try {
                        Log.d(LOG_TAG, "DB LOCK " + lock.getMacAddress() + " LIST LOCK " + deviceList.get(i).getMacAddress());
                        BleDevice removedDevice = deviceList.remove(i);
                        Log.d(LOG_TAG, "REMOVE REDISCOVERED DB " + removedDevice.getName_native());
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }
        }

        for(BleDevice bleDevice : deviceList) {
            Log.d(LOG_TAG, "UNBEARBEITET " + bleDevice.getName_native());
        }

        // Remove duplicate entries
        for (BleDevice bleDevice : deviceList) {
            // Set.add returns false for a MAC already seen, so only the first device with each MAC
            // is kept.
            if (macAddressSet.add(bleDevice.getMacAddress())) {
                bleDeviceList.add(bleDevice);
            }
        }

        // Sort list by RSSI
        Collections.sort(bleDeviceList, new Comparator<BleDevice>() {
            @Override
            public int compare(BleDevice map, BleDevice t1) {
                // Sorts by descending RSSI: for devices at -70 and -40, compare gives -40 - (-70)
                // = 30, so the -40 device sorts first.
                return t1.getRssi() - map.getRssi();
            }
        });

        for(BleDevice bleDevice : bleDeviceList) {
            Log.d(LOG_TAG, "FINALBLELIST " + bleDevice.getName_native() + " RSSI: " + bleDevice.getRssi());
        }

        return bleDeviceList;
    }

    /**
     * Forwards the state events of the SweetBlue BleManager to the registered listeners.
     */
    private final ManagerStateListener managerStateListener = event -> {
        // Notifies every observer registered through BaseObservable, in the order that
        // getListeners returns them.
        for (LEManager.Listener listener : getListeners()) {
            listener.onManagerStateChanged(event);
        }
    };

    @Override
    public BleManager getSweetBlueManager() {
        return bleManager;
    }
    @Override
    public BluetoothLeScanner getLeScanner() {
        // Goes through SweetBlue's native wrapper to the platform adapter to return the Android LE
        // scanner.
        return bleManager.getNative().getAdapter().getBluetoothLeScanner();
    }

    @Override
    public void registerSetUpErrorCallback(SetUpErrorCallback setUpErrorCallback) {
        // Only one callback is kept, and a later registration replaces it; scanAndConnect calls it
        // on every third scan round.
        this.setUpErrorCallback = setUpErrorCallback;
    }
}
