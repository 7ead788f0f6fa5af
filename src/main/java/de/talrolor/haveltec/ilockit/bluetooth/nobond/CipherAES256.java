/*
 * Encrypts and decrypts with AES in CBC mode without cipher padding. Both methods append zero
 * bytes to the message until its length is a multiple of 16, since NoPadding rejects partial
 * blocks. Key length selects the AES variant (16, 24 or 32 bytes), and the IV must be 16 bytes.
 */
package de.talrolor.haveltec.ilockit.bluetooth.nobond;

import de.talrolor.haveltec.ilockit.helper.Utils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherAES256 {

    public static byte[] encrypt(byte[] key, byte[] iv, byte[] message) throws Exception {

        // A 20-byte message gains 12 zero bytes to reach 32; an empty message stays empty.
        while(message.length%16 !=0){
            message = Utils.concat(message, new byte[]{0x00});
        }

        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
        return cipher.doFinal(message);
    }

    public static byte[] decrypt(byte[] key, byte[] iv, byte[] message) throws Exception {

        // Decrypted output keeps any zero bytes added here and any padding the sender added, so
        // callers must know the real data length.
        while(message.length%16 !=0){
            message = Utils.concat(message, new byte[]{0x00});
        }

        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
        return cipher.doFinal(message);
    }

}
