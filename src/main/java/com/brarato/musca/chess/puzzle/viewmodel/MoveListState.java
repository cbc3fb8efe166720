/*
 * Tracks the moves played in a puzzle and which one is current while the user steps back and
 * forth. Once the last move is judged wrong, it also holds the correct line to show in its place.
 * addMove, updateMoveToIncorrect and removeLast change the list. The two navigation methods move
 * the highlight through the played moves and on into the correct line, letting highlightedIndex
 * run past the list's end. getMoveText renders everything as numbered move text: it replays from
 * the FEN last given to setInitialFen to add check and mate marks, colours the wrong move and
 * bolds the current one.
 */
package com.brarato.musca.chess.puzzle.viewmodel;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.brarato.musca.chess.puzzle.PuzzleActivity;
import com.brarato.musca.chess.puzzle.extended.parser.utils.PgnMoveUtils;
import com.brarato.musca.chess.puzzle.model.chess.ChessPieceConstants;
import com.brarato.musca.chess.puzzle.model.chess.Move;
import com.brarato.musca.chess.puzzle.utils.ImmutablePair;
import com.brarato.musca.chess.puzzle.utils.StringUtilities;

import java.util.ArrayList;
import java.util.List;

public class MoveListState {


    /**
     * Direction of the last navigation call. A call that reverses it only flips this value and
     * moves nothing.
     */
    public enum NavigationDirection{
        FORWARD, BACKWARD

    }

    /**
     * One move entry. correct turns false once the move is judged wrong, and highlighted marks the
     * move rendered in bold. Both constructors start the entry as correct.
     */
    public static class MoveStatus {
        public int move;
        public boolean correct;
        public boolean highlighted;

        public MoveStatus(int move) {
            this.move = move;
            this.correct = true;
            this.highlighted = true;
        }

        public MoveStatus(int move, boolean highlighted) {
            this.move = move;
            this.correct = true;
            this.highlighted = highlighted;
        }

        
        
        @Override
        public String toString(){
            final StringBuilder sb = new StringBuilder("MoveStatus{");
            sb.append("move=").append(move);
            sb.append(", correct=").append(correct);
            sb.append(", highlighted=").append(highlighted);
            sb.append('}');
            return sb.toString();
        }
    }

    private String initialFen;
    private List<MoveStatus> moveList = new ArrayList<>();
    /**
     * Current navigation step. 0..size-1 address moveList, and larger values continue into
     * correctVariation, so size-1+k means variation move k. -1 means nothing is current.
     */
    private int highlightedIndex = -1;
    private NavigationDirection navigationDirection = NavigationDirection.FORWARD;
    /**
     * Line shown in brackets in place of the wrong last move. Its entries are never flagged
     * highlighted; their bold comes only from highlightedIndex via isCurrentMoveAt.
     */
    private List<MoveStatus> correctVariation = new ArrayList<>();
    /**
     * Set by the first backward call and never reset here. Until then, forward steps are blocked
     * while the last move is wrong.
     */
    private boolean movedBackwardOnce = false;
    private int fullMoveNumber=1;

    /**
     * An incorrect move gets the colour span and a highlighted one the bold span. A span object
     * can be attached only once per text, so setting incorrectSpan or boldSpan again moves it: at
     * most one range is coloured and one is bold.
     */
    private void appendMoveSpan(SpannableStringBuilder spannableStringBuilder, MoveStatus moveStatus, String text, ForegroundColorSpan incorrectSpan, StyleSpan boldSpan){
        int start = spannableStringBuilder.length();
        if (!moveStatus.correct) {
            spannableStringBuilder.append(text);
            spannableStringBuilder.setSpan(incorrectSpan, start, start + text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        } else {
            spannableStringBuilder.append(text);
        }
        if (isHighlightedMove(moveStatus)) {
            spannableStringBuilder.setSpan(boldSpan, start, start + text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Replaces the stored line rather than appending to it.
     */
    private void setCorrectVariation( List<Integer> correctVariation){
        this.correctVariation.clear();
        for(int move: correctVariation){
            this.correctVariation.add(new MoveStatus(move, false));
        }
    }
    private void clearHighlight() {
        for(MoveStatus ms : moveList){
            ms.highlighted = false;
        }
        this.highlightedIndex = -1;
    }


    /* Fullmovenumber is the last part of the FEN spec, the 6th field.
     * This defaults to fullmovenumber = 1 on any parsing exception.
     */
    private int parseFullMoveNumber(String[] fields){
        int fullMoveNumber;
        try{
            fullMoveNumber = Integer.parseInt(fields[5]);
        } catch (Exception ex ) {
            fullMoveNumber = 1;
        }

        return fullMoveNumber;
    }

    /**
     * Mate beats check: "#" if the right flag is true, else "+" if the left flag is true, else "".
     * A null flag counts as false.
     */
    private String moveSuffix(SafeChessboardWrapper safeChessboard, int color){
        ImmutablePair<Boolean, Boolean> decorationsFlags = safeChessboard.getMoveDecorations(color);
        final Boolean checkFlag = decorationsFlags.getLeft();
        final Boolean checkmateFlag = decorationsFlags.getRight();
        return checkmateFlag == null || !checkmateFlag.booleanValue() ? checkFlag == null || !checkFlag.booleanValue() ? "" : "+" : "#";

    }

    /**
     * Indices outside moveList and wrong moves are skipped. Stepping onto the wrong last move
     * therefore bolds nothing in the main line, which lets isCurrentMoveAt(0) bold the variation's
     * first move instead.
     */
    private void highlightMove(int index) {

        if (index < 0 || index >= moveList.size()) {
            return;
        }
        MoveStatus selectedMoveStatus = moveList.get(index);
        if (!selectedMoveStatus.correct) {
            return;
        }
        selectedMoveStatus.highlighted = true;
    }

    /**
     * Maps a variation index to a navigation step. With 4 played moves, variation move 0 is
     * current at highlightedIndex 3 and move 2 at 5. At index 0 it competes with the last played
     * move, which wins while its flag is set, as it is right after updateMoveToIncorrect.
     */
    private boolean isCurrentMoveAt(int index) {
        boolean isCurrent = highlightedIndex == moveList.size() - 1 + index;
        if (isCurrent && index == 0) {
            if (moveList.get(moveList.size() - 1).highlighted) {
                // the highlighted last played move takes precedence over the variation
                isCurrent = false;
            }
        }
        return isCurrent;
    }

    /**
     * The move is played on the replay board before its decorations are read, so calls must follow
     * game order. Decorations are queried for color ^ 1, the mover's colour value with its low bit
     * flipped.
     */
    private String applyMoveAndGetSuffix(SafeChessboardWrapper safeChessboard, int move){
        int color = Move.getColor(move);
        safeChessboard.doMove(move);
        return moveSuffix(safeChessboard, color ^ 1);
    }

    /**
     * Clears and returns the index of the first flagged move. If none is flagged, for example once
     * the step has moved into the variation or onto the wrong move, it falls back to
     * highlightedIndex, so navigation can keep counting past moveList.
     */
    private int takeHighlightedIndex() {

        for (int i = 0; i < moveList.size(); i++) {
            MoveStatus moveStatus = moveList.get(i);
            if (moveStatus.highlighted) {
                moveStatus.highlighted = false;
                return i;
            }
        }

        return highlightedIndex;
    }

    /**
     * Excludes the Integer.MIN_VALUE placeholder, which getMoveText builds with the one-argument
     * constructor and which therefore starts flagged highlighted.
     */
    private boolean isHighlightedMove(MoveStatus moveStatus) {
        return moveStatus.highlighted && moveStatus.move != Integer.MIN_VALUE;
    }

    /**
     * The new move becomes the only flagged move and the current step.
     */
    public void addMove(int move){


        MoveStatus moveStatus = new MoveStatus(move);
        clearHighlight();

        moveList.add(moveStatus);
        moveStatus.highlighted = true;
        this.highlightedIndex = moveList.size() - 1;
        this.navigationDirection = NavigationDirection.FORWARD;
    }

    public SpannableStringBuilder getMoveText(){
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        // Returning here also guarantees the trailing-space loop below never runs on empty text.
        if (moveList.isEmpty()) {
            return spannableStringBuilder;
        }
        // If Black moved first, a placeholder fills White's slot so entries pair up as (White,
        // Black). Black first with 3 moves gives 4 entries: 2 pairs, tail 0. White first with 3
        // moves gives 1 pair, tail 1.
        List<MoveStatus> everyMove = new ArrayList<>(moveList.size() + 1);
        int color = Move.getColor(moveList.get(0).move);
        boolean firstColorIsBlack = color == ChessPieceConstants.PIECE_COLOR_BLACK;
        if (firstColorIsBlack) {
            everyMove.add(new MoveStatus(Integer.MIN_VALUE));
        }

        everyMove.addAll(moveList);
        final int pairs = everyMove.size() / 2;
        final int tail = everyMove.size() % 2;

        // These two span objects are reused for every range below, including the variation, so the
        // text ends with at most one coloured and one bold range: whichever was set last.
        ForegroundColorSpan incorrectSpan = new ForegroundColorSpan(PuzzleActivity.SGV_COLOR_LOSS);
        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);

        // One below the FEN's number, because the loop increments before printing.
        int fullMoveNumber = this.fullMoveNumber-1;
        SafeChessboardWrapper safeChessboard = new SafeChessboardWrapper(initialFen);
        // i starts at -1 and is pre-incremented twice per pair, walking everyMove two entries at a
        // time.
        for (int i = -1, pair = 0; pair< pairs; pair++){
            fullMoveNumber++;
            spannableStringBuilder.append(String.valueOf(fullMoveNumber));
            MoveStatus whiteMoveStatus = everyMove.get(++i);
            int whiteMove = whiteMoveStatus.move;
            String whiteMoveString = PgnMoveUtils.longAlgebraicMove(whiteMove);

            // White text of "..." marks the placeholder slot: no "." is written and no move is
            // played, giving e.g. "5... e7e5".
            boolean emptyBlackMove = StringUtilities.equalsIgnoreCase(whiteMoveString, "...");
            if (!emptyBlackMove) {
                spannableStringBuilder.append('.').append(' ');
                whiteMoveString += applyMoveAndGetSuffix(safeChessboard, whiteMove);
            }
            appendMoveSpan(spannableStringBuilder, whiteMoveStatus, whiteMoveString, incorrectSpan, boldSpan);
            spannableStringBuilder.append(' ');


            MoveStatus blackMoveStatus = everyMove.get(++i);
            int blackMove = blackMoveStatus.move;
            String blackMoveString = PgnMoveUtils.longAlgebraicMove(blackMove) + applyMoveAndGetSuffix(safeChessboard, blackMove);
            appendMoveSpan(spannableStringBuilder, blackMoveStatus, blackMoveString, incorrectSpan, boldSpan);
            spannableStringBuilder.append(' ');
        }

        // A leftover last entry is a White move with no reply yet, so it gets its own number.
        if (tail == 1) {
            fullMoveNumber++;
            spannableStringBuilder.append(String.valueOf(fullMoveNumber)).append('.').append(' ');
            MoveStatus whiteMoveStatus = everyMove.get(everyMove.size() - 1);
            int move = whiteMoveStatus.move;
            appendMoveSpan(spannableStringBuilder, whiteMoveStatus, PgnMoveUtils.longAlgebraicMove(move) + applyMoveAndGetSuffix(safeChessboard, move), incorrectSpan, boldSpan);
        }

        //trim trailing spaces
        while (spannableStringBuilder.charAt(spannableStringBuilder.length() - 1) == ' ') {
            spannableStringBuilder.delete(spannableStringBuilder.length() - 1, spannableStringBuilder.length());
        }


        // Shown only after updateMoveToIncorrect. At this point the board holds every played move
        // with the wrong one last, so the variation replays from the position before that move.
        if (!correctVariation.isEmpty()) {

            // take back the incorrect last move
            safeChessboard.undoLastMove();

            // fullMoveNumber still holds the number of the last printed move, which is the wrong
            // move's number, e.g. "(7" when 7...Nf6 was wrong.
            spannableStringBuilder.append('\n').append('(').append(String.valueOf(fullMoveNumber));
            MoveStatus firstMoveStatus = correctVariation.get(0);
            String firstMoveString = PgnMoveUtils.longAlgebraicMove(firstMoveStatus.move) + applyMoveAndGetSuffix(safeChessboard, firstMoveStatus.move);

            int i=0;
            // The variation opens on Black's move, so "..." follows the number, and the next
            // printed move will be White's, under number + 1.
            if (Move.getColor(firstMoveStatus.move) == ChessPieceConstants.PIECE_COLOR_BLACK) {
                spannableStringBuilder.append("...").append(' ');
                int start = spannableStringBuilder.length();
                spannableStringBuilder.append(firstMoveString);

                if (isCurrentMoveAt(0)) {
                    spannableStringBuilder.setSpan(boldSpan, start, start + firstMoveString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }
                fullMoveNumber++;
                i=1;
            } else {
                spannableStringBuilder.append('.').append(' ');
                int start = spannableStringBuilder.length();
                spannableStringBuilder.append(firstMoveString);

                if (isCurrentMoveAt(0)) {
                    spannableStringBuilder.setSpan(boldSpan, start, start + firstMoveString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }
                if (correctVariation.size() > 1) {
                    spannableStringBuilder.append(' ');
                    MoveStatus blackMoveStatus = correctVariation.get(1);
                    String blackMoveString = PgnMoveUtils.longAlgebraicMove(blackMoveStatus.move) + applyMoveAndGetSuffix(safeChessboard, blackMoveStatus.move);
                    start = spannableStringBuilder.length();
                    spannableStringBuilder.append(blackMoveString);
                    if (isCurrentMoveAt(1)) {
                        spannableStringBuilder.setSpan(boldSpan, start, start + blackMoveString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    }
                    i=2;
                } else {
                    i=1;
                }
                fullMoveNumber++;
            }


            int length = correctVariation.size();

            if (i < length) {
                spannableStringBuilder.append(' ');
            }

            // printMoveNo starts true because the loop's first move is always White's, and it then
            // alternates, numbering every White move.
            for( boolean printMoveNo = true; i<length; i++, printMoveNo = !printMoveNo) {
                if (printMoveNo) {
                    spannableStringBuilder.append(String.valueOf(fullMoveNumber)).append('.').append(' ');
                    fullMoveNumber++;
                }

                MoveStatus variationMoveStatus = correctVariation.get(i);
                String variationMoveString = PgnMoveUtils.longAlgebraicMove(variationMoveStatus.move) + applyMoveAndGetSuffix(safeChessboard, variationMoveStatus.move);
                int start = spannableStringBuilder.length();
                spannableStringBuilder.append(variationMoveString);
                if (isCurrentMoveAt(i)) {
                    spannableStringBuilder.setSpan(boldSpan, start, start + variationMoveString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }
                if (i != length - 1) {
                    spannableStringBuilder.append(' ');
                }
            }
            spannableStringBuilder.append(')');

        }

        return spannableStringBuilder;
    }

    /**
     * A call that reverses direction only records it. Otherwise the step moves one back, both
     * within the variation and within moveList. From move 0 the flag is cleared but
     * highlightedIndex stays 0, because -1 is never stored.
     */
    public void moveBackwardInNavigation(){
        movedBackwardOnce = true;
        if (navigationDirection == NavigationDirection.FORWARD){
            this.navigationDirection = NavigationDirection.BACKWARD;
            return;
        }

        int index = takeHighlightedIndex();
        index--;
        highlightMove(index);
        if (index >= 0) {
            highlightedIndex = index;
        }
        this.navigationDirection = NavigationDirection.BACKWARD;
    }

    /**
     * Expects at least one played move, since the last one is read first. A reversing call only
     * flips direction, except that if the wrong last move is bold and current it loses its bold,
     * so the variation's first move shows as current instead.
     */
    public void moveForwardInNavigation(){
        if (navigationDirection == NavigationDirection.BACKWARD) {

            MoveStatus moveStatus = moveList.get(moveList.size() - 1);
            if (!moveStatus.correct && moveStatus.highlighted && highlightedIndex == moveList.size() - 1) {
                clearHighlight();
                highlightedIndex = moveList.size() - 1;
            }

            this.navigationDirection = NavigationDirection.FORWARD;
            return;
        }
        this.navigationDirection = NavigationDirection.FORWARD;

        MoveStatus moveStatus = moveList.get(moveList.size() - 1);

        // With a wrong last move, forward steps stay disabled until a backward call has been made.
        if (moveStatus.correct || movedBackwardOnce) {
            int index = takeHighlightedIndex();
            index++;
            highlightMove(index);
            if (index >= 0) {
                highlightedIndex = index;
            }
        }
    }

    // Removes the last move and highlights the new last move
    public void removeLast(){
        // If the list becomes empty, highlightedIndex keeps its old value.
        int index = moveList.size() -1;
        if (index >= 0) {
            moveList.remove(index);
            if (!moveList.isEmpty()) {
                MoveStatus moveStatus = moveList.get(moveList.size() - 1);
                clearHighlight();
                moveStatus.highlighted = true;
                highlightedIndex = moveList.size() - 1;
            }
        }
        this.navigationDirection = NavigationDirection.FORWARD;
    }

    public void setInitialFen(String initialFen) {
        this.initialFen = initialFen;
        this.fullMoveNumber = parseFullMoveNumber(StringUtilities.split(initialFen, " "));
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("MoveListState{");
        sb.append("moveList=").append(moveList == null ? null : moveList.toString());
        sb.append(", correctVariation=").append(correctVariation);
        sb.append(", highlightedIndex=").append(highlightedIndex);
        sb.append(", navigationDirection=").append(navigationDirection);
        sb.append(", movedBackwardOnce=").append(movedBackwardOnce);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Marks the last move wrong and keeps it as the only flagged, current move, so it renders both
     * coloured and bold. It also stores the line shown in its place. With no played move, only the
     * direction is reset.
     */
    public void updateMoveToIncorrect(List<Integer> correctVariation) {
        int index = moveList.size() -1;
        if (index >= 0) {
            MoveStatus moveStatus = moveList.get(index);
            moveStatus.correct = false;

            clearHighlight();

            moveStatus.highlighted = true;
            this.highlightedIndex = index;
            setCorrectVariation(correctVariation);

        }
        this.navigationDirection = NavigationDirection.FORWARD;
    }
}
