/*
 * Selects which switch setSoundOptions updates: warning, closing or opening.
 */
package de.talrolor.haveltec.ilockit.screens.settings.sounds;

enum SoundOptions {
    WARNING,
    CLOSING,
    OPENING
}
