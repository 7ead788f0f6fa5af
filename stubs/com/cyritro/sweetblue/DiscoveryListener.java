// Stand-in for the SweetBlue BLE library (not served by any registry): a small working replacement
// with only the members the app calls, run against the stand-in locks of package standin.lock.
package com.cyritro.sweetblue;

public interface DiscoveryListener {
    void onEvent(DiscoveryEvent e);

    enum LifeCycle {
        DISCOVERED,
        REDISCOVERED
    }

    class DiscoveryEvent {
        private final BleDevice device;
        private final LifeCycle lifeCycle;

        DiscoveryEvent(BleDevice device, LifeCycle lifeCycle) {
            this.device = device;
            this.lifeCycle = lifeCycle;
        }

        public boolean was(LifeCycle lifeCycle) {
            return this.lifeCycle == lifeCycle;
        }

        public BleDevice device() {
            return device;
        }

        public String macAddress() {
            return device.getMacAddress();
        }
    }
}
