package de.talrolor.haveltec.ilockit.screens.nb_reauthentication.reauthentication_instructions;

/**
 * This class is used to store all options to reauthenticate a lock with no bond.
 */
public enum NBReauthenticationOptions {
    /**
     * Smartphone option; the only one with five instruction steps.
     */
    SMARTPHONE,
    KEY_FOB,
    COLOR_CODE
}
