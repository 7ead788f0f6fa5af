/*
 * Computes a 16-bit CRC over a byte array with polynomial 0x1021 and start value 0xFFFF, feeding
 * each byte's bits most significant first, and returns it as two big-endian bytes. validate checks
 * a frame whose last two bytes carry that CRC, comparing them after Utils.reverse against a CRC
 * recomputed over the rest.
 */
package de.talrolor.haveltec.ilockit.bluetooth.nobond;

import android.util.Log;

import de.talrolor.haveltec.ilockit.helper.Utils;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class CRC_CITT {

    private final static String LOG_TAG = CRC_CITT.class.getName();

    public static byte[] calculate(byte[] bytes) {

        int crc = 0xFFFF;          // initial value
        int polynomial = 0x1021;   // poly value

        for (byte b : bytes) {
            for (int i = 0; i < 8; i++) {
                // Takes bit i of b counted from the most significant bit, so 0x80 gives true at i
                // = 0.
                boolean bit = ((b >> (7 - i) & 1) == 1);
                boolean c15 = ((crc >> 15 & 1) == 1);
                crc <<= 1;
                if (c15 ^ bit)
                    crc ^= polynomial;
            }
        }
        // The left shifts push bits above bit 15, so masking keeps only the 16-bit CRC.
        crc &= 0xffff;
        System.out.println("CRC-CITT " + Integer.toHexString(crc));

        byte[] crcBytes = ByteBuffer.allocate(4).putInt(crc).array();
        // putInt writes big-endian, so bytes 2 and 3 are the CRC's high and low byte: 0x29B1
        // becomes {0x29, 0xB1}.
        byte[] sub = Arrays.copyOfRange(crcBytes, 2, 4);

        return sub;
    }

    public static boolean validate(byte[] bytes, int length) {

        // Masks length to 0..255, so a length read from a signed byte such as -1 becomes 255.
        length = length & 0xFF;
        Log.d(LOG_TAG, "validate: "+ Utils.byteArrayToHex(bytes)+ " lenght: "+length);
        try {
            // A length below 2 makes copyOfRange throw, which the catch below turns into false.
            byte[] crc = Arrays.copyOfRange(bytes, length-2, length);
            byte[] reverse = Utils.reverse(crc,crc.length);
            byte[] data = calculate(Arrays.copyOfRange(bytes, 0, length-2));
            if (Arrays.equals(data, reverse)) {
                return true;
            }
            else return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


}
