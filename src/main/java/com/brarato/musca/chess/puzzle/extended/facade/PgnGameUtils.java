/*
 * Helpers for parsed PGN games: deep cloning a game while optionally dropping variations whose
 * leading comment carries the ayc_blunder or ayc_inaccuracy marker, stripping comments, rendering
 * a game to text, finding an insertion point in a token sequence, and building a game from raw
 * lines. Cloning walks the token tree recursively, rebuilds each token by its concrete type while
 * keeping its id, and then regenerates the body text lines from the cloned tree with
 * PgnBodyWriter. Comment removal changes the given game in place rather than a copy.
 */
package com.brarato.musca.chess.puzzle.extended.facade;

import com.brarato.musca.chess.puzzle.extended.model.PgnGame;
import com.brarato.musca.chess.puzzle.extended.model.PgnGameBody;
import com.brarato.musca.chess.puzzle.extended.model.PgnGameHeader;
import com.brarato.musca.chess.puzzle.extended.parser.PgnVariationParsingStrategy;
import com.brarato.musca.chess.puzzle.extended.parser.utils.PgnBodyUtils;
import com.brarato.musca.chess.puzzle.extended.parser.utils.PgnHeaderUtils;
import com.brarato.musca.chess.puzzle.extended.parser.utils.PgnParseBodyResult;
import com.brarato.musca.chess.puzzle.extended.tokens.Token;
import com.brarato.musca.chess.puzzle.extended.tokens.TokenBraceComment;
import com.brarato.musca.chess.puzzle.extended.tokens.TokenLineComment;
import com.brarato.musca.chess.puzzle.extended.tokens.TokenMoveDot;
import com.brarato.musca.chess.puzzle.extended.tokens.TokenMoveNumber;
import com.brarato.musca.chess.puzzle.extended.tokens.TokenNag;
import com.brarato.musca.chess.puzzle.extended.tokens.TokenResult;
import com.brarato.musca.chess.puzzle.extended.tokens.TokenSanMove;
import com.brarato.musca.chess.puzzle.extended.tokens.TokenSequence;
import com.brarato.musca.chess.puzzle.extended.tokens.TokenUnknown;
import com.brarato.musca.chess.puzzle.extended.writer.PgnBodyWriter;
import com.brarato.musca.chess.puzzle.services.internalstorage.SerializationUtils;
import com.brarato.musca.chess.puzzle.utils.StringUtilities;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class PgnGameUtils {

    public static final String AYC_BLUNDER = "ayc_blunder";
    public static final String AYC_HUMAN_VARIATION = "ayc_human_variation";
    public static final String AYC_INACCURACY = "ayc_inaccuracy";
    public static final String AYC_CORRUPTION_ERROR = "ayc_corruption_error ";
    public static final String SPACER = Character.toString((char) 8192);
    public static final String THREE_DOTS = "...";
    public static final String NEW_LINE = "\n";
    public static final String BEST_EVAL = "best=";
    public static final String DEPTH = "d=";
    public static final String COLON = ":";
    public static final String DOT = ".";

    /**
     * Returns null when there is no body or no root sequence. maxIdUsed is copied because every
     * cloned token keeps its original id.
     */
    private static PgnGameBody cloneBody(PgnGameBody body, boolean includeAnnotated) {
        if (body == null || body.getRootSequence() == null) {
            return null;
        }

        PgnGameBody ret = new PgnGameBody();
        TokenSequence seq = cloneSequence(body.getRootSequence(), includeAnnotated);
        ret.setRootSequence(seq);
        ret.setMaxIdUsed(body.getMaxIdUsed());
        return ret;
    }

    private static TokenSequence cloneSequence(TokenSequence ts, boolean includeAnnotated) {
        if (ts == null) {
            return null;
        }
        // A sequence whose first token is an ayc_blunder or ayc_inaccuracy brace comment is
        // dropped whole, nested variations included, unless includeAnnotated is true; the root
        // sequence is checked as well.
        if (!includeAnnotated && hasAycAnnotation(ts)) {
            return null;
        }

        // The clone reuses the original id, so a move id taken from the source game, for example
        // for removeAllCommentary, still identifies the same move in the copy.
        TokenSequence clone = new TokenSequence(ts.id);
        if (ts.getTokens() != null) {
            for (Token t : ts.getTokens()) {
                Token token = cloneToken(t, includeAnnotated);
                if (token != null) {
                    // Null results are skipped, and this is how dropped annotated sub-variations
                    // disappear from their parent.
                    clone.unsafeAddToken(token);
                }
            }
        }
        return clone;
    }

    /**
     * Creates a new token of the same concrete type, copies its fields, and then copies the
     * original id; a type not listed here becomes an empty TokenUnknown that still keeps the id.
     */
    private static Token cloneToken(Token t, boolean includeAnnotated) {
        if (t == null) {
            return null;
        }
        Token token;
        if (t instanceof TokenSequence) {
            token = cloneSequence((TokenSequence) t, includeAnnotated);
            // annotated sequences are skipped
            if (token == null) {
                return null;
            }
        } else if (t instanceof TokenBraceComment) {
            TokenBraceComment tk = new TokenBraceComment();
            tk.setComment(((TokenBraceComment) t).getComment());
            token = tk;
        } else if (t instanceof TokenLineComment) {
            TokenLineComment tk = new TokenLineComment();
            tk.setLineComment(((TokenLineComment) t).getLineComment());
            token = tk;
        } else if (t instanceof TokenMoveDot) {
            TokenMoveDot tk = new TokenMoveDot();
            tk.setDot(((TokenMoveDot) t).getDot());
            token = tk;
        } else if (t instanceof TokenMoveNumber) {
            TokenMoveNumber tk = new TokenMoveNumber();
            tk.setMoveIndicator(((TokenMoveNumber) t).getMoveIndicator());
            token = tk;
        } else if (t instanceof TokenNag) {
            TokenNag tk = new TokenNag();
            tk.setNagCode(((TokenNag) t).getNagCode());
            token = tk;
        } else if (t instanceof TokenSanMove) {
            TokenSanMove tk = new TokenSanMove();
            tk.setMoveString(((TokenSanMove) t).getMoveString());
            tk.setMove(((TokenSanMove) t).getMove());
            // pushTimes and sequenceId are copied as they stand, unlike createSanMove, which
            // resets pushTimes to 0.
            tk.setPushTimes(((TokenSanMove) t).getPushTimes());
            tk.setSequenceId(((TokenSanMove) t).getSequenceId());
            token = tk;
        } else if (t instanceof TokenResult) {
            TokenResult tk = new TokenResult();
            tk.setSanResult(((TokenResult) t).getSanResult());
            token = tk;
        } else if (t instanceof TokenUnknown) {
            TokenUnknown tk = new TokenUnknown();
            tk.setTokenText(((TokenUnknown) t).getTokenText());
            token = tk;
        } else {
            token = new TokenUnknown();/* should never reach */
        }
        token.id = t.id;
        return token;
    }

    /**
     * Returns a mutable list, or null for a null array.
     */
    private static List<String> toList(String... strings) {
        if (strings == null) {
            return null;
        }
        List<String> ret = new ArrayList<>(strings.length);
        Collections.addAll(ret, strings);
        return ret;
    }

    //=================================================================================================================
    // PUBLIC INTERFACE - annotated lines are dropped unless includeAnnotated is set
    public static PgnGame cloneGame(PgnGame game, boolean includeAnnotated) {
        if (game == null) {
            return null;
        }

        PgnGame ret = new PgnGame();

        // The header is copied by serializing it and then deserializing it.
        PgnGameHeader clonedHeader =
            SerializationUtils.deserialize(SerializationUtils.serialize(game.getHeader()));
        ret.setHeader(clonedHeader);
        ret.setGameNumber(game.getGameNumber());

        PgnGameBody clonedBody = cloneBody(game.getBody(), includeAnnotated);
        ret.setBody(clonedBody);

        // Body lines are rebuilt from the cloned tree rather than copied, so they leave out any
        // dropped variations; the written text is split on newline characters into a mutable list.
        if (clonedBody != null) {
            StringBuilder sb = PgnBodyWriter.writePgnBody(clonedBody.getRootSequence());
            String body = sb.toString();
            List<String> bodyLines = toList(StringUtilities.split(body, NEW_LINE));
            ret.setBodyLines(bodyLines);

        }
        return ret;
    }

    /**
     * Builds a new SAN move token with pushTimes reset to 0, stores cp as the move value and seqId
     * as its sequence id, and validates none of them.
     */
    public static TokenSanMove createSanMove(String move, int cp, int seqId) {
        TokenSanMove tokenSanMove = new TokenSanMove();
        tokenSanMove.setPushTimes(0);
        tokenSanMove.setMoveString(move);
        tokenSanMove.setMove(cp);
        tokenSanMove.setSequenceId(seqId);
        return tokenSanMove;
    }

    /**
     * Only the first token is inspected, matched by prefix without regard to case, so a first
     * comment such as "AYC_Blunder: ..." matches while a marker comment later in the sequence does
     * not; the other ayc constants are not checked here.
     */
    private static boolean hasAycAnnotation(TokenSequence ts) {
        if (ts.getTokens().isEmpty()) { // at this point an empty sequence has no comment
            return false;
        }
        Token t = ts.getTokens().get(0);
        if (!(t instanceof TokenBraceComment)) {
            return false;
        }
        String comment = ((TokenBraceComment) t).getComment();
        if (StringUtilities.startsWithIgnoreCase(comment, AYC_BLUNDER) || StringUtilities.startsWithIgnoreCase(comment,
            AYC_INACCURACY)) {
            return true;
        }
        return false;
    }

    /**
     * Walks the tree depth first and deletes every brace and line comment through the iterator, so
     * the list can shrink while it is traversed; NAGs and moves stay. The walk does not stop at a
     * match, so all comments are removed, and if several moves share moveId the last one visited
     * wins.
     */
    private static void removeCommentsAndFindMove(int moveId, TokenSequence seq, AtomicReference<TokenSanMove> foundMove) {
        Iterator<Token> iterator;
        if (seq.getTokens() != null) {
            for (iterator = seq.getTokens().iterator(); iterator.hasNext(); ) {
                Token t = iterator.next();
                if (t instanceof TokenBraceComment || t instanceof TokenLineComment) {
                    iterator.remove(); // remove the annotation
                } else if (t instanceof TokenSanMove && t.id == moveId) {
                    foundMove.set((TokenSanMove) t);
                } else if (t instanceof TokenSequence) {
                    TokenSequence tokenSequence = (TokenSequence) t;
                    removeCommentsAndFindMove(moveId, tokenSequence, foundMove);
                }
            }
        }
    }

    /**
     * Returns an empty string for a null game; otherwise it writes only the official headers, one
     * per line, and then the movetext.
     */
    public static String getGameAsString(PgnGame pgnGame) {
        if (pgnGame == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        for (Map.Entry<String, String> e : pgnGame.getHeader().getOfficialHeaders().entrySet()) {
            String headerLine = PgnHeaderUtils.getHeaderLine(e.getKey(), e.getValue());
            pw.println(headerLine);
        }
        // println of a newline string emits two line breaks, which leaves a blank line between the
        // headers and the movetext.
        pw.println(NEW_LINE);

        StringBuilder sb = PgnBodyWriter.writePgnBody(pgnGame.getBody().getRootSequence());
        pw.println(sb.toString());
        pw.flush();
        pw.close();
        return sw.toString();
    }

    /**
     * Starting at idx, skips NAGs, brace comments and variations, and returns the first index
     * holding any other token, or the size if the rest is all skippable. For tokens [e4, $1, {c},
     * (seq), e5] and idx 1 the result is 4; an idx at or past the end is returned unchanged, and
     * line comments are not skipped.
     */
    public static int getInsertionIndex(TokenSequence seq, int idx) {
        ArrayList<Token> tokens = seq.getTokens();
        int size = tokens.size();
        if (idx >= size) {
            return idx;
        }
        // advances the index while the comments are here
        for (int i = idx; i < size; i++) {
            Token tk = tokens.get(i);
            if (tk instanceof TokenNag || tk instanceof TokenBraceComment || tk instanceof TokenSequence) {
                continue;
            }
            return i;
        }
        return size;
    }

    public static PgnGame parsePgnGame(List<String> headerLines, List<String> bodyLines,
        PgnVariationParsingStrategy parsingStrategy, long lineStart, long lineEnd) {
        PgnGame game = new PgnGame();
        PgnGameHeader header = PgnHeaderUtils.parsePgnGameHeader(headerLines);
        game.setHeader(header);

        // The two lightweight strategies stop after the header and build no token tree: one keeps
        // the raw body lines, the other only the line range, and no body is set.
        if (parsingStrategy == PgnVariationParsingStrategy.HEADERS_AND_BODYLINES || parsingStrategy
            == PgnVariationParsingStrategy.HEADERS_AND_BODY_LINE_INDEXES) {
            if (parsingStrategy == PgnVariationParsingStrategy.HEADERS_AND_BODYLINES) {
                game.setBodyLines(bodyLines);
            } else {
                game.setBodyLineStart(lineStart);
                game.setBodyLineEnd(lineEnd);
            }

            return game;
        }

        // Every other strategy parses the movetext; a parse exception is stored on the game
        // instead of being thrown, and whatever body the parser produced is kept alongside it.
        PgnParseBodyResult result = PgnBodyUtils.parseBody(header, bodyLines, parsingStrategy);
        game.setBody(result.getPgnGameBody());
        if (result.getException() != null) {
            game.setException(result.getException());
        }

        return game;
    }

    /**
     * Changes the given game and returns null when no move has the given id. The game must have a
     * body with a root sequence.
     */
    public static TokenSanMove removeAllCommentary(PgnGame game, int moveId) {
        AtomicReference<TokenSanMove> foundMove = new AtomicReference<>();
        removeCommentsAndFindMove(moveId, game.getBody().getRootSequence(), foundMove);
        return foundMove.get();
    }

}
