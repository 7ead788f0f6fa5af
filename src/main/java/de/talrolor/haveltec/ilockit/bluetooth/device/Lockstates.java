/*
 * Two normal lock positions plus three error states tied to closing or opening.
 */
package de.talrolor.haveltec.ilockit.bluetooth.device;

public enum Lockstates {

    LOCKED,
    UNLOCKED,
    ERROR_BLOCK_LOCK_WHILE_CLOSING,
    ERROR_BLOCK_LOCK_WHILE_OPENING,
    ERROR_LOCK_MOVE_WHILE_CLOSING
}
