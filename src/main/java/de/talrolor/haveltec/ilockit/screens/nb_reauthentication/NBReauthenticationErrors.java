/*
 * Kinds of re-authentication failure; NBReauthenticationActivity.errors handles each differently.
 */
package de.talrolor.haveltec.ilockit.screens.nb_reauthentication;

public enum NBReauthenticationErrors {
    SEARCH,
    TASTER,
    GENERAL
}
