package com.brarato.musca.chess.puzzle.extended.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Represents a pgn file. Load file and encapsulate it to a list of PgnGame. Contains additional information that may be needed. <br>
 */
public class PgnFile implements Serializable {
    //region Constants
    private static final long serialVersionUID = 6111562458968353187L;
    //endregion

    //region Fields
    /**
     * Whether the {@link PgnFile} was loaded from fragments.
     */
    private boolean fromFragments;

    /**
     * The full path of the file that is being loaded.
     */
    private String filePath;

    /**
     * The list of {@link PgnGame} loaded from Pgn file.
     */
    private List<PgnGame> games;

    /**
     * Any exception that is thrown when parsing pgn file.
     */
    private AtomicReference<Exception> exception;
    // endregion

    //region Constructors
    /**
     * Creates a new instance.
     *
     * @param filePath the full path of the file that is being loaded.
     */
    public PgnFile(final String filePath) {
        this.filePath = filePath;

        // A Vector is synchronized, so addGame can be called from several threads while loading.
        games = new Vector<>(100);
        // Holds at most one exception, and each setException replaces the previous one.
        exception = new AtomicReference<>();
    }
    //endregion

    //region Method
    /**
     * Adds a pgn game to this pgn file.
     *
     * @param newGame the new pgn game.
     */
    public void addGame(final PgnGame newGame) {
        games.add(newGame);
    }

    /**
     * Gets list of exceptions, if any.
     *
     * @return list of exceptions.
     */
    public List<Exception> getExceptions() {
        // Returns a new list of zero or one element, so changing it does not affect this file.
        final Exception ex = exception.get();

        if (ex != null) {
            final List<Exception> exceptions = new ArrayList<>(1);

            exceptions.add(ex);

            return exceptions;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Gets the file full path.
     *
     * @return file full path.
     */
    public String getFilePath() {
        return filePath;
    }

    /**
     * Gets the pgn game at the given index.
     *
     * @param index the index in the list
     * @return the pgn game.
     */
    public PgnGame getGame(final int index) {

        // The index is a zero-based position in the list, not a game number.
        if (index < 0 || index >= games.size()) {
            final String msg = "Unknown game id. Maximum id is " + games.size();
            throw new IllegalStateException(msg);
        }

        return games.get(index);
    }

    /**
     * Gets list of pgn games from pgn file.
     *
     * @return the list of pgn games.
     */
    public List<PgnGame> getGames() {
        // Returns the live list, so changes made by the caller are seen here.
        return games;
    }

    /**
     * Gets the number of games in file.
     *
     * @return the number of games in file.
     */
    public int getNumberOfGames() {
        return games.size();
    }

    /**
     * Gets a value indicating whether [from fragments].
     *
     * @return <code>true</code> if [from fragments]; otherwise, <code>false</code>.
     */
    public boolean isFromFragments() {
        return fromFragments;
    }

    /**
     * Set the exception.
     *
     * @param exception exception
     */
    public void setException(final Exception exception) {
        this.exception.set(exception);
    }

    /**
     * Setter for the {@link #fromFragments} field.
     *
     * @param fromFragments the new value to be set.
     */
    public void setFromFragments(boolean fromFragments) {
        this.fromFragments = fromFragments;
    }

    /**
     * Adds a pgn games to this pgn file.
     *
     * @param newGames the list of games.
     */
    public void setGames(List<PgnGame> newGames) {
        // Replaces the backing list itself. Later addGame and sortGames calls act on the given
        // list.
        games = newGames;
    }

    /**
     * Sorts the games by game number.
     */
    public void sortGames() {

        // Sorts in place by ascending game number. Collections.sort is stable, so games with equal
        // numbers keep their order.
        Collections.sort(games, new Comparator<PgnGame>() {
            @Override
            public int compare(final PgnGame itemA, final PgnGame itemB) {
                return Integer.signum(itemA.getGameNumber() - itemB.getGameNumber());
            }
        });
    }
    //endregion
}
