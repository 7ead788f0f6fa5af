/*
 * Defines the sign-up view contract: the fragment reads four fields and whether each is empty, and
 * sends errors, progress and success back. It hears of the button tap and consent changes through
 * Listener. getCurrentErrorView returns the field flagged by the latest showError.
 */
package de.talrolor.haveltec.ilockit.screens.account;

import android.view.View;

import de.talrolor.haveltec.ilockit.screens.common.ObservableViewMvc;

public interface SignUpViewMvc extends ObservableViewMvc<SignUpViewMvc.Listener> {

    public interface Listener {
        void onSignUpClicked();
        void onPrivacyAndAGBCheckBoxClicked(boolean checked);
    }

    void setPrivacyAndAGBText(String terms, String linkPrivacy);

    void showSuccess();

    void startProgress();

    void stopProgress();

    void showError(SignInSignUpErrors error);

    View getCurrentErrorView();

    String getUserName();

    String getMail();

    String getPassword();

    String getConfirmationPassword();

    boolean isUserNameEmpty();

    boolean isMailEmpty();

    boolean isPasswordEmpty();

    boolean isPasswordConfirmationEmpty();

}
