/*
 * Steps of a firmware update, passed to showDfuProcssLayout; CONNECTED, STARTED and
 * DEVICE_DISCONNECTED change nothing there.
 */
package de.talrolor.haveltec.ilockit.screens.firmwareupdate;

public enum DfuProcesses {
    CONNECTING,
    CONNECTED,
    STARTING,
    STARTING_PART_ONE,
    STARTING_PART_TWO,
    STARTED,
    ENABLING_DFU_MODE,
    PROGRESS_CHANGED,
    FIRMWARE_VALIDATING,
    DEVICE_DISCONNECTING,
    DEVICE_DISCONNECTED,
    COMPLETED,
    ABORTED,
    ERROR
}
