/*
 * Holds what is needed to draw and drive one chess puzzle attempt: the square array and
 * ChessBoard, selection and highlight indices, animation counters, progress flags, and the
 * player's position in a private copy of the puzzle's move graph. The constructor clones the graph
 * root, so navigation never touches the puzzle's own graph, and a stack records the nodes walked
 * from that root. Forward navigation pushes onto the stack, and updateToNextForwardNode rewinds it
 * to a chosen node. The copy constructor clones the current node together with the stack so both
 * stay in one graph. Many fields are public and are set by callers directly.
 */
package com.brarato.musca.chess.puzzle.viewmodel;

import com.brarato.musca.chess.puzzle.model.chess.ChessBoard;
import com.brarato.musca.chess.puzzle.model.chess.Move;
import com.brarato.musca.chess.puzzle.newchesspuzzle.ChessPuzzleV2;
import com.brarato.musca.chess.puzzle.newchesspuzzle.MoveGraphNode;
import com.brarato.musca.chess.puzzle.services.internalstorage.SerializationUtils;
import com.brarato.musca.chess.puzzle.utils.ImmutablePair;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Stores the state of a chess puzzle.
 */
public class PuzzleViewState implements Serializable {
    public AnimationState animationState;
    public ChessBoard chessBoard;
    private ChessPuzzleV2 chessPuzzle;
    private MoveGraphNode crtGraphNode;
    /**
     * Nodes reached from the cloned root, with the most recent on top; the root is pushed first.
     */
    private ArrayDeque<MoveGraphNode> crtMovesStack;
    public int capturedPiece;
    public boolean failedPuzzleAtLeastOnce;
    /**
     * One int per square, copied from the puzzle's board at construction.
     */
    public int[] boardState;
    /**
     * Set through setLegalMovesBB and read back only by its getter, equals and hashCode.
     */
    private long legalMovesBB;
    /**
     * From and to squares of the move to highlight; it starts as the first move leaving the graph
     * root.
     */
    public int[] highlightedPrevMove;
    public int highlightSelectedPieceAlphaIndex;
    /**
     * Two-slot ring of selected squares, where -1 marks an empty slot.
     */
    public int[] moveSquares;
    /**
     * Slot last written in moveSquares, or -1 when no selection is pending.
     */
    public int moveSquareIndex;
    public int moveAnimationIndex; // if -1, then no animation
    private final int puzzleToMove; // start player when puzzle was not started
    public int[] nextBoardState;
    public int promotionPiece;
    public PuzzleState puzzleState;
    public boolean readOnly;
    public int squareMoveFrom; // selected 'FROM' case on our next move
    public int squareMoveTo; // selected 'TO' case on our next move
    public boolean userGaveUp;
    public boolean wasNavigateBackwardUsed;

    /**
     * Starts in NOT_STARTED, read-only, with the COMPUTER_MOVE animation state and no pending
     * selection or animation. The puzzle's board must hold at most 64 entries, and its graph root
     * must have at least one forward link, or construction throws.
     */
    public PuzzleViewState(final ChessPuzzleV2 chessPuzzle) {
        this.chessPuzzle = chessPuzzle;
        this.puzzleState = PuzzleState.NOT_STARTED;

        this.boardState = new int[64];
        System.arraycopy(chessPuzzle.getBoard(), 0, this.boardState, 0, chessPuzzle.getBoard().length);

        this.highlightedPrevMove = new int[2];

        this.moveSquares = new int[2];
        Arrays.fill(moveSquares, -1); // to make sure that we start with No square that needs drawing
        moveSquareIndex = -1;

        this.legalMovesBB = 0;
        this.highlightSelectedPieceAlphaIndex = -1;
        this.moveAnimationIndex = -1;

        nextBoardState = null;

        squareMoveFrom = -1;
        squareMoveTo = 0;
        this.readOnly = true;

        this.animationState = AnimationState.COMPUTER_MOVE;

        this.chessBoard = new ChessBoard(chessPuzzle.getInitialFen());
        this.failedPuzzleAtLeastOnce = false;

        // copied moveGraph for editing
        MoveGraphNode clonedRoot = SerializationUtils.cloneObject(chessPuzzle.getMoveGraphRoot());

        // Takes the first key of the root's forward links; with no links, next() throws
        // NoSuchElementException.
        int firstMove = clonedRoot.getForwardLinks().keySet().iterator().next();
        this.highlightedPrevMove[0] = Move.getFrom(firstMove);
        this.highlightedPrevMove[1] = Move.getTo(firstMove);

        crtGraphNode = clonedRoot;
        crtMovesStack = new ArrayDeque<>();
        // The root stays at the bottom, and updateToNextForwardNode can search down to it.
        crtMovesStack.push(crtGraphNode);
        puzzleToMove = chessPuzzle.getToMove();
        this.userGaveUp = false;
    }

    /**
     * Deep copy. Arrays are copied, the board is rebuilt from its FEN, and the puzzle is cloned
     * separately from the current node and move stack, which are cloned together.
     */
    public PuzzleViewState(PuzzleViewState other) {
        this.chessBoard = new ChessBoard(other.chessBoard.getFenString());
        this.chessPuzzle = SerializationUtils.cloneObject(other.chessPuzzle);
        this.puzzleState = other.puzzleState;

        this.boardState = getCopyOfArray(other.boardState);
        this.highlightedPrevMove = getCopyOfArray(other.highlightedPrevMove);
        this.wasNavigateBackwardUsed = other.wasNavigateBackwardUsed;
        this.moveSquares = getCopyOfArray(other.moveSquares);
        this.moveSquareIndex = other.moveSquareIndex;
        this.legalMovesBB = other.legalMovesBB;
        this.highlightSelectedPieceAlphaIndex = other.highlightSelectedPieceAlphaIndex;
        this.moveAnimationIndex = other.moveAnimationIndex;
        this.animationState = other.animationState;
        this.nextBoardState = getCopyOfArray(other.nextBoardState);
        this.squareMoveFrom = other.squareMoveFrom;
        this.squareMoveTo = other.squareMoveTo;
        this.promotionPiece = other.promotionPiece;
        this.capturedPiece = other.capturedPiece;
        this.readOnly = other.readOnly;
        this.failedPuzzleAtLeastOnce = other.failedPuzzleAtLeastOnce;

        // One clone keeps the current node and the stack entries in the same copied graph.
        Object[] graph = SerializationUtils.cloneObject(new Object[]{other.crtGraphNode, other.crtMovesStack});
        this.crtGraphNode = (MoveGraphNode) graph[0];
        this.crtMovesStack = (ArrayDeque<MoveGraphNode>) graph[1];
        this.puzzleToMove = other.puzzleToMove;
        this.userGaveUp = other.userGaveUp;
    }

    /**
     * Passes null through, so an unset nextBoardState is copied as null.
     */
    private int[] getCopyOfArray(int[] data) {
        if (data != null) {
            return Arrays.copyOf(data, data.length);
        }

        return null;
    }

    /**
     * Writes the square into the next ring slot, wrapping after the second slot. From a fresh
     * state, a call with 12 moves the index from -1 to 0 and stores 12 in slot 0. A second call
     * with 12 lands in slot 1, matches slot 0 and resets the index to -1, cancelling the
     * selection. A second call with 20 instead leaves index 1 with slots 12 and 20, and a third
     * call then wraps to slot 0.
     */
    public void addMoveSquare(final int square) {
        this.moveSquareIndex++;
        if (this.moveSquareIndex >= this.moveSquares.length) { // we remove the oldest move square
            this.moveSquareIndex = 0;
        }

        this.moveSquares[this.moveSquareIndex] = square;

        if (this.moveSquareIndex == 1 && square == this.moveSquares[0]) { // same square selected twice
            this.moveSquareIndex = -1;
        }
    }

    /**
     * After this call, methods that dereference the graph node, the stack or the arrays throw
     * NullPointerException.
     */
    public void destroy() {
        this.chessBoard = null;
        this.chessPuzzle = null;
        this.puzzleState = null;
        this.boardState = null;
        this.highlightedPrevMove = null;
        this.moveSquares = null;
        this.nextBoardState = null;
        this.crtGraphNode = null;
        this.crtMovesStack = null;
    }

    /**
     * Compares only the puzzle, state, square array, highlighted move, selection slots and index,
     * the legal-moves value and the highlight index. The ChessBoard, graph position, animation
     * fields and flags are ignored, and hashCode uses the same fields so the two stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PuzzleViewState state = (PuzzleViewState) o;

        if (moveSquareIndex != state.moveSquareIndex) return false;
        if (legalMovesBB != state.legalMovesBB) return false;
        if (highlightSelectedPieceAlphaIndex != state.highlightSelectedPieceAlphaIndex) return false;
        if (chessPuzzle != null ? !chessPuzzle.equals(state.chessPuzzle) : state.chessPuzzle != null) return false;
        if (puzzleState != state.puzzleState) return false;
        if (!Arrays.equals(boardState, state.boardState)) return false;
        if (!Arrays.equals(highlightedPrevMove, state.highlightedPrevMove)) return false;
        return Arrays.equals(moveSquares, state.moveSquares);

    }

    public ChessPuzzleV2 getChessPuzzle() {
        return chessPuzzle;
    }

    public MoveGraphNode getCrtGraphNode() {
        return crtGraphNode;
    }

    public long getLegalMovesBB() {
        return legalMovesBB;
    }

    /**
     * An empty set means the graph ends at the current node.
     */
    public Set<Integer> getLegalMovesBasedOnMoveGraph() {
        return Collections.unmodifiableSet(crtGraphNode.getForwardLinks().keySet());
    }

    public int getPuzzleToMove() {
        return puzzleToMove;
    }

    /**
     * Starts from the child that getNavigateOnFirstMove picks, then follows the first forward link
     * of each node until a node has none, collecting each node's move. The current node's own move
     * is not included, and the list is empty when the picked child is null.
     */
    public List<Integer> getRemainingMoves() {
        ImmutablePair<Integer, MoveGraphNode> p = crtGraphNode.getNavigateOnFirstMove();
        List<Integer> result = new ArrayList<>();
        MoveGraphNode crt = p.getRight();

        if (crt == null) {
            return result;
        }

        while (true) {
            result.add(crt.getMoveAsInt());
            if (crt.getForwardLinks().size() == 0) {
                break;
            }
            int crtMove = crt.getForwardLinks().keySet().iterator().next();
            crt = crt.getForwardLinks().get(crtMove);
        }

        return result;
    }

    /**
     * Throws NoSuchElementException when the current node has no forward links, so check
     * isEmptyLegalMoves first.
     */
    public Integer getStartMoveBasedOnGraph() {
        return crtGraphNode.getForwardLinks().keySet().iterator().next();
    }

    @Override
    public int hashCode() {
        int result = chessPuzzle != null ? chessPuzzle.hashCode() : 0;
        result = 31 * result + (puzzleState != null ? puzzleState.hashCode() : 0);
        result = 31 * result + (boardState != null ? Arrays.hashCode(boardState) : 0);
        result = 31 * result + (highlightedPrevMove != null ? Arrays.hashCode(highlightedPrevMove) : 0);
        result = 31 * result + (moveSquares != null ? Arrays.hashCode(moveSquares) : 0);
        result = 31 * result + moveSquareIndex;
        // Folds the 64-bit value into an int by xoring its high and low halves.
        result = 31 * result + (int) (legalMovesBB ^ (legalMovesBB >>> 32));
        result = 31 * result + highlightSelectedPieceAlphaIndex;

        return result;
    }

    public boolean isEmptyLegalMoves() {
        return crtGraphNode.getForwardLinks().isEmpty();
    }

    /**
     * Moves to the parent without popping crtMovesStack, so the top of the stack can differ from
     * the current node afterwards.
     */
    public void navigateBackwardOnMoveAfterFinishPuzzle() {
        crtGraphNode = crtGraphNode.getBackwardLink();
    }

    /**
     * The move must be a key of the current node's forward links; otherwise null is pushed and
     * becomes the current node.
     */
    public void navigateForwardOnMove(final int move) {
        MoveGraphNode newNode = crtGraphNode.getForwardLinks().get(move);
        crtMovesStack.push(newNode);
        crtGraphNode = newNode;
    }

    /**
     * Advances along the child that getNavigateOnFirstMove picks and returns that pair, so callers
     * also receive its Integer.
     */
    public ImmutablePair<Integer, MoveGraphNode> navigateForwardWithUpdate() {
        ImmutablePair<Integer, MoveGraphNode> result = crtGraphNode.getNavigateOnFirstMove();
        MoveGraphNode rightNode = result.getRight();
        crtMovesStack.push(rightNode);
        crtGraphNode = rightNode;

        return result;
    }

    public void resetHighlightSelectedPieceAlphaIndex() {
        highlightSelectedPieceAlphaIndex = -1;
    }

    public void setLegalMovesBB(long legalMovesBB) {
        this.legalMovesBB = legalMovesBB;
    }

    @Override
    public String toString() {
        return "PuzzleViewState{" +
                "chessBoard=" + chessBoard +
                ", chessPuzzle=" + chessPuzzle +
                ", puzzleState=" + puzzleState +
                ", boardState=" + Arrays.toString(boardState) +
                ", highlightedPrevMove=" + Arrays.toString(highlightedPrevMove) +
                ", wasNavigateBackwardUsed=" + wasNavigateBackwardUsed +
                ", moveSquares=" + Arrays.toString(moveSquares) +
                ", moveSquareIndex=" + moveSquareIndex +
                ", legalMovesBB=" + legalMovesBB +
                ", highlightSelectedPieceAlphaIndex=" + highlightSelectedPieceAlphaIndex +
                ", moveAnimationIndex=" + moveAnimationIndex +
                ", animationState=" + animationState +
                ", nextBoardState=" + Arrays.toString(nextBoardState) +
                ", squareMoveFrom=" + squareMoveFrom +
                ", squareMoveTo=" + squareMoveTo +
                ", promotionPiece=" + promotionPiece +
                ", capturedPiece=" + capturedPiece +
                ", readOnly=" + readOnly +
                ", failedPuzzleAtLeastOnce=" + failedPuzzleAtLeastOnce +
                '}';
    }

    /**
     * Cycles through 0 to maxValue-1. With maxValue 3 the index goes -1, 0, 1, 2, 0. A maxValue of
     * 0 throws ArithmeticException.
     */
    public void updateHighlightSelectedPieceAlphaIndex(final int maxValue) {
        highlightSelectedPieceAlphaIndex = (highlightSelectedPieceAlphaIndex + 1) % maxValue;
    }

    /**
     * Does nothing while the index is -1; otherwise it counts up and returns to -1 on reaching
     * numberOfPositions. With 3 positions it goes 0, 1, 2, -1.
     */
    public void updateMoveAnimationIndex(int numberOfPositions) {
        if (moveAnimationIndex == -1) return;

        moveAnimationIndex++;
        if (moveAnimationIndex >= numberOfPositions) {
            moveAnimationIndex = -1;
        }
    }

    /**
     * Rewinds the stack until destination is on top, makes the node that sat directly above it
     * current, and then restores the popped nodes. For a stack of root, A, B with B on top and
     * destination root, B and A are popped and A becomes current. The stack is rebuilt as root, A,
     * B. Nodes are matched by identity.
     */
    public void updateToNextForwardNode(MoveGraphNode destination) {
        // pop nodes until the destination is found, keeping the popped ones to restore them afterwards
        ArrayDeque<MoveGraphNode> toPush = new ArrayDeque<>();
        MoveGraphNode crtNode;
        boolean found = false;

        while (!crtMovesStack.isEmpty()) { // order is innermost node first
            crtNode = crtMovesStack.pop();

            if (crtNode != destination) {
                toPush.push(crtNode);
            } else { // we found destination node on the stack
                crtMovesStack.push(crtNode);
                found = true;
                break;
            }
        }

        // When destination is not on the stack, every popped node is pushed back, so the stack
        // ends up unchanged.
        if (found && !toPush.isEmpty()) {
            crtNode = toPush.pop();
            crtMovesStack.push(crtNode);

            while (!toPush.isEmpty()) {
                crtMovesStack.push(toPush.pop());
            }

            crtGraphNode = crtNode;
        } else { // destination not found or already on top
            while (!toPush.isEmpty()) {
                crtMovesStack.push(toPush.pop());
            }

            // The current node advances to its getNavigateOnFirstMove child, and the stack is not
            // updated for this step.
            crtGraphNode = crtGraphNode.getNavigateOnFirstMove().getRight();
        }
    }
}
