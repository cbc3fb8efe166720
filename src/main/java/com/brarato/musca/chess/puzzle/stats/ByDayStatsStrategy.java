/*
 * Turns game stats items into bar chart data with one bar per calendar day. groupByDay puts the
 * items into GameBars keyed by day of year and year, keeping the order in which keys are first
 * seen. calculateBarChartData then walks those buckets in order, numbers the bars from 0 and
 * builds parallel won, lost and played entry lists plus a list of bar dates. The returned axis
 * formatter reads that date list, so bar index i is labelled with the date of bucket i.
 */
package com.brarato.musca.chess.puzzle.stats;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ByDayStatsStrategy implements IStatsStrategy {

    /**
     * A game on day 36 of year Y gets the key "36-Y". Including the year keeps the same day of
     * different years apart.
     */
    private Map groupByDay(List<GameStatsItem> statsItems) {

        Map statsMap = new LinkedHashMap();
        Calendar calendar = Calendar.getInstance();

        for (GameStatsItem gameStatsItem : statsItems) {

            calendar.setTimeInMillis(gameStatsItem.date);
            String statsDay = calendar.get(Calendar.DAY_OF_YEAR) + "-" + calendar.get(Calendar.YEAR);

            GameBar gameBar = (GameBar) statsMap.get(statsDay);
            if (gameBar != null) {
                gameBar.updateGameState(gameStatsItem);
            } else {
                gameBar = new GameBar();
                gameBar.updateGameState(gameStatsItem);
                // Only the first item of a bucket sets its date, so the bar takes the date of its
                // first-listed game, not of its earliest game by time.
                gameBar.updateDate(gameStatsItem);
                statsMap.put(statsDay, gameBar);
            }
        }
        return statsMap;
    }

    @Override
    public BarChartData calculateBarChartData(List<GameStatsItem> statsItems) {

        BarChartData barChartData = new BarChartData();

        Map statsMap = groupByDay(statsItems);

        int entryCount = statsMap.entrySet().size();
        List<BarEntry> playedBarEntries = new ArrayList<>(entryCount);
        List<BarEntry> wonBarEntries = new ArrayList<>(entryCount);
        List<BarEntry> lostBarEntries = new ArrayList<>(entryCount);
        final List<Date> dateList = new ArrayList<>();

        // Starts at -1 so the increment at the top of the loop makes the first bar index 0,
        // matching the dateList positions the formatter reads.
        int i = -1;
        GameBar lastGameBar = null;
        int maximum = 0;

        for (Object objectEntry : statsMap.entrySet()) {

            Map.Entry entry = (Map.Entry) objectEntry;
            i++;

            // the last item on statsMap ends up in lastGameBar
            lastGameBar = (GameBar) entry.getValue();
            dateList.add(lastGameBar.date);

            wonBarEntries.add(new BarEntry(i, lastGameBar.won));
            // Lost is derived rather than counted: a bar with 5 played and 3 won gives a lost
            // entry of 2.
            lostBarEntries.add(new BarEntry(i, lastGameBar.played - lastGameBar.won));
            playedBarEntries.add(new BarEntry(i, lastGameBar.played));

            // This ends as the tallest played count across all bars. For empty input it stays 0
            // and lastGameBar stays null.
            maximum = Math.max(maximum, lastGameBar.played);
        }

        barChartData.lastGameBar = lastGameBar;
        barChartData.wonBarEntries = wonBarEntries;
        barChartData.lostBarEntries = lostBarEntries;
        barChartData.playedBarEntries = playedBarEntries;
        barChartData.statsMapSize = statsMap.size();
        barChartData.maximum = maximum;

        barChartData.formatter = new IAxisValueFormatter() {

            @Override
            public String getFormattedValue(float value, AxisBase axis) {

                // The chart passes the axis position as a float, and truncation maps 2.0 to bar 2.
                // Positions outside the bars get an empty label.
                int index = (int) value;
                if (index >= 0 && index < dateList.size()) {
                    try {
                        // Labels use the day plus a short English month name, whatever the device
                        // locale.
                        return new SimpleDateFormat("dd MMM", Locale.ENGLISH)
                                .format(dateList.get(index));
                    } catch (Exception ex) {
                        return "";
                    }
                }

                return "";
            }

        };

        return barChartData;
    }

}
