/*
 * Shows the player's puzzle results as charts, chosen from a spinner: a won-versus-lost pie chart,
 * or grouped bar charts by month, week or day. onCreate loads GameStats once and records its item
 * count. Each chart method reloads only when that cached list is missing or its size has changed.
 * Every redraw empties the statsLayout container and clears both chart fields before creating a
 * new chart, so only one chart is shown at a time. When there is nothing to plot, a centred text
 * message is shown in place of a chart.
 */
package com.brarato.musca.chess.puzzle.views.stats;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.brarato.musca.chess.puzzle.R;
import com.brarato.musca.chess.puzzle.app.ChessPuzzleApplication;
import com.brarato.musca.chess.puzzle.firebase.FirebaseUtils;
import com.brarato.musca.chess.puzzle.stats.BarChartData;
import com.brarato.musca.chess.puzzle.stats.ByDayStatsStrategy;
import com.brarato.musca.chess.puzzle.stats.ByMonthStatsStrategy;
import com.brarato.musca.chess.puzzle.stats.ByWeekStatsStrategy;
import com.brarato.musca.chess.puzzle.stats.GameStats;
import com.brarato.musca.chess.puzzle.stats.GameStatsItem;
import com.brarato.musca.chess.puzzle.stats.IStatsStrategy;
import com.brarato.musca.chess.puzzle.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class StatsActivity extends AppCompatActivity {

    /**
     * Loaded in onCreate and reloaded by loadStatsIfNeeded; gameStatsSize holds the item count at
     * the last load and is compared against the live list size.
     */
    public GameStats gameStats;
    public int gameStatsSize;
    public FirebaseAnalytics firebaseAnalytics;

    /**
     * With three bars per group, 3 × (0.28 + 0.03) + 0.07 = 1.0, so each group spans exactly one x
     * unit, matching the x-axis granularity of 1 and the range 0..statsMapSize.
     */
    public static final float GROUP_SPACE = 0.07f;
    public static final float BAR_SPACE = 0.03f;
    public static final float BAR_WIDTH = 0.28f;
    public static final int BAR_BORDER_COLOR = Color.rgb(96, 106, 105);

    /**
     * The same won and lost colours are used by the pie and bar charts, so the series look alike
     * in both views.
     */
    private static final int winColor = ColorTemplate.rgb("#2E7D32");
    private static final int lossColor = ColorTemplate.rgb("#C2185B");
    private static final int playedColor = Color.rgb(0, 191, 255);

    public BarChart barChart;
    public PieChart pieChart;

    /**
     * Applies the shared look (colour, 1-pixel border, value text size 14) to one series of bars.
     */
    private BarDataSet createBarDataSet(String label, List entries, int color) {

        BarDataSet dataSet = new BarDataSet(entries, label);

        dataSet.setColor(color);
        dataSet.setBarBorderColor(BAR_BORDER_COLOR);
        dataSet.setBarBorderWidth(1);
        dataSet.setValueTextSize(14);

        return dataSet;
    }

    /**
     * The null check covers the first display, when no chart exists yet; any exception thrown by
     * clear is ignored so a redraw can continue.
     */
    private void clearBarChart(BarChart barChart) {

        if (Objects.nonNull(barChart)) {

            try {
                barChart.clear();
            } catch (Exception e) {

            }
        }
    }

    private void clearPieChart(PieChart pieChart) {

        if (Objects.nonNull(pieChart)) {

            try {
                pieChart.clear();
            } catch (Exception e) {

            }
        }
    }

    /**
     * The strategy buckets the stats items into bar entries, x-axis labels, the highest count and
     * the last group. The chart is then built from those values and scrolled to the most recent
     * group.
     */
    private void showBarChart(IStatsStrategy statsStrategy) {

        this.loadStatsIfNeeded(this);
        BarChartData barChartData = statsStrategy.calculateBarChartData(this.gameStats.gameStatsItems);

        // No buckets to plot: the container is replaced by a "no data" label, and any previous
        // chart objects are left uncleared.
        if (barChartData.statsMapSize <= 0) {
            LinearLayout ll = findViewById(R.id.statsLayout);
            ll.removeAllViews();

            TextView txtNoData = new TextView(this);
            txtNoData.setTextColor(Color.WHITE);
            txtNoData.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            txtNoData.setText(getResources().getString(R.string.no_data_to_display));
            txtNoData.setGravity(Gravity.CENTER);

            ll.addView(txtNoData, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            ll.invalidate();
            return;
        }

        // The old chart views are removed from the container and both chart objects are cleared
        // before a fresh BarChart is created.
        LinearLayout statsLayout = findViewById(R.id.statsLayout);
        statsLayout.removeAllViewsInLayout();

        // Clear previous chart if any
        clearBarChart(barChart);
        // Clear previous chart if any
        clearPieChart(pieChart);

        // create a new chart object
        this.barChart = new BarChart(this);

        BarDataSet wonPuzzlesBarDataSet = this.createBarDataSet(getResources().getString(R.string.won_puzzles), barChartData.wonBarEntries, winColor);
        BarDataSet lostPuzzlesBarDataSet = this.createBarDataSet(getResources().getString(R.string.lost_puzzles), barChartData.lostBarEntries, lossColor);
        BarDataSet playedPuzzlesBarDataSet = this.createBarDataSet(getResources().getString(R.string.played_puzzles), barChartData.playedBarEntries, playedColor);

        // Series order sets the bar order inside each group: played, then won, then lost.
        BarData barData = new BarData(playedPuzzlesBarDataSet, wonPuzzlesBarDataSet, lostPuzzlesBarDataSet);
        barData.setBarWidth(BAR_WIDTH);
        barData.setDrawValues(true);
        barData.setValueTextColor(Color.WHITE);

        barChart.setData(barData);
        barChart.setDrawValueAboveBar(true);
        barChart.setDrawBarShadow(false);

        // The number of groups that fit the screen width is the width in pixels divided by the
        // pixel value returned for 150. If that value is 300 on a 1080-pixel-wide screen, 3 groups
        // fit; the maximum visible range is never below 2.
        int itemWidthPixels = (int) Utils.getPixelsFromDP(this.getResources(), 150);
        int numberOfVisibleItems = this.getDisplayMetrics().widthPixels / itemWidthPixels;
        barChart.setVisibleXRange(1, Math.max(2, numberOfVisibleItems));
        barChart.setFitBars(false);

        XAxis xAxis = barChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setAvoidFirstLastClipping(true);

        xAxis.setEnabled(true);

        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(true);
        xAxis.setDrawLimitLinesBehindData(false);

        xAxis.setDrawLabels(true);
        xAxis.setCenterAxisLabels(true);
        xAxis.setGranularity(1f);
        xAxis.setGranularityEnabled(true);

        // Group i occupies x from i to i + 1, so 0..statsMapSize shows every group; centred labels
        // then sit under the middle of each group.
        xAxis.setAxisMinimum(0f);
        xAxis.setAxisMaximum(barChartData.statsMapSize);

        xAxis.setGridLineWidth(1.5f);
        xAxis.setAxisLineWidth(1.5f);
        xAxis.setTextColor(Color.WHITE);
        xAxis.setAxisLineColor(Color.WHITE);
        xAxis.setGridColor(Color.WHITE);

        xAxis.setValueFormatter(barChartData.formatter);

        YAxis leftAxis = barChart.getAxisLeft();
        leftAxis.setEnabled(true);
        leftAxis.setDrawAxisLine(true);
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawLimitLinesBehindData(false);
        leftAxis.setDrawLabels(true);
        leftAxis.setGranularity(1f);
        leftAxis.setGranularityEnabled(true);
        leftAxis.setAxisLineColor(Color.WHITE);
        leftAxis.setAxisMinimum(0f);
        // The y-axis top is taken from the strategy's maximum, so every bar fits without
        // auto-scaling.
        leftAxis.setAxisMaximum(barChartData.maximum);
        leftAxis.setDrawZeroLine(false);
        leftAxis.setTextColor(Color.WHITE);
        leftAxis.setGridColor(Color.WHITE);
        leftAxis.setZeroLineColor(Color.WHITE);
        leftAxis.setZeroLineWidth(1.5f);
        leftAxis.setAxisLineWidth(1f);

        barChart.getAxisRight().setEnabled(false);

        // Must run after setData; starting at x = 0 with the spacings above, each group fills one
        // x unit.
        barChart.groupBars(0f, GROUP_SPACE, BAR_SPACE);

        styleBarLegend();

        Description description = barChart.getDescription();
        description.setEnabled(false);

        barChart.setNoDataText(getResources().getString(R.string.no_data_to_display));
        barChart.setNoDataTextColor(Color.WHITE);

        barChart.setLogEnabled(false);

        barChart.setDrawValueAboveBar(true);
        barChart.setDrawBarShadow(false);

        barChart.setPinchZoom(false);

        statsLayout.addView(barChart, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // Day view keeps 400 ms; week and month views, which have fewer groups to cross, scroll
        // faster.
        long animationDuration = 400;

        if (statsStrategy instanceof ByWeekStatsStrategy) {
            animationDuration = 250;
        } else if (statsStrategy instanceof ByMonthStatsStrategy) {
            animationDuration = 100;
        }

        // Scrolls to the right end of the x range, centred on the last group's played height, so
        // the newest period is visible first.
        this.barChart.moveViewToAnimated(barChartData.statsMapSize, barChartData.lastGameBar.played,
                YAxis.AxisDependency.RIGHT,
                animationDuration);
    }

    /**
     * Spinner position maps to chart: 0 is the pie chart, 1 is by month, 2 is by week, and any
     * other position is by day. Each selection builds a new strategy object.
     */
    private void setupSpinner() {

        Spinner spinner = findViewById(R.id.dropdownGroup);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.stats_spinner_array, android.R.layout.simple_dropdown_item_1line);

        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                if (pos == 0) {
                    showPieChart();
                } else if (pos == 1) {
                    showBarChart(new ByMonthStatsStrategy());
                } else if (pos == 2) {
                    showBarChart(new ByWeekStatsStrategy());
                } else {
                    showBarChart(new ByDayStatsStrategy());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Start on position 0, the pie chart.
        spinner.setSelection(0);
    }

    private void initFirebaseAnalytics() {
        this.firebaseAnalytics = FirebaseUtils.getFirebaseAnalyticsInstance(this);
    }

    /**
     * Reuses the loaded stats unless the object or its list is null or the list size differs from
     * the count recorded at the last load, for example after onDestroy cleared it.
     */
    private void loadStatsIfNeeded(Context context) {

        if (Objects.nonNull(this.gameStats)
            && Objects.nonNull(this.gameStats.gameStatsItems)
            && this.gameStats.gameStatsItems.size() == this.gameStatsSize) {
            return;
        }

        this.gameStats = this.loadGameStats(context);
        this.gameStatsSize = this.gameStats.gameStatsItems.size();
    }

    private void styleBarLegend() {
        Legend l = barChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);
        l.setWordWrapEnabled(true);
        l.setYOffset(0f);
        l.setXOffset(0f);
        l.setYEntrySpace(0f);
        l.setTextSize(15f);
        l.setTextColor(Color.WHITE);
    }

    /**
     * Counts won and lost results over all loaded items and draws them as a two-slice pie with a
     * transparent hole. An empty list shows the "no data" label instead.
     */
    private void showPieChart() {

        List<PieEntry> entries = new ArrayList<>();

        this.loadStatsIfNeeded(this);

        int size = this.gameStats.gameStatsItems.size();

        if (size == 0) {

            LinearLayout ll = findViewById(R.id.statsLayout);
            ll.removeAllViews();

            TextView txtNoData = new TextView(this);
            txtNoData.setTextColor(Color.WHITE);
            txtNoData.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            txtNoData.setText(getResources().getString(R.string.no_data_to_display));
            txtNoData.setGravity(Gravity.CENTER);

            ll.addView(txtNoData, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            ll.invalidate();
            return;
        }

        // In case of non empty data
        LinearLayout statsLayout = findViewById(R.id.statsLayout);
        statsLayout.removeAllViews();

        // Clear previous chart if any
        clearBarChart(barChart);
        // Clear previous chart if any
        clearPieChart(pieChart);

        this.pieChart = new PieChart(this);

        int won = 0;

        for (GameStatsItem gameStatsItem : this.gameStats.gameStatsItems) {

            // A rating change of zero counts as won; for 10 items where 7 have a change of zero or
            // more, the chart shows 7 won and 3 lost.
            if (Float.compare(gameStatsItem.ratingChange, 0) >= 0) {
                won++;
            }
        }

        int lost = size - won;

        PieEntry wonItem = new PieEntry(won, getResources().getString(R.string.won_puzzles));
        PieEntry lostItem = new PieEntry(lost, getResources().getString(R.string.lost_puzzles));

        entries.add(wonItem);
        entries.add(lostItem);

        PieDataSet pieDataSet = new PieDataSet(entries, "");

        pieDataSet.setValueTextSize(14);
        pieDataSet.setDrawValues(true);
        pieDataSet.setValueTextColor(Color.WHITE);
        // The colour order must match the entry order above: won first, lost second.
        pieDataSet.setColors(winColor, lossColor);

        PieData data = new PieData(pieDataSet);
        pieChart.setData(data);
        pieChart.setDrawCenterText(false);
        pieChart.setHoleRadius(30f);
        pieChart.setTransparentCircleRadius(40f);
        pieChart.setHoleColor(Color.TRANSPARENT);
        pieChart.setDrawEntryLabels(true);

        Description d = new Description();
        d.setEnabled(false);
        pieChart.setDescription(d);

        pieChart.setEntryLabelColor(Color.WHITE);
        pieChart.setEntryLabelTextSize(14);

        {

            Legend l = pieChart.getLegend();
            l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
            l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
            l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
            l.setDrawInside(false);
            l.setWordWrapEnabled(true);
            l.setYOffset(0f);
            l.setXOffset(10f);
            l.setYEntrySpace(0f);
            l.setTextSize(15f);
            l.setTextColor(Color.WHITE);
        }

        statsLayout.addView(pieChart, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        pieChart.invalidate();
    }

    private GameStats loadGameStats(Context context) {
        GameStats gameStats = new GameStats();
        gameStats.loadGameStats(context);
        return gameStats;
    }

    /**
     * Returns metrics for the window manager's default display; showBarChart uses the pixel width
     * to size the visible range.
     */
    public DisplayMetrics getDisplayMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();

        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);

        return metrics;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        ChessPuzzleApplication.getScreenSwitcherService().goFullScreen(this);

        this.initFirebaseAnalytics();
        // The count is recorded right after loading so the first loadStatsIfNeeded call can reuse
        // this load.
        this.gameStats = this.loadGameStats(this);
        this.gameStatsSize = this.gameStats.gameStatsItems.size();
        setContentView(R.layout.stats_portrait_layout);
        Utils.initAndroidToolbarWithText(this, getString(R.string.statistics_title));
        this.setupSpinner();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Empties the stats list, ignoring any exception raised while doing so, and then clears
        // whichever chart objects exist.
        try {
            this.gameStats.gameStatsItems.clear();
        } catch (Exception ignore) {

        }

        // Clear previous chart if any
        clearBarChart(barChart);
        // Clear previous chart if any
        clearPieChart(pieChart);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
