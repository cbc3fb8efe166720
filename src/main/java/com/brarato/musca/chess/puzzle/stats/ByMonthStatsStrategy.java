/*
 * Turns game stats items into bar chart data with one bar per calendar month. groupByMonth puts
 * the items into GameBars keyed by month and year, in the order the keys are first seen.
 * calculateBarChartData walks those buckets to build won, lost and played entries indexed from 0.
 * It also parses each key back into a month number for the axis formatter, so bar i is labelled
 * through Utils.getMonthAsString with the month of bucket i.
 */
package com.brarato.musca.chess.puzzle.stats;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.brarato.musca.chess.puzzle.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ByMonthStatsStrategy implements IStatsStrategy {

    /**
     * Calendar.MONTH counts from zero, so a game in March of year Y gets the key "2-Y". The year
     * part keeps the same month of different years in separate bars.
     */
    private Map groupByMonth(List<GameStatsItem> statsItems) {

        Map statsMap = new LinkedHashMap();
        Calendar calendar = Calendar.getInstance();

        for (GameStatsItem gameStatsItem : statsItems) {

            calendar.setTimeInMillis(gameStatsItem.date);
            String statsMonth = calendar.get(Calendar.MONTH) + "-" + calendar.get(Calendar.YEAR);

            GameBar gameBar = (GameBar) statsMap.get(statsMonth);
            if (gameBar != null) {
                gameBar.updateGameState(gameStatsItem);
            } else {
                gameBar = new GameBar();
                gameBar.updateGameState(gameStatsItem);
                // Only the first item of a month sets the bar's date; later items only raise its
                // counts.
                gameBar.updateDate(gameStatsItem);

                statsMap.put(statsMonth, gameBar);
            }
        }
        return statsMap;
    }

    @Override
    public BarChartData calculateBarChartData(List<GameStatsItem> statsItems) {

        BarChartData barChartData = new BarChartData();

        Map statsMap = groupByMonth(statsItems);

        int entryCount = statsMap.entrySet().size();
        List<BarEntry> playedBarEntries = new ArrayList<>(entryCount);
        List<BarEntry> wonBarEntries = new ArrayList<>(entryCount);
        List<BarEntry> lostBarEntries = new ArrayList<>(entryCount);
        final List<Integer> monthList = new ArrayList<>();

        // Starts at -1 so the first bar gets index 0, lining up with monthList positions.
        int i = -1;
        GameBar lastGameBar = null;
        int maximum = 0;

        for (Object objectEntry : statsMap.entrySet()) {

            Map.Entry entry = (Map.Entry) objectEntry;
            i++;

            // the last item on statsMap ends up in lastGameBar
            lastGameBar = (GameBar) entry.getValue();
            final String key = (String) entry.getKey();
            // Recovers the month from the text before the dash, so the key "2-Y" gives 2, still
            // zero-based. This relies on every key being built by groupByMonth, which always puts
            // a dash after the month.
            final int month = Integer.parseInt(key.substring(0, key.indexOf("-")));
            monthList.add(month);

            wonBarEntries.add(new BarEntry(i, lastGameBar.won));
            // Lost is played minus won, so 7 played and 4 won gives 3.
            lostBarEntries.add(new BarEntry(i, lastGameBar.played - lastGameBar.won));
            playedBarEntries.add(new BarEntry(i, lastGameBar.played));

            // For empty input maximum stays 0 and lastGameBar stays null.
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

                // Truncates the float axis position to a bar index. Any position outside 0 to size
                // minus 1 gets an empty label.
                int index = (int) value;
                if (index >= 0 && index < monthList.size()) {
                    try {
                        return Utils.getMonthAsString(monthList.get(index));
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
