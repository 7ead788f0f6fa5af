/*
 * Kinds of lock device the app distinguishes, including a NULL member.
 */
package de.talrolor.haveltec.ilockit.bluetooth.device;

public enum DeviceTypes {

    NULL,
    CLASSIC,
    CLASSIC_V2,
    PLUS,
    NON_BOND,
    GPS,
}
