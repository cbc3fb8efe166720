/*
 * Scans PGN text line by line from a file or a reader, splits it into games, and fires one event
 * per game to the listeners, then a finish event. A game is a run of header lines followed by body
 * lines, and the first header line after a body closes the current game. Blank lines are skipped
 * but still counted, so reported line positions match the source. With
 * HEADERS_AND_BODY_LINE_INDEXES no body text is kept, only its first and last line numbers.
 */
package com.brarato.musca.chess.puzzle.extended.parser;

import com.brarato.musca.chess.puzzle.extended.events.PgnFinishFileEvent;
import com.brarato.musca.chess.puzzle.extended.events.PgnGameEvent;
import com.brarato.musca.chess.puzzle.extended.eventsupport.EventListenerSupport;
import com.brarato.musca.chess.puzzle.extended.fs.FileUtils;
import com.brarato.musca.chess.puzzle.extended.fs.LineIterator;
import com.brarato.musca.chess.puzzle.extended.parser.utils.PgnHeaderUtils;
import com.brarato.musca.chess.puzzle.utils.StringUtilities;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class PgnFileParserService {
	private EventListenerSupport<IPgnListener> listeners = new EventListenerSupport<>(IPgnListener.class,
			IPgnListener.class.getClassLoader());

	private final File file;
	private final Reader reader;

	public PgnFileParserService(final File file) {
		this.file = file;
		reader = null;
	}

	public PgnFileParserService(final Reader reader) {
		this.reader = reader;
		file = null;
	}

	public void addListener(final IPgnListener listener) {
		listeners.addListener(listener);
	}

	public void parsePgn(final PgnVariationParsingStrategy strategy) {
		List<String> headers = new ArrayList<>(14);
		List<String> body = null;
		if (strategy != PgnVariationParsingStrategy.HEADERS_AND_BODY_LINE_INDEXES) {
			body = new ArrayList<>(14);
		}

		String line;
		LineIterator lineIterator = null;
		int eventCount = 0;

		try {
			// Line numbers are zero-based: lineCount starts at -1 and is raised before each line,
			// so the first line is 0. contentStart stays -1 until a body line is seen.
			long lineCount = -1, contentStart = -1;
			boolean headerRead = false;
			lineIterator = file != null ? FileUtils.lineIterator(file, "UTF-8") : new LineIterator(reader);
			while (lineIterator.hasNext()) {
				line = lineIterator.next();
				lineCount++;
				if (StringUtilities.isEmpty(line)) {
					continue;
				}

				// reading the header lines
				if (!headerRead) {
					if (!PgnHeaderUtils.isHeaderLineOptimal(line)) {
						// it is the first body line
						headerRead = true;
						if (strategy != PgnVariationParsingStrategy.HEADERS_AND_BODY_LINE_INDEXES) {
							body.add(line);
						}
						contentStart = lineCount;
					} else {
						headers.add(line);
					}
					continue;
				}

				// reading the body until the next header line
				if (PgnHeaderUtils.isHeaderLineOptimal(line)) {
					// event raised
					eventCount++;
					listeners.fire().handlePgnEvent(new PgnGameEvent(this, contentStart, lineCount - 1, headers, body, eventCount));

					// New lists are made rather than cleared, because the fired event keeps the
					// old ones and a listener may read them later on another thread.
					headers = new ArrayList<>(14);
					if (strategy != PgnVariationParsingStrategy.HEADERS_AND_BODY_LINE_INDEXES) {
						body = new ArrayList<>(14);
					}
					headers.add(line);
					headerRead = false;
				} else {
					// append body line
					if (strategy != PgnVariationParsingStrategy.HEADERS_AND_BODY_LINE_INDEXES) {
						body.add(line);
					}
				}
			}
			// The iterator is nulled after closing so the finally block does not close it twice.
			// On an empty input no game event fires, only a finish event with a count of 0.
			lineIterator.close();
			lineIterator = null;

			// last event
			if (!headers.isEmpty() || (body != null && !body.isEmpty())) {
				// event raised
				eventCount++;
				listeners.fire().handlePgnEvent(new PgnGameEvent(this, contentStart, lineCount, headers, body, eventCount));
			}
			listeners.fire().handleFinishEvent(new PgnFinishFileEvent(this, eventCount));
		} catch (IOException e) {
			// A read failure ends the run with a finish event counting games already sent, and the
			// exception is rethrown so the caller does not take the games read so far as the file.
			listeners.fire().handleFinishEvent(new PgnFinishFileEvent(this, eventCount));
			throw new RuntimeException(e);
		} finally {
			if (lineIterator != null) {
				lineIterator.close();
			}
		}

	}
}
