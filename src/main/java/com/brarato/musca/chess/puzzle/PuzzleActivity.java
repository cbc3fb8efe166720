/*
 * Runs the main puzzle screen: on first creation it loads the puzzle packs and the saved or next
 * puzzle into the view model, then inflates the board and wires the buttons, switches and drawer.
 * Finishing or resigning a puzzle goes through updateRating, which computes the new rating and
 * queues its storage on the board's delegation thread. The Next button starts a background
 * ComputeNextPuzzleEvent, and the resulting PostNextPuzzleEvent installs the new state on the main
 * thread. In free-move analysis, an engine client that is started on its own thread streams lines
 * back through showVariation, and restartAnalysis and stopAnalysis keep the arrow and the text in
 * step with the board.
 */
package com.brarato.musca.chess.puzzle;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.ViewModelProvider;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.brarato.musca.chess.puzzle.analyze.EngineManagementUtils;
import com.brarato.musca.chess.puzzle.analyze.UciEngineClient;
import com.brarato.musca.chess.puzzle.analyze.VariationEvent;
import com.brarato.musca.chess.puzzle.analyze.VariationUtils;
import com.brarato.musca.chess.puzzle.app.ChessPuzzleApplication;
import com.brarato.musca.chess.puzzle.archviewmodel.ArchPuzzleActivityViewModel;
import com.brarato.musca.chess.puzzle.archviewmodel.ArchPuzzleViewModelPresenter;
import com.brarato.musca.chess.puzzle.consent.GoogleMobileAdsConsentManager;
import com.brarato.musca.chess.puzzle.firebase.AppCenterUtils;
import com.brarato.musca.chess.puzzle.firebase.EventIdUtils;
import com.brarato.musca.chess.puzzle.firebase.FirebaseUtils;
import com.brarato.musca.chess.puzzle.googlegames.AccomplishmentsOutbox;
import com.brarato.musca.chess.puzzle.invalidpuzzle.InvalidPuzzleUtils;
import com.brarato.musca.chess.puzzle.newchesspuzzle.ChessPuzzleV2;
import com.brarato.musca.chess.puzzle.services.DataMigrationService;
import com.brarato.musca.chess.puzzle.services.ScreenSwitcherService;
import com.brarato.musca.chess.puzzle.services.delegation.UpdatePuzzleTriesAndLastPuzzleTask;
import com.brarato.musca.chess.puzzle.services.delegation.UpdateRatingTask;
import com.brarato.musca.chess.puzzle.services.dto.RatingEntity;
import com.brarato.musca.chess.puzzle.services.dto.RatingLine;
import com.brarato.musca.chess.puzzle.services.glicko2rating.Glicko2Rating;
import com.brarato.musca.chess.puzzle.services.nextpuzzle.FailedToGetNextPuzzleEventUtils;
import com.brarato.musca.chess.puzzle.services.nextpuzzle.NextPuzzleWithDataEventUtils;
import com.brarato.musca.chess.puzzle.services.nextpuzzle.NextUtils;
import com.brarato.musca.chess.puzzle.services.nextpuzzle.PuzzleSequenceInfo;
import com.brarato.musca.chess.puzzle.services.nextpuzzle.events.ComputeNextPuzzleEvent;
import com.brarato.musca.chess.puzzle.services.nextpuzzle.events.PostNextPuzzleEvent;
import com.brarato.musca.chess.puzzle.switchfeature.EnginePauseState;
import com.brarato.musca.chess.puzzle.undoredo.UndoRedoState;
import com.brarato.musca.chess.puzzle.utils.ImmutablePair;
import com.brarato.musca.chess.puzzle.utils.RunnableActionBarDrawerToggle;
import com.brarato.musca.chess.puzzle.utils.Utils;
import com.brarato.musca.chess.puzzle.viewmodel.GlobalPuzzleState;
import com.brarato.musca.chess.puzzle.viewmodel.PuzzleState;
import com.brarato.musca.chess.puzzle.viewmodel.PuzzleViewState;
import com.brarato.musca.chess.puzzle.views.AbstractPuzzleActivityView;
import com.brarato.musca.chess.puzzle.views.settings.SettingsActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.Arrays;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The launcher activity and main screen: the board view, its controls, the rating and the drawer
 * that opens the other screens. The puzzle state lives in ArchPuzzleActivityViewModel, so it must
 * be filled before setContentView inflates the board view, which reads it in its constructor.
 */
public class PuzzleActivity extends AppCompatActivity {
    /**
     * Colour of wrong moves in the move list.
     */
    public static final int SGV_COLOR_LOSS = 0xFFE53935;
    /**
     * Used as the retry limit both when the saved puzzle cannot be restored at start and when the
     * background event picks the next puzzle; both calls start counting at 0.
     */
    private static final int NEXT_PUZZLE_MAX_RETRIES = 5;
    /**
     * Request code of the document-tree picker for the data migration; onActivityResult acts only
     * on this code.
     */
    private static final int REQUEST_DATA_MIGRATION = 1;

    /**
     * Heights in pixels: toolbar, top bar, both control rows, the move list's minimum, and at
     * index 4 the most the board view may take, which is the screen height less the others.
     */
    public float[] heightConstraints;
    /**
     * Set once the engine has started; stays null when there is no engine, and the board then
     * draws no arrow.
     */
    public volatile UciEngineClient uciEngineClient;

    /**
     * Holds the solution board's state, the global state (rating, pack, loaded puzzle) and the
     * free-move board's state, and survives configuration changes, so the fields below are rebuilt
     * while it is not.
     */
    private ArchPuzzleActivityViewModel archPuzzleActivityViewModel;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Free-move move history, persisted on each move, undo and redo; it is cleared when analysis
     * starts and when a new puzzle is installed, so it always belongs to the current free-move
     * board.
     */
    private final UndoRedoState undoRedoState = new UndoRedoState();
    /**
     * engineState true means the engine is paused: the pause switch writes its checked state here,
     * and restartAnalysis sends no position while it is set.
     */
    private final EnginePauseState enginePauseState = new EnginePauseState();
    /**
     * Loaded in onCreate, then checked against each new rating and saved locally after every rated
     * puzzle.
     */
    private final AccomplishmentsOutbox accomplishmentsOutbox = new AccomplishmentsOutbox();

    private AbstractPuzzleActivityView puzzleView;
    private DrawerLayout drawerLayout;
    private RunnableActionBarDrawerToggle drawerToggle;
    private TextView ratingTextView;
    private TextView moveListTextView;
    private ProgressBar nextProgressBar;
    private SwitchCompat analyzeSwitch;
    private TextView variationTextView;
    /**
     * The shown engine lines of the analysed position by MultiPV rank, and the best line's depth.
     */
    private final SortedMap<Integer, String> variationLines = new TreeMap<>();
    /**
     * Depth of the latest best line (MultiPV 1); lines of lower rank do not change it, so the
     * header shows the best line's depth.
     */
    private int variationDepth;
    /**
     * Set once the puzzle is over (solved, failed or resigned); only then may the solution be
     * browsed or analysed.
     */
    private boolean puzzleFinished;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firebaseAnalytics = FirebaseUtils.getFirebaseAnalyticsInstance(this);
        // Scoped to this activity, so after a rotation the same instance comes back with its
        // states already filled.
        archPuzzleActivityViewModel = new ViewModelProvider(this).get(ArchPuzzleActivityViewModel.class);
        // After a configuration change the view model still holds the puzzle.
        if (archPuzzleActivityViewModel.getPuzzleViewState() == null) {
            // Order matters: the packs are read first, then the global state, and the puzzle state
            // is built from the global state.
            ArchPuzzleViewModelPresenter.initPuzzlePacks(this);
            ArchPuzzleViewModelPresenter.initGlobalPuzzleState(this);
            // When the stored puzzle cannot be rebuilt, the failure is logged to both analytics
            // back ends and the next puzzle is loaded instead, with retries counted from 0 up to
            // NEXT_PUZZLE_MAX_RETRIES.
            if (!ArchPuzzleViewModelPresenter.initPuzzleStateFromGlobal(this)) {
                GlobalPuzzleState globalState = archPuzzleActivityViewModel.getGlobalPuzzleState();
                InvalidPuzzleUtils.logInvalidPuzzleEvent(firebaseAnalytics, globalState.puzzlePackName, null, globalState.currentLoadedPuzzle, "initPuzzleStateFromGlobal");
                AppCenterUtils.logInvalidPuzzleEventAppCenter(globalState.puzzlePackName, null, globalState.currentLoadedPuzzle, "initPuzzleStateFromGlobal");
                NextUtils.loadNextPuzzleWithRetryOnSingleThread(0, NEXT_PUZZLE_MAX_RETRIES, this);
            }
            // Sounds and the app-start event run only on a fresh view model, not after a
            // configuration change.
            ChessPuzzleApplication.getSoundService().asyncLoadAllSounds(this);
            logEvent(EventIdUtils.EVENT_APP_START);
        }
        ChessPuzzleApplication.getScreenSwitcherService().goFullScreen(this);
        // The height limits are computed from the display and the dimension resources before
        // setContentView inflates the layout.
        initHeightConstraints();
        setContentView(R.layout.activity_puzzle);
        initViews();

        PuzzleViewState viewState = archPuzzleActivityViewModel.getPuzzleViewState();
        // Derives the finished flag from the restored state. For example, a puzzle in
        // FINISHED_FAILURE_WITH_CONTINUE whose moves are not all played gives false, so the user
        // can still resign but cannot yet browse or analyse the solution.
        puzzleFinished = viewState.userGaveUp || viewState.puzzleState == PuzzleState.FINISHED_SUCCESS
                || viewState.puzzleState == PuzzleState.FINISHED_FAILURE
                || (viewState.puzzleState == PuzzleState.FINISHED_FAILURE_WITH_CONTINUE && viewState.getCrtGraphNode().isPuzzleMovesFinished());
        // The view model remembers that the opening move was played, so a rotation does not replay
        // it.
        if (!archPuzzleActivityViewModel.isStartMoveLaunched()) {
            puzzleView.launchStartMoveForPuzzle(AbstractPuzzleActivityView.INITIAL_DELAY);
        }
        // The three persisted states are read from storage on every creation, as they are not kept
        // in the view model.
        undoRedoState.loadState(this);
        enginePauseState.loadState(this);
        accomplishmentsOutbox.loadLocal(this);
        // The switch shows the view model's mode, so after a rotation it matches the board that is
        // shown.
        analyzeSwitch.setChecked(archPuzzleActivityViewModel.isFreeMove());
        ((SwitchCompat) findViewById(R.id.enginePauseSwitch)).setChecked(enginePauseState.engineState);
        updateRatingText();
        // Registration is repeated in onStart and onResume and is undone in onStop, so events
        // reach this screen only while it is started.
        Utils.registerEventBusIfNotRegistered(this);
        // Returns at once; uciEngineClient stays null until the engine's handshake succeeds.
        startChessEngine();

        // A consent error is only logged; the screen carries on either way.
        GoogleMobileAdsConsentManager.getInstance(this).gatherConsent(this, error -> {
            if (error != null) {
                logEvent(EventIdUtils.INITIALIZATION_CONSENT_EVENT_ID);
            }
        });
        // Only on the first creation, so a recreated activity does not open the migration folder
        // picker again.
        if (savedInstanceState == null) {
            startDataMigrationIfNeeded();
        }
    }

    private void initViews() {
        puzzleView = findViewById(R.id.puzzleView);
        ratingTextView = findViewById(R.id.ratingTextView);
        moveListTextView = findViewById(R.id.moveListTextView);
        nextProgressBar = findViewById(R.id.nextProgressBar);
        analyzeSwitch = findViewById(R.id.analyzeSwitch);
        variationTextView = findViewById(R.id.variationTextView);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawerLayout);
        // The toggle keeps the hamburger icon in step with the drawer, and syncState sets its
        // first look.
        drawerToggle = new RunnableActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.main_drawer_open, R.string.main_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        ScreenSwitcherService screenSwitcher = ChessPuzzleApplication.getScreenSwitcherService();
        // The pack screen is given the current pack name, read when the item is tapped rather than
        // when it is bound.
        bindDrawerItem(R.id.drawerPuzzlePacks, EventIdUtils.EVENT_VISIT_PUZZLE_PACKS,
                () -> screenSwitcher.managePuzzlePacks(this, archPuzzleActivityViewModel.getGlobalPuzzleState().puzzlePackName));
        bindDrawerItem(R.id.drawerEloGraph, EventIdUtils.EVENT_ELO_GRAPH, () -> screenSwitcher.showElo(this));
        bindDrawerItem(R.id.drawerStatistics, EventIdUtils.EVENT_STATISTICS, () -> screenSwitcher.showStatistics(this));
        bindDrawerItem(R.id.drawerSettings, EventIdUtils.EVENT_SETTINGS, () -> screenSwitcher.showSettings(this));
        bindDrawerItem(R.id.drawerAbout, EventIdUtils.EVENT_ABOUT, () -> screenSwitcher.showAbout(this));
        bindDrawerItem(R.id.drawerShare, EventIdUtils.EVENT_SHARE,
                () -> ChessPuzzleApplication.getShareService().shareChessPuzzle(this, puzzleView));

        findViewById(R.id.nextButton).setOnClickListener(v -> onNextPressed());
        findViewById(R.id.resignButton).setOnClickListener(v -> onResignPressed());
        // Stepping through the solution is allowed only after the puzzle is over and only on the
        // solution board; see canBrowseSolution.
        findViewById(R.id.solutionBackButton).setOnClickListener(v -> {
            if (canBrowseSolution()) {
                logEvent(EventIdUtils.EVENT_NAVIGATE_BACKWARD_IN_SOLUTION);
                puzzleView.navigateBackward();
            }
        });
        findViewById(R.id.solutionForwardButton).setOnClickListener(v -> {
            if (canBrowseSolution()) {
                logEvent(EventIdUtils.EVENT_NAVIGATE_FORWARD_IN_SOLUTION);
                puzzleView.navigateForward();
            }
        });
        // The tap has already flipped the switch, so it is set back to the view model's mode.
        // Before the puzzle is finished nothing else happens and the switch snaps back; after it,
        // the mode toggles and the switch follows it.
        analyzeSwitch.setOnClickListener(v -> {
            if (puzzleFinished) {
                doPressAnalyzeDependingOnState(true, true);
            }
            analyzeSwitch.setChecked(archPuzzleActivityViewModel.isFreeMove());
        });
        // Undo and redo act only on the free-move board; on the solution board they are ignored.
        findViewById(R.id.undoButton).setOnClickListener(v -> {
            if (archPuzzleActivityViewModel.isFreeMove()) {
                logEvent(EventIdUtils.EVENT_UNDO_IN_ANALYSIS);
                puzzleView.undoInAnalysis();
            }
        });
        findViewById(R.id.redoButton).setOnClickListener(v -> {
            if (archPuzzleActivityViewModel.isFreeMove()) {
                logEvent(EventIdUtils.EVENT_REDO_IN_ANALYSIS);
                puzzleView.redoInAnalysis();
            }
        });
        findViewById(R.id.enginePauseSwitch).setOnClickListener(v -> {
            // Checked means paused. The choice is saved at once so that it survives a restart.
            enginePauseState.engineState = ((SwitchCompat) v).isChecked();
            enginePauseState.saveState(this);
            // Outside analysis only the choice is saved; the engine is not running then, and
            // restartAnalysis reads the flag when analysis starts.
            if (archPuzzleActivityViewModel.isFreeMove()) {
                if (enginePauseState.engineState) {
                    pauseChessEngineForUi();
                } else {
                    restartAnalysis();
                }
            }
        });
    }

    /**
     * The action runs after the drawer has closed.
     */
    private void bindDrawerItem(int viewId, String eventId, Runnable action) {
        // The action is handed to the toggle before the drawer closes, and the toggle runs it
        // after the close animation, so the new screen does not open over a sliding drawer.
        findViewById(viewId).setOnClickListener(v -> {
            logEvent(eventId);
            drawerToggle.setRunnable(action);
            drawerLayout.closeDrawer(GravityCompat.START);
        });
    }

    /**
     * The remaining height is what the other rows leave. For example, on a 1920-pixel-high screen
     * with a 168 toolbar, a 100 top bar, 2 × 120 of controls and a 200 move list, index 4 is 1920
     * − 708 = 1212.
     */
    private void initHeightConstraints() {
        Resources resources = getResources();
        float toolbar = resources.getDimension(R.dimen.main_toolbar_height);
        float topBar = resources.getDimension(R.dimen.main_top_bar_height);
        // Both control rows have the same height, hence the factor 2.
        float controls = 2 * resources.getDimension(R.dimen.main_control_row_height);
        float moveList = resources.getDimension(R.dimen.main_move_list_min_height);
        heightConstraints = new float[]{toolbar, topBar, controls, moveList,
                getDisplayMetrics().heightPixels - toolbar - topBar - controls - moveList};
    }

    private void startDataMigrationIfNeeded() {
        DataMigrationService dataMigrationService = ChessPuzzleApplication.getDataMigrationService();
        // The picker is offered only once the migration has not been recorded as done and only
        // when the old rating file is still in legacy external storage.
        if (!dataMigrationService.wasMigrationAlreadyPerformed(this)
                && ChessPuzzleApplication.getNowUnsupportedInAndroidExternalStorageService().getRatingInfoFile().exists()) {
            // The user's choice of folder arrives in onActivityResult with REQUEST_DATA_MIGRATION.
            dataMigrationService.startIntentForOpenDocumentTree(this, REQUEST_DATA_MIGRATION);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, another request code or a result without data is ignored without a
        // message.
        if (requestCode == REQUEST_DATA_MIGRATION && resultCode == RESULT_OK && data != null) {
            ImmutablePair<Integer, String> result = ChessPuzzleApplication.getDataMigrationService()
                    .performDataMigration(this, data.getData());
            String message;
            // The left value is the result code; on failure the right value is put into the
            // message, so the user sees the reason.
            if (result.getLeft() == DataMigrationService.MIGRATION_CODE_SUCCESS) {
                message = getString(R.string.main_migration_success);
            } else if (result.getLeft() == DataMigrationService.MIGRATION_CODE_ALREADY_MIGRATED) {
                message = getString(R.string.main_migration_already_done);
            } else {
                message = getString(R.string.main_migration_failed, result.getRight());
            }
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Utils.registerEventBusIfNotRegistered(this);
    }

    /**
     * The other screens hand nothing back, so whatever they may have changed (packs, board
     * settings, a reset or migrated rating, keep-screen-on) is read again here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Utils.registerEventBusIfNotRegistered(this);
        ChessPuzzleApplication.getScreenSwitcherService().addKeepScreenOn(this);
        puzzleView.resumeRefresh();
        puzzleView.refreshView();
        GlobalPuzzleState globalState = archPuzzleActivityViewModel.getGlobalPuzzleState();
        // The rating is noted before initRatingOfPlayer reads it again, so a rating replaced
        // elsewhere can be detected by comparing the two.
        float shownRating = globalState.glicko2Rating.rating;
        puzzleView.initRatingOfPlayer(this);
        if (Float.compare(shownRating, globalState.glicko2Rating.rating) != 0) {
            // A rating changed elsewhere (reset, migration) starts with no change, as at a fresh start.
            globalState.ratingChange = 0;
        }
        updateRatingText();
        // Returning to an analysis restarts the search that onPause stopped, on the free-move
        // board's current position.
        if (archPuzzleActivityViewModel.isFreeMove()) {
            restartAnalysis();
        }
    }

    @Override
    protected void onPause() {
        // The last puzzle is stored before the view stops refreshing, so a kill while paused
        // resumes on it.
        puzzleView.storeLastPuzzle();
        puzzleView.pauseRefresh();
        // The engine searches only while the screen is shown.
        pauseChessEngineForUi();
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Unregistering before super.onStop means events posted while the screen is hidden are not
        // delivered here.
        Utils.unregisterBus(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        puzzleView.destroy();
        // The client may still be null here if the engine never started; a start that ends after
        // destruction is cleaned up in startChessEngine.
        EngineManagementUtils.destroyChessEngine(uciEngineClient);
        super.onDestroy();
    }

    public DisplayMetrics getDisplayMetrics() {
        // A new DisplayMetrics is filled from the default display on each call.
        DisplayMetrics metrics = new DisplayMetrics();

        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);

        return metrics;
    }

    public ArchPuzzleActivityViewModel getArchPuzzleActivityViewModel() {
        return archPuzzleActivityViewModel;
    }

    private void logEvent(String eventId) {
        FirebaseUtils.logEvent(firebaseAnalytics, eventId);
        AppCenterUtils.logTypicalEvent(eventId);
    }

    private boolean canBrowseSolution() {
        // Browsing needs a finished puzzle and the solution board, since in analysis the arrows
        // undo and redo instead.
        return puzzleFinished && !archPuzzleActivityViewModel.isFreeMove();
    }

    private void updateRatingText() {
        GlobalPuzzleState globalState = archPuzzleActivityViewModel.getGlobalPuzzleState();
        // The format string gets the current rating and the change from the last rated puzzle.
        ratingTextView.setText(getString(R.string.main_rating, globalState.glicko2Rating.rating, globalState.ratingChange));
    }

    public void updateMoveListTextFromNavigation() {
        // The text comes from the board view's moveListState, which the board updates as the
        // solution is navigated.
        moveListTextView.setText(puzzleView.moveListState.getMoveText());
    }

    /**
     * The first wrong move while retries are on: the puzzle counts as lost now, and finishing it
     * later counts nothing more.
     */
    public void updatePartialFinishState() {
        // puzzleFinished stays false here, so the user can still resign and carry on;
        // onResignPressed then skips a second rating.
        updateRating(false);
    }

    public void updateStateAfterFinishPuzzle(boolean solved) {
        puzzleFinished = true;
        // The flag is set before rating, so it holds even when updateRating returns early for a
        // resigned puzzle.
        updateRating(solved);
    }

    /**
     * Solved after failing; the loss was counted at the first failure.
     */
    public void updateStateAfterFinishPuzzleWithContinue() {
        puzzleFinished = true;
    }

    /**
     * Rates the finished puzzle with Glicko-2 against the puzzle's own rating and deviation, and
     * stores the result, the history record, the played puzzle and the last puzzle on the
     * delegation thread. A resigned puzzle was counted when it was given up.
     */
    private void updateRating(boolean won) {
        PuzzleViewState viewState = archPuzzleActivityViewModel.getPuzzleViewState();
        // Resigning rates before giveUpOnPuzzle, so later finish calls on a given-up puzzle count
        // nothing twice.
        if (viewState.userGaveUp) {
            return;
        }
        GlobalPuzzleState globalState = archPuzzleActivityViewModel.getGlobalPuzzleState();
        ChessPuzzleV2 puzzle = viewState.getChessPuzzle();
        Glicko2Rating oldRating = globalState.glicko2Rating;
        // The player's old rating, deviation and volatility are updated from a single game against
        // the puzzle, whose rating and deviation act as the opponent's.
        Glicko2Rating newRating = ChessPuzzleApplication.getRatingService().getGlickoUpdatesOnPlayer(
                oldRating, puzzle.getPuzzleRating(), puzzle.getPuzzleRatingDeviation(), won);
        // The change is new minus old, for example 1512.5 − 1500 = +12.5; it is shown next to the
        // rating until the next rated puzzle.
        globalState.ratingChange = newRating.rating - oldRating.rating;
        globalState.glicko2Rating = newRating;

        // One timestamp is used for both the history line and the stored rating, so the two
        // records match.
        long now = System.currentTimeMillis();
        RatingLine ratingLine = new RatingLine(newRating.rating, newRating.ratingDeviation, newRating.volatility,
                oldRating.rating, globalState.ratingChange, puzzle.getPuzzleId(), puzzle.getPuzzleRating(),
                puzzle.getPuzzleRatingDeviation(), now);
        RatingEntity ratingEntity = new RatingEntity(newRating.rating, newRating.ratingDeviation, newRating.volatility, now);
        PuzzleSequenceInfo puzzleSequenceInfo = new PuzzleSequenceInfo(
                ChessPuzzleApplication.getMultiPuzzlePacksPuzzlePlaySequenceService().getPuzzleSequencePath(this),
                globalState.puzzlePackName, globalState.currentLoadedPuzzle);
        // The storage tasks run on the board's delegation thread instead of the main thread; they
        // get the application context, which outlives this activity.
        puzzleView.invokeLater(new UpdateRatingTask(new AtomicReference<>(getApplicationContext()), ratingLine, ratingEntity, puzzleSequenceInfo));
        puzzleView.invokeLater(new UpdatePuzzleTriesAndLastPuzzleTask(globalState.currentLoadedPuzzle, globalState.puzzlePackName, getApplicationContext()));

        // Accomplishments are checked against the new rating and the result, and the outbox is
        // saved at once so none are lost on a kill.
        accomplishmentsOutbox.checkAllAccomplishments(newRating.rating, won);
        accomplishmentsOutbox.saveLocal(this);
        updateRatingText();
    }

    private void onNextPressed() {
        // A load in progress ignores further taps, so two next puzzles are not requested at once.
        if (puzzleView.nextPuzzleInProgress) {
            return;
        }
        logEvent(EventIdUtils.EVENT_NEXT_PUZZLE);
        // The engine stops and its arrow goes before the board is left, and the switch is cleared
        // because the new puzzle starts on the solution board.
        stopAnalysis();
        puzzleView.goToNextPuzzle();
        analyzeSwitch.setChecked(false);
    }

    /**
     * Counts as a loss unless the puzzle was already counted (failed once with retries on).
     */
    private void onResignPressed() {
        // Resigning does nothing after the end of the puzzle or while the board has disabled it.
        if (puzzleFinished || !puzzleView.resignActionEnabled) {
            return;
        }
        logEvent(EventIdUtils.EVENT_RESIGN);
        PuzzleViewState viewState = archPuzzleActivityViewModel.getPuzzleViewState();
        // A puzzle failed once with retries on was already rated as lost by
        // updatePartialFinishState, so it is not rated again.
        if (viewState.puzzleState != PuzzleState.FINISHED_FAILURE_WITH_CONTINUE) {
            viewState.puzzleState = PuzzleState.FINISHED_FAILURE;
            // This must run before giveUpOnPuzzle, because updateRating returns early once
            // userGaveUp is set.
            updateRating(false);
        }
        puzzleView.giveUpOnPuzzle();
        puzzleView.closeFindBestMoveSnackbar();
        puzzleFinished = true;
    }

    public void updateVisibilityForNextButtonProgressBar(boolean visible) {
        nextProgressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Picks and loads the next puzzle off the main thread. The event carries a copy of the global
     * state, so the shown puzzle is untouched until onPostNextPuzzleEvent installs the new one.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onComputeNextPuzzleEvent(ComputeNextPuzzleEvent event) {
        try {
            // The event carries its own copy of the global state; it is changed here and installed
            // only on success.
            GlobalPuzzleState globalState = event.getGlobalPuzzleState();
            // The retry count starts at 0 and is limited by NEXT_PUZZLE_MAX_RETRIES.
            PuzzleViewState viewState = NextUtils.getNextPuzzleEnhancedV2(0, this, event.getNextInformation(),
                    NEXT_PUZZLE_MAX_RETRIES, event.getMultiPuzzlePackState(), globalState);
            NextPuzzleWithDataEventUtils.logPuzzleInfoEvent(firebaseAnalytics, globalState.puzzlePackName,
                    String.valueOf(globalState.currentLoadedPuzzle));
            PostNextPuzzleEvent postNextPuzzleEvent = new PostNextPuzzleEvent();
            postNextPuzzleEvent.setPuzzleViewState(viewState);
            postNextPuzzleEvent.setGlobalPuzzleState(globalState);
            // The result goes back over the bus to onPostNextPuzzleEvent, which runs on the main
            // thread.
            Utils.postQuietly(postNextPuzzleEvent);
        } catch (Exception e) {
            FailedToGetNextPuzzleEventUtils.logExceptionInNextPuzzleEvent(firebaseAnalytics, e);
            AppCenterUtils.logExceptionInNextPuzzleEventAppCenter(e);
            // The old puzzle stays.
            runOnUiThread(() -> {
                updateVisibilityForNextButtonProgressBar(false);
                puzzleView.nextPuzzleInProgress = false;
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostNextPuzzleEvent(PostNextPuzzleEvent event) {
        // The global state is set before the view state, so the board reads the new pack and
        // puzzle along with its new position.
        archPuzzleActivityViewModel.setGlobalPuzzleState(event.getGlobalPuzzleState());
        archPuzzleActivityViewModel.setPuzzleViewState(event.getPuzzleViewState());
        // A new puzzle is never finished, which blocks browsing and analysis until it ends.
        puzzleFinished = false;
        puzzleView.initMoveListState();
        updateMoveListTextFromNavigation();
        // The old free-move history is cleared, so undo cannot step into the previous puzzle.
        undoRedoState.persistentClear(this);
        puzzleView.launchStartMoveForPuzzle(AbstractPuzzleActivityView.DELAY_START_MOVE_NEXT_PUZZLE);
        updateVisibilityForNextButtonProgressBar(false);
        // The flag is reset last, after the new puzzle is in place, so a quick tap on Next waits
        // for it.
        puzzleView.nextPuzzleInProgress = false;
    }

    public void freeMoveMakeMoveFromActivity(int move) {
        // Each free move is stored at once, so the history survives a restart.
        undoRedoState.persistentMove(this, move);
    }

    public Integer undoMoveFromActivity() {
        // Returns what the stored history hands back for the board to play.
        return undoRedoState.persistentUndo(this);
    }

    public Integer redoMoveFromActivity() {
        return undoRedoState.persistentRedo(this);
    }

    /**
     * userPressed switches between the solution and the free-move (analysis) board; the board
     * itself calls this with false after each free move, and restartAnalysis has the engine
     * analyse the free-move board's new position. Returns true once the request is handled.
     */
    public boolean doPressAnalyzeDependingOnState(boolean userPressed, boolean restartAnalysis) {
        // Only a press of the switch changes the mode; the board's own calls, with false, can only
        // restart the analysis.
        if (userPressed) {
            if (!archPuzzleActivityViewModel.isFreeMove()) {
                logEvent(EventIdUtils.EVENT_ANALYZE_START);
                // The free-move board starts from the puzzle's position, so older moves cannot be
                // undone on it.
                undoRedoState.persistentClear(this);
                puzzleView.switchToFreeMoveMode();
            } else {
                logEvent(EventIdUtils.EVENT_ANALYZE_STOP);
                stopAnalysis();
                puzzleView.switchToSolutionMode();
                puzzleView.resetFlags();
            }
        }
        // The analysis restarts only on the free-move board, whichever board was shown before the
        // press.
        if (restartAnalysis && archPuzzleActivityViewModel.isFreeMove()) {
            restartAnalysis();
        }
        return true;
    }

    /**
     * Called before an undo or redo animation on the free-move board: the search of the position
     * being left stops, so its arrow goes.
     */
    public void pauseChessEngineForUi() {
        // The null check covers the time before the engine has answered and devices on which it
        // never starts.
        if (uciEngineClient != null) {
            uciEngineClient.stopAnalysis();
        }
    }

    /**
     * Called when that animation ends; the board then calls doPressAnalyzeDependingOnState(false,
     * true), which analyses the new position, so nothing is left to do here.
     */
    public void resumeAnalysisForUi() {
    }

    /**
     * Starts the engine off the main thread, as the handshake blocks. The client is handed to the
     * screen only once the engine answers, so uciEngineClient stays null when there is none.
     */
    private void startChessEngine() {
        // The engine reports lines on its own thread, so each one is passed to showVariation on
        // the UI thread.
        final UciEngineClient client = new UciEngineClient(this,
                (fen, multiPv, variation) -> runOnUiThread(() -> showVariation(fen, multiPv, variation)));
        new Thread(() -> {
            // Blocks this thread until the engine answers or fails.
            final boolean started = client.startEngine();
            runOnUiThread(() -> {
                // If the activity died during the handshake, onDestroy found no client, so it is
                // destroyed here.
                if (isDestroyed()) {
                    EngineManagementUtils.destroyChessEngine(client);
                    return;
                }
                // A failed start leaves uciEngineClient null, which restartAnalysis reports as an
                // unavailable engine.
                if (started) {
                    uciEngineClient = client;
                }
                // An analysis that was open before the engine was ready starts now on the current
                // position.
                if (archPuzzleActivityViewModel.isFreeMove()) {
                    restartAnalysis();
                }
            });
        }, "uciEngineStartThread").start();
    }

    /**
     * Forgets the lines, arrow and text of the last position and has the engine analyse the
     * free-move board, unless it is paused; without an engine the variation text says so.
     */
    private void restartAnalysis() {
        // The old position's arrow and lines are cleared first, so nothing stale shows while the
        // new search starts.
        puzzleView.analysisFen = null;
        puzzleView.analysisMove = null;
        variationLines.clear();
        variationTextView.setText(null);
        variationTextView.setVisibility(View.VISIBLE);
        // Without an engine the text says so; while the engine is paused the text stays empty and
        // no search starts.
        if (uciEngineClient == null) {
            variationTextView.setText(R.string.main_engine_unavailable);
        } else if (!enginePauseState.engineState) {
            // The engine is given the free-move board's position as FEN, and showVariation later
            // compares against the same string.
            uciEngineClient.analyse(archPuzzleActivityViewModel.getFreeMoveViewState().chessBoard.getFenString());
        }
    }

    /**
     * Leaving analysis: the search stops and its arrow and text go.
     */
    private void stopAnalysis() {
        pauseChessEngineForUi();
        puzzleView.analysisFen = null;
        puzzleView.analysisMove = null;
        variationLines.clear();
        // The text is hidden here, while restartAnalysis shows it again.
        variationTextView.setVisibility(View.GONE);
    }

    /**
     * Shows an engine line of the running search if it is for the free-move board's position:
     * the best line gives the board's arrow, and each line its row of the variation text, in the
     * notation and length the settings choose.
     */
    private void showVariation(String fen, int multiPv, VariationEvent variation) {
        PuzzleViewState freeMoveViewState = archPuzzleActivityViewModel.getFreeMoveViewState();
        // Drops lines from a stopped search or from a position the board has already left, since
        // the engine may still report while a new search starts.
        if (uciEngineClient == null || !uciEngineClient.inProgress
                || freeMoveViewState == null || !fen.equals(freeMoveViewState.chessBoard.getFenString())) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The slider stores its progress; the length shown to the user is progress + 1.
        int length = prefs.getInt(SettingsActivity.PREF_VARIATION_LENGTH, 9) + 1;
        // Taking the lesser of the two lengths keeps a short line from being padded with nulls.
        String[] moves = Arrays.copyOf(variation.moves, Math.min(length, variation.moves.length));
        String line = prefs.getBoolean(SettingsActivity.PREF_SHORT_ALGEBRAIC_NOTATION, true)
                ? VariationUtils.convertMainLineAsShortAlgebraicNotation(fen, moves)
                : VariationUtils.convertMainLineAsLongAlgebraicNotation(fen, moves);
        // Only the best line sets the arrow (its first move) and the depth in the header.
        if (multiPv == 1) {
            puzzleView.analysisFen = fen;
            puzzleView.analysisMove = variation.moves[0];
            variationDepth = variation.depth;
        }
        // The TreeMap is ordered by rank, so the rows always appear as 1, 2, 3 whatever order they
        // arrive in; a newer line of the same rank replaces the old one.
        variationLines.put(multiPv, "(" + variation.evaluation + ")" + VariationUtils.SPACER + line);
        // The text is rebuilt in full on each line: the depth header first, then one row for each
        // rank.
        StringBuilder text = new StringBuilder(VariationUtils.DEPTH_OUTPUT).append(variationDepth);
        for (String shownLine : variationLines.values()) {
            text.append(VariationUtils.NEW_LINE).append(shownLine);
        }
        variationTextView.setText(text);
    }
}
