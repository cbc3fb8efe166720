/*
 * Resolves the same file names as ExternalStorageService, but under a folder at the top of shared
 * external storage from Environment.getExternalStorageDirectory, so no Context is needed. Unlike
 * in ExternalStorageService, the share image also lives in that folder, and there are no rating
 * read or write methods. Every getter goes through getApplicationExternalStorageDirectory, which
 * tries to create the folder when it is absent.
 */
package com.brarato.musca.chess.puzzle.services;

import android.os.Environment;

import java.io.File;

public class NowUnsupportedInAndroidExternalStorageService {
    private static final String EXTERNAL_ROOT_FOLDER_FIRST_LEVEL_CHILD_NAME = "FunChessPuzzles";
    private static final String IMAGE_FILE = "puzzle.jpeg";

    private static final String ENGINE_ZIP_FILE = "chessEngine.zip";
    private static final String ENGINE_EXPLODED_FOLDER = "chessEngine";
    private static final String RATING_PROGRESS = "ratingInfo.bin";
    private static final String RATING_ONLY = "rating.bin";
    private static final String EXPORTED_PURCHASES = "meta.dat";

    public File getExportedPurchasesFile() {
        File rootExternalStorageDir = getApplicationExternalStorageDirectory();

        return new File(rootExternalStorageDir, EXPORTED_PURCHASES);
    }

    /**
     * Synchronized so that callers don't race between the exists check and mkdirs, which also
     * creates any missing parents.
     */
    public synchronized File getApplicationExternalStorageDirectory() {
            File root = Environment.getExternalStorageDirectory();
            File applicationRoot = new File(root, EXTERNAL_ROOT_FOLDER_FIRST_LEVEL_CHILD_NAME);

            if (!applicationRoot.exists()) {
                applicationRoot.mkdirs();
            }

            return applicationRoot;
    }

    public File getChessEngineFile() {
        File external = getApplicationExternalStorageDirectory();

        return new File(external, ENGINE_ZIP_FILE);
    }

    public File getChessEngineExplodedFolder() {
        File external = getApplicationExternalStorageDirectory();

        return new File(external, ENGINE_EXPLODED_FOLDER);
    }

    public File getRatingInfoFile() {
        File external = getApplicationExternalStorageDirectory();

        return new File(external, RATING_PROGRESS);
    }

    public File getJustRatingFile() {
        File external = getApplicationExternalStorageDirectory();

        return new File(external, RATING_ONLY);
    }

    public File getShareImageFile() {
        File external = getApplicationExternalStorageDirectory();

        return new File(external, IMAGE_FILE);
    }
}
