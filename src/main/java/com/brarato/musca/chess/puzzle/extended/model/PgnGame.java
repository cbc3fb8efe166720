package com.brarato.musca.chess.puzzle.extended.model;

import com.brarato.musca.chess.puzzle.extended.fs.FileUtils;
import com.brarato.musca.chess.puzzle.extended.parser.PgnVariationParsingStrategy;
import com.brarato.musca.chess.puzzle.extended.parser.utils.PgnBodyUtils;
import com.brarato.musca.chess.puzzle.extended.parser.utils.PgnParseBodyResult;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a pgn game. Contains {@link #header}, {@link #body} and {@link #gameNumber}.
 */
public class PgnGame implements Serializable {
    //region Constants
    private static final long serialVersionUID = -1765368586347793401L;
    //endregion

    //region Fields
    /**
     * The games body in {@link #setBodyLines(List)}.
     */
    private List<String> bodyLines;

    /**
     * The start line for pgn body in file.
     */
    private long bodyLineStart;

    /**
     * The end line for pgn body in file.
     */
    private long bodyLineEnd;
    /**
     * Gets the pgn game body.
     */
    private PgnGameBody body;

    /**
     * Any exception thrown when parsing game.
     */
    private Exception exception;

    /**
     * Gets the pgn game header.
     */
    private PgnGameHeader header;

    /**
     * The game number in pgn file, starting from 1.
     */
    private int gameNumber;
    //endregion

    //region Constructor
    /**
     * Creates a new instance.
     */
    public PgnGame() {
    }

    /**
     * Creates a new instance.
     *
     * @param newHeader     the new {@link #header} value.
     * @param newBody       the new {@link #body} value.
     * @param newGameNumber the new {@link #gameNumber} value.
     */
    public PgnGame(final PgnGameHeader newHeader, final PgnGameBody newBody, final int newGameNumber) {
        header = newHeader;
        body = newBody;
        gameNumber = newGameNumber;
    }
    /**
     * Gets the game body.
     *
     * @return the game body.
     */
    public List<String> getBodyLines() {
        return bodyLines;
    }

    //endregion

    //region Methods
    /**
     * Reads the body of the game.
     *
     * @param filePath the fulle file path used to gathered data.
     * @return the list of the body of the game, or <code>null</code> if the file could not be read.
     */
    public List<String> getBodyLines(final String filePath) {

        List<String> gameLines = null;
        BufferedReader reader = null;
        try {
            // The file is always decoded as UTF-8, whatever the platform charset is.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "UTF-8"));

            // bodyLineStart is a zero-based line index, and this many lines are skipped first.
            for (long idx = 0; idx < bodyLineStart; idx++) {
                reader.readLine();
            }

            int size = (int) (bodyLineEnd - bodyLineStart);
            gameLines = new ArrayList<String>(size + 1);
            for (int idx = 0; idx <= size; idx++) {
                // readLine returns null past the end of the file, so a range beyond the file adds
                // null entries instead of failing.
                gameLines.add(reader.readLine());
            }
        } catch (IOException e) {
            // Partial reads are discarded.
            gameLines = null;
        } finally {
            FileUtils.closeQuietly(reader);
        }
        return gameLines;
    }

    @Override
    public boolean equals(final Object obj) {
        // The exception field takes no part in equality. hashCode uses the same fields, so equal
        // games hash alike.
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        final PgnGame pgnGame = (PgnGame) obj;

        if (gameNumber != pgnGame.gameNumber) {
            return false;
        }
        if (bodyLineStart != pgnGame.bodyLineStart) {
            return false;
        }
        if (bodyLineEnd != pgnGame.bodyLineEnd) {
            return false;
        }
        if (header != null ? !header.equals(pgnGame.header) : pgnGame.header != null) {
            return false;
        }
        if (body != null ? !body.equals(pgnGame.body) : pgnGame.body != null) {
            return false;
        }
        return !(bodyLines != null ? !bodyLines.equals(pgnGame.bodyLines) : pgnGame.bodyLines != null);

    }

    /**
     * Gets the body of the game.
     *
     * @return the new {@link #body} value.
     */
    public PgnGameBody getBody() {
        return body;
    }

    /**
     * Gets the end line for pgn body in file.
     *
     * @return gets the end line for pgn body in file.
     */
    public long getBodyLineEnd() {
        return bodyLineEnd;
    }

    /**
     * The start line for pgn body in file.
     *
     * @return The start line for pgn body in file.
     */
    public long getBodyLineStart() {
        return bodyLineStart;
    }

    /**
     * Gets the exception thrown during pgn parser game work.
     *
     * @return The exception thrown during pgn parser game work.
     */
    public Exception getException() {
        return exception;
    }

    /**
     * Gets gameNumber.
     *
     * @return the new {@link #gameNumber} value.
     */
    public int getGameNumber() {
        return gameNumber;
    }

    /**
     * Gets the header of the game.
     *
     * @return the header of the game.
     */
    public PgnGameHeader getHeader() {
        return header;
    }

    @Override
    public int hashCode() {
        int result = header != null ? header.hashCode() : 0;
        result = 31 * result + (body != null ? body.hashCode() : 0);
        result = 31 * result + gameNumber;
        result = 31 * result + (bodyLines != null ? bodyLines.hashCode() : 0);
        // Folds each long into an int the same way Long.hashCode does.
        result = 31 * result + (int) (bodyLineStart ^ (bodyLineStart >>> 32));
        result = 31 * result + (int) (bodyLineEnd ^ (bodyLineEnd >>> 32));
        return result;
    }

    /**
     * Load body of the pgn game, by parsing body lines.
     *
     * @param filePath  file full path.
     * @param variation variation strategy.
     * @return body result.
     */
    public Object loadGameBody(final String filePath, final PgnVariationParsingStrategy variation) {
        // Returns a PgnParseBodyResult on success, the caught Exception on failure, or null when
        // no body lines are available.
        Exception ex = null;
        PgnParseBodyResult result = null;
        try {
            // A -1 in either bound means the range is unknown. Lines are read from the file only
            // once and then kept in bodyLines for later calls.
            if (bodyLines == null && bodyLineStart != -1 && bodyLineEnd != -1) {
                bodyLines = getBodyLines(filePath);
            }

            // bodyLines stays null when the file could not be read, and that leads to a null
            // return.
            if (bodyLines != null) {
                result = PgnBodyUtils.parseBody(getHeader(), bodyLines, variation);
                // body is replaced only after a successful parse, so a failed parse leaves the
                // previous body.
                body = result.getPgnGameBody();
                return result;
            }
        } catch (Exception e) {
            ex = e;
        }

        return ex;
    }

    /**
     * Setter for the {@link #body} field.
     *
     * @param newBody the new value to be set.
     */
    public void setBody(final PgnGameBody newBody) {
        body = newBody;
    }

    /**
     * Setter for the {@link #bodyLineEnd} field.
     *
     * @param newBodyLineEnd the new value to be set.
     */
    public void setBodyLineEnd(long newBodyLineEnd) {
        bodyLineEnd = newBodyLineEnd;
    }

    /**
     * Setter for the {@link #bodyLineStart} field.
     *
     * @param newBodyLineStart the new value to be set.
     */
    public void setBodyLineStart(final long newBodyLineStart) {
        bodyLineStart = newBodyLineStart;
    }

    /**
     * Setter for the {@link #bodyLines} field.
     *
     * @param newBodyLines the new value to be set.
     */
    public void setBodyLines(final List<String> newBodyLines) {
        bodyLines = newBodyLines;
    }

    /**
     * Setter for the {@link #exception} field.
     *
     * @param newException the new value to be set.
     */
    public void setException(final Exception newException) {
        exception = newException;
    }

    /**
     * Setter for the {@link #gameNumber} field.
     *
     * @param newGameNumber the new value to be set.
     */
    public void setGameNumber(final int newGameNumber) {
        gameNumber = newGameNumber;
    }

    /**
     * Setter for the {@link #header} field.
     *
     * @param newHeader the new value to be set.
     */
    public void setHeader(final PgnGameHeader newHeader) {
        header = newHeader;
    }
    //endregion
}
