/*
 * Turns each game event from the scanner into a parse task on a fixed pool of worker threads, and
 * every task adds its game or its error to one shared PgnFile. This class raises the submitted
 * counter and each task raises the completed counter when it ends, so their difference is the
 * number of games still queued or running. The finish event must come last: it shuts the pool
 * down, after which new submissions are rejected.
 */
package com.brarato.musca.chess.puzzle.extended.parser;

import com.brarato.musca.chess.puzzle.extended.events.PgnFinishFileEvent;
import com.brarato.musca.chess.puzzle.extended.events.PgnGameEvent;
import com.brarato.musca.chess.puzzle.extended.model.PgnFile;
import com.brarato.musca.chess.puzzle.utils.Utils;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class MultiThreadedPgnParser implements IPgnListener {
	private final ExecutorService executor;
	private final PgnFile pgnFile;
	private final PgnVariationParsingStrategy strategy;
	private final AtomicInteger submittedCount;
	private final AtomicInteger completedCount;

	public MultiThreadedPgnParser(final File file, final int numOfThreads, final PgnVariationParsingStrategy strategy) {
		this(file.getAbsolutePath(), numOfThreads, strategy);
	}

	public MultiThreadedPgnParser(final String filePath, final int numOfThreads, final PgnVariationParsingStrategy strategy) {
		executor = Executors.newFixedThreadPool(numOfThreads);
		pgnFile = new PgnFile(filePath);
		this.strategy = strategy;
		submittedCount = new AtomicInteger(0);
		completedCount = new AtomicInteger(0);
	}
	
	public PgnFile getPgnFileState() {
		return pgnFile;
	}

	@Override
	public void handleFinishEvent(PgnFinishFileEvent event) {
		Utils.shutdownExecutor(executor);
		try {
			// Blocks until queued games finish. An interrupt skips straight to the forced shutdown
			// below, and the file state records it since queued games may be lost.
			executor.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			pgnFile.setException(e);
		}
		Utils.shutdownExecutorNow(executor);
	}

	@Override
	public void handlePgnEvent(PgnGameEvent event) {
		int count = 0;
		// Back-pressure: while more than 100 games are pending, wait in steps of sleepAWhile(5).
		// After 1000 steps the game is submitted anyway, so a stalled pool cannot hold up the
		// scanner forever.
		while (submittedCount.get() - completedCount.get() > 100) {
			Utils.sleepAWhile(5);
			count++;
			if (count >= 1000) {
				break;
			}
		}
		RunnableParseGame runnable = new RunnableParseGame(event, pgnFile, strategy, completedCount);

		try {
			executor.submit(runnable);
			submittedCount.incrementAndGet();
		} catch (RejectedExecutionException e) {
			// A rejected submission is tried once more. If that also fails, the first rejection is
			// stored on the file state, and the game is dropped without being counted.
			try {
				executor.submit(runnable);
				submittedCount.incrementAndGet();
			} catch (RejectedExecutionException ex) {
				pgnFile.setException(e);
			}
		}
	}
}
