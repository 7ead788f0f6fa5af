/*
 * Contract between the lock settings screen and its controller: the view reports five button taps
 * to registered listeners and takes calls that set shown values, show or hide progress and enable
 * or disable controls.
 */
package de.talrolor.haveltec.ilockit.screens.settings.account;

import de.talrolor.haveltec.ilockit.screens.common.ObservableViewMvc;

public interface SettingsMyILockItViewMvc extends ObservableViewMvc<SettingsMyILockItViewMvc.Listener>{

    interface Listener {
        void onChangePersonalCodeClicked();
        void onChangeLockNameClicked();
        void onFirmwareUpdateClicked();
        void onFactoryResetClicked();
        void onRemoveLockClicked();
    }

    void setLockName(String lockName);
    void setFirmwareVersion(String firmwareVersion);
    void setPersonalCode(String code);
    void setPersonalCodeText(String text);
    void showProgress(String text);
    void hideProgress();
    void enableSettings();
    void disableSettings();
    void hideLayoutForHW1();
}
