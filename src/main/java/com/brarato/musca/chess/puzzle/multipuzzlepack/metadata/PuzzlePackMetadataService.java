/*
 * Stores each puzzle pack's PuzzlePackInfo as pretty-printed JSON in its own file; for a pack
 * named classic the file is PuzzlePacks/classic/classic.met under the app's files directory.
 * readPuzzlePackMetadata and writePuzzlePackMetadata load and overwrite that file.
 * mergePuzzlePackMetadata first reads the old file to carry one flag over before writing. All
 * three public methods are synchronized on the instance; merge calls read while holding the lock,
 * which works because Java monitors are reentrant.
 */
package com.brarato.musca.chess.puzzle.multipuzzlepack.metadata;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.brarato.musca.chess.puzzle.extended.fs.FileUtils;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class PuzzlePackMetadataService {

    private static File getPackDirectory(Context context, String packName) {
        return new File(new File(context.getFilesDir(), "PuzzlePacks"), packName);
    }

    private String getMetadataFileName(String packName) {
        return packName + ".met";
    }

    /**
     * Overwrites the stored metadata with the given object, except that a stored pack that is
     * premium and inactive stays inactive: the caller's object has its active flag cleared before
     * writing.
     */
    public synchronized void mergePuzzlePackMetadata(Context context, String packName, PuzzlePackInfo toBeMergedMetadata) {
        File packDirectory = getPackDirectory(context, packName);
        String packMetadataFileName = getMetadataFileName(packName);
        File puzzlePackMetadata = new File(packDirectory, packMetadataFileName);

        if (puzzlePackMetadata.exists()) {
            try {
                // Failure to read or parse the old file is ignored, and the new metadata is
                // written unchanged.
                PuzzlePackInfo existingMetadataInfo = readPuzzlePackMetadata(context, packName);
                if (existingMetadataInfo.isPremium() && !existingMetadataInfo.isActive()) {
                    toBeMergedMetadata.setActive(false);
                }
            }
            catch(Exception e) {
            }
        }

        // Creates the pack directory; FileWriter would fail with FileNotFoundException if it were
        // missing.
        puzzlePackMetadata.getParentFile().mkdirs();

        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        JsonWriter jsonWriter = null;
        try {
            // Write errors, those of the closing flush included, reach the caller unchecked.
            jsonWriter = new JsonWriter(new FileWriter(puzzlePackMetadata));
            gson.toJson(toBeMergedMetadata, PuzzlePackInfo.class, jsonWriter);
            jsonWriter.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            FileUtils.closeQuietly(jsonWriter);
        }
    }

    /**
     * A missing or unreadable file surfaces as a RuntimeException wrapping the IOException; Gson
     * parse errors are already unchecked and pass through as they are.
     */
    public synchronized PuzzlePackInfo readPuzzlePackMetadata(Context context, String packName) {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();

        File packDirectory = getPackDirectory(context, packName);
        String packMetadataFileName = getMetadataFileName(packName);
        File puzzlePackMetadata = new File(packDirectory, packMetadataFileName);

        JsonReader jsonReader = null;
        try {
            jsonReader = new JsonReader(new FileReader(puzzlePackMetadata));
            return gson.fromJson(jsonReader, PuzzlePackInfo.class);
        }
        catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        finally {
            FileUtils.closeQuietly(jsonReader);
        }
    }

    /**
     * Same write path as merge without consulting the old file, so a stored inactive flag is
     * replaced.
     */
    public synchronized void writePuzzlePackMetadata(Context context, String packName, PuzzlePackInfo metadata) {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();

        File packDirectory = getPackDirectory(context, packName);
        String packMetadataFileName = getMetadataFileName(packName);
        File puzzlePackMetadata = new File(packDirectory, packMetadataFileName);
        puzzlePackMetadata.getParentFile().mkdirs();

        JsonWriter jsonWriter = null;

        try{
            jsonWriter = new JsonWriter(new FileWriter(puzzlePackMetadata));
            gson.toJson(metadata, PuzzlePackInfo.class, jsonWriter);
            jsonWriter.close();
        }catch(IOException e){
            throw new RuntimeException(e);
        }finally{
            FileUtils.closeQuietly(jsonWriter);
        }
    }
}
