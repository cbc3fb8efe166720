/*
 * Stand-in for Google's User Messaging Platform (com.google.android.ump): an error with a message.
 * The stand-in never reports one; the app reads getMessage() from a non-null error.
 */
package com.google.android.ump;

/**
 * Unlike UMP's FormError, this one has no error code.
 */
public class FormError {

    private final String message;

    public FormError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
