/*
 * Error kinds that showErrorLayout maps to button visibility or overlay fragments.
 */
package de.talrolor.haveltec.ilockit.screens.setup;

public enum SetUpErrors {
    SEARCH,
    LOCATION_PERMISSION,
    BONDING,
    SQL_ADD,
    OLD_VERSION,
    NOT_SIGN_IN_OR_NO_INTERNET_CONNECTION,
    GENERAL
}
