/*
 * Robolectric tests that drive the puzzle screen through resigning, the Analyze switch and free
 * moves, then check the engine arrow, the variation text, undo and redo, pausing and screen
 * recreation. Every test begins with startAnalysis, which can first copy an engine executable into
 * the app's files directory and then builds the activity. Because setUp pauses the Choreographer,
 * time moves only through advance, which idles the main looper in 50 ms steps and draws the board
 * once per step. awaitArrowForBoard repeats this until the view's analysisFen matches the
 * free-move board, and tearDown shuts down whichever controller the test built.
 */
package com.brarato.musca.chess.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.brarato.musca.chess.puzzle.analyze.EngineManagementUtils;
import com.brarato.musca.chess.puzzle.analyze.VariationUtils;
import com.brarato.musca.chess.puzzle.model.chess.ChessBoard;
import com.brarato.musca.chess.puzzle.model.chess.Move;
import com.brarato.musca.chess.puzzle.switchfeature.EnginePauseState;
import com.brarato.musca.chess.puzzle.viewmodel.PuzzleViewState;
import com.brarato.musca.chess.puzzle.views.AbstractPuzzleActivityView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

/**
 * The main screen's analysis on the shown puzzle, given up with Resign, with the stand-in
 * engine of stubs/engine installed where the app installs its own.
 */
@RunWith(RobolectricTestRunner.class)
public class PuzzleAnalysisTest {

    /**
     * Stays null if a test fails before startAnalysis builds the activity, which is why tearDown
     * checks it.
     */
    private ActivityController<PuzzleActivity> controller;
    private PuzzleActivity activity;
    private AbstractPuzzleActivityView view;
    private TextView variationText;

    @Before
    public void setUp() {
        // With the Choreographer paused, frames come only when a test moves the clock, so every
        // wait in these tests goes through advance.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Starts the screen, lets the puzzle's first move play, resigns and switches Analyze on.
     */
    private void startAnalysis(boolean withEngine) throws Exception {
        if (withEngine) {
            // The copy comes before the activity is built, so the engine file is already in place
            // when the screen starts.
            String engine = EngineManagementUtils.getEngineAsShortExecutableCommand();
            File installed = new File(RuntimeEnvironment.getApplication().getFilesDir(), engine);
            Files.copy(new File("stubs/engine", engine).toPath(), installed.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // setExecutable returns false when the permission can't be set, and this assertion
            // stops the test there instead of letting it run without a working engine.
            assertTrue(installed.setExecutable(true));
        }
        controller = Robolectric.buildActivity(PuzzleActivity.class).setup();
        activity = controller.get();
        view = activity.findViewById(R.id.puzzleView);
        variationText = activity.findViewById(R.id.variationTextView);
        // Three seconds lets the puzzle's opening move play out before Resign is pressed.
        advance(3000);
        activity.findViewById(R.id.resignButton).performClick();
        activity.findViewById(R.id.analyzeSwitch).performClick();
        advance(200);
        assertTrue(activity.getArchPuzzleActivityViewModel().isFreeMove());
    }

    /**
     * Moves the clock on in small steps. Robolectric draws no frames itself, so each step draws
     * the board once, as the display would, which runs its animations.
     */
    private void advance(int millis) throws InterruptedException {
        Canvas canvas = new Canvas();
        // Integer division sets the number of steps: advance(200) runs 4 steps, advance(120) runs
        // 2, and anything under 50 runs none. The 10 ms real sleep lets other threads make
        // progress, because idling the looper moves only the simulated clock.
        for (int i = 0; i < millis / 50; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            view.draw(canvas);
            Thread.sleep(10);
        }
    }

    private PuzzleViewState freeMoveState() {
        return activity.getArchPuzzleActivityViewModel().getFreeMoveViewState();
    }

    private String boardFen() {
        return freeMoveState().chessBoard.getFenString();
    }

    /**
     * Runs the clock until the arrow is for the free-move board's position.
     */
    private void awaitArrowForBoard() throws InterruptedException {
        // Allows at most 100 rounds of 100 ms, which is ten simulated seconds; the assertions that
        // follow report a failure if the FEN never matched.
        for (int i = 0; i < 100 && !boardFen().equals(view.analysisFen); i++) {
            advance(100);
        }
        assertEquals(boardFen(), view.analysisFen);
        // The engine should still be searching the position the arrow shows.
        assertTrue(activity.uciEngineClient.inProgress);
    }

    /**
     * Taps a square's centre, the way the board's touch listener receives it.
     */
    private void tapSquare(int square) {
        // The padding is rounded up, so density 1 gives 12 px and density 2.625 gives ceil(31.5) =
        // 32 px.
        float padding = (float) Math.ceil(12 * activity.getResources().getDisplayMetrics().density);
        // The board is square, so its side is the view height minus the padding above and below.
        float side = view.getMeasuredHeight() - 2 * padding;
        float squareWidth = side / 8;
        // A side to move of 0 is taken to mean that White sits at the bottom.
        boolean whiteBelow = freeMoveState().getPuzzleToMove() == 0;
        // square % 8 gives the file and square / 8 gives the rank. With White below, square 0 maps
        // to column 0, row 7, the bottom-left corner; flipped, it maps to column 7, row 0.
        int column = whiteBelow ? square % 8 : 7 - square % 8;
        int row = whiteBelow ? 7 - square / 8 : square / 8;
        // The board is centred horizontally, and the 0.5 moves the tap to the middle of the
        // square.
        float x = (view.getWidth() - side) / 2 + (column + 0.5f) * squareWidth;
        float y = padding + (row + 0.5f) * squareWidth;
        // A down and an up event at the same point count as one tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Taps a legal move that is no promotion on the free-move board.
     */
    private void playFreeMove() throws InterruptedException {
        ChessBoard board = new ChessBoard(boardFen());
        board.generateOnlyLegalMovesBB(board.getToMove());
        // The scan starts at index 1 of the move array and takes the first entry that is not a
        // promotion, so the tap sequence never needs a piece choice.
        int j = 1;
        while (Move.isPromotionMove(board.getMoveArray()[j])) {
            j++;
        }
        int move = board.getMoveArray()[j];
        tapSquare(Move.getFrom(move));
        tapSquare(Move.getTo(move));
        // One second lets the move animation finish and analysis of the new position begin.
        advance(1000);
    }

    @Test
    public void analyzeShowsTheEnginesLegalArrowAndItsVariation() throws Exception {
        startAnalysis(true);

        awaitArrowForBoard();

        // The conversion keeps only moves legal from the position, so an illegal move gives "".
        String firstMove = VariationUtils.convertMainLineAsShortAlgebraicNotation(boardFen(), new String[]{view.analysisMove});
        assertFalse(firstMove.isEmpty());
        // Default settings: short notation, "Depth n" and then "(evaluation) moves".
        String[] lines = variationText.getText().toString().split("\n");
        assertEquals(View.VISIBLE, variationText.getVisibility());
        assertTrue(lines[0].startsWith(VariationUtils.DEPTH_OUTPUT));
        // A lone move gets no check mark, the line's first move may.
        assertTrue(lines[1], lines[1].split("\\) ")[1].startsWith(firstMove));

        // Turning Analyze off should leave free-move mode, stop the engine and hide the variation
        // text.
        activity.findViewById(R.id.analyzeSwitch).performClick();
        assertFalse(activity.getArchPuzzleActivityViewModel().isFreeMove());
        assertFalse(activity.uciEngineClient.inProgress);
        assertEquals(View.GONE, variationText.getVisibility());
    }

    @Test
    public void undoAndRedoRestoreThePositionsAndTheAnalysisFollows() throws Exception {
        startAnalysis(true);
        String start = boardFen();
        playFreeMove();
        String afterMove = boardFen();
        // Proves the taps actually played a move, so undo has something to take back.
        assertNotEquals(start, afterMove);
        awaitArrowForBoard();

        // After undo the board must be back at the start position, and the arrow must follow it
        // there.
        activity.findViewById(R.id.undoButton).performClick();
        advance(1000);
        assertEquals(start, boardFen());
        awaitArrowForBoard();

        // Redo has to restore exactly the position the move produced.
        activity.findViewById(R.id.redoButton).performClick();
        advance(1000);
        assertEquals(afterMove, boardFen());
    }

    @Test
    public void pauseSwitchStopsTheEngineOutput() throws Exception {
        startAnalysis(true);
        awaitArrowForBoard();

        activity.findViewById(R.id.enginePauseSwitch).performClick();
        advance(200);
        // The text is captured 200 ms after pausing, then compared again 1.5 s later to show the
        // engine wrote nothing in between.
        String shown = variationText.getText().toString();
        advance(1500);

        assertFalse(activity.uciEngineClient.inProgress);
        assertEquals(shown, variationText.getText().toString());
        // The pause is also stored, and a freshly loaded EnginePauseState must read it back as
        // true.
        EnginePauseState stored = new EnginePauseState();
        stored.loadState(activity);
        assertTrue(stored.engineState);

        // Switching the pause off must restart the engine until the arrow matches the board again.
        activity.findViewById(R.id.enginePauseSwitch).performClick();
        awaitArrowForBoard();
    }

    @Test
    public void twoEngineLinesShowInLongNotationAndChosenLength() throws Exception {
        // Sliders store progress: MultiPV 2 and three moves a line.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("pref_multi_pv", 1)
                .putInt("pref_variation_length", 2)
                .putBoolean("pref_short_algebraic_notation", false).commit();
        startAnalysis(true);
        awaitArrowForBoard();
        // Waits until the text holds the depth line plus two variation lines.
        for (int i = 0; i < 100 && variationText.getText().toString().split("\n").length < 3; i++) {
            advance(100);
        }

        String[] lines = variationText.getText().toString().split("\n");
        assertEquals(3, lines.length);
        for (int i = 1; i < lines.length; i++) {
            // Splitting on ") " drops the evaluation, leaving the moves.
            String[] tokens = lines[i].split("\\) ")[1].split(" ");
            assertTrue(lines[i], tokens.length <= 3);
            for (int t = 0; t < tokens.length; t++) {
                // Accepts long notation such as "Ng1-f3", "e7xd8=Q+" or "O-O-O".
                assertTrue(lines[i], tokens[t].matches("([KQRBN]?[a-h][1-8][-x][a-h][1-8](=[QRBN])?|O-O(-O)?)[+#]?"));
            }
        }
    }

    @Test
    public void afterTheScreenIsTurnedTheBoardStillTakesFreeMoves() throws Exception {
        startAnalysis(false);
        // Recreation waits for the new window's first layout without moving the clock, which the
        // paused Choreographer needs: this task moves it one frame once the new window is added.
        new Handler(Looper.getMainLooper()).post(() -> SystemClock.sleep(ShadowChoreographer.getFrameDelay().toMillis()));
        controller.recreate();
        // Recreation produces a new activity, so the stored activity and view are fetched again.
        activity = controller.get();
        view = activity.findViewById(R.id.puzzleView);
        advance(200);
        String start = boardFen();
        playFreeMove();

        assertNotEquals(start, boardFen());
    }

    @Test
    public void withoutAnEngineAnalysisSaysSoAndTheBoardStillSwitches() throws Exception {
        startAnalysis(false);

        // With no engine copied in, no client is created at all.
        assertEquals(null, activity.uciEngineClient);
        assertEquals(activity.getString(R.string.main_engine_unavailable), variationText.getText().toString());
        // The free-move board still exists even though no engine is available.
        assertNotNull(freeMoveState());

        activity.findViewById(R.id.analyzeSwitch).performClick();
        assertFalse(activity.getArchPuzzleActivityViewModel().isFreeMove());
        assertEquals(View.GONE, variationText.getVisibility());
    }
}
