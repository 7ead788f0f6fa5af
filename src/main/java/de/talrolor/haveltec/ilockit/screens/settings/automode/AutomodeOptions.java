/*
 * Selects which automode half, open or close, a call affects.
 */
package de.talrolor.haveltec.ilockit.screens.settings.automode;

public enum AutomodeOptions {
    OPEN,
    CLOSE
}
