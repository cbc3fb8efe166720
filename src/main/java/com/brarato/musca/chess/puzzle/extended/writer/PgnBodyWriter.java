package com.brarato.musca.chess.puzzle.extended.writer;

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
import com.brarato.musca.chess.puzzle.utils.StringUtilities;

import java.util.ArrayList;

/**
 * Writes the PGN body.
 * It should work both for the root sequence and sub-sequences.
 */
public class PgnBodyWriter {
    /**
     * The NAG token char.
     */
    public static final char NAG_TOKEN = '$';
    /**
     * The maximum number of units per line, for the body text.
     */
    public static final int LINE_LENGTH = 120;

    /**
     * Writes the PGN body sequence.
     * It should work both for the root sequence and sub-sequences.
     *
     * @param newlineAfterComment Whether brace comments are put on lines of their own, for the root sequence.
     * @param tokenSequence       The token document to get its tokens and their PGN string representation.
     * @param outputContainer     The container onto which the string is written.
     * @param initialLineStart    The position in the container from which the current line length is measured.
     */
    public static void writePgnBody(final boolean newlineAfterComment, final TokenSequence tokenSequence, final StringBuilder outputContainer,
                                    final int initialLineStart) {
        final ArrayList<Token> tokenList = tokenSequence.getTokens();
        // A null or empty sequence writes nothing; for a variation the caller still produces "()".
        if ( tokenList == null || tokenList.isEmpty() ) {
            return;
        }

        // This is a position, not a length: the index of the newline that starts the current line,
        // or -1 before the first newline. appendSeparator measures the line as output length minus
        // this value.
        int lineStart = initialLineStart;

        // Token types not tested below produce no output.
        for ( Token token : tokenList ) {
            if ( token instanceof TokenSequence ) {
                // Check for line overflow.
                if ( appendSeparator(outputContainer, lineStart) ) {
                    // Record the newline just appended as the new line start.
                    lineStart = outputContainer.length() - 1;
                }

                outputContainer.append('(');
                final int variationStart = outputContainer.length();
                // Variations always keep brace comments inline.
                writePgnBody(false, (TokenSequence) token, outputContainer, lineStart);
                final ArrayList<Token> variationTokens = ((TokenSequence) token).getTokens();
                if ( !variationTokens.isEmpty() && variationTokens.get(variationTokens.size() - 1) instanceof TokenLineComment ) {
                    // A line comment runs to the end of its line, so the ')' goes after its newline.
                    outputContainer.append(')');
                } else {
                    // Strips the blank or newline the nested call left, then closes the variation,
                    // e.g. "(1. e4 e5 " becomes "(1. e4 e5)".
                    closeVariation(outputContainer);
                }
                // A line break made inside the variation starts the current line.
                final int lastNewline = outputContainer.lastIndexOf("\n");
                if ( lastNewline >= variationStart ) {
                    lineStart = lastNewline;
                }

                if ( appendSeparator(outputContainer, lineStart) ) {
                    lineStart = outputContainer.length() - 1;
                }
            } else if ( token instanceof TokenBraceComment ) {
                if ( newlineAfterComment ) {
                    // Start the comment on a new line.
                    outputContainer.append("\n");
                    lineStart = outputContainer.length();
                    // Decremented so that the next move doesn't have a line separator inserted.
                    lineStart--;
                } else {
                    if ( appendSeparator(outputContainer, lineStart) ) {
                        lineStart = outputContainer.length();
                        // Decremented so that the next move doesn't have a line separator inserted.
                        lineStart--;
                    }
                }

                outputContainer.append('{');

                outputContainer.append(((TokenBraceComment) token).getComment());
                outputContainer.append("}");

                if ( newlineAfterComment ) {
                    // Write an explicit newline.
                    outputContainer.append("\n");
                    // The line start becomes this newline's index, so the next line is measured
                    // from here.
                    lineStart = outputContainer.length() - 1;
                } else if ( appendSeparator(outputContainer, lineStart) ) {
                    lineStart = outputContainer.length() - 1;
                }
            } else if ( token instanceof TokenLineComment ) {
                // The result is ignored because the line start is reset after the trailing newline
                // anyway.
                appendSeparator(outputContainer, lineStart);

                // The comment text is kept without its ';', which marks it again here.
                outputContainer.append(';');
                outputContainer.append(((TokenLineComment) token).getLineComment());
                outputContainer.append("\n");

                lineStart = outputContainer.length() - 1;
            } else if ( token instanceof TokenMoveDot ) {
                // No separator goes before the dot, so it stays attached to the number, as in "1."
                // or "1...". The next move's leading separator adds the blank.
                outputContainer.append(((TokenMoveDot) token).getDot());
            } else if ( token instanceof TokenMoveNumber ) {
                // Check for line overflow.
                if ( appendSeparator(outputContainer, lineStart) ) {
                    lineStart = outputContainer.length() - 1;
                }

                // Only a leading separator is written here, so the dot that follows joins the
                // number directly.
                outputContainer.append(((TokenMoveNumber) token).getMoveIndicator());
            } else if ( token instanceof TokenNag ) {
                // Check for line overflow.
                if ( appendSeparator(outputContainer, lineStart) ) {
                    lineStart = outputContainer.length() - 1;
                }

                outputContainer.append(NAG_TOKEN);
                // For example, code 14 is written as "$14".
                outputContainer.append(((TokenNag) token).getNagCode());

                if ( appendSeparator(outputContainer, lineStart) ) {
                    lineStart = outputContainer.length() - 1;
                }
            } else if ( token instanceof TokenSanMove ) {
                // Check for line overflow.

                if ( appendSeparator(outputContainer, lineStart) ) {
                    lineStart = outputContainer.length() - 1;
                }

                outputContainer.append(((TokenSanMove) token).getMoveString());

                if ( appendSeparator(outputContainer, lineStart) ) {
                    lineStart = outputContainer.length() - 1;
                }
            } else if ( token instanceof TokenResult ) {
                // Check for line overflow.

                if ( appendSeparator(outputContainer, lineStart) ) {
                    lineStart = outputContainer.length() - 1;
                }

                // No trailing separator is written; a following token's leading separator supplies
                // one.
                outputContainer.append(((TokenResult) token).getSanResult().getResult());
            } else if ( token instanceof TokenUnknown ) {
                // Check for line overflow.

                if ( appendSeparator(outputContainer, lineStart) ) {
                    lineStart = outputContainer.length() - 1;
                }

                outputContainer.append(((TokenUnknown) token).getTokenText());

                if ( appendSeparator(outputContainer, lineStart) ) {
                    lineStart = outputContainer.length() - 1;
                }
            }
        }
    }

    /**
     * Writes the PGN body sequence which represents the game body.
     * It should work both for the root sequence and sub-sequences.
     *
     * @param rootTokens The token document to get its tokens and their PGN body string representation.
     * @return The PGN body-encoded version of the game.
     */
    public static StringBuilder writePgnBody(final TokenSequence rootTokens) {
        final StringBuilder output = new StringBuilder();
        // Starting at -1 makes the first line measured the same way as a line that follows a
        // newline. Only the root puts brace comments on lines of their own.
        writePgnBody(true, rootTokens, output, -1);
        return output;
    }

    /**
     * Appends a separator (a blank, or a newline if the line is too long), and returns if a newline was appended.
     *
     * @param outputContainer  The container to which to append a separator.
     * @param lineStart        The position from which the current line length is measured.
     * @return True if a newline has been appended.
     */
    private static boolean appendSeparator(final StringBuilder outputContainer, final int lineStart) {
        // Nothing is written before the very first token of the output.
        if ( StringUtilities.isEmpty(outputContainer) ) {
            return false;
        }
        // Don't append a blank if the last character is '(' or ' '

        final char[] charBuffer = new char[1];
        // We read the last character of the output container.
        outputContainer.getChars(outputContainer.length() - 1, outputContainer.length(), charBuffer, 0);
        final char lastAppendedChar = charBuffer[0];

        // This check keeps separators from doubling: once a token has appended a trailing ' ', the
        // next token's leading call does nothing. Nothing is added directly after '('. A '\n' is
        // not part of this test, so text that follows a newline is preceded by a blank.
        if ( lastAppendedChar == ' ' || lastAppendedChar == '(' ) {
            return false;
        }

        // Length of the current line.
        final int currentLineLength = outputContainer.length() - lineStart;

        // The count includes the newline, or the -1 start, so a break occurs once the line already
        // holds 120 characters. For example, a start of -1 with 120 characters written gives 121,
        // which is greater than 120.
        if ( currentLineLength > LINE_LENGTH ) {
            // The caller then records length - 1, which is this newline's index, as the new line
            // start.
            outputContainer.append("\n"); // Add a newline.
            return true;
        }

        outputContainer.append(' ');
        return false;
    }

    /**
     * Closes the last RAV variation and removes the trailing blanks and newlines, like: "1. e4 e5 " to "1. e4 e5)"
     *
     * @param input The PGN string to clean the excess trailing blanks.
     */
    private static void closeVariation(final StringBuilder input) {
        if ( StringUtilities.isEmpty(input) ) {
            return;
        }

        // Delete trailing blanks and newlines.
        final char[] charBuffer = new char[1];

        // Stops at the latest at the '(' the caller wrote before the variation; the emptiness
        // check is not repeated inside the loop.
        while ( true ) {
            // Read the last character from the string.
            final int offset = input.length();
            charBuffer[0] = 'a';
            input.getChars(offset - 1, offset, charBuffer, 0);
            final char lastChar = charBuffer[0];

            // Only blanks and '\n' are stripped. Any other character, including the '(' of an
            // empty variation, ends the loop.
            if ( lastChar != ' ' && lastChar != '\n' ) {
                // Append the ')'
                input.append(')');
                return;
            }

            input.delete(offset - 1, offset);
        }
    }
}
