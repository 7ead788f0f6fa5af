/*
 * Callbacks that the reauthentication fragments use to drive their host: changing pages by index,
 * hiding the bottom buttons, passing chosen options and reporting errors.
 */
package de.talrolor.haveltec.ilockit.screens.nb_reauthentication;

import de.talrolor.haveltec.ilockit.screens.nb_reauthentication.reauthentication_instructions.NBReauthenticationOptions;

public interface NBReauthenticationListener {
    void goToPage(int pageValue);
    void hideBottomButtons();
    void passReauthenticationOptions(NBReauthenticationOptions nbReauthenticationOptions);
    void errors(NBReauthenticationErrors error);
}
