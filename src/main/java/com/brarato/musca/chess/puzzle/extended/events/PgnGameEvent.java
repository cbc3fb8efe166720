/*
 * Event describing one game read from a PGN source: its header lines, its body lines, the line
 * range it spans in the source, and a sequence number. Values are fixed at construction and
 * exposed through getters, and equality and hashing cover every field except the EventObject
 * source.
 */
package com.brarato.musca.chess.puzzle.extended.events;

import java.io.Serializable;
import java.util.EventObject;
import java.util.List;

public class PgnGameEvent extends EventObject implements Serializable {

    private static final long serialVersionUID = 3298676351155954303L;

    private final long lineStart;
    private final long lineEnd;
    private final List<String> dataHeader;
    private final List<String> dataBody;
    private final int eventNumber;

    public PgnGameEvent(Object source, long lineStart, long lineEnd, List<String> dataHeader, List<String> dataBody,
        int eventNumber) {
        super(source);
        this.lineStart = lineStart;
        this.lineEnd = lineEnd;
        // Both lists are stored as received, so later changes the caller makes to them show
        // through the getters and change the results of equals and hashCode.
        this.dataHeader = dataHeader;
        this.dataBody = dataBody;
        this.eventNumber = eventNumber;
    }

    // =================================================================================================================
    // REQUIRED OVERRIDED METHODS

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PgnGameEvent that = (PgnGameEvent) o;

        if (lineStart != that.lineStart) return false;
        if (lineEnd != that.lineEnd) return false;
        if (eventNumber != that.eventNumber) return false;
        if (dataHeader != null ? !dataHeader.equals(that.dataHeader) : that.dataHeader != null) return false;
        return dataBody != null ? dataBody.equals(that.dataBody) : that.dataBody == null;
    }

    @Override
    public int hashCode() {
        // Each long is folded to an int by xoring its high and low 32-bit halves; for example,
        // lineStart 0x100000002 gives 0x100000002 ^ 0x1, which casts to the int 3.
        int result = (int) (lineStart ^ (lineStart >>> 32));
        result = 31 * result + (int) (lineEnd ^ (lineEnd >>> 32));
        // Null lists hash to 0, which agrees with equals treating two null lists as equal.
        result = 31 * result + (dataHeader != null ? dataHeader.hashCode() : 0);
        result = 31 * result + (dataBody != null ? dataBody.hashCode() : 0);
        result = 31 * result + eventNumber;
        return result;
    }

    // =================================================================================================================
    // GETTERS
    public List<String> getDataBody() {
        return dataBody;
    }

    public List<String> getDataHeader() {
        return dataHeader;
    }

    public int getEventNumber() {
        return eventNumber;
    }

    public long getLineEnd() {
        return lineEnd;
    }

    public long getLineStart() {
        return lineStart;
    }
}
