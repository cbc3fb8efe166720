/*
 * Serializable reference to a puzzle pack's file path, with a flag marking it as a default pack.
 */
package com.brarato.musca.chess.puzzle.multipuzzlepack.metadata;

import java.io.Serializable;

public class PuzzlePackResource implements Serializable {

    /**
     * Must stay unchanged for instances serialized earlier with Java serialization to deserialize.
     */
    private static final long serialVersionUID = 1411642971331320888L;

    private String filePath;
    private boolean defaultPack;

    public PuzzlePackResource(String filePath) {
        this.filePath = filePath;
        this.defaultPack = false;
    }

    public PuzzlePackResource(String filePath, boolean defaultPack) {
        this.filePath = filePath;
        this.defaultPack = defaultPack;
    }

    /**
     * Leaves filePath null and defaultPack false until the setters or a deserializer fill them;
     * the one-argument constructor also sets defaultPack false.
     */
    public PuzzlePackResource() {
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public String getFilePath() {
        return filePath;
    }

    public boolean isDefaultPack() {
        return defaultPack;
    }

    public void setDefaultPack(boolean defaultPack) {
        this.defaultPack = defaultPack;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
