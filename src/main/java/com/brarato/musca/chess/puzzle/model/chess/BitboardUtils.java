package com.brarato.musca.chess.puzzle.model.chess;

/**
 * Squares are numbered 0..63 with a1 = 0, h1 = 7, a2 = 8, so square = file + rank * 8. The masks,
 * names and parsers below all rely on this layout.
 */
public class BitboardUtils {
    // single-bit mask for each square
    public static final long[] BIT;

    static {
        BIT = new long[64];

        for(int bitPos = 0; bitPos < BIT.length; bitPos++) {
            // The shift needs the long literal 1L. An int 1 would wrap after 32 bits and fill the
            // upper squares wrongly.
            BIT[bitPos] = 1L << bitPos;
        }
    }

    private static long toggleBit(long bitboard, int squareNumber) {
        return bitboard ^ BIT[squareNumber];
    }

    public static long clearBit(long bitboard, int squareNumber) {
        return bitboard & (~ BIT[squareNumber]);
    }

    /**
     * Sets every one of the 64 bits, so the result equals -1L.
     */
    public static long get1BitBoard() {
        long allBits = 0;

        for(long b : BitboardUtils.BIT) {
            allBits |= b;
        }

        return allBits;
    }

    /**
     * Get bitboard corresponding to the passed squares
     */
    public static long getBitBoardFast(String squares) {
        // Entries that are not exactly two characters are skipped. For example, "a1,,e4" gives
        // bits 0 and 28.
        String [] squareNames = squares.split(",");
        long result = 0L;
        for(String name : squareNames) {
            if(name != null && name.length() == 2) {
                // This toggles rather than sets, so a square listed twice cancels itself out.
                result = toggleBit(result, getSquareNumber(name));
            }
        }

        return result;
    }

    public static long getBitState(long bitboard, int squareNumber) {
        return bitboard & BIT[squareNumber];
    }

    public static String getSquareName(int squareNumber) {
        // For 12, rank = 12 / 8 + 1 = 2 and file = 12 % 8 = 4, which is 'e', giving "e2".
        int rank = squareNumber / 8 + 1;
        char file = (char) (squareNumber % 8 + 'a');

        return String.valueOf(file) + rank;
    }

    public static int getSquareNumber(String squareName) {
        // a1..h1 a2..h2
        int file = squareName.charAt(0)  - 'a';
        // rank is N-1 'cause 1 based in uci notation instead of 0 based in our engine
        int rank = Integer.parseInt(squareName.substring(1)) - 1;
        // For "e4", 4 + 3 * 8 = 28. The rank is parsed from all characters after the first.
        return file + rank * 8;
    }

    public static int getSquareNumberDestination(String uciAlgebricNotation) {
        // a1..h1 a2..h2
        int file = uciAlgebricNotation.charAt(2)  - 'a';
        // rank is N-1 'cause 1 based in uci notation instead of 0 based in our engine
        int rank = uciAlgebricNotation.charAt(3) - 1 - '0';
        // Reads characters 2 and 3 of a UCI move, so "e2e4" gives 28. getSquareNumberSource reads
        // characters 0 and 1 instead.
        return file + rank * 8;
    }

    public static int getSquareNumberSource(String uciAlgebricNotation) {
        // a1..h1 a2..h2
        int file = uciAlgebricNotation.charAt(0)  - 'a';
        // rank is N-1 'cause 1 based in uci notation instead of 0 based in our engine
        int rank = uciAlgebricNotation.charAt(1) - 1 - '0';
        return file + rank * 8;
    }

    public static long performSimpleMove(long bitboard, int source, int destination) {
        // Only this one bitboard changes. A piece captured on the destination stays in its own
        // bitboard.
        return (bitboard & ~BIT[source]) | BIT[destination];
    }

    public static long setBit(long bitboard, int squareNumber) {
        return bitboard | BIT[squareNumber];
    }
}
