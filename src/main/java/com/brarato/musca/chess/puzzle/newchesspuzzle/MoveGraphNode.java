/*
 * One node of a move tree: it holds the move that reached it, a link back to its parent and links
 * to each following move, keyed by that move. Forward links keep insertion order, so the first
 * child added is the one getNavigateOnFirstMove takes.
 */
package com.brarato.musca.chess.puzzle.newchesspuzzle;

import com.brarato.musca.chess.puzzle.utils.ImmutablePair;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class MoveGraphNode implements Serializable {
    private static final long serialVersionUID = -1978857537926153028L;

    private int moveAsInt;
    private MoveGraphNode backwardLink;
    private LinkedHashMap<Integer /* move in 0x88 format */, MoveGraphNode> forwardLinks;

    public MoveGraphNode(int moveAsInt) {
        this.moveAsInt = moveAsInt;
        forwardLinks = new LinkedHashMap<>(4);
        backwardLink = null;
    }

    /**
     * Adding a move that already has a link replaces its node but keeps its original place in the
     * order.
     */
    public void addForwardLink(int moveAs0x88Int, MoveGraphNode nextLink) {
        this.forwardLinks.put(moveAs0x88Int, nextLink);
    }

    //Not including backward link as it CAUSES RECURSIVE INFINITE LOOP OF CALLS
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MoveGraphNode that = (MoveGraphNode) o;

        if (moveAsInt != that.moveAsInt) return false;
        // Comparing forward links compares whole subtrees recursively, so equality means the same
        // move and the same continuation.
        return forwardLinks != null ? forwardLinks.equals(that.forwardLinks) : that.forwardLinks == null;
    }

    public MoveGraphNode getBackwardLink() {
        return backwardLink;
    }

    public Map<Integer, MoveGraphNode> getForwardLinks() {
        return forwardLinks;
    }

    public int getMoveAsInt() {
        return moveAsInt;
    }

    public ImmutablePair<Integer, MoveGraphNode> getNavigateOnFirstMove(){
        // Only valid when isPuzzleMovesFinished is false; on an empty map the iterator's next
        // throws NoSuchElementException.
        Integer moveAsInt = forwardLinks.keySet().iterator().next();
        return new ImmutablePair<>(moveAsInt, forwardLinks.get(moveAsInt));
    }

    @Override
    public int hashCode() {
        int result = forwardLinks != null ? forwardLinks.hashCode() : 0;
        result = 31 * result + moveAsInt;
        return result;
    }

    public boolean isPuzzleMovesFinished(){
        return this.forwardLinks.isEmpty();
    }

    public void setBackwardLink(MoveGraphNode backwardLink) {
        this.backwardLink = backwardLink;
    }
}
