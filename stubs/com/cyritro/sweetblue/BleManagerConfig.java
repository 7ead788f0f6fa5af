// Stand-in for the SweetBlue BLE library (not served by any registry): a small working replacement
// with only the members the app calls, run against the stand-in locks of package standin.lock.
package com.cyritro.sweetblue;

public class BleManagerConfig implements Cloneable {
    public LogOptions loggingOptions;
    public BleScanPower scanPower = BleScanPower.AUTO;
    public boolean autoEnableNotifiesOnReconnect = true;
    public boolean autoBondFixes = true;
    public boolean useGattRefresh;
    public boolean undiscoverDeviceWhenBleTurnsOff = true;
    public boolean autoReconnectDeviceWhenBleTurnsBackOn = true;
    public boolean blockingShutdown;
    public boolean forceBondDialog;
    public BleDeviceState[] defaultDeviceStates = BleDeviceState.VALUES();
    /** Decides whether the library bonds on its own after a connect; null = never. */
    public BondFilter bondFilter;
    /** Decides whether a failed bond is tried again; null = no retry. */
    public BondFilter bondRetryFilter;
    /** Used for devices without their own reconnect filter; null = no reconnect. */
    public DeviceReconnectFilter reconnectFilter;

    @Override
    public BleManagerConfig clone() {
        try {
            return (BleManagerConfig) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
