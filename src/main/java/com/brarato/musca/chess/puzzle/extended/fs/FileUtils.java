/*
 * Helpers for checking and opening readable files, deleting files and directory trees, copying
 * streams, and reading or writing text. Deletion is mutually recursive: cleanDirectory calls
 * forceDelete on each entry, forceDelete hands directories to deleteDirectory, and deleteDirectory
 * empties the directory through cleanDirectory before removing it. copy leaves its input stream
 * open, while copyStreamToString always closes the stream it is given. lineIterator closes its
 * stream itself only when setup fails.
 */
package com.brarato.musca.chess.puzzle.extended.fs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.Charset;

public class FileUtils {

    /**
     * Checks run in a fixed order (missing, then directory, then unreadable), so the message names
     * the first failure. Only a missing file raises FileNotFoundException.
     */
    private static FileInputStream openFileInputStream(File file) throws IOException {
        if(!file.exists()) {
            throw new FileNotFoundException("File \'" + file + "\' does not exist");
        } else if(file.isDirectory()) {
            throw new IOException("File \'" + file + "\' exists but is a directory");
        } else if(!file.canRead()) {
            throw new IOException("File \'" + file + "\' cannot be read");
        } else {
            return new FileInputStream(file);
        }
    }

    private static Charset toCharset(String charsetName) {
        // A null name falls back to the JVM default charset. An unknown or malformed name makes
        // Charset.forName throw an unchecked exception.
        return charsetName == null ? Charset.defaultCharset() : Charset.forName(charsetName);
    }

    public static void cleanDirectory(File directory) throws IOException {
        if(!directory.exists()) {
            throw new IllegalArgumentException(directory + " does not exist");
        } else if(!directory.isDirectory()) {
            throw new IllegalArgumentException(directory + " is not a directory");
        } else {
            File[] files = directory.listFiles();
            // listFiles returns null when the directory cannot be read, so an empty array means an
            // empty directory and null means an error.
            if(files == null) {
                throw new IOException("Failed to list contents of " + directory);
            } else {
                IOException exception = null;

                // A failed delete does not stop the loop, so every entry is still tried. Only the
                // last IOException is rethrown, and earlier ones are lost.
                for(int i = 0; i < files.length; ++i) {
                    File file = files[i];

                    try {
                        forceDelete(file);
                    } catch (IOException deleteException) {
                        exception = deleteException;
                    }
                }

                if(null != exception) {
                    throw exception;
                }
            }
        }
    }

    public static void closeQuietly(Closeable closeable) {
        try {
            if(closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
        }

    }

    /**
     * destinationFile is created or truncated. The input stream is not closed here, so the caller
     * still owns it.
     */
    public static void copy(InputStream input, File destinationFile) throws IOException {

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(destinationFile);
            byte[] buf = new byte[1024];
            // Reading stops when read returns -1 at end of stream.
            for (int len; (len = input.read(buf)) > 0; ) {
                out.write(buf, 0, len);
            }
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public static String copyStreamToString(InputStream stream) throws IOException {
        ByteArrayOutputStream bos;
        try {
            bos = new ByteArrayOutputStream();
            byte[] buff = new byte[1024];
            int n;
            for (; ; ) {
                n = stream.read(buff);
                if (n == -1) {
                    break;
                }
                bos.write(buff, 0, n);
            }
            // The bytes are decoded only after everything has been read, so a UTF-8 character
            // split across two 1024-byte reads still decodes correctly.
            return bos.toString("UTF-8");
        } finally {
            // The caller's stream is closed on both success and failure.
            closeQuietly(stream);
        }
    }

    public static void deleteDirectory(File directory) throws IOException {
        // A missing directory is a silent no-op here, whereas cleanDirectory throws for it.
        if(!directory.exists()) {
            return;
        }

        cleanDirectory(directory);
        if(!directory.delete()) {
            String message = "Unable to delete directory " + directory + ".";
            throw new IOException(message);
        }
    }

    public static void forceDelete(File file) throws IOException {
        // isDirectory is false for a missing path, so a missing path falls through to the
        // FileNotFoundException below.
        if(file.isDirectory()) {
            deleteDirectory(file);
        } else {
            if(!file.exists()) {
                throw new FileNotFoundException("File does not exist: " + file);
            }

            if(!file.delete()) {
                String message = "Unable to delete file: " + file;
                throw new IOException(message);
            }
        }

    }

    public static LineIterator lineIterator(File file, String encoding) throws IOException {
        FileInputStream in = null;
        try {
            in = openFileInputStream(file);

            // On success the open stream is handed over inside the LineIterator and is not closed
            // here.
            return new LineIterator(new InputStreamReader(in, toCharset(encoding)));
        } catch (IOException | RuntimeException e) {
            // in is still null if openFileInputStream threw, and closeQuietly ignores null.
            closeQuietly(in);
            throw e;
        }
    }

    public static void writeToFile(File file, String text) throws IOException {
        PrintWriter pw = null;
        try {
            // FileWriter truncates the file and uses the platform default charset. println adds a
            // line separator after the text. PrintWriter keeps write errors to itself until
            // checkError, which flushes first.
            pw = new PrintWriter(new FileWriter(file));
            pw.println(text);
            if (pw.checkError()) {
                throw new IOException("Unable to write file: " + file);
            }
        } finally {
            // Errors raised while closing are ignored, since checkError above has already flushed
            // and reported any write failure.
            closeQuietly(pw);
        }
    }
}
