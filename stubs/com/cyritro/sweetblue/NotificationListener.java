// Stand-in for the SweetBlue BLE library (not served by any registry): a small working replacement
// with only the members the app calls, run against the stand-in locks of package standin.lock.
package com.cyritro.sweetblue;

import java.util.UUID;

public interface NotificationListener {
    void onEvent(NotificationEvent e);

    enum Type {
        NOTIFICATION,
        ENABLING_NOTIFICATION,
        DISABLING_NOTIFICATION;

        public boolean isNativeNotification() {
            return this == NOTIFICATION;
        }
    }

    class NotificationEvent {
        private final BleDevice device;
        private final UUID charUuid;
        private final byte[] data;
        private final Type type;
        private final boolean success;

        NotificationEvent(BleDevice device, UUID charUuid, byte[] data, Type type, boolean success) {
            this.device = device;
            this.charUuid = charUuid;
            this.data = data;
            this.type = type;
            this.success = success;
        }

        public boolean wasSuccess() {
            return success;
        }

        public Type type() {
            return type;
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

        public BleDevice device() {
            return device;
        }
    }
}
