// Stand-in for the SweetBlue BLE library (not served by any registry): a small working replacement
// with only the members the app calls, run against the stand-in locks of package standin.lock.
package com.cyritro.sweetblue;

import android.bluetooth.BluetoothDevice;

public interface ScanFilter {
    Please onEvent(ScanEvent e);

    class Please {
        private static final Please ACK = new Please(true);
        private static final Please IGNORE = new Please(false);

        private final boolean ack;

        private Please(boolean ack) {
            this.ack = ack;
        }

        public static Please acknowledge() {
            return ACK;
        }

        public static Please ignore() {
            return IGNORE;
        }

        public static Please acknowledgeIf(boolean condition) {
            return condition ? ACK : IGNORE;
        }

        boolean ack() {
            return ack;
        }
    }

    class ScanEvent {
        private final String nameNative;
        private final String macAddress;
        private final BluetoothDevice nativeInstance;

        ScanEvent(String nameNative, String macAddress, BluetoothDevice nativeInstance) {
            this.nameNative = nameNative;
            this.macAddress = macAddress;
            this.nativeInstance = nativeInstance;
        }

        public String name_native() {
            return nameNative;
        }

        public String name_normalized() {
            return BleDevice.normalize(nameNative);
        }

        public String macAddress() {
            return macAddress;
        }

        //LE general discoverable, BR/EDR not supported
        public int advertisingFlags() {
            // Fixed in this stub whatever the device advertised; SweetBlue reads the flags from
            // the scan record.
            return 0x06;
        }

        public BluetoothDevice nativeInstance() {
            return nativeInstance;
        }
    }
}
