/*
 * Aggregates one lock's settings: battery optimization, the reconnect flag and interval, and the
 * automatic, alarm and sound sub-objects. The two constructors differ only in whether settingsId
 * is set; the shorter one leaves it at 0. initWithDefaults builds a starting instance, and
 * toString nests the sub-objects' own strings.
 */
package de.talrolor.haveltec.ilockit.screens.settings;

import android.util.Log;

public class Settings {

    private static final String LOG_TAG = Settings.class.getName();

    /**
     * Left at 0 by the seven-argument constructor; only the eight-argument constructor or
     * setSettingsId assigns it.
     */
    private int settingsId;

    /**
     * Separate from settingsId; initWithDefaults sets it to 123.
     */
    private int id;

    private boolean isBatteryOptimizing;
    private boolean isAutomacticReconnect;
    private int reconnectInterval;

    private AutomaticSettings automaticSettings;

    private AlarmSettings alarmSettings;

    private SoundSettings soundSettings;

    /**
     * Used when no settingsId is known yet, as in initWithDefaults.
     */
    public Settings(int id,
                    boolean isBatteryOptimizing,
                    boolean isAutomacticReconnect,
                    int reconnectInterval,
                    AutomaticSettings automaticSettings,
                    AlarmSettings alarmSettings,
                    SoundSettings soundSettings) {
        this.id = id;
        this.isBatteryOptimizing = isBatteryOptimizing;
        this.isAutomacticReconnect = isAutomacticReconnect;
        this.reconnectInterval = reconnectInterval;
        this.automaticSettings = automaticSettings;
        this.alarmSettings = alarmSettings;
        this.soundSettings = soundSettings;
    }

    public Settings(int settingsId, int id, boolean isBatteryOptimizing, boolean isAutomacticReconnect, int reconnectInterval, AutomaticSettings automaticSettings, AlarmSettings alarmSettings, SoundSettings soundSettings) {
        this.settingsId = settingsId;
        this.id = id;
        this.isBatteryOptimizing = isBatteryOptimizing;
        this.isAutomacticReconnect = isAutomacticReconnect;
        this.reconnectInterval = reconnectInterval;
        this.automaticSettings = automaticSettings;
        this.alarmSettings = alarmSettings;
        this.soundSettings = soundSettings;
    }

    public int getSettingsId() {
        return settingsId;
    }

    public void setSettingsId(int settingsId) {
        this.settingsId = settingsId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isBatteryOptimizing() {
        return isBatteryOptimizing;
    }

    public void setBatteryOptimizing(boolean batteryOptimizing) {
        isBatteryOptimizing = batteryOptimizing;
    }

    public boolean isAutomacticReconnect() {
        return isAutomacticReconnect;
    }

    public void setAutomacticReconnect(boolean automacticReconnect) {
        isAutomacticReconnect = automacticReconnect;
    }

    public int getReconnectInterval() {
        return reconnectInterval;
    }

    public void setReconnectInterval(int reconnectInterval) {
        this.reconnectInterval = reconnectInterval;
    }

    public AutomaticSettings getAutomaticSettings() {
        return automaticSettings;
    }

    public void setAutomaticSettings(AutomaticSettings automaticSettings) {
        this.automaticSettings = automaticSettings;
    }

    public AlarmSettings getAlarmSettings() {
        return alarmSettings;
    }

    public void setAlarmSettings(AlarmSettings alarmSettings) {
        this.alarmSettings = alarmSettings;
    }

    public SoundSettings getSoundSettings() {
        return soundSettings;
    }

    public void setSoundSettings(SoundSettings soundSettings) {
        this.soundSettings = soundSettings;
    }

    /**
     * Battery optimizing and automatic reconnect are on and the reconnect interval is 0. Both
     * automode flags are off, so getAutomode gives 0. The alarm, silent alarm and pre alarm flags
     * are off with sensibility 0. Sound settings are built from 0 and three false flags.
     * settingsId stays 0.
     */
    public static Settings initWithDefaults() {
        Log.d(LOG_TAG, "initWithDefaults: ");
        AutomaticSettings automaticSettings = new AutomaticSettings(false,
                false,
                0,
                0,
                0);
        AlarmSettings alarmSettings = new AlarmSettings(false,
                false,
                false,
                0);
        SoundSettings soundSettings = new SoundSettings(0,
                false,
                false,
                false);
        return new Settings(123,
                true,
                true,
                0,
                automaticSettings,
                alarmSettings,
                soundSettings);
    }

    /**
     * Calls toString on all three sub-objects, so each must be non-null; a null sub-object makes
     * this throw NullPointerException.
     */
    @Override
    public String toString() {
        return "Settings{" +
                "settingsId=" + settingsId +
                ", id='" + id + '\'' +
                ", isBatteryOptimizing=" + isBatteryOptimizing +
                ", isAutomacticReconnect=" + isAutomacticReconnect +
                ", reconnectInterval=" + reconnectInterval +
                ", automaticSettings={" + automaticSettings.toString() +
                "}, alarmSettings={" + alarmSettings.toString() +
                "}, soundSettings={" + soundSettings.toString() +
                "}}";
    }
}
