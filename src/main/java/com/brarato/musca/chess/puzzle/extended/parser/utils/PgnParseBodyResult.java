/*
 * Holds the outcome of parsing a game body: the parsed body, an exception, or both. Three
 * predicates classify the outcome by which fields are non-null. When both fields are null, all
 * three predicates return false.
 */
package com.brarato.musca.chess.puzzle.extended.parser.utils;

import com.brarato.musca.chess.puzzle.extended.model.PgnGameBody;

import java.io.Serializable;

public class PgnParseBodyResult implements Serializable {
    private static final long serialVersionUID = 2415503568454952490L;
    private final PgnGameBody body;
    private final Exception exception;

    public PgnParseBodyResult(PgnGameBody pgnGameBody, Exception exception) {
        this.body = pgnGameBody;
        this.exception = exception;
    }

    public PgnParseBodyResult(final PgnGameBody pgnGameBody) {
        body = pgnGameBody;
        exception = null;
    }

    public PgnParseBodyResult(final Exception exception) {
        body = null;
        this.exception = exception;
    }

    public Exception getException() {
        return exception;
    }

    public PgnGameBody getPgnGameBody() {
        return body;
    }

    /**
     * A body was produced but an error was also recorded.
     */
    public boolean isCorruptPgnBody() {
        return (exception != null && body != null);
    }

    public boolean isNoException() {
        return (exception == null && body != null);
    }

    /**
     * Parsing failed without producing any body.
     */
    public boolean isTotalException() {
        return (exception != null && body == null);
    }
}
