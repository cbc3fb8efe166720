/*
 * Copies a rating line's rating change and millisecond timestamp into a stats item.
 */
package com.brarato.musca.chess.puzzle.stats;

import com.brarato.musca.chess.puzzle.services.dto.RatingLine;

public class GameStatsItem {

    public float ratingChange;
    public long date;

    public GameStatsItem(RatingLine item) {
        ratingChange = item.ratingChange;
        date = item.date;
    }

}
