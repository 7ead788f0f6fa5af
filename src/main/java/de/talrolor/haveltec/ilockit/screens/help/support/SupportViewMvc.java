/*
 * Contract for the support form view: the screen prefills and reads the subject, reads the message
 * and device text, and flags empty fields with errors. Listeners learn of submit clicks and
 * spinner selections.
 */
package de.talrolor.haveltec.ilockit.screens.help.support;

import de.talrolor.haveltec.ilockit.screens.common.ObservableViewMvc;

public interface SupportViewMvc extends ObservableViewMvc<SupportViewMvc.Listener> {

    interface Listener {
        void onSubmitClicked();

        /**
         * Receives the selected adapter item as an Object; the screen uses its toString.
         */
        void onItemSelected(Object itemAtPosition);
    }

    void setSubjectText(String subjectText);

    String getSubjectText();

    String getMessageText();

    String getDeviceText();

    void setMessageErrorText(String errorText);

    void setSubjectErrorText(String errorText);

    boolean isSubjectEmpty();

    boolean isMessageEmpty();
}
