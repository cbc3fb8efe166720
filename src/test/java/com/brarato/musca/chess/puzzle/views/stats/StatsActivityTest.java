/*
 * Tests the statistics screen over a rating history built by play. Each play call rates a game
 * against a puzzle rating of 1500 and writes it synchronously through UpdateRatingTask at a local
 * calendar time. openFromDrawer starts StatsActivity from the intent the screen switcher fires.
 * show picks a spinner position, draws the screen at a fixed size and returns the single view then
 * in the chart area. Spinner positions 0 to 3 give the pie, the month bars, the week bars and the
 * day bars, and with no data the chart area holds a text view instead.
 */
package com.brarato.musca.chess.puzzle.views.stats;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.brarato.musca.chess.puzzle.R;
import com.brarato.musca.chess.puzzle.app.ChessPuzzleApplication;
import com.brarato.musca.chess.puzzle.services.delegation.UpdateRatingTask;
import com.brarato.musca.chess.puzzle.services.dto.RatingEntity;
import com.brarato.musca.chess.puzzle.services.dto.RatingLine;
import com.brarato.musca.chess.puzzle.services.glicko2rating.Glicko2Rating;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.PieEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The statistics screen, opened as the main screen's drawer opens it, over a rating history stored
 * the way the main screen stores a finished puzzle.
 */
@RunWith(RobolectricTestRunner.class)
public class StatsActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each play rates from this field and replaces it, so games are chained in call order.
     */
    private Glicko2Rating rating = new Glicko2Rating();

    /**
     * One finished puzzle at the given local time, rated and written as PuzzleActivity.updateRating
     * does.
     */
    private void play(int puzzleId, boolean won, int month, int day, int hour) {
        // The calendar uses the default time zone, so grouping by day, week and month follows
        // local time.
        Calendar calendar = Calendar.getInstance();
        calendar.set(2025, month, day, hour, 0, 0);
        long date = calendar.getTimeInMillis();
        Glicko2Rating newRating = ChessPuzzleApplication.getRatingService().getGlickoUpdatesOnPlayer(rating, 1500f, 60f, won);
        RatingLine ratingLine = new RatingLine(newRating.rating, newRating.ratingDeviation, newRating.volatility,
                rating.rating, newRating.rating - rating.rating, puzzleId, 1500f, 60f, date);
        RatingEntity ratingEntity = new RatingEntity(newRating.rating, newRating.ratingDeviation, newRating.volatility, date);
        // run() writes both records before play returns, so the screen opened later reads all of
        // them.
        new UpdateRatingTask(new AtomicReference<>(context), ratingLine, ratingEntity, null).run();
        rating = newRating;
    }

    private StatsActivity openFromDrawer() {
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        ChessPuzzleApplication.getScreenSwitcherService().showStatistics(main);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(StatsActivity.class.getName(), intent.getComponent().getClassName());
        StatsActivity activity = Robolectric.buildActivity(StatsActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Picks a spinner position and returns what the chart area then holds, after a layout and a
     * draw of the whole screen.
     */
    private View show(StatsActivity activity, int position) {
        ((Spinner) activity.findViewById(R.id.dropdownGroup)).setSelection(position);
        ShadowLooper.idleMainLooper();
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        // Charts are drawn at a fixed 480x800 so their data is laid out as on a device.
        screen.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        LinearLayout statsLayout = activity.findViewById(R.id.statsLayout);
        // Each selection replaces the chart area's content, so exactly one child is expected.
        assertEquals(1, statsLayout.getChildCount());
        return statsLayout.getChildAt(0);
    }

    private static List<Float> heights(BarDataSet set) {
        List<Float> heights = new ArrayList<>();
        for (BarEntry entry : set.getEntries()) {
            heights.add(entry.getY());
        }
        return heights;
    }

    @Test
    public void piesWonAndLostAndBarsThemPerMonthAndDay() {
        // Six games: four won, two lost; four in March and two in April; three on the first March
        // day (two won), one on the second (lost), two on the April day (both won).
        play(1, true, Calendar.MARCH, 3, 10);
        play(2, false, Calendar.MARCH, 3, 11);
        play(3, true, Calendar.MARCH, 3, 15);
        play(4, false, Calendar.MARCH, 5, 9);
        play(5, true, Calendar.APRIL, 10, 20);
        play(6, true, Calendar.APRIL, 10, 21);
        StatsActivity activity = openFromDrawer();

        List<PieEntry> slices = ((PieChart) show(activity, 0)).getData().getDataSet().getEntries();
        assertEquals(Arrays.asList(context.getString(R.string.won_puzzles), context.getString(R.string.lost_puzzles)),
                Arrays.asList(slices.get(0).getLabel(), slices.get(1).getLabel()));
        // Slice 0 counts won games, slice 1 lost ones.
        assertEquals(Arrays.asList(4f, 2f), Arrays.asList(slices.get(0).getValue(), slices.get(1).getValue()));

        BarChart byMonth = (BarChart) show(activity, 1);
        assertEquals(Arrays.asList(4f, 2f), heights(byMonth.getData().getDataSets().get(0)));
        // Bar labels sit between integer x values; 1.5 is the second month's label.
        assertEquals("Apr", byMonth.getXAxis().getFormattedLabel(1.5f));

        BarChart byDay = (BarChart) show(activity, 3);
        List<BarDataSet> sets = byDay.getData().getDataSets(); // played, won, lost
        // Per day: played 3, 1 and 2; won 2, 0 and 2; lost 1, 1 and 0.
        assertEquals(Arrays.asList(3f, 1f, 2f), heights(sets.get(0)));
        assertEquals(Arrays.asList(2f, 0f, 2f), heights(sets.get(1)));
        assertEquals(Arrays.asList(1f, 1f, 0f), heights(sets.get(2)));
        assertEquals(Arrays.asList("03 Mar", "05 Mar", "10 Apr"), Arrays.asList(byDay.getXAxis().getFormattedLabel(0.5f),
                byDay.getXAxis().getFormattedLabel(1.5f), byDay.getXAxis().getFormattedLabel(2.5f)));
    }

    @Test
    public void theFirstWeekBarsOfTwoYearsStayApart() {
        play(1, true, Calendar.JANUARY, 2, 10);
        // Both games are in the same calendar year but in first weeks of different week-years.
        play(2, false, Calendar.DECEMBER, 30, 10); // in the first week of the next year

        BarChart byWeek = (BarChart) show(openFromDrawer(), 2);
        // Two bars of 1 keep the two first weeks apart; one merged bar would read 2.
        assertEquals(Arrays.asList(1f, 1f), heights(byWeek.getData().getDataSets().get(0)));
    }

    @Test
    public void withNoHistoryThePieAndTheBarsShowTheNoDataText() {
        StatsActivity activity = openFromDrawer();
        String noData = context.getString(R.string.no_data_to_display);

        // With no games both the pie and the day bars are replaced by the no-data text.
        assertEquals(noData, ((TextView) show(activity, 0)).getText().toString());
        assertEquals(noData, ((TextView) show(activity, 3)).getText().toString());
    }
}
