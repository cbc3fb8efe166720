/*
 * Keeps a rolling log of played puzzle ids, one id per line in a UTF-8 text file capped at 500
 * lines. appendPlayedPuzzle writes to the path carried by the PuzzleSequenceInfo.
 * getPuzzleSequence reads the fixed file that getPuzzleSequencePath builds under the app's files
 * directory, so the two meet only when the info holds that same path. Both are synchronized on the
 * instance, so on one shared service a read-and-rewrite never interleaves with another call. Every
 * I/O error is swallowed and shows up as a missing line or a short result rather than an
 * exception.
 */
package com.brarato.musca.chess.puzzle.multipuzzlepack;

import android.content.Context;

import androidx.annotation.NonNull;

import com.brarato.musca.chess.puzzle.extended.fs.FileUtils;
import com.brarato.musca.chess.puzzle.services.nextpuzzle.PuzzleSequenceInfo;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

public class MultiPuzzlePacksPuzzlePlaySequenceService {
    /**
     * File name joined to the app's internal files directory by getPuzzleSequencePath.
     */
    public static final String PUZZLES_SEQUENCE = "puzzleSequence.dat";

    /**
     * Opens the file in append mode, which creates it when absent, so each call adds one line at
     * the end; if the file cannot be opened the error is ignored and the id is lost.
     */
    private void appendLine(@NonNull String nextLine, @NonNull File puzzleSequenceFile) {
        PrintWriter puzzleSequencePrintWriter = null;
        try {
            Charset puzzleSequenceCharset = Charset.forName("UTF-8");
            puzzleSequencePrintWriter = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(puzzleSequenceFile, true)), puzzleSequenceCharset));
            puzzleSequencePrintWriter.println(nextLine);
        } catch (IOException e) {
            // do nothing
        } finally {
            // Closing flushes the buffered writer; without it the line could stay in memory and
            // never reach the file.
            FileUtils.closeQuietly(puzzleSequencePrintWriter);
        }
    }

    private @NonNull File getSequenceFile(PuzzleSequenceInfo puzzleSequenceInfo) {
        return new File(puzzleSequenceInfo.getPuzzleSequenceFile());
    }

    /**
     * Below 500 lines the id is simply appended; at 500 or more the whole file is read, the first
     * line dropped and every line rewritten with the new id last. Example: 499 lines become 500
     * after an append, while 500 lines stay 500 after a rewrite. If reading fails part way, the
     * count covers only the lines read before the error.
     */
    public synchronized void appendPlayedPuzzle(@NonNull PuzzleSequenceInfo puzzleSequenceInfo) {
        File puzzleSequenceFile = getSequenceFile(puzzleSequenceInfo);
        String nextLine = puzzleSequenceInfo.getGlobalPuzzleId();
        if (!puzzleSequenceFile.exists()) {
            appendLine(nextLine, puzzleSequenceFile);
        } else {
            List<String> lastLines = new LinkedList<>();
            BufferedReader bufferedReader = null;
            try {
                bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(puzzleSequenceFile), "UTF-8"));
                String line = bufferedReader.readLine();
                while (line != null) {
                    lastLines.add(line);
                    line = bufferedReader.readLine();
                }
            } catch (IOException e) {
                // do nothing
            } finally {
                FileUtils.closeQuietly(bufferedReader);
            }
            // Once full, drop the oldest entry and rewrite the whole file
            if (lastLines.size() >= 500) {
                // A file already past the cap, say 510 lines, loses one line and gains one, so it
                // stays at 510 rather than shrinking to 500.
                lastLines.remove(0);
                lastLines.add(nextLine);
                PrintWriter puzzleSequencePrintWriter = null;
                try {
                    // Passing false truncates the file, so the rewrite replaces the old contents
                    // instead of adding to them.
                    puzzleSequencePrintWriter = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(puzzleSequenceFile, false)), "UTF-8"));
                    for (String lastLine : lastLines) {
                        puzzleSequencePrintWriter.println(lastLine);
                    }
                } catch (IOException e) {
                    // do nothing
                } finally {
                    FileUtils.closeQuietly(puzzleSequencePrintWriter);
                }
            } else {
                appendLine(nextLine, puzzleSequenceFile);
            }
        }
    }

    /**
     * LinkedHashSet keeps the order of first appearance and drops repeats, so lines a, b, a give
     * {a, b}. A read error returns whatever lines were read before it.
     */
    public synchronized @NonNull LinkedHashSet<String> getPuzzleSequence(@NonNull Context context) {
        File puzzleSequenceFile = new File(getPuzzleSequencePath(context));
        if (!puzzleSequenceFile.exists()) {
            return new LinkedHashSet<>();
        } else {
            LinkedHashSet<String> result = new LinkedHashSet<>();
            BufferedReader bufferedReader = null;
            try {
                bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(puzzleSequenceFile), "UTF-8"));
                String line = bufferedReader.readLine();
                while (line != null) {
                    result.add(line);
                    line = bufferedReader.readLine();
                }
            } catch (IOException e) {
                // do nothing
            } finally {
                FileUtils.closeQuietly(bufferedReader);
            }
            return result;
        }
    }

    public @NonNull String getPuzzleSequencePath(@NonNull Context context) {
        return new File(context.getFilesDir(), PUZZLES_SEQUENCE).getAbsolutePath();
    }
}
