/*
 * Draws a chess puzzle board as an Android View, animates moves frame by frame, turns taps into
 * moves and checks each user move against the puzzle's move graph. Board data lives in
 * PuzzleViewState objects owned by the activity's ArchPuzzleActivityViewModel: the puzzle state,
 * plus an optional free-move copy for analysis, picked by the view model's free-move flag. A tap
 * pair flows from onTouchMoveEvent or onFreeMoveTouchEvent to attemptMove and setMoveAnimation.
 * Each doDrawInternal pass then advances drawMoveAnimation, whose last frame copies in the new
 * board and calls onUserMoveAttempt, which schedules either the computer reply or the wrong-move
 * handling. Piece bitmaps arrive asynchronously through Glide, and allImagesLoaded gates both
 * piece drawing and the puzzle's first move; subclasses supply doResumeRefresh.
 */
package com.brarato.musca.chess.puzzle.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.brarato.musca.chess.puzzle.PuzzleActivity;
import com.brarato.musca.chess.puzzle.R;
import com.brarato.musca.chess.puzzle.app.ChessPuzzleApplication;
import com.brarato.musca.chess.puzzle.archviewmodel.ArchPuzzleActivityViewModel;
import com.brarato.musca.chess.puzzle.archviewmodel.ArchPuzzleViewModelPresenter;
import com.brarato.musca.chess.puzzle.glide.GlidePieceUtils;
import com.brarato.musca.chess.puzzle.glide.GlideRunnable;
import com.brarato.musca.chess.puzzle.model.ChessPuzzleUtils;
import com.brarato.musca.chess.puzzle.model.MoveResult;
import com.brarato.musca.chess.puzzle.model.chess.BitboardUtils;
import com.brarato.musca.chess.puzzle.model.chess.ChessBoard;
import com.brarato.musca.chess.puzzle.model.chess.ChessPieceConstants;
import com.brarato.musca.chess.puzzle.model.chess.KoggeStoneAttacks;
import com.brarato.musca.chess.puzzle.model.chess.Move;
import com.brarato.musca.chess.puzzle.multipuzzlepack.FullMultiPackMetadata;
import com.brarato.musca.chess.puzzle.newchesspuzzle.ChessPuzzleV2;
import com.brarato.musca.chess.puzzle.services.ExternalStorageService;
import com.brarato.musca.chess.puzzle.services.internalstorage.LastPuzzleState;
import com.brarato.musca.chess.puzzle.services.internalstorage.SerializationUtils;
import com.brarato.musca.chess.puzzle.services.nextpuzzle.events.ComputeNextPuzzleEvent;
import com.brarato.musca.chess.puzzle.utils.SquareResourceScreenConfig;
import com.brarato.musca.chess.puzzle.utils.StateListButton;
import com.brarato.musca.chess.puzzle.utils.ToastKillerRunnable;
import com.brarato.musca.chess.puzzle.utils.Utils;
import com.brarato.musca.chess.puzzle.viewmodel.AnimationState;
import com.brarato.musca.chess.puzzle.viewmodel.BoardBackgroundCombo;
import com.brarato.musca.chess.puzzle.viewmodel.GlobalPuzzleState;
import com.brarato.musca.chess.puzzle.viewmodel.MoveListState;
import com.brarato.musca.chess.puzzle.viewmodel.MultiPuzzlePackState;
import com.brarato.musca.chess.puzzle.viewmodel.PuzzleState;
import com.brarato.musca.chess.puzzle.viewmodel.PuzzleViewState;

import de.mateware.snacky.Snacky;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Handles the display of the Chess game.
 */
public abstract class AbstractPuzzleActivityView extends View {
    public static final int INITIAL_DELAY = 700;
    public static final int DELAY_GIVE_UP = 300;
    public static final int DELAY_START_MOVE_NEXT_PUZZLE = 750;
    /**
     * Rank and file captions drawn by drawCoordinates; their order is reversed when Black is at
     * the bottom, so "1" and "h" then come first on screen.
     */
    private static final String[] rankLabels = {"1", "2", "3", "4", "5", "6", "7", "8"};
    private static final String[] fileLabels = {"a", "b", "c", "d", "e", "f", "g", "h"};
    /**
     * Alpha values for the pulsing selected piece, indexed by highlightSelectedPieceAlphaIndex and
     * passed to highlightImagePaint. The 53 entries fade from opaque 255 down to 127 and back up,
     * so one pass through the table is one fade-out and fade-in cycle.
     */
    private static final int[] highlightAlphaSteps = {
            255, 255, 255, 255, 235, 230, 225, 220, 215, 210, 205,
            200, 195, 190, 185, 180, 175, 170, 165, 160,
            155, 150, 145, 140, 127, 127, 127, 127, 127,
            140, 145, 150, 155, 160, 165, 170, 175, 180,
            185, 190, 195, 200, 205, 210, 215, 220, 225, 230, 235,
            255, 255, 255, 255
    };
    /**
     * Easing function for straight moves.
     */
    private static final int[] straightEasingSteps = new int[]{0, 18, 20, 22, 24, 25, 26, 28};
    /**
     * Easing function for diagonal moves.
     */
    private static final int[] diagonalEasingSteps = new int[]{0, 19, 21, 23, 25, 26, 27, 29};
    /**
     * Easing function for knight moves.
     */
    private static final int[] knightEasingSteps = new int[]{0, 21, 22, 26, 27, 27, 29, 30};
    /**
     * Frame tables built in the static block from the step arrays above: the row index is the move
     * distance from KoggeStoneAttacks.DISTANCE, and each entry is the fraction of the path covered
     * in that frame. Row 0 is empty, so a zero-distance move would have no frames.
     */
    private static final double[][] straightMoveEasing = new double[8][];
    private static final double[][] diagonalMoveEasing = new double[8][];
    private static final double[][] knightMoveEasing = new double[8][];

    static {
        // Runs once when the class loads, so the tables are ready before any view draws;
        // drawMoveAnimation indexes them without null checks.
        fillEasingTable(straightMoveEasing, straightEasingSteps);
        fillEasingTable(diagonalMoveEasing, diagonalEasingSteps);
        fillEasingTable(knightMoveEasing, knightEasingSteps);
    }

    /**
     * Scratch rectangle reused by all square drawing. drawPieceBitmap reads it as the box of the
     * square to draw into, so every caller sets it to the target square right before drawing a
     * piece.
     */
    private transient RectF squareRect;
    /**
     * Piece destination computed per draw as squareRect offset by pieceRect, which centres the
     * slightly smaller piece in its square.
     */
    private transient RectF pieceDrawRect;

    /**
     * Label background area.
     */
    private transient RectF labelRect;
    /**
     * Label bounds.
     */
    private transient Rect textBounds;

    /**
     * Source rectangle reset to the full bitmap size before each drawBitmap call, so bitmaps of
     * any size are scaled into pieceDrawRect.
     */
    private Rect bitmapSourceRect;
    /**
     * Rectangles used only by drawBoardForShare: the whole share bitmap, the board image placed
     * inside it, and text bounds for the title and side-to-move captions.
     */
    private Rect shareBitmapRect;
    private Rect shareImageRect;
    private Rect shareTitleBounds;
    private Rect shareTextBounds;

    /**
     * Supplies screen size for the initial layout and the density applied to every canvas this
     * view draws on.
     */
    private DisplayMetrics displayMetrics;
    /**
     * Board rectangle.
     */
    private RectF boardRect;
    /**
     * Piece rectangle.
     */
    private RectF pieceRect;
    /**
     * One eighth of the board rectangle's width; every square position, arrow size and touch
     * mapping is derived from it, so it must be recomputed whenever boardRect changes.
     */
    public float boardSquareWidth;
    /**
     * Dot radius for legal targets: the larger of 3 dp and a twelfth-and-a-half of a square.
     */
    private float legalMoveRadius;
    /**
     * Piece edge in pixels, 96 percent of a square rounded; also the target size requested from
     * Glide for the bitmaps.
     */
    private int pieceSize;
    /**
     * Height reported from onMeasure: the board plus one padding strip above and one below.
     */
    private int measuredHeight;
    /**
     * Thickness of the border strip on each side, 12 dp rounded up; coordinates are drawn inside
     * it and the board's top edge sits at this offset.
     */
    private float boardPadding;
    private float legalMoveStrokeWidth;
    private float arrowStrokeWidth;

    /**
     * Colour set chosen from BoardBackgroundCombo by the board preference modulo the number of
     * combos, so any parsed number picks a valid entry.
     */
    private BoardBackgroundCombo boardColors;
    private Paint lightSquarePaint;
    private Paint darkSquarePaint;
    private Paint labelBackgroundPaint;
    private Paint labelPaint;
    private Paint imagePaint;
    private Paint legalMoveStrokePaint;
    private Paint legalMoveFillPaint;
    private Paint highlightImagePaint;
    private Paint arrowPaint;
    /**
     * Engine result pair written from outside this class. drawAnalysisArrow draws the move only
     * while analysisFen equals the free-move board's FEN, so a result computed for an earlier
     * position is not shown.
     */
    public volatile String analysisFen;
    public volatile String analysisMove;
    /**
     * True from the start of navigateForward or navigateBackward until that animation ends; while
     * set, the analysis arrow is hidden.
     */
    private volatile boolean analysisNavigationInProgress;
    /**
     * Set by undoInAnalysis and redoInAnalysis and cleared in makeFreeMove's finally block; while
     * set, further undo or redo requests are ignored and the arrow is hidden.
     */
    private volatile boolean analysisMoveInProgress;
    /**
     * The prompt shown when the puzzle's first move is played; kept so closeFindBestMoveSnackbar
     * can dismiss it once the puzzle ends.
     */
    private volatile Snackbar findBestMoveSnackbar;
    private volatile boolean analysisArrowEnabled;
    /**
     * Piece bitmaps, null until Glide delivers them or loadPieceBitmapsForSize fills them;
     * drawPieceBitmap treats a null here as a load failure.
     */
    private Bitmap blackPawnBitmap;
    private Bitmap whitePawnBitmap;

    private Bitmap whiteBishopBitmap;
    private Bitmap blackBishopBitmap;
    private Bitmap whiteKnightBitmap;
    private Bitmap blackKnightBitmap;

    private Bitmap whiteKingBitmap;
    private Bitmap blackKingBitmap;
    private Bitmap whiteRookBitmap;
    private Bitmap blackRookBitmap;

    private Bitmap whiteQueenBitmap;
    private Bitmap blackQueenBitmap;

    /**
     * One path object reused by drawArrowPath for every arrow, reset at the start of each use;
     * fill type is even-odd.
     */
    private Path arrowPath;

    /**
     * Becomes true once all twelve Glide loads have reported back, successful or not. Until then
     * doDrawInternal draws empty squares and startMoveRunnable keeps waiting; setActiveChessSet
     * clears it before a new set loads.
     */
    public volatile boolean allImagesLoaded;
    /**
     * Selects the piece artwork: 1 to 4 pick specific sets, any other value picks the default set.
     * initSizes sets it to -1 so the first initBoardColors call always differs from the preference
     * and triggers a load.
     */
    private int chessSetIndex;


    /**
     * Host activity; every preference read, sound and callback goes through it, and destroy sets
     * it to null.
     */
    PuzzleActivity activity;
    public MoveListState moveListState;
    /**
     * Moves applied to the puzzle board, appended when a move is played or navigated forward and
     * removed on undo; free-move moves are never added.
     */
    public LinkedList<Integer> stateOfMoves;

    /**
     * Touch handlers swapped by mode: moveTouchListener for solving, freeMoveTouchListener for
     * analysis. Each also checks the mode flag itself, so a stale listener does nothing.
     */
    private View.OnTouchListener moveTouchListener;
    private View.OnTouchListener freeMoveTouchListener;


    /**
     * From the "pref_confirm_move" preference, default false. When true, the end of a human move
     * animation posts a MoveConfirmRunnable instead of checking the move at once.
     */
    public volatile boolean isConfirmMoveOn;

    public volatile boolean gamePaused = false;

    /**
     * From "pref_coordinates", default true; chooses between drawCoordinates and drawBoardBorder,
     * which fill the same strips.
     */
    public volatile boolean showBoardCoordinates = true;

    /**
     * When false, drawLegalMoves skips the target dots but still pulses the selected piece.
     */
    public volatile boolean showLegalMovesIndicator = true;

    public volatile boolean nextPuzzleInProgress = false;

    /**
     * From "pref_retry_failed_puzzle", default true. Decides whether a wrong move is undone for
     * another try or ends the puzzle as a failure.
     */
    public volatile boolean continueFailedPuzzle;
    /**
     * Wrong tries in the current puzzle, reset by initializeView and goToNextPuzzle; the success
     * message reports this plus one.
     */
    public volatile int failedAttempts;
    /**
     * Cleared while an animation runs and set again when it ends or when a puzzle fails; other
     * classes read it to decide whether resigning is allowed.
     */
    public volatile boolean resignActionEnabled;
    /**
     * Monitor shared by switchToFreeMoveMode and switchToSolutionMode so the two mode changes do
     * not interleave.
     */
    public final Object lockSwitch = new Object();

    /**
     * Listeners are created before initializeView because startRefreshAndSetupListener installs
     * one of them. The context must be a PuzzleActivity, or the cast throws, and its view model
     * must already hold a puzzle state, because initMoveListState reads its initial FEN. The
     * starting height is the screen height minus 110 dp; onMeasure later replaces both sizes.
     */
    public AbstractPuzzleActivityView(Context context, AttributeSet attrs) {
        super(context, attrs);
        moveTouchListener = (view, event) -> onMoveTouch(event);
        freeMoveTouchListener = (view, event) -> onFreeMoveTouch(event);

        activity = (PuzzleActivity) context;
        displayMetrics = activity.getDisplayMetrics();
        int tmpHeight = (int) Math.floor(displayMetrics.heightPixels - Utils.getPixelsFromDP(getResources(), 110));
        initializeView(activity, displayMetrics.widthPixels, tmpHeight);
    }

    /**
     * Same setup as the attribute constructor: listeners first, then the screen-derived size minus
     * 110 dp, then initializeView.
     */
    public AbstractPuzzleActivityView(Context context) {
        super(context);

        moveTouchListener = (view, event) -> onMoveTouch(event);
        freeMoveTouchListener = (view, event) -> onFreeMoveTouch(event);

        activity = (PuzzleActivity) context;
        displayMetrics = activity.getDisplayMetrics();
        int tmpHeight = (int) Math.floor(displayMetrics.heightPixels - Utils.getPixelsFromDP(getResources(), 110));

        initializeView(activity, displayMetrics.widthPixels, tmpHeight);
    }

    /**
     * Each promotion button funnels into completePendingMove with a runnable that plays the move
     * with the matching piece code for the mover's colour.
     */
    private void onPromoteRookClicked(final PuzzleViewState viewState, final Dialog dialog, final int moveAsInt, final boolean whitePiece, final View clickedButton) {
        completePendingMove(viewState, dialog, createPromotionAction(viewState, moveAsInt, whitePiece, ChessPieceConstants.PIECE_ROOK_WHITE, ChessPieceConstants.PIECE_ROOK_BLACK));
    }

    private void onPromoteBishopClicked(final PuzzleViewState viewState, final Dialog dialog, final int moveAsInt, final boolean whitePiece, final View clickedButton) {
        completePendingMove(viewState, dialog, createPromotionAction(viewState, moveAsInt, whitePiece, ChessPieceConstants.PIECE_BISHOP_WHITE, ChessPieceConstants.PIECE_BISHOP_BLACK));
    }

    private static void dismissDialog(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }

    /**
     * Shows a one-button dialog whose button only dismisses it; posted from initializeView when
     * isDefaultPackImportNeeded is true.
     */
    private void showPackImportIssueDialog() {
        Utils.createSimpleDialogWithText(activity, this.getResources().getString(R.string.default_puzzle_pack_import_issue), (dialogInterface, which) -> dismissDialog(dialogInterface, which)).show();
    }

    private void applyPromotionMove(final PuzzleViewState viewState, final int moveAsInt, final boolean whitePiece, final int whitePromotionPiece, final int blackPromotionPiece) {
        makePromotionMove(viewState, moveAsInt, whitePiece, whitePromotionPiece, blackPromotionPiece);
    }

    /**
     * Installed as the solving listener. onTouchMoveEvent returns true on every path, so this
     * listener always consumes the event.
     */
    private boolean onMoveTouch(final MotionEvent event) {
        Utils.sleepAWhile(7);
        return onTouchMoveEvent(event);
    }

    private boolean onFreeMoveTouch(final MotionEvent event) {
        Utils.sleepAWhile(7);
        return onFreeMoveTouchEvent(event);
    }

    private void showWrongMoveToast() {
        showToast("Wrong move!", 1000);
    }

    /**
     * Judges a human move once its animation has ended, so boardState already holds the new
     * position. It scans the legal moves at the current move graph node and takes the first whose
     * from and to squares match. A correct move advances the graph and schedules the reply; a
     * wrong one either starts the retry flow or ends the puzzle as failed, depending on
     * continueFailedPuzzle.
     */
    final void onUserMoveAttempt(final int squareFrom, final int squareTo) {
        final PuzzleViewState viewState = getPuzzleViewState();

        final Iterator<Integer> legalMoves = viewState.getLegalMovesBasedOnMoveGraph().iterator();
        // foundMove is read only when legalMoveFound is true, so MIN_VALUE never reaches
        // navigateForwardOnMove.
        int foundMove = Integer.MIN_VALUE;
        boolean legalMoveFound = false;
        while (legalMoves.hasNext()) {
            final int legalMove = legalMoves.next();
            // A promotion matches only if the graph's promotion piece equals the piece now
            // standing on the target square, which is the piece picked in the dialog. So promoting
            // to a knight where the graph holds only a queen promotion counts as wrong.
            if (Move.isPromotionMove(legalMove)
                    && Move.getFrom(legalMove) == squareFrom
                    && Move.getTo(legalMove) == squareTo
                    && Move.getPromotionPiece(legalMove) == viewState.boardState[squareTo]) {
                foundMove = legalMove;
                legalMoveFound = true;
                break;
            }
            // Non-promotion moves match on the two squares alone; the first match breaks the loop.
            if (!Move.isPromotionMove(legalMove)
                    && Move.getFrom(legalMove) == squareFrom
                    && Move.getTo(legalMove) == squareTo) {
                foundMove = legalMove;
                legalMoveFound = true;
                break;
            }
        }
        // The attempted move is outlined whether it is right or wrong, and drawHighlightedMoves
        // shows it from the next frame on.
        final int[] crtHighlightedPrevMove = viewState.highlightedPrevMove;
        crtHighlightedPrevMove[0] = squareFrom;
        crtHighlightedPrevMove[1] = squareTo;
        // Correct move: the move list text is refreshed, the graph node advances along this move,
        // and advanceComputerMove runs after 500 ms.
        if (legalMoveFound) {
            activity.updateMoveListTextFromNavigation();
            viewState.navigateForwardOnMove(foundMove);
            postDelayed(forwardComputerMoveRunnable, 500);
        } else {
            // Retry path: the count goes up, sound 3 plays with the loss vibration, and the state
            // becomes FINISHED_FAILURE_WITH_CONTINUE, which later makes the solved message report
            // the attempts.
            if (continueFailedPuzzle) {
                ++failedAttempts;
                ChessPuzzleApplication.getSoundService().startPlaySound(activity, 3);
                ChessPuzzleApplication.getVibrationService().vibrateForLoss(activity);
                viewState.puzzleState = PuzzleState.FINISHED_FAILURE_WITH_CONTINUE;

                // The flag ensures updatePartialFinishState runs only on the first failure of this
                // puzzle, however many retries follow.
                if (!viewState.failedPuzzleAtLeastOnce) {
                    viewState.failedPuzzleAtLeastOnce = true;
                    activity.updatePartialFinishState();
                }
                wrongMoveTryAgainRunnable.run();
                // The toast shows at once and the wrong move is taken back 350 ms later by
                // undoWrongMove, which animates the piece home.
                postDelayed(undoWrongMoveRunnable, 350);
            } else {
                // No-retry path: the remaining solution moves are marked incorrect in the list,
                // the puzzle ends as FINISHED_FAILURE, the best-move prompt is closed, and
                // resigning is re-enabled.
                moveListState.updateMoveToIncorrect(viewState.getRemainingMoves());
                activity.updateMoveListTextFromNavigation();

                ChessPuzzleApplication.getSoundService().startPlaySound(activity, 3);
                ChessPuzzleApplication.getVibrationService().vibrateForLoss(activity);
                viewState.puzzleState = PuzzleState.FINISHED_FAILURE;
                activity.updateStateAfterFinishPuzzle(false);
                closeFindBestMoveSnackbar();

                wrongMoveRunnable.run();
                resignActionEnabled = true;
            }
        }
    }

    private void showWrongMoveTryAgainToast() {
        showToast("Wrong move. Try again", 1000);
    }

    /**
     * Drops references to drawing helpers. Any later draw would hit nulls, which is why destroy
     * calls setWillNotDraw(true) before this.
     */
    private void releaseResources() {

        displayMetrics = null;
        boardRect = null;
        pieceRect = null;
        squareRect = null;
        pieceDrawRect = null;
        bitmapSourceRect = null;
        labelRect = null;
        textBounds = null;
        boardColors = null;
        lightSquarePaint = null;
        darkSquarePaint = null;
        labelBackgroundPaint = null;
        labelPaint = null;
        imagePaint = null;
        legalMoveStrokePaint = null;
        legalMoveFillPaint = null;
        highlightImagePaint = null;
        arrowPaint = null;
        analysisFen = null;
        analysisMove = null;
        arrowPath = null;
        shareBitmapRect = null;
        shareImageRect = null;
        shareTitleBounds = null;
        shareTextBounds = null;
    }

    private void showPuzzleSolvedToast() {
        showToast("Puzzle solved!", 1000);
    }

    /**
     * Builds the four-button promotion dialog for a pawn move. The buttons take the colour of the
     * promotion square, light when fieldColor returns 0, and the mover's colour picks white or
     * black artwork. For a 1080 by 1920 screen the window is 626 by 864 pixels, and the caption
     * text is sized to fit 626 by 207.
     */
    private Dialog createPromotionDialog(final PuzzleViewState viewState, final int moveAsInt) {

        final boolean lightSquare = KoggeStoneAttacks.fieldColor(Move.getTo(moveAsInt)) == 0;
        final boolean whitePiece = Move.getPiece(moveAsInt) <= 6;

        final Dialog dialog = Utils.constructDialog(activity, R.layout.promotion_dialog, R.style.DialogAnimationWithoutExit);

        final int dialogWidth = (int) (displayMetrics.widthPixels * 0.58f);
        final int dialogHeight = (int) (displayMetrics.heightPixels * 0.45f);
        dialog.getWindow().setLayout(dialogWidth, dialogHeight);

        final TextView promoteText = dialog.findViewById(R.id.textPromote);
        final Paint typicalBlankPaint = Utils.getTypicalPaintNoColor();
        Rect textBounds = new Rect();
        Utils.determineMaxTextSize(typicalBlankPaint, getResources().getString(R.string.promoteText), dialogWidth, (int) (dialogHeight * 0.24f),
                textBounds, 0.65f, 0.62f);

        promoteText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                typicalBlankPaint.getTextSize());

        final int squareColor = lightSquare ? this.boardColors.getWhiteSquareColor() : this.boardColors.getBlackSquareColor();

        final StateListButton promoteQueenButton = dialog.findViewById(R.id.promoteQueen);
        final StateListButton promoteRookButton = dialog.findViewById(R.id.promoteRook);
        final StateListButton promoteBishopButton = dialog.findViewById(R.id.promoteBishop);
        final StateListButton promoteKnightButton = dialog.findViewById(R.id.promoteKnight);

        int queenId;
        int blackQueenId;
        int rookId;
        int blackRookId;
        int bishopId;
        int blackBishopId;
        int knightId;
        int blackKnightId;
        // The set mapping mirrors loadPieceBitmapsForSize: indices 1 to 4 use the t2 to t5
        // drawables, and every other value, including -1 and 0, uses t1.
        if (this.chessSetIndex == 1) {
            queenId = R.drawable.t2_wq;
            blackQueenId = R.drawable.t2_bq;
            rookId = R.drawable.t2_wr;
            blackRookId = R.drawable.t2_br;
            bishopId = R.drawable.t2_wb;
            blackBishopId = R.drawable.t2_bb;
            knightId = R.drawable.t2_wn;
            blackKnightId = R.drawable.t2_bn;
        } else if (this.chessSetIndex == 2) {
            queenId = R.drawable.t3_wq;
            blackQueenId = R.drawable.t3_bq;
            rookId = R.drawable.t3_wr;
            blackRookId = R.drawable.t3_br;
            bishopId = R.drawable.t3_wb;
            blackBishopId = R.drawable.t3_bb;
            knightId = R.drawable.t3_wn;
            blackKnightId = R.drawable.t3_bn;
        } else if (this.chessSetIndex == 3) {
            queenId = R.drawable.t4_wq;
            blackQueenId = R.drawable.t4_bq;
            rookId = R.drawable.t4_wr;
            blackRookId = R.drawable.t4_br;
            bishopId = R.drawable.t4_wb;
            blackBishopId = R.drawable.t4_bb;
            knightId = R.drawable.t4_wn;
            blackKnightId = R.drawable.t4_bn;
        } else if (this.chessSetIndex == 4) {
            queenId = R.drawable.t5_wq;
            blackQueenId = R.drawable.t5_bq;
            rookId = R.drawable.t5_wr;
            blackRookId = R.drawable.t5_br;
            bishopId = R.drawable.t5_wb;
            blackBishopId = R.drawable.t5_bb;
            knightId = R.drawable.t5_wn;
            blackKnightId = R.drawable.t5_bn;
        } else {
            queenId = R.drawable.t1_wq;
            blackQueenId = R.drawable.t1_bq;
            rookId = R.drawable.t1_wr;
            blackRookId = R.drawable.t1_br;
            bishopId = R.drawable.t1_wb;
            blackBishopId = R.drawable.t1_bb;
            knightId = R.drawable.t1_wn;
            blackKnightId = R.drawable.t1_bn;
        }

        // White ids are picked first and replaced wholesale for a black mover, so both colours
        // share the set selection above.
        if (!whitePiece) {
            rookId = blackRookId;
            bishopId = blackBishopId;
            knightId = blackKnightId;
            queenId = blackQueenId;
        }

        promoteQueenButton.setPressedBg(lightSquare, squareColor, queenId);
        promoteRookButton.setPressedBg(lightSquare, squareColor, rookId);
        promoteBishopButton.setPressedBg(lightSquare, squareColor, bishopId);
        promoteKnightButton.setPressedBg(lightSquare, squareColor, knightId);

        // Each listener captures this move and view state; a tap dismisses the dialog and plays
        // the move with the chosen piece.
        promoteQueenButton.setOnClickListener(view -> onPromoteQueenClicked(viewState, dialog, moveAsInt, whitePiece, view));
        promoteRookButton.setOnClickListener(v -> onPromoteRookClicked(viewState, dialog, moveAsInt, whitePiece, v));
        promoteBishopButton.setOnClickListener(v -> onPromoteBishopClicked(viewState, dialog, moveAsInt, whitePiece, v));
        promoteKnightButton.setOnClickListener(v -> onPromoteKnightClicked(viewState, dialog, moveAsInt, whitePiece, v));

        return dialog;
    }

    /**
     * Loads a piece image synchronously only when the cached bitmap is missing or recycled. A
     * failing load is swallowed and the old value, possibly null, is returned, so callers must
     * still handle null.
     */
    private Bitmap loadBitmapIfNeeded(final Bitmap bitmap, final Resources resources, final SquareResourceScreenConfig squareResourceScreenConfig, final int pieceSize) {
        Bitmap result = bitmap;
        try {
            if (result == null || result.isRecycled()) {
                result = Utils.loadBestFitImage(resources, squareResourceScreenConfig, pieceSize);
            }
        } catch (Exception ignored) {
        }

        return result;
    }

    /**
     * Destroys the free-move state if present. The finally block clears the view model's reference
     * even when destroy throws, so later calls always see no free-move state.
     */
    private void destroyFreeMoveState() {
        try {
            if (getFreeMoveViewState() != null) {
                getFreeMoveViewState().destroy();
                this.getArchPuzzleActivityViewModel().setFreeMoveViewState(null);
            }

        } catch (Exception ignored) {
        } finally {
            this.getArchPuzzleActivityViewModel().setFreeMoveViewState(null);
        }
    }

    /**
     * Starts one asynchronous Glide load for a piece image at the given size, or at original size
     * when the size is zero or negative. Both the success and failure callbacks add one to the
     * shared counter, so allImagesLoaded can become true even if some images fail.
     */
    private void loadPieceBitmap(final SquareResourceScreenConfig squareResourceScreenConfig,
                                 final int pieceSize, final int[] loadedCount, final GlideRunnable target) {
        try {
            final int pieceResId = squareResourceScreenConfig.getBestMatchResourceId(pieceSize);
            final int runPieceSize = pieceSize > 0 ? pieceSize : Target.SIZE_ORIGINAL;

            Glide.with(this.getCurrentContext())
                    .asBitmap()
                    .load(pieceResId)
                    .into(new SimpleTarget<Bitmap>(runPieceSize, runPieceSize) {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            try {
                                // The bitmap is handed to the runnable, which stores it in the
                                // right field; an exception there is swallowed, but the finally
                                // block still counts this load.
                                target.setInternal(resource);
                                target.run();
                            } catch (Exception ignored) {
                            } finally {
                                ++loadedCount[0];
                                checkAllImagesLoaded(loadedCount);
                            }
                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            ++loadedCount[0];
                            checkAllImagesLoaded(loadedCount);
                        }
                    });
        } catch (Exception ignored) {
        }
    }

    /**
     * Turns a screen column x and row y, each 0 to 7, into a square index where 0 is the
     * bottom-left square from White's side. With White at the bottom, x 4 and y 6 give (7-6)*8+4 =
     * 12; with Black at the bottom, the same tap gives 6*8+(7-4) = 51.
     */
    private int toBoardSquareIndex(final PuzzleViewState viewState, final int x, final int y) {
        final int square;
        if (viewState.getPuzzleToMove() == 0) {
            square = (7 - y) * 8 + x;
        } else {
            square = y * 8 + (7 - x);
        }
        return square;
    }

    /**
     * Starts twelve independent loads that share one counter array. The order of completion is not
     * fixed, and checkAllImagesLoaded's threshold of 12 must match the number of calls here.
     */
    private void loadPieceBitmaps(final int chessSet, final int pieceSize) {
        final int[] loadedCount = {0};

        this.loadPieceBitmap(GlidePieceUtils.getWhitePawn(chessSet), pieceSize, loadedCount, new GlideRunnable() {
            @Override
            public void run() {
                AbstractPuzzleActivityView.this.whitePawnBitmap = this.getInternal();
            }
        });
        this.loadPieceBitmap(GlidePieceUtils.getBlackPawn(chessSet), pieceSize, loadedCount, new GlideRunnable() {
            @Override
            public void run() {
                AbstractPuzzleActivityView.this.blackPawnBitmap = this.getInternal();
            }
        });

        this.loadPieceBitmap(GlidePieceUtils.getWhiteBishop(chessSet), pieceSize, loadedCount, new GlideRunnable() {
            @Override
            public void run() {
                AbstractPuzzleActivityView.this.whiteBishopBitmap = this.getInternal();
            }
        });
        this.loadPieceBitmap(GlidePieceUtils.getBlackBishop(chessSet), pieceSize, loadedCount, new GlideRunnable() {
            @Override
            public void run() {
                AbstractPuzzleActivityView.this.blackBishopBitmap = this.getInternal();
            }
        });

        this.loadPieceBitmap(GlidePieceUtils.getWhiteKnight(chessSet), pieceSize, loadedCount, new GlideRunnable() {
            @Override
            public void run() {
                AbstractPuzzleActivityView.this.whiteKnightBitmap = this.getInternal();
            }
        });
        this.loadPieceBitmap(GlidePieceUtils.getBlackKnight(chessSet), pieceSize, loadedCount, new GlideRunnable() {
            @Override
            public void run() {
                AbstractPuzzleActivityView.this.blackKnightBitmap = this.getInternal();
            }
        });

        this.loadPieceBitmap(GlidePieceUtils.getWhiteKing(chessSet), pieceSize, loadedCount, new GlideRunnable() {
            @Override
            public void run() {
                AbstractPuzzleActivityView.this.whiteKingBitmap = this.getInternal();
            }
        });
        this.loadPieceBitmap(GlidePieceUtils.getBlackKing(chessSet), pieceSize, loadedCount, new GlideRunnable() {
            @Override
            public void run() {
                AbstractPuzzleActivityView.this.blackKingBitmap = this.getInternal();
            }
        });

        this.loadPieceBitmap(GlidePieceUtils.getWhiteRook(chessSet), pieceSize, loadedCount, new GlideRunnable() {
            @Override
            public void run() {
                AbstractPuzzleActivityView.this.whiteRookBitmap = this.getInternal();
            }
        });
        this.loadPieceBitmap(GlidePieceUtils.getBlackRook(chessSet), pieceSize, loadedCount, new GlideRunnable() {
            @Override
            public void run() {
                AbstractPuzzleActivityView.this.blackRookBitmap = this.getInternal();
            }
        });

        this.loadPieceBitmap(GlidePieceUtils.getWhiteQueen(chessSet), pieceSize, loadedCount, new GlideRunnable() {
            @Override
            public void run() {
                AbstractPuzzleActivityView.this.whiteQueenBitmap = this.getInternal();
            }
        });
        this.loadPieceBitmap(GlidePieceUtils.getBlackQueen(chessSet), pieceSize, loadedCount, new GlideRunnable() {
            @Override
            public void run() {
                AbstractPuzzleActivityView.this.blackQueenBitmap = this.getInternal();
            }
        });

    }

    /**
     * Closes the dialog and clears the dots and pulse first, then posts the move so it runs in a
     * later pass of the UI loop rather than inside the click handler.
     */
    private void completePendingMove(final PuzzleViewState viewState, final Dialog dialog, final Runnable runnable) {
        dialog.dismiss();
        beforeMakeMove(viewState);
        post(
                runnable
        );
    }

    private Runnable createPromotionAction(final PuzzleViewState viewState, final int moveAsInt, final boolean whitePiece, final int whitePromotionPiece, final int blackPromotionPiece) {
        return () -> AbstractPuzzleActivityView.this.applyPromotionMove(viewState, moveAsInt, whitePiece, whitePromotionPiece, blackPromotionPiece);
    }

    /**
     * Prepares a move animation on the given state. The state object's identity decides the kind:
     * the puzzle state gets HUMAN_MOVE or HUMAN_UNDO_MOVE, any other state gets the free-move
     * kinds. Index 0 starts the animation, and readOnly blocks taps until drawMoveAnimation
     * reaches the last frame.
     */
    final void setMoveAnimation(final PuzzleViewState gameState, final int capturedPiece,
                                 final int promotionPiece, final int fromSquare, final int toSquare, final int[] newBoardState,
                                 boolean isHumanMove, final int moveAsInt) {
        gameState.moveAnimationIndex = 0;
        final AnimationState animationState;
        if (gameState == getPuzzleViewState()) {
            if (isHumanMove) {
                animationState = AnimationState.HUMAN_MOVE;
            } else {
                animationState = AnimationState.HUMAN_UNDO_MOVE;
            }
        } else {
            if (isHumanMove) {
                animationState = AnimationState.HUMAN_FREE_MOVE;
            } else {
                animationState = AnimationState.HUMAN_FREE_MOVE_UNDO;
            }
        }
        gameState.animationState = animationState;

        // Only a forward free move reports the move to the activity at this point; undos report
        // nothing here.
        if (animationState == AnimationState.HUMAN_FREE_MOVE && this.activity != null) {
            this.activity.freeMoveMakeMoveFromActivity(moveAsInt);
        }

        gameState.squareMoveFrom = fromSquare;
        gameState.squareMoveTo = toSquare;
        gameState.promotionPiece = promotionPiece;
        gameState.capturedPiece = capturedPiece;
        gameState.nextBoardState = newBoardState;
        gameState.readOnly = true;
    }

    /**
     * Twelve is the number of piece bitmaps started by loadPieceBitmaps; using at least rather
     * than equal keeps the flag set if extra callbacks arrive.
     */
    private void checkAllImagesLoaded(final int[] loadedCount) {
        if (loadedCount[0] >= 12) {
            this.allImagesLoaded = true;
        }
    }

    /**
     * Takes a move back on the board and list, then steps the graph node back, keeping graph and
     * board in step after the puzzle is over.
     */
    private void undoMoveAfterFinish(final PuzzleViewState viewState, final int moveAsInt) {
        undoMoveAndUpdate(moveAsInt);
        viewState.navigateBackwardOnMoveAfterFinishPuzzle();
    }

    /**
     * Finishes a promotion chosen in the dialog: the chosen piece code replaces the move's
     * promotion field before the move is played. whitePromotionPiece is used when the moving
     * piece code is 6 or less and blackPromotionPiece otherwise, for example 6 or 14 for a queen.
     */
    private void makePromotionMove(final PuzzleViewState viewState, final int moveAsInt, final boolean whitePiece, final int whitePromotionPiece, final int blackPromotionPiece) {

        int crtToSq = Move.getTo(moveAsInt);
        int promotionPiece = whitePiece ? whitePromotionPiece : blackPromotionPiece;
        // The promotion field is cleared and then set, so whatever piece the legal move carried is
        // replaced by the dialog choice.
        int promotionMove = Move.clearPromotionPiece(moveAsInt);
        promotionMove = Move.setPromotionPiece(promotionMove, promotionPiece);

        viewState.chessBoard.makeMove0x88(promotionMove);
        // Only moves on the puzzle state are recorded; free-move promotions leave the move list
        // and stateOfMoves untouched.
        if (viewState == this.getPuzzleViewState()) {
            moveListState.addMove(promotionMove);
            this.stateOfMoves.add(promotionMove);
        }
        this.setMoveAnimation(viewState, Move.getCapturedPiece(promotionMove),
                promotionPiece, Move.getFrom(moveAsInt),
                crtToSq, viewState.chessBoard.getTheBoard(), true, promotionMove);
    }

    /**
     * Undoes a move with a reversed animation, then steps the move list back and drops the last
     * recorded move, leaving the graph node where it is.
     */
    private void undoMoveAndUpdate(final int moveAsInt) {
        applyMoveFromList(moveAsInt, true);
        moveListState.moveBackwardInNavigation();
        this.removeLastStateMove();
        activity.updateMoveListTextFromNavigation();
    }

    /**
     * Runs 500 ms after a correct move. While the graph has moves left, it plays the next one with
     * COMPUTER_MOVE, and the last animation frame unlocks the board. Otherwise the puzzle is
     * solved: a clean solve plays sound 1 and marks success, while a solve after retries plays
     * sound 3 and shows the attempt count.
     */
    private void advanceComputerMove() {
        final PuzzleViewState viewState = getPuzzleViewState();
        if (!viewState.getCrtGraphNode().isPuzzleMovesFinished()) {
            // Advancing the graph returns a pair whose left side is the reply move; the board and
            // lists are updated to match it.
            int moveAsInt = viewState.navigateForwardWithUpdate().getLeft();
            viewState.moveAnimationIndex = 0;
            viewState.animationState = AnimationState.COMPUTER_MOVE;
            viewState.squareMoveFrom = Move.getFrom(moveAsInt);
            viewState.squareMoveTo = Move.getTo(moveAsInt);
            viewState.promotionPiece = Move.getPromotionPiece(moveAsInt);
            viewState.capturedPiece = Move.getCapturedPiece(moveAsInt);
            viewState.chessBoard.makeMove0x88(moveAsInt);

            moveListState.addMove(moveAsInt);
            this.stateOfMoves.add(moveAsInt);

            // nextBoardState holds the position after the move; the final animation frame copies
            // it into boardState.
            viewState.nextBoardState = viewState.chessBoard.getTheBoard();
        } else {
            closeFindBestMoveSnackbar();

            if (viewState.puzzleState != PuzzleState.FINISHED_FAILURE_WITH_CONTINUE) {
                ChessPuzzleApplication.getSoundService().startPlaySound(activity, 1);
                ChessPuzzleApplication.getVibrationService().vibrateForWin(activity);
                viewState.puzzleState = PuzzleState.FINISHED_SUCCESS;
                activity.updateStateAfterFinishPuzzle(true);
                puzzleSolvedRunnable.run();
            } else {
                ChessPuzzleApplication.getSoundService().startPlaySound(activity, 3);
                ChessPuzzleApplication.getVibrationService().vibrateForLoss(activity);
                activity.updateStateAfterFinishPuzzleWithContinue();
                solvedInAttemptsRunnable.run();
            }
        }
    }

    private void showNextPuzzleProgress() {
        try {
            this.nextPuzzleInProgress = true;
            this.activity.updateVisibilityForNextButtonProgressBar(true);
        } catch (Exception ignored) {
        }
    }

    /**
     * Fills row i with steps[i] fractions rising evenly to 1. For 18 steps the row holds 1/18,
     * 2/18 and so on up to 17/18, then 1. Row 0 is left empty.
     */
    private static void fillEasingTable(final double[][] easings, final int[] steps) {
        easings[0] = new double[0];

        for (int i = 1; i < easings.length; ++i) {
            double[] easing = easings[i] = new double[steps[i]];

            int j;
            for (j = 0; j < easing.length - 1; ++j) {
                easings[i][j] = (j + 1) / (double) easing.length;
            }

            // The last entry is set to exactly 1, so the final frame lands the piece on the target
            // square's centre.
            easings[i][j] = 1;
        }
    }

    /**
     * LinkedList.removeLast throws on an empty list; the catch turns that into a no-op.
     */
    private void removeLastStateMove() {
        try {
            this.stateOfMoves.removeLast();
        } catch (Exception ignored) {
        }
    }

    /**
     * Plays the puzzle's opening move from the graph as a computer animation and shows the prompt
     * for the side to move. The board is mutated before the animation, and the graph node advances
     * last, so the user's first move is judged from the following node.
     */
    private void startPuzzleComputerMove() {
        final PuzzleViewState viewState = getPuzzleViewState();
        showBestMoveSnackbar(viewState.getPuzzleToMove());
        viewState.readOnly = true;
        viewState.animationState = AnimationState.COMPUTER_MOVE;
        final int puzzleStartMove = viewState.getStartMoveBasedOnGraph();
        viewState.squareMoveFrom = Move.getFrom(puzzleStartMove);
        viewState.squareMoveTo = Move.getTo(puzzleStartMove);
        viewState.moveAnimationIndex = 0;
        viewState.chessBoard.makeMove0x88(puzzleStartMove);
        moveListState.addMove(puzzleStartMove);

        this.stateOfMoves.add(puzzleStartMove);

        viewState.nextBoardState = viewState.chessBoard.getTheBoard();
        viewState.navigateForwardWithUpdate();
    }

    /**
     * Clears the old list before replacing it, so code still holding the previous reference also
     * sees it empty.
     */
    private void resetStateOfMoves() {
        if (this.stateOfMoves != null) {
            this.stateOfMoves.clear();
        }
        this.stateOfMoves = new LinkedList<>();
    }

    /**
     * Rebuilds the paints from the colour preference and reloads pieces when the set preference
     * changed. The label text size is fitted so "b" fills 68 percent of a padding-sized square,
     * and textBounds then holds that glyph's bounds.
     */
    private void initBoardColors() {
        final int boardColor = getBoardPreference();
        final BoardBackgroundCombo[] boardCombos = BoardBackgroundCombo.values();
        boardColors = boardCombos[boardColor % boardCombos.length];

        lightSquarePaint = Utils.getTypicalPaint(boardColors.getWhiteSquareColor());
        darkSquarePaint = Utils.getTypicalPaint(boardColors.getBlackSquareColor());
        labelBackgroundPaint = Utils.getTypicalPaint(boardColors.getLabelBgColor());

        labelPaint = Utils.getTypicalPaint(boardColors.getLabelFgColor());
        labelPaint.setTextAlign(Paint.Align.LEFT);

        Utils.determineMaxTextSize(labelPaint, "b", boardPadding,
                boardPadding, new Rect(), 0.68f, 0.68f);
        labelPaint.getTextBounds("b", 0, 1, textBounds);
        legalMoveStrokePaint = createPaint(boardColors.getColorLegalMoves(), Paint.Style.STROKE, legalMoveStrokeWidth);
        legalMoveFillPaint = createPaint(boardColors.getColorLegalMoves(), Paint.Style.FILL_AND_STROKE, 1.5f);
        arrowPaint = createPaint(boardColors.getColorLegalMoves(), Paint.Style.FILL_AND_STROKE, arrowStrokeWidth);
        arrowPaint.setStrokeWidth(arrowStrokeWidth);

        final int chessPieceSetPref = getChessSetPreference();
        // Reloading only on change avoids restarting twelve Glide loads on each refresh; the -1
        // set by initSizes guarantees the first load.
        if (chessPieceSetPref != this.chessSetIndex) {
            this.setActiveChessSet(chessPieceSetPref);
        }

        this.analysisArrowEnabled = getAnalysisArrowPreference();
    }

    /**
     * Shows an indefinite top bar naming the side that must find the best move, anchored to the
     * activity's top layout.
     */
    private void showBestMoveSnackbar(final int puzzleToMove) {
        final View view = activity.findViewById(R.id.topLinearLayout);
        String message;

        if (puzzleToMove == 0) {
            message = this.getResources().getString(R.string.best_move_white);
        } else {
            message = this.getResources().getString(R.string.best_move_black);
        }

        final Snacky.Builder snackBarBuilder =
                Snacky.builder()
                        .setView(view)
                        .setBackgroundColor(Color.rgb(0, 96, 100))
                        .setActionText(Html.fromHtml("&times;"))
                        .setTextColor(Color.WHITE)
                        .centerText()
                        .setText(message)
                        .setDuration(Snackbar.LENGTH_INDEFINITE)
                        .setMaxLines(1)
                        .setActionClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        });
        // The bar uses 16 sp text only if the message measured at 16 sp fits in 75 percent of this
        // view's width and 75 percent of the anchor's height; otherwise Snacky's default size
        // stays. Measuring errors are swallowed.
        try {
            final Paint paint = Utils.getTypicalPaintNoColor();
            final float maxWidth = this.viewWidth * 0.75f;
            final float maxHeight = view.getHeight() * 0.75f;
            paint.setTextSize(Utils.convertSpToPixels(this.getResources(), 16));
            final Rect textBounds = new Rect();
            paint.getTextBounds(message, 0, message.length(), textBounds);
            if (textBounds.height() < maxHeight && textBounds.width() < maxWidth) {
                snackBarBuilder.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                snackBarBuilder.setActionTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            }

        } catch (Exception ignored) {
        }

        // Kept in a volatile field so closeFindBestMoveSnackbar can dismiss it from the puzzle-end
        // paths.
        this.findBestMoveSnackbar = snackBarBuilder.build();

        this.findBestMoveSnackbar.show();
    }

    private void loadConfirmMovePreference() {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(activity);

        this.isConfirmMoveOn = prefs.getBoolean("pref_confirm_move", false);
    }

    /**
     * Draws the engine's suggested move as an arrow over the free-move board. It returns without
     * drawing unless the engine is running, a move and FEN exist, the free-move board exists, no
     * navigation or analysis move is animating, and the FEN still matches the board. The
     * orientation follows the puzzle state's side to move, like the rest of the board.
     */
    private void drawAnalysisArrow(final Canvas canvas) {
        if (activity == null
                || activity.uciEngineClient == null
                || !activity.uciEngineClient.inProgress
                || this.analysisMove == null
                || this.analysisFen == null || getFreeMoveViewState() == null || getFreeMoveViewState().chessBoard == null) {
            return;
        }
        try {
            if (this.analysisNavigationInProgress
                    || this.analysisMoveInProgress
                    || !this.analysisFen.equals(getFreeMoveViewState().chessBoard.getFenString())) {
                return;
            }

            final String lanMove = this.analysisMove;
            final int moveFrom = BitboardUtils.getSquareNumberSource(lanMove);
            final int moveTo = BitboardUtils.getSquareNumberDestination(lanMove);

            // A move string that parses to a square outside 0 to 63 draws nothing rather than a
            // misplaced arrow.
            if (moveFrom < 0 || moveFrom >= 64
                    || moveTo < 0 || moveTo >= 64) {
                return;
            }

            final int rowFrom;
            final int rowTo;
            final int columnFrom;
            final int columnTo;
            // Squares become screen rows and columns: with White at the bottom, row 0 is rank 8;
            // with Black at the bottom, both axes are mirrored.
            if (getPuzzleViewState().getPuzzleToMove() == 0) {
                rowFrom = 7 - moveFrom / 8;
                rowTo = 7 - moveTo / 8;
                columnFrom = moveFrom % 8;
                columnTo = moveTo % 8;
            } else {
                rowFrom = moveFrom / 8;
                rowTo = moveTo / 8;
                columnFrom = 7 - moveFrom % 8;
                columnTo = 7 - moveTo % 8;
            }

            final float squareCenter;
            final float squarePadding;

            final float arrowMinSizeInPixels = Utils.getPixelsFromDP(getResources(), 3);
            final float arrowPercentageSize = 0.15f;
            final float arrowLineHeadPercentageSize = 0.6f;
            final float arrowAngleInDegrees = 30f;

            squareCenter = boardSquareWidth / 2f;
            squarePadding = Utils.getPixelsFromDP(getResources(), 5);

            // Arrow sizes scale with the square. For a 100 px square, when 3 dp is under 15 px:
            // lineWidth 15, headBaseDistance 30, head length 18, head width 60, with halves 9
            // and 30.
            float lineWidth = Math.max(arrowMinSizeInPixels, boardSquareWidth * arrowPercentageSize);
            // headBaseDistance, twice lineWidth, is how far before the target centre the base of
            // the head sits.
            float headBaseDistance = lineWidth * 2;
            // Head length and width are fixed fractions of a square, 18 and 60 percent, while the
            // line width has the 3 dp floor.
            float lineHeadLength = boardSquareWidth * 0.18f;
            float lineHeadWidth = boardSquareWidth * arrowLineHeadPercentageSize;
            float lineHalfHeadLength = lineHeadLength * 0.5f;
            float lineHalfHeadWidth = lineHeadWidth * 0.5f;

            // Arrow ends are square centres: with the board's left edge at 30 and 100 px squares,
            // column 4 gives 30 + 50 + 400 = 480.
            final float startX = boardRect.left + squareCenter + columnFrom * boardSquareWidth;
            final float startY = boardRect.top + squareCenter + rowFrom * boardSquareWidth;

            final float endX = boardRect.left + squareCenter + columnTo * boardSquareWidth;
            final float endY = boardRect.top + squareCenter + rowTo * boardSquareWidth;

            // In the same row the shaft runs along x, handled by drawHorizontalArrow. In the same
            // column it runs along y, handled by drawVerticalArrow.
            if (rowTo == rowFrom) {
                // Horizontal arrows need no vertical start, since both ends share a row.
                drawHorizontalArrow(canvas, columnFrom, columnTo, squareCenter, startX, endX, endY,
                        headBaseDistance, squarePadding, arrowAngleInDegrees, lineHalfHeadLength, lineHalfHeadWidth);

            } else if (columnTo == columnFrom) {
                // Vertical arrows receive both coordinates, but the tail x is startX, equal to
                // endX in this case.
                drawVerticalArrow(canvas, rowFrom, rowTo, squareCenter, startX, startY, endX, endY,
                        headBaseDistance, squarePadding, arrowAngleInDegrees, lineHalfHeadLength, lineHalfHeadWidth);
            } else {
                // Any move changing both row and column, diagonal or knight-shaped, takes the
                // general slope-based construction.
                drawDiagonalArrow(canvas, rowFrom, columnFrom, rowTo, columnTo, squareCenter, startX, startY, endX, endY,
                        headBaseDistance, squarePadding, lineHeadLength, lineHeadWidth,
                        arrowAngleInDegrees, lineHalfHeadLength, lineHalfHeadWidth);
            }

        } catch (Exception ignored) {
        }
    }

    private void initPuzzlePacks() {
        ArchPuzzleViewModelPresenter.initPuzzlePacks(this.getParentActivity());
    }

    /**
     * Builds the arrow for a move that changes both row and column, using line equations in screen
     * space. Because rows differ here, startY and endY differ, so the divisions by startY - endY
     * and deltaY are safe. It computes the head base on the line, the shaft edges and head corners
     * on the perpendicular through that base, then a tail point inset from the start square.
     */
    private void drawDiagonalArrow(final Canvas canvas, final int rowFrom, final int columnFrom, final int rowTo, final int columnTo, final float squareCenter, final float startX, final float startY, final float endX, final float endY,
                                   final float headBaseDistance, final float squarePadding, final float lineHeadLength, final float lineHeadWidth, final float arrowAngleInDegrees, final float lineHalfHeadLength, final float lineHalfHeadWidth) {
        final float deltaX = endX - startX;
        final float deltaY = endY - startY;
        final float diagonalLength = (float) Math.sqrt(Math.pow(deltaX, 2) + Math.pow(deltaY, 2));

        // Point on the arrow line where the head begins.
        final float baseY = ((diagonalLength - headBaseDistance) * endY + startY * headBaseDistance) / diagonalLength;
        // baseX is solved from the line through start and end at height baseY, so the base point
        // lies exactly on the arrow's line headBaseDistance before the tip.
        final float reverseDeltaX = startX - endX;
        final float baseX = (baseY * reverseDeltaX + endX * startY - startX * endY) / (startY - endY);

        // Slope of the line perpendicular to the arrow.
        final float perpendicularSlope = reverseDeltaX / deltaY;
        // 1 + m squared, where m is the perpendicular slope; its root turns distances along the
        // perpendicular into x offsets.
        final double slopeFactor = perpendicularSlope * perpendicularSlope + 1.0f;
        final double doubleNorm = Math.sqrt(slopeFactor) * 2.0;

        // An x offset of lineHeadLength / (2·sqrt(1+m²)) puts each shaft edge half of
        // lineHeadLength from the base along the perpendicular, so the shaft is lineHeadLength
        // wide where it meets the head.
        final double lineOffset = lineHeadLength / doubleNorm;
        final float lineLeftX = (float) (baseX + lineOffset);
        final float lineLeftY = (lineLeftX - baseX) * perpendicularSlope + baseY;
        final float lineRightX = (float) (baseX - lineOffset);
        final float lineRightY = (lineRightX - baseX) * perpendicularSlope + baseY;

        // Same rule as the shaft edges, giving head corners lineHeadWidth apart, 60 px for 100 px
        // squares.
        final double headOffset = lineHeadWidth / doubleNorm;
        final float headLeftBaseX = (float) (baseX + headOffset);
        final float headRightBaseX = (float) (baseX - headOffset);
        final float headLeftBaseY = (headLeftBaseX - baseX) * perpendicularSlope + baseY;
        final double angleTan = Math.tan(Utils.degreesToRadians(arrowAngleInDegrees));
        final float headRightBaseY = baseY + (headRightBaseX - baseX) * perpendicularSlope;

        // The head corners are pulled back toward the tail by tan(30°) times the difference
        // between half head width and half shaft width. For 100 px squares that is about 0.577 ×
        // (30 − 9) ≈ 12.1 px.
        final float headShift = (float) (angleTan * (lineHalfHeadWidth - lineHalfHeadLength));
        // The pull-back is split into x and y parts along the arrow's direction, whose slope is
        // −1/m; the abs keeps the x part positive, and the comparisons below supply the sign.
        final float headShiftY = (float) (headShift / Math.sqrt(slopeFactor));
        final float headShiftX = (float) (Math.abs(-perpendicularSlope * headShift) / Math.sqrt(slopeFactor));

        // The pull-back always points from the tip toward the start square, so the signs follow
        // the direction of travel in each axis.
        final float headLeftX = columnFrom < columnTo ? headLeftBaseX - headShiftX : headLeftBaseX + headShiftX;
        final float headLeftY = rowFrom < rowTo ? headLeftBaseY - headShiftY : headLeftBaseY + headShiftY;
        final float headRightX = columnFrom < columnTo ? headRightBaseX - headShiftX : headRightBaseX + headShiftX;
        final float headRightY = rowFrom < rowTo ? headRightBaseY - headShiftY : headRightBaseY + headShiftY;

        final float arrowLineX;
        final float arrowLineY;

        // For a true diagonal, the tail moves the same inset along both axes, which keeps it on
        // the 45 degree line.
        if (Math.abs(columnFrom - columnTo) == Math.abs(rowFrom - rowTo)) {
            if (columnFrom < columnTo) {
                arrowLineX = this.squareCenterCoordinate(startX, 1, squareCenter, squarePadding);
            } else {
                arrowLineX = this.squareCenterCoordinate(startX, -1, squareCenter, squarePadding);
            }

            if (rowFrom < rowTo) {
                arrowLineY = this.squareCenterCoordinate(startY, 1, squareCenter, squarePadding);
            } else {
                arrowLineY = this.squareCenterCoordinate(startY, -1, squareCenter, squarePadding);
            }

        } else {
            // For other shapes, such as a knight move, the tail is inset along the axis with the
            // larger change, and the other coordinate is solved from y = angle·x + intercept so
            // the tail stays on the arrow's line.
            float rowColumnAngle = deltaY / deltaX;
            float rowColumnPixels = -rowColumnAngle * endX + endY;
            if (Math.abs(rowFrom - rowTo) > Math.abs(columnFrom - columnTo)) {
                if (rowFrom < rowTo) {
                    arrowLineY = this.squareCenterCoordinate(startY, 1, squareCenter, squarePadding);
                } else {
                    arrowLineY = this.squareCenterCoordinate(startY, -1, squareCenter, squarePadding);
                }

                arrowLineX = (arrowLineY - rowColumnPixels) / rowColumnAngle;
            } else {
                if (columnFrom < columnTo) {
                    arrowLineX = this.squareCenterCoordinate(startX, 1, squareCenter, squarePadding);
                } else {
                    arrowLineX = this.squareCenterCoordinate(startX, -1, squareCenter, squarePadding);
                }

                arrowLineY = rowColumnAngle * arrowLineX + rowColumnPixels;
            }
        }

        // The computed points go to drawArrowPath as tail, shaft edges, head corners and tip.
        drawArrowPath(canvas, arrowLineX, arrowLineY, lineLeftX, lineLeftY, lineRightX, lineRightY,
                headLeftX, headLeftY, headRightX, headRightY, endX, endY);
    }

    /**
     * Synchronous fallback that fills any missing or recycled bitmap for the current set at the
     * current piece size; handleBitmapLoadFailure calls it while drawing.
     */
    private void loadPieceBitmapsForSize() {
        final int chessSet = this.chessSetIndex;
        final Resources resources = getResources();
        final int size = this.pieceSize;
        if (chessSet == 1) {
            whitePawnBitmap = loadBitmapIfNeeded(whitePawnBitmap, resources, ChessPuzzleApplication.WP_S2_CONFIG, size);
            blackPawnBitmap = loadBitmapIfNeeded(blackPawnBitmap, resources, ChessPuzzleApplication.BP_S2_CONFIG, size);
            whiteBishopBitmap = loadBitmapIfNeeded(whiteBishopBitmap, resources, ChessPuzzleApplication.WB_S2_CONFIG, size);
            blackBishopBitmap = loadBitmapIfNeeded(blackBishopBitmap, resources, ChessPuzzleApplication.BB_S2_CONFIG, size);
            whiteKnightBitmap = loadBitmapIfNeeded(whiteKnightBitmap, resources, ChessPuzzleApplication.WN_S2_CONFIG, size);
            blackKnightBitmap = loadBitmapIfNeeded(blackKnightBitmap, resources, ChessPuzzleApplication.BN_S2_CONFIG, size);
            whiteKingBitmap = loadBitmapIfNeeded(whiteKingBitmap, resources, ChessPuzzleApplication.WK_S2_CONFIG, size);
            blackKingBitmap = loadBitmapIfNeeded(blackKingBitmap, resources, ChessPuzzleApplication.BK_S2_CONFIG, size);
            whiteRookBitmap = loadBitmapIfNeeded(whiteRookBitmap, resources, ChessPuzzleApplication.WR_S2_CONFIG, size);
            blackRookBitmap = loadBitmapIfNeeded(blackRookBitmap, resources, ChessPuzzleApplication.BR_S2_CONFIG, size);
            whiteQueenBitmap = loadBitmapIfNeeded(whiteQueenBitmap, resources, ChessPuzzleApplication.WQ_S2_CONFIG, size);
            blackQueenBitmap = loadBitmapIfNeeded(blackQueenBitmap, resources, ChessPuzzleApplication.BQ_S2_CONFIG, size);
        } else if (chessSet == 2) {
            whitePawnBitmap = loadBitmapIfNeeded(whitePawnBitmap, resources, ChessPuzzleApplication.WP_S3_CONFIG, size);
            blackPawnBitmap = loadBitmapIfNeeded(blackPawnBitmap, resources, ChessPuzzleApplication.BP_S3_CONFIG, size);
            whiteBishopBitmap = loadBitmapIfNeeded(whiteBishopBitmap, resources, ChessPuzzleApplication.WB_S3_CONFIG, size);
            blackBishopBitmap = loadBitmapIfNeeded(blackBishopBitmap, resources, ChessPuzzleApplication.BB_S3_CONFIG, size);
            whiteKnightBitmap = loadBitmapIfNeeded(whiteKnightBitmap, resources, ChessPuzzleApplication.WN_S3_CONFIG, size);
            blackKnightBitmap = loadBitmapIfNeeded(blackKnightBitmap, resources, ChessPuzzleApplication.BN_S3_CONFIG, size);
            whiteKingBitmap = loadBitmapIfNeeded(whiteKingBitmap, resources, ChessPuzzleApplication.WK_S3_CONFIG, size);
            blackKingBitmap = loadBitmapIfNeeded(blackKingBitmap, resources, ChessPuzzleApplication.BK_S3_CONFIG, size);
            whiteRookBitmap = loadBitmapIfNeeded(whiteRookBitmap, resources, ChessPuzzleApplication.WR_S3_CONFIG, size);
            blackRookBitmap = loadBitmapIfNeeded(blackRookBitmap, resources, ChessPuzzleApplication.BR_S3_CONFIG, size);
            whiteQueenBitmap = loadBitmapIfNeeded(whiteQueenBitmap, resources, ChessPuzzleApplication.WQ_S3_CONFIG, size);
            blackQueenBitmap = loadBitmapIfNeeded(blackQueenBitmap, resources, ChessPuzzleApplication.BQ_S3_CONFIG, size);
        } else if (chessSet == 3) {
            whitePawnBitmap = loadBitmapIfNeeded(whitePawnBitmap, resources, ChessPuzzleApplication.WP_S4_CONFIG, size);
            blackPawnBitmap = loadBitmapIfNeeded(blackPawnBitmap, resources, ChessPuzzleApplication.BP_S4_CONFIG, size);
            whiteBishopBitmap = loadBitmapIfNeeded(whiteBishopBitmap, resources, ChessPuzzleApplication.WB_S4_CONFIG, size);
            blackBishopBitmap = loadBitmapIfNeeded(blackBishopBitmap, resources, ChessPuzzleApplication.BB_S4_CONFIG, size);
            whiteKnightBitmap = loadBitmapIfNeeded(whiteKnightBitmap, resources, ChessPuzzleApplication.WN_S4_CONFIG, size);
            blackKnightBitmap = loadBitmapIfNeeded(blackKnightBitmap, resources, ChessPuzzleApplication.BN_S4_CONFIG, size);
            whiteKingBitmap = loadBitmapIfNeeded(whiteKingBitmap, resources, ChessPuzzleApplication.WK_S4_CONFIG, size);
            blackKingBitmap = loadBitmapIfNeeded(blackKingBitmap, resources, ChessPuzzleApplication.BK_S4_CONFIG, size);
            whiteRookBitmap = loadBitmapIfNeeded(whiteRookBitmap, resources, ChessPuzzleApplication.WR_S4_CONFIG, size);
            blackRookBitmap = loadBitmapIfNeeded(blackRookBitmap, resources, ChessPuzzleApplication.BR_S4_CONFIG, size);
            whiteQueenBitmap = loadBitmapIfNeeded(whiteQueenBitmap, resources, ChessPuzzleApplication.WQ_S4_CONFIG, size);
            blackQueenBitmap = loadBitmapIfNeeded(blackQueenBitmap, resources, ChessPuzzleApplication.BQ_S4_CONFIG, size);
        } else if (chessSet == 4) {
            whitePawnBitmap = loadBitmapIfNeeded(whitePawnBitmap, resources, ChessPuzzleApplication.WP_S5_CONFIG, size);
            blackPawnBitmap = loadBitmapIfNeeded(blackPawnBitmap, resources, ChessPuzzleApplication.BP_S5_CONFIG, size);
            whiteBishopBitmap = loadBitmapIfNeeded(whiteBishopBitmap, resources, ChessPuzzleApplication.WB_S5_CONFIG, size);
            blackBishopBitmap = loadBitmapIfNeeded(blackBishopBitmap, resources, ChessPuzzleApplication.BB_S5_CONFIG, size);
            whiteKnightBitmap = loadBitmapIfNeeded(whiteKnightBitmap, resources, ChessPuzzleApplication.WN_S5_CONFIG, size);
            blackKnightBitmap = loadBitmapIfNeeded(blackKnightBitmap, resources, ChessPuzzleApplication.BN_S5_CONFIG, size);
            whiteKingBitmap = loadBitmapIfNeeded(whiteKingBitmap, resources, ChessPuzzleApplication.WK_S5_CONFIG, size);
            blackKingBitmap = loadBitmapIfNeeded(blackKingBitmap, resources, ChessPuzzleApplication.BK_S5_CONFIG, size);
            whiteRookBitmap = loadBitmapIfNeeded(whiteRookBitmap, resources, ChessPuzzleApplication.WR_S5_CONFIG, size);
            blackRookBitmap = loadBitmapIfNeeded(blackRookBitmap, resources, ChessPuzzleApplication.BR_S5_CONFIG, size);
            whiteQueenBitmap = loadBitmapIfNeeded(whiteQueenBitmap, resources, ChessPuzzleApplication.WQ_S5_CONFIG, size);
            blackQueenBitmap = loadBitmapIfNeeded(blackQueenBitmap, resources, ChessPuzzleApplication.BQ_S5_CONFIG, size);
        } else {
            whitePawnBitmap = loadBitmapIfNeeded(whitePawnBitmap, resources, ChessPuzzleApplication.WP_S1_CONFIG, size);
            blackPawnBitmap = loadBitmapIfNeeded(blackPawnBitmap, resources, ChessPuzzleApplication.BP_S1_CONFIG, size);
            whiteBishopBitmap = loadBitmapIfNeeded(whiteBishopBitmap, resources, ChessPuzzleApplication.WB_S1_CONFIG, size);
            blackBishopBitmap = loadBitmapIfNeeded(blackBishopBitmap, resources, ChessPuzzleApplication.BB_S1_CONFIG, size);
            whiteKnightBitmap = loadBitmapIfNeeded(whiteKnightBitmap, resources, ChessPuzzleApplication.WN_S1_CONFIG, size);
            blackKnightBitmap = loadBitmapIfNeeded(blackKnightBitmap, resources, ChessPuzzleApplication.BN_S1_CONFIG, size);
            whiteKingBitmap = loadBitmapIfNeeded(whiteKingBitmap, resources, ChessPuzzleApplication.WK_S1_CONFIG, size);
            blackKingBitmap = loadBitmapIfNeeded(blackKingBitmap, resources, ChessPuzzleApplication.BK_S1_CONFIG, size);
            whiteRookBitmap = loadBitmapIfNeeded(whiteRookBitmap, resources, ChessPuzzleApplication.WR_S1_CONFIG, size);
            blackRookBitmap = loadBitmapIfNeeded(blackRookBitmap, resources, ChessPuzzleApplication.BR_S1_CONFIG, size);
            whiteQueenBitmap = loadBitmapIfNeeded(whiteQueenBitmap, resources, ChessPuzzleApplication.WQ_S1_CONFIG, size);
            blackQueenBitmap = loadBitmapIfNeeded(blackQueenBitmap, resources, ChessPuzzleApplication.BQ_S1_CONFIG, size);
        }
    }

    /**
     * Runs 350 ms after a wrong move in retry mode: it undoes the board's last move, pops it from
     * both move lists, and animates the piece back from the target to its origin. The board stays
     * locked until that animation's last frame.
     */
    private void undoWrongMove() {
        resignActionEnabled = false;
        final PuzzleViewState viewState = getPuzzleViewState();
        final ChessBoard chessBoard = viewState.chessBoard;
        final int lastMove = chessBoard.lastMove;
        chessBoard.undoMove0x88(lastMove);
        moveListState.removeLast();
        this.stateOfMoves.removeLast();

        viewState.animationState = AnimationState.AUTOMATIC_UNDO_WRONG_MOVE;
        // From and to are swapped on purpose: the animation starts at the wrong move's target and
        // ends at its origin.
        this.setUndoWrongMoveState(Move.getCapturedPiece(lastMove), Move.getPromotionPiece(lastMove),
                Move.getTo(lastMove), Move.getFrom(lastMove), viewState.chessBoard.getTheBoard());
    }

    /**
     * Builds the arrow for a move within one column. It mirrors drawHorizontalArrow with the axes
     * swapped. For 100 px squares moving down to endY 450, the head base is at 420, the head
     * corners sit about 12.1 px further back at about 407.9, and the shaft is 18 px wide against a
     * 60 px head.
     */
    private void drawVerticalArrow(final Canvas canvas, final int rowFrom, final int rowTo,
                                   final float squareCenter, final float startX, final float startY,
                                   final float endX, final float endY, final float headBaseDistance,
                                   final float squarePadding, final float arrowAngleInDegrees, final float lineHalfHeadLength,
                                   final float lineHalfHeadWidth) {
        final float crtYy0;
        final float crtXx0;
        final float crtYy1;
        final float crtXx1;
        final float crtYy2;
        final float crtXx2;
        final float crtYy3;
        final float crtXx3;
        final float offset;
        // Same construction as drawHorizontalArrow with x and y swapped: the tail is offset in y and
        // the head spans x.
        crtYy0 = this.squareCenterCoordinate(startY, rowFrom < rowTo ? 1 : -1, squareCenter, squarePadding);
        crtXx0 = endX - lineHalfHeadLength;
        // The head base sits headBaseDistance before the tip on the side the arrow comes from.
        crtYy1 = rowFrom < rowTo ? endY - headBaseDistance : endY + headBaseDistance;
        crtXx1 = endX + lineHalfHeadLength;
        // Same pull-back as the diagonal case: tan of the head angle times half head width minus
        // half shaft width.
        offset = (float) (Math.tan(Utils.degreesToRadians(arrowAngleInDegrees)) * (lineHalfHeadWidth - lineHalfHeadLength));
        crtXx2 = endX - lineHalfHeadWidth;
        crtYy2 = rowFrom < rowTo ? crtYy1 - offset : crtYy1 + offset;
        crtXx3 = endX + lineHalfHeadWidth;
        crtYy3 = crtYy2;

        drawArrowPath(canvas, startX, crtYy0, crtXx0, crtYy1, crtXx1, crtYy1, crtXx2, crtYy2,
                crtXx3, crtYy3, endX, endY);
    }

    /**
     * Builds the arrow for a move within one row. The tail is inset from the start centre toward
     * the target, the shaft meets the head at headBaseDistance before the tip, and the head
     * corners are half the head width above and below the line, pulled back by the angle offset.
     */
    private void drawHorizontalArrow(final Canvas canvas, final int columnFrom, final int columnTo,
                                     final float squareCenter, final float startX, final float endX,
                                     final float endY, final float headBaseDistance,
                                     final float squarePadding, final float arrowAngleInDegrees, final float lineHalfHeadLength,
                                     final float lineHalfHeadWidth) {
        final float crtYy0;
        final float crtXx0;
        final float crtYy1;
        final float crtXx1;
        final float crtYy2;
        final float crtXx2;
        final float crtYy3;
        final float crtXx3;
        final float offset;
        crtXx0 = this.squareCenterCoordinate(startX, columnFrom < columnTo ? 1 : -1, squareCenter, squarePadding);
        crtYy0 = endY - lineHalfHeadLength;
        crtXx1 = columnFrom < columnTo ? endX - headBaseDistance : endX + headBaseDistance;
        crtYy1 = endY + lineHalfHeadLength;
        offset = (float) (Math.tan(Utils.degreesToRadians(arrowAngleInDegrees)) * (lineHalfHeadWidth - lineHalfHeadLength));
        crtYy2 = endY - lineHalfHeadWidth;
        crtXx2 = columnFrom < columnTo ? crtXx1 - offset : crtXx1 + offset;
        crtYy3 = endY + lineHalfHeadWidth;
        crtXx3 = crtXx2;

        // The tail point is passed at the row's centre height endY, shared by both ends in this
        // case.
        drawArrowPath(canvas, crtXx0, endY, crtXx1, crtYy0, crtXx1, crtYy1, crtXx2, crtYy2, crtXx3, crtYy3,
                endX, endY);
    }

    /**
     * With imageCreationError 0, the first failure reloads any missing bitmaps synchronously and
     * retries the draw once with the flag set to 1. A second failure throws, keeping the original
     * exception as the cause when there was one.
     */
    private void handleBitmapLoadFailure(final Canvas canvas, final int pieceId, final Paint imagePaint, final int imageCreationError, Throwable cause) {
        if (imageCreationError == 0) {
            try {
                this.loadPieceBitmapsForSize();
            } catch (Exception ignored) {
            }

            this.drawPieceBitmap(canvas, pieceId, imagePaint, 1);

        } else {
            if (cause != null) {
                throw new RuntimeException("Image is also null after reload for state with cause: " + pieceId, cause);
            } else {
                throw new RuntimeException("Image is also null after reload for state: " + pieceId);
            }

        }
    }

    /**
     * Paints all 64 squares and their pieces in screen order, left to right and top to bottom. A
     * non-null newState draws a fixed position, as drawBoardForShare does; null draws the live
     * state of the current mode, including animation gaps. The orientation always follows the
     * puzzle state's side to move, even in free-move mode.
     */
    private void drawBoardSquares(final Canvas canvas, final int[] newState) {
        int[] boardState = newState;
        final int[] gameBoardState;
        final float squareWidth = boardSquareWidth;
        final RectF boardRect = this.boardRect;
        final RectF squareRect = this.squareRect;

        float squareX = boardRect.left;

        float squareY = boardRect.top;
        // squareRect starts at the top-left square and is moved square by square; drawSquarePiece
        // reads it to place each piece.
        squareRect.set(squareX, squareY, squareX + squareWidth, squareY + squareWidth);

        final int puzzleToMove = getPuzzleViewState().getPuzzleToMove();

        float nextSquare;
        float rowOffset = 0f;

        if (boardState == null) {
            if (!getArchPuzzleActivityViewModel().isFreeMove()) {
                boardState = getPuzzleViewState().boardState;
            } else {
                boardState = getFreeMoveViewState().boardState;
            }
        }
        gameBoardState = boardState;

        final Paint lSquarePaint = lightSquarePaint;
        final Paint dSquarePaint = darkSquarePaint;
        if (puzzleToMove == 0) {
            // With White at the bottom, the top-left square is 56, the first square of rank 8, and
            // each row counts up across its eight files.
            int square = 56;
            boolean dark = false;

            for (int rank = 7; rank >= 0; --rank) {
                for (int file = 0; file < 8; ++file) {
                    canvas.drawRect(squareRect, dark ? dSquarePaint : lSquarePaint);
                    this.drawSquarePiece(canvas, newState, gameBoardState, square);

                    nextSquare = squareRect.left + squareWidth;
                    squareRect.set(nextSquare, squareRect.top,
                            squareRect.right + squareWidth, squareRect.bottom);

                    // The colour flips after every square and once more at each row end, so each
                    // row starts with the same colour its last square had, giving the checker
                    // pattern with a light top-left corner.
                    dark = !dark;
                    ++square;
                }

                // After a row the index has run eight past its start, for example 56 to 64, so
                // subtracting 16 gives 48, the start of the next rank down.
                square -= 16;
                dark = !dark;
                rowOffset += squareWidth;
                squareRect.set(boardRect.left, boardRect.top + rowOffset,
                        boardRect.left + squareWidth,
                        boardRect.top + rowOffset + squareWidth);
            }
        } else {
            // With Black at the bottom, the top-left square is 7 and each row counts down.
            int square = 7;
            boolean dark = false;

            for (int file = 0; file < 8; ++file) {
                for (int rank = 7; rank >= 0; --rank) {
                    canvas.drawRect(squareRect, dark ? dSquarePaint : lSquarePaint);
                    this.drawSquarePiece(canvas, newState, gameBoardState, square);

                    nextSquare = squareRect.left + squareWidth;
                    squareRect.set(nextSquare, squareRect.top, squareRect.right + squareWidth, squareRect.bottom);

                    dark = !dark;
                    --square;
                }

                // After a row the index ends at one below its start, for example 7 to −1, so
                // adding 16 gives 15, the right end of the next rank as seen from White.
                square += 16;
                dark = !dark;
                rowOffset += squareWidth;
                squareRect.set(boardRect.left, boardRect.top + rowOffset,
                        boardRect.left + squareWidth,
                        boardRect.top + rowOffset + squareWidth);
            }
        }

    }

    /**
     * Shows a centred toast with white text and a background borrowed from a snackbar, then
     * schedules toastKiller to cancel it after duration milliseconds. If styling fails, for
     * example when getView() returns no view, the inner catch skips it and the plain toast is
     * still shown.
     */
    private void showToast(final String message, final int duration) {
        try {
            final Toast toast = Toast.makeText(this.activity, message, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            try {

                TextView tv = toast.getView()
                        .findViewById(android.R.id.message);
                tv.setTextColor(Color.WHITE);

                // The snackbar exists only to supply its background drawable; it is never shown.
                final BaseTransientBottomBar snackBar = Utils.createSnackBar(Color.WHITE, "a", this);
                View toastView = toast.getView();
                Drawable toastDrawable = snackBar.getView().getBackground();
                toastView.setBackground(toastDrawable);

                int horizontalSidePadding = Utils.getPixelsFromDPInt(getResources(), 20);

                toast.getView().setPadding(horizontalSidePadding,
                        toast.getView().getPaddingTop(), horizontalSidePadding,
                        toast.getView().getPaddingBottom()
                );
            } catch (Exception ignored) {
            }
            this.scheduleToast(toast, duration);

            toast.show();

        } catch (Exception ignored) {
        }

    }


    /**
     * Paints the four label strips around the board and writes ranks down the left and files along
     * the bottom. For White at the bottom, ranks run 8 down to 1 and files a to h; for Black both
     * are reversed. Each label is centred on its square using its own text bounds.
     */
    private void drawCoordinates(final Canvas canvas, final int puzzleToMove) {


        final float x;
        final float y;
        String label;
        final RectF labelRect = this.labelRect;

        float labelCenterX;
        float labelCenterY;

        labelRect.set(boardRect.left - boardPadding,
                boardRect.top, boardRect.left,
                boardRect.bottom);
        canvas.drawRect(labelRect, labelBackgroundPaint);


        // The horizontal centre of the left strip, with the vertical start at the first square's
        // centre.
        x = boardRect.left - boardPadding / 2f;
        y = boardRect.top + boardSquareWidth / 2f;
        final int rankCount = AbstractPuzzleActivityView.rankLabels.length;
        labelCenterY = y;

        int rankIndex;
        int fileCount;
        if (puzzleToMove == 0) {

            for (rankIndex = rankCount - 1; rankIndex >= 0; --rankIndex) {
                label = AbstractPuzzleActivityView.rankLabels[rankIndex];
                this.labelPaint.getTextBounds(label, 0, 1, this.textBounds);
                canvas.drawText(label, x - this.textBounds.exactCenterX(),
                        labelCenterY - this.textBounds.exactCenterY(), this.labelPaint);

                labelCenterY += boardSquareWidth;
            }
        } else {
            for (rankIndex = 0; rankIndex < rankCount; ++rankIndex) {
                label = AbstractPuzzleActivityView.rankLabels[rankIndex];
                this.labelPaint.getTextBounds(label, 0, 1, this.textBounds);
                canvas.drawText(label, x - this.textBounds.exactCenterX(),
                        labelCenterY - this.textBounds.exactCenterY(), this.labelPaint);

                labelCenterY += boardSquareWidth;
            }
        }

        labelRect.set(boardRect.left - boardPadding,
                boardRect.top - boardPadding,
                boardRect.right + boardPadding,
                boardRect.top);
        canvas.drawRect(labelRect, labelBackgroundPaint);

        // fileCount holds the number of file labels, 8, and bounds the file loop.
        fileCount = AbstractPuzzleActivityView.fileLabels.length;
        // The right strip is painted but gets no labels.
        labelRect.set(boardRect.right, boardRect.top,
                boardRect.right + boardPadding,
                boardRect.bottom);
        canvas.drawRect(labelRect, labelBackgroundPaint);


        labelRect.set(boardRect.left - boardPadding,
                boardRect.bottom, boardRect.right + boardPadding,
                boardRect.bottom + boardPadding);
        canvas.drawRect(labelRect, labelBackgroundPaint);

        labelCenterX = boardRect.left + boardSquareWidth / 2f;
        labelCenterY = boardRect.bottom + boardPadding / 2f;

        int fileStep;
        int endFile;
        int startFile;
        if (puzzleToMove == 0) {
            startFile = 0;
            endFile = fileCount;
            fileStep = 1;
        } else {
            startFile = fileCount - 1;
            endFile = -1;
            fileStep = -1;
        }

        // File labels share one baseline: the average vertical centre of "b" and "g" is used for
        // all, so letters that go above or below the line do not shift up and down.
        this.labelPaint.getTextBounds("b", 0, 1, this.textBounds);
        float firstYy = this.textBounds.exactCenterY();

        this.labelPaint.getTextBounds("g", 0, 1, this.textBounds);
        float lastYy = this.textBounds.exactCenterY();
        float overallYy = (firstYy + lastYy) / 2f;

        // Stops when file reaches 8 going forward or -1 going backward.
        for (int file = startFile; file != endFile; file += fileStep) {
            label = AbstractPuzzleActivityView.fileLabels[file];
            this.labelPaint.getTextBounds(label, 0, 1, this.textBounds);
            canvas.drawText(label, labelCenterX - this.textBounds.exactCenterX(), labelCenterY - overallYy, this.labelPaint);

            labelCenterX += boardSquareWidth;
        }
    }

    /**
     * Handles taps while solving; it ignores free-move mode, touches outside the board, and any
     * tap while the state is read-only. moveSquareIndex −1 means nothing is selected and 0 means a
     * piece is selected. A tap on another own piece switches the selection; other taps go through
     * addMoveSquare, after which index 0 shows moves, 1 attempts the move, and anything else
     * clears the selection.
     */
    private boolean onTouchMoveEvent(final MotionEvent event) {
        if (this.getArchPuzzleActivityViewModel().isFreeMove()) {
            return true;
        }
        final float touchX = event.getX();
        final float touchY = event.getY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                if (!boardRect.contains(touchX, touchY)) {
                    return true;
                }
                final PuzzleViewState viewState = getPuzzleViewState();
                if (viewState.readOnly) {
                    return true;
                }
                // Each axis maps to 0–7 separately; coordinateToIndex clamps, so an edge tap never
                // yields an index off the board.
                final int x = coordinateToIndex(touchX, boardRect.left);
                final int y = coordinateToIndex(touchY, boardRect.top);

                int crtSquare = toBoardSquareIndex(viewState, x, y);

                if (crtSquare < 0 || crtSquare >= 64) {
                    return true;
                }

                final int squarePiece = viewState.boardState[crtSquare];


                // With nothing selected, taps on empty squares or on pieces of the side not to
                // move are ignored.
                if ((squarePiece == 0
                        || !ChessPieceConstants.isExpectedColorPiece(squarePiece, viewState.getPuzzleToMove())) && viewState.moveSquareIndex == -1) {
                    return true;
                }

                if (ChessPieceConstants.isExpectedColorPiece(squarePiece, viewState.getPuzzleToMove())
                        && viewState.moveSquareIndex == 0 && crtSquare != viewState.moveSquares[0]) {
                    // Selected a different piece to move.
                    viewState.moveSquareIndex = 0;
                    viewState.moveSquares[0] = crtSquare;
                    selectPieceSquare(viewState, crtSquare, true);
                } else {
                    viewState.addMoveSquare(crtSquare);

                    if (viewState.moveSquareIndex == 0) {
                        selectPieceSquare(viewState, crtSquare, false);
                    } else if (viewState.moveSquareIndex == 1) {
                        attemptMove(viewState);
                    } else {
                        viewState.setLegalMovesBB(0);
                        viewState.resetHighlightSelectedPieceAlphaIndex();
                    }
                }
                return true;
            default:
                break;
        }
        return true;
    }

    /**
     * Paints the same four strips as drawCoordinates, left, top, right and bottom, without labels.
     * The top and bottom strips span the corners.
     */
    private void drawBoardBorder(final Canvas canvas) {
        final RectF boardRect = this.boardRect;
        final float padding = this.boardPadding;
        final Paint backgroundPaint = this.labelBackgroundPaint;
        final RectF labelRect = this.labelRect;
        float boardBorderLeft;
        float boardBorderTop;
        float boardBorderRight;
        float boardBorderBottom;

        boardBorderLeft = boardRect.left - padding;
        boardBorderTop = boardRect.top;
        boardBorderRight = boardRect.left;
        boardBorderBottom = boardRect.bottom;
        labelRect.set(boardBorderLeft, boardBorderTop,
                boardBorderRight, boardBorderBottom);

        canvas.drawRect(labelRect, backgroundPaint);

        boardBorderLeft = boardRect.left - padding;
        boardBorderTop = boardRect.top - padding;
        boardBorderRight = boardRect.right + padding;
        boardBorderBottom = boardRect.top;
        labelRect.set(boardBorderLeft, boardBorderTop,
                boardBorderRight, boardBorderBottom);

        canvas.drawRect(labelRect, backgroundPaint);

        boardBorderLeft = boardRect.right;
        boardBorderTop = boardRect.top;
        boardBorderRight = boardRect.right + padding;
        boardBorderBottom = boardRect.bottom;
        labelRect.set(boardBorderLeft, boardBorderTop,
                boardBorderRight, boardBorderBottom);

        canvas.drawRect(labelRect, backgroundPaint);

        boardBorderLeft = boardRect.left - padding;
        boardBorderTop = boardRect.bottom;
        boardBorderRight = boardRect.right + padding;
        boardBorderBottom = boardRect.bottom + padding;
        labelRect.set(boardBorderLeft, boardBorderTop,
                boardBorderRight, boardBorderBottom);

        canvas.drawRect(labelRect, backgroundPaint);
    }

    /**
     * Prepares the return animation of a wrong move on the puzzle state and locks it; the caller
     * has already undone the board, so newBoardState is the position before the wrong move.
     */
    private void setUndoWrongMoveState(final int capturedPiece,
                                       final int promotionPiece, final int fromSquare,
                                       final int toSquare, final int[] newBoardState) {
        final PuzzleViewState gameState;

        gameState = getPuzzleViewState();
        gameState.moveAnimationIndex = 0;
        gameState.animationState = AnimationState.AUTOMATIC_UNDO_WRONG_MOVE;

        gameState.squareMoveFrom = fromSquare;
        gameState.squareMoveTo = toSquare;
        gameState.promotionPiece = promotionPiece;
        gameState.capturedPiece = capturedPiece;
        gameState.nextBoardState = newBoardState;
        gameState.readOnly = true;
    }

    /**
     * Same walk and colours as drawBoardSquares without pieces, used while the piece bitmaps are
     * still loading.
     */
    private void drawEmptyBoardSquares(final Canvas canvas) {
        final float squareWidth = boardSquareWidth;
        final RectF boardRect = this.boardRect;
        final RectF squareRect = this.squareRect;

        float squareX = boardRect.left;

        float squareY = boardRect.top;
        squareRect.set(squareX, squareY, squareX + squareWidth, squareY + squareWidth);

        final int puzzleToMove = getPuzzleViewState().getPuzzleToMove();

        float nextSquare;
        float rowOffset = 0f;


        final Paint lSquarePaint = lightSquarePaint;
        final Paint dSquarePaint = darkSquarePaint;
        if (puzzleToMove == 0) {
            boolean dark = false;

            for (int rank = 7; rank >= 0; --rank) {
                for (int file = 0; file < 8; ++file) {
                    canvas.drawRect(squareRect, dark ? dSquarePaint : lSquarePaint);
                    nextSquare = squareRect.left + squareWidth;
                    squareRect.set(nextSquare, squareRect.top,
                            squareRect.right + squareWidth, squareRect.bottom);

                    dark = !dark;
                }

                dark = !dark;
                rowOffset += squareWidth;
                squareRect.set(boardRect.left, boardRect.top + rowOffset,
                        boardRect.left + squareWidth,
                        boardRect.top + rowOffset + squareWidth);
            }
        } else {
            boolean dark = false;

            for (int file = 0; file < 8; ++file) {
                for (int rank = 7; rank >= 0; --rank) {
                    canvas.drawRect(squareRect, dark ? dSquarePaint : lSquarePaint);
                    nextSquare = squareRect.left + squareWidth;
                    squareRect.set(nextSquare, squareRect.top, squareRect.right + squareWidth, squareRect.bottom);

                    dark = !dark;
                }

                dark = !dark;
                rowOffset += squareWidth;
                squareRect.set(boardRect.left, boardRect.top + rowOffset,
                        boardRect.left + squareWidth,
                        boardRect.top + rowOffset + squareWidth);
            }
        }
    }

    private void loadCoordinatesPreference() {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(activity);

        this.showBoardCoordinates = prefs.getBoolean("pref_coordinates", true);
    }

    /**
     * Traces one closed polygon: tail point, one shaft edge, the head corner on that side, tip,
     * the other head corner, the other shaft edge, and back to the tail. The shaft therefore
     * narrows to a point at the tail.
     */
    private void drawArrowPath(final Canvas canvas,
                               final float crtXx0, final float crtYy0, final float crtXx1, final float crtYy1,
                               final float crtXx2, final float crtYy2, final float crtXx3, final float crtYy3,
                               final float crtXx4, final float crtYy4, final float crtXx5, final float crtYy5) {
        final Path lineHeadPath = this.arrowPath;
        lineHeadPath.reset();
        lineHeadPath.moveTo(crtXx0, crtYy0);
        lineHeadPath.lineTo(crtXx1, crtYy1);
        lineHeadPath.lineTo(crtXx3, crtYy3);
        lineHeadPath.lineTo(crtXx5, crtYy5);
        lineHeadPath.lineTo(crtXx4, crtYy4);
        lineHeadPath.lineTo(crtXx2, crtYy2);
        lineHeadPath.lineTo(crtXx0, crtYy0);
        lineHeadPath.close();

        canvas.drawPath(lineHeadPath, this.arrowPaint);
    }

    /**
     * Draws one frame of the active move animation and advances it; index −1 means no animation.
     * The table row comes from the move's shape and distance: straight, diagonal, or for anything
     * else the knight row for distance 2, which has 22 frames. The last frame commits
     * nextBoardState and runs the follow-up for the animation kind.
     */
    private void drawMoveAnimation(final Canvas canvas) {
        final PuzzleViewState state;
        if (this.getArchPuzzleActivityViewModel().isFreeMove()) {
            state = this.getFreeMoveViewState();
        } else {
            state = this.getPuzzleViewState();
        }
        final int moveAnimationIndex = state.moveAnimationIndex;

        if (moveAnimationIndex != -1) {
            resignActionEnabled = false;
            final int fromSquare = state.squareMoveFrom;
            final int toSquare = state.squareMoveTo;

            final int rowFrom;
            final int rowTo;
            final int columnFrom;
            final int columnTo;
            if (state.getPuzzleToMove() == 0) {
                rowFrom = 7 - fromSquare / 8;
                rowTo = 7 - toSquare / 8;
                columnFrom = fromSquare & 7;
                columnTo = toSquare & 7;
            } else {
                rowFrom = fromSquare / 8;
                rowTo = toSquare / 8;
                columnFrom = 7 - (fromSquare & 7);
                columnTo = 7 - (toSquare & 7);
            }

            final double squareWidthD = boardSquareWidth;
            final double squareHalfWidthD = squareWidthD / 2D;

            final RectF boardRect = this.boardRect;
            final float shiftXx = boardRect.left;
            final float shiftYy = boardRect.top;


            final double startXx = shiftXx + columnFrom * squareWidthD + squareHalfWidthD;
            final double startYy = shiftYy + rowFrom * squareWidthD + squareHalfWidthD;

            final double endX = shiftXx + columnTo * squareWidthD + squareHalfWidthD;
            final double endY = shiftYy + rowTo * squareWidthD + squareHalfWidthD;
            final double xx;
            final double yy;

            final double[] easings;

            final int distance = KoggeStoneAttacks.DISTANCE[fromSquare][toSquare];

            if (rowFrom == rowTo || columnFrom == columnTo) {
                easings = AbstractPuzzleActivityView.straightMoveEasing[distance];
            } else if (Math.abs(rowFrom - rowTo) == Math.abs(columnFrom - columnTo)) {
                easings = AbstractPuzzleActivityView.diagonalMoveEasing[distance];
            } else {
                easings = AbstractPuzzleActivityView.knightMoveEasing[2];
            }

            // Sound 2 plays at 95 percent of the frames by integer division: with 18 frames,
            // 18*95/100 = 17, the last frame.
            if (moveAnimationIndex == easings.length * 95 / 100) {
                ChessPuzzleApplication.getSoundService().startPlaySound(activity, 2);
            }

            if (moveAnimationIndex < easings.length) {
                // Straight moves slide along one axis by the eased fraction of the full distance.
                if (rowFrom == rowTo) {
                    xx = startXx +
                            (columnTo > columnFrom ? 1 : -1) *
                                    (easings[moveAnimationIndex] * Math.abs(startXx - endX));
                    yy = startYy;
                } else if (columnFrom == columnTo) {
                    xx = startXx;
                    yy = startYy +
                            (rowTo > rowFrom ? 1 : -1) *
                                    (easings[moveAnimationIndex] * Math.abs(startYy - endY));
                } else {
                    final double deltaXx = (easings[moveAnimationIndex] * Math.abs(startXx - endX));
                    // Other moves advance x by the eased fraction and take y from the line through
                    // both centres; endX differs from startX here because the columns differ.
                    final double a = (endY - startYy) / (endX - startXx);
                    final double b = startYy - a * startXx;
                    xx = startXx + (columnTo > columnFrom ? 1 : -1) * deltaXx;
                    yy = a * xx + b;
                }

                final float left = (float) (xx - squareHalfWidthD);
                final float top = (float) (yy - squareHalfWidthD);
                final float right = (float) (xx + squareHalfWidthD);
                final float bottom = (float) (yy + squareHalfWidthD);

                // squareRect becomes the moving piece's box centred on the current point, which
                // drawPieceBitmap reads.
                squareRect.set(left, top, right, bottom);

                final int movingPiece;
                // A promoting pawn shows as a pawn until 80 percent of the frames and then as the
                // new piece; undoing shows the new piece until 46 percent and then a pawn. With 22
                // frames, the forward switch is at frame 17 and the undo switch at frame 10.
                // Promotion codes above 6 give a black pawn.
                if (state.promotionPiece != 0) {
                    if (state.animationState == AnimationState.HUMAN_UNDO_MOVE
                            || state.animationState == AnimationState.ANALYSIS_MOVE_UNDO
                            || state.animationState == AnimationState.AUTOMATIC_UNDO_WRONG_MOVE
                            || state.animationState == AnimationState.HUMAN_FREE_MOVE_UNDO) {
                        if (moveAnimationIndex < easings.length * 23 / 50) {
                            movingPiece = state.promotionPiece;
                        } else {
                            movingPiece = state.promotionPiece > 6 ? ChessPieceConstants.PIECE_PAWN_BLACK : ChessPieceConstants.PIECE_PAWN_WHITE;
                        }
                    } else {
                        if (moveAnimationIndex < easings.length * 4 / 5) {
                            movingPiece = state.promotionPiece > 6 ? ChessPieceConstants.PIECE_PAWN_BLACK : ChessPieceConstants.PIECE_PAWN_WHITE;
                        } else {
                            movingPiece = state.promotionPiece;
                        }
                    }
                } else {
                    // boardState still holds the position before the move during the animation, so
                    // the moving piece is read from its origin square.
                    movingPiece = state.boardState[fromSquare];
                }

                drawPieceBitmap(canvas, movingPiece, imagePaint, 0);
                state.updateMoveAnimationIndex(easings.length);

                if (state.moveAnimationIndex == -1) {
                    // The copy goes into the existing array, so other holders of boardState see
                    // the new position, and nextBoardState is then dropped.
                    System.arraycopy(state.nextBoardState, 0, state.boardState, 0,
                            state.nextBoardState.length);
                    state.nextBoardState = null;

                    // After a computer move, the move is outlined, the board unlocks and the state
                    // returns to waiting for a human move.
                    if (state.animationState == AnimationState.COMPUTER_MOVE) {
                        final int[] highlightPrevMove = state.highlightedPrevMove;
                        highlightPrevMove[0] = state.squareMoveFrom;
                        highlightPrevMove[1] = state.squareMoveTo;

                        state.readOnly = false;
                        activity.updateMoveListTextFromNavigation();
                        state.animationState = AnimationState.HUMAN_MOVE;
                    } else if (state.animationState == AnimationState.HUMAN_MOVE) {
                        // Without confirmation, the move is judged now; the return skips the final
                        // resignActionEnabled update, so that flag stays as onUserMoveAttempt left
                        // it.
                        if (!isConfirmMoveOn) {
                            resignActionEnabled = false;
                            this.onUserMoveAttempt(fromSquare, toSquare);
                            return;
                        } else {
                            // With confirmation on, judging is deferred 200 ms to
                            // MoveConfirmRunnable, and the board stays locked from
                            // setMoveAnimation until then.
                            this.postDelayed(new MoveConfirmRunnable(this, fromSquare, toSquare), 200);
                        }
                    } else if (state.animationState == AnimationState.HUMAN_UNDO_MOVE) {
                        // After an undo, the selection is cleared and taps are accepted again.
                        state.moveSquareIndex = -1;
                        state.animationState = AnimationState.HUMAN_MOVE;
                        state.readOnly = false;
                    } else if (state.animationState == AnimationState.AUTOMATIC_UNDO_WRONG_MOVE) {
                        state.moveSquareIndex = -1;
                        state.animationState = AnimationState.HUMAN_MOVE;
                        state.readOnly = false;
                    } else if (state.animationState == AnimationState.ANALYSIS_MOVE
                            || state.animationState == AnimationState.ANALYSIS_MOVE_UNDO) {
                        // After a navigation step, the arrow may show again, but the board stays
                        // read-only so the navigated solution cannot be played over.
                        this.analysisNavigationInProgress = false;

                        state.moveSquareIndex = -1;
                        state.readOnly = true;
                        final int[] highlightPrevMove = state.highlightedPrevMove;
                        highlightPrevMove[0] = state.squareMoveFrom;
                        highlightPrevMove[1] = state.squareMoveTo;
                    } else if (state.animationState == AnimationState.HUMAN_FREE_MOVE_REDO
                            || state.animationState == AnimationState.HUMAN_FREE_MOVE_UNDO) {
                        // After a free-move undo or redo, analysis is resumed, which
                        // applyMoveForAnalysis paused, before the usual free-move follow-up.
                        this.activity.resumeAnalysisForUi();
                        makeFreeMove(fromSquare, toSquare);
                    } else if (state.animationState == AnimationState.HUMAN_FREE_MOVE) {
                        makeFreeMove(fromSquare, toSquare);
                    }
                    resignActionEnabled = true;
                }
            }
        }
    }

    /**
     * Outlines the squares in highlightedPrevMove of the current mode's state with the stroke
     * paint; entries outside 0 to 63 are skipped. Screen placement uses the puzzle state's side to
     * move.
     */
    private void drawHighlightedMoves(final Canvas canvas) {
        int crtRow;
        int crtCol;
        float crtLeft;
        float crtTop;

        final int puzzleToMove = getPuzzleViewState().getPuzzleToMove();
        final float squareWidth = boardSquareWidth;
        final RectF boardRect = this.boardRect;
        final float left = boardRect.left;
        final float top = boardRect.top;

        final PuzzleViewState viewState = getLocalViewState();
        int[] lastHighlights = viewState.highlightedPrevMove;

        for (int square : lastHighlights) {
            if (square < 0 || square >= 64) {
                continue;
            }

            if (puzzleToMove == 0) {
                crtRow = 7 - square / 8;
                crtCol = square % 8;
            } else {
                crtRow = square / 8;
                crtCol = 7 - square % 8;
            }

            crtLeft = left + crtCol * squareWidth;
            crtTop = top + crtRow * squareWidth;

            this.squareRect.set(crtLeft, crtTop,
                    crtLeft + squareWidth,
                    crtTop + squareWidth);
            canvas.drawRect(this.squareRect, legalMoveStrokePaint);
        }
    }

    /**
     * Draws the bitmap for a piece code into squareRect, inset by pieceRect; code 0 is an empty
     * square and draws nothing. A missing bitmap or a draw exception goes to
     * handleBitmapLoadFailure, where imageCreationError limits the reload retry to one.
     */
    private void drawPieceBitmap(final Canvas canvas, final int crtPiece, final Paint imagePaint, final int imageCreationError) {
        if (crtPiece == 0) {
            return;
        }
        Bitmap image = null;
        switch (crtPiece) {
            case ChessPieceConstants.PIECE_PAWN_WHITE:
                image = this.whitePawnBitmap;
                break;
            case ChessPieceConstants.PIECE_PAWN_BLACK:
                image = this.blackPawnBitmap;
                break;

            case ChessPieceConstants.PIECE_BISHOP_WHITE:
                image = this.whiteBishopBitmap;
                break;
            case ChessPieceConstants.PIECE_BISHOP_BLACK:
                image = this.blackBishopBitmap;
                break;

            case ChessPieceConstants.PIECE_KNIGHT_WHITE:
                image = this.whiteKnightBitmap;
                break;
            case ChessPieceConstants.PIECE_KNIGHT_BLACK:
                image = this.blackKnightBitmap;
                break;

            case ChessPieceConstants.PIECE_KING_WHITE:
                image = this.whiteKingBitmap;
                break;
            case ChessPieceConstants.PIECE_KING_BLACK:
                image = this.blackKingBitmap;
                break;

            case ChessPieceConstants.PIECE_ROOK_WHITE:
                image = this.whiteRookBitmap;
                break;
            case ChessPieceConstants.PIECE_ROOK_BLACK:
                image = this.blackRookBitmap;
                break;

            case ChessPieceConstants.PIECE_QUEEN_WHITE:
                image = this.whiteQueenBitmap;
                break;
            case ChessPieceConstants.PIECE_QUEEN_BLACK:
                image = this.blackQueenBitmap;
                break;

            default:
                break;
        }

        if (image != null) {
            final RectF tmpSquareRect = squareRect;
            final RectF tmpPieceRect = pieceRect;
            final RectF tmpPieceDrawRect = pieceDrawRect;
            tmpPieceDrawRect.set(tmpSquareRect.left + tmpPieceRect.left, tmpSquareRect.top + tmpPieceRect.top,
                    tmpSquareRect.left + tmpPieceRect.right, tmpSquareRect.top + tmpPieceRect.bottom);
            try {
                this.bitmapSourceRect.set(0, 0, image.getWidth(), image.getHeight());
                canvas.drawBitmap(image, this.bitmapSourceRect, tmpPieceDrawRect, imagePaint);
            } catch (Exception nullImgExc) {
                this.handleBitmapLoadFailure(canvas, crtPiece, imagePaint, imageCreationError, nullImgExc);
            }
        } else {
            this.handleBitmapLoadFailure(canvas, crtPiece, imagePaint, imageCreationError, null);
        }
    }

    /**
     * Every state getter goes through the activity's view model, so each call sees the view
     * model's current objects rather than a copy kept in this view.
     */
    private ArchPuzzleActivityViewModel getArchPuzzleActivityViewModel() {
        return getParentActivity().getArchPuzzleActivityViewModel();
    }

    /**
     * Falls back to the stored activity when getContext() returns null, so Glide always receives a
     * context.
     */
    private Context getCurrentContext() {
        Context context = getContext();
        if (context == null) {
            context = this.activity;
        }
        return context;
    }

    /**
     * Null whenever free-move mode is not active; callers that can run outside that mode check for
     * null first.
     */
    private PuzzleViewState getFreeMoveViewState() {
        return getParentActivity().getArchPuzzleActivityViewModel().getFreeMoveViewState();
    }

    private GlobalPuzzleState getGlobalState() {
        return getParentActivity().getArchPuzzleActivityViewModel().getGlobalPuzzleState();
    }

    /**
     * The state for the current mode, read fresh on each call.
     */
    private PuzzleViewState getLocalViewState() {
        PuzzleViewState resState;
        if (!getArchPuzzleActivityViewModel().isFreeMove()) {
            resState = getPuzzleViewState();
        } else {
            resState = getFreeMoveViewState();
        }
        return resState;
    }

    private MultiPuzzlePackState getMultiPuzzlePackState() {
        return getParentActivity().getArchPuzzleActivityViewModel().getMultiPuzzlePackState();
    }

    private PuzzleActivity getParentActivity() {
        return this.activity;
    }

    final PuzzleViewState getPuzzleViewState() {
        return getParentActivity().getArchPuzzleActivityViewModel().getPuzzleViewState();
    }

    /**
     * Default true, so retrying a failed puzzle is on unless the preference turns it off.
     */
    private boolean getRetryFailedPuzzle() {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(activity);

        return prefs.getBoolean("pref_retry_failed_puzzle", true);
    }

    /**
     * Draws one square's piece. For a fixed position it always draws. For the live board, the
     * square the moving piece left is drawn empty while the animation runs. For undo kinds, after
     * the first frame, a captured piece reappears there, because for an undo squareMoveFrom is the
     * original target.
     */
    private void drawSquarePiece(final Canvas canvas, final int[] newState, final int[] gameBoardState, final int square) {
        if (newState != null) {
            drawPieceBitmap(canvas, gameBoardState[square], this.imagePaint, 0);
        } else {
            final PuzzleViewState viewState = getLocalViewState();
            final int moveAnimationIndex = viewState.moveAnimationIndex;

            if (moveAnimationIndex == -1) {
                drawPieceBitmap(canvas, gameBoardState[square], this.imagePaint, 0);
            } else if (square == viewState.squareMoveFrom) {
                if ((viewState.animationState == AnimationState.ANALYSIS_MOVE_UNDO
                        || viewState.animationState == AnimationState.HUMAN_UNDO_MOVE
                        || viewState.animationState == AnimationState.AUTOMATIC_UNDO_WRONG_MOVE
                        || viewState.animationState == AnimationState.HUMAN_FREE_MOVE_UNDO)
                        && moveAnimationIndex > 0) {
                    if (viewState.promotionPiece != 0) {
                        drawPieceBitmap(canvas, viewState.capturedPiece, this.imagePaint, 0);
                    } else {
                        if (viewState.capturedPiece != 0) {
                            drawPieceBitmap(canvas, viewState.capturedPiece, this.imagePaint, 0);
                        }
                    }
                }
            } else {
                // During a forward move, the target square still shows its old content, such as
                // the piece being captured, until the last frame copies in the new board.
                drawPieceBitmap(canvas, gameBoardState[square], this.imagePaint, 0);
            }
        }
    }

    /**
     * Draws a dot on each legal target of the selected piece, then, while a pulse is active,
     * redraws the selected square with its piece at the current pulse alpha. Targets come from a
     * 64-bit mask read lowest bit first, clearing each bit after use. The pulse index advances
     * once per frame, so the pulse speed follows the redraw rate.
     */
    private void drawLegalMoves(final Canvas canvas) {
        final PuzzleViewState viewState = this.getLocalViewState();
        long movesBB = viewState.getLegalMovesBB();
        int crtRow;
        int crtCol;

        final int puzzleToMove = viewState.getPuzzleToMove();
        final float squareWidth = boardSquareWidth;
        final RectF boardRect = this.boardRect;
        final float left = boardRect.left;
        final float top = boardRect.top;

        float crtCenterX;
        float crtCenterY;
        int crtSquare;

        if (showLegalMovesIndicator && movesBB != 0L) {
            crtCenterX = left + squareWidth / 2f;
            crtCenterY = top + squareWidth / 2f;
            final float crtLegalMoveRadius = this.legalMoveRadius;
            final Paint fillPaint = this.legalMoveFillPaint;

            while (movesBB != 0L) {
                crtSquare = KoggeStoneAttacks.bitScanForward(movesBB);

                if (puzzleToMove == 0) {
                    crtRow = 7 - crtSquare / 8;
                    crtCol = crtSquare % 8;
                } else {
                    crtRow = crtSquare / 8;
                    crtCol = 7 - crtSquare % 8;
                }

                canvas.drawCircle(crtCenterX + crtCol * squareWidth, crtCenterY + crtRow * squareWidth,
                        crtLegalMoveRadius, fillPaint);
                movesBB &= ~BitboardUtils.BIT[crtSquare];
            }
        }

        if (viewState.highlightSelectedPieceAlphaIndex != -1) {
            crtSquare = viewState.moveSquares[0];
            float crtLeft;
            float crtTop;
            if (puzzleToMove == 0) {
                crtRow = 7 - crtSquare / 8;
                crtCol = crtSquare & 7;
            } else {
                crtRow = crtSquare / 8;
                crtCol = 7 - (crtSquare & 7);
            }

            crtLeft = left + crtCol * squareWidth;
            crtTop = top + crtRow * squareWidth;

            this.squareRect.set(crtLeft, crtTop,
                    crtLeft + squareWidth,
                    crtTop + squareWidth);
            // The square is repainted in its own colour first, so the translucent piece is not
            // drawn over the opaque copy drawSquarePiece already drew.
            final Paint crtSquarePaint = KoggeStoneAttacks.fieldColor(crtSquare) == 0 ?
                    this.lightSquarePaint :
                    this.darkSquarePaint;
            canvas.drawRect(this.squareRect, crtSquarePaint);
            this.highlightImagePaint.setAlpha(AbstractPuzzleActivityView.highlightAlphaSteps[viewState.highlightSelectedPieceAlphaIndex]);
            drawPieceBitmap(canvas, viewState.boardState[crtSquare], this.highlightImagePaint, 0);
            viewState.updateHighlightSelectedPieceAlphaIndex(AbstractPuzzleActivityView.highlightAlphaSteps.length);
        }
    }

    /**
     * Completes a free move after its animation: the move is outlined, the selection cleared, the
     * board unlocked, and analysis requested. If the first request returns false, it is sent once
     * more with the same arguments. The finally block clears analysisMoveInProgress even on
     * errors, so undo and redo do not stay blocked.
     */
    private void makeFreeMove(final int moveFrom, final int moveTo) {
        try {
            final PuzzleViewState viewState = getFreeMoveViewState();
            if (viewState != null) {
                this.activity.updateMoveListTextFromNavigation();
                final int[] highlightPrevMove = viewState.highlightedPrevMove;
                highlightPrevMove[0] = moveFrom;
                highlightPrevMove[1] = moveTo;

                viewState.moveSquareIndex = -1;
                viewState.animationState = AnimationState.HUMAN_FREE_MOVE;
                viewState.readOnly = false;
                if (!this.activity.doPressAnalyzeDependingOnState(false, true)) {
                    this.activity.doPressAnalyzeDependingOnState(false, true);
                }
            }

        } catch (Exception ignored) {
        } finally {
            this.analysisMoveInProgress = false;
        }
    }

    /**
     * Same tap handling as onTouchMoveEvent, but on the free-move state, and the side allowed to
     * move is the board's own side to move, so both colours can be played in turn.
     */
    private boolean onFreeMoveTouchEvent(final MotionEvent event) {
        if (!this.getArchPuzzleActivityViewModel().isFreeMove()) {
            return true;
        }
        final float touchX = event.getX();
        final float touchY = event.getY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                if (!boardRect.contains(touchX, touchY)) {
                    return true;
                }
                final PuzzleViewState viewState = getFreeMoveViewState();
                if (viewState.readOnly) {
                    return true;
                }
                final int x = coordinateToIndex(touchX, boardRect.left);
                final int y = coordinateToIndex(touchY, boardRect.top);

                final int crtSquare = toBoardSquareIndex(viewState, x, y);

                if (crtSquare < 0 || crtSquare >= 64) {
                    return true;
                }

                final int squarePiece = viewState.boardState[crtSquare];
                // The side to move comes from the board here, while solving uses the puzzle's
                // fixed side.
                final int sideToMove = viewState.chessBoard.getToMove();

                if ((squarePiece == 0 || !ChessPieceConstants.isExpectedColorPiece(squarePiece, sideToMove))
                        && viewState.moveSquareIndex == -1) {
                    return true;
                }

                if (ChessPieceConstants.isExpectedColorPiece(squarePiece, sideToMove)
                        && viewState.moveSquareIndex == 0 && crtSquare != viewState.moveSquares[0]) {
                    // Selected a different piece to move.
                    viewState.moveSquareIndex = 0;
                    viewState.moveSquares[0] = crtSquare;
                    selectPieceSquare(viewState, crtSquare, true);
                } else {
                    viewState.addMoveSquare(crtSquare);

                    if (viewState.moveSquareIndex == 0) {
                        selectPieceSquare(viewState, crtSquare, false);
                    } else if (viewState.moveSquareIndex == 1) {
                        attemptMove(viewState);
                    } else {
                        viewState.setLegalMovesBB(0);
                        viewState.resetHighlightSelectedPieceAlphaIndex();
                    }
                }

                return true;
            default:
                break;
        }
        return true;
    }

    /**
     * Moves start by direction x (squareCenter - squarePadding): toward the target for +1 and
     * away for -1. With squareCenter 50 and padding 10, 200 becomes 240.
     */
    private float squareCenterCoordinate(final float start, final int direction, final float squareCenter, final float squarePadding) {
        return start + direction * squareCenter - direction * squarePadding;
    }

    /**
     * Counts how many square-width intervals from low the coordinate has passed. With low 30 and
     * 100 px squares, 275 passes [30,130) and [130,230) and stops in [230,330), giving 2. Values
     * below low give −1 and values past the board give more than 7; both are clamped into 0 to 7.
     */
    private int coordinateToIndex(final float coordinate, float low) {
        int index = -1;

        final float intervalWidth = boardSquareWidth;
        float high = low + intervalWidth;

        while (coordinate >= low) {
            ++index;

            if (high > coordinate) {
                break;
            } else {
                low = high;
                high += intervalWidth;
            }
        }

        if (index < 0) {
            index = 0;
        } else if (index >= 8) {
            index = 7;
        }

        return index;
    }

    /**
     * Plays the two selected squares as a move for the side allowed in this mode. A null result
     * means illegal, which resets the selection. A promotion opens the dialog and returns early,
     * because the chosen piece is applied later by makePromotionMove. Any other move is recorded,
     * only for the puzzle state, and animated.
     */
    private void attemptMove(final PuzzleViewState viewState) {
        final int[] moveSquares = viewState.moveSquares;
        final int perspectiveToMove = !getArchPuzzleActivityViewModel().isFreeMove() ? viewState.getPuzzleToMove() : viewState.chessBoard.getToMove();

        final MoveResult result = ChessPuzzleUtils.getAndMakeMove(viewState.chessBoard, moveSquares[0], moveSquares[1], perspectiveToMove);
        if (result != null) {
            if (Move.isPromotionMove(result.move)) {
                createPromotionDialog(viewState, result.move).show();
                return;
            }
            if (viewState == this.getPuzzleViewState()) {
                moveListState.addMove(result.move);
                this.stateOfMoves.add(result.move);
            }
            setMoveAnimation(viewState, Move.getCapturedPiece(result.move), 0, moveSquares[0], moveSquares[1], result.boardAfterMove, true, result.move);
        } else {
            viewState.moveSquareIndex = -1;
        }

        // The dots and pulse are cleared for both the legal and illegal outcomes; the promotion
        // path clears them through completePendingMove instead.
        this.beforeMakeMove(viewState);
    }

    /**
     * Applies a move to the puzzle board for navigation and sets up its animation. For an undo,
     * the endpoints are swapped so the piece slides back from target to origin. The move is
     * returned unchanged for the caller to record.
     */
    private int applyMoveFromList(final int moveFromList, final boolean isUndo) {
        final PuzzleViewState viewState = getPuzzleViewState();
        viewState.moveAnimationIndex = 0;
        viewState.squareMoveFrom = !isUndo ? Move.getFrom(moveFromList) : Move.getTo(moveFromList);
        viewState.squareMoveTo = !isUndo ? Move.getTo(moveFromList) : Move.getFrom(moveFromList);
        viewState.promotionPiece = Move.getPromotionPiece(moveFromList);
        viewState.capturedPiece = Move.getCapturedPiece(moveFromList);
        if (!isUndo) {
            viewState.chessBoard.makeMove0x88(moveFromList);
        } else {
            viewState.chessBoard.undoMove0x88(moveFromList);
        }

        viewState.nextBoardState = viewState.chessBoard.getTheBoard();
        return moveFromList;
    }

    /**
     * Same as applyMoveFromList but for the free-move state. The engine is paused first; the last
     * animation frame resumes it through the HUMAN_FREE_MOVE_REDO or HUMAN_FREE_MOVE_UNDO branch.
     */
    private void applyMoveForAnalysis(final PuzzleViewState freeMoveViewState, final Integer moveFromList, final boolean isUndo) {
        if (this.activity != null) {
            this.activity.pauseChessEngineForUi();
        }
        freeMoveViewState.moveAnimationIndex = 0;
        freeMoveViewState.promotionPiece = Move.getPromotionPiece(moveFromList);
        freeMoveViewState.capturedPiece = Move.getCapturedPiece(moveFromList);

        if (!isUndo) {
            freeMoveViewState.squareMoveFrom = Move.getFrom(moveFromList);
            freeMoveViewState.squareMoveTo = Move.getTo(moveFromList);
            freeMoveViewState.chessBoard.makeMove0x88(moveFromList);
        } else {
            freeMoveViewState.squareMoveFrom = Move.getTo(moveFromList);
            freeMoveViewState.squareMoveTo = Move.getFrom(moveFromList);
            freeMoveViewState.chessBoard.undoMove0x88(moveFromList);
        }

        freeMoveViewState.nextBoardState = freeMoveViewState.chessBoard.getTheBoard();
    }

    /**
     * Computes the legal targets of the tapped square for the mode's side and stores them for
     * drawLegalMoves. A piece without legal moves cancels the selection; otherwise the pulse
     * starts or continues. newPiece restarts the pulse when the selection moved to another piece.
     */
    private void selectPieceSquare(final PuzzleViewState viewState, final int crtSquare, final boolean newPiece) {
        if (newPiece) {
            viewState.resetHighlightSelectedPieceAlphaIndex();
        }
        long legalMovesBB;

        if (!this.getArchPuzzleActivityViewModel().isFreeMove()) {
            legalMovesBB = ChessPuzzleUtils.getLegalMovesFromSquare(viewState.chessBoard, crtSquare, viewState.getPuzzleToMove());
        } else {
            legalMovesBB = ChessPuzzleUtils.getLegalMovesFromSquare(viewState.chessBoard, crtSquare, viewState.chessBoard.getToMove());
        }

        viewState.setLegalMovesBB(legalMovesBB);

        if (legalMovesBB == 0L) {
            viewState.moveSquareIndex = -1;
        } else {
            viewState.updateHighlightSelectedPieceAlphaIndex(AbstractPuzzleActivityView.highlightAlphaSteps.length);
        }
    }

    /**
     * Initialisation order matters: sizes and paints first, then the move list, which reads the
     * puzzle's initial FEN from the view model, then the touch listener and retry settings. A pack
     * import problem is shown 150 ms later through a post.
     */
    private void initializeView(final PuzzleActivity activity, final int viewWidth, final int viewHeight) {

        this.activity = activity;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;

        initSizes();

        initMoveListState();
        this.stateOfMoves = new LinkedList<>();

        startRefreshAndSetupListener();

        this.continueFailedPuzzle = this.getRetryFailedPuzzle();
        this.resignActionEnabled = true;
        this.failedAttempts = 0;

        if (isDefaultPackImportNeeded()) {
            postDelayed(packImportIssueRunnable, 150);
        }
    }

    /**
     * The board is a square whose side is the smaller of the width minus 12 dp on each side and
     * the height, centred horizontally and placed one padding below the top. For a 1080 px wide
     * view at 3× density, the side is 1080 − 72 = 1008 and left is 36; measuredHeight becomes 1008
     * + 72 = 1080.
     */
    private void initBoardRect() {
        this.boardRect = new RectF();
        final float minimumBoardSide = Math.min(viewWidth - Utils.getPixelsFromDP(getResources(), 12) * 2, this.viewHeight);

        float left = (viewWidth - minimumBoardSide) / 2f;
        float top = boardPadding;
        float right = left + minimumBoardSide;
        float bottom = top + minimumBoardSide;
        this.boardRect.set(left, top, right, bottom);

        this.measuredHeight = (int) (this.boardRect.height() + boardPadding * 2);
    }

    /**
     * The flag is cleared before the loads start, so the board shows empty squares until all
     * twelve new images report back.
     */
    private void setActiveChessSet(final int chessSetIndex) {
        this.chessSetIndex = chessSetIndex;
        this.allImagesLoaded = false;
        this.loadPieceBitmaps(chessSetIndex, pieceSize);
    }

    /**
     * Recomputes every size from the measured width and height on each measure pass, reusing
     * existing objects where present. With a 1008 px board at 3× density, a square is 126, the dot
     * radius max(9, 10.08) = 10.08, the piece size round(120.96) = 121 with a 2.5 px inset, and
     * legalMoveStrokeWidth max(2, 1.93) = 2.
     */
    private void recalculateDimensions() {
        this.boardPadding = (int) Math.ceil(Utils.getPixelsFromDP(getResources(), 12));

        if (this.boardRect == null) {
            this.boardRect = new RectF();
        }

        final float minimumBoardSide = Math.min(viewWidth - Utils.getPixelsFromDP(getResources(), 12) * 2, this.viewHeight);

        float left = (viewWidth - minimumBoardSide) / 2f;
        float top = boardPadding;
        float right = left + minimumBoardSide;
        float bottom = top + minimumBoardSide;
        this.boardRect.set(left, top, right, bottom);

        this.measuredHeight = (int) (this.boardRect.height() + boardPadding * 2);

        boardSquareWidth = this.boardRect.width() / 8;
        legalMoveRadius = Math.max(Utils.getPixelsFromDP(getResources(), 3), boardSquareWidth / 12.5f);
        pieceSize = Math.round(boardSquareWidth * 0.96f);
        legalMoveStrokeWidth = Math.max(2.0f, boardSquareWidth * 0.0153f);
        arrowStrokeWidth = Utils.getPixelsFromDP(getResources(), 1);

        if (pieceRect == null) {
            pieceRect = new RectF();
        }

        float pieceInset = (boardSquareWidth - pieceSize) / 2f;
        pieceRect.set(pieceInset, pieceInset,
                pieceInset + pieceSize,
                pieceInset + pieceSize);

        if (this.squareRect == null) {
            this.squareRect = new RectF();
        }

        if (this.pieceDrawRect == null) {
            this.pieceDrawRect = new RectF();
        }

        if (this.labelRect == null) {
            this.labelRect = new RectF();
        }

        if (this.textBounds == null) {
            this.textBounds = new Rect();
        }

        if (this.bitmapSourceRect == null) {
            this.bitmapSourceRect = new Rect();
        }

        // Colours are re-read here too, so a changed board preference takes effect on the next
        // measure.
        final int boardColor = getBoardPreference();
        final BoardBackgroundCombo[] boardCombos = BoardBackgroundCombo.values();
        boardColors = boardCombos[boardColor % boardCombos.length];

        if (this.lightSquarePaint == null) {
            this.lightSquarePaint = Utils.getTypicalPaint(boardColors.getWhiteSquareColor());
        } else {
            this.lightSquarePaint.setColor(boardColors.getWhiteSquareColor());
        }

        if (this.darkSquarePaint == null) {
            this.darkSquarePaint = Utils.getTypicalPaint(boardColors.getBlackSquareColor());
        } else {
            this.darkSquarePaint.setColor(boardColors.getBlackSquareColor());
        }

        if (this.labelBackgroundPaint == null) {
            this.labelBackgroundPaint = Utils.getTypicalPaint(boardColors.getLabelBgColor());
        } else {
            this.labelBackgroundPaint.setColor(boardColors.getLabelBgColor());
        }

        if (this.labelPaint == null) {
            this.labelPaint = Utils.getTypicalPaint(boardColors.getLabelFgColor());
        } else {
            this.labelPaint.setColor(boardColors.getLabelFgColor());
        }

        labelPaint.setTextAlign(Paint.Align.LEFT);

        Utils.determineMaxTextSize(labelPaint, "b", boardPadding,
                boardPadding, new Rect(), 0.68f, 0.68f);

        this.labelPaint.getTextBounds("b", 0, 1, this.textBounds);

        if (this.legalMoveStrokePaint == null) {
            legalMoveStrokePaint = createPaint(boardColors.getColorLegalMoves(), Paint.Style.STROKE, legalMoveStrokeWidth);
        }

        legalMoveStrokePaint.setStrokeWidth(Utils.getPixelsFromDP(getResources(), legalMoveStrokeWidth));

        if (this.legalMoveFillPaint == null) {
            legalMoveFillPaint = createPaint(boardColors.getColorLegalMoves(), Paint.Style.FILL_AND_STROKE, 1.5f);
        }
        legalMoveFillPaint.setStrokeWidth(Utils.getPixelsFromDP(getResources(), 1.5f));

        if (this.arrowPaint == null) {
            arrowPaint = createPaint(boardColors.getColorLegalMoves(), Paint.Style.FILL_AND_STROKE, arrowStrokeWidth);
        }
        arrowPaint.setStrokeWidth(arrowStrokeWidth);

        this.analysisArrowEnabled = getAnalysisArrowPreference();

        loadConfirmMovePreference();

        if (shareBitmapRect == null) {
            shareBitmapRect = new Rect();
        }
        if (shareImageRect == null) {
            shareImageRect = new Rect();
        }
        if (shareTitleBounds == null) {
            shareTitleBounds = new Rect();
        }
        if (shareTextBounds == null) {
            shareTextBounds = new Rect();
        }
        if (arrowPath == null) {
            arrowPath = new Path();
        }
        this.arrowPath.setFillType(Path.FillType.EVEN_ODD);
        if (imagePaint == null) {
            this.imagePaint = Utils.getQualityDrawImagePaint();
        }

        if (highlightImagePaint == null) {
            this.highlightImagePaint = Utils.getQualityDrawImagePaint();
        }
    }

    /**
     * Antialiased paint with the given colour and style; the stroke width argument is in dp and
     * converted to pixels here.
     */
    private Paint createPaint(final int color, final Paint.Style paintStyle, float strokeWidth) {
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
        paint.setColor(color);
        paint.setStyle(paintStyle);
        paint.setStrokeWidth(Utils.getPixelsFromDP(getResources(), strokeWidth));
        return paint;
    }

    /**
     * First-time creation of all sizes, rectangles and paints, run from initializeView before
     * anything draws. chessSetIndex is set to −1 just before initBoardColors so the preferred set
     * is always loaded on start.
     */
    private void initSizes() {
        this.boardPadding = (int) Math.ceil(Utils.getPixelsFromDP(getResources(), 12));

        this.initBoardRect();

        this.boardSquareWidth = this.boardRect.width() / 8;
        this.legalMoveRadius = Math.max(Utils.getPixelsFromDP(getResources(), 3), this.boardSquareWidth / 12.5f);
        this.pieceSize = Math.round(this.boardSquareWidth * 0.96f);
        this.legalMoveStrokeWidth = Math.max(2.0f, this.boardSquareWidth * 0.0153f);
        this.arrowStrokeWidth = Utils.getPixelsFromDP(getResources(), 1);

        this.pieceRect = new RectF();
        float pieceInset = (this.boardSquareWidth - this.pieceSize) / 2f;
        this.pieceRect.set(pieceInset, pieceInset,
                pieceInset + this.pieceSize,
                pieceInset + this.pieceSize);

        this.squareRect = new RectF();
        this.pieceDrawRect = new RectF();
        this.labelRect = new RectF();
        this.textBounds = new Rect();
        this.bitmapSourceRect = new Rect();

        this.chessSetIndex = -1;
        this.initBoardColors();

        this.loadConfirmMovePreference();

        this.shareBitmapRect = new Rect();
        this.shareImageRect = new Rect();
        this.shareTitleBounds = new Rect();
        this.shareTextBounds = new Rect();

        this.arrowPath = new Path();
        this.arrowPath.setFillType(Path.FillType.EVEN_ODD);
        this.imagePaint = Utils.getQualityDrawImagePaint();
        this.highlightImagePaint = Utils.getQualityDrawImagePaint();
    }

    /**
     * True only when the pack state and a pack named Default exist and its count is not 24. A
     * missing state or pack never shows the dialog.
     */
    private boolean isDefaultPackImportNeeded() {
        final MultiPuzzlePackState packState = getMultiPuzzlePackState();
        if (packState == null) {
            return false;
        }

        final FullMultiPackMetadata packMeta = packState.getPuzzlePackForName("Default");
        return packMeta != null && packMeta.getPuzzlePackInfo().getCount() != 24;
    }

    /**
     * One shared killer holds the latest toast, so a new toast replaces the one it will cancel;
     * the cancel runs duration milliseconds after posting.
     */
    private void scheduleToast(final Toast toast, final int duration) {
        try {
            toastKiller.setToast(toast);
            postDelayed(toastKiller, duration);
        } catch (Exception ignored) {
        }
    }

    private void onPromoteKnightClicked(final PuzzleViewState viewState, final Dialog dialog, final int moveAsInt, final boolean whitePiece, final View clickedButton) {
        completePendingMove(viewState, dialog, createPromotionAction(viewState, moveAsInt, whitePiece, ChessPieceConstants.PIECE_KNIGHT_WHITE, ChessPieceConstants.PIECE_KNIGHT_BLACK));
    }

    private void onPromoteQueenClicked(final PuzzleViewState viewState, final Dialog dialog, final int moveAsInt, final boolean whitePiece, final View clickedButton) {
        completePendingMove(viewState, dialog, createPromotionAction(viewState, moveAsInt, whitePiece, ChessPieceConstants.PIECE_QUEEN_WHITE, ChessPieceConstants.PIECE_QUEEN_BLACK));
    }

    /**
     * Set from the screen in initializeView and from the measure specs in onMeasure; all board
     * geometry derives from these two.
     */
    private int viewWidth;
    private int viewHeight;

    /**
     * Runnables are stored once as fields because each method reference creates a new object;
     * destroy can only remove posted callbacks through these same instances.
     */
    private final Runnable wrongMoveRunnable = this::showWrongMoveToast;
    private final Runnable wrongMoveTryAgainRunnable = this::showWrongMoveTryAgainToast;

    private final ToastKillerRunnable toastKiller = new ToastKillerRunnable();
    private final Runnable puzzleSolvedRunnable = this::showPuzzleSolvedToast;

    /**
     * Reports failedAttempts plus one: two failed tries before the solve read "Puzzle solved in 3
     * attempts".
     */
    private final Runnable solvedInAttemptsRunnable = new Runnable() {
        @Override
        public void run() {
            AbstractPuzzleActivityView.this.showToast(String.format(Locale.ENGLISH, "Puzzle solved in %d attempts", AbstractPuzzleActivityView.this.failedAttempts + 1), 1300);

        }
    };

    private final Runnable forwardComputerMoveRunnable = this::advanceComputerMove;
    private final Runnable undoWrongMoveRunnable = this::undoWrongMove;
    private final Runnable packImportIssueRunnable = this::showPackImportIssueDialog;

    /**
     * Polls every 100 ms until all piece images have reported, then plays the puzzle's first move;
     * destroy removes it if still pending.
     */
    private final Runnable startMoveRunnable = new Runnable() {

        @Override
        public void run() {
            if (AbstractPuzzleActivityView.this.allImagesLoaded) {
                startPuzzleComputerMove();
            } else {
                AbstractPuzzleActivityView.this.postDelayed(AbstractPuzzleActivityView.this.startMoveRunnable, 100);
            }
        }
    };

    /**
     * Clears the legal-move dots and the selection pulse before any move is applied.
     */
    public void beforeMakeMove(final PuzzleViewState viewState) {
        viewState.setLegalMovesBB(0L);
        viewState.resetHighlightSelectedPieceAlphaIndex();
    }

    public void closeFindBestMoveSnackbar() {
        try {
            if (this.findBestMoveSnackbar != null) {
                this.findBestMoveSnackbar.dismiss();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Removes pending posted callbacks, stops drawing and drops references. When the view is not
     * attached, getHandler() returns null and no callbacks are removed. setWillNotDraw comes
     * before releaseResources because the draw code dereferences the fields nulled there.
     */
    public void destroy() {
        final Handler handler = this.getHandler();
        if (handler != null) {
            handler.removeCallbacks(startMoveRunnable);
            handler.removeCallbacks(puzzleSolvedRunnable);
            handler.removeCallbacks(toastKiller);
            handler.removeCallbacks(forwardComputerMoveRunnable);
            handler.removeCallbacks(undoWrongMoveRunnable);
            handler.removeCallbacks(packImportIssueRunnable);
        }
        this.setWillNotDraw(true);
        releaseResources();

        this.doCleanUpRefreshResources();

        moveTouchListener = null;
        freeMoveTouchListener = null;
        activity = null;
    }

    /**
     * Hook for subclasses; here it only clears the paused flag.
     */
    protected void doCleanUpRefreshResources() {
        this.gamePaused = false;
    }

    /**
     * Draws one frame. Until the images load, only the border or coordinates and empty squares are
     * drawn. Afterwards the layers stack in order: squares and pieces, legal dots and pulse, the
     * moving piece, move outlines, then the optional analysis arrow on top.
     */
    protected void doDrawInternal(final Canvas canvas) {
        canvas.setDensity(displayMetrics.densityDpi);
        if (!this.allImagesLoaded) {
            if (this.showBoardCoordinates) {
                drawCoordinates(canvas, getPuzzleViewState().getPuzzleToMove());
            } else {
                drawBoardBorder(canvas);
            }
            this.drawEmptyBoardSquares(canvas);
        } else {
            if (this.showBoardCoordinates) {
                drawCoordinates(canvas, getPuzzleViewState().getPuzzleToMove());
            } else {
                drawBoardBorder(canvas);
            }

            this.drawBoardSquares(canvas, null);
            this.drawLegalMoves(canvas);
            this.drawMoveAnimation(canvas);
            this.drawHighlightedMoves(canvas);

            if (this.analysisArrowEnabled) {
                this.drawAnalysisArrow(canvas);
            }
        }
    }

    protected abstract void doResumeRefresh();

    /**
     * Renders the position after the puzzle's first graph move into a new RGB_565 bitmap, with a
     * black band of 50 dp split above and below the board. The side to move is written in the top
     * half-band and the title in the bottom one. The move is the first key of the root's forward
     * links in their key set's order.
     */
    public Bitmap drawBoardForShare() {

        final int topBottomPadding = (int) Utils.getPixelsFromDP(getResources(), 50);
        final int viewWidth = getWidth();
        final int viewHeight = getHeight();
        // The share bitmap is the view size plus the band; at 3× density the band is 150 px and
        // the board image starts 75 px down.
        final Bitmap shareGameBitmap = Bitmap.createBitmap(viewWidth, viewHeight + topBottomPadding, Bitmap.Config.RGB_565);
        final Bitmap gameBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.RGB_565);

        final Canvas boardCanvas = new Canvas(gameBitmap);
        boardCanvas.setDensity(displayMetrics.densityDpi);
        final ChessPuzzleV2 puzzleV2 = getPuzzleViewState().getChessPuzzle();

        if (this.showBoardCoordinates) {
            // Orientation and labels follow the puzzle's side to move, while the caption below
            // uses the board's side to move after the first move.
            drawCoordinates(boardCanvas, puzzleV2.getToMove());
        } else {
            this.drawBoardBorder(boardCanvas);
        }

        final ChessBoard board = new ChessBoard(puzzleV2.getInitialFen());
        board.makeMove0x88(SerializationUtils.cloneObject(puzzleV2.getMoveGraphRoot())
                .getForwardLinks().keySet().iterator().next());
        final int[] boardState = board.getTheBoard();

        this.drawBoardSquares(boardCanvas, boardState);

        final Canvas shareCanvas = new Canvas(shareGameBitmap);
        shareCanvas.setDensity(displayMetrics.densityDpi);
        final Paint backgroundPaint = Utils.getTypicalPaint(Color.BLACK);

        final int width = shareGameBitmap.getWidth();
        final int height = shareGameBitmap.getHeight();
        this.shareBitmapRect.set(0, 0, width, height);
        shareCanvas.drawRect(shareBitmapRect, backgroundPaint);

        shareImageRect.set(0, topBottomPadding / 2, viewWidth, viewHeight + topBottomPadding / 2);
        shareCanvas.drawBitmap(gameBitmap, null, shareImageRect, this.imagePaint);

        try {
            // The board image has been copied into the share bitmap and is no longer needed, so it
            // is recycled at once.
            gameBitmap.recycle();
            System.gc();

        } catch (Exception ignored) {
        }

        this.shareTitleBounds.set(0, 0, 0, 0);
        final String titleText = "Fun Chess Puzzles Free";
        // Sizes the paint's text to fit the title in the view width and band height; the same size
        // then serves both captions.
        Utils.determineMaxTextSize(backgroundPaint, titleText, viewWidth, topBottomPadding, this.shareTitleBounds, 0.6f, 0.8f);

        float titleXx;
        float titleInitYy;
        String textToMove;
        if (board.getToMove() == 0) {
            textToMove = "White to Move";
        } else {
            textToMove = "Black to Move";
        }
        shareTextBounds.set(0, 0, 0, 0);

        titleXx = width / 2;
        // Captions are centred horizontally; the vertical centre is a quarter of the band, the
        // middle of each half-band, for example 150/4 = 37 in integer division, and height − 37
        // for the title.
        titleInitYy = topBottomPadding / 4;

        backgroundPaint.setColor(Color.WHITE);
        backgroundPaint.getTextBounds(textToMove, 0, textToMove.length(), shareTextBounds);
        shareCanvas.drawText(textToMove, titleXx - shareTextBounds.exactCenterX(), titleInitYy - shareTextBounds.exactCenterY(), backgroundPaint);

        // 22 is the title's character count, so the bounds cover the whole string.
        backgroundPaint.getTextBounds(titleText, 0, 22, shareTextBounds);
        shareCanvas.drawText(titleText, titleXx - shareTextBounds.exactCenterX(), height - titleInitYy - shareTextBounds.exactCenterY(), backgroundPaint);

        return shareGameBitmap;
    }

    /**
     * Default true; any exception from reading the preference also yields true.
     */
    public boolean getAnalysisArrowPreference() {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(activity);
        try {
            return prefs.getBoolean("pref_arrow", true);
        } catch (Exception ignored) {
        }

        return true;
    }

    /**
     * The board preference is stored as a string; a non-numeric value falls back to 0, and
     * initBoardColors takes the result modulo the number of combos.
     */
    public int getBoardPreference() {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(activity);
        final String boardValue = prefs.getString("pref_board",
                this.getResources().getString(R.string.board_type_default));
        int result = 0;
        try {
            result = Integer.parseInt(boardValue);
        } catch (final NumberFormatException nfe) {
        }

        return result;
    }

    /**
     * Same parsing as getBoardPreference; 0 and any value outside 1 to 4 select the default piece
     * set.
     */
    public int getChessSetPreference() {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(activity);
        final String pieceValue = prefs.getString("pref_chess_set",
                this.getResources().getString(R.string.chess_set_type_default));
        int result = 0;
        try {
            result = Integer.parseInt(pieceValue);
        } catch (final NumberFormatException nfe) {
        }

        return result;
    }

    /**
     * FEN of the board in the current mode. On any exception it falls back to the puzzle's initial
     * FEN, and if that also fails it returns null.
     */
    public String getCurrentFenString() {
        String fenStr;
        try {
            if (!getArchPuzzleActivityViewModel().isFreeMove()) {
                fenStr = getPuzzleViewState().chessBoard.getFenString();
            } else {
                fenStr = getFreeMoveViewState().chessBoard.getFenString();
            }
        } catch (Exception ignored) {
            try {
                fenStr = getPuzzleViewState().getChessPuzzle().getInitialFen();
            } catch (Exception ignored2) {
                fenStr = null;
            }
        }
        return fenStr;
    }

    /**
     * Locks the board and records the give-up; navigateBackward and navigateForward then treat the
     * puzzle as resolved.
     */
    public void giveUpOnPuzzle() {
        final PuzzleViewState viewState = getPuzzleViewState();
        viewState.readOnly = true;
        viewState.userGaveUp = true;
    }

    /**
     * Resets retry settings and the move record, returns to solving mode, drops the free-move
     * state, shows progress, and posts an event to compute the next puzzle. The event carries the
     * UI puzzle information, the pack state, and cloneObject's result of the global state.
     */
    public void goToNextPuzzle() {
        this.continueFailedPuzzle = this.getRetryFailedPuzzle();
        this.resignActionEnabled = true;
        this.failedAttempts = 0;

        this.resetStateOfMoves();

        this.getArchPuzzleActivityViewModel().setFreeMove(false);
        setOnTouchListener(moveTouchListener);
        destroyFreeMoveState();

        showNextPuzzleProgress();

        Utils.postQuietly(
                new ComputeNextPuzzleEvent(ArchPuzzleViewModelPresenter.getUiOnlyFullNextPuzzleInformation(this.getParentActivity()),
                        this.getMultiPuzzlePackState(), SerializationUtils.cloneObject(this.getGlobalState()))
        );
    }

    /**
     * Starts a fresh move list at the current puzzle's initial FEN; the puzzle state must already
     * exist in the view model.
     */
    public void initMoveListState() {
        moveListState = new MoveListState();
        moveListState.setInitialFen(getPuzzleViewState().getChessPuzzle().getInitialFen());
    }

    /**
     * Loads the stored rating from external storage into the global state.
     */
    public void initRatingOfPlayer(final Context applicationContext) {
        final ExternalStorageService externalStorage = ChessPuzzleApplication.getExternalStorageService();
        externalStorage.getApplicationExternalStorageDirectory(applicationContext);

        this.getGlobalState().glicko2Rating = externalStorage.getGlicko2Rating(applicationContext);
    }

    /**
     * Hands the runnable to the delegation service; invokeNow instead runs it on the calling
     * thread and swallows any exception.
     */
    public void invokeLater(final Runnable runnable) {
        ChessPuzzleApplication.getDelegationService().submitTask(runnable);
    }

    public void invokeNow(final Runnable runnable) {
        try {
            runnable.run();
        } catch (Exception e) {
        }
    }

    /**
     * Marks the start move as launched in the view model, then posts startMoveRunnable after delay
     * milliseconds; it keeps waiting there until the images have loaded.
     */
    public void launchStartMoveForPuzzle(final int delay) {
        this.getArchPuzzleActivityViewModel().setStartMoveLaunched(true);
        this.postDelayed(startMoveRunnable, delay);
    }

    /**
     * Steps back through the puzzle after it has ended, only if the graph node has a previous
     * node. On the first step after a plain failure, a wrong move still on the board is undone
     * without moving the graph node. Other steps undo the graph node's move and step the node
     * back.
     */
    public void navigateBackward() {
        final PuzzleViewState viewState = this.getPuzzleViewState();
        if (viewState.getCrtGraphNode().getBackwardLink() != null) {
            this.analysisNavigationInProgress = true;
            viewState.animationState = AnimationState.ANALYSIS_MOVE_UNDO;

            if ((viewState.puzzleState != PuzzleState.FINISHED_FAILURE_WITH_CONTINUE)) {
                if (!viewState.wasNavigateBackwardUsed) {
                    // The wrong move is on the board exactly when the board's last move differs
                    // from the graph node's move; giving up skips this case.
                    if (viewState.puzzleState == PuzzleState.FINISHED_FAILURE && !viewState.userGaveUp &&
                            viewState.chessBoard.lastMove != viewState.getCrtGraphNode().getMoveAsInt()) {
                        undoMoveAndUpdate(viewState.chessBoard.lastMove);
                    } else {
                        this.undoMoveAfterFinish(viewState, viewState.chessBoard.lastMove);
                    }
                    viewState.wasNavigateBackwardUsed = true;

                } else {
                    this.undoMoveAfterFinish(viewState, viewState.getCrtGraphNode().getMoveAsInt());
                }
            } else {
                this.undoMoveAfterFinish(viewState, viewState.getCrtGraphNode().getMoveAsInt());
            }
        }
    }

    /**
     * Steps forward through the solution after the puzzle has ended. After a plain failure with no
     * backward step yet, it stays put while a wrong move is still on the board. It advances only
     * while the graph has moves left, animating each step and recording it.
     */
    public void navigateForward() {
        final PuzzleViewState viewState = getPuzzleViewState();
        if (!viewState.wasNavigateBackwardUsed && viewState.puzzleState == PuzzleState.FINISHED_FAILURE && !viewState.userGaveUp) {
            if (viewState.chessBoard.lastMove != viewState.getCrtGraphNode().getMoveAsInt()) {
                return;
            }
        }
        if (!viewState.getCrtGraphNode().isPuzzleMovesFinished()) {
            this.analysisNavigationInProgress = true;
            viewState.animationState = AnimationState.ANALYSIS_MOVE;
            viewState.updateToNextForwardNode(viewState.getCrtGraphNode());
            int move = this.applyMoveFromList(viewState.getCrtGraphNode().getMoveAsInt(), false);
            moveListState.moveForwardInNavigation();
            this.stateOfMoves.add(move);
            activity.updateMoveListTextFromNavigation();
        }
    }

    /**
     * The width takes the spec size for AT_MOST and EXACTLY. For AT_MOST, the height is first
     * capped by the activity's height constraint and then falls through to EXACTLY. The reported
     * height is measuredHeight, the board plus padding, not the spec height.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec,
                             final int heightMeasureSpec) {
        int width = this.getSuggestedMinimumWidth();
        int height = this.getSuggestedMinimumHeight();

        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int size = MeasureSpec.getSize(widthMeasureSpec);

        switch (widthMode) {
            case MeasureSpec.UNSPECIFIED:
                break;
            case MeasureSpec.AT_MOST:
            case MeasureSpec.EXACTLY:
                width = size;
                break;
        }

        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        size = MeasureSpec.getSize(heightMeasureSpec);

        switch (heightMode) {
            case MeasureSpec.UNSPECIFIED:
                break;
            case MeasureSpec.AT_MOST:
                // No break after this case, so the capped size continues into the EXACTLY branch
                // and becomes the height.
                if (this.activity != null) {
                    size = Math.min(size, (int) this.activity.heightConstraints[4]);
                }
            case MeasureSpec.EXACTLY:
                height = size;
                break;
        }

        this.viewWidth = width;
        this.viewHeight = height;

        this.recalculateDimensions();

        this.setMeasuredDimension(this.viewWidth, this.measuredHeight);
    }

    /**
     * Marks the view paused and pauses the delegation service that invokeLater submits to.
     */
    public void pauseRefresh() {
        this.gamePaused = true;
        ChessPuzzleApplication.getDelegationService().pauseService();
    }

    /**
     * Replays the activity's next free move. It is ignored while a previous analysis move is
     * animating, and nothing happens when the activity returns null. The dots are cleared even
     * then. The in-progress flag set here is cleared by makeFreeMove when the animation ends.
     */
    public void redoInAnalysis() {
        if (this.analysisMoveInProgress) {
            return;
        }
        final PuzzleViewState freeMoveViewState = this.getFreeMoveViewState();
        this.beforeMakeMove(freeMoveViewState);

        final Integer move = this.activity.redoMoveFromActivity();
        if (move == null) {
            return;
        }

        this.analysisMoveInProgress = true;
        freeMoveViewState.animationState = AnimationState.HUMAN_FREE_MOVE_REDO;

        this.applyMoveForAnalysis(freeMoveViewState, move, false);
    }

    /**
     * Re-reads packs, colours, the piece set, coordinates, legal-dot and confirm-move preferences,
     * for example after settings change.
     */
    public void refreshView() {
        this.initPuzzlePacks();
        this.initBoardColors();
        this.loadCoordinatesPreference();
        this.showLegalMovesIndicator = Utils.getLegalMovesPreferenceValue(activity);
        this.loadConfirmMovePreference();
    }

    /**
     * Clears both analysis flags, re-enabling the arrow and undo or redo if an animation never
     * finished.
     */
    public void resetFlags() {
        this.analysisNavigationInProgress = false;
        this.analysisMoveInProgress = false;
    }

    /**
     * The subclass hook runs before the delegation service resumes.
     */
    public void resumeRefresh() {
        this.gamePaused = false;
        this.doResumeRefresh();
        ChessPuzzleApplication.getDelegationService().resumeService();
    }

    /**
     * Installs the listener for the current mode; the other listener stays unused until a mode
     * switch.
     */
    protected void startRefreshAndSetupListener() {
        setOnTouchListener(getArchPuzzleActivityViewModel().isFreeMove() ? freeMoveTouchListener : moveTouchListener);
    }

    /**
     * Saves which puzzle and pack are loaded and whether the puzzle reached any of the three
     * finished states.
     */
    public void storeLastPuzzle() {
        final GlobalPuzzleState globalState = this.getGlobalState();
        final PuzzleViewState viewState = this.getPuzzleViewState();
        final LastPuzzleState lastPuzzleState = new LastPuzzleState();
        lastPuzzleState.puzzleId = globalState.currentLoadedPuzzle;
        lastPuzzleState.puzzlePackName = globalState.puzzlePackName;
        lastPuzzleState.wasFinished = viewState.puzzleState == PuzzleState.FINISHED_SUCCESS
                || viewState.puzzleState == PuzzleState.FINISHED_FAILURE
                || viewState.puzzleState == PuzzleState.FINISHED_FAILURE_WITH_CONTINUE;
        ChessPuzzleApplication.getInternalStorageService().savePuzzleState(activity, lastPuzzleState);
    }

    /**
     * Creates the free-move copy of the puzzle state once. A quick unlocked check skips the lock
     * in the common case; the second check under the lock stops two callers from both creating a
     * copy. The copy is unlocked with no selection before the listener and mode flag switch.
     */
    public void switchToFreeMoveMode() {
        if (this.getFreeMoveViewState() == null) {
            synchronized (lockSwitch) {
                try {
                    if (getFreeMoveViewState() == null) {
                        this.getArchPuzzleActivityViewModel().setFreeMoveViewState(new PuzzleViewState(this.getPuzzleViewState()));
                        getFreeMoveViewState().readOnly = false;
                        getFreeMoveViewState().moveSquareIndex = -1;
                        setOnTouchListener(freeMoveTouchListener);
                        this.getArchPuzzleActivityViewModel().setFreeMove(true);
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Returns to solving: the solving listener and mode flag are set first, then the free-move
     * state is destroyed, all under the same lock as the switch into free-move mode.
     */
    public void switchToSolutionMode() {
        synchronized (lockSwitch) {
            try {
                setOnTouchListener(moveTouchListener);
                this.getArchPuzzleActivityViewModel().setFreeMove(false);
                destroyFreeMoveState();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Takes back the activity's last free move, mirroring redoInAnalysis: ignored while an
     * analysis move animates, and nothing happens when the activity returns null. Otherwise the
     * move is undone with a reversed animation.
     */
    public void undoInAnalysis() {
        if (this.analysisMoveInProgress) {
            return;
        }
        final PuzzleViewState freeMoveViewState = this.getFreeMoveViewState();
        this.beforeMakeMove(freeMoveViewState);

        final Integer move = this.activity.undoMoveFromActivity();
        if (move == null) {
            return;
        }

        this.analysisMoveInProgress = true;
        freeMoveViewState.animationState = AnimationState.HUMAN_FREE_MOVE_UNDO;
        this.applyMoveForAnalysis(freeMoveViewState, move, true);
    }
}
