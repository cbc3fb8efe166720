/*
 * Marker event with no fields and only the default constructor; its type is the whole signal.
 */
package com.brarato.musca.chess.puzzle.importpuzzlepack.events;

public class PremiumPackDeploymentEvent {

}
