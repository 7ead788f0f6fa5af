/*
 * Callback receiving the new lock state as one of the Lockstates values.
 */
package de.talrolor.haveltec.ilockit.bluetooth.device;

public interface LESubscribeListener {
    void onLockStateChanged(Lockstates newLockState);
}
