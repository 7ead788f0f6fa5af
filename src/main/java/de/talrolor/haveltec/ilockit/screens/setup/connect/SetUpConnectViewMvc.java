package de.talrolor.haveltec.ilockit.screens.setup.connect;

import de.talrolor.haveltec.ilockit.screens.common.ObservableViewMvc;

/**
 * This is the ViewMvc for the connect step of the set-up
 */
public interface SetUpConnectViewMvc extends ObservableViewMvc<SetUpConnectViewMvc.Listener> {

    /**
     * this is the Listener for this ViewMvc
     */
    interface Listener {

        /**
         * this handles what happens if the Forward Button has been clicked
         */
        void onForwardClicked();

        /**
         * this handles what happens if the SearchAgain Button has been clicked
         */
        void onSearchAgainClicked();

        /**
         * this handles what happens if the RestartSetUp Button has been clicked
         */
        void onRestartSetUpClicked();

        /**
         * this handles what happens if the Success Button has been clicked
         */
        void onSuccessClicked();

        /**
         * Handles a click on the button that sends the user to the app store page.
         */
        void onGoToPlayStoreClicked();
    }

    /**
     * Shows the SearchLayout
     */
    void showSearchLayout();

    /**
     * Shows the SearchErrorLayout
     */
    void showSearchErrorLayout();

    /**
     * Shows the BondingErrorLayout
     */
    void showBondingErrorLayout();

    /**
     * Shows the SQLErrorLayout
     */
    void showSqlAddErrorLayout();

    /**
     * Shows the SuccessLayout
     */
    void showSuccessLayout(boolean hw2);
    /**
     * Shows the LocationPermissionErrorLayout
     */
    void showLocationPermissionErrorLayout();

    /**
     * Shows the layout telling the user the app version is too old for the lock.
     */
    void showOldAppVersionLayout();

    /**
     * sets the State on the Text Views
     * @param stateText new stateText
     */
    void setStateText(String stateText);

}
