/*
 * Builds an in-memory rating history in one of two ways: by reading every stored page (the Context
 * constructor), or as the recent tail of another full history (the boolean constructor followed by
 * initData). Pages are fetched from the storage service with page numbers starting at 1. Each page
 * is put in front of those already loaded, so the last page fetched ends up first. elementsCount
 * is a size snapshot taken after loading, and destroy does not reset it.
 */
package com.brarato.musca.chess.puzzle.elograph;

import android.content.Context;

import com.brarato.musca.chess.puzzle.app.ChessPuzzleApplication;
import com.brarato.musca.chess.puzzle.services.ExternalStorageService;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class EloHistory
{
	/**
	 * Loading stops after this many pages even if the last one was full, so at most 100 × 10000 =
	 * 1,000,000 items are read.
	 */
	public static final int MAX_PAGES = 100;
	/**
	 * A page with fewer items than this is taken as the last page.
	 */
	public static final int MAX_PAGE_SIZE = 10000;
	public List<EloHistoryItem> eloItems = new LinkedList<EloHistoryItem>();
	public int elementsCount;

	public EloHistory(Context context) {
		loadAllHistory(context);
		elementsCount = eloItems.size();
	}

	/**
	 * Copy everything from dataList to eloItems, at the beginning
	 * of eloItems
	 */
	private void prependAll(List<EloHistoryItem> dataList) {
		// Walks dataList backwards and inserts each item at index 0, so the page keeps its own
		// order; for example, [a,b] prepended to [c] gives [a,b,c].
		ListIterator<EloHistoryItem> li = dataList.listIterator(dataList.size());
		while (li.hasPrevious())
		{
			eloItems.add(0, li.previous());
		}
	}

	private void loadAllHistory(Context context) {
		eloItems.clear();
		ExternalStorageService externalStorageService = ChessPuzzleApplication.getExternalStorageService();
		int pageCount = 0;

		List<EloHistoryItem> data;

		int numberOfItemsInPage;
		// The do-while always requests page 1; an empty first page ends the loop at once.
		do
		{
			pageCount++;
			data =
					externalStorageService.getEloHistoryWithPaging(context,
																  MAX_PAGE_SIZE, pageCount);
			numberOfItemsInPage = data.size();

			prependAll(data);

		}
		while(pageCount < MAX_PAGES && numberOfItemsInPage >= MAX_PAGE_SIZE);
	}

	/**
	 * Leaves the list empty and elementsCount at 0 until initData fills them.
	 */
	public EloHistory(boolean dummy) {
		// other ctor is to be used normally.
	}

	public void destroy() {
		eloItems.clear();
	}

	/**
	 * Walks fullHistory from its end backwards and keeps items dated strictly after startTime,
	 * stopping at the first item that is not, so it relies on dates rising toward the list's end;
	 * for example, dates [5,10,20] with start 10 give [20]. Items are shared with fullHistory, and
	 * anything already in eloItems is kept after the new items.
	 */
	public void initData(Calendar startTime, EloHistory fullHistory) {
		ListIterator<EloHistoryItem> li =
				fullHistory.eloItems.listIterator(fullHistory.eloItems.size());

		long startEpochTime = startTime.getTimeInMillis();
		while (li.hasPrevious())
		{
			EloHistoryItem item = li.previous();
			if (item.date > startEpochTime)
			{
				eloItems.add(0, item);
			}
			else
			{
				break;
			}
		}
		elementsCount = eloItems.size();
	}
}
