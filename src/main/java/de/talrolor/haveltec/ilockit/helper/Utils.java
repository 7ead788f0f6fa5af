package de.talrolor.haveltec.ilockit.helper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.threeten.bp.ZonedDateTime;

/**
 * Byte, hex and formatting helpers, device checks and the storage form of the long-term key.
 */
public class Utils {

    private static final String LOG_TAG = Utils.class.getName();
    private static final String LONG_TERM_SECRET_SP = "LONG_TERM_SECRET";
    private static final String UNIQUE_HEX_ID_SP = "UNIQUE_HEX_ID";
    private static final int GCM_IV_LENGTH = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String byteArrayToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masked to 0..255 and printed as two upper-case digits, e.g. -1 gives "FF".
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    public static byte[] hexStringToByteArray(String hex) {
        // Two characters per byte: an odd last character is ignored ("ABC" gives 0xAB), and a
        // non-hex pair throws NumberFormatException.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    public static byte[] concat(byte[] first, byte[] second) {
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * Returns the first length bytes in reverse order, as a new array.
     */
    public static byte[] reverse(byte[] bytes, int length) {
        byte[] result = new byte[length];
        for (int i = 0; i < length; i++) {
            // length may not exceed bytes.length; e.g. {1, 2, 3} with length 2 gives {2, 1}.
            result[i] = bytes[length - 1 - i];
        }
        return result;
    }

    /**
     * Colour codes: each byte holds two digits, so {3, 21, 0} becomes "032100".
     */
    public static String formatByteCode(byte[] code) {
        StringBuilder sb = new StringBuilder();
        for (byte b : code) {
            // Only values 0..99 give two digits; other values change the length, e.g. -1 gives
            // "-1".
            sb.append(String.format(Locale.US, "%02d", b));
        }
        return sb.toString();
    }

    /**
     * Key fob serial numbers are advertised with eight digits, e.g. "KEYFOB-00004660".
     */
    public static String formatLeadingZeroes(int number) {
        return String.format(Locale.US, "%08d", number);
    }

    /**
     * The digits of the lock name, or the name itself when it has none.
     */
    public static String formatSerialNumberAsText(String name) {
        if (name == null) {
            return "-";
        }
        // All digits are joined wherever they stand, so "A1-B2" gives "12"; leading zeros stay.
        String digits = name.replaceAll("[^0-9]", "");
        return digits.isEmpty() ? name : digits;
    }

    /**
     * The serial number of a GIO 0x03 frame: the four bytes after command and length.
     */
    public static byte[] generateSerialByteArray(byte[] frame) {
        // A frame shorter than six bytes is padded with zeros; one shorter than two bytes throws.
        return Arrays.copyOfRange(frame, 2, 6);
    }

    /**
     * Eight random bytes made once per installation and kept in the preferences.
     */
    public static synchronized byte[] getUniqeHexID() {
        SharedPreferencesManager preferences = SharedPreferencesManager.getInstance();
        String stored = preferences.load(UNIQUE_HEX_ID_SP, null);
        // The method is synchronized, so concurrent first calls create and store only one id.
        if (stored == null) {
            byte[] id = new byte[8];
            RANDOM.nextBytes(id);
            stored = byteArrayToHex(id);
            preferences.syncSave(UNIQUE_HEX_ID_SP, stored);
        }
        return hexStringToByteArray(stored);
    }

    /**
     * Two bytes of a stored alarm, high byte first: day of month in bits 15-11, hour in bits 10-6,
     * minute in bits 5-0. The alarm lies in the past, so a day after today is in the last month.
     */
    public static ZonedDateTime convertBitsToAlarmTime(byte high, byte low) {
        // Example: high 0x5A and low 0x8F give 0x5A8F, so day 11, hour 10, minute 15. Masking both
        // bytes stops sign extension.
        int bits = ((high & 0xFF) << 8) | (low & 0xFF);
        int day = bits >> 11;
        int hour = (bits >> 6) & 0x1F;
        int minute = bits & 0x3F;
        ZonedDateTime now = ZonedDateTime.now();
        // Built from the 1st and moved by day - 1, because withDayOfMonth throws for a day the
        // month lacks.
        ZonedDateTime month = now.withDayOfMonth(1).withHour(hour).withMinute(minute).withSecond(0).withNano(0);
        if (day > now.getDayOfMonth() || (day == now.getDayOfMonth()
                && hour * 60 + minute > now.getHour() * 60 + now.getMinute())) {
            month = month.minusMonths(1);
        }
        return month.plusDays(day - 1);
    }

    /**
     * AES-GCM with a key derived from the alias and a random secret kept in the preferences; the
     * result is IV followed by cipher text.
     */
    public static byte[] encryptLongTerm(byte[] longTermKey, String alias) {
        try {
            // A fresh random IV for every call, since GCM must never reuse an IV under the same
            // key.
            byte[] iv = new byte[GCM_IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, longTermSecretKey(alias), new GCMParameterSpec(128, iv));
            // doFinal appends the 16-byte tag, so a 16-byte key gives 12 + 16 + 16 = 44 bytes.
            return concat(iv, cipher.doFinal(longTermKey));
        } catch (Exception e) {
            Log.e(LOG_TAG, "encryptLongTerm: ", e);
            return null;
        }
    }

    /**
     * Returns null when the data was not encrypted for this alias.
     */
    public static byte[] decryptLongTerm(byte[] encrypted, String alias) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is the first 12 bytes; shorter input throws, and the method returns null.
            cipher.init(Cipher.DECRYPT_MODE, longTermSecretKey(alias),
                    new GCMParameterSpec(128, encrypted, 0, GCM_IV_LENGTH));
            // A wrong alias, changed bytes or a new secret fail the tag check, so these also give
            // null.
            return cipher.doFinal(encrypted, GCM_IV_LENGTH, encrypted.length - GCM_IV_LENGTH);
        } catch (Exception e) {
            Log.e(LOG_TAG, "decryptLongTerm: ", e);
            return null;
        }
    }

    private static synchronized SecretKeySpec longTermSecretKey(String alias) throws Exception {
        SharedPreferencesManager preferences = SharedPreferencesManager.getInstance();
        String secret = preferences.load(LONG_TERM_SECRET_SP, null);
        // Made once; if the stored secret is lost, a new one is made and earlier encrypted keys no
        // longer decrypt.
        if (secret == null) {
            byte[] bytes = new byte[32];
            RANDOM.nextBytes(bytes);
            secret = Base64.encodeToString(bytes, Base64.NO_WRAP);
            preferences.syncSave(LONG_TERM_SECRET_SP, secret);
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(Base64.decode(secret, Base64.NO_WRAP));
        // The key is SHA-256 of secret then alias, 32 bytes for AES-256; a null alias is hashed as
        // the text "null".
        digest.update(String.valueOf(alias).getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest.digest(), "AES");
    }

    public static String getEmojiByUnicode(int unicode) {
        return new String(Character.toChars(unicode));
    }

    /**
     * Both bounds are included.
     */
    public static int getRandomNumberInRange(int min, int max) {
        // max must be at least min and max - min + 1 must fit in an int, else nextInt throws; (1,
        // 6) gives 1 to 6.
        return min + RANDOM.nextInt(max - min + 1);
    }

    public static boolean isAndroidSOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    public static boolean isOreoOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isXiaomi() {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isHuawei() {
        return "huawei".equalsIgnoreCase(Build.MANUFACTURER);
    }

    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Opens the app's store page, in the store app if there is one, otherwise in the browser.
     */
    public static void goToAppStore(Context context) {
        String packageName = context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // Needed when context is not an Activity, which otherwise cannot start an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Reached when no app handles the market scheme; the web page is opened instead.
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
