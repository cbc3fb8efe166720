/*
 * Opens the URL's stream and hands it to FileUtils.copy, which writes the destination. An
 * IOException from either step reaches the caller, but only after the input stream is closed.
 */
package com.brarato.musca.chess.puzzle.utils;

import com.brarato.musca.chess.puzzle.extended.fs.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class DownloadUtils {

    /**
     * Downloads the URL's content into the destination file, overwriting it. Both streams are
     * closed before returning.
     */
    public static void copyURLToFile(URL source, File destination) throws IOException {
        InputStream inputStream = null;
        try {
            inputStream = source.openStream();
            FileUtils.copy(inputStream, destination);
        } finally {
            FileUtils.closeQuietly(inputStream);
        }
    }
}
