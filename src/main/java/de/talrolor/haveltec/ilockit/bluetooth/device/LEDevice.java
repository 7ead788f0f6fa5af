/*
 * Contract for a BLE lock device that the rest of the app codes against. It covers setup from one
 * or several SweetBlue devices, reconnection and background scanning, reads, writes and
 * notification subscriptions by service and characteristic UUID, lock control, do-not-disturb
 * toggles and the stored long-term key. Per-call results of reads and writes come back through its
 * Listener type, which is also the type it is Observable over.
 */
package de.talrolor.haveltec.ilockit.bluetooth.device;

import com.cyritro.sweetblue.BleDevice;
import com.cyritro.sweetblue.NotificationListener;
import com.cyritro.sweetblue.ReadWriteListener;

import de.talrolor.haveltec.ilockit.common.Observable;
import de.talrolor.haveltec.ilockit.screens.setup.SetUpErrorCallback;
import de.talrolor.haveltec.ilockit.screens.setup.colorcode.SetUpCreateColorCodeListener;
import de.talrolor.haveltec.ilockit.screens.setup.connect.SetUpConnectListener;

import java.util.List;
import java.util.UUID;

/**
 * This interface should be used for all devices like classic or Plus.
 */
public interface LEDevice extends Observable<LEDevice.Listener> {

    /**
     * Action for a broadcast telling that a device was found.
     */
    String DEVICE_FOUND_ACTION = "de.talrolor.haveltec.ilockit.ACTION_FOUND";

    byte[] getLongTermKey();

    void setLongTermKey(byte[] longTermKey);


    /**
     * Outcome of one read or write: the SweetBlue event on success, or only the status on failure.
     */
    public interface Listener {
        void onSuccess(ReadWriteListener.ReadWriteEvent info);
        void onFailed(ReadWriteListener.Status status);
    }

    /**
     * Start and stop callbacks, the stop carrying a success flag.
     */
    public interface ProgressListener {
        void onProgressStart();
        void onProgressStop(boolean success);
    }

    void init();

    void init(List<BleDevice> devices);

    void initDevice(BleDevice bleDevice);

    void reconnect();

    void forgetDevice();

    void setUpConnect();

    SetUpConnectListener getSetUpConnectListener();

    SetUpCreateColorCodeListener getSetUpCreateColorCodeListener();

    SetUpErrorCallback getSetUpErrorCallback();

    void read(UUID serviceUuid, UUID characteristicUuid, Listener listener);

    void read(UUID serviceUuid, UUID characteristicUuid);

    void read(UUID characteristicUuid, Listener listener);

    void read(UUID characteristicUuid);

    void write(UUID serviceUUID, UUID characteristicUUID, byte[] data, Listener listener);

    void write(UUID serviceUUID, UUID characteristicUUID, byte[] data);

    LEDeviceState getLEDeviceState();

    /**
     * Reports through TransactionInitListener, which has a payload-free success and a status-only
     * failure, rather than per-read Listener callbacks.
     */
    void readAllCharacteristics(TransactionInitListener listener);

    void updateLock(boolean doLock);

    void scanReconnect();

    void scanInBackground();

    void stopInBackgroundScan();

    void reconnectInBackground();

    void subscribe(UUID serviceUuid, UUID charUuid, boolean enable, NotificationListener listener);

    void activateDoNotDisturbMode();

    void deactivateDoNotDisturbMode();

    void subscribeAllCharacteristics(boolean enable);

    void subscribeForNoBondServices(UUID serviceUuid, UUID[] charUuids, boolean enable, NotificationListener listener);

}
