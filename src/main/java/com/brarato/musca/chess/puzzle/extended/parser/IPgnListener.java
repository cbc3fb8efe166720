/*
 * Callbacks for a PGN scan: one call per game block found, then one call when scanning stops.
 */
package com.brarato.musca.chess.puzzle.extended.parser;

import com.brarato.musca.chess.puzzle.extended.events.PgnFinishFileEvent;
import com.brarato.musca.chess.puzzle.extended.events.PgnGameEvent;

public interface IPgnListener {
	public void handlePgnEvent(PgnGameEvent event);
	public void handleFinishEvent(PgnFinishFileEvent event);
}
