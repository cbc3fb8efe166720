/*
 * Saves and loads the last puzzle state and the undo/redo state as app-private files in internal
 * storage, with one file per state. Each state object is both the ByteArrayAware that serializes
 * itself and the ExceptionDTO that collects errors, so the helpers cast it and record failures on
 * it instead of throwing. Callers check exceptionOccurred on the returned object to tell a fresh
 * default from a loaded state. A load reads the whole file into memory and hands it to
 * fromByteArray, and a save serializes first and writes only if that succeeded.
 */
package com.brarato.musca.chess.puzzle.services;

import android.content.Context;

import com.brarato.musca.chess.puzzle.services.internalstorage.ByteArrayAware;
import com.brarato.musca.chess.puzzle.services.internalstorage.ExceptionDTO;
import com.brarato.musca.chess.puzzle.services.internalstorage.LastPuzzleState;
import com.brarato.musca.chess.puzzle.undoredo.UndoRedoState;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class InternalStorageService {



    /**
     * Returns the file's full contents, or null after recording the IOException, which includes
     * the case where the file doesn't exist yet. Reads 128 bytes at a time into an output buffer
     * that grows as needed.
     */
    private byte[] readFileBytes(Context context, String fileName, ByteArrayAware aware) {
        ExceptionDTO exceptionDTO = (ExceptionDTO) aware;

        byte[] buffer = new byte[128];


        BufferedInputStream bufferedInputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;

        byte[] contents = null;

        try {
            bufferedInputStream = new BufferedInputStream(context.openFileInput(fileName));
            byteArrayOutputStream = new ByteArrayOutputStream(256);


            int bytesRead = 0;

            do {
                bytesRead = bufferedInputStream.read(buffer, 0, buffer.length);
                if (bytesRead != -1) {
                    byteArrayOutputStream.write(buffer, 0, bytesRead);
                }

            } while (bytesRead != -1);

            contents = byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            exceptionDTO.addException(e);
        } finally {

            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (IOException e) {

                }
            }

            if (byteArrayOutputStream != null) {
                try {
                    byteArrayOutputStream.close();
                } catch (IOException e) {

                }
            }

        }


        return contents;
    }

    /**
     * Catches any Exception, not just IOException, so a failure in openFileOutput also comes back
     * as the result. MODE_PRIVATE replaces any earlier contents.
     */
    private Exception writeFileBytes(Context context, String fileName, byte[] bytes) {
        FileOutputStream fileOutputStream = null;
        Exception catchedException = null;
        try {
            fileOutputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);

            fileOutputStream.write(bytes);
        } catch (Exception e) {
            catchedException = e;
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {

                }
            }

        }

        // null when the bytes were written successfully
        return catchedException;
    }


    public LastPuzzleState loadPuzzleState(Context context) {
        LastPuzzleState lastPuzzleState = new LastPuzzleState();
        byte[] byteArray = readFileBytes(context, "lastpuzzle.data", lastPuzzleState);

        if (byteArray != null && !lastPuzzleState.exceptionOccurred()) {
            // The cast requires fromByteArray to return a LastPuzzleState.
            return (LastPuzzleState) lastPuzzleState.fromByteArray(byteArray);
        } else {

            // A null result with no recorded error still gets an exception, so exceptionOccurred
            // reports every failed load.
            if (!lastPuzzleState.exceptionOccurred()) {
                lastPuzzleState.addException(new NullPointerException());
            }
        }

        return lastPuzzleState;
    }

    public UndoRedoState loadUndoRedoState(Context context) {
        UndoRedoState undoRedoState = new UndoRedoState();
        byte[] byteArray = readFileBytes(context, "undo_redo_internal_storage.data", undoRedoState);

        // Same flow as loadPuzzleState, for the undo/redo file; the cast requires an UndoRedoState
        // back.
        if (byteArray != null && !undoRedoState.exceptionOccurred()) {
            return (UndoRedoState) undoRedoState.fromByteArray(byteArray);
        } else {

            if (!undoRedoState.exceptionOccurred()) {
                undoRedoState.addException(new NullPointerException());
            }
        }

        return undoRedoState;
    }

    public void savePuzzleState(Context context, LastPuzzleState lastPuzzleState) {
        writeAwareToFile(context, "lastpuzzle.data", lastPuzzleState);
    }

    public void saveUndoRedoState(Context context, UndoRedoState undoRedoState) {
        writeAwareToFile(context, "undo_redo_internal_storage.data", undoRedoState);
    }

    private void writeAwareToFile(Context context, String fileName, ByteArrayAware aware) {
        ExceptionDTO exceptionDTO = (ExceptionDTO) aware;
        byte[] bytes;
        try {
            // When serializing fails, the write is skipped and the file keeps its previous
            // contents.
            bytes = aware.toByteArray();
        } catch (IOException e) {
            exceptionDTO.addException(e);
            return;
        }

        Exception exception =
        writeFileBytes(context, fileName, bytes);

        exceptionDTO.addException(exception);
    }
}
