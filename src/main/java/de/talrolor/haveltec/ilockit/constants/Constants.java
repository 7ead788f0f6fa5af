package de.talrolor.haveltec.ilockit.constants;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * GATT services and characteristics of the lock and the fixed parts of the no-bond key
 * derivation. The app and the stand-in locks share these values.
 */
public final class Constants {

    private Constants() {
    }

    //services
    public static final UUID SERVICE = lockUuid(0x1000);
    public static final UUID AUTH_SERVICE = lockUuid(0x2000);
    public static final UUID KEY_FOB_SERVICE = lockUuid(0x3000);
    //legacy buttonless DFU of the Nordic bootloader
    public static final UUID DFU_SERVICE = UUID.fromString("00001530-1212-efde-1523-785feabcd123");

    //characteristics of SERVICE
    public static final UUID LOCKSTATE = lockUuid(0x1001);
    public static final UUID ALARM = lockUuid(0x1002);
    public static final UUID OTHERS = lockUuid(0x1003);
    public static final UUID ALARM_CONFIG = lockUuid(0x1004);
    public static final UUID ALARM_TIME = lockUuid(0x1005);
    public static final UUID AUTO_OPEN_CLOSE = lockUuid(0x1006);
    public static final UUID DISTANCE_OPEN = lockUuid(0x1007);
    public static final UUID DISTANCE_CLOSE = lockUuid(0x1008);
    public static final UUID TON = lockUuid(0x1009);
    public static final UUID PERSONAL_CODE = lockUuid(0x100A);
    public static final UUID SHARE_CODE = lockUuid(0x100B);
    public static final UUID FIRMWARE_VERSION = lockUuid(0x100C);

    //characteristics of KEY_FOB_SERVICE
    public static final UUID KEY_FOB_AUTO_MODE = lockUuid(0x3001);
    public static final UUID KEY_FOB_RECONNECT_INTERVAL = lockUuid(0x3002);
    public static final UUID KEY_FOB_PLUS_SERIE_FW = lockUuid(0x3003);

    //characteristics of AUTH_SERVICE
    public static final UUID GENERAL_INPUT_OUTPUT = lockUuid(0x2001);
    public static final UUID USER_INPUT_OUTPUT = lockUuid(0x2002);

    //characteristic of DFU_SERVICE
    public static final UUID DFU_CONTROL_POINT = UUID.fromString("00001531-1212-efde-1523-785feabcd123");

    //long-term key = SHA-256(seed | FILLER | ASCII_CODE_ILI_LTK)
    public static final byte[] FILLER = {0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77};
    /**
     * US_ASCII fixes the 7 bytes no matter the platform's default charset.
     */
    public static final byte[] ASCII_CODE_ILI_LTK = "ILI_LTK".getBytes(StandardCharsets.US_ASCII);

    private static UUID lockUuid(int id) {
        // The id must fit in four hex digits; %04x pads smaller ones, e.g. 0x0a becomes "000a".
        return UUID.fromString(String.format("494c%04x-4b49-5400-8000-00805f9b34fb", id));
    }
}
