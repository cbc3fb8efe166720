/*
 * Turns the movetext of a PGN game into a tree of tokens and can check its moves against a chess
 * board. parseBody joins the trimmed lines with an " @EOLN@ " separator, and tokenize scans that
 * text one character at a time into a root TokenSequence, with a nested TokenSequence for each
 * parenthesized variation. Depending on the strategy, validateMoves then plays the root moves, or
 * updateAllVariations plays every line using a shared stack of positions. A sequence that fails is
 * cut after its last playable move, appendCorruptionComment folds the rest into one brace comment,
 * and resetIds renumbers the tree. Lookups by move id, by move ordinal and a maximum-id walk work
 * on the finished tree.
 */
package com.brarato.musca.chess.puzzle.extended.parser.utils;

import com.brarato.musca.chess.puzzle.extended.SanResult;
import com.brarato.musca.chess.puzzle.extended.facade.PgnGameUtils;
import com.brarato.musca.chess.puzzle.extended.model.PgnGame;
import com.brarato.musca.chess.puzzle.extended.model.PgnGameBody;
import com.brarato.musca.chess.puzzle.extended.model.PgnGameHeader;
import com.brarato.musca.chess.puzzle.extended.parser.PgnVariationParsingStrategy;
import com.brarato.musca.chess.puzzle.extended.parser.TokenIdGeneratorService;
import com.brarato.musca.chess.puzzle.extended.tokens.Token;
import com.brarato.musca.chess.puzzle.extended.tokens.TokenBraceComment;
import com.brarato.musca.chess.puzzle.extended.tokens.TokenLineComment;
import com.brarato.musca.chess.puzzle.extended.tokens.TokenMoveDot;
import com.brarato.musca.chess.puzzle.extended.tokens.TokenMoveNumber;
import com.brarato.musca.chess.puzzle.extended.tokens.TokenNag;
import com.brarato.musca.chess.puzzle.extended.tokens.TokenResult;
import com.brarato.musca.chess.puzzle.extended.tokens.TokenSanMove;
import com.brarato.musca.chess.puzzle.extended.tokens.TokenSequence;
import com.brarato.musca.chess.puzzle.extended.tokens.TokenUnknown;
import com.brarato.musca.chess.puzzle.model.chess.ChessBoard;
import com.brarato.musca.chess.puzzle.utils.ImmutablePair;
import com.brarato.musca.chess.puzzle.utils.StringUtilities;
import com.brarato.musca.chess.puzzle.utils.Utils;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/***
 * provides means to parse the Body of a PGN Game.
 * body = moves; nags; comments; recursive comments
 */
public class PgnBodyUtils {

    public static final char LEFT_BRACE_CHAR = '{';
    /**
     * Kept as a String because it is passed to String.indexOf(String) when looking for the end of
     * a brace comment.
     */
    public static final String RIGHT_BRACE_CHAR = "}";
    public static final char SINGLE_LINE_COMMENT_CHAR = ';';
    public static final char QUESTION_MARK = '?';
    public static final char EXCLAMATION_MARK = '!';
    public static final char RECURSIVE_ANNOTATION_VARIATION_START = '(';
    public static final char RECURSIVE_ANNOTATION_VARIATION_END = ')';
    public static final String SHORT_CASTLE_FIDE_STYLE_WITH_ZEROS = "0-0";
    public static final char PROMOTION_SIGN = '=';
    public static final String SPACE = " ";

    // length of the " @EOLN@ " line separator
    private static final int EOLN_SEPARATOR_LENGTH = 8;
    // length of the "@EOLN@" marker
    private static final int EOLN_MARKER_LENGTH = 6;

    /**
     * replaces every token after theLastValidMoveIdx (except results) with a single brace comment
     * holding their text
     */
    private static void appendCorruptionComment(final TokenSequence theSequence, final int theLastValidMoveIdx) {

        // Tokens after theLastValidMoveIdx are folded into one brace comment. An empty sequence
        // gets no comment at all.
        final ArrayList<Token> sequenceTokens = theSequence.getTokens();

        if (!sequenceTokens.isEmpty()) {
            final StringBuilder corruptionCommentText = new StringBuilder();
            corruptionCommentText.append(PgnGameUtils.AYC_CORRUPTION_ERROR);

            // The iterator starts just after the last valid move, so an index of -1 folds every
            // token of the sequence, starting with the first.
            ListIterator<Token> iterator = sequenceTokens.listIterator(theLastValidMoveIdx + 1);

            while (iterator.hasNext()) {
                Token curToken = iterator.next();

                if (curToken instanceof TokenSequence) {
                    appendSpaceIfNeeded(corruptionCommentText);
                    corruptionCommentText.append("(");
                    appendSequenceText(corruptionCommentText, (TokenSequence) curToken);
                    corruptionCommentText.append(")");
                }
                else {
                    // TokenResult has no branch in appendTokenText, so a result adds no text here.
                    appendTokenText(corruptionCommentText, curToken);
                }

                // Results stay in the list so the game keeps its result after the corruption
                // comment; all other folded tokens, nested sequences included, are removed through
                // the iterator.
                if (!(curToken instanceof TokenResult)) {
                    iterator.remove();
                }
            } // while
            // Inserting at theLastValidMoveIdx + 1 puts the comment right after the last valid
            // move and ahead of any kept results; for example [1, ., e4, Nf9, result] with index 2
            // becomes [1, ., e4, comment, result].
            sequenceTokens.add(theLastValidMoveIdx + 1, new TokenBraceComment(corruptionCommentText.toString()));
        }
    }

    private static void appendSpaceIfNeeded(final StringBuilder theBuilder) {

        // Precondition: the builder must not be empty, since its last character is read with
        // charAt(length - 1).
        final String aLast = String.valueOf(theBuilder.charAt(theBuilder.length() - 1));

        // No space is added after a space or after an opening parenthesis, so a variation renders
        // as "(e4" and not "( e4".
        if (!StringUtilities.equalsIgnoreCase(aLast, SPACE) && !StringUtilities.equalsIgnoreCase(aLast, "(")) {
            theBuilder.append(SPACE);
        }
    }

    /**
     * inject the text for the specified Sequence Token at the end of the StringBuffer
     */
    private static void appendSequenceText(final StringBuilder theBuffer, final TokenSequence theSequence) {

        final ArrayList<Token> theSequenceTokens = theSequence.getTokens();
        final int theSequenceTokensSize = theSequenceTokens.size();

        for (int i = 0; i < theSequenceTokensSize; i++) {

            final Token theToken = theSequenceTokens.get(i);

            // A nested sequence is written in parentheses, and its tokens are rendered by
            // recursing with the same buffer.
            if (theToken instanceof TokenSequence) {
                appendSpaceIfNeeded(theBuffer);
                theBuffer.append("(");

                // bulk of recursive operation...................
                appendSequenceText(theBuffer, (TokenSequence) theToken);

                // appendSpaceIfNeeded only ever adds a space before text, but the buffer may still
                // end in a space; dropping it makes the closing parenthesis follow the last token
                // directly.
                if (theBuffer.charAt(theBuffer.length() - 1) == ' ') {
                    theBuffer.deleteCharAt(theBuffer.length() - 1);
                }
                theBuffer.append(")");
            }
            else {
                appendTokenText(theBuffer, theToken);
            }
        }
    }// appendSequenceText

    /**
     * appends the text of the token. surrounds the text with a white space, if needed
     */
    private static void appendTokenText(final StringBuilder theBuffer, final Token theToken) {

        // Brace comments are written as bare text, without braces; an empty comment adds nothing.
        if (theToken instanceof TokenBraceComment) {
            TokenBraceComment aBraceTokenComment = (TokenBraceComment) theToken;

            appendSpacedText(theBuffer, aBraceTokenComment.getComment());
        }

        else if (theToken instanceof TokenLineComment) {
            final TokenLineComment aLineTokenComment = (TokenLineComment) theToken;

            appendSpacedText(theBuffer, aLineTokenComment.getLineComment());
        }

        else if (theToken instanceof TokenMoveDot) {
            final TokenMoveDot aTokenMoveDot = (TokenMoveDot) theToken;

            // Dots are glued to the preceding text, so number 1 followed by "." renders as "1."
            // and a following move as "1. e4".
            appendRawText(theBuffer, aTokenMoveDot.getDot());
        }

        else if (theToken instanceof TokenMoveNumber) {
            final TokenMoveNumber aTokenNumber = (TokenMoveNumber) theToken;

            // The number is printed as a whole decimal value, preceded by a space unless it opens
            // the buffer or a variation.
            appendSpacedText(theBuffer, String.valueOf(aTokenNumber.getMoveIndicator()));
        }

        else if (theToken instanceof TokenNag) {
            final TokenNag aNagToken = (TokenNag) theToken;

            // NAG text is glued to the move before it, with no space in between.
            appendRawText(theBuffer, NagUtils.getNagText(aNagToken));
        }

        else if (theToken instanceof TokenSanMove) {
            final TokenSanMove aSanMoveToken = (TokenSanMove) theToken;

            appendSpacedText(theBuffer, aSanMoveToken.getMoveString());
        }

        else if (theToken instanceof TokenUnknown) {
            final TokenUnknown aTokenUnknown = (TokenUnknown) theToken;

            appendSpacedText(theBuffer, aTokenUnknown.getTokenText());
        }
    }

    /**
     * makes sure NOT to insert empty strings in the buffer and inserts a white space before the
     * text to insert, if needed
     */
    private static void appendSpacedText(final StringBuilder theBuffer, final String theTextToInsert) {
        // Empty text is skipped entirely, so no stray separating space is written for it.
        if (StringUtilities.isNotEmpty(theTextToInsert)) {
            appendSpaceIfNeeded(theBuffer);
            theBuffer.append(theTextToInsert);
        }
    }

    /**
     * makes sure NOT to insert empty strings in the buffer but does not add any white spaces before/after the
     * text to insert
     */
    private static void appendRawText(final StringBuilder theBuffer, final String theTextToInsert) {
        if (StringUtilities.isNotEmpty(theTextToInsert)) {
            theBuffer.append(theTextToInsert);
        }
    }

    /***
     * @return "O-O" or "O-O-O" when a castle written with zeros starts at theStartIndex, null otherwise
     */
    private static String matchCastleAt(final String theString, final int theStartIndex, final int theEndIndex) {
        // Reads at most five characters, capped at theEndIndex so the substring never runs past
        // the scanned region; "0-0-0" is tested before "0-0", otherwise a long castle would match
        // as a short one.
        final String text = theString.substring(theStartIndex, Math.min(theStartIndex + 5, theEndIndex));

        if (text.startsWith("0-0-0")) {
            return "O-O-O";
        }

        if (text.startsWith("0-0")) {
            return "O-O";
        }

        return null;
    }

    /**
     * Starts from theSequenceId and raises it to the largest id of any non-sequence token found by
     * findMaxId, nested levels included.
     */
    public static int getMaxIdForSequence(final TokenSequence theTokenSequence, final int theSequenceId) {
        final int[] theCurrentlyMaxId = {theSequenceId};

        findMaxId(theTokenSequence, theCurrentlyMaxId);

        return theCurrentlyMaxId[0];
    }

    /**
     * Only root-level tokens are counted; moves inside variations are never returned.
     */
    public static TokenSanMove getMoveFromCounter(final PgnGame thePgnGame, final int theMoveOrdinalWithinGame) {

        if (thePgnGame == null || thePgnGame.getBody() == null || thePgnGame.getBody().getRootSequence() == null || thePgnGame.getBody().getRootSequence().getTokens() == null) {
            return null;
        }

        // The counter starts at 1 and is incremented before the comparison, so the first root move
        // matches ordinal 2 and ordinal 3 gives the second move; an ordinal of 1 or less yields
        // null.
        int moveCounter = 1;
        final List<Token> theGameTokens = thePgnGame.getBody().getRootSequence().getTokens();

        for (Token oToken : theGameTokens) {
            if (oToken instanceof TokenSanMove) {
                moveCounter += 1;

                if (moveCounter == theMoveOrdinalWithinGame) {
                    return (TokenSanMove) oToken;
                }
            }
        }

        return null;
    }

    /**
     * Returns the SAN move with the given id anywhere in the tree, or null when none matches.
     */
    public static TokenSanMove getTokenMoveWithId(final PgnGame thePgnGame, final int theIdToMatch) {
        final AtomicReference<TokenSanMove> theResultContainer = new AtomicReference<>();

        try {
            // findMoveById ends its search by throwing; the catch turns that into a normal return.
            // Any other exception, such as one caused by a null body, also ends here, and the
            // container then holds whatever was set, most likely null.
            findMoveById(thePgnGame.getBody().getRootSequence(), theIdToMatch, theResultContainer);
        }
        catch (Exception e) {
            // ...noop...
        }

        return theResultContainer.get();
    }

    /**
     * finds the parenthesis closing the variation opened at theStartParenIndex; comments are skipped
     *
     * @return the index of the closing parenthesis, or theEndIndex if there is none
     */
    private static int findClosingParen(final int theStartParenIndex, final String theString, final int theEndIndex) {

        // Scanning starts just after the opening parenthesis with depth 1, so the parenthesis that
        // brings the depth back to 0 is the matching one; for "(e4 (d4) e5)" the inner pair goes 2
        // then 1, and the last ")" reaches 0.
        int index = theStartParenIndex + 1;
        int depth = 1;

        char c;

        while (index < theEndIndex) {

            c = theString.charAt(index);

            // A line comment is skipped up to its separator, so parentheses inside the comment
            // never change the depth.
            if (c == SINGLE_LINE_COMMENT_CHAR) { // semi colon

                index++;
                index = theString.indexOf(" @EOLN@ ", index);
                // Adding the separator length moves the index to the first character after "
                // @EOLN@ ".
                index += EOLN_SEPARATOR_LENGTH; // account for EOLN separator
                continue;
            }
            else if (c == LEFT_BRACE_CHAR) {
                index++;
                index = theString.indexOf(RIGHT_BRACE_CHAR, index);
                // A brace comment that is never closed runs to the end of the text.
                if (index < 0) {
                    return theEndIndex;
                }
                index += 1; // no need to substring blindly
                continue;
            }
            else if (c == RECURSIVE_ANNOTATION_VARIATION_START) {
                depth += 1;
            }
            else if (c == RECURSIVE_ANNOTATION_VARIATION_END) {

                depth -= 1;

                if (depth == 0) {
                    return index;
                }
            }

            index++;
        }

        // An unclosed variation runs to theEndIndex, so the caller tokenizes everything up to the
        // end as the variation.
        return theEndIndex;
    }

    private static String matchEolnAt(final String theString, final int theStartIndex, final int theEndIndex) {
        // At most six characters are read, capped at theEndIndex, so a "@" near the end cannot
        // overrun the text.
        final String text = theString.substring(theStartIndex, Math.min(EOLN_MARKER_LENGTH + theStartIndex, theEndIndex));

        if (text.startsWith("@EOLN@")) {
            return "@EOLN@";
        }

        return null;
    }

    /***
     *
     * @param theString: possible values: !; ?; !!; ??; !?; ?!
     */
    private static TokenNag toNag(final String theString) {
        // Any string outside the six listed marks produces a NAG with value 0.
        int aNagValue = 0;

        if ("!".equalsIgnoreCase(theString)) {
            aNagValue = 1;
        }
        else if ("?".equalsIgnoreCase(theString)) {
            aNagValue = 2;
        }
        else if ("!!".equalsIgnoreCase(theString)) {
            aNagValue = 3;
        }
        else if ("??".equalsIgnoreCase(theString)) {
            aNagValue = 4;
        }
        else if ("!?".equalsIgnoreCase(theString)) {
            aNagValue = 5;
        }
        else if ("?!".equalsIgnoreCase(theString)) {
            aNagValue = 6;
        }

        return new TokenNag(aNagValue);
    }

    /**
     * @return the result starting at theStartIndex, or null if there is none
     */
    private static SanResult matchResultAt(final String theString, final int theStartIndex, final int theEndIndex) {
        // Up to seven characters are read, capped at theEndIndex; the first SanResult constant, in
        // declaration order, whose text is a prefix of them is returned.
        final String text = theString.substring(theStartIndex, Math.min(theStartIndex + 7, theEndIndex));

        for (SanResult iResult : SanResult.values()) {

            if (text.startsWith(iResult.getResult())) {
                return iResult;
            }
        }

        return null;
    }

    /**
     * throws a RuntimeException to stop the search once the move is found
     *
     * @param theSequence   : the move Tokens sequence to search for TokenSanMoves
     * @param theIdToMatch  : the move token id to match
     * @param theResultMove : the desired move
     */
    private static void findMoveById(final TokenSequence theSequence, final int theIdToMatch, final AtomicReference<TokenSanMove> theResultMove) {
        // The search is depth-first in token order, so a variation is searched before the tokens
        // that follow it.
        if (theSequence.getTokens() != null) {
            boolean found = false;

            for (Token oToken : theSequence.getTokens()) {

                if ((oToken instanceof TokenSanMove) && (oToken.id == theIdToMatch)) {
                    found = true;
                    theResultMove.set((TokenSanMove) oToken);

                    // Breaking here stops the scan of this sequence, and the throw after the loop
                    // unwinds every recursive call up to getTokenMoveWithId.
                    break;
                }

                TokenSequence aSequence = null;

                if (oToken instanceof TokenSequence) {
                    aSequence = (TokenSequence) oToken;
                }

                if (aSequence != null) {
                    // If the match is inside the child, the child call throws, so this loop never
                    // resumes after a successful find.
                    findMoveById(aSequence, theIdToMatch, theResultMove);
                }
            }

            if (found) {
                // A search that finds nothing returns normally and leaves the container empty.
                throw new RuntimeException();
            }
        }
    }

    private static boolean isSanChar(char ch) {
        // '!' and '?' are not SAN characters, so "e4!?" is split into the move "e4" and a separate
        // NAG token.
        return Character.isDigit(ch) || Character.isLetter(ch) || ch == '+' || ch == '-' || ch == '#' || ch == PROMOTION_SIGN;
    }

    /**
     * Scans the text once; every branch advances i, and each recognized unit becomes one token
     * added to theSequence, with variations recursing on their own substring.
     */
    private static void tokenize(String thePgnBody, TokenSequence theSequence, TokenIdGeneratorService theIdGenerator) {

        int length = thePgnBody.length();
        int i = 0;

        char c;

        while (i < length) {

            c = thePgnBody.charAt(i);

            // The comment text is everything up to the next separator, which is the rest of that
            // source line, trimmed.
            if (c == SINGLE_LINE_COMMENT_CHAR) { // semi colon

                i++;

                final int j = thePgnBody.indexOf(" @EOLN@ ", i);
                final String token = StringUtilities.trim(thePgnBody.substring(i, j));

                theSequence.addToken(new TokenLineComment(token), theIdGenerator);

                // Jumping past the full separator keeps it from being scanned again as an "@"
                // marker.
                i = j + EOLN_SEPARATOR_LENGTH; // account for EOLN separator
            }

            else if (c == LEFT_BRACE_CHAR) {

                // A brace comment can span lines; its separators become single spaces, so "{a
                // @EOLN@ b}" becomes the comment "a b".
                i++;
                final int j = thePgnBody.indexOf(RIGHT_BRACE_CHAR, i);
                final String token = StringUtilities.trim(thePgnBody.substring(i, j).replace(" @EOLN@ ", " "));

                theSequence.addToken(new TokenBraceComment(token), theIdGenerator);

                i = j + 1;
            }

            else if (c == RECURSIVE_ANNOTATION_VARIATION_START) {

                // j is the index of the matching ")", or the text length when the variation is
                // never closed.
                final int j = findClosingParen(i, thePgnBody, length);

                // The child sequence is built with the enclosing sequence's id and added before
                // its contents are tokenized.
                TokenSequence aVariationSequence = new TokenSequence(theSequence.id);

                theSequence.addToken(aVariationSequence, theIdGenerator);

                i += 1;

                // The recursion sees only the text between the parentheses, so its indexes are
                // relative to that substring.
                tokenize(thePgnBody.substring(i, j), aVariationSequence, theIdGenerator);

                // shift to this pointer which is already a closing brace (so j+1)
                i = j + 1;
            }

            else if (c == '0' && (matchCastleAt(thePgnBody, i, length) != null)) {

                // Castling with zeros is tested before results and move numbers so that "0-0"
                // becomes the move "O-O" and is not read as a number; i advances by the matched
                // length, 3 or 5.
                final String token = matchCastleAt(thePgnBody, i, length);
                final TokenSanMove aTokenSanMove = new TokenSanMove(token);

                aTokenSanMove.setSequenceId(theSequence.id);

                theSequence.addToken(aTokenSanMove, theIdGenerator);

                i += token.length();
            }

            else if ((c == '1' || c == '0' || c == '*') && (matchResultAt(thePgnBody, i, length) != null)) {

                // Reached only for text starting with '1', '0' or '*' that matches a SanResult; i
                // skips the whole result text.
                final SanResult result = matchResultAt(thePgnBody, i, length);
                final TokenResult aToken = new TokenResult(result);

                theSequence.addToken(aToken, theIdGenerator);

                i += result.getResult().length();
            }

            else if (Character.isDigit(c)) {
                // A run of digits becomes one move number; BigInteger keeps any length of digits
                // without overflow. For "12." the number 12 is read here and the dot on the next
                // pass.
                i++;

                final StringBuilder buffer = new StringBuilder();
                buffer.append(c);

                for (; i < length; i++) {
                    char ic = thePgnBody.charAt(i);

                    if (!Character.isDigit(ic)) {
                        break;
                    }
                    else {
                        buffer.append(ic);
                    }
                }

                final BigInteger moveNumber = new BigInteger(buffer.toString(), 10);

                theSequence.addToken(new TokenMoveNumber(moveNumber), theIdGenerator);
            }

            else if (c == '.') {
                // A run of dots becomes a single token, so "..." after a number stays one
                // TokenMoveDot.
                i++;

                final StringBuilder buffer = new StringBuilder();
                buffer.append(c);

                for (; i < length; i++) {
                    char ic = thePgnBody.charAt(i);

                    if (ic != '.') {
                        break;
                    }
                    else {
                        buffer.append(ic);
                    }
                }

                final String dots = buffer.toString();

                theSequence.addToken(new TokenMoveDot(dots), theIdGenerator);
            }

            else if (c == '$') {
                // "$" and the digits after it form the token; NagUtils decides whether it is a
                // known NAG, and any other text, even a lone "$", is kept as TokenUnknown.
                i++;

                final StringBuilder buffer = new StringBuilder();
                buffer.append(c);

                for (; i < length; i++) {
                    char ic = thePgnBody.charAt(i);

                    if (!Character.isDigit(ic)) {
                        break;
                    }
                    else {
                        buffer.append(ic);
                    }
                }

                final String token = buffer.toString();

                if (NagUtils.isNag(token)) {
                    int nagValue = NagUtils.getNagNumber(token);
                    TokenNag aTokenNag = new TokenNag(nagValue);

                    theSequence.addToken(aTokenNag, theIdGenerator);
                }
                else {
                    theSequence.addToken(new TokenUnknown(token), theIdGenerator);
                }
            }

            else if (Character.isLetter(c)) {
                // A letter starts a SAN move that runs while isSanChar holds; "Nxe5+!" yields
                // "Nxe5+" here and the "!" on the next pass.
                i++;

                final StringBuilder buffer = new StringBuilder();
                buffer.append(c);

                for (; i < length; i++) {
                    char ic = thePgnBody.charAt(i);

                    if (!isSanChar(ic)) {
                        break;
                    }
                    else {
                        buffer.append(ic);
                    }
                }

                final String token = buffer.toString();
                final TokenSanMove aTokenSanMove = new TokenSanMove(token);

                aTokenSanMove.setSequenceId(theSequence.id);

                theSequence.addToken(aTokenSanMove, theIdGenerator);
            }

            else if ((c == '@') && (matchEolnAt(thePgnBody, i, length) != null)) {

                // The separator's leading space was already skipped by the fallback branch, so
                // seven characters take i past "@EOLN@" and its trailing space.
                i += EOLN_SEPARATOR_LENGTH - 1;
            }

            else if ((c == QUESTION_MARK) || (c == EXCLAMATION_MARK)) {
                final StringBuilder buffer = new StringBuilder(2);
                buffer.append(c);

                // At root level the trailing separator from parseBody follows the mark; a
                // variation's text may end with it.
                final char ic = (i + 1 < length) ? thePgnBody.charAt(i + 1) : ' ';
                int step;

                // A second mark makes a two-character NAG: "?!" becomes value 6 in toNag, and a
                // lone "?" becomes value 2.
                if ((ic == QUESTION_MARK) || (ic == EXCLAMATION_MARK)) {
                    buffer.append(ic);

                    step = 2;
                }
                else {
                    step = 1;
                }

                final String token = buffer.toString();

                theSequence.addToken(toNag(token), theIdGenerator);

                i += step;
            }
            else {
                // Whitespace, an unmatched ")" and any other character are skipped without a
                // token.
                i++;
            }
        } // loop
    }

    /**
     * Numbers the tree in pre-order: a child sequence takes its id before its tokens. If the root
     * has id n, then [e4, (d4), e5] gives e4 n+1, the variation n+2, d4 n+3 and e5 n+4.
     */
    private static void assignIds(TokenSequence theSequence, TokenIdGeneratorService theIdGenerator) {
        TokenSequence aChildSequence;

        for (Token oToken : theSequence.getTokens()) {
            if (oToken instanceof TokenSequence) {
                oToken.id = theIdGenerator.getNextId();
                aChildSequence = (TokenSequence) oToken;
                // Each child records the id of the sequence holding it, and each SAN move records
                // the sequence it sits in.
                aChildSequence.setParentSequenceId(theSequence.id);
                assignIds(aChildSequence, theIdGenerator);
                continue;
            }

            oToken.id = theIdGenerator.getNextId();

            if (oToken instanceof TokenSanMove) {
                ((TokenSanMove) oToken).setSequenceId(theSequence.id);
            }
        }
    }

    /**
     * For each SAN move followed by variations, sets its push count to the number of variations
     * that follow it before the next SAN move, then does the same inside each of those variations.
     */
    private static void linkVariations(TokenSequence theSequence) {
        int tokensCount = theSequence.getTokens().size();
        int i = 0;
        int aMoveIndex = -1;
        List<Token> aTokensList = theSequence.getTokens();

        while (i < tokensCount) {
            final Token iToken = aTokensList.get(i);

            if (iToken instanceof TokenSanMove) {
                aMoveIndex = i;
                i += 1;
                continue;
            }

            if (iToken instanceof TokenSequence) {
                final TokenSequence aSequence = (TokenSequence) iToken;
                List<TokenSequence> aSequences = new ArrayList<TokenSequence>();
                aSequences.add(aSequence);

                // Requires a SAN move earlier in the same sequence; the variations are attached to
                // the most recent one.
                TokenSanMove aMoveToken = (TokenSanMove) aTokensList.get(aMoveIndex);
                int aCount = 1;
                i += 1;

                // Comments, numbers and other non-move tokens between variations do not end the
                // run; only the next SAN move does.
                while (i < tokensCount) {
                    Token nextToken = aTokensList.get(i);

                    if (nextToken instanceof TokenSequence) {
                        aSequences.add((TokenSequence) nextToken);
                        aCount++;
                    }
                    else {
                        if (nextToken instanceof TokenSanMove) {
                            break;
                        }
                    }
                    i += 1;
                }

                // For "e4 (d4) (c4) e5", e4 gets 2, so updateVariations pushes two stack entries
                // for it, one for each variation.
                aMoveToken.setPushTimes(aCount);

                for (TokenSequence jSequence : aSequences) {
                    linkVariations(jSequence);
                }

                continue;
            }

            i += 1;
        }
    }

    /**
     * Tokenizes the data lines and validates them per theStrategy; the returned result holds the
     * body and the last validation exception, or null.
     */
    public static PgnParseBodyResult parseBody(final PgnGameHeader theGameHeader, final List<String> theGameDataLines, final PgnVariationParsingStrategy theStrategy) {

        if (theStrategy == null) {
            throw new IllegalArgumentException("Strategy cannot be null");
        }

        // Lines are trimmed into a copy, so the caller's list is not changed.
        List<String> aDataLines = new ArrayList<String>(theGameDataLines.size());

        for (String eachGameDataLine : theGameDataLines) {
            aDataLines.add(eachGameDataLine.trim());
        }

        TokenSequence sequence = new TokenSequence();
        TokenIdGeneratorService idGenerator = new TokenIdGeneratorService();
        boolean mustResetIds = false;
        Exception validationException = null;

        // The root sequence takes its id before any token is created.
        sequence.id = idGenerator.getNextId();

        // Lines are joined with a separator so that a ";" comment ends at its own line; ["1. e4 ;
        // good", "e5"] becomes "1. e4 ; good @EOLN@ e5 @EOLN@ ".
        String pgnText = StringUtilities.join(aDataLines.iterator(), " @EOLN@ ");

        // The trailing separator gives a ";" comment on the last line an end to stop at, and gives
        // a final "!" or "?" a following character.
        pgnText += " @EOLN@ ";

        tokenize(pgnText, sequence, idGenerator);

        // Only root moves are played here; variations are kept as parsed, without checks.
        if (theStrategy == PgnVariationParsingStrategy.ROOT_LEVEL) {
            AtomicReference<Integer> theLastValidMoveIndexContainer = new AtomicReference<>();

            try {
                validateMoves(Utils.getStartingFenOfGame(theGameHeader), sequence, theLastValidMoveIndexContainer);
            }
            catch (Exception e) {
                validationException = e;
                mustResetIds = true;

                // When the first move already fails, the container stays null and -1 folds the
                // whole root sequence.
                appendCorruptionComment(sequence, theLastValidMoveIndexContainer.get() == null ? -1 : theLastValidMoveIndexContainer.get());
            }
        }
        else if (theStrategy == PgnVariationParsingStrategy.ALL_LEVELS) {
            // Ids are marked for reset up front and cleared below when no sequence failed, since
            // linkVariations only changes push counts.
            mustResetIds = true;
            Map<TokenSequence, ImmutablePair<Exception, Integer>> seqAndErrorIdxs = new HashMap<TokenSequence, ImmutablePair<Exception, Integer>>();

            updateAllVariations(Utils.getStartingFenOfGame(theGameHeader), sequence, seqAndErrorIdxs);

            if (!seqAndErrorIdxs.isEmpty()) {
                for (Map.Entry<TokenSequence, ImmutablePair<Exception, Integer>> kvpToProcess : seqAndErrorIdxs.entrySet()) {
                    appendCorruptionComment(kvpToProcess.getKey(), kvpToProcess.getValue().getRight());

                    // With several failing sequences, the exception kept is the one from the last
                    // map entry visited, and HashMap order is not defined.
                    validationException = kvpToProcess.getValue().getLeft();
                }
            }
            else {
                mustResetIds = false;
            }
        }
        else {
            // Any other strategy skips validation, so no move is parsed or checked.
            mustResetIds = false;
        }

        final PgnGameBody aBody = new PgnGameBody(sequence);

        // After tokens were removed and comments inserted, the tree is renumbered; otherwise the
        // generator's last id is the largest in use.
        if (mustResetIds) {
            resetIds(aBody);
        }
        else {
            aBody.setMaxIdUsed(idGenerator.peekLastGeneratedId());
        }

        return new PgnParseBodyResult(aBody, validationException);
    }

    /**
     * plays the moves of the sequence; the container keeps the index of the last move that was played
     */
    private static void validateMoves(final String theStartingFen, final TokenSequence theSequence, final AtomicReference<Integer> theLastValidMoveIndexContainer) {
        // Moves are played on a fresh board built from the game's starting FEN.
        final ChessBoard tempBoard = new ChessBoard(theStartingFen);
        int currentIndex = -1;

        for (Token iToken : theSequence.getTokens()) {
            currentIndex += 1;

            if (iToken instanceof TokenSanMove) {
                // A move that cannot be parsed or made throws out to parseBody; the container is
                // set only after a move succeeds, so it keeps the index of the last good one.
                tempBoard.makeMove0x88(parseAndApplyMove(tempBoard, (TokenSanMove) iToken));
                theLastValidMoveIndexContainer.set(currentIndex);
            }
        }
    }

    /**
     * Nested sequences are searched, but their own ids are never compared, only those of the
     * tokens inside them.
     */
    private static void findMaxId(final TokenSequence theSequence, final int[] theRefContainer) {
        for (Token iToken : theSequence.getTokens()) {
            if (iToken instanceof TokenSequence) {
                findMaxId((TokenSequence) iToken, theRefContainer);
                continue;
            }

            theRefContainer[0] = Math.max(theRefContainer[0], iToken.id);
        }
    }

    /***
     * resets the token ids;
     * should be used (only) when the body was parsed with no preexisting knowledge of the ids.
     */
    public static void resetIds(final PgnGameBody theGameBody) {
        TokenSequence theRootSequence = theGameBody.getRootSequence();
        TokenIdGeneratorService aTokenIdGenerator = new TokenIdGeneratorService();

        // A fresh generator restarts the numbering. The root gets the first id, and
        // PARENT_INVALID_ROOT marks it as having no parent.
        theRootSequence.id = aTokenIdGenerator.getNextId();
        theRootSequence.setParentSequenceId(TokenSequence.PARENT_INVALID_ROOT);
        // assignIds numbers every token below the root and relinks parent ids, and the last id
        // handed out becomes the body's maximum.
        assignIds(theRootSequence, aTokenIdGenerator);
        theGameBody.setMaxIdUsed(aTokenIdGenerator.peekLastGeneratedId());
    }

    /**
     * Parses the SAN text against the board, stores the move value on the token and returns it;
     * the board is not changed here, and callers make the move themselves.
     */
    private static int parseAndApplyMove(final ChessBoard theBoard, final TokenSanMove theToken) {
        final int moveInt = PgnMoveUtils.parseMove(theBoard, theToken.getMoveString());
        theToken.setMove(moveInt);

        return moveInt;
    }

    /**
     * plays the moves of the sequence and of its variations; on an invalid move the sequence is recorded
     * together with the index of its last valid move
     */
    private static void updateVariations(final String theCurrentFen, final TokenSequence theSequence, final Deque<ImmutablePair<String, Integer>> theFensAndMoveStack,
                                         final Map<TokenSequence, ImmutablePair<Exception, Integer>> theSequencesAndErrorIndexes) {
        // Each sequence plays on its own board, built from the FEN of the position where it
        // starts.
        ChessBoard aBoard = new ChessBoard(theCurrentFen);
        int tokenIdx = -1;
        int lastMoveIdx = -1;

        for (Token oToken : theSequence.getTokens()) {
            tokenIdx += 1;

            if (oToken instanceof TokenSanMove) {
                final TokenSanMove aSanMoveToken = (TokenSanMove) oToken;

                try {
                    int theMove = parseAndApplyMove(aBoard, aSanMoveToken);
                    // The FEN is read after parsing but before the move is made, so it describes
                    // the position before the move.
                    final String aFenBeforeMove = aBoard.getFenString();

                    // One entry per variation that follows this move; a move with no variations
                    // gets no entry.
                    for (int i = aSanMoveToken.getPushTimes() - 1; i >= 0; i--) {
                        theFensAndMoveStack.push(new ImmutablePair<String, Integer>(aFenBeforeMove, theMove));
                    }

                    aBoard.makeMove0x88(theMove);
                    lastMoveIdx = tokenIdx;
                }

                catch (Exception e) {
                    // The failing sequence is recorded with the index of its last good move, and
                    // the rest of it, variations included, is not visited.
                    theSequencesAndErrorIndexes.put(theSequence, new ImmutablePair<Exception, Integer>(e, lastMoveIdx));

                    break;
                }
            }
            else if (oToken instanceof TokenSequence) {
                final TokenSequence aChildSequence = (TokenSequence) oToken;
                // A variation is an alternative to the move just played, so its entry sits at the
                // top of the stack.
                final ImmutablePair<String, Integer> aFenAndMove = theFensAndMoveStack.peek();

                // Undoing that move puts the board back where the variation starts.
                aBoard.undoMove0x88(aFenAndMove.getRight());

                updateVariations(aBoard.getFenString(), aChildSequence, theFensAndMoveStack, theSequencesAndErrorIndexes);

                // Each variation takes exactly one entry, so after the last variation of a move,
                // the entries for it are all gone.
                final ImmutablePair<String, Integer> aPoppedFenAndMove = theFensAndMoveStack.pop();

                // The board is rebuilt from the saved FEN and the move is made again, so play
                // resumes after the main-line move.
                aBoard = new ChessBoard(aPoppedFenAndMove.getLeft());
                aBoard.makeMove0x88(aPoppedFenAndMove.getRight());
            }
        }
    }

    /**
     * linkVariations must run before updateVariations so the push counts are in place before any
     * stack entry is pushed or taken.
     */
    public static void updateAllVariations(final String theCurrentFen, final TokenSequence theSequence,
                                           final Map<TokenSequence, ImmutablePair<Exception, Integer>> theSequencesAndErrorIndexes) {
        linkVariations(theSequence);
        updateVariations(theCurrentFen, theSequence, new ArrayDeque<ImmutablePair<String, Integer>>(), theSequencesAndErrorIndexes);
    }

}
