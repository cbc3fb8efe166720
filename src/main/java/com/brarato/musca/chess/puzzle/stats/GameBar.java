/*
 * Tallies the games of one chart bar: played always rises, and won rises only when the rating
 * change is zero or more.
 */
package com.brarato.musca.chess.puzzle.stats;

import java.util.Calendar;
import java.util.Date;

public class GameBar {

    public int won;
    public int played;
    public Date date;

	public void updateGameState(final GameStatsItem gameStatsItem) {

		if (Float.compare(gameStatsItem.ratingChange, 0f) >= 0) {
			won++;
		}

		played++;
	}

	public void updateDate(final GameStatsItem gameStatsItem) {

		Calendar calendar = Calendar.getInstance();

		calendar.setTimeInMillis(gameStatsItem.date);

		// Only the hour is set to noon; minutes, seconds and milliseconds keep the game's values.
		calendar.set(Calendar.HOUR_OF_DAY, 12);

		this.date = calendar.getTime();
	}

}
