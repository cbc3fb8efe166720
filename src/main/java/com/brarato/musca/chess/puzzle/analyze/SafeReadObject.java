/*
 * Wraps the outcome of reading one line: either the text that was read or the IOException that
 * stopped the read.
 */
package com.brarato.musca.chess.puzzle.analyze;

import java.io.IOException;

/**
 * Simply stores lines without any problem or IOException details.
 */
public class SafeReadObject {
    private String line;
    private IOException ioException;

    public SafeReadObject() {
        this.line = null;
        this.ioException = null;
    }

    public SafeReadObject(String line) {
        this.line = line;
        this.ioException = null;
    }

    public SafeReadObject(IOException e) {
        this.line = null;
        this.ioException = e;
    }

    public IOException getIoException() {
        return ioException;
    }

    public String getLine() {
        return line;
    }

    /**
     * Success means only that no exception is stored. A default-constructed instance counts as
     * successful with a null line, so callers must check the line as well.
     */
    public boolean isSuccessful() {
        return ioException == null;
    }

    public void setIoException(IOException ioException) {
        this.ioException = ioException;
    }

    public void setLine(String line) {
        this.line = line;
    }
}
