/*
 * Stores a puzzle id, a finished flag and a pack name, and converts them to and from a byte
 * layout: a 4-byte little-endian id, one flag byte, then the pack name in UTF-8.
 */
package com.brarato.musca.chess.puzzle.services.internalstorage;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class LastPuzzleState extends ExceptionDTO implements ByteArrayAware {

    public int puzzleId;
    public boolean wasFinished;
    public String puzzlePackName;

    public LastPuzzleState(int puzzleId, boolean wasFinished, String puzzlePackName) {
        this.puzzleId = puzzleId;
        this.wasFinished = wasFinished;
        this.puzzlePackName = puzzlePackName;
    }

    public LastPuzzleState() {
        this.puzzleId = -1;
        this.wasFinished = false;
        this.puzzlePackName = "Default";
    }

    @Override
    public ByteArrayAware fromByteArray(byte[] bytes) {
        // The result is a new object built from defaults, and this instance is left untouched;
        // arrays shorter than 5 bytes give id -1, unfinished, pack "Default", and a null array
        // throws NullPointerException.
        LastPuzzleState ret = new LastPuzzleState();

        // Exactly 5 bytes carry only the id and the flag, so the name stays "Default".
        if (bytes.length == 5) {

            byte[] integerBytes = new byte[4];
            System.arraycopy(bytes, 0, integerBytes, 0, 4);

            ret.puzzleId = SerializationUtils.byteArrayToInteger(integerBytes);
            // Any byte other than 1 reads as not finished.
            ret.wasFinished = bytes[4] == 1;
        } else if (bytes.length > 5) {

            byte[] integerBytes = new byte[4];
            System.arraycopy(bytes, 0, integerBytes, 0, 4);

            ret.puzzleId = SerializationUtils.byteArrayToInteger(integerBytes);
            ret.wasFinished = bytes[4] == 1;
            try {
                ret.puzzlePackName = new String(bytes, 5, bytes.length - 5, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                //NEVER HAPPENS
                throw new IllegalStateException(e);
            }
        }


        return ret;
    }

    @Override
    public byte[] toByteArray() throws IOException {
        // The fixed header is 4 id bytes plus 1 flag byte; for example, pack "Kids" gives 5 + 4 =
        // 9 bytes.
        final int size = 5;
        // A null pack name throws NullPointerException here.
        final byte[] namePackBytes = puzzlePackName.getBytes("UTF-8");
        byte[] ret = new byte[size + namePackBytes.length];
        int offset = 0;
        byte[] idBytes = SerializationUtils.integerToByteArray(puzzleId);
        System.arraycopy(idBytes, 0, ret, offset, 4);
        offset = offset + 4;
        byte wasFinishedByte = (byte) (wasFinished ? 1 : 0);
        ret[offset] = wasFinishedByte;
        offset++;

        System.arraycopy(namePackBytes, 0, ret, offset, namePackBytes.length);
        return ret;
    }
}
