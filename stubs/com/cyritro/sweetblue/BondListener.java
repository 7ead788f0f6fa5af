// Stand-in for the SweetBlue BLE library (not served by any registry): a small working replacement
// with only the members the app calls, run against the stand-in locks of package standin.lock.
package com.cyritro.sweetblue;

public interface BondListener {
    void onEvent(BondEvent e);

    enum Status {
        SUCCESS,
        ALREADY_BONDING_OR_BONDED,
        FAILED
    }

    class BondEvent {
        private final BleDevice device;
        private final Status status;

        BondEvent(BleDevice device, Status status) {
            this.device = device;
            this.status = status;
        }

        public Status status() {
            return status;
        }

        public BleDevice device() {
            return device;
        }

        public boolean wasSuccess() {
            return status != Status.FAILED;
        }

        public boolean wasCancelled() {
            // Always false here, unlike SweetBlue on cancelled bonds.
            return false;
        }
    }
}
