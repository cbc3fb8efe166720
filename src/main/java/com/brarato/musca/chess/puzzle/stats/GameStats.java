/*
 * Loads stored game stats items page by page into one list, placing each newly fetched page ahead
 * of those already loaded.
 */
package com.brarato.musca.chess.puzzle.stats;

import android.content.Context;

import com.brarato.musca.chess.puzzle.app.ChessPuzzleApplication;
import com.brarato.musca.chess.puzzle.services.ExternalStorageService;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class GameStats {

	public static final int MAX_PAGE_SIZE = 10000;
	public static final int MAX_PAGES = 100;

	public List<GameStatsItem> gameStatsItems = new LinkedList<GameStatsItem>();

	private void prependItems(final List<GameStatsItem> gameStatsItemsToPrepend) {

		// Walking from the end and inserting each item at index 0 puts the whole page in front
		// while keeping its internal order.
		final ListIterator<GameStatsItem> iterator = gameStatsItemsToPrepend
				.listIterator(gameStatsItemsToPrepend.size());

		while (iterator.hasPrevious()) {
			gameStatsItems.add(0, iterator.previous());
		}
	}

	public void loadGameStats(final Context context) {

		gameStatsItems.clear();

		final ExternalStorageService externalStorageService = ChessPuzzleApplication.getExternalStorageService();

		int nrOfItems = 0;
		int page = 0;
		List<GameStatsItem> gameStatsItemsTemp;

		// A full page of 10000 items asks for the next page. A shorter page, or reaching page 100,
		// ends the loading.
		do {
			page++;
			gameStatsItemsTemp = externalStorageService.getGameStatsWithPaging(context, MAX_PAGE_SIZE, page);
			nrOfItems = gameStatsItemsTemp.size();
			prependItems(gameStatsItemsTemp);
		} while (page < MAX_PAGES && nrOfItems >= MAX_PAGE_SIZE);
	}
}
