// Stand-in for the SweetBlue BLE library (not served by any registry): a small working replacement
// with only the members the app calls, run against the stand-in locks of package standin.lock.
package com.cyritro.sweetblue;

import java.util.UUID;

public class BleWrite {
    final UUID serviceUuid;
    final UUID charUuid;
    final byte[] data;

    public BleWrite(UUID serviceUuid, UUID charUuid, byte[] data) {
        this.serviceUuid = serviceUuid;
        this.charUuid = charUuid;
        this.data = data;
    }
}
