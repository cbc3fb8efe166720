/*
 * Lists the five UCI option kinds; the subclasses here report CHECK, SPIN or COMBO.
 */
package com.brarato.musca.chess.puzzle.analyze.config;

public enum UciConfigurationOptionType {
	CHECK, SPIN, COMBO, BUTTON, STRING
}
