package com.brarato.musca.chess.puzzle.extended.parser.utils;

import android.text.format.DateFormat;

import com.brarato.musca.chess.puzzle.extended.model.PgnGameHeader;
import com.brarato.musca.chess.puzzle.utils.StringUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * provides means to parse the Header of a PGN Game.
 * FYI: as per PGN specification:
 * "A PGN game element consists of a series of one or more tag pairs,
 * followed by a movetext section.
 * The tag pair section is 1st; the movetext section 2nd."
 */
public class PgnHeaderUtils {

    public static final String REGEX_EVENT_KEYWORD = "event";
    public static final String REGEX_SITE_KEYWORD = "site";
    public static final String REGEX_WHITE_KEYWORD = "white";
    public static final String REGEX_BLACK_KEYWORD = "black";
    public static final String REGEX_WHITE_FEDERATION_KEYWORD = "whitefed";
    public static final String REGEX_BLACK_FEDERATION_KEYWORD = "blackfed";
    public static final String REGEX_BLACK_FIDE_ID_KEYWORD = "blackfideid";
    public static final String REGEX_ROUND_KEYWORD = "round";
    public static final String REGEX_DATE_KEYWORD = "date";
    public static final String REGEX_RESULT_KEYWORD = "result";
    public static final String REGEX_ECO_KEYWORD = "eco";
    public static final String REGEX_WHITE_FIDE_ID_KEYWORD = "whitefideid";
    public static final String REGEX_TIME_CONTROL_KEYWORD = "timecontrol";
    public static final String REGEX_FEN_HEADER = "fen";
    public static final String REGEX_SETUP_KEYWORD = "setup";
    public static final String REGEX_PUZZLE_RATING = "puzzlerating";
    public static final String EVENT_DUMMY = "[Event \"?\"]";
    public static final String SITE_DUMMY = "[Site \"?\"]";
    public static final String ROUND_DUMMY = "[Round \"?\"]";
    public static final String WHITE_DUMMY = "[White \"?\"]";
    public static final String BLACK_DUMMY = "[Black \"?\"]";
    public static final String RESULT_DUMMY = "[Result \"*\"]";
    public static final String SETUP_1 = "[SetUp \"1\"]";
    private static final Pattern HEADER_LINE_PATTERN;

    static {
        // The pattern matches a tag line such as [Event "x" ] with spaces around its parts. The
        // tag name has no spaces or quotes, and the value may hold anything, quotes included.
        HEADER_LINE_PATTERN = Pattern.compile("\\[\\s*[^ \"]+\\s+\"(.*)\"\\s*]", Pattern.CASE_INSENSITIVE
                | Pattern.UNICODE_CASE);
    }

    /**
     * @return the current date as [Date "yyyy.MM.dd"]
     */
    private static String currentDateHeaderLine() {
        // The date uses the device clock and time zone in the PGN yyyy.MM.dd form.
        final String currentDate = DateFormat.format("yyyy.MM.dd", new Date()).toString();

        return "[Date \"" + currentDate + "\"]";
    }

    private static String stripByteOrderMark(final String s) {
        // Only one leading byte order mark is removed.
        return s.startsWith("\uFEFF") ? s.substring(1) : s;
    }

    private static void addHeaderLine(final PgnGameHeader theGameHeader, final String theHeaderLine) {
        // assert that the header is purged; we'll assume its the case

        final int quoteStartIndex = theHeaderLine.indexOf('"');

        // The key runs from the first "[" to the first quote, and the value from that quote to the
        // last quote. The line therefore needs two quotes. Quotes escaped by getHeaderLine lose
        // their backslash.
        final String aTagKey = theHeaderLine.substring(theHeaderLine.indexOf('[') + 1, quoteStartIndex).trim();
        final String aValue = theHeaderLine.substring(quoteStartIndex + 1, theHeaderLine.lastIndexOf('"')).replace("\\\"", "\"");

        theGameHeader.addHeaderLineFast(aTagKey, aValue);
    }

    public static String getHeaderLine(final String theTagName, final String theTagValue) {

        // Quotes inside a value are escaped with a backslash, so a"b becomes [Tag "a\"b"].
        if (!StringUtilities.containsIgnoreCase(theTagValue, "\"")) {
            return "[" + theTagName + " \"" + theTagValue + "\"]";
        }
        else {
            final String valueToInsert = theTagValue.replace("\"", "\\\"");

            return "[" + theTagName + " \"" + valueToInsert + "\"]";
        }
    }

    /**
     * this will return the minimal header tags. such as:
     * [Event "?"][Site "?"][Date "yyyy.MM.dd"][Round "?"][White "?"][Black "?"][Result "*"]
     */
    public static List<String> getMinimalHeaderLines() {
        final ArrayList<String> aList = new ArrayList<String>();

        // Tags follow the Seven Tag Roster order. The date is taken anew at each call.
        Collections.addAll(aList, EVENT_DUMMY, SITE_DUMMY, currentDateHeaderLine(), ROUND_DUMMY, WHITE_DUMMY, BLACK_DUMMY,
                RESULT_DUMMY);

        return aList;
    }

    public static List<String> getMinimalHeaderPlusSetupHeader() {
        final ArrayList<String> aList = new ArrayList<String>();

        Collections.addAll(aList, EVENT_DUMMY, SITE_DUMMY, currentDateHeaderLine(), ROUND_DUMMY, WHITE_DUMMY, BLACK_DUMMY,
                RESULT_DUMMY, SETUP_1);

        return aList;
    }

    /**
     * attempts an answer to this:
     * is this header display optimal?
     * optimal = starts with '[', ends with '"]'
     */
    public static boolean isHeaderLineOptimal(final String theHeaderLine) {
        final String aHeaderLine = stripByteOrderMark(theHeaderLine.trim());

        // The pattern accepts lines such as [Event "x" ] that fail the plain starts-with and
        // ends-with check.
        return (aHeaderLine.startsWith("[") && aHeaderLine.endsWith("\"]"))

            || HEADER_LINE_PATTERN.matcher(aHeaderLine).matches();
    }

    /**
     * will parse each line and add the header tag to the returned header
     * provides NO methods of cleaning the strings
     */
    public static PgnGameHeader parsePgnGameHeader(final List<String> theLines) {
        final PgnGameHeader aHeaderTagsStore = new PgnGameHeader();

        for (final String aHeaderLine : theLines) {
            // Every line must hold a quoted value, because addHeaderLine has no fallback.
            addHeaderLine(aHeaderTagsStore, aHeaderLine);
        }

        return aHeaderTagsStore;
    }

    /**
     * returns the quoted value of an already identified puzzle rating header line
     */
    public static String parsePuzzleRatingFromHeader (final String thePuzzleRatingHeader) {
        // The same first-to-last quote rule as in addHeaderLine applies, so the line needs two
        // quotes.
        return thePuzzleRatingHeader.substring(thePuzzleRatingHeader.indexOf('"') + 1,  thePuzzleRatingHeader.lastIndexOf('"'));
    }
}
