/*
 * Builds the list of installed puzzle packs shown to the user and carries out the actions on them:
 * importing a pack, removing one, and switching whether a pack is used as a puzzle source.
 * getAllPuzzlePacks reads each pack's metadata through MultiPuzzlePackService, turns it into a
 * PuzzlePackItem and sorts the items. Removal and toggling both reload that list first and refuse
 * the change unless another pack remains an active source. Import only checks the dialog input,
 * then posts an ImportPuzzlePackEventStart carrying a progress dialog. Every action reports its
 * outcome as a user-facing message string rather than by throwing.
 */
package com.brarato.musca.chess.puzzle.multipuzzlepack.mypuzzlepacksadapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.brarato.musca.chess.puzzle.R;
import com.brarato.musca.chess.puzzle.extended.fs.FileUtils;
import com.brarato.musca.chess.puzzle.firebase.AppCenterUtils;
import com.brarato.musca.chess.puzzle.firebase.FirebaseUtils;
import com.brarato.musca.chess.puzzle.importpuzzlepack.events.ImportPuzzlePackEventStart;
import com.brarato.musca.chess.puzzle.importpuzzlepack.filechooser.FileChooserUtils;
import com.brarato.musca.chess.puzzle.multipuzzlepack.FullMultiPackMetadata;
import com.brarato.musca.chess.puzzle.multipuzzlepack.metadata.PuzzlePackInfo;
import com.brarato.musca.chess.puzzle.multipuzzlepack.multi.MultiPuzzlePackService;
import com.brarato.musca.chess.puzzle.multipuzzlepack.packdifficulty.PuzzlePackDifficulty;
import com.brarato.musca.chess.puzzle.multipuzzlepack.packdifficulty.PuzzlePackDifficultyService;
import com.brarato.musca.chess.puzzle.utils.StringUtilities;
import com.brarato.musca.chess.puzzle.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MyPuzzlePacksPresenter {

    /**
     * Longest name, in characters, kept by shortenName before it appends an ellipsis.
     */
    public static final int MAX_LENGTH_FOR_SHORT_NAME = 15;

    /**
     * Joins the English names with ", " when there are several, e.g. [A, B] builds "A, B, " and
     * then drops the last two characters to give "A, B". With exactly one entry it returns that
     * name, and an empty list makes get(0) throw IndexOutOfBoundsException.
     */
    private String describeDifficulties(List<PuzzlePackDifficulty> difficulties) {
        if (difficulties.size() > 1) {
            StringBuilder sb = new StringBuilder();
            for (PuzzlePackDifficulty difficulty : difficulties) {
                sb.append(difficulty.toEnglishString());
                sb.append(", ");
            }
            sb.delete(sb.length() - 2, sb.length());
            return sb.toString();
        }
        return difficulties.get(0).toEnglishString();
    }

    /**
     * A 20-character name becomes its first 15 characters plus a single ellipsis character, 16 in
     * all; names of 15 characters or fewer come back unchanged.
     */
    private String shortenName(String name) {
        if (name.length() > MAX_LENGTH_FOR_SHORT_NAME) {
            StringBuilder sb = new StringBuilder(name.substring(0, MAX_LENGTH_FOR_SHORT_NAME));
            sb.append("\u2026");
            name = sb.toString();
        }
        return name;
    }

    /**
     * Packs are matched by friendly name, so any item whose name equals packName counts as the
     * pack itself and is skipped. Returns true as soon as one other item is marked as a puzzle
     * source.
     */
    private boolean hasOtherActivePuzzleSource(String packName, ArrayList<PuzzlePackItem> allPuzzlePacks) {
        for (PuzzlePackItem puzzlePack : allPuzzlePacks) {
            if (!StringUtilities.equals(puzzlePack.getFriendlyName(), packName) && puzzlePack.isUseAsPuzzleSource()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The friendly name is the last segment of the pack's resource file path, while the full path
     * becomes the root folder that removeChessPuzzlePack later deletes. Price is always set to an
     * empty string, and the active flag is copied from the metadata.
     */
    public ArrayList<PuzzlePackItem> getAllPuzzlePacks(Context context) {
        List<FullMultiPackMetadata> fullPuzzlePacks = new MultiPuzzlePackService().getFullPuzzlePacks(context);
        ArrayList<PuzzlePackItem> puzzlePackItems = new ArrayList<>(fullPuzzlePacks.size());
        for (FullMultiPackMetadata metadata : fullPuzzlePacks) {
            PuzzlePackInfo puzzlePackInfo = metadata.getPuzzlePackInfo();
            String name = new File(puzzlePackInfo.getResource().getFilePath()).getName();
            PuzzlePackItem puzzlePackItem = new PuzzlePackItem();
            puzzlePackItem.setFriendlyName(name);
            puzzlePackItem.setDefaultPuzzlePack(puzzlePackInfo.getResource().isDefaultPack());
            puzzlePackItem.setPuzzleCount(puzzlePackInfo.getCount());
            puzzlePackItem.setPremium(puzzlePackInfo.isPremium());
            puzzlePackItem.setDifficulty(describeDifficulties(new PuzzlePackDifficultyService().getPuzzlePackDifficulty(puzzlePackInfo.getRatings())));
            puzzlePackItem.setPuzzleRootFolder(puzzlePackInfo.getResource().getFilePath());
            puzzlePackItem.setPrice("");
            puzzlePackItem.setUseAsPuzzleSource(puzzlePackInfo.isActive());
            puzzlePackItems.add(puzzlePackItem);
        }
        Collections.sort(puzzlePackItems, (o1, o2) -> comparePuzzlePacks(o1, o2));
        return puzzlePackItems;
    }

    /**
     * Default packs sort first, then premium packs, then all others, each group ordered by
     * String.compareTo on the friendly name. For example, a default pack, a premium pack and a
     * custom pack always come out in that order, whatever their names.
     */
    private static int comparePuzzlePacks(PuzzlePackItem o1, PuzzlePackItem o2) {
        if (o1.isDefaultPuzzlePack() && o2.isDefaultPuzzlePack()) {
            return o1.getFriendlyName().compareTo(o2.getFriendlyName());
        } else if (o1.isDefaultPuzzlePack()) {
            return -1;
        } else if (o2.isDefaultPuzzlePack()) {
            return 1;
        } else if (o1.isPremium() && o2.isPremium()) {
            return o1.getFriendlyName().compareTo(o2.getFriendlyName());
        } else if (o1.isPremium()) {
            return -1;
        } else if (o2.isPremium()) {
            return 1;
        } else {
            return o1.getFriendlyName().compareTo(o2.getFriendlyName());
        }
    }

    /**
     * The dialog cannot be cancelled by touching outside it, so it closes only through the two
     * buttons.
     */
    public void importPuzzlePack(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.import_puzzle_pack_pgn_dialog, null);

        AppCompatImageButton locationChooserButton = (AppCompatImageButton) dialogView.findViewById(R.id.locationChooserButton);
        final AppCompatEditText puzzlePackNameEdit = (AppCompatEditText) dialogView.findViewById(R.id.puzzle_pack_name);
        final AppCompatEditText locationEdit = (AppCompatEditText) dialogView.findViewById(R.id.locationEditText);
        locationChooserButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                FileChooserUtils.doShowFileChooser(context, locationEdit, puzzlePackNameEdit, null);
            }
        });

        final AlertDialog dlg = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogAnimationWithoutExit)).setCancelable(false).setTitle(context.getString(R.string.import_puzzle_pack))
                .setView(dialogView)
                .setNegativeButton(context.getString(R.string.cancel_text), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Utils.closeDialogSafely(dialog);
                    }
                })
                .setPositiveButton(context.getString(R.string.import_button_text), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing; the click is handled by the listener set below
                    }
                })
                .show();
        // The positive button's click handler is replaced after show(), because getButton returns
        // the button only once the dialog is shown. This keeps the dialog open when validation
        // fails, where the builder's listener would have dismissed it.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String puzzlePackName = puzzlePackNameEdit.getText().toString();
                String location = locationEdit.getText().toString();
                // A local source must be an existing file whose name ends in ".pgn", ignoring
                // case; a web address is accepted instead. Only one of the two has to hold.
                final boolean isLocalFile = StringUtilities.isNotEmpty(location) && new File(location).isFile()
                        && StringUtilities.endsWithIgnoreCase(new File(location).getName(), ".pgn");
                final boolean isWebResource = StringUtilities.isNotEmpty(location) && Utils.isWebResource(location);
                // Checks run in order and stop at the first failure: location, then empty name,
                // then a name over 30 characters, then a reserved name. Each failure marks only
                // that field and keeps the dialog open.
                if(!isLocalFile && !isWebResource) {
                    locationEdit.setError(context.getString(R.string.import_puzzle_pack_missing_data_location));
                    locationEdit.requestFocus();
                    return;
                } else if(StringUtilities.isEmpty(puzzlePackName)) {
                    puzzlePackNameEdit.setError(context.getString(R.string.import_puzzle_pack_missing_data_name));
                    puzzlePackNameEdit.requestFocus();
                    return;
                } else if(puzzlePackName.length() > 30) {
                    puzzlePackNameEdit.setError(context.getString(R.string.import_puzzle_pack_name_too_long));
                    puzzlePackNameEdit.requestFocus();
                    return;
                } else if (isPuzzlePackNameNotLegal(puzzlePackName)) {
                    puzzlePackNameEdit.setError(context.getString(R.string.reserved_name));
                    puzzlePackNameEdit.requestFocus();
                    return;
                }
                puzzlePackNameEdit.setError(null);
                locationEdit.setError(null);
                Dialog pg = null;
                // Any exception while building the progress dialog or posting the event is
                // swallowed. The finally block still hides the keyboard and closes the import
                // dialog in every case.
                try {
                    pg = Utils.constructGenericProgressDialog(context, R.style.DialogAnimationWithoutExit, context.getString(R.string.importing_puzzle_pack, puzzlePackName));
                    Utils.postQuietly(new ImportPuzzlePackEventStart(puzzlePackName, location, pg));
                    pg.show();
                } catch (Exception ignore) {
                } finally {
                    Utils.hideKeyboard(context, puzzlePackNameEdit, locationEdit);
                    Utils.closeDialogSafely(dlg);
                }
            }
        });
    }

    /**
     * Rejects the name of the default pack and the five premium pack names, so an imported pack
     * cannot take the folder of a built-in one.
     */
    public boolean isPuzzlePackNameNotLegal(String puzzlePackName) {
        return StringUtilities.equals("Default", puzzlePackName) ||
                StringUtilities.equals("fcp_pro_premium_pack_1", puzzlePackName) ||
                StringUtilities.equals("fcp_pro_premium_pack_2", puzzlePackName) ||
                StringUtilities.equals("fcp_pro_premium_pack_3", puzzlePackName) ||
                StringUtilities.equals("fcp_pro_premium_pack_4", puzzlePackName) ||
                StringUtilities.equals("fcp_pro_premium_pack_5", puzzlePackName);
    }

    /**
     * Refuses to remove the default pack, a premium pack, the pack holding the current puzzle, or
     * the last pack used as a source. Each refusal returns a message string and deletes nothing.
     */
    public String removeChessPuzzlePack(FirebaseAnalytics firebaseAnalytics, Context context, PuzzlePackItem currentPackItem, String currentPuzzlePackName) {
        if (currentPackItem.isDefaultPuzzlePack()) {
            return context.getString(R.string.default_puzzle_pack_cannot_be_removed);
        } else if (currentPackItem.isPremium()) {
            return context.getString(R.string.premium_puzzle_pack_cannot_be_removed);
        } else if (StringUtilities.equals(currentPackItem.getFriendlyName(), currentPuzzlePackName)) {
            return context.getString(R.string.cannot_remove_pack_containing_current_puzzle);
        }
        final ArrayList<PuzzlePackItem> allPuzzlePacks = getAllPuzzlePacks(context);
        final boolean hasOtherActivePuzzleSource = hasOtherActivePuzzleSource(currentPackItem.getFriendlyName(), allPuzzlePacks);
        if (!hasOtherActivePuzzleSource) {
            return context.getString(R.string.remove_no_puzzle_sources);
        }
        // The analytics events are logged before the delete is attempted, so they are recorded
        // even when removal fails.
        FirebaseUtils.logEvent(firebaseAnalytics, "remove_puzzle_pack");
        AppCenterUtils.logTypicalEvent("remove_puzzle_pack");
        try {
            // Deletes the whole root folder taken from the pack's resource path; an IOException is
            // turned into the failure message.
            FileUtils.forceDelete(new File(currentPackItem.getPuzzleRootFolder()));
            return context.getString(R.string.remove_puzzle_pack_succeeded);
        } catch (IOException ignore) {
            return context.getString(R.string.remove_was_not_successful);
        }
    }

    /**
     * The other-source check runs whether newState enables or disables the pack. packName is used
     * both for that check and for the metadata update, while unshortenedPackName only feeds the
     * message, shortened to 15 characters plus an ellipsis.
     */
    public String setUseAsPuzzleSource(final FirebaseAnalytics firebaseAnalytics, final Context context, final String packName, final boolean newState, final String unshortenedPackName) {
        final ArrayList<PuzzlePackItem> allPuzzlePacks = getAllPuzzlePacks(context);
        final boolean hasOtherActivePuzzleSource = hasOtherActivePuzzleSource(packName, allPuzzlePacks);
        if (!hasOtherActivePuzzleSource) {
            return context.getString(R.string.no_puzzle_sources);
        }
        FirebaseUtils.logEvent(firebaseAnalytics, newState ? "use_as_puzzle_source" : "dont_use_as_puzzle_source");
        AppCenterUtils.logTypicalEvent(newState ? "use_as_puzzle_source" : "dont_use_as_puzzle_source");
        // Any exception from reading or writing the metadata yields the generic failure message
        // instead of propagating.
        try {
            new MultiPuzzlePackService().updateActiveForPuzzleMetadata(context, packName, newState);
            if (newState) {
                return context.getString(R.string.update_use_puzzle_source_succeeded, shortenName(unshortenedPackName));
            }
            return context.getString(R.string.update_not_use_puzzle_source_succeeded, shortenName(unshortenedPackName));
        } catch (Exception ignore) {
            return context.getString(R.string.could_not_update_puzzle_source);
        }
    }
}
