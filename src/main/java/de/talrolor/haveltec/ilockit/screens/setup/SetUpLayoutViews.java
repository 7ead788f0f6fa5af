/*
 * Layouts for showLayout: hide the search buttons or show help for the connection.
 */
package de.talrolor.haveltec.ilockit.screens.setup;

public enum  SetUpLayoutViews {
    SEARCH_VIEW,
    HELP_VIEW
}
