package de.talrolor.haveltec.ilockit.screens.setup.colorcode;

/**
 * provides methods to react on specific events on the setUpCreateColorCodeFragment
 */
public interface SetUpCreateColorCodeListener {
    /**
     * react on color code write success
     */
    void onColorCodeWriteSuccess();
}
