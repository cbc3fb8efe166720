/*
 * Parses a whole PGN source into a PgnFile without the caller handling events: a
 * PgnFileParserService reads the source, and a MultiThreadedPgnParser registered as its listener
 * collects the games. The three overloads differ only in taking a File or a Reader, and in using
 * the default executor thread count or an explicit one. Failures are not thrown; they come back
 * stored on an otherwise empty PgnFile.
 */
package com.brarato.musca.chess.puzzle.extended.facade;

import com.brarato.musca.chess.puzzle.extended.model.PgnFile;
import com.brarato.musca.chess.puzzle.extended.parser.MultiThreadedPgnParser;
import com.brarato.musca.chess.puzzle.extended.parser.PgnFileParserService;
import com.brarato.musca.chess.puzzle.extended.parser.PgnVariationParsingStrategy;
import com.brarato.musca.chess.puzzle.utils.Utils;

import java.io.File;
import java.io.Reader;

public class PgnFileUtils {

    public static final String WHITE_SPACE = Character.toString((char) 8192);
    public static final String SPACER_PLAYER_RESULT = Character.toString((char) 8192);

    public static PgnFile parsePgnFileNoEvent(File f, PgnVariationParsingStrategy parsingStrategy) {
        PgnFile ret;
        try {
            PgnFileParserService service = new PgnFileParserService(f);
            MultiThreadedPgnParser parser = new MultiThreadedPgnParser(f, Utils.getExecutorThreads(), parsingStrategy);
            // The listener must be registered before parsePgn runs, otherwise the parser receives
            // nothing from the service and the result holds no games.
            service.addListener(parser);
            service.parsePgn(parsingStrategy);

            ret = parser.getPgnFileState();
            // The games are sorted in place on the parser's result before it is returned.
            ret.sortGames();
        } catch (Exception parseException) {
            // Any exception from construction or parsing lands here; the absolute path becomes the
            // name of the empty result that carries the exception.
            ret = new PgnFile(f.getAbsolutePath());
            ret.setException(parseException);
        }
        return ret;
    }

    /**
     * filePath is only the name given to the result. The content is read from reader, using the
     * default executor thread count.
     */
    public static PgnFile parsePgnFileNoEvent(String filePath, Reader reader,
        PgnVariationParsingStrategy parsingStrategy) {
        PgnFile ret;
        try {
            PgnFileParserService service = new PgnFileParserService(reader);
            MultiThreadedPgnParser parser = new MultiThreadedPgnParser(filePath, Utils.getExecutorThreads(), parsingStrategy);
            service.addListener(parser);
            service.parsePgn(parsingStrategy);

            ret = parser.getPgnFileState();
            ret.sortGames();
        } catch (Exception parseException) {
            ret = new PgnFile(filePath);
            ret.setException(parseException);
        }
        return ret;
    }

    public static PgnFile parsePgnFileNoEvent(int threads, String filePath, Reader reader,
        PgnVariationParsingStrategy parsingStrategy) {
        PgnFile ret;
        try {
            PgnFileParserService service = new PgnFileParserService(reader);
            // threads is passed straight to the parser, with no range check made here.
            MultiThreadedPgnParser parser = new MultiThreadedPgnParser(filePath, threads, parsingStrategy);
            service.addListener(parser);
            service.parsePgn(parsingStrategy);

            ret = parser.getPgnFileState();
            ret.sortGames();
        } catch (Exception parseException) {
            ret = new PgnFile(filePath);
            ret.setException(parseException);
        }
        return ret;
    }
}
