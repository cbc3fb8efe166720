/*
 * Keeps two stacks of field indexes for undoing and redoing moves and saves them through the
 * internal storage service after every change. A new move pushes onto the undo stack and empties
 * the redo stack. Undo and redo move the top index from one stack to the other and return it; when
 * the source stack is empty they return null and save nothing. toByteArray writes the undo stack
 * and then the redo stack, and fromByteArray reads two int lists back in that order, falling back
 * to empty stacks if reading throws. The public state-changing methods are synchronized on the
 * instance.
 */
package com.brarato.musca.chess.puzzle.undoredo;

import android.content.Context;

import com.brarato.musca.chess.puzzle.app.ChessPuzzleApplication;
import com.brarato.musca.chess.puzzle.extended.fs.FileUtils;
import com.brarato.musca.chess.puzzle.services.internalstorage.ByteArrayAware;
import com.brarato.musca.chess.puzzle.services.internalstorage.ExceptionDTO;
import com.brarato.musca.chess.puzzle.services.internalstorage.SerializationUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

public class UndoRedoState extends ExceptionDTO implements ByteArrayAware {

  private Deque<Integer> undoStack;
  private Deque<Integer> redoStack;

  public UndoRedoState() {
    undoStack = new ArrayDeque<>();
    redoStack = new ArrayDeque<>();
  }

  /**
   * Copies the lists in order, so the first list element becomes the head, which is the top that
   * push and pop use.
   */
  private UndoRedoState(List<Integer> undoList, List<Integer> redoList) {
    undoStack = new ArrayDeque<>(undoList);
    redoStack = new ArrayDeque<>(redoList);
  }

  /**
   * Adopts the stacks of the loaded object itself, replacing this object's current ones.
   */
  private void loadFromStorage(Context context) {
    UndoRedoState undoRedoStateFromStorage = ChessPuzzleApplication.getInternalStorageService()
    .loadUndoRedoState(context);
    undoStack = undoRedoStateFromStorage.undoStack;
    redoStack = undoRedoStateFromStorage.redoStack;
  }

  /**
   * Reads a 4-byte count, then that many 4-byte values. A negative count gives an empty list and
   * reads nothing more.
   */
  private List<Integer> readIntList(ByteArrayInputStream inputStream) throws IOException {

    byte[] intAsArray = new byte[4];

    inputStream.read(intAsArray);
    final int numberOfIntegers = SerializationUtils.byteArrayToInteger(intAsArray);

    if (numberOfIntegers < 0) {
      return new ArrayList<>();
    }

    List<Integer> list = new ArrayList<>(numberOfIntegers);

    for (int i = 0; i < numberOfIntegers; i++) {

      // Zeroes the buffer before each read, so a read cut short at the end of the data leaves
      // zeros rather than the previous entry's bytes.
      Arrays.fill(intAsArray, (byte) 0);
      inputStream.read(intAsArray);
      final int entryValue = SerializationUtils.byteArrayToInteger(intAsArray);

      // zero entries are skipped
      if (entryValue != 0) {
        list.add(entryValue);
      }

    }

    return list;
  }

  private Integer redo() {
    if (redoStack.isEmpty()) {
      return null;
    }

    // Unboxes the top index and pushes it onto the undo stack, so a later undo can take it back.
    final int redoFieldIndex = redoStack.pop();
    undoStack.push(redoFieldIndex);

    return redoFieldIndex;
  }

  private void saveToStorage(Context context) {
    ChessPuzzleApplication.getInternalStorageService().saveUndoRedoState(context, this);
  }

  private Integer undo() {
    if (undoStack.isEmpty()) {
      return null;
    }

    final int undoFieldIndex = undoStack.pop();
    redoStack.push(undoFieldIndex);

    return undoFieldIndex;
  }

  @Override
  public ByteArrayAware fromByteArray(byte[] byteArray) {

    UndoRedoState undoRedoState;
    ByteArrayInputStream inputStream = null;

    try {
      inputStream = new ByteArrayInputStream(byteArray);

      final List<Integer> undoList = readIntList(inputStream);
      final List<Integer> redoList = readIntList(inputStream);

      undoRedoState = new UndoRedoState(undoList, redoList);
    } catch (final Exception ex) {
      undoRedoState = new UndoRedoState();
    } finally {

      FileUtils.closeQuietly(inputStream);
    }

    return undoRedoState;
  }

  public synchronized void loadState(Context context) {

    loadFromStorage(context);
  }

  public synchronized void persistentClear(Context context) {

    undoStack.clear();
    redoStack.clear();
    saveToStorage(context);
  }

  public synchronized void persistentMove(Context context, Integer fieldIndex) {

    undoStack.push(fieldIndex);
    // A new move drops the redo history, so redo cannot replay moves that were undone before this
    // move.
    this.redoStack.clear();
    saveToStorage(context);
  }

  public synchronized Integer persistentRedo(Context context) {

    final Integer redoFieldIndex = redo();

    // Nothing moved, so the stored state is left untouched.
    if (redoFieldIndex == null) {
      return null;
    }
    saveToStorage(context);

    return redoFieldIndex;
  }

  public synchronized Integer persistentUndo(Context context) {

    final Integer undoFieldIndex = undo();

    if (undoFieldIndex == null) {
      return null;
    }
    saveToStorage(context);

    return undoFieldIndex;
  }

  @Override
  public byte[] toByteArray() throws IOException {

    byte[] undoArray = SerializationUtils.intArrayToByteArray(undoStack != null ? undoStack.toArray(new Integer[undoStack.size()]) : null);
    byte[] redoArray = SerializationUtils.intArrayToByteArray(redoStack != null ? redoStack.toArray(new Integer[redoStack.size()]) : null);

    // Undo bytes come first and redo bytes follow, the order in which fromByteArray reads them
    // back.
    byte[] merged = new byte[undoArray.length + redoArray.length];
    System.arraycopy(undoArray,0, merged,0, undoArray.length);
    System.arraycopy(redoArray,0, merged,undoArray.length, redoArray.length);

    return merged;
  }
}
