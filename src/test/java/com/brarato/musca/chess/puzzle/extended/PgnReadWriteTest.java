/*
 * Runs the PGN parser and writer used by pack import on small inline games. The cases are
 * round-tripping variations closed by an annotation or by a semicolon comment, a long-form
 * promotion, an unclosed brace comment, a source that cannot be read and a write to a full device.
 * All parsing goes through parsePgnFileNoEvent with ALL_LEVELS. parseOne also requires exactly one
 * game and no error at file or game level, so any parse problem fails a test that uses it at once.
 */
package com.brarato.musca.chess.puzzle.extended;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brarato.musca.chess.puzzle.enhancedpuzzlereader.EnhancedPuzzleService;
import com.brarato.musca.chess.puzzle.extended.facade.PgnFileUtils;
import com.brarato.musca.chess.puzzle.extended.fs.FileUtils;
import com.brarato.musca.chess.puzzle.extended.model.PgnFile;
import com.brarato.musca.chess.puzzle.extended.model.PgnGame;
import com.brarato.musca.chess.puzzle.extended.parser.PgnVariationParsingStrategy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

/**
 * The PGN reading and writing that the pack import runs: games parsed as the import parses
 * them, and written as the import writes each puzzle into its pack.
 */
@RunWith(RobolectricTestRunner.class)
public class PgnReadWriteTest {

    /**
     * Minimal header block; the "*" result matches the marker that ends each body below.
     */
    private static final String HEADERS = "[Event \"x\"]\n[Result \"*\"]\n";

    private static PgnFile parse(Reader pgn) {
        return PgnFileUtils.parsePgnFileNoEvent("test", pgn, PgnVariationParsingStrategy.ALL_LEVELS);
    }

    private static PgnGame parseOne(String pgn) {
        PgnFile file = parse(new StringReader(pgn));
        assertTrue(file.getExceptions().isEmpty());
        assertEquals(1, file.getNumberOfGames());
        PgnGame game = file.getGames().get(0);
        assertNull(game.getException());
        return game;
    }

    @Test
    public void variationsEndingInAMarkOrALineCommentReadAndWriteBackTheSame() {
        // Two alternatives to 1. e4. In the first, "!" sits right before ")". In the second, a ';'
        // comment runs to the end of the line, so its ")" comes on the next line. The main line
        // counts only e4 and e5.
        PgnGame game = parseOne(HEADERS + "\n1. e4 (1. d4!) (1. c4 ; the English\n) e5 *\n");
        assertEquals(2, game.getBody().getPrincipalVariationMoveCount());

        String written = EnhancedPuzzleService.computePgnText(game);
        // The "!" mark is written back as the standard PGN annotation $1.
        assertTrue(written, written.contains("(1. d4 $1)"));
        // Parsing the written text and writing it again must give the same text, so the writer's
        // output is stable under a round trip.
        assertEquals(written, EnhancedPuzzleService.computePgnText(parseOne(written)));
    }

    @Test
    public void aPromotionWithThePawnLetterAndFromSquareIsPlayed() {
        // A position with a white pawn on e7 and both kings. The move names its piece letter and
        // from-square, and Ka1 is Black's reply, so a count of 2 shows that both moves were
        // played.
        PgnGame game = parseOne(HEADERS + "[SetUp \"1\"]\n[FEN \"8/4P3/8/8/8/8/k7/4K3 w - - 0 1\"]\n"
                + "\n1. Pe7e8=Q Ka1 *\n");
        assertEquals(2, game.getBody().getPrincipalVariationMoveCount());
    }

    /**
     * The timeout turns a parser that never finishes on the unclosed brace into a test failure
     * rather than a stalled run.
     */
    @Test(timeout = 20_000)
    public void aBraceCommentLeftOpenInAVariationFailsTheGame() {
        PgnFile file = parse(new StringReader(HEADERS + "\n1. e4 (1. d4 {never closed) e5 *\n"));
        assertFalse(file.getExceptions().isEmpty());
    }

    @Test
    public void aSourceThatCannotBeReadIsReported() {
        // A file that is missing is reported in the returned file's exception list rather than
        // thrown.
        PgnFile file = PgnFileUtils.parsePgnFileNoEvent(new File("no-such-pack.pgn"), PgnVariationParsingStrategy.ALL_LEVELS);
        assertFalse(file.getExceptions().isEmpty());
    }

    @Test
    public void writingAFileOnAFullDiskFails() {
        try {
            // /dev/full is the Linux device on which every write fails with no space left, so this
            // test needs a host that has it.
            FileUtils.writeToFile(new File("/dev/full"), "puzzle line");
            fail("the write was taken as done");
        } catch (IOException expected) {
        }
    }
}
