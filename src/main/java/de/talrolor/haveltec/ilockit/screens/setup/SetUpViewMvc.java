/*
 * Contract for the set-up screen's view, which exposes visibility getters and setters for the
 * back, cancel and help buttons and reports their clicks to registered Listener instances.
 */
package de.talrolor.haveltec.ilockit.screens.setup;

import de.talrolor.haveltec.ilockit.screens.common.ObservableViewMvc;

public interface SetUpViewMvc extends ObservableViewMvc<SetUpViewMvc.Listener> {

    void showHelpLayout();
    int getBackBtnVisbility();
    int getHelpBtnVisibility();

    void setBackBtnVisibility(int visibility);
    void setCancelBtnVisibility(int visibility);
    void setHelpBtnVisibility(int visibility);

    public interface Listener {
        void onHelpClicked();
        void onBackClicked();
        void onCancelClicked();
    }

}
