package de.talrolor.haveltec.ilockit.screens.setup.connect;

/**
 * this interface provides the communication
 * between the Bluetooth device and the set-up screen
 */
public interface SetUpConnectListener {

    /**
     * call to send colorCode
     *
     * @param code colorcode
     */
    void onColorCodeSelected(String code);

    /**
     * call when State on the i-Lock it changes
     *
     * @param stateText the new state
     */
    void onStateUpdateReceived(String stateText);

    /**
     * call when connecting was successfull
     *
     * @param hw2 true if the device is a HW2 lock
     */
    void onConnectSuccess(boolean hw2);

}
