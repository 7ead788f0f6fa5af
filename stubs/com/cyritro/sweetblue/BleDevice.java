// Stand-in for the SweetBlue BLE library (not served by any registry): a small working replacement
// with only the members the app calls, run against the stand-in locks of package standin.lock.
package com.cyritro.sweetblue;

import android.bluetooth.BluetoothDevice;

import com.cyritro.sweetblue.utils.Interval;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import standin.lock.Peripheral;
import standin.lock.StandInLocks;

import static com.cyritro.sweetblue.BleDeviceState.*;

/**
 * One object per MAC address. GATT operations run one at a time in call order; every event
 * arrives on the main thread.
 */
public class BleDevice {

    private static final int CONNECT_TRIES = 2;

    private final BleManager manager;
    private final String macAddress;
    String nameNative = "";
    int rssi = -100;

    private final EnumSet<BleDeviceState> states = EnumSet.of(DISCONNECTED);
    private DeviceStateListener stateListener;
    private DeviceConnectListener connectListener;
    private BondListener bondListener;
    private NotificationListener notificationListener;
    private DeviceReconnectFilter reconnectFilter;

    private Peripheral peripheral;
    private final List<BleService> services = new ArrayList<>();
    private final List<BleCharacteristic> characteristics = new ArrayList<>();
    private final Map<UUID, List<UUID>> gatt = new HashMap<>();
    private final Map<UUID, BleNotify> notifies = new HashMap<>();
    private final ArrayDeque<Runnable> queue = new ArrayDeque<>();
    private boolean busy;
    // bumped on every connect, disconnect and drop, so late posts of an old link are ignored
    private int session;
    private int failures;

    BleDevice(BleManager manager, String macAddress) {
        this.manager = manager;
        this.macAddress = macAddress;
        Peripheral p = StandInLocks.find(macAddress);
        if (p != null) {
            nameNative = p.getName();
            if (p.isBonded()) {
                states.add(BONDED);
            }
        }
    }

    static String normalize(String name) {
        return name == null ? "" : name.toLowerCase(Locale.ROOT).replaceAll("\\s", "");
    }

    //--- identity

    public String getMacAddress() {
        return macAddress;
    }

    public String getName_native() {
        return nameNative;
    }

    public String getName_normalized() {
        return normalize(nameNative);
    }

    public int getRssi() {
        return rssi;
    }

    public BluetoothDevice getNative() {
        return manager.adapter().getRemoteDevice(macAddress);
    }

    public List<BleCharacteristic> getNativeCharacteristics_List() {
        return new ArrayList<>(characteristics);
    }

    public List<BleService> getNativeServices_List() {
        return new ArrayList<>(services);
    }

    public boolean is(BleDeviceState state) {
        return states.contains(state);
    }

    //--- listeners

    public void setListener_State(DeviceStateListener listener) {
        stateListener = listener;
    }

    public void popListener_State() {
        stateListener = null;
    }

    public void setListener_Connect(DeviceConnectListener listener) {
        connectListener = listener;
    }

    public void popListener_Connect() {
        connectListener = null;
    }

    public void setListener_Bond(BondListener listener) {
        bondListener = listener;
    }

    public void setListener_Notification(NotificationListener listener) {
        notificationListener = listener;
    }

    /** null falls back to the manager config's filter. */
    public void setListener_Reconnect(DeviceReconnectFilter filter) {
        reconnectFilter = filter;
    }

    //--- connection

    public void connect(DeviceConnectListener listener) {
        connectListener = listener;
        if (is(CONNECTED)) {
            post(() -> fireConnect(null, false));
            return;
        }
        if (is(CONNECTING_OVERALL)) {
            return;
        }
        failures = 0;
        attempt();
    }

    private void attempt() {
        final int id = ++session;
        change(EnumSet.of(CONNECTING_OVERALL, CONNECTING, BLE_CONNECTING), EnumSet.of(DISCONNECTED));
        post(() -> {
            if (id != session) {
                return;
            }
            if (!open()) {
                failures++;
                boolean retry = failures < CONNECT_TRIES;
                change(retry ? EnumSet.noneOf(BleDeviceState.class) : EnumSet.of(DISCONNECTED),
                        retry ? EnumSet.of(CONNECTING, BLE_CONNECTING) : EnumSet.of(CONNECTING_OVERALL, CONNECTING, BLE_CONNECTING,
                                RECONNECTING_SHORT_TERM, RECONNECTING_LONG_TERM));
                fireConnect(DeviceConnectListener.Status.NATIVE_CONNECTION_FAILED, retry);
                if (retry) {
                    manager.handler().postDelayed(() -> {
                        if (id == session) {
                            attempt();
                        }
                    }, Interval.ONE_SEC.millis());
                }
            }
        });
    }

    /** Connects to the stand-in lock with this MAC if it is in range and free. */
    private boolean open() {
        // Finds a lock through StandInLocks instead of opening a GATT connection through the
        // Android Bluetooth stack as SweetBlue does, and reports failure when no such lock is in
        // range or it is already connected.
        Peripheral p = StandInLocks.find(macAddress);
        if (p == null || p.isConnected() || !manager.is(BleManagerState.ON)) {
            return false;
        }
        final int id = ++session;
        peripheral = p;
        nameNative = p.getName();
        rssi = p.getRssi();
        services.clear();
        characteristics.clear();
        gatt.clear();
        for (Map.Entry<UUID, List<UUID>> e : p.services().entrySet()) {
            services.add(new BleService(e.getKey()));
            gatt.put(e.getKey(), e.getValue());
            for (UUID c : e.getValue()) {
                characteristics.add(new BleCharacteristic(c));
            }
        }
        p.connect(new Peripheral.Link() {
            @Override
            public void notify(UUID charUuid, byte[] value) {
                post(() -> {
                    if (id == session) {
                        onNotification(charUuid, value);
                    }
                });
            }

            @Override
            public void drop() {
                post(() -> {
                    if (id == session) {
                        onDropped();
                    }
                });
            }
        });
        change(EnumSet.of(SERVICES_DISCOVERED), EnumSet.of(CONNECTING, BLE_CONNECTING));
        EnumSet<BleDeviceState> entered = EnumSet.of(CONNECTED, INITIALIZED);
        EnumSet<BleDeviceState> exited = EnumSet.of(DISCONNECTED, CONNECTING_OVERALL, RECONNECTING_SHORT_TERM, RECONNECTING_LONG_TERM);
        (p.isBonded() ? entered : exited).add(BONDED);
        change(entered, exited);
        failures = 0;
        fireConnect(null, false);
        BondFilter autoBond = manager.config.bondFilter;
        if (autoBond != null && !is(BONDED) && autoBond.onEvent(this, 0)) {
            bond(null);
        }
        return true;
    }

    public void disconnect() {
        release();
        change(EnumSet.of(DISCONNECTED), EnumSet.of(CONNECTING_OVERALL, CONNECTING, BLE_CONNECTING, SERVICES_DISCOVERED,
                CONNECTED, INITIALIZED, RECONNECTING_SHORT_TERM, RECONNECTING_LONG_TERM));
    }

    /** Lets go of the lock without events (the process that used this device is gone). */
    void release() {
        session++;
        if (peripheral != null) {
            peripheral.disconnect();
        }
        closeLink();
    }

    private void closeLink() {
        peripheral = null;
        notifies.clear();
    }

    /** The lock ended the connection: ask the reconnect filter, all in one state event. */
    private void onDropped() {
        session++;
        closeLink();
        boolean again = askReconnect(1, true);
        EnumSet<BleDeviceState> entered = EnumSet.of(DISCONNECTED);
        if (again) {
            entered.add(RECONNECTING_SHORT_TERM);
        }
        change(entered, EnumSet.of(SERVICES_DISCOVERED, CONNECTED, INITIALIZED));
        if (again) {
            scheduleReconnect(1, true);
        } else {
            giveUpOrLongTerm();
        }
    }

    private boolean askReconnect(int attempt, boolean shortTerm) {
        DeviceReconnectFilter filter = reconnectFilter != null ? reconnectFilter : manager.config.reconnectFilter;
        return filter != null && filter.onEvent(new DeviceReconnectFilter.ReconnectEvent(this, attempt, shortTerm));
    }

    private void scheduleReconnect(final int attempt, final boolean shortTerm) {
        final int id = ++session;
        Interval wait = shortTerm ? Interval.ONE_SEC : Interval.TEN_SECS;
        manager.handler().postDelayed(() -> {
            if (id != session) {
                return;
            }
            if (!open()) {
                failures++;
                fireConnect(DeviceConnectListener.Status.ROGUE_DISCONNECT, true);
                if (askReconnect(attempt + 1, shortTerm)) {
                    scheduleReconnect(attempt + 1, shortTerm);
                } else if (shortTerm) {
                    giveUpOrLongTerm();
                } else {
                    giveUp();
                }
            }
        }, wait.millis());
    }

    private void giveUpOrLongTerm() {
        if (askReconnect(1, false)) {
            change(EnumSet.of(RECONNECTING_LONG_TERM), EnumSet.of(RECONNECTING_SHORT_TERM));
            scheduleReconnect(1, false);
        } else {
            giveUp();
        }
    }

    private void giveUp() {
        change(EnumSet.noneOf(BleDeviceState.class), EnumSet.of(RECONNECTING_SHORT_TERM, RECONNECTING_LONG_TERM));
        fireConnect(DeviceConnectListener.Status.ROGUE_DISCONNECT, false);
    }

    private void fireConnect(DeviceConnectListener.Status failure, boolean retrying) {
        DeviceConnectListener.ConnectFailEvent fail = failure == null ? null
                : new DeviceConnectListener.ConnectFailEvent(failure, failures);
        final DeviceConnectListener.ConnectEvent event = new DeviceConnectListener.ConnectEvent(this, fail, retrying);
        post(() -> {
            if (connectListener != null) {
                connectListener.onEvent(event);
            }
        });
    }

    //--- bonding

    public void bond(BondListener listener) {
        post(() -> bond(listener, 0));
    }

    private void bond(BondListener listener, int retry) {
        BondListener target = listener != null ? listener : bondListener;
        BondListener.Status status;
        Peripheral p = peripheral != null ? peripheral : StandInLocks.find(macAddress);
        if (is(BONDED)) {
            status = BondListener.Status.ALREADY_BONDING_OR_BONDED;
        } else if (p != null && p.bond()) {
            change(EnumSet.of(BONDED), EnumSet.noneOf(BleDeviceState.class));
            status = BondListener.Status.SUCCESS;
        } else if (manager.config.bondRetryFilter != null && manager.config.bondRetryFilter.onEvent(this, retry + 1)) {
            manager.handler().postDelayed(() -> bond(listener, retry + 1), Interval.ONE_SEC.millis());
            return;
        } else {
            status = BondListener.Status.FAILED;
        }
        if (target != null) {
            target.onEvent(new BondListener.BondEvent(this, status));
        }
    }

    public void unbond() {
        Peripheral p = peripheral != null ? peripheral : StandInLocks.find(macAddress);
        if (p != null) {
            p.unbond();
        }
        change(EnumSet.noneOf(BleDeviceState.class), EnumSet.of(BONDED));
    }

    public void clearAllData() {
        unbond();
        undiscover();
    }

    public void undiscover() {
        manager.undiscover(this);
    }

    //--- GATT operations

    public void read(BleRead read) {
        enqueue(() -> doRead(read));
    }

    public void readMany(Collection<BleRead> reads) {
        for (BleRead read : reads) {
            read(read);
        }
    }

    public void write(BleWrite write) {
        write(write, null);
    }

    public void write(BleWrite write, ReadWriteListener listener) {
        enqueue(() -> {
            ReadWriteListener.Status status = check(write.serviceUuid, write.charUuid);
            if (status == ReadWriteListener.Status.SUCCESS && !peripheral.write(write.charUuid, write.data.clone())) {
                status = ReadWriteListener.Status.FAILED_TO_SEND_OUT;
            }
            if (listener != null) {
                listener.onEvent(new ReadWriteListener.ReadWriteEvent(this, write.charUuid, write.data, status, rssi));
            }
        });
    }

    public void readRssi(ReadWriteListener listener) {
        enqueue(() -> {
            ReadWriteListener.Status status = peripheral == null ? ReadWriteListener.Status.NOT_CONNECTED : ReadWriteListener.Status.SUCCESS;
            if (peripheral != null) {
                rssi = peripheral.getRssi();
            }
            listener.onEvent(new ReadWriteListener.ReadWriteEvent(this, null, null, status, rssi));
        });
    }

    public void enableNotify(BleNotify notify) {
        enqueue(() -> {
            boolean ok = check(notify.serviceUuid, notify.charUuid) == ReadWriteListener.Status.SUCCESS;
            if (ok) {
                notifies.put(notify.charUuid, notify);
            }
            NotificationListener l = notify.listener != null ? notify.listener : notificationListener;
            if (l != null) {
                l.onEvent(new NotificationListener.NotificationEvent(this, notify.charUuid, null,
                        NotificationListener.Type.ENABLING_NOTIFICATION, ok));
            }
        });
    }

    public void enableNotifies(Collection<BleNotify> notifies) {
        for (BleNotify notify : notifies) {
            enableNotify(notify);
        }
    }

    /** Absent characteristics are ignored. */
    public void disableNotify(BleNotify notify) {
        enqueue(() -> notifies.remove(notify.charUuid));
    }

    public void disableNotifies(Collection<BleNotify> notifies) {
        for (BleNotify notify : notifies) {
            disableNotify(notify);
        }
    }

    private void doRead(BleRead read) {
        ReadWriteListener.Status status = check(read.serviceUuid, read.charUuid);
        byte[] data = null;
        if (status == ReadWriteListener.Status.SUCCESS) {
            data = peripheral.read(read.charUuid);
            if (data == null) {
                status = ReadWriteListener.Status.FAILED_TO_SEND_OUT;
            }
        }
        if (read.listener != null) {
            read.listener.onEvent(new ReadWriteListener.ReadWriteEvent(this, read.charUuid, data, status, rssi));
        }
    }

    /** A null service matches any service. */
    private ReadWriteListener.Status check(UUID service, UUID characteristic) {
        if (peripheral == null) {
            return ReadWriteListener.Status.NOT_CONNECTED;
        }
        for (Map.Entry<UUID, List<UUID>> e : gatt.entrySet()) {
            if ((service == null || service.equals(e.getKey())) && e.getValue().contains(characteristic)) {
                return ReadWriteListener.Status.SUCCESS;
            }
        }
        return ReadWriteListener.Status.NO_MATCHING_TARGET;
    }

    private void onNotification(UUID charUuid, byte[] value) {
        BleNotify notify = notifies.get(charUuid);
        if (notify == null) {
            return;
        }
        NotificationListener l = notify.listener != null ? notify.listener : notificationListener;
        if (l != null) {
            l.onEvent(new NotificationListener.NotificationEvent(this, notify.charUuid, value,
                    NotificationListener.Type.NOTIFICATION, true));
        }
    }

    //--- plumbing

    private void enqueue(Runnable op) {
        queue.add(op);
        pump();
    }

    private void pump() {
        if (busy || queue.isEmpty()) {
            return;
        }
        busy = true;
        final Runnable op = queue.poll();
        post(() -> {
            busy = false;
            op.run();
            pump();
        });
    }

    private void post(Runnable r) {
        manager.handler().post(r);
    }

    /** Applies the change now and posts one event with what really changed. */
    private void change(Set<BleDeviceState> enter, Set<BleDeviceState> exit) {
        EnumSet<BleDeviceState> entered = EnumSet.noneOf(BleDeviceState.class);
        EnumSet<BleDeviceState> exited = EnumSet.noneOf(BleDeviceState.class);
        for (BleDeviceState s : exit) {
            if (states.remove(s)) {
                exited.add(s);
            }
        }
        for (BleDeviceState s : enter) {
            if (states.add(s)) {
                entered.add(s);
            }
        }
        if (entered.isEmpty() && exited.isEmpty()) {
            return;
        }
        final DeviceStateListener.StateEvent event = new DeviceStateListener.StateEvent(this, entered, exited);
        post(() -> {
            if (stateListener != null) {
                stateListener.onEvent(event);
            }
        });
    }

    @Override
    public String toString() {
        return "BleDevice " + macAddress + " " + states;
    }
}
