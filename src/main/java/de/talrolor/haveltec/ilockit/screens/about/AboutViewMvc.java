/*
 * Defines the about screen's view: setters the activity calls to fill in lock and app texts and
 * the expiry state, plus a listener callback fired when the licence and credits button is pressed.
 */
package de.talrolor.haveltec.ilockit.screens.about;

import de.talrolor.haveltec.ilockit.screens.common.ObservableViewMvc;

public interface AboutViewMvc extends ObservableViewMvc<AboutViewMvc.Listener> {

    public interface Listener {

        public void onLicenseAndCreditClicked();
    }

    public void setFirmwareVersionText(String firmwareVersion);
    public void setLockSerialNumberText(String serialNumber);
    public void setAppVersionText(String version);
    public void setExpireDate(String string);
    public void setLegalText(String content);
    public void setTermsText(String content);
    public void setDataPrivacyText(String content);

    public void setGpsSubscriptionLicenseValid(boolean valid);
}
