/*
 * Unchecked exception for serialization failures, so callers need not declare it; it offers the
 * usual message and cause constructors.
 */
package com.brarato.musca.chess.puzzle.services.internalstorage;

public class SerializationException  extends RuntimeException {

    public SerializationException() {
        super();
    }

    public SerializationException(String message) {
        super(message);
    }

    public SerializationException(Throwable cause) {
        super(cause);
    }

    public SerializationException(String message, Throwable cause) {
        super(message, cause);
    }

}
