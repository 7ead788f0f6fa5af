// Stand-in for the SweetBlue BLE library (not served by any registry): a small working replacement
// with only the members the app calls, run against the stand-in locks of package standin.lock.
package com.cyritro.sweetblue;

import java.util.UUID;

public class BleNotify {
    final UUID serviceUuid;
    final UUID charUuid;
    NotificationListener listener;

    public BleNotify(UUID serviceUuid, UUID charUuid) {
        this.serviceUuid = serviceUuid;
        this.charUuid = charUuid;
    }

    public BleNotify setNotificationListener(NotificationListener listener) {
        this.listener = listener;
        return this;
    }
}
