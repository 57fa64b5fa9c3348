/*
 * Local checks that return a ValidationResult, so the screen can pick its message. An e-mail can
 * only be VALID or INVALID, and a password can only be VALID or TOO_SHORT.
 */
package com.calrorex.sensor.utils;

import android.util.Patterns;

/**
 * Local checks on what the user types before it is sent to the server.
 */
public final class UserUtils {

    public static final int MIN_PASSWORD_LENGTH = 6;

    public enum ValidationResult {
        VALID,
        TOO_SHORT,
        INVALID
    }

    private UserUtils() {

    }

    /**
     * Null or a string that does not match Android's e-mail pattern gives INVALID.
     */
    public static ValidationResult isValidEmail(String email) {
        if (email == null || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            return ValidationResult.INVALID;
        }
        return ValidationResult.VALID;
    }

    public static ValidationResult isValidPassword(String password) {
        // Null counts as too short; for example "abc12" has 5 characters, under 6, so it gives
        // TOO_SHORT, while "abc123" gives VALID.
        if (password == null || password.length() < MIN_PASSWORD_LENGTH) {
            return ValidationResult.TOO_SHORT;
        }
        return ValidationResult.VALID;
    }
}
