package de.talrolor.haveltec.ilockit.bluetooth;

import com.cyritro.sweetblue.DeviceReconnectFilter;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;

/**
 * Reconnect rules for SweetBlue. After a drop a device is tried again a few times at once
 * (short term). Longer attempts only run while battery optimisation is off; with it on, the
 * background scan finds the lock instead.
 */
public final class ReconnectFilter {

    private static final int SHORT_TERM_ATTEMPTS = 3;

    private ReconnectFilter() {
    }

    /**
     * Default for every device without a filter of its own.
     */
    public static DeviceReconnectFilter batteryOptimization() {
        // Returns the same filter object as deviceReconnectFilter, so both follow the same rules.
        return deviceReconnectFilter;
    }

    /**
     * For the current lock.
     */
    public static final DeviceReconnectFilter deviceReconnectFilter = ReconnectFilter::shouldReconnect;

    /**
     * For a lock that is being forgotten.
     */
    public static final DeviceReconnectFilter noReconnect = event -> false;

    private static boolean shouldReconnect(DeviceReconnectFilter.ReconnectEvent event) {
        if (event.isShortTerm()) {
            // Short-term attempts stop once the attempt number exceeds 3.
            return event.attempt() <= SHORT_TERM_ATTEMPTS;
        }
        // When settings are not available yet, no long-term reconnect is made.
        return StartApplication.getSettings() != null && !StartApplication.getSettings().isBatteryOptimizing();
    }
}
