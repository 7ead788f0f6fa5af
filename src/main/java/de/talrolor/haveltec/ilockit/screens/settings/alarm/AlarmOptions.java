/*
 * Names the three alarm toggles that view calls such as setAlarmOptionsChecked address.
 */
package de.talrolor.haveltec.ilockit.screens.settings.alarm;

public enum AlarmOptions {
    ALARM_SETTINGS,
    SILENT_ALARM,
    PRE_ALARM
}
