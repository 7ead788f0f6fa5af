/*
 * Setup failure notifications, each routed by SetUpActivity to a fragment or an overlay.
 */
package de.talrolor.haveltec.ilockit.screens.setup;

public interface SetUpErrorCallback {
    void searchError();
    void bondingError();
    void sqlAddError();
    void oldAppVersion();
    void notSignInOrNoInternetConnection();
    void generalError();
}
