/*
 * Collects exceptions so callers can later ask whether any occurred; null arguments are ignored,
 * and the list can be cleared for reuse.
 */
package com.brarato.musca.chess.puzzle.services.internalstorage;

import java.util.LinkedList;
import java.util.List;

public class ExceptionDTO {

    private final List<Exception> exceptions;

    public ExceptionDTO() {
        this.exceptions = new LinkedList<>();
    }

    public void addException(Exception ex) {
        if (ex != null) {
            exceptions.add(ex);
        }
    }

    public void clearExceptionList() {
        exceptions.clear();
    }

    public boolean exceptionOccurred() {
        return exceptions.size() > 0;
    }
}
