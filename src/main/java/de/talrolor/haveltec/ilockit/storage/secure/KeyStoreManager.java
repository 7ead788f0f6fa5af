/*
 * Keeps one byte value encrypted at rest per alias: an RSA key pair sits in the Android key store
 * under the alias, and the Base64 ciphertext sits in shared preferences under the same alias. The
 * constructor loads the key store and creates the pair only when the alias is missing, so every
 * later save or load for that alias uses the same pair. save encrypts with the public key and
 * stores the text; load reads it back, decodes it and decrypts with the private key; remove
 * deletes only the stored text.
 */
package de.talrolor.haveltec.ilockit.storage.secure;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

public class KeyStoreManager {

    private static final String KEY_STORE_PROVIDER = "AndroidKeyStore";
    private static final String TRANSOFORMATION = "RSA/ECB/PKCS1Padding";
    private static final String LOG_TAG = KeyStoreManager.class.getName();
    private KeyStore keyStore;
    /**
     * Used both as the key store alias and as the shared preferences key, so two instances with
     * the same alias share one key pair and one stored value.
     */
    private String lockName;
    private Context context;


    /**
     * Checked key setup errors are printed and not rethrown, so construction completes; later
     * calls then depend on whether initKeys succeeded.
     */
    @SuppressLint("NewApi")
    public KeyStoreManager(Context context, String alias) {
        Log.d(LOG_TAG, "KeyStoreManager: " + alias);
        this.context = context;
        lockName = alias;
        try {
            initKeys();
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
    }

    private void initKeys() throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, NoSuchProviderException, InvalidAlgorithmParameterException {
        keyStore = KeyStore.getInstance(KEY_STORE_PROVIDER);
        // The Android key store must be loaded before any lookup, and it takes no stream or
        // password, hence null.
        keyStore.load(null);
        // Creating the pair only when the alias is missing keeps an existing pair, so values saved
        // earlier can still be decrypted.
        if (!keyStore.containsAlias(lockName)) {
            createKey();
        }
    }

    @SuppressLint("NewApi")
    private void createKey() throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        // Before API 23 the spec needs a certificate validity window; here it runs from now until
        // one year later.
        Calendar start = new GregorianCalendar();
        Calendar end = new GregorianCalendar();
        end.add(Calendar.YEAR, 1);

        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA",
                KEY_STORE_PROVIDER);

        AlgorithmParameterSpec spec;
        // The pre-M spec describes a self-signed certificate with subject CN=<alias> and serial 1;
        // from M on, the spec declares the purposes, ECB mode and PKCS#1 padding, which match
        // TRANSOFORMATION so that the ciphers below may use the key.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            spec = new KeyPairGeneratorSpec.Builder(context)
                    .setAlias(lockName)
                    .setSubject(new X500Principal("CN=" + lockName))
                    .setSerialNumber(BigInteger.ONE)
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .build();
        } else {
            //only valid with at least API 23
            spec = new KeyGenParameterSpec.Builder(
                    lockName,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .build();
        }
        keyPairGenerator.initialize(spec);
        // The generated pair is stored in the key store under the alias, so the return value is
        // not needed.
        keyPairGenerator.generateKeyPair();
    }

    private KeyPair getKeyPair() throws Exception {
        // Android key store keys need no password, hence null; the public key is taken from the
        // certificate stored with the private key.
        PrivateKey key = (PrivateKey) keyStore.getKey(lockName, null);
        PublicKey publicKey = keyStore.getCertificate(lockName).getPublicKey();

        if (key != null && publicKey != null)
            return new KeyPair(publicKey, key);
        else
            return null;
    }

    @SuppressLint("NewApi")
    private byte[] encrypt(byte[] data) throws Exception {
        Cipher inputCipher;
        // Before API 23 the cipher comes from an explicitly named provider; from API 23 on, the
        // default provider lookup is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            inputCipher = Cipher.getInstance(TRANSOFORMATION, "AndroidOpenSSL");
        else
            inputCipher = Cipher.getInstance(TRANSOFORMATION);

        inputCipher.init(Cipher.ENCRYPT_MODE, getKeyPair().getPublic());

        // RSA with PKCS#1 v1.5 padding accepts at most the modulus size minus 11 bytes per call,
        // so a larger value cannot be saved in one block.
        return inputCipher.doFinal(data);
    }

    @SuppressLint("NewApi")
    private byte[] decrypt(byte[] data) throws Exception {
        Cipher output;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            output = Cipher.getInstance(TRANSOFORMATION, "AndroidOpenSSL");
        else
            output = Cipher.getInstance(TRANSOFORMATION);

        output.init(Cipher.DECRYPT_MODE, getKeyPair().getPrivate());
        return output.doFinal(data);
    }

    public void save(byte[] value) throws Exception {
        byte[] encryptedBytes = encrypt(value);
        // Base64 turns the ciphertext into text that shared preferences can hold; DEFAULT inserts
        // line breaks, which the decode in load accepts.
        String encron = Base64.encodeToString(encryptedBytes, Base64.DEFAULT);

        SharedPreferencesManager.getInstance().save(lockName, encron);
    }

    public byte[] load() throws Exception {
        String data = SharedPreferencesManager.getInstance().load(lockName, null);
        byte[] encryptedBytes = Base64.decode(data, Base64.DEFAULT);
        return decrypt(encryptedBytes);
    }

    /**
     * The key pair stays in the key store, so a later save under the same alias reuses it.
     */
    public void remove() {
        SharedPreferencesManager.getInstance().remove(lockName);
    }

}
