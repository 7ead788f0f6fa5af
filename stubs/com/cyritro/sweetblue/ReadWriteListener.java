// Stand-in for the SweetBlue BLE library (not served by any registry): a small working replacement
// with only the members the app calls, run against the stand-in locks of package standin.lock.
package com.cyritro.sweetblue;

import java.util.UUID;

public interface ReadWriteListener {
    void onEvent(ReadWriteEvent e);

    enum Status {
        SUCCESS,
        NULL_DEVICE,
        NOT_CONNECTED,
        NO_MATCHING_TARGET,
        FAILED_TO_SEND_OUT
    }

    class ReadWriteEvent {
        private final BleDevice device;
        private final UUID charUuid;
        private final byte[] data;
        private final Status status;
        private final int rssi;

        ReadWriteEvent(BleDevice device, UUID charUuid, byte[] data, Status status, int rssi) {
            this.device = device;
            this.charUuid = charUuid;
            this.data = data;
            this.status = status;
            this.rssi = rssi;
        }

        public boolean wasSuccess() {
            return status == Status.SUCCESS;
        }

        public boolean wasCancelled() {
            // Always false in this stub; SweetBlue reports true when the read or write was
            // cancelled.
            return false;
        }

        public Status status() {
            return status;
        }

        public UUID charUuid() {
            return charUuid;
        }

        public byte[] data() {
            return data;
        }

        public byte data_byte() {
            return data != null && data.length > 0 ? data[0] : 0;
        }

        /**
         * Unsigned value of up to four data bytes, little-endian when reverse is true.
         */
        public int data_int(boolean reverse) {
            int value = 0;
            int n = data == null ? 0 : Math.min(4, data.length);
            for (int i = 0; i < n; i++) {
                int b = data[reverse ? n - 1 - i : i] & 0xFF;
                value = (value << 8) | b;
            }
            return value;
        }

        public BleDevice device() {
            return device;
        }

        public int rssi() {
            return rssi;
        }

        @Override
        public String toString() {
            return charUuid + " " + status;
        }
    }
}
