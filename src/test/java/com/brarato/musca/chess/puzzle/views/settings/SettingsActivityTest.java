/*
 * Tests the settings screen against the main screen it is opened from. Most tests start
 * PuzzleActivity, wait until the user is to move, open settings through the drawer, and pause the
 * main screen behind it. They then click preference rows and dialog rows, close settings and
 * resume the main screen to check what it reads back. Display frames are paused, so the clock
 * moves only through settle and frames, which also give background threads a short real sleep. The
 * row helpers scroll the preference list first, because only visible rows exist as views.
 */
package com.brarato.musca.chess.puzzle.views.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.brarato.musca.chess.puzzle.PuzzleActivity;
import com.brarato.musca.chess.puzzle.R;
import com.brarato.musca.chess.puzzle.app.ChessPuzzleApplication;
import com.brarato.musca.chess.puzzle.model.chess.Move;
import com.brarato.musca.chess.puzzle.services.glicko2rating.Glicko2Rating;
import com.brarato.musca.chess.puzzle.utils.MessageDialogPreference;
import com.brarato.musca.chess.puzzle.viewmodel.BoardBackgroundCombo;
import com.brarato.musca.chess.puzzle.viewmodel.PuzzleViewState;
import com.brarato.musca.chess.puzzle.views.AbstractPuzzleActivityView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The settings screen, opened as the main screen's drawer opens it: its dialogs store what the
 * user picks, and the main screen reads the stored values when it resumes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The default shared preferences are where the settings dialogs store their values, and where
     * the assertions read them back.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    @Before
    public void pauseFrames() {
        // The main screen's board redraws on every display frame: frames come only as the clock
        // moves on.
        ShadowChoreographer.setPaused(true);
    }

    /**
     * Each step moves the main looper's clock on by 100 ms, then sleeps 20 ms of real time so
     * other threads can progress.
     */
    private static void settle(int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /**
     * Moves the clock on in frames, drawing the window each frame as the display would; background
     * threads get a little time between frames.
     */
    private static void frames(Activity activity, int count) throws InterruptedException {
        View window = activity.getWindow().getDecorView();
        // Before the first layout the window can be 0 wide or high, and a bitmap needs at least
        // 1x1, so each side is raised to 1.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()),
                Bitmap.Config.ARGB_8888));
        for (int i = 0; i < count; i++) {
            // Each frame is 20 ms of clock; drawing the window then lets the board run its
            // per-frame work.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            window.draw(canvas);
            Thread.sleep(5);
        }
    }

    /**
     * The main screen with its first puzzle on the board and the computer's start move played.
     */
    private ActivityController<PuzzleActivity> startMainScreen() throws InterruptedException {
        ActivityController<PuzzleActivity> controller = Robolectric.buildActivity(PuzzleActivity.class).setup();
        // Up to 50 rounds of 10 frames (about 10 s of clock), stopping as soon as the user may
        // move.
        for (int i = 0; i < 50 && !awaitsUserMove(controller.get()); i++) {
            frames(controller.get(), 10);
        }
        assertTrue(awaitsUserMove(controller.get()));
        return controller;
    }

    private static boolean awaitsUserMove(PuzzleActivity activity) {
        PuzzleViewState state = activity.getArchPuzzleActivityViewModel().getPuzzleViewState();
        // The state is null until a puzzle is loaded, and readOnly while the user may not move.
        return state != null && !state.readOnly;
    }

    /**
     * The drawer's settings item, then the screen it started; the main screen is paused behind it.
     */
    private ActivityController<SettingsActivity> openSettingsFromDrawer(ActivityController<PuzzleActivity> main) throws InterruptedException {
        DrawerLayout drawer = main.get().findViewById(R.id.drawerLayout);
        // false opens the drawer without animation, so two frames are enough before its item is
        // clicked.
        drawer.openDrawer(GravityCompat.START, false);
        frames(main.get(), 2);
        main.get().findViewById(R.id.drawerSettings).performClick();
        // 50 frames let the click start settings before the started intent is read.
        frames(main.get(), 50);
        ActivityController<SettingsActivity> settings = openStartedSettings(main.get());
        // The main screen is paused only after settings has been built, so resuming it later runs
        // its normal reload of stored values.
        main.pause();
        return settings;
    }

    private ActivityController<SettingsActivity> openStartedSettings(Activity from) throws InterruptedException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        settle(2);
        return settings;
    }

    private ActivityController<SettingsActivity> openSettings() throws InterruptedException {
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        ChessPuzzleApplication.getScreenSwitcherService().showSettings(main);
        return openStartedSettings(main);
    }

    /**
     * Scrolls the preference list to the row of the key and returns the row.
     */
    private static View row(SettingsActivity settings, String key) throws InterruptedException {
        ListView list = settings.findViewById(android.R.id.list);
        // The loop walks the adapter rather than the child views, since a row off screen has no
        // view until the list scrolls to it.
        for (int position = 0; position < list.getCount(); position++) {
            Object item = list.getItemAtPosition(position);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.setSelection(position);
                settle(1);
                // Children are numbered from the first visible row, so the adapter position is
                // shifted by it.
                return list.getChildAt(position - list.getFirstVisiblePosition());
            }
        }
        throw new AssertionError("no row for " + key);
    }

    private static void clickRow(SettingsActivity settings, String key) throws InterruptedException {
        View row = row(settings, key);
        ListView list = settings.findViewById(android.R.id.list);
        int position = list.getPositionForView(row);
        // Clicking through the list's item click path is what makes a preference row open its
        // dialog.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        settle(1);
    }

    private static String summary(SettingsActivity settings, String key) throws InterruptedException {
        return ((TextView) row(settings, key).findViewById(android.R.id.summary)).getText().toString();
    }

    /**
     * Taps the row at the index in the open picker dialog and returns the row's label.
     */
    private static String pick(int index) throws InterruptedException {
        // Only rows already laid out exist, so index must be within the dialog's visible rows.
        ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        View row = rows.getChildAt(index);
        String label = ((TextView) row.findViewById(R.id.list_text_element)).getText().toString();
        rows.performItemClick(row, index, rows.getItemIdAtPosition(index));
        settle(1);
        return label;
    }

    /**
     * Pixels whose opacity differs by more than half from the drawable scaled to the bitmap's size.
     */
    private int shapeMismatches(Bitmap shown, int drawableId) {
        // The drawable is scaled to the shown bitmap's size so pixels can be compared one to one.
        Bitmap expected = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), drawableId),
                shown.getWidth(), shown.getHeight(), true);
        int mismatches = 0;
        for (int x = 0; x < shown.getWidth(); x++) {
            for (int y = 0; y < shown.getHeight(); y++) {
                // Only opacity is compared, so a piece drawn in other colours still matches its
                // shape; alpha 255 against 0 counts, while 200 against 100 does not.
                if (Math.abs(Color.alpha(shown.getPixel(x, y)) - Color.alpha(expected.getPixel(x, y))) > 128) {
                    mismatches++;
                }
            }
        }
        return mismatches;
    }

    @Test
    public void chosenBoardAndPieceSetAreStoredAndDrawnByTheMainScreenAfterResume() throws Exception {
        ActivityController<PuzzleActivity> main = startMainScreen();
        ActivityController<SettingsActivity> controller = openSettingsFromDrawer(main);
        SettingsActivity settings = controller.get();

        clickRow(settings, SettingsActivity.PREF_BOARD);
        // The stored value is the picked index as a string, and the row's summary then shows the
        // picked label.
        String board = pick(3);
        assertEquals("3", prefs.getString(SettingsActivity.PREF_BOARD, null));
        assertEquals(board, summary(settings, SettingsActivity.PREF_BOARD));

        clickRow(settings, SettingsActivity.PREF_CHESS_SET);
        String pieces = pick(2);
        assertEquals("2", prefs.getString(SettingsActivity.PREF_CHESS_SET, null));
        assertEquals(pieces, summary(settings, SettingsActivity.PREF_CHESS_SET));

        controller.pause().stop().destroy();
        main.resume();
        // 50 frames give the resumed main screen time to reload its board colours and piece
        // images.
        frames(main.get(), 50);

        AbstractPuzzleActivityView view = main.get().findViewById(R.id.puzzleView);
        // Index 3 matches the board index stored above.
        BoardBackgroundCombo modern = BoardBackgroundCombo.values()[3];
        assertEquals(modern.getWhiteSquareColor(), ((Paint) ReflectionHelpers.getField(view, "lightSquarePaint")).getColor());
        assertEquals(modern.getBlackSquareColor(), ((Paint) ReflectionHelpers.getField(view, "darkSquarePaint")).getColor());
        assertTrue(view.allImagesLoaded);
        Bitmap knight = ReflectionHelpers.getField(view, "whiteKnightBitmap");
        // The knight is compared with both piece sets, so it only has to be closer in shape to set
        // 3's than to set 1's.
        assertTrue(shapeMismatches(knight, R.drawable.t3_wn) < shapeMismatches(knight, R.drawable.t1_wn));
    }

    @Test
    public void confirmMoveMakesTheMainScreenAskBeforeJudgingAMove() throws Exception {
        ActivityController<PuzzleActivity> main = startMainScreen();
        ActivityController<SettingsActivity> controller = openSettingsFromDrawer(main);
        clickRow(controller.get(), SettingsActivity.PREF_CONFIRM_MOVE);
        assertTrue(((CheckBox) row(controller.get(), SettingsActivity.PREF_CONFIRM_MOVE).findViewById(android.R.id.checkbox)).isChecked());
        assertTrue(prefs.getBoolean(SettingsActivity.PREF_CONFIRM_MOVE, false));
        controller.pause().stop().destroy();
        main.resume();
        frames(main.get(), 2);

        PuzzleActivity activity = main.get();
        PuzzleViewState state = activity.getArchPuzzleActivityViewModel().getPuzzleViewState();
        int move = 0;
        // Keeps the last legal move that has no promotion piece; if none exists, move stays 0.
        for (int candidate : state.getLegalMovesBasedOnMoveGraph()) {
            if (Move.getPromotionPiece(candidate) == 0) {
                move = candidate;
            }
        }
        // The first tap selects the from square, the second the target.
        tap(activity, state, Move.getFrom(move));
        tap(activity, state, Move.getTo(move));
        frames(activity, 50);

        // With confirm move on, the main screen shows the confirm message instead of judging the
        // move at once.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.textMoveConfirm),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    /**
     * A touch at the centre of the square, as the board maps cells to squares for the side to move.
     */
    private static void tap(PuzzleActivity activity, PuzzleViewState state, int square) throws InterruptedException {
        AbstractPuzzleActivityView view = activity.findViewById(R.id.puzzleView);
        RectF board = ReflectionHelpers.getField(view, "boardRect");
        float side = board.width() / 8;
        // When side 0 is to move, square 12 maps to x 4, y 6 (rank counted from the bottom); for
        // the other side the board is flipped, giving x 3, y 1.
        int x = state.getPuzzleToMove() == 0 ? square % 8 : 7 - square % 8;
        int y = state.getPuzzleToMove() == 0 ? 7 - square / 8 : square / 8;
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                board.left + (x + 0.5f) * side, board.top + (y + 0.5f) * side, 0);
        view.dispatchTouchEvent(down);
        // MotionEvent instances are pooled, so the event goes back once it has been dispatched.
        down.recycle();
        frames(activity, 2);
    }

    @Test
    public void resetEloWritesTheDefaultRatingAndTheMainScreenShowsItWithNoChange() throws Exception {
        ActivityController<PuzzleActivity> main = startMainScreen();
        main.get().findViewById(R.id.resignButton).performClick();
        // The lost puzzle's rating is stored on the delegation thread before Settings opens.
        CountDownLatch ratingStored = new CountDownLatch(1);
        // The latch task is queued on the delegation service after the resign, and the test waits
        // up to 10 seconds for it to run.
        ChessPuzzleApplication.getDelegationService().submitTask(ratingStored::countDown);
        assertTrue(ratingStored.await(10, TimeUnit.SECONDS));
        ActivityController<SettingsActivity> controller = openSettingsFromDrawer(main);

        clickRow(controller.get(), SettingsActivity.PREF_ELO_RESET);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button confirms the reset; the dialog must then be closed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(1);
        assertFalse(dialog.isShowing());
        controller.pause().stop().destroy();
        main.resume();

        Glicko2Rating stored = ChessPuzzleApplication.getExternalStorageService().getGlicko2Rating(context);
        Glicko2Rating initial = new Glicko2Rating();
        // A delta of 0 demands exactly the values of a fresh default rating.
        assertEquals(initial.rating, stored.rating, 0f);
        assertEquals(initial.ratingDeviation, stored.ratingDeviation, 0f);
        assertEquals(initial.volatility, stored.volatility, 0f);
        // The rating text shows the default rating with a change of 0.
        assertEquals(main.get().getString(R.string.main_rating, initial.rating, 0f),
                ((TextView) main.get().findViewById(R.id.ratingTextView)).getText().toString());
    }

    @Test
    public void sliderSummaryFollowsTheValueChosenInItsDialog() throws Exception {
        SettingsActivity settings = openSettings().get();
        String label = settings.getString(R.string.multi_pv_summary);
        // The summary shows the stored value plus one: progress 3 is stored as 3 and shown as 4,
        // so the starting " 1" matches a stored 0.
        assertEquals(label + " 1", summary(settings, SettingsActivity.PREF_MULTI_PV));

        clickRow(settings, SettingsActivity.PREF_MULTI_PV);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The seek bar is found by walking the dialog's view tree, since it is reached only
        // through the window.
        SeekBar seekBar = findSeekBar(dialog.getWindow().getDecorView());
        seekBar.setProgress(3);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(1);

        assertEquals(3, prefs.getInt(SettingsActivity.PREF_MULTI_PV, -1));
        assertEquals(label + " 4", summary(settings, SettingsActivity.PREF_MULTI_PV));
    }

    @Test
    public void rateAppOpensTheStorePage() throws Exception {
        SettingsActivity settings = openSettings().get();
        clickRow(settings, SettingsActivity.PREF_RATE_APP);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(1);

        Intent store = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The positive button starts a VIEW intent whose data is the market constant.
        assertEquals(MessageDialogPreference.MARKET_DETAILS_ID_COM_LUCIAN_MUSCA_CHESS_PUZZLE, store.getDataString());
    }

    @Test
    public void consentButtonTellsWhatTheConsentManagerAnswers() throws Exception {
        SettingsActivity settings = openSettings().get();
        settings.findViewById(R.id.buttonEuConsent).performClick();
        // A snackbar still shown by an earlier screen is dismissed first, as on a device.
        TextView snackbar = null;
        // Up to 30 settle steps (about 3 s of clock) for the snackbar to appear; snackbar stays
        // null if it never does.
        for (int i = 0; i < 30 && snackbar == null; i++) {
            settle(1);
            snackbar = settings.findViewById(com.google.android.material.R.id.snackbar_text);
        }
        assertEquals(settings.getString(R.string.eu_consent_not_eu), snackbar.getText().toString());
    }

    /**
     * Depth-first, in child order; returns the first SeekBar found, or null if the tree has none.
     */
    private static SeekBar findSeekBar(View view) {
        if (view instanceof SeekBar) {
            return (SeekBar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SeekBar found = findSeekBar(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
