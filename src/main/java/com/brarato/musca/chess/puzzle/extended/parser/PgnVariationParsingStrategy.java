/*
 * Selects how each game is parsed; the last value keeps only body line positions.
 */
package com.brarato.musca.chess.puzzle.extended.parser;

public enum PgnVariationParsingStrategy {
	ALL_LEVELS,
	ROOT_LEVEL,
	NO_LEVEL,
	HEADERS_AND_BODYLINES,
	HEADERS_AND_BODY_LINE_INDEXES
}
