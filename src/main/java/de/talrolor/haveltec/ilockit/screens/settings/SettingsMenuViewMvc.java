/*
 * Settings menu view contract: it reports item taps and setup requests to listeners and can switch
 * to a no-setup layout.
 */
package de.talrolor.haveltec.ilockit.screens.settings;

import de.talrolor.haveltec.ilockit.screens.common.ObservableViewMvc;

public interface SettingsMenuViewMvc extends ObservableViewMvc<SettingsMenuViewMvc.Listener> {
    interface Listener {
        void onActionUp(SettingsMenuItem settingsMenuItem);

        void onGoToILockItSetUpClicked();
    }

    void showNoILockItSetUpLayout();

}
