/*
 * Drives the puzzle packs screen through the intent the screen switcher produces. Before each
 * test, the default pack is deployed and any recorded test purchases are cleared. Asynchronous
 * work is awaited with settleUntil, which alternates short idles of the main looper with real
 * sleeps until a condition holds or ten seconds pass. The screen is then read through rows, which
 * gathers the texts of each laid-out child of a RecyclerView, and through dialogMessage and
 * snackBar. The tests cover the My packs list and its guard on the last source, the import and
 * remove actions, the store rows and prices, a canceled buy, and restore with and without a
 * recorded purchase.
 */
package com.brarato.musca.chess.puzzle.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.brarato.musca.chess.puzzle.R;
import com.brarato.musca.chess.puzzle.app.ChessPuzzleApplication;
import com.brarato.musca.chess.puzzle.multipuzzlepack.metadata.PuzzlePackInfo;
import com.brarato.musca.chess.puzzle.multipuzzlepack.packdifficulty.PuzzlePackDifficulty;
import com.brarato.musca.chess.puzzle.multipuzzlepack.packdifficulty.PuzzlePackDifficultyService;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The puzzle packs screen, opened as the main screen's drawer opens it, over the Default pack
 * deployed as at the first start and the billing stand-in (unpaid unless a test records a
 * purchase). The screen is tall enough to show all five store rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class ManagePuzzlePacksActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The controller is kept so that close() can take the activity through the rest of its
     * lifecycle.
     */
    private ActivityController<ManagePuzzlePacksActivity> controller;
    private ManagePuzzlePacksActivity activity;

    @Before
    public void openFromDrawerOverTheDefaultPack() {
        // Test purchases are recorded through static BillingClient calls, so they are cleared
        // first; otherwise a purchase recorded in one test would still be there in the next.
        BillingClient.clearTestPurchases();
        // Deploying before the screen opens means My packs starts with exactly the Default pack.
        ChessPuzzleApplication.getMultiPackService().deployOotbPuzzlePack(context);
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        ChessPuzzleApplication.getScreenSwitcherService().managePuzzlePacks(main, "Default");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ManagePuzzlePacksActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, and the intent from the
        // switcher is passed to it as its start intent.
        controller = Robolectric.buildActivity(ManagePuzzlePacksActivity.class, intent).setup();
        activity = controller.get();
        // the store list fills once billing has answered
        settleUntil(() -> rows(R.id.recycler_view_store_puzzle_packs).size() > 0);
    }

    @After
    public void close() {
        // The lifecycle is taken down in the order the framework uses, so each test ends with its
        // activity destroyed.
        controller.pause().stop().destroy();
    }

    /**
     * Runs the main looper, giving the EventBus and billing threads time, until done holds or 10 s
     * have passed.
     */
    private void settleUntil(BooleanSupplier done) {
        // The deadline uses the wall clock, because the awaited work runs on other threads in real
        // time and not on the looper clock.
        long end = System.currentTimeMillis() + 10_000;
        // A do-while runs at least one step, so settleUntil(() -> true) is a single settle step of
        // about 20 ms.
        do {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end);
        // A last idle runs anything another thread posted just as the condition was seen to hold.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }

    private static void collectTexts(View view, List<String> texts) {
        // Same walk as in AboutActivityTest: empty and hidden TextViews are included, which the
        // exact row lists below rely on.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The texts of each shown row of the list. */
    private List<List<String>> rows(int recyclerViewId) {
        RecyclerView list = activity.findViewById(recyclerViewId);
        List<List<String>> rows = new ArrayList<>();
        // Only laid-out children are counted, which is why the test configuration is made tall
        // enough for all five store rows.
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collectTexts(list.getChildAt(i), texts);
            rows.add(texts);
        }
        return rows;
    }

    private View row(int recyclerViewId, int position) {
        // The position is among the laid-out children, which matches the list position while
        // nothing has scrolled off.
        return ((RecyclerView) activity.findViewById(recyclerViewId)).getChildAt(position);
    }

    private TextView snackBar() {
        // Returns null until a snackbar has been shown in this window, which is what the waits on
        // snackBar() != null rely on.
        return activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
    }

    /** The message of the latest dialog if it is showing, else null. */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may be an earlier one that was already dismissed, which also counts as
        // no message.
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        // Dialogs without the standard message view give null as well.
        return message == null ? null : message.getText().toString();
    }

    private void waitForDialog(String message) {
        // The assertion after the wait makes a timeout report the expected message next to the one
        // actually shown.
        settleUntil(() -> message.equals(dialogMessage()));
        assertEquals(message, dialogMessage());
    }

    private void openStoreTab() {
        TabLayout tabs = activity.findViewById(R.id.puzzle_packs_activity_tabs);
        // Tab index 1 is the store tab; the click goes to the tab's own view, as a tap would.
        tabs.getTabAt(1).view.performClick();
        settleUntil(() -> true);
    }

    private String difficultyText(PuzzlePackInfo info) {
        StringBuilder text = new StringBuilder();
        // Difficulty names are joined with ", " and put into puzzle_pack_difficulty; for Easy and
        // Medium this gives the "Difficulty: Easy, Medium" that the store rows are expected to
        // show.
        for (PuzzlePackDifficulty difficulty : new PuzzlePackDifficultyService().getPuzzlePackDifficulty(info.getRatings())) {
            text.append(text.length() == 0 ? "" : ", ").append(difficulty.toEnglishString());
        }
        return activity.getString(R.string.puzzle_pack_difficulty, text.toString());
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth first, and the view itself is checked first; the first match wins, and null means
        // no view of that type is in the tree.
        if (type.isInstance(view)) {
            return type.cast(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void myPacksListsTheDefaultPackAndKeepsItAsTheLastSource() {
        PuzzlePackInfo info = ChessPuzzleApplication.getPuzzlePackMetadataService().readPuzzlePackMetadata(context, "Default");
        List<List<String>> rows = rows(R.id.recyclerViewPuzzlePacks);
        assertEquals(1, rows.size());
        // Rows list, in order: name, count, difficulty line, and the checkbox label.
        assertEquals(Arrays.asList("Default", info.getCount() + " puzzles", difficultyText(info), "Use as puzzle source"), rows.get(0));
        TextView name = row(R.id.recyclerViewPuzzlePacks, 0).findViewById(R.id.puzzle_pack_name);
        // Index 0 of getCompoundDrawables is the left drawable, which is where the premium star
        // goes.
        assertNull("no premium star", name.getCompoundDrawables()[0]);
        CheckBox useAsSource = row(R.id.recyclerViewPuzzlePacks, 0).findViewById(R.id.puzzle_pack_use_as_puzzle_source);
        assertTrue(useAsSource.isChecked());

        // Unchecking the only active pack must be refused.
        useAsSource.performClick();
        settleUntil(() -> snackBar() != null);

        assertEquals("At least one puzzle pack must stay a puzzle source", snackBar().getText().toString());
        // The refusal is checked in the stored metadata as well as on screen.
        assertTrue(ChessPuzzleApplication.getPuzzlePackMetadataService().readPuzzlePackMetadata(context, "Default").isActive());
        // The checkbox is looked up again, because the row may have been bound again after the
        // click.
        useAsSource = row(R.id.recyclerViewPuzzlePacks, 0).findViewById(R.id.puzzle_pack_use_as_puzzle_source);
        assertTrue(useAsSource.isChecked());
    }

    @Test
    public void importAndRemoveOnlyOfferTheProVersion() {
        File packs = new File(context.getFilesDir(), "PuzzlePacks");
        // The listing taken before is compared at the end, so neither action may create or delete
        // anything under PuzzlePacks.
        List<String> packsBefore = Arrays.asList(packs.list());

        shadowOf(activity).clickMenuItem(R.id.import_puzzle_pack);
        waitForDialog("Importing puzzle packs is available in the Pro version.");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent proApp = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, proApp.getAction());
        assertTrue(proApp.getDataString(), proApp.getDataString().startsWith("market://details?id="));

        row(R.id.recyclerViewPuzzlePacks, 0).findViewById(R.id.pack_menu).performClick();
        settleUntil(() -> true);
        // The pack menu opens in its own window, taken here as the last view added to the window
        // manager.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        ListView menu = find(windows.get(windows.size() - 1), ListView.class);
        assertEquals("Remove", find(menu.getChildAt(0), TextView.class).getText().toString());
        // Clicks the Remove item at position 0, as a tap on the popup list would.
        menu.performItemClick(menu.getChildAt(0), 0, menu.getItemIdAtPosition(0));
        waitForDialog("Removing puzzle packs is available in the Pro version.");

        assertEquals(packsBefore, Arrays.asList(packs.list()));
        assertTrue(new File(packs, "Default/Default.fcp").isFile());
    }

    @Test
    public void storeListsTheFivePremiumPacksWithThePricesOfTheStandIn() {
        openStoreTab();
        List<List<String>> rows = rows(R.id.recycler_view_store_puzzle_packs);
        assertEquals(5, rows.size());
        String[] prices = {"$0.99", "$1.49", "$1.99", "$2.49", "$2.99"};
        for (int i = 0; i < 5; i++) {
            List<String> row = rows.get(i);
            // Five texts per row: name, count, difficulty, description and price.
            assertEquals(5, row.size());
            assertEquals("Premium Pack " + (i + 1), row.get(0));
            assertEquals("500 puzzles", row.get(1));
            assertEquals("Difficulty: Easy, Medium", row.get(2));
            assertTrue(row.get(3), row.get(3).contains("premium puzzles"));
            assertEquals(prices[i], row.get(4));
        }
    }

    @Test
    public void buyEndsUnpaid() {
        openStoreTab();
        row(R.id.recycler_view_store_puzzle_packs, 0).findViewById(R.id.store_buy_button).performClick();
        // The buy ends with the canceled message and leaves neither a pack directory nor a
        // purchases file.
        waitForDialog("The purchase was canceled");

        assertFalse(new File(context.getFilesDir(), "PuzzlePacks/fcp_pro_premium_pack_1").exists());
        assertFalse(new File(context.getFilesDir(), "purchases.dat").exists());
    }

    @Test
    public void restoreDeploysOnlyARecordedPurchaseAsAPremiumPackThatCanBeTheSource() {
        // The exported purchases file is looked up before the restores, so the same path can be
        // checked after each of them.
        File exported = ChessPuzzleApplication.getExternalStorageService().getExportedPurchasesFile(context);
        openStoreTab();
        shadowOf(activity).clickMenuItem(R.id.restore_purchases);
        waitForDialog("No purchases were found for this account");
        // An empty restore deploys nothing and writes no export.
        assertFalse(new File(context.getFilesDir(), "PuzzlePacks/fcp_pro_premium_pack_3").exists());
        assertFalse(exported.exists());

        // Records a purchase of pack 3 only, so a restore may deploy just that pack.
        BillingClient.recordTestPurchase("fcp_pro_premium_pack_3");
        shadowOf(activity).clickMenuItem(R.id.restore_purchases);
        waitForDialog("Purchases restored");

        PuzzlePackInfo info = ChessPuzzleApplication.getPuzzlePackMetadataService().readPuzzlePackMetadata(context, "fcp_pro_premium_pack_3");
        assertTrue(info.isPremium());
        assertTrue(exported.length() > 0);
        // The list is refreshed asynchronously after the restore, so the test waits for the second
        // row.
        settleUntil(() -> rows(R.id.recyclerViewPuzzlePacks).size() == 2);
        List<List<String>> myPacks = rows(R.id.recyclerViewPuzzlePacks);
        assertEquals("the restored pack is listed in My packs", 2, myPacks.size());
        // The restored pack is listed after Default, under its display name and with its stored
        // count and difficulty.
        assertEquals(Arrays.asList("Premium Pack 3", info.getCount() + " puzzles", difficultyText(info), "Use as puzzle source"), myPacks.get(1));
        TextView name = row(R.id.recyclerViewPuzzlePacks, 1).findViewById(R.id.puzzle_pack_name);
        assertNotNull("premium star", name.getCompoundDrawables()[0]);

        // with a second source, the Default pack can now be turned off
        row(R.id.recyclerViewPuzzlePacks, 0).findViewById(R.id.puzzle_pack_use_as_puzzle_source).performClick();
        settleUntil(() -> snackBar() != null);
        // With two active packs, the uncheck goes through and is reported by name.
        assertEquals("Default is no longer a puzzle source", snackBar().getText().toString());
        assertFalse(ChessPuzzleApplication.getPuzzlePackMetadataService().readPuzzlePackMetadata(context, "Default").isActive());
        // Checkbox, metadata and message must all agree that Default is now off.
        assertFalse(((CheckBox) row(R.id.recyclerViewPuzzlePacks, 0).findViewById(R.id.puzzle_pack_use_as_puzzle_source)).isChecked());
    }
}
