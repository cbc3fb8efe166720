/*
 * Hands out increasing ids starting at 1; peek returns the last one without advancing.
 */
package com.brarato.musca.chess.puzzle.extended.parser;

public class TokenIdGeneratorService {
	private int lastGeneratedId = 0;
	
	public int getNextId() {
		return ++lastGeneratedId;
	}
	
	public int peekLastGeneratedId() {
		return lastGeneratedId;
	}
}
