// Stand-in for the SweetBlue BLE library (not served by any registry): a small working replacement
// with only the members the app calls, run against the stand-in locks of package standin.lock.
package com.cyritro.sweetblue;

/**
 * Asked after an unexpected disconnect and after each failed reconnect attempt. Returns true to
 * try (again). Short-term attempts come first; once they are refused, long-term attempts are
 * asked for.
 */
public interface DeviceReconnectFilter {
    boolean onEvent(ReconnectEvent e);

    class ReconnectEvent {
        private final BleDevice device;
        private final int attempt;
        private final boolean shortTerm;

        ReconnectEvent(BleDevice device, int attempt, boolean shortTerm) {
            this.device = device;
            this.attempt = attempt;
            this.shortTerm = shortTerm;
        }

        public BleDevice device() {
            return device;
        }

        /** 1 for the first attempt of the current phase. */
        public int attempt() {
            return attempt;
        }

        public boolean isShortTerm() {
            return shortTerm;
        }
    }
}
