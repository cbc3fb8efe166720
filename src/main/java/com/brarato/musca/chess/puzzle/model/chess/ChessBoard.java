/*
 * Keeps a chess position in parallel forms: a 64-square array of colored piece codes, bitboards
 * per color and piece type, occupancy and empty-square masks, and attack maps per color. It
 * generates legal moves into one shared int array whose slot 0 is the next free index, and it
 * makes and unmakes packed int moves. It also writes FEN text and counts leaf nodes to a given
 * depth. Every make and unmake rebuilds both colors' attack maps and check flags from the
 * bitboards, so those maps match the position after each call. Undo takes the mover's old castling
 * rights and en passant column from the move itself, so moves must be undone with the same int, in
 * reverse order. Each generation call overwrites the shared move array, so recursive callers copy
 * it first, as createListOfMoves does.
 */
package com.brarato.musca.chess.puzzle.model.chess;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Colors are 0 for white and 1 for black throughout. A colored piece code is color*8 + type, so
 * white codes run from 1 to 6 and black codes from 9 to 14. Square n lies on rank n/8 and file
 * n%8, and square 0 is a1, as the castling tables and starting squares show.
 */
public class ChessBoard implements Serializable {

	/**
	 * plyMoves gets one slot more than this limit because slot 0 holds the counter, not a move.
	 */
	private static final int MAX_CHESS_MOVES = 218;
	// per color: king side rook from/to, queen side rook from/to
	public static final int[][] CASTLING_ROOK_POSITIONS = {
			{7, 5, 0, 3}, // WHITE KING
			{63, 61, 56, 59}, // BLACK KING
	};
	/**
	 * getGameOver picks the entry at the color's index when that color's king is attacked, and the
	 * entry at index 2 otherwise.
	 */
	private static final int[] GAME_OVER_CODES = {1, 2, 3, 4};
	// squares that must be empty for king side and queen side castling
	private static final long[][] FREE_CASTLE = {
			{96L, 14L},
			{6917529027641081856L, 1008806316530991104L}
	};
	// squares that must not be attacked for king side and queen side castling
	private static final long[][] NOT_ATTACKED_CASTLE = {
			{112L, 28L},
			{8070450532247928832L, 2017612633061982208L}
	};
	/**
	 * King target squares per color, king side first. makeMove0x88 recognises a castle by the
	 * two-square king distance, not by these values.
	 */
	private static final int[][] CASTLING_KING_POSITIONS = {
			{6, 2}, // WHITE KING
			{62, 58}, // BLACK KING
	};

	/**
	 * Colored piece code per square, 0 when empty. Every make and unmake keeps it in step with
	 * pieceBB. Generators read it to fill the captured field of each move, and the FEN writers
	 * read it.
	 */
	private final int[] theBoard;
	/**
	 * Square of each king, duplicating the king bitboard. Check and pin tests read it, so king
	 * moves and their undo set it explicitly.
	 */
	private final int[] kingPosition;
	// plyMoves[0] holds the index of the next free slot
	private final int[] plyMoves;
	// piece bitboards per color, indexed by piece type (1 pawn, 2 knight, 3 king, 4 bishop, 5 rook, 6 queen)
	private final long[][] pieceBB;
	// attacked squares per color and piece type
	private final long[][] pieceAttacks;
	/**
	 * all squares attacked by each color
	 */
	private final long[] attacksBB;
	/**
	 * squares attacked by the bishops, rooks and queens of each color
	 */
	private final long[] sliderAttacksBB;
	/**
	 * Union of one color's piece bitboards. Make and unmake update it in place rather than calling
	 * generateOccupancyBB.
	 */
	private final long[] occupancyBB;
	/**
	 * Scratch copy of the enemy piece bitboards that isKingStillInCheck reuses, so no array is
	 * allocated per tested move. Its contents mean nothing between calls.
	 */
	private final long[] allocatedAuxPieceArray;
	/**
	 * Scratch array for isKingRayXExposed. Only slots 4 to 6 are refilled from the enemy bitboards
	 * on each call.
	 */
	private long[] rayXSliders;

	/**
	 * Per color, whether that color's king stands on a square the other color attacks. Both
	 * entries are refreshed whenever the attack maps are rebuilt.
	 */
	private final boolean[] checkCount;
	// rank of the en passant target square, indexed by the color of the pawn that moved two squares
	private final int[] enPassantTargetLine = {2, 5};
	// two bits per color: short castling, long castling
	private int castlingRights;
	/**
	 * Side to move. Make and unmake write it, but generateOnlyLegalMovesBB takes the color as a
	 * parameter instead of reading it.
	 */
	private int toMove;
	// 8 means no en passant target
	private int enPassantTargetColumn;
	/**
	 * Complement of both occupancies. It must be recomputed after any occupancy change and before
	 * attacks are rebuilt, because slider rays stop at occupied squares.
	 */
	private long emptyBB;
	/**
	 * the move last passed to makeMove0x88
	 */
	public transient int lastMove;

	/**
	 * Builds the position from a grid of two-letter codes, where row r and column c give square
	 * r*8+c. It then applies each color's two castling bits and the en passant file letter. A file
	 * of "d" gives column 3, an empty string means no target, and a null string throws.
	 */
	public ChessBoard(int toMove, String enPassantFile, int whiteCastlingRights, int blackCastlingRights, String[][] position) {
		this.pieceBB = new long[2][7];
		this.attacksBB = new long[2];
		this.kingPosition = new int[2];
		this.theBoard = new int[64];
		this.occupancyBB = new long[2];
		this.checkCount = new boolean[2];
		this.allocatedAuxPieceArray = new long[7];
		rayXSliders = new long[7];
		this.plyMoves = new int[MAX_CHESS_MOVES + 1];
		this.pieceAttacks = new long[2][7];
		this.sliderAttacksBB = new long[2];
		initAllBitboardsFromSimplePosition(position);
		// castlingRights starts at 0, and each call replaces only the bits of its own color, so
		// the two calls do not disturb each other.
		setCastlingRights(0, whiteCastlingRights);
		setCastlingRights(1, blackCastlingRights);
		this.toMove = toMove;
		if (!enPassantFile.isEmpty()) {
			this.enPassantTargetColumn = enPassantFile.charAt(0) - 'a';
		} else {
			this.enPassantTargetColumn = 8;
		}
		// The move list starts empty, with the next free slot at 1.
		initPlyMoveArray();
	}

	/**
	 * Parses the FEN into a temporary board and copies its kings, pieces, rights, en passant
	 * column and side to move. Occupancy, empty squares and attacks are then rebuilt here rather
	 * than copied.
	 */
	public ChessBoard(String fen) {
		this.pieceBB = new long[2][7];
		this.attacksBB = new long[2];
		this.kingPosition = new int[2];
		this.theBoard = new int[64];
		this.occupancyBB = new long[2];
		this.checkCount = new boolean[2];
		this.allocatedAuxPieceArray = new long[7];
		rayXSliders = new long[7];
		this.plyMoves = new int[MAX_CHESS_MOVES + 1];
		this.pieceAttacks = new long[2][7];
		this.sliderAttacksBB = new long[2];
		ChessBoard actualBoardFromFen = new FenParser(fen).getActualBoardFromFen();
		System.arraycopy(actualBoardFromFen.kingPosition, 0, this.kingPosition, 0, actualBoardFromFen.kingPosition.length);
		copyAllBitboardsFromPosition(actualBoardFromFen);
		this.castlingRights = actualBoardFromFen.castlingRights;
		this.enPassantTargetColumn = actualBoardFromFen.enPassantTargetColumn;
		this.toMove = actualBoardFromFen.toMove;
		initPlyMoveArray();
	}

	/**
	 * Moves one piece of the given type in its type bitboard and its color occupancy. theBoard and
	 * emptyBB are left to the caller.
	 */
	private void castleHelper(int srcField, int targetField, int pieceType, int color) {
		pieceBB[color][pieceType] = BitboardUtils
				.performSimpleMove(pieceBB[color][pieceType], srcField, targetField);
		occupancyBB[color] = BitboardUtils.performSimpleMove(occupancyBB[color], srcField, targetField);
	}

	/**
	 * @return true when all given squares are empty
	 */
	boolean areSquaresFree(long squares) {
		return (emptyBB & squares) == squares;
	}

	/**
	 * @return true when none of the given squares is attacked by enemyColor
	 */
	boolean areSquaresNotAttacked(long squares, int enemyColor) {
		return (squares & attacksBB[enemyColor]) == 0;
	}

	// keeps only the castling rights of the other color
	private void clearCastlingRights(int color) {
		// Color 0 keeps mask 12, the black bits 2 and 3; color 1 keeps mask 3, the white bits.
		castlingRights = 3 << ((color ^ 1) << 1) & castlingRights;

	}

	/**
	 * Clears only this color's short castling bit. Mask 14 drops bit 0 for white, and 14-3 = 11
	 * drops bit 2 for black.
	 */
	private void clearCastlingRightsKingSide(int color) {
		castlingRights = 14 - (3 * color) & castlingRights;
	}

	/**
	 * Clears only this color's long castling bit. Mask 13 drops bit 1 for white, and 13-6 = 7
	 * drops bit 3 for black.
	 */
	private void clearCastlingRightsQueenSide(int color) {
		castlingRights = 13 - (6 * color) & castlingRights;

	}

	/**
	 * Copies the piece data first, then derives occupancy and empty squares, then attacks, because
	 * the attack step reads both masks.
	 */
	private void copyAllBitboardsFromPosition(ChessBoard fenBoard) {
		copyAllPieceBitboards(fenBoard);
		generateOccupancyEmptyBB();
		generateAttacksBBFromPieceOccupancyEmptyBB();

	}

	private void copyAllPieceBitboards(ChessBoard fenBoard) {
		// The outer loop covers both colors, and each copy takes all seven type slots, including
		// the unused slot 0.
		for (int i = pieceBB.length - 1; i >= 0; i--) {
			System.arraycopy(fenBoard.pieceBB[i], 0, pieceBB[i], 0, pieceBB[0].length);
		}
		System.arraycopy(fenBoard.theBoard, 0, theBoard, 0, theBoard.length);
	}

	/**
	 * removes the moves from plyIndex on that would expose the king to an enemy slider,
	 * compacting plyMoves in place
	 */
	private void filterOutIllegalMovesOfPinnedPiece(int srcField, int color, int plyIndex, int enemyColor) {
		// A piece that shares no rank, file or diagonal with its own king cannot be pinned, so its
		// moves are left untested.
		if ((KoggeStoneAttacks.QUEEN_ATTACKS_EMPTY_BOARD[srcField] & pieceBB[color][3]) != 0) {
			// With an en passant target open, the shortcut below is skipped and every move of the
			// piece is replayed. An en passant capture also lifts the captured pawn from a second
			// square, which the shortcut does not look at.
			if (enPassantTargetColumn == 8) {
				long squaresBetween = KoggeStoneAttacks.SQUARES_BETWEEN[srcField][kingPosition[color]];
				// the piece cannot be pinned when something stands between it and the king
				// or when no enemy slider attacks it
				if ((emptyBB & squaresBetween) != squaresBetween || (sliderAttacksBB[enemyColor] & BitboardUtils.BIT[srcField]) == 0) {
					return;
				}

			}
			// Compacts in place, where removed counts the dropped moves so slot i + removed holds
			// the next untested move. Example: moves A, B, C sit in slots 1 to 3 and A is illegal.
			// A's slot takes B and the count drops from 4 to 3. B passes, so C moves to slot 2,
			// leaving B, C and plyMoves[0] = 3.
			int registeredMoves = plyMoves[0];
			int removed = 0;
			int i = plyIndex;
			while (i < registeredMoves) {
				if (isKingRayXExposed(plyMoves[i], color, enemyColor)) {
					plyMoves[i] = plyMoves[i + removed + 1];
					registeredMoves--;
					removed++;

				} else {
					i++;
					plyMoves[i] = plyMoves[i + removed];
				}
			}
			plyMoves[0] = registeredMoves;
		}
	}

	private void filterOutIllegalMovesWhenInCheckOrDoubleCheck(int color, int plyIndex, int enemyColor) {
		// removes the moves from plyIndex on that leave the king in check, compacting plyMoves in place
		int registeredMoves = plyMoves[0];
		int removed = 0;
		int i = plyIndex;
		while (i < registeredMoves) {
			// Each move is replayed on scratch bitboards, so the board state is not touched while
			// filtering.
			if (isKingStillInCheck(plyMoves[i], color, enemyColor)) {
				plyMoves[i] = plyMoves[i + removed + 1];
				registeredMoves--;
				removed++;
			} else {
				i++;
				plyMoves[i] = plyMoves[i + removed];
			}
		}
		plyMoves[0] = registeredMoves;
	}

	/**
	 * Each piece list is a comma-separated string of square names, while kings come as single
	 * square indexes. A missing king passed as -1 fails on the BIT lookup.
	 */
	private void generateAllBitboardsFromPosition(String whitePawns, String blackPawns, String whiteKnights, String blackKnights, String whiteBishops,
												  String blackBishops, String whiteRooks, String blackRooks, String whiteQueens, String blackQueens, int whiteKingSquare, int blackKingSquare) {

		Arrays.fill(pieceBB[0], 0);
		Arrays.fill(pieceBB[1], 0);
		this.pieceBB[0][1] = BitboardUtils.getBitBoardFast(whitePawns);
		this.pieceBB[0][2] = BitboardUtils.getBitBoardFast(whiteKnights);
		this.pieceBB[0][3] = BitboardUtils.BIT[whiteKingSquare];
		this.pieceBB[0][4] = BitboardUtils.getBitBoardFast(whiteBishops);
		this.pieceBB[0][5] = BitboardUtils.getBitBoardFast(whiteRooks);
		this.pieceBB[0][6] = BitboardUtils.getBitBoardFast(whiteQueens);
		this.pieceBB[1][1] = BitboardUtils.getBitBoardFast(blackPawns);
		this.pieceBB[1][2] = BitboardUtils.getBitBoardFast(blackKnights);
		this.pieceBB[1][3] = BitboardUtils.BIT[blackKingSquare];
		this.pieceBB[1][4] = BitboardUtils.getBitBoardFast(blackBishops);
		this.pieceBB[1][5] = BitboardUtils.getBitBoardFast(blackRooks);
		this.pieceBB[1][6] = BitboardUtils.getBitBoardFast(blackQueens);
		generateOccupancyEmptyBB();
		generateAttacksBBFromPieceOccupancyEmptyBB();
	}

	/**
	 * Rebuilds both colors' attack maps and both check flags from scratch. Every make and unmake
	 * ends here, so attacksBB never lags the position. Occupancy, emptyBB and kingPosition must
	 * already be current.
	 */
	private void generateAttacksBBFromPieceOccupancyEmptyBB() {
		recomputeAttacksArrayColor(pieceBB[0], emptyBB, 0, pieceAttacks[0]);
		recomputeAttacksArrayColor(pieceBB[1], emptyBB, 1, pieceAttacks[1]);
		// Each king is tested against the other color's full attack map.
		checkCount[0] = isKingInCheck(attacksBB[1], 0);
		checkCount[1] = isKingInCheck(attacksBB[0], 1);
	}

	private void generateOccupancyEmptyBB() {
		generateOccupancyBB();
		emptyBB = ~(occupancyBB[0] | occupancyBB[1]);
	}

	private void generatePawnEPCapturesBitboards(int color, int enemyColor, int pawnCodeColor, int castlingIndex, int plyIndex) {
		if (enPassantTargetColumn < 8) {
			// Example: white to move after black played d7-d5 gives column 3 and rank index
			// enPassantTargetLine[1] = 5, so the target is 5*8+3 = 43, which is d6.
			int enPassantTargetSquare = (enPassantTargetLine[enemyColor] << 3) + enPassantTargetColumn;
			// own pawns that attack the en passant target square
			long epBB = KoggeStoneAttacks.PAWN_ANTI_ATTACKS[color][enPassantTargetSquare] & pieceBB[color][1];
			// The captured piece is always an enemy pawn of type 1, even though the target square
			// itself is empty in theBoard.
			int capturedPawnCode = (enemyColor << 3) + 1;
			while (epBB != 0) {
				final int srcField = KoggeStoneAttacks.bitScanForward(epBB);
				plyMoves[plyMoves[0]++] = Move.setAll(srcField, enPassantTargetSquare, color, pawnCodeColor,
						capturedPawnCode, 0, 1, castlingIndex, enPassantTargetColumn);
				// Each capture is pin-checked right away, then plyIndex moves past it so the next
				// pawn's check starts after it.
				filterOutIllegalMovesOfPinnedPiece(srcField, color, plyIndex, enemyColor);
				epBB = BitboardUtils.clearBit(epBB, srcField);
				plyIndex = plyMoves[0];
			}
		}
	}

	/**
	 * Gathers squares per piece kind as comma-separated names and fills theBoard directly. Codes
	 * match case-insensitively, and empty or unknown codes leave the square empty, while a null
	 * cell throws. With two kings of one color the last one scanned wins. With none, the king
	 * square stays -1.
	 */
	private void initAllBitboardsFromSimplePosition(String[][] position) {
		StringBuilder whitePawns = new StringBuilder();
		StringBuilder blackPawns = new StringBuilder();
		StringBuilder whiteKnights = new StringBuilder();
		StringBuilder blackKnights = new StringBuilder();
		StringBuilder whiteBishops = new StringBuilder();
		StringBuilder blackBishops = new StringBuilder();
		StringBuilder whiteRooks = new StringBuilder();
		StringBuilder blackRooks = new StringBuilder();
		StringBuilder whiteQueens = new StringBuilder();
		StringBuilder blackQueens = new StringBuilder();
		int whiteKingSquare = -1;
		int blackKingSquare = -1;
		for (int row = 0; row < position.length; row++) {
			for (int col = 0; col < position[row].length; col++) {
				String pieceCode = position[row][col];
				int squareRef = (row << 3) + col;

				if (!pieceCode.equalsIgnoreCase("")) {
					if (pieceCode.equalsIgnoreCase("wp")) {
						whitePawns.append(BitboardUtils.getSquareName(squareRef));
						whitePawns.append(',');
						theBoard[squareRef] = ((0 << 3) + 1);
					} else if (pieceCode.equalsIgnoreCase("bp")) {
						blackPawns.append(BitboardUtils.getSquareName(squareRef));
						blackPawns.append(',');
						theBoard[squareRef] = ((1 << 3) + 1);
					} else if (pieceCode.equalsIgnoreCase("wn")) {
						whiteKnights.append(BitboardUtils.getSquareName(squareRef));
						whiteKnights.append(',');
						theBoard[squareRef] = ((0 << 3) + 2);
					} else if (pieceCode.equalsIgnoreCase("bn")) {
						blackKnights.append(BitboardUtils.getSquareName(squareRef));
						blackKnights.append(',');
						theBoard[squareRef] = ((1 << 3) + 2);
					} else if (pieceCode.equalsIgnoreCase("wb")) {
						whiteBishops.append(BitboardUtils.getSquareName(squareRef));
						whiteBishops.append(',');
						theBoard[squareRef] = ((0 << 3) + 4);
					} else if (pieceCode.equalsIgnoreCase("bb")) {
						blackBishops.append(BitboardUtils.getSquareName(squareRef));
						blackBishops.append(',');
						theBoard[squareRef] = ((1 << 3) + 4);
					} else if (pieceCode.equalsIgnoreCase("wr")) {
						whiteRooks.append(BitboardUtils.getSquareName(squareRef));
						whiteRooks.append(',');
						theBoard[squareRef] = ((0 << 3) + 5);
					} else if (pieceCode.equalsIgnoreCase("br")) {
						blackRooks.append(BitboardUtils.getSquareName(squareRef));
						blackRooks.append(',');
						theBoard[squareRef] = ((1 << 3) + 5);
					} else if (pieceCode.equalsIgnoreCase("wq")) {
						whiteQueens.append(BitboardUtils.getSquareName(squareRef));
						whiteQueens.append(',');
						theBoard[squareRef] = ((0 << 3) + 6);
					} else if (pieceCode.equalsIgnoreCase("bq")) {
						blackQueens.append(BitboardUtils.getSquareName(squareRef));
						blackQueens.append(',');
						theBoard[squareRef] = ((1 << 3) + 6);
					} else if (pieceCode.equalsIgnoreCase("wk")) {

						theBoard[squareRef] = ((0 << 3) + 3);
						whiteKingSquare = squareRef;

					} else if (pieceCode.equalsIgnoreCase("bk")) {
						theBoard[squareRef] = ((1 << 3) + 3);
						blackKingSquare = squareRef;

					}
				}
			}
		}
		kingPosition[0] = whiteKingSquare;
		kingPosition[1] = blackKingSquare;
		generateAllBitboardsFromPosition(whitePawns.toString(), blackPawns.toString(), whiteKnights.toString(), blackKnights.toString(), whiteBishops.toString(),
				blackBishops.toString(), whiteRooks.toString(), blackRooks.toString(), whiteQueens.toString(), blackQueens.toString(), whiteKingSquare, blackKingSquare);

	}

	private void initAllBitboardsFromStartingPosition() {
		initBitboardsForStartingPosition();
		generateOccupancyEmptyBB();
		generateAttacksBBFromPieceOccupancyEmptyBB();
	}

	private void initBitboardsForStartingPosition() {
		Arrays.fill(pieceBB[0], 0);
		Arrays.fill(pieceBB[1], 0);
		// white colour
		pieceBB[0][1] = BitboardUtils.getBitBoardFast("a2,b2,c2,d2,e2,f2,g2,h2");
		theBoard[8] = ((0 << 3) + 1);
		theBoard[9] = ((0 << 3) + 1);
		theBoard[10] = ((0 << 3) + 1);
		theBoard[11] = ((0 << 3) + 1);
		theBoard[12] = ((0 << 3) + 1);
		theBoard[13] = ((0 << 3) + 1);
		theBoard[14] = ((0 << 3) + 1);
		theBoard[15] = ((0 << 3) + 1);
		pieceBB[0][2] = BitboardUtils.getBitBoardFast("b1,g1");
		theBoard[1] = ((0 << 3) + 2);
		theBoard[6] = ((0 << 3) + 2);
		pieceBB[0][3] = BitboardUtils.getBitBoardFast("e1");
		theBoard[4] = ((0 << 3) + 3);
		pieceBB[0][4] = BitboardUtils.getBitBoardFast("c1,f1");
		theBoard[2] = ((0 << 3) + 4);
		theBoard[5] = ((0 << 3) + 4);
		pieceBB[0][5] = BitboardUtils.getBitBoardFast("a1,h1");
		theBoard[0] = ((0 << 3) + 5);
		theBoard[7] = ((0 << 3) + 5);
		pieceBB[0][6] = BitboardUtils.getBitBoardFast("d1");
		theBoard[3] = ((0 << 3) + 6);
		// black
		pieceBB[1][1] = BitboardUtils.getBitBoardFast("a7,b7,c7,d7,e7,f7,g7,h7");
		theBoard[48] = ((1 << 3) + 1);
		theBoard[49] = ((1 << 3) + 1);
		theBoard[50] = ((1 << 3) + 1);
		theBoard[51] = ((1 << 3) + 1);
		theBoard[52] = ((1 << 3) + 1);
		theBoard[53] = ((1 << 3) + 1);
		theBoard[54] = ((1 << 3) + 1);
		theBoard[55] = ((1 << 3) + 1);
		pieceBB[1][2] = BitboardUtils.getBitBoardFast("b8,g8");
		theBoard[57] = ((1 << 3) + 2);
		theBoard[62] = ((1 << 3) + 2);
		pieceBB[1][3] = BitboardUtils.getBitBoardFast("e8");
		theBoard[60] = ((1 << 3) + 3);
		pieceBB[1][4] = BitboardUtils.getBitBoardFast("c8,f8");
		theBoard[58] = ((1 << 3) + 4);
		theBoard[61] = ((1 << 3) + 4);
		pieceBB[1][5] = BitboardUtils.getBitBoardFast("a8,h8");
		theBoard[56] = ((1 << 3) + 5);
		theBoard[63] = ((1 << 3) + 5);
		pieceBB[1][6] = BitboardUtils.getBitBoardFast("d8");
		theBoard[59] = ((1 << 3) + 6);
	}

	private void initKingPositionArray() {
		kingPosition[0] = 4;
		kingPosition[1] = 60;
	}

	private void initPlyMoveArray() {
		plyMoves[0] = 1;

	}

	/**
	 * @return true when the move exposes the own king to an enemy slider
	 */
	private boolean isKingRayXExposed(int move, int color, int enemyColor) {
		// Replays the move on occupancy only and asks whether an enemy bishop, rook or queen then
		// reaches the king. Callers never pass king moves, so kingPosition is read unchanged.
		int dstField = move >> 6 & 63;
		int capturedRank = move >> 17 & 7;
		// bit 25 marks an en passant capture
		int enPassantFlag = move >> 25 & 1;
		// square of the captured piece, one rank behind the target square for en passant
		int capturedSquare = ((color << 1) - 1) * enPassantFlag * 8 + dstField;

		long playerPieces = occupancyBB[color];
		long enemyPieces = occupancyBB[enemyColor];
		long newPlayerPieces = BitboardUtils.performSimpleMove(playerPieces, move & 63, dstField);
		// Example for an en passant capture by white: the factor is -1, so a capture on 43 clears
		// square 35, where the black pawn stood. For black the offset is +8. For other moves the
		// flag is 0 and the destination itself is cleared.
		long remainingEnemyPieces = BitboardUtils.clearBit(enemyPieces, capturedSquare);
		// Only the bishop, rook and queen slots are refreshed. The captured piece is then cleared
		// from its slot so a captured slider does not count as an attacker.
		System.arraycopy(pieceBB[enemyColor], 4, rayXSliders, 4, 3);
		rayXSliders[capturedRank] = BitboardUtils.clearBit(rayXSliders[capturedRank], capturedSquare);
		return KoggeStoneAttacks.isSquareAttackedBySliders(rayXSliders, ~(newPlayerPieces | remainingEnemyPieces),
				kingPosition[color]);
	}

	/**
	 * Replays the move on scratch bitboards and tests the king square against every enemy piece,
	 * so one check covers single and double check, blocks and captures of the checker. For a king
	 * move the destination is the square tested.
	 */
	private boolean isKingStillInCheck(int move, int color, int enemyColor) {
		int sourceSquare = move & 63;
		int dstField = move >> 6 & 63;
		int capturedRank = move >> 17 & 7;
		long enemyPieces = occupancyBB[enemyColor];
		// piece code 3 is the king
		int kingPos = ((move >> 13) & 7) == 3 ? dstField : kingPosition[color];
		// All seven enemy slots are copied, so the removal below leaves pieceBB untouched.
		System.arraycopy(pieceBB[enemyColor], 0, allocatedAuxPieceArray, 0, allocatedAuxPieceArray.length);

		if (capturedRank != 0) {
			int enPassantFlag = move >> 25 & 1;
			int capturedSquare = ((color << 1) - 1) * enPassantFlag * 8 + dstField;
			allocatedAuxPieceArray[capturedRank] = BitboardUtils.clearBit(allocatedAuxPieceArray[capturedRank], capturedSquare);
			enemyPieces = BitboardUtils.clearBit(enemyPieces, capturedSquare);
		}
		// This local shadows the field emptyBB. Only the mover's occupancy and the captured piece
		// change, because only enemy attacks are tested.
		long emptyBB = ~(BitboardUtils.performSimpleMove(occupancyBB[color], sourceSquare, dstField) | enemyPieces);
		return KoggeStoneAttacks.isSquareAttacked(allocatedAuxPieceArray, emptyBB, enemyColor, kingPos);

	}

	private void makeCastleMove(int squareDifference, int sourceSquare, int dstSquare, int pieceCode, int color, int enemyColor) {
		// castleHelper moves only bitboards, so theBoard is updated separately for the king here
		// and for the rook below.
		castleHelper(sourceSquare, dstSquare, pieceCode, color);
		theBoard[dstSquare] = theBoard[sourceSquare];
		theBoard[sourceSquare] = 0;
		// castle the rook
		int rookType = 5;
		// squareDifference holds the king's source minus target, 2 for queen side and -2 for
		// king side, and the arithmetic shift turns it into 1 or -1. White king side, e1 (4) to g1
		// (6): 4 - 6 = -2, so direction -1 and the rook goes from slot 0 (square 7) to slot 1
		// (square 5). Queen side, e1 to c1: direction 1, so the rook goes from slot 2 (square 0)
		// to slot 3 (square 3).
		int castleDirection = squareDifference >> 1;

		int rookDstField = CASTLING_ROOK_POSITIONS[color][castleDirection + 2];

		int rookSrcField = CASTLING_ROOK_POSITIONS[color][castleDirection + 1];
		castleHelper(rookSrcField, rookDstField, rookType, color);
		theBoard[rookDstField] = theBoard[rookSrcField];
		theBoard[rookSrcField] = 0;
		// emptyBB is rebuilt only after both pieces have moved, and before the attacks that depend
		// on it.
		emptyBB = ~(occupancyBB[0] | occupancyBB[1]);

		kingPosition[color] = dstSquare;
		generateAttacksBBFromPieceOccupancyEmptyBB();
		//clear all castling rights as casling already made
		clearCastlingRights(color);
		enPassantTargetColumn = 8;
		toMove = enemyColor;
	}

	/**
	 * Removes any captured piece on the destination, takes the pawn bit off the source and sets
	 * the promoted type on the destination. promotionRank arrives as the three-bit type, so
	 * theBoard gets type + 8 * color.
	 */
	private void makePromotionMove(int sourceSquare, int dstSquare, int pieceCode, int pieceCodeColor, int capturedRank, int promotionRank, int enemyColor) {
		if (capturedRank != 0) {
			// remove the captured piece
			pieceBB[enemyColor][capturedRank] = BitboardUtils.clearBit(pieceBB[enemyColor][capturedRank], dstSquare);
			occupancyBB[enemyColor] = BitboardUtils.clearBit(occupancyBB[enemyColor], dstSquare);
		}
		pieceBB[pieceCodeColor][pieceCode] = BitboardUtils.clearBit(pieceBB[pieceCodeColor][pieceCode], sourceSquare);
		pieceBB[pieceCodeColor][promotionRank] = BitboardUtils.setBit(pieceBB[pieceCodeColor][promotionRank], dstSquare);
		occupancyBB[pieceCodeColor] = BitboardUtils.performSimpleMove(occupancyBB[pieceCodeColor], sourceSquare, dstSquare);
		theBoard[sourceSquare] = 0;
		theBoard[dstSquare] = promotionRank + (8 * pieceCodeColor);
		emptyBB = ~(occupancyBB[0] | occupancyBB[1]);
		generateAttacksBBFromPieceOccupancyEmptyBB();
		enPassantTargetColumn = 8;
		toMove = enemyColor;
	}

	// replaces every pawn move from plyIndex on by its four promotion moves
	private void multiplyPawnMoves(int color, int plyIndex) {
		// pwnCodeColor is color << 3, so each promotion piece is passed as a colored code: 6, 5,
		// 4, 2 for white and 14, 13, 12, 10 for black.
		int pwnCodeColor=color<<3;
		// Example: pawn moves in slots 10 and 11 give end 12, and eight promotions are appended in
		// slots 12 to 19, ordered queen, rook, bishop, knight per move. The count becomes 2*3+12 =
		// 18 = 10+8. The copy then shifts those eight down to slot 10, and System.arraycopy
		// handles the overlapping ranges.
		int end = plyMoves[0];
		for (int i = plyIndex; i < end; i++) {
			int move = plyMoves[i];
			plyMoves[plyMoves[0]++] = Move.setPromotionPiece(move,(pwnCodeColor|6));
			plyMoves[plyMoves[0]++] = Move.setPromotionPiece(move,(pwnCodeColor|5));
			plyMoves[plyMoves[0]++] = Move.setPromotionPiece(move,(pwnCodeColor|4));
			plyMoves[plyMoves[0]++] = Move.setPromotionPiece(move,(pwnCodeColor|2));
		}
		// move the promotion moves over the original pawn moves
		int pawnMoveCount = end - plyIndex;
		plyMoves[0] = pawnMoveCount * 3 + end;
		System.arraycopy(plyMoves, end, plyMoves, plyIndex, pawnMoveCount * 4);
	}

	private void place1FullCastlingRights() {
		castlingRights = 1 << 3 | 1 << 2 | 1 << 1 | 1;
	}

	/**
	 * Returns "k", "q", both or nothing, upper-cased for white, so white with both rights gives
	 * "KQ".
	 */
	private String processCastlingRights(int color) {
		boolean canStillCastleKingSide = canStillCastleShort(color);
		boolean canStillCastleQueenSide = canStillCastleLong(color);
		String castlingRightsName = "";
		if (canStillCastleKingSide) {
			castlingRightsName += "k";
		}
		if (canStillCastleQueenSide) {
			castlingRightsName += "q";
		}
		return color == 0 ? castlingRightsName.toUpperCase() : castlingRightsName;

	}

	/**
	 * Pawn, knight and king attacks depend only on where the pieces stand. Slider attacks take the
	 * empty and enemy squares so rays stop at blockers. The pieceAttacks parameter shadows the
	 * field and receives one color's row.
	 */
	private void recomputeAttacksArrayColor(long[] piecesBB, long emptyBB, int color, long[] pieceAttacks) {
		pieceAttacks[1] = KoggeStoneAttacks.getAllPawnsAttacks(piecesBB[1], color);
		pieceAttacks[2] = KoggeStoneAttacks.getAllKnightsAttacks(piecesBB[2]);
		pieceAttacks[3] = KoggeStoneAttacks.getKingAttacks(piecesBB[3]);
		// Reads the other color's occupancy, which is why callers rebuild occupancyBB before this
		// runs.
		long enemyPieces = occupancyBB[1 ^ color];
		pieceAttacks[4] = KoggeStoneAttacks.getAllBishopAttacks(piecesBB[4], emptyBB, enemyPieces);
		pieceAttacks[5] = KoggeStoneAttacks.getAllRookAttacks(piecesBB[5], emptyBB, enemyPieces);
		pieceAttacks[6] = KoggeStoneAttacks.getAllQueenAttacks(piecesBB[6], emptyBB, enemyPieces);
		sliderAttacksBB[color] = pieceAttacks[6] | (pieceAttacks[5] | pieceAttacks[4]);
		attacksBB[color] = pieceAttacks[1] | pieceAttacks[2] | pieceAttacks[3] | sliderAttacksBB[color];
	}

	/**
	 * Replaces this color's two bits with rights and keeps the other color's bits. Example: color
	 * 1, rights 2 and castlingRights 15 give 2 << 2 = 8 and 3 & 15 = 3, so the result is 11 and
	 * black keeps only long castling. rights is expected in the range 0 to 3.
	 */
	private void setCastlingRights(int color, int rights) {

		castlingRights = rights << (color << 1) | 3 << ((color ^ 1) << 1) & castlingRights;

	}

	private void simpleMakeCaptureSEE(int srcField, int dstField, int pieceCode, int capturedRank, int color, int enemyColor) {
		pieceBB[enemyColor][capturedRank] = BitboardUtils.clearBit(pieceBB[enemyColor][capturedRank], dstField);
		occupancyBB[enemyColor] = BitboardUtils.clearBit(occupancyBB[enemyColor], dstField);
		pieceBB[color][pieceCode] = BitboardUtils.performSimpleMove(pieceBB[color][pieceCode], srcField, dstField);
		occupancyBB[color] = BitboardUtils.performSimpleMove(occupancyBB[color], srcField, dstField);
		emptyBB = ~(occupancyBB[0] | occupancyBB[1]);
	}

	private void simpleUndoCaptureSEE(int srcSQ, int dstSQ, int pieceCode, int rank, int color, int enemyColor) {
		pieceBB[enemyColor][rank] = BitboardUtils.setBit(pieceBB[enemyColor][rank], dstSQ);
		occupancyBB[enemyColor] = BitboardUtils.setBit(occupancyBB[enemyColor], dstSQ);
		pieceBB[color][pieceCode] = BitboardUtils.performSimpleMove(pieceBB[color][pieceCode], dstSQ, srcSQ);
		occupancyBB[color] = BitboardUtils.performSimpleMove(occupancyBB[color], dstSQ, srcSQ);
		emptyBB = ~(occupancyBB[0] | occupancyBB[1]);
	}

	/**
	 * Reverses makeCastleMove with the two rook table slots swapped. For white king side the
	 * direction is -1, so the rook goes from slot 1 (square 5) back to slot 0 (square 7). The
	 * mover's rights and en passant column come from the move, not from the current state.
	 */
	private void unmakeCastleMove(int squareDifference, int sourceSquare, int dstSquare, int pieceCode, int color, int oldCastling, int oldEP) {
		castleHelper(dstSquare, sourceSquare, pieceCode, color);
		theBoard[sourceSquare] = theBoard[dstSquare];
		theBoard[dstSquare] = 0;
		int castleIndex = squareDifference >> 1;
		int rookTarget = CASTLING_ROOK_POSITIONS[color][castleIndex + 1];
		int rookPos = CASTLING_ROOK_POSITIONS[color][castleIndex + 2];
		int rookType = 5;
		castleHelper(rookPos, rookTarget, rookType, color);
		theBoard[rookTarget] = theBoard[rookPos];
		theBoard[rookPos] = 0;
		emptyBB = ~(occupancyBB[0] | occupancyBB[1]);
		kingPosition[color] = sourceSquare;
		generateAttacksBBFromPieceOccupancyEmptyBB();
		// restore old castling and en passant
		setCastlingRights(color, oldCastling);
		enPassantTargetColumn = oldEP;
		toMove = color;
	}

	/**
	 * The destination first gets the captured piece back or is emptied, then the pawn returns to
	 * the source. The pawn code is rebuilt as color*8+1, because theBoard still holds the promoted
	 * piece.
	 */
	private void unmakePromotionMove(int sourceSquare, int dstSquare, int pieceCode, int pieceCodeColor, int capturedRank, int promotionRank, int enemyColor,
									 int oldCastling, int oldEP) {
		if (capturedRank != 0) {
			// put the captured piece back
			pieceBB[enemyColor][capturedRank] = BitboardUtils.setBit(pieceBB[enemyColor][capturedRank], dstSquare);
			occupancyBB[enemyColor] = BitboardUtils.setBit(occupancyBB[enemyColor], dstSquare);
			theBoard[dstSquare] = capturedRank + (8 * enemyColor);
		} else {
			theBoard[dstSquare] = 0;

		}
		// promotion piece type without the color bit
		int promNR = promotionRank & 7;
		pieceBB[pieceCodeColor][pieceCode] = BitboardUtils.setBit(pieceBB[pieceCodeColor][pieceCode], sourceSquare);
		pieceBB[pieceCodeColor][promNR] = BitboardUtils.clearBit(pieceBB[pieceCodeColor][promNR], dstSquare);
		theBoard[sourceSquare] = pieceCodeColor * 8 + 1;
		occupancyBB[pieceCodeColor] = BitboardUtils.performSimpleMove(occupancyBB[pieceCodeColor], dstSquare, sourceSquare);
		emptyBB = ~(occupancyBB[0] | occupancyBB[1]);
		generateAttacksBBFromPieceOccupancyEmptyBB();
		// restore old castling and en passant
		setCastlingRights(pieceCodeColor, oldCastling);
		enPassantTargetColumn = oldEP;
		toMove = pieceCodeColor;

	}

	/**
	 * @return true when a king side castle is possible
	 */
	boolean canCastleKingSide(int color, int enemyColor) {
		// Besides the right bit, castling needs the squares empty, the squares unattacked and a
		// rook on its start square. A missing rook therefore blocks castling even while the right
		// bit is still set.
		return canStillCastleShort(color) && areSquaresFree(FREE_CASTLE[color][0])
				&& areSquaresNotAttacked(NOT_ATTACKED_CASTLE[color][0], enemyColor) && BitboardUtils
				.getBitState(pieceBB[color][5], CASTLING_ROOK_POSITIONS[color][0]) != 0;

	}

	/**
	 * @return true when a queen side castle is possible
	 */
	boolean canCastleQueenSide(int color, int enemyColor) {
		return canStillCastleLong(color) && areSquaresFree(FREE_CASTLE[color][1])
				&& areSquaresNotAttacked(NOT_ATTACKED_CASTLE[color][1], enemyColor) && BitboardUtils
				.getBitState(pieceBB[color][5], CASTLING_ROOK_POSITIONS[color][2]) != 0;

	}

	/**
	 * Long castling is bit 2*color+1, which is bit 1 for white and bit 3 for black.
	 */
	boolean canStillCastleLong(int color) {
		return ((1 << (color << 1)) * 2 & castlingRights) != 0;
	}

	/**
	 * Short castling is bit 2*color, which is bit 0 for white and bit 2 for black.
	 */
	boolean canStillCastleShort(int color) {
		return (1 << (color << 1) & castlingRights) != 0;
	}

	/**
	 * Copies slots 1 to count out of the shared plyMoves, which the next generation call
	 * overwrites. If nothing was generated the list is empty.
	 */
	public List<Integer> createListOfMoves() {
		List<Integer> listOfMoves = new ArrayList<>(plyMoves[0] - 1);
		for (int i = 1; i <= plyMoves[0] - 1; i++) {
			listOfMoves.add(plyMoves[i]);
		}
		return listOfMoves;
	}

	/**
	 * Emits one move per reachable empty or enemy square. The captured field is theBoard at the
	 * destination, which is 0 on an empty square. Pins are not checked here, because the caller
	 * filters.
	 */
	void generateBishopMovesBitboards(int coloredPieceCode, int srcField, int color, int castlingIndex) {

		long moveBB = KoggeStoneAttacks.getBishopMoves(BitboardUtils.BIT[srcField], emptyBB, occupancyBB[1 ^ color]);
		while (moveBB != 0) {
			int dstField = KoggeStoneAttacks.bitScanForward(moveBB);

			plyMoves[plyMoves[0]++] = Move.setAll(srcField, dstField, color, coloredPieceCode, theBoard[dstField],
					0, 0, castlingIndex, enPassantTargetColumn);
			moveBB = BitboardUtils.clearBit(moveBB, dstField);
		}

	}

	/**
	 * Castle moves come first, then ordinary steps masked by the enemy attack map. Each move
	 * stores the mover's current castling bits so undo can restore them.
	 */
	void generateKingMovesBitboards(int srcField, int color, int enemyColor) {
		int castleIndex = getCastlingRights(color);
		// piece code 3 is the king
		int pieceCodeColor = (color << 3) + 3;
		if (canCastleKingSide(color, enemyColor)) {
			plyMoves[plyMoves[0]++] = Move.setAll(srcField, CASTLING_KING_POSITIONS[color][0], color, pieceCodeColor,
					0, 0, 0, castleIndex, enPassantTargetColumn);
		}
		if (canCastleQueenSide(color, enemyColor)) {
			plyMoves[plyMoves[0]++] = Move.setAll(srcField, CASTLING_KING_POSITIONS[color][1], color, pieceCodeColor,
					0, 0, 0, castleIndex, enPassantTargetColumn);

		}
		// the king never moves onto an attacked square
		long moveBB = KoggeStoneAttacks.getKingMoves(srcField, emptyBB, occupancyBB[enemyColor]);
		moveBB = moveBB & ~attacksBB[enemyColor];
		while (moveBB != 0) {
			int dstField = KoggeStoneAttacks.bitScanForward(moveBB);
			plyMoves[plyMoves[0]++] = Move.setAll(srcField, dstField, color, pieceCodeColor, theBoard[dstField],
					0, 0, castleIndex, enPassantTargetColumn);
			moveBB = BitboardUtils.clearBit(moveBB, dstField);
		}

	}

	/**
	 * Uses the same scheme as the bishop generator, with the knight's jump squares.
	 */
	void generateKnightMovesBitboards(int coloredPieceCode, int srcField, int color, int enemyColor, int castlingIndex) {

		long moveBB = KoggeStoneAttacks.getKnightMoves(srcField, emptyBB, occupancyBB[enemyColor]);
		while (moveBB != 0) {
			int dstField = KoggeStoneAttacks.bitScanForward(moveBB);

			plyMoves[plyMoves[0]++] = Move.setAll(srcField, dstField, color, coloredPieceCode, theBoard[dstField],
					0, 0, castlingIndex, enPassantTargetColumn);
			moveBB = BitboardUtils.clearBit(moveBB, dstField);
		}

	}

	/**
	 * Slot 0 of each color is left out of the union.
	 */
	void generateOccupancyBB() {
		occupancyBB[1] = pieceBB[1][1] | pieceBB[1][2] | pieceBB[1][3] | pieceBB[1][4] | pieceBB[1][5] | pieceBB[1][6];
		occupancyBB[0] = pieceBB[0][1] | pieceBB[0][2] | pieceBB[0][3] | pieceBB[0][4] | pieceBB[0][5] | pieceBB[0][6];
	}

	/**
	 * Overwrites plyMoves with the legal moves for color and returns whether that color is in
	 * check. Pieces go in a fixed order: knights, bishops, rooks, queens, pawns, en passant, then
	 * the king. Each batch is pin-filtered right after it is generated, and when in check it is
	 * also replayed against the check. The attack maps must match the position, which make and
	 * unmake ensure.
	 */
	public boolean generateOnlyLegalMovesBB(int color) {

		plyMoves[0] = 1;

		int enemyColor = 1 ^ color;
		int castlingIndex = getCastlingRights(color);
		// Refreshes the stored flag from the current attack map before choosing a branch.
		checkCount[color] = isKingInCheck(attacksBB[enemyColor], color);
		if (checkCount[color]) {
			// in check: every generated move is also tested against the check
			int pieceNR = color << 3;
			long pcBB = pieceBB[color][2];
			int coloredPieceCode = pieceNR + 2;

			while (pcBB != 0) {

				int srcField = KoggeStoneAttacks.bitScanForward(pcBB);
				// plyIndex marks where this piece's moves start, so the filters touch only those
				// moves.
				int plyIndex = plyMoves[0];
				generateKnightMovesBitboards(coloredPieceCode, srcField, color, enemyColor, castlingIndex);
				filterOutIllegalMovesOfPinnedPiece(srcField, color, plyIndex, enemyColor);
				filterOutIllegalMovesWhenInCheckOrDoubleCheck(color, plyIndex, enemyColor);
				pcBB = pcBB & ~BitboardUtils.BIT[srcField];
			}
			coloredPieceCode = pieceNR + 4;

			pcBB = pieceBB[color][4];
			while (pcBB != 0) {

				int srcField = KoggeStoneAttacks.bitScanForward(pcBB);
				int plyIndex = plyMoves[0];
				generateBishopMovesBitboards(coloredPieceCode, srcField, color, castlingIndex);
				filterOutIllegalMovesOfPinnedPiece(srcField, color, plyIndex, enemyColor);
				filterOutIllegalMovesWhenInCheckOrDoubleCheck(color, plyIndex, enemyColor);

				pcBB = pcBB & ~BitboardUtils.BIT[srcField];
			}

			coloredPieceCode = pieceNR + 5;
			pcBB = pieceBB[color][5];
			while (pcBB != 0) {

				int srcField = KoggeStoneAttacks.bitScanForward(pcBB);
				int plyIndex = plyMoves[0];
				generateRookMovesBitboards(coloredPieceCode, srcField, color, castlingIndex);
				filterOutIllegalMovesOfPinnedPiece(srcField, color, plyIndex, enemyColor);
				filterOutIllegalMovesWhenInCheckOrDoubleCheck(color, plyIndex, enemyColor);

				pcBB = pcBB & ~BitboardUtils.BIT[srcField];
			}
			coloredPieceCode = pieceNR + 6;
			pcBB = pieceBB[color][6];
			while (pcBB != 0) {

				int srcField = KoggeStoneAttacks.bitScanForward(pcBB);
				int plyIndex = plyMoves[0];
				generateQueenMovesBitboards(coloredPieceCode, srcField, color, castlingIndex);
				filterOutIllegalMovesOfPinnedPiece(srcField, color, plyIndex, enemyColor);
				filterOutIllegalMovesWhenInCheckOrDoubleCheck(color, plyIndex, enemyColor);

				pcBB = pcBB & ~BitboardUtils.BIT[srcField];
			}

			coloredPieceCode = pieceNR + 1;
			pcBB = pieceBB[color][1];

			while (pcBB != 0) {

				int srcField = KoggeStoneAttacks.bitScanForward(pcBB);

				int plyIndex = plyMoves[0];
				generatePawnMovesBitboards(coloredPieceCode, srcField, color, enemyColor, plyIndex, castlingIndex);
				filterOutIllegalMovesOfPinnedPiece(srcField, color, plyIndex, enemyColor);
				filterOutIllegalMovesWhenInCheckOrDoubleCheck(color, plyIndex, enemyColor);
				pcBB = pcBB & ~BitboardUtils.BIT[srcField];
			}
			int plyIndex = plyMoves[0];

			// coloredPieceCode still holds the pawn code set before the pawn loop, and the en
			// passant moves are built with it. Keep the pawn loop directly before this call.
			generatePawnEPCapturesBitboards(color, enemyColor, coloredPieceCode, castlingIndex, plyIndex);
			filterOutIllegalMovesWhenInCheckOrDoubleCheck(color, plyIndex, enemyColor);
			plyIndex = plyMoves[0];
			// King moves skip the pin filter. When in check they are still replayed, so a step
			// along the checking line is removed, because the replay frees the king's source
			// square and the attack map does not.
			generateKingMovesBitboards(kingPosition[color], color, enemyColor);
			filterOutIllegalMovesWhenInCheckOrDoubleCheck(color, plyIndex, enemyColor);
			return true;
		} else {

			int pieceNR = color << 3;
			long pcBB = pieceBB[color][2];
			int coloredPieceCode = pieceNR + 2;
			while (pcBB != 0) {

				int srcField = KoggeStoneAttacks.bitScanForward(pcBB);

				int plyIndex = plyMoves[0];
				generateKnightMovesBitboards(coloredPieceCode, srcField, color, enemyColor, castlingIndex);
				filterOutIllegalMovesOfPinnedPiece(srcField, color, plyIndex, enemyColor);
				pcBB = pcBB & ~BitboardUtils.BIT[srcField];
			}

			pcBB = pieceBB[color][4];
			coloredPieceCode = pieceNR + 4;
			while (pcBB != 0) {

				int srcField = KoggeStoneAttacks.bitScanForward(pcBB);
				int plyIndex = plyMoves[0];
				generateBishopMovesBitboards(coloredPieceCode, srcField, color, castlingIndex);
				filterOutIllegalMovesOfPinnedPiece(srcField, color, plyIndex, enemyColor);
				pcBB = pcBB & ~BitboardUtils.BIT[srcField];
			}

			pcBB = pieceBB[color][5];
			coloredPieceCode = pieceNR + 5;
			while (pcBB != 0) {
				int srcField = KoggeStoneAttacks.bitScanForward(pcBB);
				int plyIndex = plyMoves[0];
				generateRookMovesBitboards(coloredPieceCode, srcField, color, castlingIndex);
				filterOutIllegalMovesOfPinnedPiece(srcField, color, plyIndex, enemyColor);

				pcBB = pcBB & ~BitboardUtils.BIT[srcField];
			}
			pcBB = pieceBB[color][6];
			coloredPieceCode = pieceNR + 6;
			while (pcBB != 0) {

				int srcField = KoggeStoneAttacks.bitScanForward(pcBB);

				int plyIndex = plyMoves[0];
				generateQueenMovesBitboards(coloredPieceCode, srcField, color, castlingIndex);
				filterOutIllegalMovesOfPinnedPiece(srcField, color, plyIndex, enemyColor);
				pcBB = pcBB & ~BitboardUtils.BIT[srcField];
			}
			pcBB = pieceBB[color][1];
			coloredPieceCode = pieceNR + 1;

			while (pcBB != 0) {

				int srcField = KoggeStoneAttacks.bitScanForward(pcBB);
				int plyIndex = plyMoves[0];
				generatePawnMovesBitboards(coloredPieceCode, srcField, color, enemyColor, plyIndex, castlingIndex);
				filterOutIllegalMovesOfPinnedPiece(srcField, color, plyIndex, enemyColor);

				pcBB = pcBB & ~BitboardUtils.BIT[srcField];

			}
			// Outside check, en passant captures are pin-filtered inside their generator, and king
			// steps rely only on the enemy attack mask.
			int plyIndex = plyMoves[0];
			generatePawnEPCapturesBitboards(color, enemyColor, coloredPieceCode, castlingIndex, plyIndex);

			generateKingMovesBitboards(kingPosition[color], color, enemyColor);
			return false;
		}

	}

	/**
	 * Captures come from enemy occupancy only, so en passant is left to its own generator, and
	 * pushes need empty squares. plyIndex marks this pawn's first move, so the promotion expansion
	 * replaces exactly its moves.
	 */
	void generatePawnMovesBitboards(int coloredPieceCode, int srcField, int color, int enemyColor, int plyIndex, int castlingIndex) {

		long attacks = KoggeStoneAttacks.getPawnCaptures(srcField, occupancyBB[enemyColor], color);
		while (attacks != 0) {
			int dstField = KoggeStoneAttacks.bitScanForward(attacks);

			plyMoves[plyMoves[0]++] = Move.setAll(srcField, dstField, color, coloredPieceCode,
					theBoard[dstField], 0, 0, castlingIndex, enPassantTargetColumn);

			attacks = BitboardUtils.clearBit(attacks, dstField);
		}

		long pawnMoves = KoggeStoneAttacks.getPawnMoves(srcField, emptyBB, color);

		while (pawnMoves != 0) {
			int dstField = KoggeStoneAttacks.bitScanForward(pawnMoves);
			plyMoves[plyMoves[0]++] = Move.setAll(srcField, dstField, color, coloredPieceCode, 0,
					0, 0, castlingIndex, enPassantTargetColumn);
			pawnMoves = BitboardUtils.clearBit(pawnMoves, dstField);
		}
		// pawns on the rank before promotion get their moves turned into promotions
		if ((srcField >> 3) == (1 + 5 * enemyColor)) {
			// Example: a white pawn has enemyColor 1, so rank index 1+5 = 6 triggers the
			// expansion. A black pawn has enemyColor 0, so rank index 1 triggers it.
			multiplyPawnMoves(color, plyIndex);
		}

	}

	/**
	 * Uses the same scheme as the bishop generator, with bishop and rook rays combined.
	 */
	void generateQueenMovesBitboards(int coloredPieceCode, int srcField, int color, int castlingIndex) {

		long moveBB = KoggeStoneAttacks.getQueenMoves(BitboardUtils.BIT[srcField], emptyBB, occupancyBB[1 ^ color]);
		while (moveBB != 0) {
			int dstField = KoggeStoneAttacks.bitScanForward(moveBB);
			plyMoves[plyMoves[0]++] = Move.setAll(srcField, dstField, color, coloredPieceCode, theBoard[dstField],
					0, 0, castlingIndex, enPassantTargetColumn);
			moveBB = BitboardUtils.clearBit(moveBB, dstField);
		}
	}

	/**
	 * Uses the same scheme as the bishop generator, along ranks and files.
	 */
	void generateRookMovesBitboards(int coloredPieceCode, int srcField, int color, int castlingIndex) {

		long rookMoves = KoggeStoneAttacks.getRookMoves(BitboardUtils.BIT[srcField], emptyBB, occupancyBB[1 ^ color]);
		if (rookMoves != 0) {

			while (rookMoves != 0) {

				int dstField = KoggeStoneAttacks.bitScanForward(rookMoves);

				plyMoves[plyMoves[0]++] = Move.setAll(srcField, dstField, color, coloredPieceCode, theBoard[dstField],
						0, 0, castlingIndex, enPassantTargetColumn);
				rookMoves = BitboardUtils.clearBit(rookMoves, dstField);
			}

		}

	}

	/**
	 * Returns the live array, so writes by the caller change the board's attack data.
	 */
	public long[] getAttacksBB() {
		return attacksBB;
	}

	public boolean[] getCheckCount() {
		return checkCount;
	}

	public long getEmpty() {
		return emptyBB;
	}

	public int getEnPassantTargetColumn() {
		return enPassantTargetColumn;
	}

	/**
	 * Writes ranks from 8 down to 1, with runs of empty squares as digits. Codes up to 6 are white
	 * and are upper-cased. Example: a rank holding only a white king on file e becomes 4, the
	 * upper-cased king letter, then 3.
	 */
	public String getFenPiecesPart() {
		StringBuilder fenString = new StringBuilder();

		for (int row = 7; row >= 0; row--) {
			int emptyFields = 0;
			int squareRef = row << 3;

			StringBuilder fenPartialPiece = new StringBuilder(8);
			for (int col = 0; col < 8; col++) {
				int piece = theBoard[squareRef + col];
				if (piece != 0) {
					if (emptyFields > 0) {
						fenPartialPiece.append(emptyFields);
						emptyFields = 0;
					}
					// white pieces are written in upper case
					String pieceName = ChessPieceConstants.getSimplePositionPieceInitial(piece);
					fenPartialPiece.append(piece <= 6 ? pieceName.toUpperCase() : pieceName);
				} else {
					emptyFields++;

				}

				}
			if (emptyFields > 0) {

				fenPartialPiece.append(emptyFields);
			}
			fenString.append(fenPartialPiece);
			if (row != 0) {
				fenString.append('/');
			}

		}
		return fenString.toString();
	}

	/**
	 * Writes the same piece placement as getFenPiecesPart, then side to move, castling and en
	 * passant. The halfmove and fullmove counters are always written as 0 1.
	 */
	public String getFenString() {

		StringBuilder fenString = new StringBuilder();

		for (int row = 7; row >= 0; row--) {
			int emptyFields = 0;
			int squareRef = row << 3;

			StringBuilder fenPartialPiece = new StringBuilder(8);
			for (int col = 0; col < 8; col++) {
				int piece = theBoard[squareRef + col];
				if (piece != 0) {
					if (emptyFields > 0) {
						fenPartialPiece.append(emptyFields);
						emptyFields = 0;
					}
					// white pieces are written in upper case
					String pieceName = ChessPieceConstants.getSimplePositionPieceInitial(piece);
					fenPartialPiece.append(piece <= 6 ? pieceName.toUpperCase() : pieceName);
				} else {
					emptyFields++;

				}

				}
			if (emptyFields > 0) {

				fenPartialPiece.append(emptyFields);
			}
			fenString.append(fenPartialPiece);
			if (row != 0) {
				fenString.append('/');
			}

		}
		{
			fenString.append(' ');
			fenString.append(toMove == 0 ? 'w' : 'b');
		}
		{
			String castling = "" + processCastlingRights(0) + processCastlingRights(1);
			castling = castling.isEmpty() ? "-" : castling;
			fenString.append(' ').append(castling);
		}
		{
			// The en passant rank follows the side to move: rank 6 when white is to move and rank
			// 3 when black is. Example: column 3 with white to move gives " d6".
			String file = "" + ((char) (enPassantTargetColumn + 'a'));
			fenString.append(enPassantTargetColumn == 8 ? " -" : toMove == 0 ? " " + file + "6" : " " + file + "3");

		}
		fenString.append(" 0 1");
		return fenString.toString();

	}

	/**
	 * Meaningful only when getMoveCount() is at least 1.
	 */
	public int getFirstMove() {
		return plyMoves[1];
	}

	/**
	 * @return game over condition for color
	 */
	public int getGameOver(int color) {

		// code of color when its king is attacked, otherwise the code at index 2
		return (attacksBB[1 ^ color] & pieceBB[color][3]) != 0 ? GAME_OVER_CODES[color] : GAME_OVER_CODES[2];
	}

	/**
	 * Raw shared array, where slot 0 is the next free index and the moves sit in slots 1 to
	 * plyMoves[0]-1.
	 */
	public int[] getMoveArray() {
		return plyMoves;
	}

	/**
	 * Slot 0 points one past the last move, so the count is one less.
	 */
	public int getMoveCount() {
		return plyMoves[0] - 1;
	}

	public int getNumberOfMoves() {
		return plyMoves[0] - 1;
	}

	public long[] getOccupancy() {
		return occupancyBB;
	}

	public int[] getTheBoard() {
		return theBoard;
	}

	public int getToMove() {
		return toMove;
	}

	/**
	 * Example: castlingRights 11 and color 1 give 11 >> 2 & 3 = 2, which is long castling only.
	 * Generators store this value in each move, and undo passes it back to setCastlingRights.
	 */
	int getCastlingRights(int color) {
		return castlingRights >> (color << 1) & 3;
	}

	public int getCastlingRights() {
		return castlingRights;
	}

	/**
	 * @return true when the king of color stands on a square of attackedSquares
	 */
	public boolean isKingInCheck(long attackedSquares, int color) {
		return (attackedSquares & BitboardUtils.BIT[kingPosition[color]]) != 0;
	}

	/**
	 * Decodes the packed move: source in bits 0-5, destination 6-11, color bit 12, piece type
	 * 13-15, captured type 17-19 and promotion 21-23. It then branches by piece type. Each branch
	 * updates type bitboards, occupancy, theBoard and emptyBB, rebuilds attacks, then sets
	 * castling rights, en passant column and side to move. The move is applied as given.
	 */
	public void makeMove0x88(int move) {

		this.lastMove = move;

		int srcField = move & 63;
		int dstField = move >> 6 & 63;
		int pieceCode = move >> 13 & 7;
		int pieceCodeColor = move >> 12 & 1;
		int enPassantOffset, capturedRank;
		capturedRank = move >> 17 & 7;
		// 0 for moves that are no promotion
		int promRank = move >> 21 & 7;

		int enemyColor = 1 ^ pieceCodeColor;

		// knight, bishop or queen
		if (pieceCode == 2 || pieceCode == 4 || pieceCode == 6) {
			// remove the captured piece
			if (capturedRank != 0) {

				pieceBB[enemyColor][capturedRank] = BitboardUtils.clearBit(pieceBB[enemyColor][capturedRank], dstField);
				occupancyBB[enemyColor] = BitboardUtils.clearBit(occupancyBB[enemyColor], dstField);
			}
			pieceBB[pieceCodeColor][pieceCode] = BitboardUtils.performSimpleMove(pieceBB[pieceCodeColor][pieceCode], srcField, dstField);
			occupancyBB[pieceCodeColor] = BitboardUtils.performSimpleMove(occupancyBB[pieceCodeColor], srcField, dstField);
			// Overwriting the destination also erases a captured piece in theBoard, so no separate
			// clear is needed there.
			theBoard[dstField] = theBoard[srcField];
			theBoard[srcField] = 0;
			emptyBB = ~(occupancyBB[0] | occupancyBB[1]);

			generateAttacksBBFromPieceOccupancyEmptyBB();

			enPassantTargetColumn = 8;
			toMove = enemyColor;

		} else if (pieceCode == 1) {

			if (promRank != 0) {

				makePromotionMove(srcField, dstField, pieceCode, pieceCodeColor, capturedRank, promRank, enemyColor);

			} else {

				// an en passant capture takes the pawn one rank behind the target square
				enPassantOffset = (move >> 25 & 1) * ((pieceCodeColor << 1) - 1) * 8;
				int capturedSquare = enPassantOffset + dstField;
				if (capturedRank != 0) {
					pieceBB[enemyColor][capturedRank] = BitboardUtils.clearBit(pieceBB[enemyColor][capturedRank], capturedSquare);
					occupancyBB[enemyColor] = BitboardUtils.clearBit(occupancyBB[enemyColor], capturedSquare);
					theBoard[capturedSquare] = 0;
				}

				pieceBB[pieceCodeColor][pieceCode] = BitboardUtils.performSimpleMove(pieceBB[pieceCodeColor][pieceCode], srcField, dstField);
				occupancyBB[pieceCodeColor] = BitboardUtils.performSimpleMove(occupancyBB[pieceCodeColor], srcField, dstField);

				theBoard[dstField] = theBoard[srcField];
				theBoard[srcField] = 0;
				emptyBB = ~(occupancyBB[0] | occupancyBB[1]);
				generateAttacksBBFromPieceOccupancyEmptyBB();
				// Example: e2 (12) to e4 (28) spans ranks 1 to 3, a distance of 2, so the column
				// becomes 12 & 7 = 4, which is file e.
				int moveSteps = KoggeStoneAttacks.fastAbs((srcField >> 3) - (dstField >> 3));
				if (moveSteps > 1) {
					// a two square pawn move opens en passant on its file
					enPassantTargetColumn = move & 7;
				} else {
					enPassantTargetColumn = 8;
				}
				toMove = enemyColor;
			}

		} else if (pieceCode == 5) {
			// remove the captured piece
			if (capturedRank != 0) {
				pieceBB[enemyColor][capturedRank] = BitboardUtils.clearBit(pieceBB[enemyColor][capturedRank], dstField);
				occupancyBB[enemyColor] = BitboardUtils.clearBit(occupancyBB[enemyColor], dstField);
			}
			pieceBB[pieceCodeColor][pieceCode] = BitboardUtils.performSimpleMove(pieceBB[pieceCodeColor][pieceCode], srcField, dstField);
			occupancyBB[pieceCodeColor] = BitboardUtils.performSimpleMove(occupancyBB[pieceCodeColor], srcField, dstField);
			theBoard[dstField] = theBoard[srcField];
			theBoard[srcField] = 0;
			emptyBB = ~(occupancyBB[0] | occupancyBB[1]);
			generateAttacksBBFromPieceOccupancyEmptyBB();

			// Only the mover's rights change here, and a rook leaving any other square keeps them.
			final int[] rookSquares = CASTLING_ROOK_POSITIONS[pieceCodeColor];
			// clear the correct castling right if rook has been moved
			if (srcField == rookSquares[2]) {
				clearCastlingRightsQueenSide(pieceCodeColor);
			} else if (srcField == rookSquares[0]) {
				clearCastlingRightsKingSide(pieceCodeColor);
			}

			enPassantTargetColumn = 8;
			toMove = enemyColor;

		} else {
			// king move
			int squareDifference = srcField - dstField;
			// a king move of two squares is a castle move
			if (squareDifference == 2 || squareDifference == -2) {

				// squareDifference is passed on as the direction source for the rook squares.
				makeCastleMove(squareDifference, srcField, dstField, pieceCode, pieceCodeColor, enemyColor);

			} else {
				// kingPosition must change before attacks are rebuilt, because the check flags
				// read it.
				kingPosition[pieceCodeColor] = dstField;
				// remove the captured piece
				if (capturedRank != 0) {

					pieceBB[enemyColor][capturedRank] = BitboardUtils.clearBit(pieceBB[enemyColor][capturedRank], dstField);
					occupancyBB[enemyColor] = BitboardUtils.clearBit(occupancyBB[enemyColor], dstField);
				}
				pieceBB[pieceCodeColor][pieceCode] = BitboardUtils.performSimpleMove(pieceBB[pieceCodeColor][pieceCode], srcField, dstField);
				occupancyBB[pieceCodeColor] = BitboardUtils.performSimpleMove(occupancyBB[pieceCodeColor], srcField, dstField);

				theBoard[dstField] = theBoard[srcField];
				theBoard[srcField] = 0;
				emptyBB = ~(occupancyBB[0] | occupancyBB[1]);
				generateAttacksBBFromPieceOccupancyEmptyBB();
				// simply clear castling rights
				clearCastlingRights(pieceCodeColor);
				enPassantTargetColumn = 8;
				toMove = enemyColor;

			}

		}

	}

	/**
	 * Takes over another board's kings, pieces, rights, en passant column and side to move, then
	 * empties the move list. Attack maps are rebuilt rather than copied, and lastMove is left as
	 * it was.
	 */
	public void reinit(ChessBoard p) {
		System.arraycopy(p.kingPosition, 0, this.kingPosition, 0, p.kingPosition.length);
		copyAllBitboardsFromPosition(p);
		this.castlingRights = p.castlingRights;
		this.enPassantTargetColumn = p.enPassantTargetColumn;

		this.toMove = p.toMove;
		initPlyMoveArray();
	}

	/**
	 *
	 * @param init  depth of the root, used for the per move output
	 * @param depth number of moves we go deep
	 * @param color of the first color to move
	 * @param divide 1 prints the node count below each root move
	 * @return number of leaf nodes at the given depth
	 */
	public long testMoveGenerationMetric(int init, int depth, int color, int divide) {

		// Depth 0 counts the current position as one leaf.
		if (depth == 0) {
			return 1;
		}
		long moveNodes;
		long nodes = 0;
		generateOnlyLegalMovesBB(color);

		// The list is copied because the recursive call regenerates into the same plyMoves array.
		List<Integer> moveList = createListOfMoves();
		for (int move : moveList) {
			this.makeMove0x88(move);

			moveNodes = testMoveGenerationMetric(init, depth - 1, 1 ^ color, divide);
			if (divide == 1 && depth == init) {
				System.out.println();
				System.out.println(Move.moveAsPgnString(move));
				System.out.print(" " + moveNodes);
			}
			nodes += moveNodes;
			// Undoing with the same int restores this position before the next sibling move is
			// made.
			this.undoMove0x88(move);

		}
		return nodes;
	}

	/**
	 * Reverses makeMove0x88 using only the move: the mover's old castling bits come from bits
	 * 26-27 and the old en passant column from bits 28-31. Undos must run in the reverse order of
	 * the makes.
	 */
	public void undoMove0x88(int move) {
		int sourceSquare = move & 63;
		int dstSquare = move >> 6 & 63;
		int pieceCodeColor = move >> 12 & 1;
		int pieceCode = move >> 13 & 7;
		int rank = move >> 17 & 7;
		int oldEP = move >> 28 & 15;
		int enemyColor = 1 ^ pieceCodeColor;
		// Four bits are read here, and unmakePromotionMove masks them down to the piece type.
		int promotionRank = move >> 21 & 15;
		int oldCastling = move >> 26 & 3;
		if (promotionRank != 0) {
			unmakePromotionMove(sourceSquare, dstSquare, pieceCode, pieceCodeColor, rank, promotionRank, enemyColor, oldCastling, oldEP);
			return;
		}

		// piece code 3 is the king
		if (pieceCode == 3) {
			int castleValue = sourceSquare - dstSquare;
			if (castleValue == 2 || castleValue == -2) {

				unmakeCastleMove(castleValue, sourceSquare, dstSquare, pieceCode, pieceCodeColor, oldCastling, oldEP);

				return;

			} else {
				// restore king position
				kingPosition[pieceCodeColor] = sourceSquare;
				// restore move
				theBoard[sourceSquare] = theBoard[dstSquare];
			}
		} else {
			// restore move
			theBoard[sourceSquare] = theBoard[dstSquare];
		}
		// an en passant capture took the pawn one rank behind the target square
		int enPassantOffset = (move >> 25 & 1) * ((pieceCodeColor << 1) - 1) * 8;

		// Example: a white en passant capture onto 43 restores the black pawn on 35 and empties
		// 43. For other captures the piece goes back on the destination.
		int capturedSquare = enPassantOffset + dstSquare;

		// restore captured piece
		if (rank != 0) {

			pieceBB[enemyColor][rank] = BitboardUtils.setBit(pieceBB[enemyColor][rank], capturedSquare);
			occupancyBB[enemyColor] = BitboardUtils.setBit(occupancyBB[enemyColor], capturedSquare);
			theBoard[capturedSquare] = (enemyColor * 8) + rank;
			if (capturedSquare != dstSquare) {
				theBoard[dstSquare] = 0;
			}
		} else {
			theBoard[dstSquare] = 0;
		}
		// The mover's bits return from destination to source only after theBoard has been
		// restored. emptyBB and attacks follow, and then the rights, en passant column and side to
		// move.
		pieceBB[pieceCodeColor][pieceCode] = BitboardUtils.performSimpleMove(pieceBB[pieceCodeColor][pieceCode], dstSquare, sourceSquare);
		occupancyBB[pieceCodeColor] = BitboardUtils.performSimpleMove(occupancyBB[pieceCodeColor], dstSquare, sourceSquare);
		emptyBB = ~(occupancyBB[0] | occupancyBB[1]);

		generateAttacksBBFromPieceOccupancyEmptyBB();
		setCastlingRights(pieceCodeColor, oldCastling);
		enPassantTargetColumn = oldEP;
		toMove = pieceCodeColor;

	}
}
