/*
 * Drives PuzzleActivity under Robolectric as a user would. start launches it from the launcher
 * intent, waitUntil and frames move the paused clock on and draw the window, tap and play turn
 * squares into touch events, and solve plays the move graph's first move at each step. Each test
 * then checks the screen, the view model's PuzzleViewState and GlobalPuzzleState, and the files
 * the app stores. Stores run on the application's delegation thread, so tests call awaitStores
 * before reading files. Preferences are committed before start so the activity reads them when it
 * is created.
 */
package com.brarato.musca.chess.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.brarato.musca.chess.puzzle.app.ChessPuzzleApplication;
import com.brarato.musca.chess.puzzle.model.chess.ChessBoard;
import com.brarato.musca.chess.puzzle.model.chess.Move;
import com.brarato.musca.chess.puzzle.newchesspuzzle.MoveGraphNode;
import com.brarato.musca.chess.puzzle.services.dto.RatingEntity;
import com.brarato.musca.chess.puzzle.services.dto.RatingLine;
import com.brarato.musca.chess.puzzle.services.internalstorage.LastPuzzleState;
import com.brarato.musca.chess.puzzle.viewmodel.GlobalPuzzleState;
import com.brarato.musca.chess.puzzle.viewmodel.PuzzleState;
import com.brarato.musca.chess.puzzle.viewmodel.PuzzleViewState;
import com.brarato.musca.chess.puzzle.views.AbstractPuzzleActivityView;
import com.brarato.musca.chess.puzzle.views.ManagePuzzlePacksActivity;
import com.brarato.musca.chess.puzzle.views.elo.EloActivity;

import org.junit.After;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The main screen, started as the manifest's launcher starts it, played through taps on the board
 * and its buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class PuzzleActivityTest {

    /**
     * The application of this Robolectric run: preferences and files written through it are the
     * ones the activity sees.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * An off-screen 480 x 800 canvas that frames draws the window into, so every view's onDraw
     * runs as it would on a display.
     */
    private final Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
    private ActivityController<PuzzleActivity> controller;
    private PuzzleActivity activity;
    /**
     * The board view; tap reads its square size and dimensions to find square centres.
     */
    private AbstractPuzzleActivityView board;

    @Before
    public void pauseFrames() {
        // The board redraws on every frame: frames come only as the test moves the clock on.
        ShadowChoreographer.setPaused(true);
    }

    /**
     * The stores of a finished puzzle run on the app's one delegation thread, which outlives the
     * test: they must land before the next test's storage takes over.
     */
    @After
    public void finish() throws InterruptedException {
        awaitStores();
        // closeScreen does nothing when the test has already closed the activity.
        closeScreen();
    }

    private void closeScreen() {
        if (controller != null) {
            // Takes the activity through pause, stop and destroy as on a device. The null
            // controller marks it closed for any later call.
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    /**
     * Starts the launcher activity and waits until the puzzle's first move has been played.
     */
    private void start() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Confirms that the manifest's launcher entry is PuzzleActivity, so the test starts what a
        // user would.
        assertEquals(PuzzleActivity.class.getName(), launch.getComponent().getClassName());
        // setup runs create, start, postCreate and resume, and makes the window visible.
        controller = Robolectric.buildActivity(PuzzleActivity.class, launch).setup();
        activity = controller.get();
        board = activity.findViewById(R.id.puzzleView);
        // The computer's opening move animates first, and the board accepts no move until it is
        // done.
        waitUntil(this::awaitsMove);
    }

    private PuzzleViewState state() {
        return activity.getArchPuzzleActivityViewModel().getPuzzleViewState();
    }

    private GlobalPuzzleState global() {
        return activity.getArchPuzzleActivityViewModel().getGlobalPuzzleState();
    }

    /**
     * The pack line of the puzzle on the board, which the kept puzzle state must name too.
     */
    private int shownPuzzle() {
        // The view model's loaded puzzle and the puzzle on the board must agree before the id is
        // returned.
        assertEquals(global().currentLoadedPuzzle, state().getChessPuzzle().getPuzzleId());
        return global().currentLoadedPuzzle;
    }

    private boolean awaitsMove() {
        PuzzleViewState state = state();
        // The board is not read-only and no move animation is running, so a tap will be taken.
        return !state.readOnly && state.moveAnimationIndex == -1;
    }

    private boolean animationsDone() {
        // -1 is the idle value of moveAnimationIndex, the state the test waits for.
        return state().moveAnimationIndex == -1;
    }

    /**
     * Moves the clock on in frames, drawing the window each frame as the display would, until the
     * condition holds; background threads get a little time between frames.
     */
    private void waitUntil(BooleanSupplier condition) {
        // A 20-second wall-clock limit, checked before each frame, turns a hang into a test
        // failure.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            frames(1);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt aborts the test instead of being swallowed.
                throw new RuntimeException(e);
            }
        }
    }

    private void frames(int count) {
        View window = activity.getWindow().getDecorView();
        for (int i = 0; i < count; i++) {
            // Runs the main-thread tasks due within the next 20 ms, moving the clock on by that
            // much.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            // Drawing the whole decor view runs every view's onDraw, as one display frame would.
            window.draw(canvas);
        }
    }

    /**
     * Taps the centre of a square (0 = a1 .. 63 = h8), the board turned to the side to move.
     */
    private void tap(int square) {
        // The 8 x 8 board is centred in its view, so each margin is half of the space left over
        // beside it.
        float side = board.boardSquareWidth;
        float left = (board.getWidth() - 8 * side) / 2f;
        float top = (board.getHeight() - 8 * side) / 2f;
        // 0 means white to move; the flips below turn the board for black.
        boolean white = state().getPuzzleToMove() == 0;
        // With white to move, e4 (square 28) is column 4 and row 4 from the top. With black to
        // move it is column 3, row 3.
        int column = white ? square % 8 : 7 - square % 8;
        int row = white ? 7 - square / 8 : square / 8;
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is dispatched, so each tap relies on the board acting on the down event
        // alone; the last argument is the meta state.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                left + (column + 0.5f) * side, top + (row + 0.5f) * side, 0);
        board.dispatchTouchEvent(down);
        down.recycle();
    }

    /**
     * Taps a move's two squares; a promotion is finished with the piece chosen in its dialog.
     */
    private void play(int move) {
        tap(Move.getFrom(move));
        // The first tap must have lit the target in the legal-move bitboard. For target 28, bit 1L
        // << 28 must be set.
        assertTrue("legal-move dots", (state().getLegalMovesBB() & (1L << Move.getTo(move))) != 0);
        tap(Move.getTo(move));
        if (Move.isPromotionMove(move)) {
            Dialog promotion = ShadowDialog.getLatestDialog();
            assertTrue(promotion.isShowing());
            // & 7 keeps the piece type without its colour bits. The chain below maps 6 to the
            // queen, 5 to the rook, 4 to the bishop and anything else to the knight.
            int piece = Move.getPromotionPiece(move) & 7;
            promotion.findViewById(piece == 6 ? R.id.promoteQueen : piece == 5 ? R.id.promoteRook
                    : piece == 4 ? R.id.promoteBishop : R.id.promoteKnight).performClick();
            // One frame lets the chosen piece reach the board.
            frames(1);
        }
    }

    /**
     * Plays the solution to its end, confirming each move in its dialog when the setting asks
     * for it, and lets the last move's result show.
     */
    private void solve() {
        while (!state().getCrtGraphNode().isPuzzleMovesFinished()) {
            // Plays the first move the move graph accepts at the current node.
            play(state().getLegalMovesBasedOnMoveGraph().iterator().next());
            waitUntil(this::animationsDone);
            // With confirmation on, the move waits in a dialog; 15 frames let it appear before OK
            // is pressed.
            if (board.isConfirmMoveOn) {
                frames(15);
                AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
                assertTrue(confirm.isShowing());
                confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            // the puzzle answers 500 ms after a correct move
            frames(30);
            // Stops either when the solver is to move again or when the line has ended, which is
            // the loop's exit.
            waitUntil(() -> awaitsMove() || state().getCrtGraphNode().isPuzzleMovesFinished());
        }
        waitUntil(this::animationsDone);
        // A few more frames let the toast and the rating text show the result.
        frames(5);
    }

    /**
     * A legal move of the side to move that is not in the solution.
     */
    private int wrongMove() {
        PuzzleViewState state = state();
        // A separate board built from the FEN, so generating moves leaves the shown position
        // untouched.
        ChessBoard position = new ChessBoard(state.chessBoard.getFenString());
        position.generateOnlyLegalMovesBB(state.getPuzzleToMove());
        int[] moves = position.getMoveArray();
        for (int i = 1; i <= position.getMoveCount(); i++) {
            boolean correct = false;
            for (int solution : state.getLegalMovesBasedOnMoveGraph()) {
                // Matches on the from and to squares only, so a move to a solution's target from
                // the same square counts as correct whatever it promotes to.
                correct |= Move.getFrom(solution) == Move.getFrom(moves[i]) && Move.getTo(solution) == Move.getTo(moves[i]);
            }
            // Promoting wrong moves are skipped, so play never has to go through the piece dialog
            // for them.
            if (!correct && !Move.isPromotionMove(moves[i])) {
                return moves[i];
            }
        }
        // Reached only when every legal move that does not promote matches a solution's squares.
        throw new AssertionError("every move solves the puzzle");
    }

    /**
     * Waits for the stores handed to the delegation thread.
     */
    private void awaitStores() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // With the app's single delegation thread, this countdown runs only after the tasks
        // already queued.
        ChessPuzzleApplication.getDelegationService().submitTask(done::countDown);
        // A 10-second limit turns a stuck delegation thread into a failure.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private List<String> shownTexts() {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // A hidden or gone view is skipped together with all its children, so only visible texts
        // are collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private String ratingText() {
        return ((TextView) activity.findViewById(R.id.ratingTextView)).getText().toString();
    }

    @Test
    public void firstStartShowsADefaultPackPuzzleAfterTheComputersMove() {
        start();

        // On first start the default pack has been written, with content, to app storage.
        assertTrue(new File(context.getFilesDir(), "PuzzlePacks/Default/Default.fcp").length() > 0);
        assertEquals("Default", global().puzzlePackName);
        int count = activity.getArchPuzzleActivityViewModel().getMultiPuzzlePackState().getPuzzleCount();
        // The shown line must lie within the pack's puzzle count.
        assertTrue(shownPuzzle() >= 0 && shownPuzzle() < count);

        assertStartMovePlayed();
        PuzzleViewState state = state();
        // The expected prompt follows the side to move, where 0 is white.
        String prompt = context.getString(state.getPuzzleToMove() == 0 ? R.string.best_move_white : R.string.best_move_black);
        assertTrue(shownTexts().contains(prompt));
        // A new player shows a rating of 1500 with a change of 0.
        assertEquals(activity.getString(R.string.main_rating, 1500f, 0f), ratingText());
    }

    @Test
    public void theSolutionSolvesThePuzzleAndRaisesTheStoredRating() throws Exception {
        // commit writes at once, so the activity reads the setting when start creates it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_confirm_move", true).commit();
        start();
        int puzzle = shownPuzzle();

        solve();

        assertEquals("Puzzle solved!", ShadowToast.getTextOfLatestToast());
        float rating = global().glicko2Rating.rating;
        // A solved puzzle raises the rating above the starting 1500.
        assertTrue(rating > 1500f);
        // The second format argument is the change from 1500.
        assertEquals(activity.getString(R.string.main_rating, rating, rating - 1500f), ratingText());
        awaitStores();
        File ratingInfo = ChessPuzzleApplication.getExternalStorageService().getRatingInfoFile(context);
        // Exactly one rating record of getRecordLength bytes, for the one solved puzzle.
        assertEquals(RatingLine.getRecordLength(), ratingInfo.length());
        assertEquals(rating, ChessPuzzleApplication.getExternalStorageService().getGlicko2Rating(context).rating, 0f);
        // The sequence file names the puzzle by its global id, "Default-" followed by the line.
        assertTrue(ChessPuzzleApplication.getMultiPuzzlePacksPuzzlePlaySequenceService().getPuzzleSequence(context)
                .contains("Default-" + puzzle));
        LastPuzzleState last = ChessPuzzleApplication.getInternalStorageService().loadPuzzleState(context);
        assertEquals(puzzle, last.puzzleId);
        assertTrue(last.wasFinished);
    }

    @Test
    public void aPromotingSolutionIsFinishedThroughThePieceDialog() throws Exception {
        start();
        // Searched after start, because the pack file is written on first start.
        int promoting = findPuzzleWhereTheSolverPromotes();
        assertTrue("the pack has no puzzle where the solver promotes", promoting >= 0);
        // Closed first, because leaving the screen stores the shown puzzle and would overwrite the
        // state saved below.
        closeScreen();
        // Saves the promoting line as the last, unfinished puzzle of Default, so the next start
        // shows it.
        ChessPuzzleApplication.getInternalStorageService().savePuzzleState(context, new LastPuzzleState(promoting, false, "Default"));
        start();
        assertEquals(promoting, shownPuzzle());

        solve();

        assertEquals("Puzzle solved!", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The first pack puzzle whose main line has a promotion among the solver's moves (the odd
     * plies after the computer's first move), read through the app's own pack reader; -1 if none.
     */
    private int findPuzzleWhereTheSolverPromotes() throws Exception {
        File pack = new File(context.getFilesDir(), "PuzzlePacks/Default/Default.fcp");
        int count = activity.getArchPuzzleActivityViewModel().getMultiPuzzlePackState().getPuzzleCount();
        for (int i = 0; i < count; i++) {
            MoveGraphNode node = ChessPuzzleApplication.getEnhancedPuzzleService().getPuzzleAtLine(pack, i).getMoveGraphRoot();
            // Ply 0 is the computer's first move; from then on odd plies are the solver's and even
            // plies are the computer's replies.
            for (int ply = 0; !node.isPuzzleMovesFinished(); ply++) {
                // Follows the first forward link of each node, one line through the graph.
                int move = node.getForwardLinks().keySet().iterator().next();
                if (ply % 2 == 1 && Move.isPromotionMove(move)) {
                    return i;
                }
                node = node.getForwardLinks().get(move);
            }
        }
        return -1;
    }

    @Test
    public void aWrongMoveWithRetryIsTakenBackAndCountsAsOneLoss() throws Exception {
        start();
        // The position before the wrong move, used to check that the move is taken back.
        String position = state().chessBoard.getFenString();

        play(wrongMove());
        waitUntil(this::awaitsMove);
        // Retry is on unless set otherwise, so the wrong move is undone with a prompt to try
        // again.
        assertEquals("Wrong move. Try again", ShadowToast.getTextOfLatestToast());
        assertEquals(position, state().chessBoard.getFenString());
        float afterLoss = global().glicko2Rating.rating;
        // The first wrong move already counts as a loss.
        assertTrue(afterLoss < 1500f);

        // A second wrong move and then the solution make three attempts.
        play(wrongMove());
        waitUntil(this::awaitsMove);
        solve();

        assertEquals("Puzzle solved in 3 attempts", ShadowToast.getTextOfLatestToast());
        // The rating is the same as after the first loss: neither the second wrong move nor the
        // solve changes it.
        assertEquals(afterLoss, global().glicko2Rating.rating, 0f);
        awaitStores();
        // Still one record, so the whole puzzle was stored as a single result.
        assertEquals(RatingLine.getRecordLength(), ChessPuzzleApplication.getExternalStorageService().getRatingInfoFile(context).length());
    }

    @Test
    public void aWrongMoveWithoutRetryFailsThePuzzle() throws Exception {
        // Retry is off, so the first wrong move ends the puzzle.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_retry_failed_puzzle", false).commit();
        start();
        int wrong = wrongMove();

        play(wrong);
        waitUntil(() -> animationsDone() && state().puzzleState == PuzzleState.FINISHED_FAILURE);

        assertEquals("Wrong move!", ShadowToast.getTextOfLatestToast());
        // The wrong move stays on the board as its last move instead of being taken back.
        assertEquals(wrong, state().chessBoard.lastMove);
        assertTrue(global().glicko2Rating.rating < 1500f);
        awaitStores();
        // The lowered rating reaches storage as well.
        assertTrue(ChessPuzzleApplication.getExternalStorageService().getGlicko2Rating(context).rating < 1500f);
    }

    @Test
    public void nextShowsAnotherPuzzle() {
        start();
        int puzzle = shownPuzzle();
        View progress = activity.findViewById(R.id.nextProgressBar);

        activity.findViewById(R.id.nextButton).performClick();
        // The progress bar shows at once on the click, before the next puzzle has loaded.
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The bar hides when loading ends, and then the computer's first move of the new puzzle
        // plays.
        waitUntil(() -> progress.getVisibility() != View.VISIBLE);
        waitUntil(this::awaitsMove);

        assertNotEquals(puzzle, shownPuzzle());
        assertStartMovePlayed();
    }

    @Test
    public void resignCountsALossAndOpensTheSolution() throws Exception {
        start();
        // Read before resigning, to compare later with what the forward button plays.
        int solution = state().getLegalMovesBasedOnMoveGraph().iterator().next();

        activity.findViewById(R.id.resignButton).performClick();

        // Resigning acts within the click: the flag and the lower rating are already set.
        assertTrue(state().userGaveUp);
        assertTrue(global().glicko2Rating.rating < 1500f);
        awaitStores();
        assertEquals(RatingLine.getRecordLength(), ChessPuzzleApplication.getExternalStorageService().getRatingInfoFile(context).length());
        // Stepping forward after resigning plays the solution's first move.
        activity.findViewById(R.id.solutionForwardButton).performClick();
        waitUntil(this::animationsDone);
        assertEquals(solution, state().chessBoard.lastMove);
    }

    @Test
    public void backAndForwardStepThroughTheLineAndTheMoveList() {
        // Retry is off, so the wrong move stays in the line for stepping through.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_retry_failed_puzzle", false).commit();
        start();
        // The position before the computer's first move.
        ChessBoard initial = new ChessBoard(state().getChessPuzzle().getInitialFen());
        String beforeWrongMove = state().chessBoard.getFenString();
        int solution = state().getLegalMovesBasedOnMoveGraph().iterator().next();
        play(wrongMove());
        waitUntil(() -> animationsDone() && state().puzzleState == PuzzleState.FINISHED_FAILURE);
        // The wrong move is the text under the move list's colour span; while it is the latest
        // move, the style span marks the same text.
        String wrongText = span(ForegroundColorSpan.class);
        assertFalse(wrongText.isEmpty());
        assertEquals(wrongText, span(StyleSpan.class));

        // One step back takes back the wrong move; a second takes back the computer's first move.
        press(R.id.solutionBackButton);
        assertEquals(beforeWrongMove, state().chessBoard.getFenString());
        press(R.id.solutionBackButton);
        assertEquals(initial.getFenString(), state().chessBoard.getFenString());
        // The style span has moved off the wrong move.
        assertNotEquals(wrongText, span(StyleSpan.class));

        // Forward from the start replays the computer's move, then the solution rather than the
        // wrong move.
        press(R.id.solutionForwardButton);
        assertEquals(beforeWrongMove, state().chessBoard.getFenString());
        press(R.id.solutionForwardButton);
        assertEquals(solution, state().chessBoard.lastMove);
        // The wrong move keeps its colour span after stepping.
        assertEquals(wrongText, span(ForegroundColorSpan.class));
        // now the solution's move, shown after the wrong one in parentheses, is the current one
        Spanned moveList = (Spanned) moveListText();
        StyleSpan current = moveList.getSpans(0, moveList.length(), StyleSpan.class)[0];
        assertTrue(moveList.getSpanStart(current) > moveList.toString().indexOf('('));
    }

    private void press(int button) {
        activity.findViewById(button).performClick();
        // Each press waits until its move animation has finished.
        waitUntil(this::animationsDone);
    }

    private CharSequence moveListText() {
        return ((TextView) activity.findViewById(R.id.moveListTextView)).getText();
    }

    /**
     * The text under the move list's span of the given kind, or "" when there is none.
     */
    private String span(Class<?> kind) {
        Spanned text = (Spanned) moveListText();
        Object[] spans = text.getSpans(0, text.length(), kind);
        if (spans.length == 0) {
            return "";
        }
        assertEquals(1, spans.length);
        return text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString();
    }

    /**
     * Opens the drawer, taps an item and lets the drawer close, after which the item acts.
     */
    private Intent fromDrawer(int item) {
        DrawerLayout drawer = activity.findViewById(R.id.drawerLayout);
        // false opens the drawer without animation.
        drawer.openDrawer(GravityCompat.START, false);
        frames(2);
        activity.findViewById(item).performClick();
        waitUntil(() -> !drawer.isDrawerOpen(GravityCompat.START));
        frames(2);
        // The next intent the activity started, or null when the item started none.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void leavingRightAfterTheSolvingMoveDropsThePendingResult() {
        start();
        // the puzzle's moves up to the solving one, whose result shows 500 ms after it is judged
        while (true) {
            play(state().getLegalMovesBasedOnMoveGraph().iterator().next());
            waitUntil(this::animationsDone);
            if (state().getCrtGraphNode().isPuzzleMovesFinished()) {
                break;
            }
            // 30 frames of 20 ms pass the 500 ms before the computer answers.
            frames(30);
            waitUntil(this::awaitsMove);
        }

        // Closes before the result shows. Idling a further second then runs the delayed result on
        // the destroyed screen, and the test fails if that throws.
        closeScreen();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void drawerItemsOpenTheOtherScreens() {
        start();

        assertEquals(EloActivity.class.getName(),
                fromDrawer(R.id.drawerEloGraph).getComponent().getClassName());
        Intent packs = fromDrawer(R.id.drawerPuzzlePacks);
        assertEquals(ManagePuzzlePacksActivity.class.getName(), packs.getComponent().getClassName());
        // The packs screen is given the current pack name in the currentPuzzlePack extra.
        assertEquals("Default", packs.getStringExtra("currentPuzzlePack"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareOffersTheBoardPictureThroughTheFileProvider() throws Exception {
        start();

        Intent chooser = fromDrawer(R.id.drawerShare);

        // The share goes through a chooser that wraps an ACTION_SEND carrying the image stream.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", picture.getScheme());
        // The authority is the package name plus ".provider", that of the app's file provider.
        assertEquals(context.getPackageName() + ".provider", picture.getAuthority());
        File written = ChessPuzzleApplication.getExternalStorageService().getShareImageFile(context);
        byte[] jpeg = Files.readAllBytes(written.toPath());
        // The written file must begin with the two-byte JPEG start marker.
        assertEquals(0xFFD8, ((jpeg[0] & 0xFF) << 8) | (jpeg[1] & 0xFF));
        try (InputStream shared = context.getContentResolver().openInputStream(picture)) {
            // Reading through the content URI must give exactly the bytes of the written file.
            assertEquals(Arrays.toString(jpeg), Arrays.toString(shared.readAllBytes()));
        }
    }

    @Test
    public void aSavedPuzzleIsShownAgainAndOnePastThePackEndIsReplaced() {
        ChessPuzzleApplication.getInternalStorageService().savePuzzleState(context, new LastPuzzleState(5, false, "Default"));
        start();
        assertEquals(5, shownPuzzle());

        // leaving the screen stores the shown puzzle, so the one past the end is saved after it
        closeScreen();
        // 9999 lies past the end of Default, so start must pick another line within range.
        ChessPuzzleApplication.getInternalStorageService().savePuzzleState(context, new LastPuzzleState(9999, false, "Default"));
        start();
        int count = activity.getArchPuzzleActivityViewModel().getMultiPuzzlePackState().getPuzzleCount();
        assertTrue(shownPuzzle() >= 0 && shownPuzzle() < count);
        assertEquals("Default", global().puzzlePackName);
    }

    @Test
    public void anUndecryptablePackLineIsSkipped() throws Exception {
        start();
        int puzzle = shownPuzzle();
        closeScreen();
        File pack = new File(context.getFilesDir(), "PuzzlePacks/Default/Default.fcp");
        List<String> lines = Files.readAllLines(pack.toPath());
        // Replaces the shown line with text that is not a valid puzzle line.
        lines.set(puzzle, "bm90IGEgcHV6emxl");
        // Files.write rewrites every line, so only the replaced line changes.
        Files.write(pack.toPath(), lines);

        start();

        // Start must skip the broken line and still show a puzzle with its first move played.
        assertNotEquals(puzzle, shownPuzzle());
        assertStartMovePlayed();
    }

    @Test
    public void oldDataIsCopiedFromThePickedFolder() throws Exception {
        // The folder used by NowUnsupportedInAndroidExternalStorageService gets a rating history
        // file and a current rating file.
        File old = ChessPuzzleApplication.getNowUnsupportedInAndroidExternalStorageService().getApplicationExternalStorageDirectory();
        // Both files carry the rating 1720, which the screen must show after the copy.
        Files.write(new File(old, "ratingInfo.bin").toPath(),
                new RatingLine(1720f, 80f, 0.06f, 1700f, 20f, 3, 1900f, 60f, 1L).toByteArray());
        Files.write(new File(old, "rating.bin").toPath(),
                new RatingEntity(1720f, 80f, 0.06f, 1L).toByteArray());
        // Registers the provider under the authority that the tree URI below names.
        Robolectric.buildContentProvider(FolderTreeProvider.class).create("test.folders");
        start();

        // On this start the activity asks for a folder through the tree picker.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // The activity is paused and stopped, as when the picker covers it, then receives the
        // result and comes back.
        controller.pause().stop();
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri("test.folders", old.getAbsolutePath())));
        controller.start().resume();
        frames(1);

        assertEquals(activity.getString(R.string.main_migration_success), ShadowToast.getTextOfLatestToast());
        // The copied rating history must equal the old file byte for byte.
        assertEquals(Arrays.toString(Files.readAllBytes(new File(old, "ratingInfo.bin").toPath())),
                Arrays.toString(Files.readAllBytes(
                        ChessPuzzleApplication.getExternalStorageService().getRatingInfoFile(context).toPath())));
        // The rating shown is the copied 1720, with a change of 0.
        assertEquals(activity.getString(R.string.main_rating, 1720f, 0f), ratingText());

        closeScreen();
        start();
        // Once the data has been copied, a new start asks for no folder.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    /**
     * The system's folder picker hands out a tree URI of its documents provider; this one serves
     * the device's folders under such URIs, with absolute paths as document ids.
     */
    public static class FolderTreeProvider extends ContentProvider {
        /**
         * The three columns served when the caller gives no projection.
         */
        private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID,
                Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Document ids are absolute paths, so the id becomes the File directly.
            File document = new File(DocumentsContract.getDocumentId(uri));
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
            // A children URI lists the folder's entries; any other URI describes the document
            // itself.
            if ("children".equals(uri.getLastPathSegment())) {
                for (File child : document.listFiles()) {
                    addRow(cursor, child);
                }
            } else {
                addRow(cursor, document);
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens every file read-only, whatever mode is asked for.
            return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        private static void addRow(MatrixCursor cursor, File file) {
            // Folders get the directory MIME type, so a caller can walk into them; files get a
            // generic binary type.
            cursor.newRow()
                    .add(Document.COLUMN_DOCUMENT_ID, file.getAbsolutePath())
                    .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                    .add(Document.COLUMN_MIME_TYPE,
                            file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * The board, drawn and in the model, stands after the puzzle's first move.
     */
    private void assertStartMovePlayed() {
        PuzzleViewState state = state();
        ChessBoard afterStartMove = new ChessBoard(state.getChessPuzzle().getInitialFen());
        // Applies the current node's move, which after start is the computer's first move, to the
        // initial position.
        afterStartMove.makeMove0x88(state.getCrtGraphNode().getMoveAsInt());
        assertEquals(afterStartMove.getFenString(), state.chessBoard.getFenString());
        // The raw board array is compared too, so the array the view draws from matches the
        // model's FEN.
        assertEquals(Arrays.toString(afterStartMove.getTheBoard()), Arrays.toString(state.boardState));
    }
}
