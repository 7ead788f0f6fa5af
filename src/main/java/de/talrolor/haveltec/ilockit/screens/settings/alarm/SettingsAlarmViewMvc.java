package de.talrolor.haveltec.ilockit.screens.settings.alarm;

import de.talrolor.haveltec.ilockit.screens.common.ObservableViewMvc;

/**
 * View contract for the alarm settings screen; observers register a Listener and receive every
 * user action on the alarm controls.
 */
public interface SettingsAlarmViewMvc extends ObservableViewMvc<SettingsAlarmViewMvc.Listener>{


    interface Listener {
        void onAlarmSettingsClicked(boolean isActive);
        void onAlarmSensibilityChanged(int sensibility);
        void onSilentAlarmClicked(boolean isActive);
        /**
         * isOn carries the new checked state of the pre-alarm switch.
         */
        void onPreAlarmClicked(boolean isOn);
        void onInfoPreAlarmClicked();
        void onInfoSilentAlarmClicked();
        void onInfoAlarmSettingsClicked();
        /**
         * Fired by the button inside the do-not-disturb banner; the view does not leave the mode
         * itself.
         */
        void onDeactivateDoNotDisturbModeClicked();
    }

    /**
     * Toggle visibility of AlarmOptions depending on
     * @param iliFwVersion: ILIs firmware version
     * @param isILIPlusOrHigher: if true ILI behaves like an ILI Plus else it behaves like an ILI Classic
     * @param toggle: boolean to toggle these options.
     */
    void toggleAlarmOptions(int iliFwVersion, boolean isILIPlusOrHigher, boolean toggle);

    void setILIClassicLayout();
    /**
     * True disables the alarm controls and shows the do-not-disturb banner; false re-enables them
     * and hides it.
     */
    void setDoNotDisturbMode(boolean b);

    void disableSettings();
    void enableSettings();
    void setAlarmOptionsChecked(AlarmOptions options, boolean b);
    void setAlarmSensibilityProgress(int sensibility);

    boolean isSilentAlarmChecked();
    boolean isPreAlarmChecked();
}
