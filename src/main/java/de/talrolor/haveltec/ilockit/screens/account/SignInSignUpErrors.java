/*
 * Lists the input problems that the sign-in and sign-up views can flag.
 */
package de.talrolor.haveltec.ilockit.screens.account;

enum SignInSignUpErrors {
    USER_NAME_EMPTY,
    MAIL_EMPTY,
    PASSWORD_EMPTY,
    MAIL_NOT_VALID,
    PASSWORD_NOT_VALID,
    PASSWORD_NOT_EQUAL,
    PASSWORD_CONFIRMATION_EMPTY
}
