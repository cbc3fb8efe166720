/*
 * Shows the player's rating history as a line graph, with a spinner that chooses the time window.
 * onCreate loads the full history into eloHistory. Each spinner selection runs showPeriod, which
 * either reuses that history or derives a shorter one from it, then plots it and writes a "start -
 * end" rating label. onPause saves the chosen position in preferences. onResume rebuilds the
 * spinner and restores that position. onDestroy releases the history when the activity is
 * finishing.
 */
package com.brarato.musca.chess.puzzle.views.elo;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.Viewport;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.brarato.musca.chess.puzzle.R;
import com.brarato.musca.chess.puzzle.app.ChessPuzzleApplication;
import com.brarato.musca.chess.puzzle.elograph.EloHistory;
import com.brarato.musca.chess.puzzle.elograph.EloHistoryItem;
import com.brarato.musca.chess.puzzle.firebase.FirebaseUtils;
import com.brarato.musca.chess.puzzle.services.glicko2rating.Glicko2RatingCalculator;
import com.brarato.musca.chess.puzzle.utils.Utils;

import java.util.Calendar;
import java.util.ListIterator;

public class EloActivity extends AppCompatActivity
{
    public FirebaseAnalytics firebaseAnalytics;
    /**
     * The full history. Position 0 reuses it as it is; the shorter windows pass it to initData as
     * their source. It is set to null by onDestroy when the activity finishes.
     */
    public volatile EloHistory eloHistory;

    /**
     * Found in setupGraph, which has to run before the spinner's listener fires, because the
     * listener plots into this graph and scrolls it.
     */
    private GraphView graphView;

    /**
     * Positions outside the string array are ignored, which leaves the graph and label as they
     * were. Positions 1 to 4 map to 7, 3, 2 and 1 days back; any higher position in range means
     * one hour back.
     */
    private void showPeriod(int itemId, final String[] spinnerValues)
    {
       if (itemId >= 0 && itemId < spinnerValues.length)
       {
           //ItemId 0 is always the entire elo history
           //Every other itemId the user is looking at the last amount of time
           final EloHistory currentHistory;
           if (itemId == 0)
           {
               // It's 0 so, the data can be only in memory. No reason to regenerate it every time from disk
               if (eloHistory == null || eloHistory.eloItems == null || eloHistory.eloItems.size() != eloHistory.elementsCount)
                   eloHistory = new EloHistory(this);
               currentHistory = eloHistory;
           }
           else
           {
               // A separate history object, filled by initData from the cut-off time and the full
               // history, so the full copy is left in place.
               currentHistory = new EloHistory(false);
               final long now = System.currentTimeMillis();
               Calendar startDate;
               if (itemId == 1)
                   startDate = daysAgo(7, now);
               else if (itemId == 2)
                   startDate = daysAgo(3, now);
               else if (itemId == 3)
                   startDate = daysAgo(2, now);
               else if (itemId == 4)
                   startDate = daysAgo(1, now);
               else
                   startDate = hoursAgo(1, now);

               currentHistory.initData(startDate, eloHistory);
           }

           plotHistory(currentHistory);
           updateExplanation(currentHistory);
       }
    }

    /**
     * Calendar.DATE steps whole calendar days in the default time zone, so across a
     * daylight-saving change one day back can be 23 or 25 hours.
     */
    private Calendar daysAgo(int days,long now)
    {
        final Calendar from = Calendar.getInstance();
        from.setTimeInMillis(now);
        from.add(Calendar.DATE, -days);
        return from;
    }

    private Calendar hoursAgo(int hours,long now)
    {
        final Calendar from = Calendar.getInstance();
        from.setTimeInMillis(now);
        from.add(Calendar.HOUR_OF_DAY, -hours);

        return from;
    }

    /**
     * Index 0 gives the first rating and elementsCount - 1 the last, formatted to one decimal. Any
     * exception, such as index -1 on an empty history, returns "", which updateExplanation treats
     * as having no label.
     */
    private String ratingText(EloHistory eloHistory, boolean start)
    {
        try
        {
            final int idx = start ? 0 : eloHistory.elementsCount - 1;
            return Utils.decimalFloatToString(eloHistory.eloItems.get(idx).rating, 1);
        }
        catch (Exception ignore)
        {
            return "";
        }
    }

    /**
     * Right edge of the first x window: small series are shown whole and larger ones show a
     * shrinking share. Examples: 0 or 1 gives 1, 8 gives 8, 15 gives 7, 50 gives 16, 500 gives
     * 125, 2000 gives 400 and 60000 gives 6666.
     */
    private int maxXBound(int slots)
    {
        if (slots <= 1)
            return 1;

        if (slots <= 10)
            return slots;

        if (slots < 20)
            return slots / 2;

        if (slots < 100)
            return slots / 3;

        if (slots < 1000)
            return slots / 4;

        if (slots < 5000)
            return slots / 5;

        if (slots < 10000)
            return slots / 6;

        if (slots < 20000)
            return slots / 7;

        if (slots < 50000)
            return slots / 8;

        return slots / 9;
    }

    /**
     * Expects elementsCount to match the list size. For the first item, ++k makes k 0 before the
     * right side is evaluated, so x = k + 1 = 1; the third item goes into data[2] at x 3.
     */
    private DataPoint[]  toDataPoints(EloHistory eloHistory)
    {
        final DataPoint[] data = new DataPoint[eloHistory.elementsCount];
        int k = -1;

        for (final ListIterator<EloHistoryItem> iter = eloHistory.eloItems.listIterator(); iter.hasNext(); )
        {
            final EloHistoryItem item = iter.next();
            data[++k] = new DataPoint(k + 1, item.rating); // x values start at 1
        }

        return data;
    }

    /**
     * onCreate calls this with false and onResume with true, so each resume sets a new adapter and
     * listener and only then restores the saved position.
     */
    private void setupPeriodSpinner(boolean initialize)
    {
        final Spinner progressPeriodSpinner = findViewById(R.id.dropdownPeriod);
        final String[] spinnerValues = getResources().getStringArray(R.array.elo_progress_spinner_values);
        final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.elo_progress_spinner_values,
                android.R.layout.simple_dropdown_item_1line);
        progressPeriodSpinner.setAdapter(adapter);

        progressPeriodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                EloActivity.this.showPeriod(position, spinnerValues);
                // plotHistory pins the window to start at x 1, so scrolling to the end afterwards
                // brings the newest points into view.
                graphView.getViewport().scrollToEnd();
            }

            public void onNothingSelected(AdapterView<?> parent) {}
        });


        if (initialize)
        {
            try
            {
                final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                int defaultValue = 0;
                int selection = sharedPref.getInt("elo_activity_stats_index", defaultValue);
                // A stored index outside the current array falls back to 0, the full history.
                selection = selection < 0 || selection >= spinnerValues.length ? 0 : selection;
                progressPeriodSpinner.setSelection(selection);
            }
            catch (Exception ignore) { }
        }
    }

    private void initAnalytics()
    {
        firebaseAnalytics = FirebaseUtils.getFirebaseAnalyticsInstance(this);
    }

    /**
     * Zooming and scrolling work on the x axis only, so the rating axis keeps its own range while
     * the user pans through time.
     */
    private void setupGraph()
    {
        graphView = findViewById(R.id.eloGraph);

        final Viewport gvViewPort = graphView.getViewport();
        gvViewPort.setScalable(true);
        gvViewPort.setScalableY(false);
        gvViewPort.setScrollable(true);
        gvViewPort.setScrollableY(false);

        graphView.getGridLabelRenderer().setNumHorizontalLabels(3);
        graphView.getGridLabelRenderer().setHumanRounding(true,true);
    }

    private void updateExplanation(EloHistory eloHistory)
    {
        final TextView progressExplanation = findViewById(R.id.textProgressExplanation);

        final String from;
        // When the shown history holds as many items as the full one (always true for position 0),
        // the start label is the default rating (1500.0) rather than the first stored rating.
        if (eloHistory.elementsCount ==  this.eloHistory.elementsCount)
        {
            from = Utils.decimalFloatToString(Glicko2RatingCalculator.DEFAULT_RATING, 1);
        }
        else
            from = ratingText(eloHistory, true);
        final String to = ratingText(eloHistory, false);

        // If either end is empty, the label is cleared instead of showing only half a range.
        if (!from.isEmpty() && !to.isEmpty())
            progressExplanation.setText(from + " - " + to);
        else
            progressExplanation.setText("");
    }

    /**
     * Removes any earlier series so only the selected window is drawn. It then fixes the x range
     * from 1, matching toDataPoints, to maxXBound of the point count.
     */
    private void plotHistory(EloHistory eloHistory)
    {
        final DataPoint[] data = toDataPoints(eloHistory);

        @SuppressWarnings("unchecked")
	final LineGraphSeries<DataPoint> series = new LineGraphSeries<>(data);

        styleSeries(series);

        graphView.removeAllSeries();
        graphView.addSeries(series);

        graphView.getViewport().setXAxisBoundsManual(true);
        graphView.getViewport().setMinX(1);
        graphView.getViewport().setMaxX(maxXBound(data.length));
    }

    private void styleSeries(LineGraphSeries<DataPoint> series)
    {
        series.setDrawBackground(false);
        // Converts 2 dp to pixels and rounds the result. For example, at 3 pixels per dp the line
        // is 6 px thick and each point has an 8 px radius.
        final int width = Math.round(Utils.getPixelsFromDP(getResources(),2));
        series.setThickness(width);
        series.setColor(Color.rgb(0,191,255));
        series.setDrawAsPath(false);
        series.setDrawDataPoints(true);
        series.setDataPointsRadius(width + 2);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ChessPuzzleApplication.getScreenSwitcherService().goFullScreen(this);
        initAnalytics();

        // The full history is loaded before the layout and spinner exist, so the first showPeriod
        // call already has a source for initData.
        eloHistory = new EloHistory(this);
        setContentView(R.layout.elo_portrait_layout);

        setupGraph();
        Utils.initAndroidToolbarWithText(this,getString(R.string.eloProgressText));
        // No saved position is restored here; onResume does that through setupPeriodSpinner(true).
        setupPeriodSpinner(false);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Released only when the activity is finishing, not when it is destroyed to be recreated.
        if (isFinishing() && eloHistory != null)
        {
            eloHistory.destroy();
            eloHistory = null;
        }

    }

    @Override
    protected void onPause()
    {
        super.onPause();
        try
        {
            final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            final SharedPreferences.Editor editor = sharedPref.edit();
            // The saved position is read back under the same key by setupPeriodSpinner(true) in
            // the next onResume.
            final int currentSpinnerId = ((Spinner)findViewById(R.id.dropdownPeriod)).getSelectedItemPosition();
            editor.putInt("elo_activity_stats_index", currentSpinnerId);
            editor.apply();
        }
        catch (Exception ignore) { }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        try
        {
            setupPeriodSpinner(true);
        }
        catch (Exception ignore) { }
    }
}
