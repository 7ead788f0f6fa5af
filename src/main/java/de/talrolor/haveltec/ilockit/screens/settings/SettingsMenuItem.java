/*
 * Settings menu entries, each of which SettingsMenuActivity maps to one settings screen.
 */
package de.talrolor.haveltec.ilockit.screens.settings;

public enum SettingsMenuItem {
    MY_I_LOCK_IT,
    AUTOMATIC_CONTROLL,
    SECURITY,
    SHARING,
    SOUNDS,
    AUTOMATIC_RECONNECT,
    KEY_FOB,
    OTHERS
}
