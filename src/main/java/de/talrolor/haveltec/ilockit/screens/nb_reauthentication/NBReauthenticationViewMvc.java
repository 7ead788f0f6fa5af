/*
 * Observable view for the reauthentication activity's top controls: cancel, help and back buttons
 * whose clicks go to Listener, with visibility setters for all three and getters for back and help
 * only.
 */
package de.talrolor.haveltec.ilockit.screens.nb_reauthentication;

import de.talrolor.haveltec.ilockit.screens.common.ObservableViewMvc;

public interface NBReauthenticationViewMvc extends ObservableViewMvc<NBReauthenticationViewMvc.Listener> {

    interface Listener{
        void onCancelClicked();
        void onHelpClicked();
        void onBackClicked();
    }

    void setCancelBtnVisibility(int visiblity);
    void setHelpBtnVisibility(int visibility);
    void setBackBtnVisibility(int visibility);

    int getBackBtnVisbility();
    int getHelpBtnVisibility();
}
