/*
 * Defines what the sign-in screen's controller can ask of its view: turning a progress state on
 * and off, reading the mail and password, and flagging field errors; three kinds of tap reach it
 * through Listener.
 */
package de.talrolor.haveltec.ilockit.screens.account;

import de.talrolor.haveltec.ilockit.screens.common.ObservableViewMvc;

public interface SignInViewMvc extends ObservableViewMvc<SignInViewMvc.Listener> {

    public interface Listener {
        void onSignInClicked();
        void onPasswordForgotClicked();
        void onRequestValidationMailClicked();
    }

    void startProgress();

    void stopProgress();

    String getMail();

    String getPassword();

    void showError(SignInSignUpErrors error);

    boolean isMailEmpty();

    boolean isPasswordEmpty();
}
