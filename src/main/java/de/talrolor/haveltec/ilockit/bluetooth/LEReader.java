package de.talrolor.haveltec.ilockit.bluetooth;

import com.cyritro.sweetblue.BleRead;
import com.cyritro.sweetblue.ReadWriteListener;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Builds SweetBlue read operations. The UUID objects given here come back in the events.
 */
public class LEReader {

    /**
     * Without a service the first service that has the characteristic is read.
     */
    public BleRead getReader(UUID characteristic) {
        return new BleRead(null, characteristic);
    }

    public BleRead getReader(UUID service, UUID characteristic) {
        return new BleRead(service, characteristic);
    }

    /**
     * One read per characteristic, in the given order, all reporting to the same listener.
     */
    public List<BleRead> getReaderForManys(UUID[] characteristics, ReadWriteListener listener) {
        // An empty array gives an empty list; the reads keep the array's order.
        List<BleRead> reads = new ArrayList<>();
        for (UUID characteristic : characteristics) {
            // Each read has no service, so it resolves the characteristic as getReader(UUID) does.
            reads.add(new BleRead(null, characteristic).setReadWriteListener(listener));
        }
        return reads;
    }
}
