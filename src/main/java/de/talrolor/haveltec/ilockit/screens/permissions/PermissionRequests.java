package de.talrolor.haveltec.ilockit.screens.permissions;

/**
 * Enum which coordinates some permissions with it associated view parts
 */
public enum PermissionRequests {
    /**
     * BATTERY pages are only built on API 23 and above.
     */
    BATTERY,    // not requested on all devices
    LOCATION,   // always requested
    POWER_MANAGEMENT
}
