package com.brarato.musca.chess.puzzle.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StringUtilities {
    /**
     * Pads with one repeated char. A null str gives null, and a size at or below the length
     * returns str itself. Example: leftPad("7", 3, '0') gives "007".
     */
    public static String leftPad(String str, int size, char padChar) {
        if (str == null) {
            return null;
        }
        int pads = size - str.length();
        if (pads <= 0) {
            return str; // returns original String when possible
        }
        // Over PAD_LIMIT the String overload builds the padding. It never calls back here, because
        // its shortcut needs pads <= PAD_LIMIT, so the two overloads cannot recurse forever.
        if (pads > PAD_LIMIT) {
            return leftPad(str, size, String.valueOf(padChar));
        }
        return repeatChar(pads, padChar).concat(str);
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * <p>Left pad a String with a specified String.</p>
     *
     * <p>Pad to a size of {@code size}.</p>
     *
     * <pre>
     * StringUtilities.leftPad(null, *, *)      = null
     * StringUtilities.leftPad("", 3, "z")      = "zzz"
     * StringUtilities.leftPad("bat", 3, "yz")  = "bat"
     * StringUtilities.leftPad("bat", 5, "yz")  = "yzbat"
     * StringUtilities.leftPad("bat", 8, "yz")  = "yzyzybat"
     * StringUtilities.leftPad("bat", 1, "yz")  = "bat"
     * StringUtilities.leftPad("bat", -1, "yz") = "bat"
     * StringUtilities.leftPad("bat", 5, null)  = "  bat"
     * StringUtilities.leftPad("bat", 5, "")    = "  bat"
     * </pre>
     *
     * @param str  the String to pad out, may be null
     * @param size  the size to pad to
     * @param padStr  the String to pad with, null or empty treated as single space
     * @return left padded String or original String if no padding is necessary,
     *  {@code null} if null String input
     */
    public static String leftPad(String str, int size, String padStr) {
        if (str == null) {
            return null;
        }
        if (isEmpty(padStr)) {
            padStr = SPACE;
        }
        int padLen = padStr.length();
        int strLen = str.length();
        int pads = size - strLen;
        if (pads <= 0) {
            return str; // returns original String when possible
        }
        // Single-char pads within the limit go to the char overload; longer pad strings are cut or
        // cycled below.
        if (padLen == 1 && pads <= PAD_LIMIT) {
            return leftPad(str, size, padStr.charAt(0));
        }

        if (pads == padLen) {
            return padStr.concat(str);
        } else if (pads < padLen) {
            return padStr.substring(0, pads).concat(str);
        } else {
            // Repeats padStr in a cycle and cuts it at pads chars: 5 pads of "yz" give "yzyzy".
            char[] padding = new char[pads];
            char[] padChars = padStr.toCharArray();
            for (int i = 0; i < pads; i++) {
                padding[i] = padChars[i % padLen];
            }
            return new String(padding).concat(str);
        }
    }

    // Empty checks
    //-----------------------------------------------------------------------
    /**
     * <p>Checks if a String is empty ("") or null.</p>
     *
     * <pre>
     * StringUtilities.isEmpty(null)      = true
     * StringUtilities.isEmpty("")        = true
     * StringUtilities.isEmpty(" ")       = false
     * StringUtilities.isEmpty("bob")     = false
     * StringUtilities.isEmpty("  bob  ") = false
     * </pre>
     *
     * @param str  the String to check, may be null
     * @return true if the String is empty or null
     */
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    // Padding
    //-----------------------------------------------------------------------
    /**
     * <p>The maximum size to which the padding constant(s) can expand.</p>
     */
    private static final int PAD_LIMIT = 8192;

    /**
     * <p>A String for a space character.</p>
     */
    public static final String SPACE = " ";


    /**
     * Two nulls match, one null does not; an empty suffix matches any non-null text.
     */
    private static boolean matchesSuffix(final String text, final String suffix, final boolean ignoreCase) {
        if (text == null || suffix == null){
            return text == null && suffix == null;
        }
        if (suffix.length() > text.length()) {
            return false;
        }
        return text.regionMatches(ignoreCase, text.length() - suffix.length(), suffix, 0, suffix.length());
    }


    /**
     * Plain String search; a null argument throws, so callers check for null first.
     */
    static int indexOf(final CharSequence cs, final CharSequence searchChar, final int start) {
        return cs.toString().indexOf(searchChar.toString(), start);
    }

    /**
     * <p>Builds a String made of {@code repeat} copies of {@code padChar}.</p>
     *
     * @param repeat  number of characters, must not be negative
     * @param padChar  the character to repeat
     * @return a new String of {@code repeat} characters
     * @throws IndexOutOfBoundsException if {@code repeat} is negative
     */
    private static String repeatChar(int repeat, char padChar) {
        if (repeat < 0) {
            throw new IndexOutOfBoundsException("Cannot pad a negative amount: " + repeat);
        }
        char[] buf = new char[repeat];
        for (int i = 0; i < buf.length; i++) {
            buf[i] = padChar;
        }
        return new String(buf);
    }

    public static boolean contains(final CharSequence seq, final CharSequence searchSeq) {
        return seq != null && searchSeq != null && indexOf(seq, searchSeq, 0) >= 0;
    }

    /**
     * An empty searchStr matches at i = 0 and gives true. A searchStr longer than str makes max
     * negative, so the loop never runs.
     */
    public static boolean containsIgnoreCase(final CharSequence str, final CharSequence searchStr) {
        if (str == null || searchStr == null) {
            return false;
        }
        final int len = searchStr.length();
        final int max = str.length() - len;
        for (int i = 0; i <= max; i++) {
            if (regionMatches(str, true, i, searchStr, 0, len)) {
                return true;
            }
        }
        return false;
    }


    static boolean regionMatches(final CharSequence cs, final boolean ignoreCase, final int thisStart,
                                 final CharSequence substring, final int start, final int length)    {
        // Strings are compared directly; other sequences are first copied with toString.
        if (cs instanceof String && substring instanceof String) {
            return ((String) cs).regionMatches(ignoreCase, thisStart, (String) substring, start, length);
        }
        return cs.toString().regionMatches(ignoreCase, thisStart, substring.toString(), start, length);
    }

    /**
     * Splits on any char of separatorChars, or on whitespace when it is null. A max of zero or
     * less means no limit; otherwise the max-th token holds the rest of the string, separators
     * included. Without preserveAllTokens, runs of separators count as one and leading or trailing
     * ones give no empty tokens, so "a  b" gives ["a", "b"]. With it, "a  b" gives ["a", "", "b"]
     * and "a " gives ["a", ""].
     */
    private static String[] splitWithLimit(final String str, final String separatorChars, final int max,
                                           final boolean preserveAllTokens) {
        // Short cut, null begets null
        if (str == null) {
            return null;
        }

        final int len = str.length();
        // Short cut, zero length begets zero-length array
        if (len == 0) {
            return new String[0];
        }

        final List<String> list = new ArrayList<>();
        // Equals the 1-based number of the token about to be added; when that reaches max, the
        // token takes the rest of the string.
        int sizePlus1 = 1;
        int i = 0, start = 0;
        boolean match = false;
        boolean lastMatch = false;

        if (separatorChars != null) {
            // Optimise 1 character case
            if (separatorChars.length() == 1) {
                final char sep = separatorChars.charAt(0);
                while (i < len) {
                    if (str.charAt(i) == sep) {
                        if (match || preserveAllTokens) {
                            lastMatch = true;
                            // skip check if max 1 token left
                            if (sizePlus1++ == max) {
                                // Jumping to len makes the substring run to the end. Clearing
                                // lastMatch keeps the final check from adding an empty token.
                                i = len;
                                lastMatch = false;
                            }
                            list.add(str.substring(start, i));
                            match = false;
                        }
                        start = ++i;
                        continue;
                    }
                    lastMatch = false;
                    match = true;
                    i++;
                }
            } else {
                while (i < len) {
                    if (separatorChars.indexOf(str.charAt(i)) >= 0) {
                        if (match || preserveAllTokens) {
                            lastMatch = true;
                            // skip check if max 1 token left
                            if (sizePlus1++ == max) {
                                i = len;
                                lastMatch = false;
                            }
                            list.add(str.substring(start, i));
                            match = false;
                        }
                        start = ++i;
                        continue;
                    }
                    lastMatch = false;
                    match = true;
                    i++;
                }
            }
        } else {
            // Null separator splits on whitespace
            while (i < len) {
                if (Character.isWhitespace(str.charAt(i))) {
                    if (match || preserveAllTokens) {
                        lastMatch = true;
                        // skip check if max 1 token left
                        if (sizePlus1++ == max) {
                            i = len;
                            lastMatch = false;
                        }
                        list.add(str.substring(start, i));
                        match = false;
                    }
                    start = ++i;
                    continue;
                }
                lastMatch = false;
                match = true;
                i++;
            }
        }
        if (match || preserveAllTokens && lastMatch) {
            list.add(str.substring(start, i));
        }
        return list.toArray(new String[list.size()]);
    }

    public static boolean endsWithIgnoreCase(final String str, final String suffix) {
        return matchesSuffix(str, suffix, true);
    }

    /**
     * Delegates to cs1.equals, so the result follows cs1's own equals, not only its characters.
     */
    public static boolean equals(final CharSequence cs1, final CharSequence cs2) {
        if (cs1 == null) {
            return cs2 == null;
        }
        return cs1.equals(cs2);
    }

    public static boolean equalsIgnoreCase(final CharSequence cs1, final CharSequence cs2) {
        if (cs1 == null || cs2 == null) {
            return cs1 == cs2;
        }
        // Using the longer length makes sequences of different length compare false, because
        // regionMatches fails when the region runs past either end.
        return regionMatches(cs1, true, 0, cs2, 0, Math.max(cs1.length(), cs2.length()));
    }

    /**
     * Two nulls match, one null does not.
     */
    private static boolean startsWith(final CharSequence str, final CharSequence prefix, final boolean ignoreCase) {
        if (str == null || prefix == null) {
            return str == null && prefix == null;
        }
        if (prefix.length() > str.length()) {
            return false;
        }
        return regionMatches(str, ignoreCase, 0, prefix, 0, prefix.length());
    }

    public static String fixNull(final String text){
        return text == null ? "" : text;
    }

    public static boolean isNotEmpty(CharSequence text){
        return !isEmpty(text);
    }

    /**
     * A null iterator gives null and an empty one gives "". Null elements add nothing but keep
     * their separators: a, null, b joined by "," gives "a,,b". A null separator joins with nothing
     * in between.
     */
    public static String join(Iterator<?> iterator, String separator){
        if (iterator == null) {
            return null;
        }
        if (!iterator.hasNext()) {
            return EMPTY;
        }
        final Object first = iterator.next();
        if (!iterator.hasNext()) {
            // A lone null element gives "".
            return StringUtilities.toString(first);
        }

        // two or more elements
        final StringBuilder buf = new StringBuilder(256); // Java default is 16, probably too small
        if (first != null) {
            buf.append(first);
        }

        while (iterator.hasNext()) {
            if (separator != null) {
                buf.append(separator);
            }
            final Object obj = iterator.next();
            if (obj != null) {
                buf.append(obj);
            }
        }
        return buf.toString();
    }

    /**
     * <p>The empty String {@code ""}.</p>
     */
    public static final String EMPTY = "";

    public static String lowerCase(String text){
        if (text == null) {
            return null;
        }
        // Uses the device's default locale.
        return text.toLowerCase();
    }

    /**
     * separatorChars is a set of single chars, not a whole separator string; empty tokens are
     * dropped.
     */
    public static String[] split(final String str, final String separatorChars) {
        return splitWithLimit(str, separatorChars, -1, false);
    }

    public static boolean startsWithIgnoreCase(final CharSequence str, final CharSequence prefix) {
        return startsWith(str, prefix, true);
    }

    public static String toString(Object object){
        return object == null ? EMPTY : object.toString();
    }

    /**
     * Unlike lowerCase, a null input gives "" here, not null.
     */
    public static String trim(String input){
        if (input == null)
            return EMPTY;
        return input.trim();
    }

}
