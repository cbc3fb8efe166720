/*
 * Resolves file locations under one app folder in the external files directory and keeps the
 * Glicko-2 rating in two binary files there: rating.bin holds a single RatingEntity that each
 * updateRating overwrites, and ratingInfo.bin is a log to which updateRatingInfo appends one
 * fixed-length RatingLine per call. getGlicko2Rating reads the single record and falls back to the
 * log's last complete record when that file is missing, short or unreadable, writing the fallback
 * back only when the file was missing. The paging readers walk the log backwards from its end in
 * blocks of whole records. IO errors are swallowed, and reads then return an empty list or a
 * default Glicko2Rating. The file methods are synchronized on the service instance, so their calls
 * on one instance never overlap.
 */
package com.brarato.musca.chess.puzzle.services;

import android.content.Context;

import com.brarato.musca.chess.puzzle.elograph.EloHistoryItem;
import com.brarato.musca.chess.puzzle.extended.fs.FileUtils;
import com.brarato.musca.chess.puzzle.services.dto.RatingEntity;
import com.brarato.musca.chess.puzzle.services.dto.RatingLine;
import com.brarato.musca.chess.puzzle.services.glicko2rating.Glicko2Rating;
import com.brarato.musca.chess.puzzle.stats.GameStatsItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores the ratings in binary files in the application's external files directory.
 */
public class ExternalStorageService {

    /**
     * Name of the app folder made under the external files directory; every file getter below
     * except getShareImageFile resolves inside it.
     */
    public static final String EXTERNAL_ROOT_FOLDER_FIRST_LEVEL_CHILD_NAME = "FunChessPuzzles";
    public static final String IMAGE_FILE = "puzzle.jpeg";
    public static final String ENGINE_ZIP_FILE = "chessEngine.zip";
    public static final String ENGINE_EXPLODED_FOLDER = "chessEngine";
    public static final String RATING_PROGRESS = "ratingInfo.bin";
    public static final String RATING_ONLY = "rating.bin";
    public static final String EXPORTED_PURCHASES = "meta.dat";

    public File getExportedPurchasesFile(Context context) {
        File rootExternalStorageDir = getApplicationExternalStorageDirectory(context);
        return new File(rootExternalStorageDir, EXPORTED_PURCHASES);
    }

    /**
     * Every getter calls this, so each call tries to create the folder when it is absent, along
     * with any missing parents. It is synchronized so two callers don't race between the exists
     * check and mkdirs.
     */
    public synchronized File getApplicationExternalStorageDirectory(Context context) {
            File root = context.getExternalFilesDir(null);
            File applicationRoot = new File(root, EXTERNAL_ROOT_FOLDER_FIRST_LEVEL_CHILD_NAME);

            if (!applicationRoot.exists()) {
                applicationRoot.mkdirs();
            }

            return applicationRoot;
    }

    public File getChessEngineFile(Context context) {
        File external = getApplicationExternalStorageDirectory(context);

        return new File(external, ENGINE_ZIP_FILE);
    }

    public File getChessEngineExplodedFolder(Context context) {
        File external = getApplicationExternalStorageDirectory(context);

        return new File(external, ENGINE_EXPLODED_FOLDER);
    }

    public File getRatingInfoFile(Context context) {
        File external = getApplicationExternalStorageDirectory(context);

        return new File(external, RATING_PROGRESS);
    }

    public File getJustRatingFile(Context context) {
        File external = getApplicationExternalStorageDirectory(context);

        return new File(external, RATING_ONLY);
    }

    /**
     * Unlike the other getters, this resolves under the internal files directory, in its own
     * subfolder created on demand. ShareService writes the JPEG here and shares it through a
     * FileProvider URI.
     */
    public File getShareImageFile(Context context) {
        File root = new File(context.getFilesDir(), "fcpfreeimages");
        if (!root.exists()) {
            root.mkdirs();
        }

        return new File(root, IMAGE_FILE);
    }

    /**
     * A creation failure is ignored, because the FileOutputStream opened next creates the file
     * itself if it can.
     */
    private void ensureFileExists(File infoFile) {
        if (!infoFile.exists()) {
            try {
                infoFile.createNewFile();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Opens without append, so the file is truncated and then holds only the new record's bytes.
     * If the write fails, the file can be left empty or short, and getGlicko2Rating then treats it
     * as unusable and reads the log instead.
     */
    public synchronized void updateRating(Context context, RatingEntity rating) {
        File justRatingFile = getJustRatingFile(context);
        ensureFileExists(justRatingFile);

        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(justRatingFile, false);
            byte[] ratingBytes = rating.toByteArray();
            fileOutputStream.write(ratingBytes);
        } catch (IOException e) {

        } finally {
            FileUtils.closeQuietly(fileOutputStream);
        }
    }

    /**
     * Readers find records purely by offset, so the log's length must stay a whole multiple of the
     * RatingLine record length.
     */
    public synchronized void updateRatingInfo(Context context, RatingLine ratingLine) {
        File infoFile = getRatingInfoFile(context);
        ensureFileExists(infoFile);
        // Size before the append, the point that the catch truncates back to.
        long lengthBefore = infoFile.length();

        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(infoFile, true);
            byte[] ratingLineBytes = ratingLine.toByteArray();
            fileOutputStream.write(ratingLineBytes);
        } catch (IOException e) {
            // A partial record would misalign every later one, so it is cut off again.
            try {
                // The stream is null only when opening failed, and in that case nothing was
                // appended.
                if (fileOutputStream != null) fileOutputStream.getChannel().truncate(lengthBefore);
            } catch (IOException ignored) {
            }
        } finally {
            FileUtils.closeQuietly(fileOutputStream);
        }
    }

    /**
     * When the file is missing, the rating comes from the log and is written to rating.bin with
     * the current time, so later calls read it directly. A short or failing read also uses the log
     * but leaves the file as it is.
     */
    public synchronized Glicko2Rating getGlicko2Rating(Context context) {
        File justRatingFile = getJustRatingFile(context);
        if (!justRatingFile.exists()) {
            Glicko2Rating glickoFromInfoFile = getGlicko2RatingFromInfoFile(context);
            updateRating(context, new RatingEntity(glickoFromInfoFile.rating, glickoFromInfoFile.ratingDeviation, glickoFromInfoFile.volatility, System.currentTimeMillis()));
            return glickoFromInfoFile;
        }

        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(justRatingFile));
            // One read of exactly one record's bytes. A file shorter than that, for example one
            // emptied by a failed updateRating, counts as unusable.
            int length = RatingEntity.getRecordLength();
            byte[] text = new byte[length];
            int read = bis.read(text);
            if (read != length) {
                return getGlicko2RatingFromInfoFile(context);
            }

            RatingEntity ratingEntity = new RatingEntity();
            ratingEntity.fromByteArray(text);
            return new Glicko2Rating(ratingEntity.glicko2Rating, ratingEntity.glicko2RatingDeviation, ratingEntity.glicko2Volatility);

        } catch (IOException e) {

        } finally {
            FileUtils.closeQuietly(bis);
        }

        return getGlicko2RatingFromInfoFile(context);
    }

    /**
     * Reads only the last complete record, because the integer division drops any trailing partial
     * bytes. Example: if a record were 40 bytes and the file 250 bytes, 6 records exist, so it
     * seeks to 200 and reads bytes 200..239. With fewer bytes than one record there is no seek,
     * the read comes back short or -1, and the default rating is returned.
     */
    public synchronized Glicko2Rating getGlicko2RatingFromInfoFile(Context context) {
        File ratingInfoFile = getRatingInfoFile(context);
        if (!ratingInfoFile.exists()) {
            return new Glicko2Rating();
        }

        long length = ratingInfoFile.length();
        int recordLength = RatingLine.getRecordLength();
        long numberOfRecords = length / recordLength;

        RandomAccessFile randomAccessFile = null;
        try {
            randomAccessFile = new RandomAccessFile(ratingInfoFile, "r");
            if (numberOfRecords > 0) {
                randomAccessFile.seek((numberOfRecords - 1) * recordLength);
            }

            byte[] text = new byte[recordLength];
            int read = randomAccessFile.read(text);
            if (read != recordLength) {
                return new Glicko2Rating();
            }

            RatingLine ratingLine = new RatingLine();
            ratingLine.fromByteArray(text);

            return new Glicko2Rating(ratingLine.glicko2Rating, ratingLine.glicko2RatingDeviation, ratingLine.glicko2Volatility);
        } catch (IOException e) {

        } finally {
            FileUtils.closeQuietly(randomAccessFile);
        }

        return new Glicko2Rating();
    }


    /**
     * Page numbers start at 1, counted back from the end of the file, and each page lists its
     * records in file order. With 25 records and pageSize 10: page 1 reads records 15..24, page 2
     * reads 5..14, and page 3 has a negative index, so it reads only the 5 records left from
     * offset 0. Page 0 seeks to the end, where read returns -1 and an empty list is returned. With
     * 20 records, page 3, and with 25 records, page 4, get pageSize 0, so a zero-length read yields
     * an empty list.
     */
    public synchronized List<GameStatsItem> getGameStatsWithPaging(Context context, int pageSize, int pageNumber) {
        File ratingInfoFile = getRatingInfoFile(context);
        if (!ratingInfoFile.exists()) {
            return new ArrayList<>();
        }

        long length = ratingInfoFile.length();
        int recordLength = RatingLine.getRecordLength();
        long numberOfRecords = length / recordLength;

        // Records to skip back from the end, counting the requested page itself, so page 1 starts
        // pageSize records before the end.
        long linesToSkip = pageNumber * pageSize;
        long currentIndex = numberOfRecords - linesToSkip;
        // A negative pageSize makes this constructor throw IllegalArgumentException before the
        // file is opened.
        List<GameStatsItem> gameStatsItems = new ArrayList<>(pageSize);

        RandomAccessFile randomAccessFile = null;
        try {
            randomAccessFile = new RandomAccessFile(ratingInfoFile, "r");
            // Without a seek the read starts at offset 0, which is where the partial oldest page
            // begins.
            if (currentIndex >= 0) {
                randomAccessFile.seek(currentIndex * recordLength);
            } else {
                // should take only what is left: the partial page's records, none past it
                pageSize = (int) Math.max(0, currentIndex + pageSize);
            }

            int bufferLength = recordLength * pageSize;
            byte[] text = new byte[bufferLength];
            int read = randomAccessFile.read(text);
            // Returns -1 only when the position is already at end of file, as on page 0.
            if (read < 0) {
                return new ArrayList<>();
            }

            byte[] recordBuffer = new byte[recordLength];
            // A short read keeps only whole records, so bytes for 2.5 records give 2 and the
            // partial one is dropped. This happens on page 0 when the log ends in partial bytes.
            if (read != bufferLength) {
                pageSize = read / recordLength;
            }

            int textIndex = 0;
            // recordBuffer is reused and overwritten on each pass, and each RatingLine is parsed
            // from it before the next copy.
            for (int i = 0; i < pageSize; i++) {
                System.arraycopy(text, textIndex, recordBuffer, 0, recordLength);
                textIndex += recordLength;
                RatingLine ratingLine = new RatingLine();
                ratingLine.fromByteArray(recordBuffer);
                gameStatsItems.add(new GameStatsItem(ratingLine));
            }
        } catch (IOException e) {

        } finally {
            FileUtils.closeQuietly(randomAccessFile);
        }

        return gameStatsItems;
    }

    /**
     * Uses the same paging arithmetic and edge cases as getGameStatsWithPaging, described in its
     * Javadoc, but keeps only each record's rating and date.
     */
    public synchronized List<EloHistoryItem> getEloHistoryWithPaging(Context context, int pageSize, int pageNumber) {

        File ratingInfoFile = getRatingInfoFile(context);
        if (!ratingInfoFile.exists()) {
            return new ArrayList<>();
        }

        long length = ratingInfoFile.length();
        int recordLength = RatingLine.getRecordLength();
        long numberOfRecords = length / recordLength;
        long linesToSkip = pageNumber * pageSize;
        long currentIndex = numberOfRecords - linesToSkip;
        List<EloHistoryItem> eloHistoryItems = new ArrayList<>(pageSize);

        RandomAccessFile randomAccessFile = null;
        try {
            randomAccessFile = new RandomAccessFile(ratingInfoFile, "r");

            if (currentIndex >= 0) {
                randomAccessFile.seek(currentIndex * recordLength);
            } else {
                // should take only what is left: the partial page's records, none past it
                pageSize = (int) Math.max(0, currentIndex + pageSize);
            }

            int bufferLength = recordLength * pageSize;
            byte[] text = new byte[bufferLength];
            int read = randomAccessFile.read(text);
            if (read < 0) {
                return new ArrayList<>();
            }

            byte[] recordBuffer = new byte[recordLength];
            if (read != bufferLength) {
                pageSize = read / recordLength;
            }

            int textIndex = 0;
            for (int i = 0; i < pageSize; i++) {
                System.arraycopy(text, textIndex, recordBuffer, 0, recordLength);
                textIndex += recordLength;
                RatingLine ratingLine = new RatingLine();
                ratingLine.fromByteArray(recordBuffer);
                eloHistoryItems.add(new EloHistoryItem(ratingLine.glicko2Rating, ratingLine.date));
            }
        } catch (IOException e) {

        } finally {
            FileUtils.closeQuietly(randomAccessFile);
        }

        return eloHistoryItems;
    }

}
