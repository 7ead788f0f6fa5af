// Stand-in for the SweetBlue BLE library (not served by any registry): a small working replacement
// with only the members the app calls, run against the stand-in locks of package standin.lock.
package com.cyritro.sweetblue;

import java.util.Set;

public interface ManagerStateListener {
    void onEvent(StateEvent e);

    class StateEvent {
        private final Set<BleManagerState> entered;
        private final Set<BleManagerState> exited;

        StateEvent(Set<BleManagerState> entered, Set<BleManagerState> exited) {
            this.entered = entered;
            this.exited = exited;
        }

        public boolean didEnter(BleManagerState state) {
            return entered.contains(state);
        }

        public boolean didExit(BleManagerState state) {
            return exited.contains(state);
        }

        @Override
        public String toString() {
            return "entered=" + entered + " exited=" + exited;
        }
    }
}
