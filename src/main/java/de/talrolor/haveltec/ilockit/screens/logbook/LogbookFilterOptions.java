/*
 * Names the three logbook filter categories whose icons the logbook screen can change.
 */
package de.talrolor.haveltec.ilockit.screens.logbook;

public enum LogbookFilterOptions {
    LOCK_STATE, LOCK_ERROR, ALARM
}
