/*
 * Event carrying the number of games found once a PGN source has been read to the end; it is built
 * on the standard EventObject so it also carries its source, but equality and hashing depend on
 * the game count alone.
 */
package com.brarato.musca.chess.puzzle.extended.events;

import java.io.Serializable;
import java.util.EventObject;

public class PgnFinishFileEvent extends EventObject implements Serializable {

    private static final long serialVersionUID = -477244507325589423L;

    /**
     * Total games counted for the finished source; set once in the constructor and not changed
     * afterwards.
     */
    private int countGames;

    // =================================================================================================================
    // C TOR
    public PgnFinishFileEvent(Object source, int countGames) {
        super(source);
        this.countGames = countGames;
    }

    // =================================================================================================================
    // REQUIRED OVERRIDED METHODS

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PgnFinishFileEvent that = (PgnFinishFileEvent) o;
        // Two events from different sources with the same count compare equal, since the source is
        // not compared.
        return countGames == that.countGames;
    }

    @Override
    public int hashCode() {
        return countGames;
    }

    // =================================================================================================================
    // GETTERS

    public int getCountGames() {
        return countGames;
    }
}
