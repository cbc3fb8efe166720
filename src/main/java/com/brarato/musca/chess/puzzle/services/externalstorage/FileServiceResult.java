/*
 * Holds either a result or a throwable: each constructor sets one field and leaves the other null.
 */
package com.brarato.musca.chess.puzzle.services.externalstorage;

public class FileServiceResult {

    public Object result;
    public Throwable exception;

    public FileServiceResult(Throwable ex) {
        this.exception = ex;
    }

    public FileServiceResult(Object result) {
        this.result = result;
    }
}
