/*
 * Common contract for turning stats items into bar chart data, one implementation per grouping.
 */
package com.brarato.musca.chess.puzzle.stats;

import java.util.List;

public interface IStatsStrategy {

    BarChartData calculateBarChartData(List<GameStatsItem> statsItems);

}
