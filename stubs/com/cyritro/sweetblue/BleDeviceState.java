// Stand-in for the SweetBlue BLE library (not served by any registry): a small working replacement
// with only the members the app calls, run against the stand-in locks of package standin.lock.
package com.cyritro.sweetblue;

public enum BleDeviceState {
    DISCONNECTED,
    CONNECTING_OVERALL,
    CONNECTING,
    BLE_CONNECTING,
    SERVICES_DISCOVERED,
    CONNECTED,
    INITIALIZED,
    BONDED,
    RECONNECTING_SHORT_TERM,
    RECONNECTING_LONG_TERM;

    public static BleDeviceState[] VALUES() {
        return values();
    }
}
