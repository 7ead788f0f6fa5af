// Stand-in for the SweetBlue BLE library (not served by any registry): a small working replacement
// with only the members the app calls, run against the stand-in locks of package standin.lock.
package com.cyritro.sweetblue;

/**
 * Connect results in this stub: a ConnectEvent counts as success exactly when it has no fail
 * event, and shouldBeReportedToUser is false only for ROGUE_DISCONNECT.
 */
public interface DeviceConnectListener {
    void onEvent(ConnectEvent e);

    enum Status {
        NATIVE_CONNECTION_FAILED,
        DISCOVERING_SERVICES_FAILED,
        BONDING_FAILED,
        AUTHENTICATION_FAILED,
        INITIALIZATION_FAILED,
        ROGUE_DISCONNECT
    }

    class ConnectFailEvent {
        private final Status status;
        private final int failureCount;

        ConnectFailEvent(Status status, int failureCount) {
            this.status = status;
            this.failureCount = failureCount;
        }

        public Status status() {
            return status;
        }

        public int failureCountSoFar() {
            return failureCount;
        }

        public boolean shouldBeReportedToUser() {
            return status != Status.ROGUE_DISCONNECT;
        }

        @Override
        public String toString() {
            return "status=" + status + " failures=" + failureCount;
        }
    }

    class ConnectEvent {
        private final BleDevice device;
        private final ConnectFailEvent failEvent;
        private final boolean retrying;

        ConnectEvent(BleDevice device, ConnectFailEvent failEvent, boolean retrying) {
            this.device = device;
            this.failEvent = failEvent;
            this.retrying = retrying;
        }

        public boolean wasSuccess() {
            return failEvent == null;
        }

        public boolean isRetrying() {
            return retrying;
        }

        public BleDevice device() {
            return device;
        }

        public ConnectFailEvent failEvent() {
            return failEvent;
        }

        @Override
        public String toString() {
            return device.getMacAddress() + (failEvent == null ? " success" : " " + failEvent);
        }
    }
}
