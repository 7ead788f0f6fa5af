/*
 * Declares the operations of an observable manager that builds, encrypts and decrypts byte-array
 * commands and authentication values for a device given to init along with an identifier and user
 * id. Observers register through Observable and receive status changes and input/output
 * notifications tagged with a NoBondCommandNumbers value. Flags for authentication and for a DFU
 * process can be read and set by callers.
 */
package de.talrolor.haveltec.ilockit.bluetooth.nobond;

import de.talrolor.haveltec.ilockit.bluetooth.device.LEDevice;
import de.talrolor.haveltec.ilockit.common.Observable;

public interface NoBondManager extends Observable<NoBondManager.Listener> {

    /**
     * Takes no arguments and returns nothing, so any subscription result reaches callers only
     * through Listener notifications.
     */
    void subscribeServiceChannels();
    byte[] request(byte[] command, byte[] payload);
    byte[] request(byte[] command, byte[] nextCommand, byte[] payload);
    byte[] request(byte[] command, byte[] payload, byte[] extra, byte[] more);
    byte[] response(byte[] command, byte[] payload);
    byte[] response(byte[] command, byte[] payload, byte[] extra);
    byte[] response(byte[] command, byte[] payload, byte[] extra, byte[] more);
    byte[] response(byte[] command, byte[] payload, byte[] extra, byte[] more, byte[] last);
    byte[] decryptMessage(byte[] iv, byte[] key, byte[] message);
    byte[] createLockAction(byte action);
    /**
     * Takes the device and both identifiers; nothing in this interface enforces calling it before
     * the command builders.
     */
    void init(LEDevice leDevice, String identifier, String userId);
    byte[] generateChallengeRequestCommand(byte[] iv, byte[] payloadIn, byte[] macId);

    byte[] generateChallengeResponseCommand(byte[] iv, byte[] payload, byte[] extra, byte[] more, byte[] last);

    byte[] generateIdConfirmationCommand(byte[] iv, byte[] longTermKey);

    byte[] generateAuthTokenCommand(byte[] authToken);

    byte[] generateAuthToken(byte[] longTermKey, byte[] idConfirmation);

    byte[] generateAuthenticatorCommand(byte[] payload, byte[] more, byte[] last);

    byte[] generateLongTermKeyConfirmationCommand(byte[] prehashedLongTermKey, byte[] authToken, byte[] authenticator);
    byte[] generateAuthenticator(byte[] challengeResponse, byte[] macId, byte[] authToken);

    byte[] generateShortTermKey(byte[] challengeResponse);

    byte[] generateLongTermKey(byte[] serialNumber);

    boolean validateAuthenticator(byte[] foundAuthenticator, byte[] challengeResponse, byte[] macId);

    byte[] getIv();

    byte[] getLongTermKey();

    byte[] requestIv();
    byte[] generateAppNonce();

    void activateDoNotDisturbMode();

    void deactivateDoNotDisturbMode();

    boolean isAuthenticated();
    boolean isDfuProcess();

    void setDfuProcess(boolean dfuProcess);

    void setAuthentication(boolean b);

    /**
     * Callbacks split output into status changes, general input/output and user input/output, each
     * carrying the command number and raw bytes.
     */
    public interface Listener {
        void onNotifyStatus(NoBondStatus action);

        void onNotifyGeneralInputOutput(NoBondCommandNumbers commandNumber, byte[] value);

        void onNotifyUserInputOutput(NoBondCommandNumbers commandNumber, byte[] value);
    }
}
