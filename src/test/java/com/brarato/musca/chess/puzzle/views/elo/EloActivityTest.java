/*
 * Tests the Elo screen end to end over a rating history built by play. Each play call rates a
 * puzzle with the app's rating service, writes it through UpdateRatingTask on the test thread, and
 * records the expected rating in ratings. openFromDrawer starts EloActivity from the intent the
 * screen switcher fires, and plotted lays out and draws the screen before reading the graph's
 * single series. The rating field chains each play onto the previous result, so play calls go in
 * time order and before the screen opens.
 */
package com.brarato.musca.chess.puzzle.views.elo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.brarato.musca.chess.puzzle.R;
import com.brarato.musca.chess.puzzle.app.ChessPuzzleApplication;
import com.brarato.musca.chess.puzzle.services.delegation.UpdateRatingTask;
import com.brarato.musca.chess.puzzle.services.dto.RatingEntity;
import com.brarato.musca.chess.puzzle.services.dto.RatingLine;
import com.brarato.musca.chess.puzzle.services.glicko2rating.Glicko2Rating;
import com.brarato.musca.chess.puzzle.utils.Utils;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.Series;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The Elo graph, opened as the main screen's drawer opens it, over a rating history stored the way
 * the main screen stores a finished puzzle.
 */
@RunWith(RobolectricTestRunner.class)
public class EloActivityTest {

    private static final long MINUTE = 60_000L;
    /**
     * MINUTE is a long, so the product is computed in long: 86,400,000 ms.
     */
    private static final long DAY = 24 * 60 * MINUTE;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Starts at a fresh default rating; each play replaces it, so every game is rated from the one
     * before.
     */
    private Glicko2Rating rating = new Glicko2Rating();
    /**
     * Expected plotted values in play order, index 0 being the oldest game.
     */
    private final List<Float> ratings = new ArrayList<>();

    /**
     * One finished puzzle at the given time, rated and written as PuzzleActivity.updateRating does.
     */
    private void play(int puzzleId, float puzzleRating, boolean won, long date) {
        // The rating before the game is kept in rating until the end of the method, so the change
        // stored below is new minus old.
        Glicko2Rating newRating = ChessPuzzleApplication.getRatingService().getGlickoUpdatesOnPlayer(rating, puzzleRating, 60f, won);
        RatingLine ratingLine = new RatingLine(newRating.rating, newRating.ratingDeviation, newRating.volatility,
                rating.rating, newRating.rating - rating.rating, puzzleId, puzzleRating, 60f, date);
        RatingEntity ratingEntity = new RatingEntity(newRating.rating, newRating.ratingDeviation, newRating.volatility, date);
        // run() is called directly, so both records are written before play returns and no
        // background thread is involved.
        new UpdateRatingTask(new AtomicReference<>(context), ratingLine, ratingEntity, null).run();
        rating = newRating;
        ratings.add(newRating.rating);
    }

    private ActivityController<EloActivity> openFromDrawer() {
        // A plain Activity gives showElo something to start from; Robolectric records the started
        // intent instead of launching it, and it is read back below.
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        ChessPuzzleApplication.getScreenSwitcherService().showElo(main);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Fails early if showElo started some other screen.
        assertEquals(EloActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<EloActivity> controller = Robolectric.buildActivity(EloActivity.class, intent).setup();
        // Runs whatever the activity posted to the main thread during setup, so the graph is
        // filled before any assertion.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private void select(EloActivity activity, int position) {
        ((Spinner) activity.findViewById(R.id.dropdownPeriod)).setSelection(position);
        // The spinner's selection listener runs from the main looper, so it is idled before the
        // graph is read.
        ShadowLooper.idleMainLooper();
    }

    /**
     * The plotted ratings, after a layout and a draw of the whole screen.
     */
    private List<Float> plotted(EloActivity activity) {
        View screen = activity.getWindow().getDecorView();
        // A fixed 480x800 size gives the graph a non-zero area, so it lays out and draws its
        // series as on a device.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        screen.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));

        List<Series> series = ((GraphView) activity.findViewById(R.id.eloGraph)).getSeries();
        assertEquals(1, series.size());
        List<Float> values = new ArrayList<>();
        // The full double range returns every point, whatever part of the x axis the viewport
        // shows.
        for (Iterator<DataPointInterface> it = series.get(0).getValues(-Double.MAX_VALUE, Double.MAX_VALUE); it.hasNext(); ) {
            // Y is narrowed to float so the list compares equal to the Float values in ratings.
            values.add((float) it.next().getY());
        }
        return values;
    }

    private String explanation(EloActivity activity) {
        return ((TextView) activity.findViewById(R.id.textProgressExplanation)).getText().toString();
    }

    private static String oneDecimal(float value) {
        return Utils.decimalFloatToString(value, 1);
    }

    @Test
    public void graphsTheStoredRatingsOfTheChosenPeriodAndKeepsThePeriod() {
        // Times are relative to now, so each period holds a known subset: games 1 and 2, nine days
        // back, fall outside the last 7 days; games 4 and 5, at 30 and 10 minutes back, are the
        // only ones inside the last hour.
        long now = System.currentTimeMillis();
        play(1, 1400f, true, now - 9 * DAY);
        play(2, 1600f, false, now - 9 * DAY + 60 * MINUTE);
        play(3, 1500f, true, now - 5 * DAY);
        play(4, 1450f, false, now - 30 * MINUTE);
        play(5, 1700f, true, now - 10 * MINUTE);

        ActivityController<EloActivity> controller = openFromDrawer();
        EloActivity activity = controller.get();
        assertEquals(ratings, plotted(activity));
        // Over the whole history the range opens at 1500.0, not at ratings.get(0), which is the
        // rating after the first game.
        assertEquals("1500.0 - " + oneDecimal(ratings.get(4)), explanation(activity));

        select(activity, 1); // last 7 days
        assertEquals(ratings.subList(2, 5), plotted(activity));
        // For a shorter period the range runs from the first plotted rating to the last.
        assertEquals(oneDecimal(ratings.get(2)) + " - " + oneDecimal(ratings.get(4)), explanation(activity));

        select(activity, 5); // last hour
        assertEquals(ratings.subList(3, 5), plotted(activity));
        controller.pause().stop().destroy();
        // Closing the screen stores the spinner position under this key; the -1 default would show
        // that nothing was stored.
        assertEquals(5, PreferenceManager.getDefaultSharedPreferences(context).getInt("elo_activity_stats_index", -1));

        // A fresh activity from the same drawer path must restore position 5 from the stored
        // value.
        EloActivity reopened = openFromDrawer().get();
        assertEquals(5, ((Spinner) reopened.findViewById(R.id.dropdownPeriod)).getSelectedItemPosition());
        assertEquals(ratings.subList(3, 5), plotted(reopened));
        assertEquals(oneDecimal(ratings.get(3)) + " - " + oneDecimal(ratings.get(4)), explanation(reopened));
    }

    @Test
    public void withNoHistoryTheGraphIsEmptyAndTheRangeBlank() {
        EloActivity activity = openFromDrawer().get();

        // With no stored games the series holds no points and the range text is empty rather than
        // a formatted number.
        assertEquals(new ArrayList<Float>(), plotted(activity));
        assertEquals("", explanation(activity));
    }
}
