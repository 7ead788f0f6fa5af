/*
 * Returns the 32-byte SHA-256 digest of a whole byte array in one call.
 */
package de.talrolor.haveltec.ilockit.bluetooth.nobond;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA256 {

    public static byte[] generateSHA256(byte[] message) throws NoSuchAlgorithmException {
        MessageDigest  md = MessageDigest.getInstance("SHA-256");
        md.update(message);
        return md.digest();
    }

}
