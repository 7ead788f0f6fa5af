// Stand-in for the SweetBlue BLE library (not served by any registry): a small working replacement
// with only the members the app calls, run against the stand-in locks of package standin.lock.
package com.cyritro.sweetblue;

import java.util.UUID;

/**
 * A read of one characteristic; a null service means the first service that has it.
 */
public class BleRead {
    final UUID serviceUuid;
    final UUID charUuid;
    ReadWriteListener listener;

    public BleRead(UUID serviceUuid, UUID charUuid) {
        this.serviceUuid = serviceUuid;
        this.charUuid = charUuid;
    }

    public BleRead setReadWriteListener(ReadWriteListener listener) {
        this.listener = listener;
        return this;
    }
}
