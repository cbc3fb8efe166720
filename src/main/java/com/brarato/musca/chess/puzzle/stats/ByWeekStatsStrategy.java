/*
 * Turns game stats items into bar chart data with one bar per calendar week. groupByWeek keys each
 * item by week of year and a year corrected for weeks that cross a year boundary, so games of one
 * week share a bar. calculateBarChartData walks the buckets in first-seen order, building won,
 * lost and played entries indexed from 0, and collects each bar's timestamp. The axis formatter
 * passes the timestamp at bar index i to Utils.getWeekAsString for its label.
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

public class ByWeekStatsStrategy implements IStatsStrategy {

    /**
     * Keys are week-of-year plus the year that week belongs to, and week numbering follows the
     * default locale's first day of the week. LinkedHashMap keeps first-seen order, so bars follow
     * the input order.
     */
    private Map groupByWeek(List<GameStatsItem> statsItems) {

        Map statsMap = new LinkedHashMap();
        Calendar calendar = Calendar.getInstance();

        for (GameStatsItem gameStatsItem : statsItems) {

            calendar.setTimeInMillis(gameStatsItem.date);
            int week = calendar.get(Calendar.WEEK_OF_YEAR);
            int weekYear = calendar.get(Calendar.YEAR);
            // The last days of December may be in week 1 of the next year, and the first days of
            // January in the last week of the year before.
            if (week == 1 && calendar.get(Calendar.MONTH) == Calendar.DECEMBER) {
                // A game in the last days of December that the calendar puts in week 1 gets the
                // key "1-(Y+1)", so it joins the games of early January of the next year.
                weekYear++;
            } else if (week > 50 && calendar.get(Calendar.MONTH) == Calendar.JANUARY) {
                // A game in the first days of January that the calendar puts in week 52 or 53 gets
                // the previous year, so it shares the bucket of late December.
                weekYear--;
            }
            String statsWeek = week + "-" + weekYear;

            GameBar gameBar = (GameBar) statsMap.get(statsWeek);
            if (gameBar != null) {
                gameBar.updateGameState(gameStatsItem);
            } else {
                gameBar = new GameBar();
                gameBar.updateGameState(gameStatsItem);
                // Only the first item of a week sets the bar's date, so the label timestamp comes
                // from that game's day.
                gameBar.updateDate(gameStatsItem);

                statsMap.put(statsWeek, gameBar);
            }
        }
        return statsMap;
    }

    @Override
    public BarChartData calculateBarChartData(List<GameStatsItem> statsItems) {

        BarChartData barChartData = new BarChartData();

        Map statsMap = groupByWeek(statsItems);

        int entryCount = statsMap.entrySet().size();
        List<BarEntry> playedBarEntries = new ArrayList<>(entryCount);
        List<BarEntry> wonBarEntries = new ArrayList<>(entryCount);
        List<BarEntry> lostBarEntries = new ArrayList<>(entryCount);
        final List<Long> weekList = new ArrayList<>();

        // Starts at -1 so bar indexes begin at 0 and match weekList positions.
        int i = -1;
        GameBar lastGameBar = null;
        int maximum = 0;

        for (Object objectEntry : statsMap.entrySet()) {

            Map.Entry entry = (Map.Entry) objectEntry;
            i++;

            // the last item on statsMap ends up in lastGameBar
            lastGameBar = (GameBar) entry.getValue();
            // Stores the bar's date as epoch milliseconds. That is the first game's day with its
            // hour set to noon, not the start of the week.
            weekList.add(lastGameBar.date.getTime());

            wonBarEntries.add(new BarEntry(i, lastGameBar.won));
            // Lost is played minus won, so 6 played and 6 won gives a lost bar of 0.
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

                // Truncates the float axis position to a bar index. Out-of-range positions, or an
                // exception from the label helper, give an empty label.
                int index = (int) value;
                if (index >= 0 && index < weekList.size()) {
                    try {
                        return Utils.getWeekAsString(weekList.get(index));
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
