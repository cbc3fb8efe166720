/*
 * Reads and renders PGN numeric annotation glyphs, written as a dollar sign followed by up to
 * three digits. isNag accepts only codes up to 255. getNagText maps a fixed set of codes to
 * symbols and returns an empty string for any other code.
 */
package com.brarato.musca.chess.puzzle.extended.parser.utils;

import com.brarato.musca.chess.puzzle.extended.tokens.TokenNag;

import java.math.BigInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NagUtils {
	private static final Pattern nagPattern = Pattern.compile("\\$(\\d{1,3})", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	private static final BigInteger maxNag = new BigInteger("255", 10);

	/**
	 * Callers should check isNag first, because the result of matches() is not tested and group(1)
	 * throws IllegalStateException on text that fails the pattern. For example, "$14" gives 14.
	 */
	public static int getNagNumber(final String lineNag) {
		Matcher matcher = nagPattern.matcher(lineNag);
		matcher.matches();
		return new BigInteger(matcher.group(1)).intValue();
	}

	public static String getNagText(final TokenNag nag) {
		int nagCode = nag.getNagCode();
		if (nagCode == 1) {
			return "!";
		} else if (nagCode == 2) {
			return "?";
		} else if (nagCode == 3) {
			return "!!";
		} else if (nagCode == 4) {
			return "??";
		} else if (nagCode == 5) {
			return "!?";
		} else if (nagCode == 6) {
			return "?!";
		} else if (nagCode == 7) {
			return Character.toString('\u25A1');
		} else if (nagCode == 10) {
			return "=";
		} else if (nagCode == 13) {
			return Character.toString('\u221E');
		} else if (nagCode == 14) {
			return "+/=";
		} else if (nagCode == 15) {
			return "=/+";
		} else if (nagCode == 16) {
			return "+/\u2212";
		} else if (nagCode == 17) {
			return "\u2212/+";
		} else if (nagCode == 18) {
			return "+-";
		} else if (nagCode == 19) {
			return "-+";
		}
		return "";
	}

	public static boolean isNag(final String input) {
		Matcher matcher = nagPattern.matcher(input);
		if (matcher.matches()) {
			BigInteger result = new BigInteger(matcher.group(1), 10);
			// Three digits allow values up to 999, so this bound rejects anything above 255; for
			// example, "$300" is not a NAG.
			if (result.compareTo(maxNag) <= 0) {
				return true;
			}
		}
		return false;
	}
}
