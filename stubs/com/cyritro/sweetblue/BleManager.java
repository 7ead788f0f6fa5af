// Stand-in for the SweetBlue BLE library (not served by any registry): a small working replacement
// with only the members the app calls, run against the stand-in locks of package standin.lock.
package com.cyritro.sweetblue;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import standin.lock.Peripheral;
import standin.lock.StandInLocks;

/**
 * One manager per process. Scans see the stand-in locks in range; every event is posted to the
 * main thread.
 */
public class BleManager {

    private static BleManager instance;

    private Handler handler;
    private Context context;
    BleManagerConfig config = new BleManagerConfig();
    private final Map<String, BleDevice> devices = new LinkedHashMap<>();
    private final Set<String> discovered = new HashSet<>();
    private final EnumSet<BleManagerState> states = EnumSet.noneOf(BleManagerState.class);
    private ManagerStateListener stateListener;
    private DiscoveryListener discoveryListener;
    private ScanOptions scan;
    private int scanId;

    private BleManager() {
    }

    /** The manager of this process; a new Application (a restarted process) gets a new one. */
    public static synchronized BleManager get(Context context, BleManagerConfig config) {
        Context app = context == null ? null
                : context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || (app != null && instance.context != null && instance.context != app)) {
            if (instance != null) {
                instance.scanId++;
                instance.scan = null;
                for (BleDevice device : instance.devices.values()) {
                    device.release();
                }
            }
            instance = new BleManager();
        }
        if (app != null) {
            instance.context = app;
        }
        if (config != null) {
            instance.setConfig(config);
        }
        if (instance.adapter() != null && instance.adapter().isEnabled()) {
            instance.states.add(BleManagerState.ON);
        }
        return instance;
    }

    public BleDevice newDevice(String macAddress) {
        String mac = macAddress == null ? "" : macAddress.toUpperCase(Locale.ROOT);
        if (!BluetoothAdapter.checkBluetoothAddress(mac)) {
            throw new IllegalArgumentException("not a MAC address: " + macAddress);
        }
        BleDevice device = devices.get(mac);
        if (device == null) {
            device = new BleDevice(this, mac);
            devices.put(mac, device);
        }
        return device;
    }

    public List<BleDevice> getDevices_List() {
        return new ArrayList<>(devices.values());
    }

    public List<BleDevice> getDevices_List(BleDeviceState state) {
        List<BleDevice> list = new ArrayList<>();
        for (BleDevice device : devices.values()) {
            if (device.is(state)) {
                list.add(device);
            }
        }
        return list;
    }

    /** The devices found by a platform scan that delivers its results to a PendingIntent. */
    public List<BleDevice> getDevices(Intent intent) {
        List<BleDevice> list = new ArrayList<>();
        ArrayList<ScanResult> results = intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
        if (results != null) {
            for (ScanResult result : results) {
                BleDevice device = newDevice(result.getDevice().getAddress());
                device.rssi = result.getRssi();
                list.add(device);
            }
        }
        return list;
    }

    //--- scanning

    public void startScan(ScanOptions options) {
        stopScan();
        if (options.discoveryListener != null) {
            discoveryListener = options.discoveryListener;
        }
        scan = options;
        startWindow(++scanId);
    }

    private void startWindow(int id) {
        if (id != scanId || scan == null) {
            return;
        }
        if (!is(BleManagerState.ON)) {
            scan = null;
            return;
        }
        change(EnumSet.of(BleManagerState.STARTING_SCAN), EnumSet.noneOf(BleManagerState.class));
        change(EnumSet.of(BleManagerState.SCANNING), EnumSet.of(BleManagerState.STARTING_SCAN));
        final ScanOptions options = scan;
        handler().post(() -> {
            if (id == scanId) {
                discover(options);
            }
        });
        if (options.scanTime != null) {
            handler().postDelayed(() -> endWindow(id), options.scanTime.millis());
        }
    }

    private void endWindow(int id) {
        if (id != scanId || scan == null) {
            return;
        }
        ScanOptions options = scan;
        change(EnumSet.noneOf(BleManagerState.class), EnumSet.of(BleManagerState.SCANNING));
        if (options.pauseTime != null) {
            handler().postDelayed(() -> startWindow(id), options.pauseTime.millis());
        } else {
            scan = null;
        }
    }

    private void discover(ScanOptions options) {
        for (Peripheral lock : StandInLocks.inRange()) {
            if (!lock.isAdvertising()) {
                continue;
            }
            ScanFilter.ScanEvent event = new ScanFilter.ScanEvent(lock.getName(), lock.getMacAddress(),
                    adapter().getRemoteDevice(lock.getMacAddress()));
            if (options.filter != null && !options.filter.onEvent(event).ack()) {
                continue;
            }
            BleDevice device = newDevice(lock.getMacAddress());
            device.nameNative = lock.getName();
            device.rssi = lock.getRssi();
            DiscoveryListener.LifeCycle lifeCycle = discovered.add(device.getMacAddress())
                    ? DiscoveryListener.LifeCycle.DISCOVERED : DiscoveryListener.LifeCycle.REDISCOVERED;
            if (discoveryListener != null) {
                discoveryListener.onEvent(new DiscoveryListener.DiscoveryEvent(device, lifeCycle));
            }
        }
    }

    void undiscover(BleDevice device) {
        discovered.remove(device.getMacAddress());
    }

    public void stopScan() {
        scanId++;
        scan = null;
        EnumSet<BleManagerState> exited = EnumSet.of(BleManagerState.SCANNING, BleManagerState.STARTING_SCAN);
        exited.retainAll(states);
        if (!exited.isEmpty()) {
            change(EnumSet.noneOf(BleManagerState.class), exited);
        }
    }

    /** Stops the scan that runs with this filter. */
    public void stopScan(ScanFilter filter) {
        if (scan != null && scan.filter == filter) {
            stopScan();
        }
    }

    /** Stops a platform scan that delivers to this PendingIntent. */
    public void stopScan(PendingIntent pendingIntent) {
        BluetoothLeScanner scanner = adapter() == null ? null : adapter().getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(pendingIntent);
        }
    }

    public boolean isScanning() {
        return states.contains(BleManagerState.SCANNING) || states.contains(BleManagerState.STARTING_SCAN);
    }

    //--- adapter state and lifecycle

    public boolean is(BleManagerState state) {
        if (state == BleManagerState.ON) {
            return adapter() != null && adapter().isEnabled();
        }
        return states.contains(state);
    }

    public void turnOn() {
        if (adapter() != null && !adapter().isEnabled()) {
            adapter().enable();
        }
        if (is(BleManagerState.ON) && !states.contains(BleManagerState.ON)) {
            change(EnumSet.of(BleManagerState.ON), EnumSet.noneOf(BleManagerState.class));
        }
    }

    public void turnOff() {
        stopScan();
        disconnectAll();
        if (config.undiscoverDeviceWhenBleTurnsOff) {
            discovered.clear();
        }
        if (adapter() != null && adapter().isEnabled()) {
            adapter().disable();
        }
        if (states.contains(BleManagerState.ON)) {
            change(EnumSet.noneOf(BleManagerState.class), EnumSet.of(BleManagerState.ON));
        }
    }

    /** Stops scanning and disconnects; the manager stays usable through get(). */
    public void shutdown() {
        stopScan();
        disconnectAll();
    }

    public void reset(ResetListener listener) {
        turnOff();
        turnOn();
        if (listener != null) {
            handler().post(() -> listener.onEvent(new ResetListener.ResetEvent()));
        }
    }

    /**
     * Does nothing in this stub, unlike SweetBlue, which acquires a wake lock so the CPU stays
     * awake during long Bluetooth work.
     */
    public void pushWakeLock() {
    }

    /**
     * Does nothing in this stub, unlike SweetBlue, which releases the wake lock taken by
     * pushWakeLock.
     */
    public void popWakeLock() {
    }

    private void disconnectAll() {
        for (BleDevice device : devices.values()) {
            device.disconnect();
        }
    }

    //--- listeners and config

    public void setListener_State(ManagerStateListener listener) {
        stateListener = listener;
    }

    public void setListener_Discovery(DiscoveryListener listener) {
        discoveryListener = listener;
    }

    public BleManagerConfig getConfigClone() {
        return config.clone();
    }

    public void setConfig(BleManagerConfig config) {
        this.config = config.clone();
    }

    public BluetoothManager getNative() {
        return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    Handler handler() {
        if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    BluetoothAdapter adapter() {
        return context == null ? null : getNative().getAdapter();
    }

    private void change(Set<BleManagerState> entered, Set<BleManagerState> exited) {
        states.addAll(entered);
        states.removeAll(exited);
        final ManagerStateListener.StateEvent event = new ManagerStateListener.StateEvent(entered, exited);
        handler().post(() -> {
            if (stateListener != null) {
                stateListener.onEvent(event);
            }
        });
    }
}
