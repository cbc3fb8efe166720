/*
 * Marker event with no state; its type alone carries the meaning.
 */
package com.brarato.musca.chess.puzzle.importpuzzlepack.events;

public class CouldNotDetectItemOnWhichBuyButtonWasClicked {

    public CouldNotDetectItemOnWhichBuyButtonWasClicked() {
    }
}
