/*
 * Holds an engine's identity (name, author and executable path) plus the configuration options it
 * advertised, which are collected one at a time through addOption. The name and author setters
 * normalise their input: blank values become "Unknown", and names that start with known version
 * prefixes collapse to a short label. Equality and hashing cover all four fields, so two instances
 * match only when their normalised values and their option lists are equal, in order.
 */
package com.brarato.musca.chess.puzzle.analyze;

import com.brarato.musca.chess.puzzle.analyze.config.UciConfigurationOption;
import com.brarato.musca.chess.puzzle.utils.StringUtilities;

import java.util.ArrayList;
import java.util.List;

public class EngineDetails {

    private String author;
    private String name;
    /**
     * Starts empty and is never reassigned, so it is non-null even though equals and hashCode
     * still guard for null. The getter hands out this same list.
     */
    private List<UciConfigurationOption> uciConfigurationOptions = new ArrayList<>();
    private String enginePath;

    public void addOption(UciConfigurationOption op) {
        uciConfigurationOptions.add(op);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        EngineDetails that = (EngineDetails) o;

        // Each field comparison treats two nulls as equal, so two instances whose setName was
        // never called still match on name.
        if (name != null ? !name.equals(that.name) : that.name != null) {
            return false;
        }
        if (author != null ? !author.equals(that.author) : that.author != null) {
            return false;
        }
        if (enginePath != null ? !enginePath.equals(that.enginePath) : that.enginePath != null) {
            return false;
        }
        // List equality compares options pairwise in order, so the same options added in a
        // different order make the objects unequal.
        return uciConfigurationOptions != null ? uciConfigurationOptions.equals(that.uciConfigurationOptions) : that.uciConfigurationOptions == null;

    }

    public String getAuthor() {
        return author;
    }

    public String getEnginePath() {
        return enginePath;
    }

    public String getName() {
        return name;
    }

    public List<UciConfigurationOption> getUciConfigurationOptions() {
        return uciConfigurationOptions;
    }

    @Override
    public int hashCode() {
        // Combines the same four fields as equals with the usual multiplier of 31, so equal
        // objects get equal hashes.
        int result = name != null ? name.hashCode() : 0;
        result = (31 * result) + (author != null ? author.hashCode() : 0);
        result = (31 * result) + (enginePath != null ? enginePath.hashCode() : 0);
        result = (31 * result) + (uciConfigurationOptions != null ? uciConfigurationOptions.hashCode() : 0);
        return result;
    }

    public void setAuthor(String author) {
        // Null or empty authors become "Unknown"; a whitespace-only author is kept as given.
        if ((author != null) && (!author.isEmpty())) {
            this.author = author;
        } else {
            this.author = "Unknown";
        }
    }

    public void setEnginePath(String enginePath) {
        this.enginePath = enginePath;
    }

    public void setName(String name) {
        // Prefix checks ignore case and run in order, and the first match wins with any trailing
        // build text dropped. For example, the third prefix followed by a space and extra tokens
        // is stored as that prefix alone. The date-stamped first prefix maps to a different label
        // than its own text.
        if (StringUtilities.isNotEmpty(name)) {
            if (StringUtilities.startsWithIgnoreCase(name, "Stockfish 2017-09-06")) {
                this.name = "Stockfish 8";
            } else if (StringUtilities.startsWithIgnoreCase(name, "Stockfish 9")) {
                this.name = "Stockfish 9";
            } else if (StringUtilities.startsWithIgnoreCase(name, "Stockfish 10")) {
                this.name = "Stockfish 10";
            } else if (StringUtilities.startsWithIgnoreCase(name, "Stockfish 11")) {
                this.name = "Stockfish 11";
            } else {
                this.name = name;
            }
        } else {
            // Names rejected by the emptiness check become "Unknown", matching setAuthor.
            this.name = "Unknown";
        }

    }
}
