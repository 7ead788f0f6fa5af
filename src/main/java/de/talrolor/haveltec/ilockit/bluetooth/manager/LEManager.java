/*
 * Declares the Bluetooth Low Energy management contract. Observers register through Listener to
 * receive manager state events. Callers prepare the stack with init or setConfig and pick a lock
 * with setDevice. They can then drive scanning, connection teardown and turning the radio on or
 * off. Accessors expose the underlying SweetBlue manager, its device list and the platform LE
 * scanner.
 */
package de.talrolor.haveltec.ilockit.bluetooth.manager;

import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;

import com.cyritro.sweetblue.BleDevice;
import com.cyritro.sweetblue.BleManager;
import com.cyritro.sweetblue.DiscoveryListener;
import com.cyritro.sweetblue.ManagerStateListener;
import com.cyritro.sweetblue.ResetListener;
import com.cyritro.sweetblue.ScanOptions;

import de.talrolor.haveltec.ilockit.common.Observable;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.settings.Settings;
import de.talrolor.haveltec.ilockit.screens.settings.keyfob.KeyFob;
import de.talrolor.haveltec.ilockit.screens.setup.SetUpErrorCallback;

import java.util.List;

public interface LEManager extends Observable<LEManager.Listener> {
    interface Listener {
        /**
         * Receives each SweetBlue manager state transition that the implementation forwards.
         */
        void onManagerStateChanged(ManagerStateListener.StateEvent stateEvent);
    }

    void init(Context context);
    void setConfig();
    void setDevice(Lock lock, Settings settingsObj, KeyFob keyFob);
    void close();
    void scan(ScanOptions scanOptions);
    void scanAndConnect();
    void scanForKeyFob(DiscoveryListener discoveryListener);
    void scanForDfuTarget(DiscoveryListener discoveryListener);
    void toggleBLE(boolean enable);
    void stopAllScanning();
    void disconnectFromAllDevices();
    void shutdown();
    void resetBleStack(ResetListener listener);
    void registerSetUpErrorCallback(SetUpErrorCallback setUpErrorCallback);
    boolean isBleActive();
    BleManager getSweetBlueManager();
    /**
     * Creates a device handle for the given MAC address; the implementation returns null on
     * Android S or higher when Bluetooth permissions are missing.
     */
    BleDevice newDevice(String macAddress);
    List<BleDevice> getDevices_List();
    BluetoothLeScanner getLeScanner();
}
