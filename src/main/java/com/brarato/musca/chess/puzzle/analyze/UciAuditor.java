/*
 * Writes audit lines for engine communication to a log file or, when none is given, to standard
 * output, flushing after every line. The public constants are printf-style patterns with %s and %d
 * placeholders.
 */
package com.brarato.musca.chess.puzzle.analyze;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Logs UCI interaction with an engine process.
 */
public class UciAuditor {
    public static final String SEND_COMMAND = "sent command '%s'";
    public static final String STARTED_ENGINE = "Starting process for engine '%s' from working directory '%s' ";
    public static final String RECEIVED_LINE = "received line '%s'";
    public static final String ABNORMAL_TERMINATOR_OF_ENGINE_WITH_CODE = "Abnormal termination of engine with exit code %d";
    public static final String UNKNOWN_OPTION_LINE = "unknown option type %s";
    private PrintWriter writer;

    /**
     * A missing file is created first, and the FileWriter opens it with append set to false, so
     * any earlier log content is replaced.
     */
    public UciAuditor(File logFile) throws IOException {
        if (logFile == null) {
            this.writer = new PrintWriter(System.out);
        } else {
            if (!logFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                logFile.createNewFile();
            }

            this.writer = new PrintWriter(new FileWriter(logFile, false));
        }
    }

    /**
     * Closes the underlying writer, whether it wraps the file or standard output.
     */
    public void close() {
        writer.close();
    }

    /**
     * Flushing after each println writes every line to the log at once, so output is kept even if
     * the process ends before close.
     */
    public void logImmediately(String line) {
        writer.println(line);
        writer.flush();
    }
}
