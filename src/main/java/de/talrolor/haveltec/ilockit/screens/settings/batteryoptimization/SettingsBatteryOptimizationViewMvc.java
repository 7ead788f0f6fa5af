/*
 * Defines the view contract for the battery optimization screen. It has visibility, enabled and
 * checked-state commands for the switches, plus a Listener that receives switch toggles with their
 * new state and info-button taps.
 */
package de.talrolor.haveltec.ilockit.screens.settings.batteryoptimization;

import de.talrolor.haveltec.ilockit.screens.common.ObservableViewMvc;

public interface SettingsBatteryOptimizationViewMvc extends ObservableViewMvc<SettingsBatteryOptimizationViewMvc.Listener> {
    void showSmartEnergySaving();
    void hideSmartEnergySaving();
    void enableSettings();
    void disableSettings();
    void setBatteryOptimizationChecked(BatteryOptimizationOptions whichOption, boolean state);
    void disableAutomaticReconnect();
    interface Listener {

        void onAutomaticReconnectClicked(boolean state);
        void onSmartEnergySavingClicked(boolean state);
        void onInfoAutomaticReconnectClicked();
        void onInfoSmartEnergySavingClicked();
    }
}
