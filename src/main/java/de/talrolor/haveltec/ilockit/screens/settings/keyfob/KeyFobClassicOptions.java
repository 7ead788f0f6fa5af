package de.talrolor.haveltec.ilockit.screens.settings.keyfob;

/**
 * Enumerable class with the key fob Options
 */
enum KeyFobClassicOptions {
    /**
     * Constant order gives each option its ordinal, so reordering changes ordinal().
     */
    AUTOMATIC_RECONNECT,
    AUTOMATIC_OPENING,
    AUTOMATIC_CLOSING
}
