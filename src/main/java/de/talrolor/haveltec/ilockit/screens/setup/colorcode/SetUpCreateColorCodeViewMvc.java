package de.talrolor.haveltec.ilockit.screens.setup.colorcode;

import android.graphics.drawable.Drawable;

import de.talrolor.haveltec.ilockit.screens.common.ObservableViewMvc;

/**
 * provide methods for the UI Elements, getting the root view, reacting on specific events,
 * provide listener methods
 */
public interface SetUpCreateColorCodeViewMvc extends ObservableViewMvc<SetUpCreateColorCodeViewMvc.Listener> {
    /**
     * listens for different events
     */
    interface Listener {
        /**
         * notify to enter the green color code
         */
        void onGreenClicked();

        /**
         * notify to enter the blue color code
         */
        void onBlueClicked();

        /**
         * notify to enter the red color code
         */
        void onRedClicked();

        /**
         * notify to enter the icebue color code
         */
        void onIceBlueClicked();

        /**
         * notify that the code was send
         */
        void onSendCodeClicked();

        /**
         * notify to restart the setup
         */
        void onRestartSetUpClicked();

        /**
         * notify to remove a digit
         */
        void onRemoveClicked();
    }

    /**
     * shows the color code error layout
     */
    void showColorCodeErrorLayout();

    /**
     * shows the sql add error layout
     */
    void showSqlAddErrorLayout();

    /**
     * shows the ice blue color coe
     *
     * @param visibility the visibility of the btn
     */
    void setIceBlueVisibility(int visibility);

    /**
     * sets the code color selector drawable
     *
     * @param position selected position in the view
     * @param item     the selected drawable
     */
    void setItemSelector(int position, Drawable item);

    /**
     * sets the drawable for the entered color code
     *
     * @param position for setting the right drawable to the correspondent view
     * @param item     to set
     */
    void setColorCode(int position, Drawable item);

    /**
     * sets the visibility of the elements
     *
     * @param visibility to up/down element
     */
    void setCodeBtnVisibility(int visibility);

    /**
     * shows common progress of view
     */
    void showProgress();

    /**
     * hides this view
     */
    void hide();

    /**
     * shows the bonding error layout
     */
    void showBondingErrorLayout();
}
