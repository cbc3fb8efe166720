/*
 * Builds a puzzle from a starting FEN, a rating and a parsed PGN body. The constructor first turns
 * the PGN token tree into a graph of MoveGraphNode objects by replaying each move on a scratch
 * ChessBoard. It then reads the starting position into a second board to keep a copy of its square
 * array and the solving side. Variations in the PGN become extra forward links on the node before
 * the move they replace, so the graph branches wherever the PGN offers alternatives.
 */
package com.brarato.musca.chess.puzzle.newchesspuzzle;

import com.brarato.musca.chess.puzzle.extended.model.PgnGameBody;
import com.brarato.musca.chess.puzzle.extended.tokens.Token;
import com.brarato.musca.chess.puzzle.extended.tokens.TokenSanMove;
import com.brarato.musca.chess.puzzle.extended.tokens.TokenSequence;
import com.brarato.musca.chess.puzzle.model.chess.ChessBoard;
import com.brarato.musca.chess.puzzle.utils.StringUtilities;

import java.io.Serializable;
import java.util.Arrays;

public class ChessPuzzleV2 implements Serializable {
    private final int puzzleId;
    private final float puzzleRating;
    private final float puzzleRatingDeviation;

    private final int toMove;
    private final String initialFen;
    private final int board [];
    private final MoveGraphNode moveGraphRoot;

    public ChessPuzzleV2(int puzzleId, String initialFen, Object puzzleRating, PgnGameBody pgnGameBody) {
        this.puzzleId = puzzleId;
        this.initialFen = initialFen;
        float parsedRating = getLocalPuzzleRating(puzzleRating);
        // Ratings outside 500 to 3000 are stored as 0: "2450" keeps 2450, while "3100" or an empty
        // string both give 0.
        this.puzzleRating = (parsedRating < 500 || parsedRating > 3000) ? 0 : parsedRating;
        // The deviation is not taken from the input; every puzzle starts with 60.
        this.puzzleRatingDeviation = 60;
        this.moveGraphRoot = constructMoveGraph(initialFen, pgnGameBody);
        ChessBoard chessBoard = new ChessBoard(initialFen);
        this.board = getCopyOfBoard(chessBoard);
        this.toMove = getToMoveForPuzzle(chessBoard);
    }

    private MoveGraphNode constructMoveGraph(String initialFen, PgnGameBody pgnGameBody){
        TokenSequence tokenSequenceRoot = pgnGameBody.getRootSequence();

        // start from root node
        MoveGraphNode root = new MoveGraphNode(Integer.MIN_VALUE);

        ChessBoard chessBoard = new ChessBoard(initialFen);
        // The root carries Integer.MIN_VALUE as its move, so it stands for the starting position
        // rather than a played move; the board passed here is changed by the walk and then
        // discarded.
        iterateRecursively(root, chessBoard, tokenSequenceRoot);

        return root;
    }

    private int[] getCopyOfBoard(ChessBoard chessBoard) {
        // Arrays.copyOf gives the puzzle its own array, separate from the board object's.
        return Arrays.copyOf(chessBoard.getTheBoard(), chessBoard.getTheBoard().length);
    }

    private float getLocalPuzzleRating(Object puzzleRating){
        if (puzzleRating instanceof String){
            String parsableRatingString = (String)puzzleRating;
            return StringUtilities.isNotEmpty(parsableRatingString)? Float.parseFloat(parsableRatingString) : 0;
        }
        return (float)puzzleRating;
    }

    /**
     * With sides encoded as 0 and 1, XOR with 1 swaps them, so a FEN with side 1 to move yields 0.
     */
    private int getToMoveForPuzzle(ChessBoard chessBoard) {
        //The solution series will always start by a move of the other color
        return chessBoard.getToMove() ^ 1;
    }

    //recursively iterate over the tokens
    private void iterateRecursively(MoveGraphNode previousNode, ChessBoard chessBoard, TokenSequence tokenSequence){
        // lastMove and nodeBeforeLastMove remember the most recent move of this sequence so that a
        // following variation can be attached as its sibling.
        int lastMove = Integer.MIN_VALUE;
        MoveGraphNode nodeBeforeLastMove = null;
        for (Token token : tokenSequence.getTokens()) {
            if (token instanceof TokenSanMove) {
                int move = ((TokenSanMove)token).getMove();
                chessBoard.makeMove0x88(move);
                // save it to the graph
                MoveGraphNode currentNode = new MoveGraphNode(move);
                previousNode.addForwardLink(move, currentNode);
                currentNode.setBackwardLink(previousNode);
                // advance one step
                nodeBeforeLastMove = previousNode;
                previousNode = currentNode;
                lastMove = move;
            } else if (token instanceof TokenSequence) {
                //revert last move as it was not chosen
                chessBoard.undoMove0x88(lastMove);
                // The variation hangs off nodeBeforeLastMove, making it an alternative to
                // lastMove, and is replayed on a fresh board built from the FEN so its moves never
                // disturb this board. Example: for 1.e4 (1.d4 d5) e5, both d4 and e4 are children
                // of the root, d5 follows d4, and e5 follows e4.
                iterateRecursively(nodeBeforeLastMove, new ChessBoard(chessBoard.getFenString()), (TokenSequence)token);
                //do the last move as we are back from the sequence which pretends to replace it as an alternate line
                chessBoard.makeMove0x88(lastMove);
            }
        }
    }

    public int[] getBoard() {
        return board;
    }

    public String getInitialFen() {
        return initialFen;
    }

    public MoveGraphNode getMoveGraphRoot() {
        return moveGraphRoot;
    }

    public int getPuzzleId() {
        return puzzleId;
    }

    public float getPuzzleRating() {
        return puzzleRating;
    }

    public float getPuzzleRatingDeviation() {
        return puzzleRatingDeviation;
    }

    public int getToMove() {
        return toMove;
    }
}
