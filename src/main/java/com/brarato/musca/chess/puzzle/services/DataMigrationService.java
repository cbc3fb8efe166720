/*
 * Copies a user-chosen directory tree into the app's external storage directory and records in
 * default SharedPreferences that the copy is done. startIntentForOpenDocumentTree lets the user
 * pick the folder. The caller then passes the returned tree URI to performDataMigration, which
 * walks it with DocumentFile, copies each file and judges success by whether both rating files
 * arrived. Once the preference flag is set, later calls return the already-migrated code without
 * touching any files.
 */
package com.brarato.musca.chess.puzzle.services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import com.brarato.musca.chess.puzzle.app.ChessPuzzleApplication;
import com.brarato.musca.chess.puzzle.extended.fs.FileUtils;
import com.brarato.musca.chess.puzzle.utils.ImmutablePair;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@SuppressLint("ApplySharedPref")
public class DataMigrationService {

    /**
     * Each result is paired with a message, which is empty unless the migration failed.
     */
    public static final int MIGRATION_CODE_SUCCESS = 200;
    public static final int MIGRATION_CODE_ALREADY_MIGRATED = 100;
    public static final int MIGRATION_CODE_FAILURE = 500;

    private static final String TAG = "FCP_FREE_MIGRATION_TAG";

    private void copyTreeFromUri(Context context, Uri originalFilesUri, File destinationPath, List<String> copiedFiles) {
        DocumentFile rootDocumentFile = DocumentFile.fromTreeUri(context, originalFilesUri);
        copyFilesRecursively(context, rootDocumentFile, destinationPath, copiedFiles);
    }

    private void copyFileToDirectory(Context context, DocumentFile documentFile, File destinationPath, List<String> copiedFiles) {
        String fileName = Objects.requireNonNull(documentFile.getName());
        // A failure to open or copy one file is logged and swallowed so the rest of the tree is
        // still copied; that file's name is just missing from copiedFiles.
        try (InputStream inputStream = new BufferedInputStream(context.getContentResolver().openInputStream(documentFile.getUri()))) {
            File destinationFile = new File(destinationPath, fileName);
            // The destination directory is created only when a file is written into it, so folders
            // with no files anywhere beneath them leave no directory behind.
            if (!destinationPath.exists()) {
                destinationPath.mkdirs();
            }
            FileUtils.copy(inputStream, destinationFile);
            copiedFiles.add(fileName);
            Log.i(TAG, "Copied '" + fileName + "'");
        } catch (Exception e){
            Log.e(TAG, "Could not copy file '" + fileName + "', exception: ", e);
        }
    }

    private void copyFilesRecursively(Context context, DocumentFile inputFilesDirectory, File destinationPath, List<String> copiedFiles) {
        // Subdirectories are recreated as nested paths under the destination; a null root copies
        // nothing.
        if (inputFilesDirectory != null && inputFilesDirectory.isDirectory()) {
            for (DocumentFile file : inputFilesDirectory.listFiles()) {
                if (file != null && file.isFile()) {
                    copyFileToDirectory(context, file, destinationPath, copiedFiles);

                } else if (file != null && file.isDirectory()) {
                    String directoryName = Objects.requireNonNull(file.getName());
                    copyFilesRecursively(context, file, new File(destinationPath, directoryName), copiedFiles);
                }
            }
        } else if (inputFilesDirectory != null && inputFilesDirectory.isFile()) {
            copyFileToDirectory(context, inputFilesDirectory, destinationPath, copiedFiles);
        }
    }

    private void markMigrationDone(SharedPreferences sharedPreferences) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("fcp_free_external_data_migrated", true);
        // commit writes synchronously, so the flag is stored before performDataMigration reports
        // success.
        editor.commit();
    }

    private boolean hasRatingFiles(List<String> copiedFiles) {
        // copiedFiles holds bare names, so these files count wherever they sat in the tree, and a
        // name found in two folders is listed twice.
        return copiedFiles.contains("ratingInfo.bin") && copiedFiles.contains("rating.bin");
    }

    /**
     * synchronized keeps two calls on the same instance from both passing the flag check and
     * copying at once.
     */
    public synchronized ImmutablePair<Integer, String> performDataMigration(Context context, Uri selectedData) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        if (sharedPreferences.getBoolean(
                "fcp_free_external_data_migrated", false)) {
            Log.i(TAG, "Data Migration was already performed, nothing to do... Aborting migration.");
            return ImmutablePair.of(MIGRATION_CODE_ALREADY_MIGRATED, "");
        }

        try {
            File destinationPath = ChessPuzzleApplication.getExternalStorageService()
                    .getApplicationExternalStorageDirectory(context);
            List<String> copiedFiles = new ArrayList<>();
            copyTreeFromUri(context, selectedData, destinationPath, copiedFiles);
            //quick check
            if (hasRatingFiles(copiedFiles)){
                markMigrationDone(sharedPreferences);
                Log.i(TAG, "Data Migration completed.");

                return ImmutablePair.of(MIGRATION_CODE_SUCCESS, "");
            } else {
                Log.e(TAG, "Migration failed: rating was not migrated");
                return ImmutablePair.of(MIGRATION_CODE_FAILURE, "Rating was not migrated");
            }
        } catch (Exception e) {
            Log.e(TAG, "Migration failed: Generic error: ", e);
            // The message is null when the exception carries none.
            return ImmutablePair.of(MIGRATION_CODE_FAILURE, e.getMessage());
        }
    }

    public void startIntentForOpenDocumentTree(AppCompatActivity activity, int chooseDirectoryRequest) {
        Intent openDocumentTreeIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        //chose a file to lead to the location of the source files
        openDocumentTreeIntent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                Uri.fromFile(ChessPuzzleApplication.getNowUnsupportedInAndroidExternalStorageService().getRatingInfoFile()));
        // The picked tree arrives in the activity's result callback under chooseDirectoryRequest,
        // and its URI is what performDataMigration expects.
        activity.startActivityForResult(openDocumentTreeIntent, chooseDirectoryRequest);
    }

    public boolean wasMigrationAlreadyPerformed(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        return  sharedPreferences.getBoolean("fcp_free_external_data_migrated", false);
    }
}
