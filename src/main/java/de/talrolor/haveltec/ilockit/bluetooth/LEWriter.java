package de.talrolor.haveltec.ilockit.bluetooth;

import com.cyritro.sweetblue.BleWrite;

import java.util.UUID;

/**
 * Builds SweetBlue write operations; data longer than 20 bytes is written in one operation.
 */
public class LEWriter {

    public BleWrite getWriter(UUID service, UUID characteristic, byte[] data) {
        // A service must be given here; unlike reads, there is no variant without one.
        return new BleWrite(service, characteristic, data);
    }
}
