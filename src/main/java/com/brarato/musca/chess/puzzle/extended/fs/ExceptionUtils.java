/*
 * Turns a throwable into text for logs or messages, including the nested causes that
 * printStackTrace prints.
 */
package com.brarato.musca.chess.puzzle.extended.fs;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtils {

    /**
     * Returns the printed stack trace of the throwable, causes included. A null throwable gives
     * "", since callers pass getCause(), which may be null.
     */
    public static String getStackTrace(final Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        final StringWriter stringWriter = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(stringWriter, true);
        // printStackTrace writes into the in-memory StringWriter, so nothing goes to standard
        // error.
        throwable.printStackTrace(printWriter);
        return stringWriter.toString();
    }
}
