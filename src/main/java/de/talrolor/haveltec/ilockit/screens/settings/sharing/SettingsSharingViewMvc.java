/*
 * Contract between the sharing settings activity and its view: the view reports button presses to
 * registered Listener objects, and the activity drives the view through the setters,
 * enable/disable and progress methods.
 */
package de.talrolor.haveltec.ilockit.screens.settings.sharing;

import de.talrolor.haveltec.ilockit.screens.common.ObservableViewMvc;

public interface SettingsSharingViewMvc extends ObservableViewMvc<SettingsSharingViewMvc.Listener> {

    public interface Listener {
        void onCreateCodeClicked();

        void onShareCodeClicked();

        void onChangeCodeClicked();

        void onDisableCodeClicked();

        void onPairNewDeviceClicked();

        void onInfoSharingCodeClicked();

        /**
         * The activity also calls these three itself when a write to the lock is confirmed or
         * fails.
         */
        void onSharingCodeV2CreateSuccess(byte[] code);

        void onSharingCodeDisabledSuccess();

        void onSharingCodeV2CreateFailed();
    }

    void setBtnParNewDeviceVisibility(int visibility);

    void setSharingCode(String sharingCode);

    void toggleSharingOptions(boolean b);

    void disableSettings();

    void enableSettings();

    void showProgress(String msg);

    void hideProgress();
}
