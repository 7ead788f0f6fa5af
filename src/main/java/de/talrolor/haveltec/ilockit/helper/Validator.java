package de.talrolor.haveltec.ilockit.helper;

import android.util.Patterns;

/**
 * Input rules of the account forms.
 */
public class Validator {

    private static final int MIN_PASSWORD_LENGTH = 8;

    public static boolean isEmailValid(String email) {
        // Only the trimmed text is checked; the caller's value keeps its spaces.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /**
     * At least eight characters with at least one letter and one digit.
     */
    public static boolean isPasswordValid(String password) {
        // \p{L} matches letters of any script, not only A to Z.
        return password != null && password.length() >= MIN_PASSWORD_LENGTH
                && password.matches(".*\\p{L}.*") && password.matches(".*\\d.*");
    }

    public static boolean equalPassword(String password, String confirmation) {
        return password != null && password.equals(confirmation);
    }
}
