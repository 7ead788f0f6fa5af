/*
 * Declares the automode settings screen. Its listener receives the open and close switches, the
 * two distance bars, two info buttons and the do-not-disturb button. The caller can show, enable,
 * check and set the distance controls. Methods taking AutomodeOptions choose the open or the close
 * half; separate methods handle each distance bar.
 */
package de.talrolor.haveltec.ilockit.screens.settings.automode;

import de.talrolor.haveltec.ilockit.screens.common.ObservableViewMvc;

public interface SettingsAutomodeViewMvc extends ObservableViewMvc<SettingsAutomodeViewMvc.Listener>{


    interface Listener {
        void onAutomodeOpenClicked(boolean isActive);
        void onAutomodeCloseClicked(boolean isActive);
        void onAutomodeOpenDistanceChanged(int distance);
        void onAutomodeCloseDistanceChanged(int distance);
        void onInfoAutomodeOpenClicked();
        void onInfoAutomodeCloseClicked();
        void onDeactivateDoNotDisturbModeClicked();
    }

    void toggleAutoModeOptions(AutomodeOptions options, boolean toggle);
    void setDoNotDisturbMode(boolean b);
    void disableSettings();
    void enableSettings();
    void setAutomodeChecked(AutomodeOptions options, boolean b);
    void setAutomodeOpenDistanceMax(int limit_automodeOpenDistance);
    void setAutomodeOpenDistanceProgress(int openDistance);
    void setAutomodeCloseDistanceProgress(int closeDistance);

    int getAutomodeOpenDistance();
    int getAutomodeCloseDistance();

}
