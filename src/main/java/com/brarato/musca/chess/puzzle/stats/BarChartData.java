/*
 * Carries the chart-ready result of one grouping pass: won, lost and played entries per bar, the
 * bar count, the tallest bar, the last bar and axis labels.
 */
package com.brarato.musca.chess.puzzle.stats;

import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.List;

public class BarChartData {

    public GameBar lastGameBar;
    public List<BarEntry> wonBarEntries;
    public List<BarEntry> lostBarEntries;
    public List<BarEntry> playedBarEntries;
    public int statsMapSize;
    public int maximum;
    public IAxisValueFormatter formatter;
}
