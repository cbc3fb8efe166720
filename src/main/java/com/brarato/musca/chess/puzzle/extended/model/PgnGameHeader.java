package com.brarato.musca.chess.puzzle.extended.model;

import com.brarato.musca.chess.puzzle.utils.StringUtilities;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents the header of pgn game.
 * eg.: [White "Team UK (England)"]
 */
public class PgnGameHeader implements Serializable {
    //region Constants
    private static final long serialVersionUID = 9063137812786258299L;
    //endregion

    //region Fields
    /**
     * The purpose of this map is to have a complete control about every tag inserted in the file.
     */
    private Map<String, String> officialHeaders;
    //endregion

    //region Constructors
    /**
     * Creates a new instance.
     */
    public PgnGameHeader() {
        // LinkedHashMap keeps tags in insertion order, which decides the match when several keys
        // differ only by case.
        officialHeaders = new LinkedHashMap<>();
    }
    //endregion

    //region Methods
    private String getHeaderIgnoreCase(final String header) {
        // Keys are matched ignoring case, and the value of the first match in insertion order is
        // returned. An absent tag yields an empty string, not null.
        for (final String key : officialHeaders.keySet()) {
            if (StringUtilities.equalsIgnoreCase(header, key)) {
                return StringUtilities.fixNull(officialHeaders.get(key));
            }
        }
        return "";
    }


    /**
     * Add a (Key, Value) header line.
     *
     * @param key   key
     * @param value value
     */
    public void addHeaderLineFast(final String key, final String value) {
        // Keys are stored as given, so "White" and "white" can both exist. Putting an existing
        // exact key replaces its value without changing its position.
        officialHeaders.put(key, value);
    }


    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        final PgnGameHeader that = (PgnGameHeader) obj;

        // Map equality ignores insertion order but compares keys case-sensitively.
        return !(officialHeaders != null ? !officialHeaders.equals(that.officialHeaders) : that.officialHeaders != null);

    }

    /**
     * Gets the black federation.
     *
     * @return the black federation.
     */
    public String getBlackFederation() {
        return getHeaderIgnoreCase("blackfed");
    }

    /**
     * Gets the black FIDE Id.
     *
     * @return the black FIDE Id.
     */
    public String getBlackFideId() {
        return getHeaderIgnoreCase("blackfideid");
    }

    /**
     * Gets the black player.
     *
     * @return the black player.
     */
    public String getBlackPlayer() {
        return getHeaderIgnoreCase("black");
    }

    /**
     * Gets the date.
     *
     * @return the date.
     */
    public String getDate() {
        return getHeaderIgnoreCase("date");
    }

    /**
     * Gets the eco.
     *
     * @return the eco.
     */
    public String getEco() {
        return getHeaderIgnoreCase("eco");
    }

    /**
     * Gets the event.
     *
     * @return the event.
     */
    public String getEvent() {
        return getHeaderIgnoreCase("event");
    }

    /**
     * Get the exact header key, if exists. If not, return the key given.
     *
     * @param key the key
     * @return the key
     */
    public String getExactKey(final String key) {
        // Returns the stored spelling of a tag, so a put with the returned key updates that tag
        // instead of adding a case variant.
        for (final String headerKey : officialHeaders.keySet()) {
            if (StringUtilities.equalsIgnoreCase(key, headerKey)) {
                return headerKey;
            }
        }
        return key;
    }

    /**
     * Gets the fen header.
     *
     * @return the fen header.
     */
    public String getFenHeader() {
        return getHeaderIgnoreCase("fen");
    }

    /**
     * Gets the key external.
     *
     * @param key the key.
     * @return the value for given key.
     */
    public String getKeyExternal(final String key) {
        return getHeaderIgnoreCase(key);
    }

    /**
     * Gets the headers.
     *
     * @return the headers.
     */
    public Map<String, String> getOfficialHeaders() {
        // Returns the live map, so changes made by the caller alter this header.
        return officialHeaders;
    }

    /**
     * Gets the puzzle rate.
     *
     * @return the puzzle rate.
     */
    public String getPuzzleRating() {
        return getHeaderIgnoreCase("puzzlerating");
    }

    /**
     * Gets the result.
     *
     * @return the result.
     */
    public String getResult() {
        return getHeaderIgnoreCase("result");
    }

    /**
     * Gets the round.
     *
     * @return the round
     */
    public String getRound() {
        return getHeaderIgnoreCase("round");
    }

    /**
     * Gets the setup header.
     *
     * @return the setup header.
     */
    public String getSetupHeader() {
        return getHeaderIgnoreCase("setup");
    }

    /**
     * Gets the site.
     *
     * @return the site.
     */
    public String getSite() {
        return getHeaderIgnoreCase("site");
    }

    /**
     * Gets the time control.
     *
     * @return the time control.
     */
    public String getTimeControl() {
        return getHeaderIgnoreCase("timecontrol");
    }

    /**
     * Gets the white federation.
     *
     * @return the white federation.
     */
    public String getWhiteFederation() {
        return getHeaderIgnoreCase("whitefed");
    }

    /**
     * Gets the white FIDE Id.
     *
     * @return the white FIDE Id.
     */
    public String getWhiteFideId() {
        return getHeaderIgnoreCase("whitefideid");
    }

    /**
     * Gets the white player.
     *
     * @return the white player.
     */
    public String getWhitePlayer() {
        return getHeaderIgnoreCase("white");
    }

    @Override
    public int hashCode() {
        return officialHeaders != null ? officialHeaders.hashCode() : 0;
    }

    /**
     * Removes the headers with the given keys from the mai list of headers.
     *
     * @param keysOfHeadersToBeRemoved the keys of the headers to be removed.
     */
    public void removeHeaders(final List<String> keysOfHeadersToBeRemoved) {
        for (final String keyToBeRemoved : keysOfHeadersToBeRemoved) {
            // Removal matches keys exactly, unlike the case-insensitive getters. Keys that are
            // absent are skipped.
            officialHeaders.remove(keyToBeRemoved);
        }
    }
    //endregion
}
