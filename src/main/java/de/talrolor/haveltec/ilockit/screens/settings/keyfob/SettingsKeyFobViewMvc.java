/*
 * Defines the view contract the key fob settings activity drives: methods that show, hide, enable
 * or disable groups of controls and fill in KeyFob Plus data, and a Listener through which user
 * actions on those controls are reported back.
 */
package de.talrolor.haveltec.ilockit.screens.settings.keyfob;

import de.talrolor.haveltec.ilockit.screens.common.ObservableViewMvc;

public interface SettingsKeyFobViewMvc extends ObservableViewMvc<SettingsKeyFobViewMvc.Listener> {

    void setAutomaticReconnectSpinnerAdapter(int listSelection);

    void setKeyFobClassicOptions(KeyFobClassicOptions settingsOptions, boolean isChecked);

    void hideAutomticReconnect();
    void showAutomaticReconnect();

    void hide();

    void enableSettings();
    void disableSettings();

    void hideProgress();

    /**
     * The firmware is taken as an int; the activity passes a byte widened to int.
     */
    void showKeyFobPlusSettings(int serialnumber, int firmware);

    interface Listener {
        void onAutomaticReconnectClicked(boolean isChecked);
        void onAutomaticOpeningClicked(boolean isChecked);
        void onAutomaticClosingClicked(boolean isChecked);
        void onAutomaticReconnectIntervallChanged(int position);
        void onInfoAutomaticReconnectClicked();
        void onInfoAutomaticReconnectIntervallClicked();
        void onPairNewKeyFobClicked();
        void onFirmwareUpdateClicked();
    }
}
