/*
 * Parses one game event on a worker thread and adds the game, tagged with its line range and game
 * number, to the shared PgnFile; any exception is stored on that file instead. Tasks can finish in
 * any order, so the game number marks the game's place in the source. The finally block raises the
 * completed counter on success or failure, so the submitting parser's pending count keeps
 * dropping.
 */
package com.brarato.musca.chess.puzzle.extended.parser;

import com.brarato.musca.chess.puzzle.extended.events.PgnGameEvent;
import com.brarato.musca.chess.puzzle.extended.facade.PgnGameUtils;
import com.brarato.musca.chess.puzzle.extended.model.PgnFile;
import com.brarato.musca.chess.puzzle.extended.model.PgnGame;

import java.util.concurrent.atomic.AtomicInteger;

public class RunnableParseGame implements Runnable {
	private final PgnGameEvent event;
	private final PgnFile pgnFile;
	private final PgnVariationParsingStrategy strategy;
	private final AtomicInteger completedCounter;

	public RunnableParseGame(final PgnGameEvent event, final PgnFile pgnFile, final PgnVariationParsingStrategy strategy, final AtomicInteger completedCounter) {
		this.event = event;
		this.pgnFile = pgnFile;
		this.strategy = strategy;
		this.completedCounter = completedCounter;
	}

	@Override
	public void run() {
		try {
			PgnGame pgnGame = PgnGameUtils.parsePgnGame(event.getDataHeader(), event.getDataBody(), strategy, event.getLineStart(),
					event.getLineEnd());
			pgnGame.setBodyLineStart(event.getLineStart());
			pgnGame.setBodyLineEnd(event.getLineEnd());
			pgnGame.setGameNumber(event.getEventNumber());

			pgnFile.addGame(pgnGame);
		} catch (Exception e) {
			pgnFile.setException(e);
		} finally {
			completedCounter.incrementAndGet();
		}
	}
}
