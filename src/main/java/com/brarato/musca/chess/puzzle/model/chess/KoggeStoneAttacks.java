/*
 * Precomputes bitboard tables for a 64-square board, where square index = rank * 8 + file (rank =
 * index >> 3, file = index & 7), and answers attack and move queries for each piece type. Sliding
 * pieces use a Kogge-Stone fill that floods a piece through empty squares in one of eight
 * directions, chosen through shiftKoggeStone and avoidWrap. The empty-board slider tables and the
 * relation tables (squares between, distance, file difference, flipped square) are built once in
 * static blocks, which run in textual order. The slider attack checks combine SQUARES_BETWEEN with
 * the empty-board tables rather than running a fill. The "attacks" methods include the first
 * blocker on each ray whatever it holds, while the "moves" methods add it only when it lies in the
 * personal board; bit-scan, popcount and 16-bit packing helpers complete the class.
 */
package com.brarato.musca.chess.puzzle.model.chess;

/**
 * Generator of possible moves made by a figure, using Kogge Stone algorithm
 */
public class KoggeStoneAttacks {

    /**
     * Multiplier for bitScanForward: the isolated lowest bit times this value, shifted right by
     * 58, gives a distinct 6-bit index into MAGIC_TABLE for each bit position. The value is below
     * 2^58, so 1L maps to index 0. As a compile-time constant it can be read from any static
     * block, wherever it is declared.
     */
    public static final long DE_BRUIJIN = 285870213051386505L;

    /**
     * Knight target set per square, indexed by square. Entry 0 is 132096 = 2^17 + 2^10, the
     * squares 17 and 10. The list ends with an extra 0L entry after the square entries.
     */
    public static final long KNIGHT_ATTACKS[] = {
        132096L, 329728L, 659712L, 1319424L, 2638848L, 5277696L, 10489856L,
        4202496L, 33816580L, 84410376L, 168886289L, 337772578L, 675545156L, 1351090312L, 2685403152L, 1075839008L,
        8657044482L, 21609056261L, 43234889994L, 86469779988L, 172939559976L, 345879119952L, 687463207072L,
        275414786112L, 2216203387392L, 5531918402816L, 11068131838464L, 22136263676928L, 44272527353856L,
        88545054707712L, 175990581010432L, 70506185244672L, 567348067172352L, 1416171111120896L, 2833441750646784L,
        5666883501293568L, 11333767002587136L, 22667534005174272L, 45053588738670592L, 18049583422636032L,
        145241105196122112L, 362539804446949376L, 725361088165576704L, 1450722176331153408L, 2901444352662306816L,
        5802888705324613632L, -6913025356609880064L, 4620693356194824192L, 288234782788157440L, 576469569871282176L,
        1224997833292120064L, 2449995666584240128L, 4899991333168480256L, -8646761407372591104L,
        1152939783987658752L, 2305878468463689728L, 1128098930098176L, 2257297371824128L, 4796069720358912L,
        9592139440717824L, 19184278881435648L, 38368557762871296L, 4679521487814656L, 9077567998918656L, 0L
    };

    /**
     * King neighbour set per square. Entry 0 is 770 = 2^9 + 2^8 + 2^1, the squares 9, 8 and 1.
     * Read by KING_PROXIMITY, getKingAttacks and getKingMoves.
     */
    public static final long KING_ATTACKS[] = {
        770L, 1797L, 3594L, 7188L, 14376L, 28752L, 57504L, 49216L, 197123L,
        460039L, 920078L, 1840156L, 3680312L, 7360624L, 14721248L, 12599488L, 50463488L, 117769984L, 235539968L,
        471079936L, 942159872L, 1884319744L, 3768639488L, 3225468928L, 12918652928L, 30149115904L, 60298231808L,
        120596463616L, 241192927232L, 482385854464L, 964771708928L, 825720045568L, 3307175149568L, 7718173671424L,
        15436347342848L, 30872694685696L, 61745389371392L, 123490778742784L, 246981557485568L, 211384331665408L,
        846636838289408L, 1975852459884544L, 3951704919769088L, 7903409839538176L, 15806819679076352L,
        31613639358152704L, 63227278716305408L, 54114388906344448L, 216739030602088448L, 505818229730443264L,
        1011636459460886528L, 2023272918921773056L, 4046545837843546112L, 8093091675687092224L,
        -2260560722335367168L, -4593460513685372928L, 144959613005987840L, 362258295026614272L, 724516590053228544L,
        1449033180106457088L, 2898066360212914176L, 5796132720425828352L, -6854478632857894912L,
        4665729213955833856L, 0L
    };

    /**
     * Pawn capture squares indexed [colour][square]. Colour 0 captures towards higher indices (+7,
     * +9), colour 1 towards lower ones (-7, -9). [0][1] = 1280 = squares 8 and 10, and an edge
     * file gets one square: [0][0] = 512 = square 9. Rows with no square ahead are 0, and there is
     * a trailing 0L entry.
     */
    public static final long PAWN_ATTACKS[][] = {
        {
            512L, 1280L, 2560L, 5120L, 10240L, 20480L, 40960L, 16384L, 131072L, 327680L, 655360L,
            1310720L, 2621440L, 5242880L, 10485760L, 4194304L, 33554432L, 83886080L, 167772160L, 335544320L,
            671088640L, 1342177280L, 2684354560L, 1073741824L, 8589934592L, 21474836480L, 42949672960L,
            85899345920L, 171798691840L, 343597383680L, 687194767360L, 274877906944L, 2199023255552L,
            5497558138880L, 10995116277760L, 21990232555520L, 43980465111040L, 87960930222080L, 175921860444160L,
            70368744177664L, 562949953421312L, 1407374883553280L, 2814749767106560L, 5629499534213120L,
            11258999068426240L, 22517998136852480L, 45035996273704960L, 18014398509481984L, 144115188075855872L,
            360287970189639680L, 720575940379279360L, 1441151880758558720L, 2882303761517117440L,
            5764607523034234880L, -6917529027641081856L, 4611686018427387904L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L
        },
        {
            0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 2L, 5L, 10L, 20L, 40L, 80L, 160L, 64L, 512L, 1280L, 2560L,
            5120L, 10240L, 20480L, 40960L, 16384L, 131072L, 327680L, 655360L, 1310720L, 2621440L, 5242880L,
            10485760L, 4194304L, 33554432L, 83886080L, 167772160L, 335544320L, 671088640L, 1342177280L, 2684354560L,
            1073741824L, 8589934592L, 21474836480L, 42949672960L, 85899345920L, 171798691840L, 343597383680L,
            687194767360L, 274877906944L, 2199023255552L, 5497558138880L, 10995116277760L, 21990232555520L,
            43980465111040L, 87960930222080L, 175921860444160L, 70368744177664L, 562949953421312L,
            1407374883553280L, 2814749767106560L, 5629499534213120L, 11258999068426240L, 22517998136852480L,
            45035996273704960L, 18014398509481984L, 0L
        }
    };

    /**
     * Reverse pawn table: [c][t] holds the squares from which a colour-c pawn would capture on t,
     * so pawn attackers are found with one AND instead of a loop. [0][16] = 512 = square 9 only,
     * since 16 is on file 0. Row 0 is zero for the first 16 targets and row 1 from index 48 on,
     * because the attacker would have to stand on rank 0 or rank 7.
     */
    public static final long PAWN_ANTI_ATTACKS[][] = {
        {
            0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 512L, 1280L,
            2560L, 5120L, 10240L, 20480L, 40960L, 16384L, 131072L, 327680L, 655360L, 1310720L, 2621440L, 5242880L,
            10485760L, 4194304L, 33554432L, 83886080L, 167772160L, 335544320L, 671088640L, 1342177280L, 2684354560L,
            1073741824L, 8589934592L, 21474836480L, 42949672960L, 85899345920L, 171798691840L, 343597383680L,
            687194767360L, 274877906944L, 2199023255552L, 5497558138880L, 10995116277760L, 21990232555520L,
            43980465111040L, 87960930222080L, 175921860444160L, 70368744177664L, 562949953421312L,
            1407374883553280L, 2814749767106560L, 5629499534213120L, 11258999068426240L, 22517998136852480L,
            45035996273704960L, 18014398509481984L, 0L
        },
        {
            512L, 1280L, 2560L, 5120L, 10240L, 20480L, 40960L, 16384L, 131072L, 327680L, 655360L, 1310720L,
            2621440L, 5242880L, 10485760L, 4194304L, 33554432L, 83886080L, 167772160L, 335544320L, 671088640L,
            1342177280L, 2684354560L, 1073741824L, 8589934592L, 21474836480L, 42949672960L, 85899345920L,
            171798691840L, 343597383680L, 687194767360L, 274877906944L, 2199023255552L, 5497558138880L,
            10995116277760L, 21990232555520L, 43980465111040L, 87960930222080L, 175921860444160L, 70368744177664L,
            562949953421312L, 1407374883553280L, 2814749767106560L, 5629499534213120L, 11258999068426240L,
            22517998136852480L, 45035996273704960L, 18014398509481984L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L,
            0L, 0L, 0L, 0L, 0L, 0L
        }
    };
    /**
     * SQUARES_BETWEEN[a][b] holds the squares strictly between a and b when they share a rank,
     * file or diagonal. It is 0 for equal or adjacent squares and 255L for unaligned pairs. The
     * marker cannot collide with a real set: a real set holds at most six squares, while 255L has
     * eight bits. Entries are symmetric because both endpoints are reduced to a min and max.
     */
    public static final long[][] SQUARES_BETWEEN;

    static {
        SQUARES_BETWEEN = new long[64][64];

        for (int i = 0; i < 64; i++) {
            for (int j = 0; j < 64; j++) {

                // The rank test comes first, so i == j lands here, the loop does nothing and the
                // entry stays 0.
                if (isOnSameLine(i, j)) {
                    final int line = i >> 3;
                    int minIndex = i & 7;
                    int maxIndex = j & 7;
                    // fastMin and Math.max order the two files. For i = 5, j = 1 this gives min 1
                    // and max 5, so files 2, 3 and 4 of the rank are set.
                    minIndex = fastMin(minIndex, maxIndex);
                    maxIndex = Math.max(i & 7, j & 7);
                    SQUARES_BETWEEN[i][j] = 0;
                    // Runs strictly between the endpoints, so neither end square is ever included.
                    for (int column = minIndex + 1; column < maxIndex; column++) {
                        SQUARES_BETWEEN[i][j] |= BitboardUtils.BIT[line * 8 + column];
                    }
                } else if (isOnSameColumn(i, j)) {
                    // Same scheme with ranks: i = 3, j = 59 sets file 3 on ranks 1 to 6, which are
                    // squares 11, 19, 27, 35, 43 and 51.
                    final int column = i & 7;
                    int minIndex = i >> 3;
                    int maxIndex = j >> 3;
                    minIndex = Math.min(minIndex, maxIndex);
                    maxIndex = Math.max(i >> 3, j >> 3);
                    SQUARES_BETWEEN[i][j] = 0;
                    for (int line = minIndex + 1; line < maxIndex; line++) {
                        SQUARES_BETWEEN[i][j] |= BitboardUtils.BIT[line * 8 + column];
                    }
                } else if (isOnSameDiagonal(i, j)) {
                    // Diagonal neighbours differ by 9 in index (+1 rank, +1 file) or by 7 (+1
                    // rank, -1 file), so the step is chosen from the index difference.
                    int bitIncrement = 9;
                    int minIndex = Math.min(i, j);
                    int maxIndex = Math.max(i, j);
                    // 0 to 63 differs by 63, which divides by 9, so the step is 9 (bits 9, 18,
                    // ..., 54). 7 to 56 differs by 49, not a multiple of 9, so the step is 7 (bits
                    // 14, 21, ..., 49). 63 is the only difference dividing by both, and it arises
                    // only on the 0–63 diagonal.
                    if ((maxIndex - minIndex) % 9 != 0) {
                        bitIncrement = 7;
                    }
                    SQUARES_BETWEEN[i][j] = 0;
                    for (int bitIndex = minIndex + bitIncrement; bitIndex < maxIndex; bitIndex += bitIncrement) {
                        SQUARES_BETWEEN[i][j] |= BitboardUtils.BIT[bitIndex];
                    }
                } else {
                    // marker for squares that share no line, column or diagonal
                    SQUARES_BETWEEN[i][j] = 255L;
                }
            }
        }
    }

    /**
     * Non-constant static fields initialise in textual order, so this must stay above the static
     * blocks that build the empty-board slider tables; declared below them, it would still read 0
     * there. Those blocks pass BITBOARD1 minus the piece's own square as the empty set.
     */
    public static final long BITBOARD1 = BitboardUtils.get1BitBoard();

    /**
     * Absolute file distance per square pair, e.g. [0][7] = 7 and [10][3] = |2 - 3| = 1.
     */
    public static final int[][] FILE_DIFFERENCE = new int[64][64];

    static {
        for (int i = 0; i < 64; i++) {
            for (int j = 0; j < 64; j++) {
                // i % 8 equals i & 7 for indices 0 to 63.
                FILE_DIFFERENCE[i][j] = Math.abs((i % 8) - (j % 8));
            }
        }
    }

    public static final int FLIPPED_SQUARE[] = new int[64];

    static {
        for (int i = 0; i < 64; i++) {
            // Subtraction binds tighter than the shift, so this is ((7 - rank) << 3) + file: the
            // rank is mirrored and the file kept. 0 maps to 56 and 10 maps to 50, and applying the
            // mapping twice returns the start square.
            FLIPPED_SQUARE[i] = (7 - (i >> 3) << 3) + (i & 7);
        }
    }

    /**
     * King-step (Chebyshev) distance: the larger of the rank and file gaps, e.g. [0][63] = 7 and
     * [0][10] = max(1, 2) = 2.
     */
    public static final int[][] DISTANCE = new int[64][64];

    static {
        for (int i = 0; i < 64; i++) {
            for (int j = 0; j < 64; j++) {
                DISTANCE[i][j] = Math.max(Math.abs(i / 8 - j / 8), Math.abs(i % 8 - j % 8));
            }
        }
    }

    /**
     * One-square pawn push indexed [colour][square]: colour 0 moves +8, colour 1 moves -8. Only
     * indices 8 to 55 are non-zero, e.g. [0][8] = 65536 = square 16 and [1][8] = 1 = square 0.
     */
    public static final long PAWN_ONE_FORWARD[][] = {
        {
            0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 65536L, 131072L, 262144L, 524288L, 1048576L,
            2097152L, 4194304L, 8388608L, 16777216L, 33554432L, 67108864L, 134217728L, 268435456L, 536870912L,
            1073741824L, 2147483648L, 4294967296L, 8589934592L, 17179869184L, 34359738368L, 68719476736L,
            137438953472L, 274877906944L, 549755813888L, 1099511627776L, 2199023255552L, 4398046511104L,
            8796093022208L, 17592186044416L, 35184372088832L, 70368744177664L, 140737488355328L, 281474976710656L,
            562949953421312L, 1125899906842624L, 2251799813685248L, 4503599627370496L, 9007199254740992L,
            18014398509481984L, 36028797018963968L, 72057594037927936L, 144115188075855872L, 288230376151711744L,
            576460752303423488L, 1152921504606846976L, 2305843009213693952L, 4611686018427387904L, Long.MIN_VALUE,
            0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L
        },
        {
            0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 1L, 2L, 4L, 8L, 16L, 32L, 64L, 128L, 256L, 512L, 1024L, 2048L, 4096L,
            8192L, 16384L, 32768L, 65536L, 131072L, 262144L, 524288L, 1048576L, 2097152L, 4194304L, 8388608L,
            16777216L, 33554432L, 67108864L, 134217728L, 268435456L, 536870912L, 1073741824L, 2147483648L,
            4294967296L, 8589934592L, 17179869184L, 34359738368L, 68719476736L, 137438953472L, 274877906944L,
            549755813888L, 1099511627776L, 2199023255552L, 4398046511104L, 8796093022208L, 17592186044416L,
            35184372088832L, 70368744177664L, 140737488355328L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L
        }
    };

    /**
     * Two-square push, non-zero only on each colour's starting rank: colour 0 from indices 8 to 15
     * moves +16 (e.g. [0][8] = 2^24, square 24), and colour 1 from 48 to 55 moves -16.
     * getPawnMoves requires the one-square push to be free first.
     */
    public static final long PAWN_TWO_FORWARD[][] = {
        {
            0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 16777216L, 33554432L, 67108864L, 134217728L,
            268435456L, 536870912L, 1073741824L, 2147483648L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L,
            0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L,
            0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L
        },
        {
            0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L,
            0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 4294967296L,
            8589934592L, 17179869184L, 34359738368L, 68719476736L, 137438953472L, 274877906944L, 549755813888L, 0L,
            0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L
        }
    };

    /**
     * Algorithms of shifting, used in Kogge-Stone algorithm, depending on direction:
     * {NE; E; SE; S; SW; W; NW; N}.
     */
    public static final int shiftKoggeStone[] = {+9, +1, -7, -8, -9, -1, 7, +8};

    /**
     * Per-direction masks ANDed after every rotation, because Long.rotateLeft carries bits leaving
     * one end of the word round to the other. fillRay also applies them to the empty set first.
     * Both this array and shiftKoggeStone must stay declared above the first static block that
     * calls the ray functions, or those blocks would find them null.
     */
    public static final long avoidWrap[] = {
        -72340172838076928L,
        -72340172838076674L,
        71775015237779198L,
        72057594037927935L,
        35887507618889599L,
        9187201950435737471L,
        9187201950435737344L,
        -256L
    };

    /**
     * Lookup from the top six bits of the De Bruijn product to a bit index. Entry 0 is 0, so
     * bitScanForward gives 0 both for 1L and for an empty board.
     */
    public static final int MAGIC_TABLE[] = {
        0, 1, 48, 2, 57, 49, 28, 3, 61, 58, 50, 42, 38, 29, 17, 4, 62,
        55, 59, 36, 53, 51, 43, 22, 45, 39, 33, 30, 24, 18, 12, 5, 63,
        47, 56, 27, 60, 41, 37, 16, 54, 35, 52, 21, 44, 32, 23, 11,
        46, 26, 40, 15, 34, 20, 31, 10, 25, 14, 19, 9, 13, 8, 7, 6
    };

    /**
     * CORNERS[c] holds the two corner squares whose fieldColor is c: fieldColor(7) =
     * fieldColor(56) = 0 and fieldColor(0) = fieldColor(63) = 1.
     */
    public static final int CORNERS[][] = {{7, 56}, {0, 63}};

    public static final long[] ROOK_ATTACKS_EMPTY_BOARD;

    static {
        ROOK_ATTACKS_EMPTY_BOARD = new long[64];
        for (int i = ROOK_ATTACKS_EMPTY_BOARD.length - 1; i >= 0; i--) {
            long piece = BitboardUtils.BIT[i];
            // With personal 0, getRayMoves never adds the square past a run, and the origin is
            // never included, so each entry is the empty run along the rank and file from square i
            // within BITBOARD1.
            ROOK_ATTACKS_EMPTY_BOARD[i] = getRookMoves(piece, BITBOARD1 & ~piece, 0);
        }
    }

    public static final long[] ROOK_FILE_ATTACKS_ON_EMPTY_BOARD;

    static {
        ROOK_FILE_ATTACKS_ON_EMPTY_BOARD = new long[64];
        for (int i = ROOK_FILE_ATTACKS_ON_EMPTY_BOARD.length - 1; i >= 0; i--) {
            long piece = BitboardUtils.BIT[i];
            // Unlike the neighbouring tables, this uses getFileAttacks, which goes through
            // getRayAttacks and so also keeps the first on-board square past each run.
            ROOK_FILE_ATTACKS_ON_EMPTY_BOARD[i] = getFileAttacks(piece, BITBOARD1 & ~piece, 0);
        }
    }

    public static final long[] ROOK_ATTACKS_EMPTY_BOARD_LEFT_DOWN;

    static {
        ROOK_ATTACKS_EMPTY_BOARD_LEFT_DOWN = new long[64];
        for (int i = ROOK_ATTACKS_EMPTY_BOARD_LEFT_DOWN.length - 1; i >= 0; i--) {
            long piece = BitboardUtils.BIT[i];
            // Directions 5 (W, -1) and 3 (S, -8), the rays towards lower indices.
            ROOK_ATTACKS_EMPTY_BOARD_LEFT_DOWN[i] = getRayMoves(piece, BITBOARD1 & ~piece, 5, 0)
                    | getRayMoves(piece, BITBOARD1 & ~piece, 3, 0);
        }
    }

    public static final long[] ROOK_ATTACKS_EMPTY_BOARD_RIGHT_UP;

    static {
        ROOK_ATTACKS_EMPTY_BOARD_RIGHT_UP = new long[64];
        for (int i = ROOK_ATTACKS_EMPTY_BOARD_RIGHT_UP.length - 1; i >= 0; i--) {
            long piece = BitboardUtils.BIT[i];
            // Directions 1 (E, +1) and 7 (N, +8), the rays towards higher indices.
            ROOK_ATTACKS_EMPTY_BOARD_RIGHT_UP[i] = getRayMoves(piece, BITBOARD1 & ~piece, 1, 0)
                    | getRayMoves(piece, BITBOARD1 & ~piece, 7, 0);
        }
    }

    public static final long[] BISHOP_ATTACKS_EMPTY_BOARD_NW_NE;

    static {
        BISHOP_ATTACKS_EMPTY_BOARD_NW_NE = new long[64];
        for (int i = BISHOP_ATTACKS_EMPTY_BOARD_NW_NE.length - 1; i >= 0; i--) {
            long piece = BitboardUtils.BIT[i];
            // Directions 0 (NE, +9) and 6 (NW, +7), the upward diagonals.
            BISHOP_ATTACKS_EMPTY_BOARD_NW_NE[i] = getRayMoves(piece, BITBOARD1 & ~piece, 0, 0)
                    | getRayMoves(piece, BITBOARD1 & ~piece, 6, 0);
        }
    }

    public static final long[] BISHOP_ATTACKS_EMPTY_BOARD_SW_SE;

    static {
        BISHOP_ATTACKS_EMPTY_BOARD_SW_SE = new long[64];
        for (int i = BISHOP_ATTACKS_EMPTY_BOARD_SW_SE.length - 1; i >= 0; i--) {
            long piece = BitboardUtils.BIT[i];
            // Directions 2 (SE, -7) and 4 (SW, -9), the downward diagonals.
            BISHOP_ATTACKS_EMPTY_BOARD_SW_SE[i] = getRayMoves(piece, BITBOARD1 & ~piece, 2, 0)
                    | getRayMoves(piece, BITBOARD1 & ~piece, 4, 0);
        }
    }

    public static final long[] BISHOP_ATTACKS_EMPTY_BOARD;

    static {
        BISHOP_ATTACKS_EMPTY_BOARD = new long[64];
        for (int i = BISHOP_ATTACKS_EMPTY_BOARD.length - 1; i >= 0; i--) {
            long piece = BitboardUtils.BIT[i];
            // Used by both attack checks as an alignment test: target lies on a diagonal through b
            // only if its bit is set here.
            BISHOP_ATTACKS_EMPTY_BOARD[i] = getBishopMoves(piece, BITBOARD1 & ~piece, 0);
        }
    }

    public static final long[] QUEEN_ATTACKS_EMPTY_BOARD;

    static {
        QUEEN_ATTACKS_EMPTY_BOARD = new long[64];
        for (int i = QUEEN_ATTACKS_EMPTY_BOARD.length - 1; i >= 0; i--) {
            long piece = BitboardUtils.BIT[i];
            QUEEN_ATTACKS_EMPTY_BOARD[i] = getQueenMoves(piece, BITBOARD1 & ~piece, 0);
        }
    }

    /**
     * Squares within two king steps of each square, excluding the square itself. For square 0 the
     * neighbours are 1, 8 and 9; their king sets cover files 0 to 2 on ranks 0 to 2, so after
     * removing 0 the entry holds 8 squares.
     */
    public static final long KING_PROXIMITY[] = new long[64];

    static {
        for (int i = 0; i < KING_PROXIMITY.length; i++) {
            long kingAttacks = KING_ATTACKS[i];
            long proximity = 0L;
            while (kingAttacks != 0) {
                int neighbourSquare = KoggeStoneAttacks.bitScanForward(kingAttacks);
                proximity |= KING_ATTACKS[neighbourSquare];
                kingAttacks = BitboardUtils.clearBit(kingAttacks, neighbourSquare);
            }
            // Every neighbour's king set contains square i itself, so that square is removed at
            // the end.
            KING_PROXIMITY[i] = proximity & (~BitboardUtils.BIT[i]);
        }
    }
    
    //----------------------------------------------------------------------------------------------

    // Kogge-Stone parallel prefix fill of the pieces through empty squares in one direction
    private static long fillRay(long piece, long empty, int direction) {
        int shift = shiftKoggeStone[direction];
        // Masking empty first stops the fill from stepping onto squares that a rotation only
        // reaches by wrapping round the edge.
        empty &= avoidWrap[direction];
        // First doubling step: each source spreads one square. Example with a piece on 0 moving
        // east and squares 1 to 7 empty and kept by the mask: piece becomes {0, 1} here, empty
        // becomes {2..7} on the next line, then {0..3} after the two-step line, and the return
        // adds {4..7}.
        piece |= empty & Long.rotateLeft(piece, shift);
        // empty now keeps only squares whose predecessor in this direction is also empty, so a
        // two-square jump cannot pass over a blocker.
        empty &= Long.rotateLeft(empty, shift);
        int shift2x = shift * 2;
        piece |= empty & Long.rotateLeft(piece, shift2x);
        // The last four-square step is folded into the return. 1 + 2 + 4 covers up to 7 squares,
        // the longest ray on the board. The result always contains the original piece bits.
        return piece | (empty & Long.rotateLeft(empty, shift2x) & Long.rotateLeft(piece, shift * 4));
    }

    private static long shiftOneStep(long piece, int direction) {
        // Moves every bit one square in the direction and drops the bits the mask clears,
        // including any that wrap round.
        return Long.rotateLeft(piece, shiftKoggeStone[direction]) & avoidWrap[direction];
    }

    private static long[] getRayPair(long piece, long empty, int direction) {
        long[] attacks = new long[2];
        long flood = fillRay(piece, empty, direction);
        // flood always contains the piece, so the XOR removes the origin and leaves only the empty
        // run: attacks[1] = empty squares, attacks[0] = the same run moved one step, which ends on
        // the first square past it.
        attacks[1] = flood ^ piece;
        attacks[0] = shiftOneStep(flood, direction);
        return attacks;
    }

    private static long getRayMoves(long piece, long empty, int direction, long personal) {

        long[] attacks = getRayPair(piece, empty, direction);
        // The two sets differ only in the square just past the run, i.e. the blocker. It is
        // nothing when the run reaches the board edge, because shiftOneStep masks that square off.
        long squarePastRun = attacks[0] ^ attacks[1];
        // The blocker is included only when it is in personal. Rook on 0 going east, squares 1 and
        // 2 empty, piece on 3: the result is {1, 2, 3} if personal has square 3, else {1, 2}.
        return (personal & squarePastRun) == 0 ? attacks[1] : attacks[0];
    }

    //----------------------------------------------------------------------------------------------

    private static long getRayAttacks(long piece, long empty, int direction) {
        // Always includes the first square past the empty run on this ray, whatever occupies it.
        return shiftOneStep(fillRay(piece, empty, direction), direction);
    }

    private static long getMainDiagonalAttacks(long piece, long empty, long personal) {
        // Directions 0 (NE, +9) and 4 (SW, -9).
        return getDirectionalAttacks(piece, empty, 0)
                | getDirectionalAttacks(piece, empty, 4);
    }

    private static long getAntiDiagonalAttacks(long piece, long empty, long personal) {
        // Directions 6 (NW, +7) and 2 (SE, -7).
        return getDirectionalAttacks(piece, empty, 6)
                | getDirectionalAttacks(piece, empty, 2);
    }

    static long getFileAttacks(long piece, long empty, long personal) {
        // Directions 3 (S, -8) and 7 (N, +8).
        return getDirectionalAttacks(piece, empty, 3)
                | getDirectionalAttacks(piece, empty, 7);
    }

    static long getRankAttacks(long piece, long empty, long personal) {
        // Directions 5 (W, -1) and 1 (E, +1).
        return getDirectionalAttacks(piece, empty, 5)
                | getDirectionalAttacks(piece, empty, 1);
    }
    
    //=============================================================================================

    /**
     * Returns 16 higher bits
     *
     * @param value Value to divide
     * @return 16 bits
     */
    public static int high(int value) {
        // Arithmetic shift: when bit 31 is set the result is negative, so high(value32(l, h)) is
        // negative whenever h has bit 15 set.
        return value >> 16;
    }

    /**
     * Returns 16 lower bits
     *
     * @param value Value to find 16 lower
     * @return 16 lower bits
     */
    public static int low(int value) {
        // The mask keeps the result in 0 to 65535, so unlike high it is never negative.
        return value & 0xFFFF;
    }

    /**
     * Combines two 16-bits values into one
     *
     * @param low value placed in the 16 lower bits
     * @param high value placed in the 16 higher bits
     * @return result of combination
     */
    public static int value32(int low, int high) {
        // low is ORed unmasked, so it must fit in 16 bits or it overlaps high. Example: value32(3,
        // 5) = 327683; low() of it gives 3 and high() gives 5.
        return low | (high << 16);
    }

    //=============================================================================================
    public static boolean isSquareAttackedBySliders(long[] boards, long mask, int target) {
        // boards[4], boards[5] and boards[6] are scanned as bishop, rook and queen sets. A slider
        // on b hits target when the pair is aligned, the piece's empty-board set contains target,
        // and every square of SQUARES_BETWEEN[target][b] is also in mask; mask thus acts as the
        // set of non-blocking squares. An adjacent pair has an empty between set and passes on
        // alignment alone. The method returns at the first hit.
        long targetBit = BitboardUtils.BIT[target];

        final long bishops = boards[4];
        int b;
        long between;
        for (long bishopsCopy = bishops; bishopsCopy != 0; bishopsCopy = BitboardUtils.clearBit(bishopsCopy, b)) {
            b = bitScanForward(bishopsCopy);
            between = SQUARES_BETWEEN[target][b];
            // The 255L marker must be rejected explicitly: for an unaligned pair the between test
            // alone could pass whenever mask covers those eight bits.
            if (between != 255L
                    && (BISHOP_ATTACKS_EMPTY_BOARD[b] & targetBit) != 0
                    && (between & mask) == between) {
                return true;
            }
        }

        final long rooks = boards[5];
        for (long rookCopy = rooks; rookCopy != 0; rookCopy = BitboardUtils.clearBit(rookCopy, b)) {
            b = bitScanForward(rookCopy);
            between = SQUARES_BETWEEN[target][b];
            // Same three conditions, with the rook table restricting the line to a rank or file.
            if (between != 255L
                    && (ROOK_ATTACKS_EMPTY_BOARD[b] & targetBit) != 0
                    && (between & mask) == between) {
                return true;
            }
        }

        final long queens = boards[6];
        for (long queenCopy = queens; queenCopy != 0; queenCopy = BitboardUtils.clearBit(queenCopy, b)) {
            b = bitScanForward(queenCopy);
            between = SQUARES_BETWEEN[target][b];
            // The queen table accepts both kinds of line.
            if (between != 255L
                    && (QUEEN_ATTACKS_EMPTY_BOARD[b] & targetBit) != 0
                    && (between & mask) == between) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSquareAttacked(long[] boards, long mask, int colour, int target) {
        // One lookup finds every pawn in boards[1] that stands on a square from which a pawn of
        // this colour captures on target.
        if ((PAWN_ANTI_ATTACKS[colour][target] & boards[1]) != 0) {
            return true;
        }
        int b;
        long between;
        long targetBit = BitboardUtils.BIT[target];

        final long knights = boards[2];
        for (long knightsCopy = knights; knightsCopy != 0; knightsCopy = BitboardUtils.clearBit(knightsCopy, b)) {
            b = bitScanForward(knightsCopy);
            // The knight set of b is checked for the target bit; knight moves are symmetric, so
            // this equals testing the target's knight set for b.
            if ((KoggeStoneAttacks.KNIGHT_ATTACKS[b] & targetBit) != 0) {
                return true;
            }
        }

        final long bishops = boards[4];
        for (long bishopsCopy = bishops; bishopsCopy != 0; bishopsCopy = BitboardUtils.clearBit(bishopsCopy, b)) {
            b = bitScanForward(bishopsCopy);
            between = SQUARES_BETWEEN[target][b];
            // The slider checks repeat isSquareAttackedBySliders exactly, using the same mask
            // meaning.
            if (between != 255L
                    && (BISHOP_ATTACKS_EMPTY_BOARD[b] & targetBit) != 0
                    && (between & mask) == between) {
                return true;
            }
        }

        final long rooks = boards[5];
        for (long rookCopy = rooks; rookCopy != 0; rookCopy = BitboardUtils.clearBit(rookCopy, b)) {
            b = bitScanForward(rookCopy);
            between = SQUARES_BETWEEN[target][b];
            if (between != 255L
                    && (ROOK_ATTACKS_EMPTY_BOARD[b] & targetBit) != 0
                    && (between & mask) == between) {
                return true;
            }
        }

        final long queens = boards[6];
        for (long queenCopy = queens; queenCopy != 0; queenCopy = BitboardUtils.clearBit(queenCopy, b)) {
            b = bitScanForward(queenCopy);
            between = SQUARES_BETWEEN[target][b];
            if (between != 255L
                    && (QUEEN_ATTACKS_EMPTY_BOARD[b] & targetBit) != 0
                    && (between & mask) == between) {
                return true;
            }
        }
        return false;
    }

    public static boolean isOnSameColumn(int i, int j) {
        // Same file: index & 7 is the file.
        return ((i & 7) == (j & 7));
    }

    public static boolean isOnSameLine(int i, int j) {
        // Same rank: index >> 3 is the rank.
        return ((i >> 3) == (j >> 3));
    }

    public static boolean isOnSameDiagonal(int i, int j) {
        // Equal rank and file gaps, e.g. 9 and 27 both differ by 2. It is also true for i == j,
        // which is why callers test the rank first.
        return fastAbs((i >> 3) - (j >> 3)) == fastAbs((i & 7) - (j & 7));
    }

    public static int fastAbs(final int number) {
        int mask = number >> 31;
        // mask is -1 for negatives and 0 otherwise. For -5: -5 ^ -1 = 4 and 4 - (-1) = 5.
        // Integer.MIN_VALUE comes back unchanged, since its negation overflows.
        return (number ^ mask) - mask;
    }

    public static int fastMin(final int number1, final int number2) {
        // When number2 < number1 the shifted difference is -1 and number1 ^ (number1 ^ number2)
        // yields number2; otherwise it yields number1. fastMin(5, 3): 3 - 5 = -2, giving -1, so
        // the result is 3. The difference must not overflow int.
        return number1 ^ (((number2 - number1) >> 31) & (number1 ^ number2));
    }

    //===================================================================================================================================================
    public static long getKingAttacks(int index) {
        // Index 64 reads the trailing 0L entry.
        return KING_ATTACKS[index];
    }

    public static long getKingAttacks(long kings) {
        // Uses the lowest set bit; an empty kings board reads KING_ATTACKS[0].
        return KING_ATTACKS[KoggeStoneAttacks.bitScanForward(kings)];
    }

    public static int fieldColor(final int fieldIndex) {
        // Derived from the parity of rank + file: square 0 gives 1 and square 1 gives 0,
        // alternating across the board.
        return 1 - (((fieldIndex >> 3) + (fieldIndex & 7)) & 1);
    }

    private static long getDirectionalAttacks(long piece, long empty, int direction) {
        return getRayAttacks(piece, empty, direction);
    }

    public static long getAllBishopAttacks(long bishops, long board, long personal) {
        long attacks = 0;
        int b;
        for (; bishops != 0; bishops = BitboardUtils.clearBit(bishops, b)) {
            b = bitScanForward(bishops);
            // The board argument is passed where getBishopAttacks expects empty squares. Sets from
            // all bishops are ORed, so overlaps appear once.
            attacks |= getBishopAttacks(BitboardUtils.BIT[b], board, personal);
        }
        return attacks;
    }

    public static long getAllKnightsAttacks(long knights) {
        long attacks = 0;
        int b;
        for (; knights != 0; knights = BitboardUtils.clearBit(knights, b)) {
            b = bitScanForward(knights);
            // Union of the knight sets of every knight in the set; no occupancy is taken into
            // account.
            attacks |= KoggeStoneAttacks.KNIGHT_ATTACKS[b];
        }
        return attacks;
    }

    public static long getAllPawnsAttacks(long pawns, int colour) {
        long attacks = 0;
        int b;
        for (; pawns != 0; pawns = BitboardUtils.clearBit(pawns, b)) {
            b = bitScanForward(pawns);
            // Union of the capture squares of every pawn, for the given colour's direction.
            attacks |= PAWN_ATTACKS[colour][b];
        }
        return attacks;
    }

    public static long getAllQueenAttacks(long queens, long board, long personal) {
        long attacks = 0;
        int b;
        for (; queens != 0; queens = BitboardUtils.clearBit(queens, b)) {
            b = bitScanForward(queens);
            // Each queen is filled on its own and the results are ORed; board is passed as the
            // empty set.
            attacks |= getQueenAttacks(BitboardUtils.BIT[b], board, personal);
        }
        return attacks;
    }

    public static long getAllRookAttacks(long rooks, long board, long personal) {
        long attacks = 0;
        int b;
        for (; rooks != 0; rooks = BitboardUtils.clearBit(rooks, b)) {
            b = bitScanForward(rooks);
            // Same per-piece pattern as the bishops and queens; board is the empty set.
            attacks |= getRookAttacks(BitboardUtils.BIT[b], board, personal);
        }
        return attacks;
    }

    public static long getBishopAttacks(long piece, long empty, long personal) {
        // Four diagonal rays, each ending on its first blocker whatever it holds.
        return getMainDiagonalAttacks(piece, empty, personal) | getAntiDiagonalAttacks(piece, empty, personal);
    }

    public static long getBishopMoves(long piece, long empty, long personal) {
        // Unlike getBishopAttacks, each ray's blocker is added only when it lies in personal.
        return getRayMoves(piece, empty, 0, personal)
                | getRayMoves(piece, empty, 2, personal)
                | getRayMoves(piece, empty, 4, personal)
                | getRayMoves(piece, empty, 6, personal);
    }

    public static long getKingMoves(int index, long own, long enemy) {
        // Only neighbours in own | enemy are kept, so how squares are split between the two boards
        // does not change the result.
        return KING_ATTACKS[index] & (own | enemy);
    }

    public static long getKnightMoves(int index, long own, long enemy) {
        // As for the king, only the union of the two boards matters.
        return KNIGHT_ATTACKS[index] & (own | enemy);
    }

    public static long getPawnCaptures(int index, long enemy, int colour) {
        // Capture squares for the colour's direction that hold a piece in enemy.
        return PAWN_ATTACKS[colour][index] & enemy;
    }

    public static long getPawnMoves(int index, long empty, int colour) {
        // The double push is considered only when the single push square is empty, so a pawn
        // cannot jump a blocker. Colour 0 on 12 with both squares empty gives 2^20 | 2^28.
        long oneForward = KoggeStoneAttacks.PAWN_ONE_FORWARD[colour][index] & empty;
        if (oneForward != 0) {
            return oneForward | (KoggeStoneAttacks.PAWN_TWO_FORWARD[colour][index] & empty);
        }
        return oneForward;
    }

    public static long getQueenAttacks(long piece, long empty, long personal) {
        // Rank, file and both diagonals, each ray including its first blocker.
        return getRankAttacks(piece, empty, personal) | getFileAttacks(piece, empty, personal)
                | getMainDiagonalAttacks(piece, empty, personal) | getAntiDiagonalAttacks(piece, empty, personal);
    }

    public static long getQueenMoves(long piece, long empty, long personal) {
        // All eight directions, each adding its blocker only when it is in personal.
        return getRayMoves(piece, empty, 7, personal)
                | getRayMoves(piece, empty, 0, personal)
                | getRayMoves(piece, empty, 1, personal)
                | getRayMoves(piece, empty, 2, personal)
                | getRayMoves(piece, empty, 3, personal)
                | getRayMoves(piece, empty, 4, personal)
                | getRayMoves(piece, empty, 5, personal)
                | getRayMoves(piece, empty, 6, personal);
    }

    public static long getRookAttacks(long piece, long empty, long personal) {
        // Rank and file rays including the first blocker.
        return getRankAttacks(piece, empty, personal) | getFileAttacks(piece, empty, personal);
    }

    public static long getRookMoves(long rook, long empty, long personal) {
        // The four orthogonal directions, adding the blocker only when it is in personal.
        return getRayMoves(rook, empty, 1, personal)
                | getRayMoves(rook, empty, 3, personal)
                | getRayMoves(rook, empty, 5, personal)
                | getRayMoves(rook, empty, 7, personal);
    }

    public static int bitScanForward(long bitBoard) {
        // bitBoard & -bitBoard isolates the lowest set bit. For 1L the product is the constant
        // itself, whose top six bits are 0, so MAGIC_TABLE[0] = 0 is returned. An empty board also
        // yields 0, so callers loop only while the board is non-zero.
        return MAGIC_TABLE[(int) ((bitBoard & -bitBoard) * DE_BRUIJIN >>> 58)];
    }

    public static int bitScanReverse(long bb) {
        // Index of the highest set bit, e.g. 1L << 40 gives 63 - 23 = 40. For 0 it returns -1.
        return 63 - Long.numberOfLeadingZeros(bb);
    }

    public static int popCount32(int value) {
        // Each 2-bit pair becomes its own bit count: 0xFF becomes 170, with every pair holding 2.
        value -= (value >> 1) & 0x55555555;
        // Pairs are summed into nibbles: 170 becomes 0x44, with every nibble holding 4.
        value = (value & 0x33333333) + ((value >> 2) & 0x33333333);
        // Nibbles are summed into bytes (0x44 + 0x4 masked gives 8), and multiplying by 0x01010101
        // adds all bytes into the top byte, so 0xFF yields 8. The top byte is at most 32, so the
        // sign bit stays clear and the arithmetic shift is harmless.
        return (((value + (value >> 4)) & 0xF0F0F0F) * 0x1010101) >> 24;
    }

    public static int popCount64(long value) {
        // Splits the long into its upper and lower 32-bit halves and adds their counts.
        return popCount32((int) ((value >> 32) & 0xFFFFFFFFL)) + popCount32((int) (value & 0xFFFFFFFFL));
    }
}
