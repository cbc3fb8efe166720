/*
 * Adapts a Reader to the Iterator protocol: hasNext reads one line ahead into cachedLine, next
 * hands that line over and clears it, and close ends the iteration. The reader is closed
 * automatically at the end of input, on a read error or by close, and is never read again after
 * that.
 */
package com.brarato.musca.chess.puzzle.extended.fs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over the lines of a Reader. Each line is returned without its terminator, and blank
 * lines are returned too. A read failure closes the reader and surfaces as an
 * IllegalStateException from hasNext.
 */
public class LineIterator implements Iterator<String> {

    private final BufferedReader bufferedReader;

    /**
     * The line read ahead by hasNext, or null when none is pending.
     */
    private String cachedLine;

    /**
     * Set at the end of input, on an error or by close; once it is set, hasNext never reads again.
     */
    private boolean finished;

    /**
     * @param reader the source, wrapped in a BufferedReader unless it already is one
     */
    public LineIterator(final Reader reader) {
        if (reader instanceof BufferedReader) {
            bufferedReader = (BufferedReader) reader;
        } else {
            bufferedReader = new BufferedReader(reader);
        }
    }

    /**
     * Reads ahead one line. At the end of the input the reader is closed.
     */
    @Override
    public boolean hasNext() {
        // A pending line waits for the next call to next, so repeated hasNext calls do not skip
        // lines.
        if (cachedLine != null) {
            return true;
        } else if (finished) {
            return false;
        }

        try {
            cachedLine = bufferedReader.readLine();
            if (cachedLine == null) {
                finished = true;
                close();
                return false;
            }
            return true;
        } catch (IOException ioe) {
            close();
            throw new IllegalStateException(ioe);
        }
    }

    @Override
    public String next() {
        if (!hasNext()) {
            throw new NoSuchElementException("No more lines");
        }
        final String currentLine = cachedLine;
        // Cleared so that the following hasNext reads a new line; for the input "a\n\nb", next
        // returns "a", "", then "b".
        cachedLine = null;
        return currentLine;
    }

    /**
     * Closes the underlying reader quietly. Later calls to hasNext return false. Safe to call more
     * than once.
     */
    public void close() {
        finished = true;
        // A line already read ahead is discarded, so calling close after hasNext loses that line.
        cachedLine = null;
        FileUtils.closeQuietly(bufferedReader);
    }
}
