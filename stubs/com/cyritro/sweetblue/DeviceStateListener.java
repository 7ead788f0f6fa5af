// Stand-in for the SweetBlue BLE library (not served by any registry): a small working replacement
// with only the members the app calls, run against the stand-in locks of package standin.lock.
package com.cyritro.sweetblue;

import java.util.Set;

public interface DeviceStateListener {
    void onEvent(StateEvent e);

    class StateEvent {
        private final BleDevice device;
        private final Set<BleDeviceState> entered;
        private final Set<BleDeviceState> exited;

        StateEvent(BleDevice device, Set<BleDeviceState> entered, Set<BleDeviceState> exited) {
            this.device = device;
            this.entered = entered;
            this.exited = exited;
        }

        public boolean didEnter(BleDeviceState state) {
            return entered.contains(state);
        }

        public boolean didExit(BleDeviceState state) {
            return exited.contains(state);
        }

        public String macAddress() {
            return device.getMacAddress();
        }

        public BleDevice device() {
            return device;
        }

        @Override
        public String toString() {
            return device.getMacAddress() + " entered=" + entered + " exited=" + exited;
        }
    }
}
