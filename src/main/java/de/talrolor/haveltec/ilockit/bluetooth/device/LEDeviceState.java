/*
 * Single shared hub that turns SweetBlue device state events into app callbacks. Events arriving
 * through the public deviceStateListener field reach onDeviceStateEvent. There, each entered or
 * exited state is fanned out to registered Listeners, and connect and disconnect also reach a
 * separate set of ConnectionStateListeners. When a short-term reconnect begins and no Listener is
 * registered, it also starts LEService with ACTION_INIT_BLE.
 */
package de.talrolor.haveltec.ilockit.bluetooth.device;

import android.app.ForegroundServiceStartNotAllowedException;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.cyritro.sweetblue.BleDevice;
import com.cyritro.sweetblue.BleDeviceState;
import com.cyritro.sweetblue.DeviceStateListener;

import de.talrolor.haveltec.ilockit.bluetooth.services.LEService;
import de.talrolor.haveltec.ilockit.common.BaseObservable;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.helper.Utils;

import java.util.HashSet;
import java.util.Set;

public final class LEDeviceState extends BaseObservable<LEDeviceState.Listener> {

    private static final String LOG_TAG = LEDeviceState.class.getName();

    /**
     * Created lazily on the first getInstance call and reused afterwards.
     */
    private static LEDeviceState instance;

    /**
     * A HashSet, so registering the same listener twice keeps one entry and notification order is
     * not fixed.
     */
    private Set<ConnectionStateListener> connectionStateListeners;
    /**
     * Method reference to onDeviceStateEvent, so whatever holds this listener delivers its events
     * into this singleton.
     */
    public DeviceStateListener deviceStateListener = this::onDeviceStateEvent;

    private LEDeviceState() {
        connectionStateListeners = new HashSet<>();
    }

    public static LEDeviceState getInstance() {
        if (instance == null) {
            instance = new LEDeviceState();
        }
        return instance;
    }

    /**
     * The checks are independent ifs, so one event can fire several groups in this order:
     * connected, disconnected, long-term reconnect, short-term reconnect, services discovered,
     * then exit of long-term reconnect.
     */
    void onDeviceStateEvent(DeviceStateListener.StateEvent stateEvent) {

        Log.i(LOG_TAG, "stateEvent: " + stateEvent);

        // Entering INITIALIZED and CONNECTED in the same event still fires onConnected once per
        // listener, because the two checks are joined by ||.
        if (stateEvent.didEnter(BleDeviceState.INITIALIZED) ||
                stateEvent.didEnter(BleDeviceState.CONNECTED)) {
            for (Listener l : getListeners()) {
                l.onConnected();
            }
            for (ConnectionStateListener l : connectionStateListeners) {
                l.onConnected();
            }
        }

        if (stateEvent.didEnter(BleDeviceState.DISCONNECTED)) {
            for (Listener l : getListeners()) {
                l.onDisconnected();
            }
            for (ConnectionStateListener l : connectionStateListeners) {
                // Only ConnectionStateListeners receive the MAC address of the device that
                // disconnected.
                l.onDisconnected(stateEvent.macAddress());
            }
        }

        if (stateEvent.didEnter(BleDeviceState.RECONNECTING_LONG_TERM)) {
            for (Listener l : getListeners()) {
                l.onReconnectLongTerm();
            }
        }

        if (stateEvent.didEnter(BleDeviceState.RECONNECTING_SHORT_TERM)) {
            try {
                BleDevice device = StartApplication.getDevice();
                if (device != null) {

                    // LEService is started only while no Listener is registered; with any listener
                    // present, nothing is started.
                    if (getListeners().isEmpty()) {
                        Log.d(LOG_TAG, "listener was null init le new in service");
                        Intent serviceIntent = new Intent(StartApplication.getAppContext(), LEService.class);
                        serviceIntent.setAction("ACTION_INIT_BLE");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // A foreground start is chosen only if Utils.isXiaomi() holds or
                            // battery optimisation is off, and automatic reconnect is on. For
                            // example, on API 31 with optimisation on and isXiaomi false,
                            // startService is used instead.
                            if ((Utils.isXiaomi() || !StartApplication.getSettings().isBatteryOptimizing())
                                    && StartApplication.getSettings().isAutomacticReconnect()) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                    try {
                                        StartApplication.getAppContext().startForegroundService(serviceIntent);
                                    } catch (ForegroundServiceStartNotAllowedException e) {
                                        Log.e(LOG_TAG, "Cannot start service as in foreground! Battery optimization not turned off by user or missing permission SYSTEM_ALERT_WINDOW", e);
                                    }
                                } else {
                                    StartApplication.getAppContext().startForegroundService(serviceIntent);
                                }
                            } else {
                                StartApplication.getAppContext().startService(serviceIntent);
                            }
                        } else {
                            StartApplication.getAppContext().startService(serviceIntent);
                        }
                    }
                } else {
                    Log.w(LOG_TAG, "deviceStateListener: device is null!");
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "listener was null, want to init le service but this happen (hopefully the user can connect to ili) ->", e);
            }
            for (Listener l : getListeners()) {
                l.onReconnectShortTerm();
            }
        }

        if (stateEvent.didEnter(BleDeviceState.SERVICES_DISCOVERED)) {
            for (Listener l : getListeners()) {
                l.onServicesDiscovered();
            }
        }

        // Exit is checked after all entries, so an event that leaves long-term reconnect and
        // enters CONNECTED reports onConnected first.
        if (stateEvent.didExit(BleDeviceState.RECONNECTING_LONG_TERM)) {
            for (Listener l : getListeners()) {
                l.onExitReconnectingLongTerm();
            }
        }
    }

    public void registerConnectionStateListener(ConnectionStateListener connectionStateListener) {
        connectionStateListeners.add(connectionStateListener);
    }

    public void unregisterConnectionStateListener(ConnectionStateListener connectionStateListener) {
        connectionStateListeners.remove(connectionStateListener);
    }

    public interface Listener {
        void onDisconnected();
        void onConnected();
        void onReconnectLongTerm();
        void onExitReconnectingLongTerm();
        void onReconnectShortTerm();
        void onServicesDiscovered();
    }

    /**
     * Narrower listener that hears only connect and disconnect.
     */
    public interface ConnectionStateListener {
        void onConnected();

        void onDisconnected(String address);
    }
}
