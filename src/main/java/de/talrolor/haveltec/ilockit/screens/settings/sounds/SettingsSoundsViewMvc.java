/*
 * View contract for the sound settings screen: the activity sets the switches, their visibility,
 * their enabled state and the do-not-disturb display through it, and it reports clicks to a
 * Listener.
 */
package de.talrolor.haveltec.ilockit.screens.settings.sounds;

import de.talrolor.haveltec.ilockit.screens.common.ObservableViewMvc;

public interface SettingsSoundsViewMvc extends ObservableViewMvc<SettingsSoundsViewMvc.Listener> {
    interface Listener {
        void onWarningSoundClicked(boolean checked);

        void onClosingSoundClicked(boolean checked);

        void onOpeningSoundClicked(boolean checked);

        void onInfoWarningSoundClicked();

        void onInfoClosingSoundClicked();

        void onInfoOpeningSoundClicked();

        void onDeactivateDoNotDisturbModeClicked();
    }

    /**
     * isSwitched turns the switch of the given sound option on or off.
     */
    void setSoundOptions(SoundOptions soundOptions, boolean isSwitched);

    void hideWarningAndClosingSound();

    void hideOpeningSound();

    void disableSettings();

    void enableSettings();

    void setDoNotDisturbMode(boolean state);
}
