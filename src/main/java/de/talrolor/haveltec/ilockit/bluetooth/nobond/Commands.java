package de.talrolor.haveltec.ilockit.bluetooth.nobond;

/**
 * Command bytes of the no-bond protocol. GIO commands are {cmd, frame length} and are followed
 * by their data and the CRC. UIO commands are {plaintext length, cmd, 0} and follow the auth id
 * inside the encrypted block; the length counts the auth id, the command, the data and the CRC.
 */
public final class Commands {

    private Commands() {
    }

    //--- GENERAL INPUT OUTPUT (plain)
    public static final byte[] REQUEST_IV = {0x0A, 4};
    /**
     * Frame lengths are the data length plus 4: AUTH_DATA carries 32 + 8 + 32 = 72 bytes and is
     * 76.
     */
    public static final byte[] AUTHENTICATOR = {0x05, 36};
    //32 bytes authenticator, 8 bytes hardware id, 32 bytes app nonce
    public static final byte[] AUTH_DATA = {0x06, 76};
    public static final byte[] AUTHENTICATION_ID_CONFIRMATION = {0x08, 37};

    //--- USER INPUT OUTPUT (encrypted)
    public static final byte[] REQUEST_CHALLENGE = {6, 0x41, 0};
    //32 bytes challenge, 8 bytes hardware id
    public static final byte[] RESPONSE_CHALLENGE = {46, 0x42, 0};
    public static final byte[] LONG_TERM_KEY_CONFIRMATION = {6, 0x43, 0};
    /**
     * The third byte is 0 in every UIO command here.
     */
    public static final byte[] REQUEST_PERSONAL_CODE = {6, 0x44, 0};
    /**
     * UIO lengths are 6 plus the data: requests without data are 6, RESPONSE_CHALLENGE is 6 + 32 +
     * 8 = 46, so this one carries 3 bytes.
     */
    public static final byte[] RESPONSE_PERSONAL_CODE = {9, 0x45, 0};
    public static final byte[] REQUEST_LOCK_CONFIG = {6, 0x46, 0};
    public static final byte[] REQUEST_GPS_UNIQUE_ID = {6, 0x47, 0};
    public static final byte[] REQUEST_ALARM_TIMES = {6, 0x48, 0};
    public static final byte[] RESPONSE_ALARM_TIMES = {7, 0x49, 0};
    public static final byte[] REQUEST_BATTERY_LEVEL = {6, 0x4A, 0};
    public static final byte[] REQUEST_LOCK_STATE = {6, 0x4B, 0};
    public static final byte[] REQUEST_KEY_FOB_PLUS_INFO = {6, 0x4C, 0};
    public static final byte[] RESPONSE_SHARE_CODE = {9, 0x4D, 0};
    public static final byte[] RESPONSE_ALARM_SETTINGS = {8, 0x4E, 0};
    public static final byte[] RESPONSE_SOUND_SETTINGS = {7, 0x4F, 0};
    public static final byte[] RESPONSE_AUTOMODE = {9, 0x50, 0};
    public static final byte[] RESPONSE_DO_NOT_DISTURB_MODE = {7, 0x51, 0};
    public static final byte[] RESPONSE_DEVICE_SETTINGS = {7, 0x52, 0};
    public static final byte[] RESPONSE_DELETE_PEER = {7, 0x53, 0};
    public static final byte[] RESPONSE_START_DFU = {6, 0x54, 0};
    /**
     * A length of 6 means this command carries no data.
     */
    public static final byte[] RESPONSE_START_SIGNAL_SOUND = {6, 0x55, 0};
    //data: NoBondManager.createLockAction(0x01 close | 0x0A open)
    public static final byte[] RESPONSE_LOCK_ACTION = {9, 0x56, 0};
}
