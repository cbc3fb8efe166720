/*
 * Opens a file picker that starts in a last-saved folder, or in the external storage root when
 * none is given, and lists only directories, hidden entries and files ending in .pgn. When the
 * user picks a file, its absolute path goes into one text field and that field's error is cleared.
 * A pack name taken from the file name fills the second field, but only while that field is empty.
 * The dialog is set up entirely through its builder chain before build and show run.
 */
package com.brarato.musca.chess.puzzle.importpuzzlepack.filechooser;

import android.content.Context;
import android.os.Environment;

import androidx.appcompat.widget.AppCompatEditText;

import com.brarato.musca.chess.puzzle.R;
import com.brarato.musca.chess.puzzle.utils.StringUtilities;
import com.obsez.android.lib.filechooser.ChooserDialog;

import java.io.File;
import java.io.FileFilter;

public class FileChooserUtils {

    public static void doShowFileChooser(Context context, final AppCompatEditText filePathEditText,
                                         final AppCompatEditText packNameEditText, String lastSavedPath) {
        String path;
        // Any saved path that passes the not-empty check is used as is; otherwise browsing starts
        // from the device's external storage root.
        if (StringUtilities.isNotEmpty(lastSavedPath)) {
            path = lastSavedPath;
        } else {
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        ChooserDialog chooserDialog = new ChooserDialog().with(context)
                .withFilter(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        // Hidden entries are accepted whatever their extension, so hidden files
                        // that are not PGN also show up in the list.
                        if (pathname.isHidden()) {
                            return true;
                        }
                        // Directories must pass the filter, or the user could not navigate into
                        // subfolders.
                        if (pathname.isDirectory()) {
                            return true;
                        }
                        // The extension check ignores case, so both GAME.PGN and game.pgn are
                        // listed.
                        return StringUtilities.endsWithIgnoreCase(pathname.getName(), ".pgn");
                    }
                })
                .withStartFile(path)
                .withRowLayoutView(R.layout.file_chooser_row_layout)
                .withResources(R.string.select_file_name, R.string.select_folder, R.string.cancel_text)
                .withFileIconsRes(false, R.drawable.file, R.drawable.folder)
                .withDateFormat("yyyy/MM/dd HH:mm")
                .withChosenListener(new ChooserDialog.Result() {
                    @Override
                    public void onChoosePath(String path, File pathFile) {
                        // The listener's own path argument is not used; the chosen File's absolute
                        // path is what fills the field.
                        if (pathFile != null && StringUtilities.isNotEmpty(pathFile.getAbsolutePath())) {
                            filePathEditText.setText(pathFile.getAbsolutePath());
                            // Clears any error shown on the path field, since it now holds a
                            // chosen file.
                            filePathEditText.setError(null);
                            @SuppressWarnings("all")
                            String packName = packNameEditText.getEditableText().toString();
                            // For a file named my.tactics.pgn the derived pack name is my, because
                            // the name is cut at the first dot, not the last.
                            if (StringUtilities.isEmpty(packName)) {
                                // only fill in the pack name from the file name if the user has not typed one
                                packNameEditText.setText(pathFile.getName().substring(0, pathFile.getName().indexOf(".")));
                                packNameEditText.setError(null);
                            }
                        }
                    }
                });
        // The method returns nothing; the chosen path reaches the two fields only later, through
        // the listener set above.
        chooserDialog.build().show();
    }
}
