package de.talrolor.haveltec.ilockit.screens.menu;

/**
 * Entries of the drawer menu that a row click reports.
 */
public enum MenuItems {
    /**
     * onMenuItemClicked in NavigationMenuAdapter switches over these values.
     */
    HOME,
    SETTINGS,
    HELP,
    SUPPORT,
    UPDATE_CHECK,
    INFO,
    EXIT,
    LOGBOOK,
    LICENSE,
    LIVE_TRACKING
}
