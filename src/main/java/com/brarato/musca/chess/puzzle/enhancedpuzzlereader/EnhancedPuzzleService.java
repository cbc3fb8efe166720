/*
 * Reads and writes puzzle packs stored as text files with one encrypted PGN game per line; each
 * line is the NO_WRAP Base64 of the cipher output for the game's UTF-8 text. The metadata methods
 * decrypt every line to count puzzles and collect their ratings. Random access reopens the file,
 * skips to the requested line and decrypts only that line. updatePuzzlesStateHolder filters games
 * from a parsed PGN file and hands the rest to a fixed thread pool, passing an array of ciphers
 * and keeping the backlog near 20 tasks. computePgnText and encryptPgn produce the line format
 * that the readers decrypt.
 */
package com.brarato.musca.chess.puzzle.enhancedpuzzlereader;

import android.util.Base64;

import com.brarato.musca.chess.puzzle.encryption.EncryptionUtils;
import com.brarato.musca.chess.puzzle.extended.fs.FileUtils;
import com.brarato.musca.chess.puzzle.extended.model.PgnFile;
import com.brarato.musca.chess.puzzle.extended.model.PgnGame;
import com.brarato.musca.chess.puzzle.extended.parser.utils.PgnHeaderUtils;
import com.brarato.musca.chess.puzzle.extended.tokens.TokenSequence;
import com.brarato.musca.chess.puzzle.extended.writer.PgnBodyWriter;
import com.brarato.musca.chess.puzzle.multipuzzlepack.metadata.PuzzlePackInfo;
import com.brarato.musca.chess.puzzle.multipuzzlepack.metadata.PuzzlePackResource;
import com.brarato.musca.chess.puzzle.newchesspuzzle.ChessPuzzleV2;
import com.brarato.musca.chess.puzzle.utils.NumberedThreadFactory;
import com.brarato.musca.chess.puzzle.utils.StringUtilities;
import com.brarato.musca.chess.puzzle.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class EnhancedPuzzleService {

	/**
	 * Waits up to 10 minutes for submitted tasks. An interrupt ends the wait early and is caught
	 * without restoring the flag, and shutdownNow then interrupts whatever is still running.
	 */
	private void shutdownAndAwait(ExecutorService executor) {
		executor.shutdown();
		try
		{
			executor.awaitTermination(10L, TimeUnit.MINUTES);
		}
		catch (InterruptedException keepGoing)
		{
		}
		executor.shutdownNow();
	}

	/**
	 * A game with no rating tag, or one that does not parse, adds 0.
	 */
	public static void addPuzzleRatingFromPgnTextToList(ArrayList<Float> list, String pgnString) throws IOException {
		float rating = getPuzzleRatingAsFloat(pgnString);
		list.add(rating);
	}

	/**
	 * n is the pool size in updatePuzzlesStateHolder; each entry is a separate initialized cipher,
	 * because a Cipher keeps state between calls.
	 */
	private Cipher[] createCiphers(int n)
			throws NoSuchPaddingException, UnsupportedEncodingException, NoSuchAlgorithmException,
			InvalidAlgorithmParameterException, InvalidKeyException {
		Cipher[] ciphers = new Cipher[n];
		for (int i = n-1; i >= 0; --i)
		{
			ciphers[i] = EncryptionUtils.obtainCipherForEncrypt();
		}
		return ciphers;
	}


	/**
	 * Reverses encryptPgn: Base64 decode, then doFinal, then UTF-8 decode. doFinal returns the
	 * cipher to its initialized state, which lets the scan loops reuse one cipher for every line.
	 */
	private String decryptLine(String base64BinaryRead, Cipher c)
			throws GeneralSecurityException, UnsupportedEncodingException {
		byte[] encrypted = Base64.decode(base64BinaryRead, Base64.NO_WRAP);
		byte[] utf8 = c.doFinal(encrypted);
		return new String(utf8, "UTF-8");
	}


	/**
	 * Writes each official header as a tag line, then a blank line, then the movetext; tags appear
	 * in the map's iteration order.
	 */
	public static String computePgnText(PgnGame game) {
		StringBuilder result = new StringBuilder();

		Map<String, String> headers = game.getHeader().getOfficialHeaders();

		for (Map.Entry<String, String> entry : headers.entrySet())
		{
			result.append(formatHeaderTag(entry.getKey(), entry.getValue()))
				.append("\n");
		}
		result.append("\n");

		StringBuilder body = renderBody(game.getBody().getRootSequence());
		result.append(body);
		return result.toString();
	}

	private static StringBuilder renderBody(TokenSequence tokens) {
		StringBuilder sbBody = new StringBuilder();

		final boolean barToSpace = true;
		PgnBodyWriter.writePgnBody(barToSpace, tokens, sbBody, -1);
		return sbBody;
	}

	/**
	 * Backslash-escapes embedded double quotes so the value stays inside the tag's quotes; for
	 * example, tag Event with value a"b gives [Event "a\"b"].
	 */
	private static String formatHeaderTag(String tagName, String tagValue) {
		if (false == StringUtilities.containsIgnoreCase(tagValue, "\""))
		{
			return "[" + tagName + " \"" + tagValue + "\"]";
		}
		return "[" + tagName + " \"" + tagValue.replace("\"", "\\\"") + "\"]";
	}

	/**
	 * NO_WRAP keeps the output on a single line, so it can be stored as one line of a pack file
	 * and read back by decryptLine.
	 */
	public static String encryptPgn(String pgnString, Cipher c)
			throws IOException, BadPaddingException, IllegalBlockSizeException {
		byte[] utf8 = pgnString.getBytes("UTF-8");
		byte[] encrypted = c.doFinal(utf8);
		return Base64.encodeToString(encrypted, Base64.NO_WRAP);
	}

	private ArrayList<Float> collectRatings(PuzzlesStateHolder holder) {
		ArrayList<Float> ratings = new ArrayList<Float>(holder.getPuzzleLineStates().size());
		for (OnePuzzleLineState item : holder.getPuzzleLineStates())
		{
			ratings.add(item.getRating());
		}
		return ratings;
	}

	/**
	 * A game is skipped if its principal variation has no moves or more than 22, or if it lacks a
	 * FEN header; 22 moves are kept, 23 are dropped.
	 */
	private boolean isUnsuitable(PgnGame game) {
		int depthPvMax = game.getBody().getPrincipalVariationMoveCount();
		return (depthPvMax > 22) || (depthPvMax <= 0) ||
						  StringUtilities.isEmpty(game.getHeader().getFenHeader());
	}

	/**
	 * Returns the value from the first line that starts with "[puzzlerating " in any case; the
	 * trailing space avoids matching longer tag names. If there is no such line, it returns "",
	 * which parseRating turns into 0.
	 */
	public static String getPuzzleRating(String pgnString) throws IOException {
		BufferedReader br = new BufferedReader(new StringReader(pgnString));
		String line;
		do
		{
			line = br.readLine();
			if (line == null)
			{
				return "";
			}
		}
		while (false == StringUtilities.startsWithIgnoreCase(line, "[puzzlerating "));
		// has puzzle rating tag
		return PgnHeaderUtils.parsePuzzleRatingFromHeader(line);
	}

	public static float getPuzzleRatingAsFloat(String pgnString) throws IOException {
		return parseRating(getPuzzleRating(pgnString));
	}

	/**
	 * Polls every 5 ms while more than 20 submitted tasks are unfinished, for at most 1000 polls
	 * (about 5 seconds). After that it returns even if the backlog is still large, so the pool's
	 * queue can keep growing.
	 */
	private void throttle(AtomicInteger finishedCount, AtomicInteger submittedCount) {
		// spend a maximum of 5 seconds here, waiting for checker threads to catch up
		int NUM_BUSY_LOOPS = 1000; // each iteration 5 ms
		int iter = 0;
		int queueSize;
		do {
			queueSize = submittedCount.get() - finishedCount.get();
			if (queueSize > 20)
			{
				Utils.sleepAWhile(5L);
				++iter;
			}
			else
			{
				return;
			}
		}
		while (queueSize > 20 && iter < NUM_BUSY_LOOPS);
	}

	/**
	 * Any text that is not a number, including "", gives 0.
	 */
	public static float parseRating(String pgnRating) {
		float ret;
		try
		{
			ret = Float.parseFloat(pgnRating);
		}
		catch (NumberFormatException nfe)
		{
			ret = 0f;
		}
		return ret;
	}

	/**
	 * Builds metadata from states already in the holder instead of reading the file; the resource
	 * path is the file's parent directory, so the File must have a parent.
	 */
	public PuzzlePackInfo generateMetadataForCustomPuzzleFile(PuzzlesStateHolder holder, File resourceFileI, boolean proAccess) {
		PuzzlePackInfo result = new PuzzlePackInfo();
		result.setCount(holder.getPuzzleLineStates().size());
		result.setActive(true);

		String path = resourceFileI.getParentFile().getAbsolutePath();
		PuzzlePackResource resource = new PuzzlePackResource(path, proAccess);
		result.setResource(resource);

		// puzzle ratings:
		ArrayList<Float> ratings = collectRatings(holder);
		result.setRatings(ratings);
		return result;
	}

	/**
	 * Decrypts every line with one reused cipher, counting the lines and collecting one rating per
	 * line, so rating i belongs to the puzzle at 0-based line i. A line that fails to decrypt ends
	 * the scan with that exception; the reader is still closed.
	 */
	public PuzzlePackInfo generateMetadataForOotbPuzzleFile(File resourceFileI, boolean proAccess) throws IOException, GeneralSecurityException {
		Cipher d = EncryptionUtils.obtainCipherForDecrypt();
		PuzzlePackInfo result = new PuzzlePackInfo();

		// Get count and ratings while scanning (quick load):
		int lineNumber = 0;
		ArrayList<Float> ratings = new ArrayList<Float>();

		BufferedReader reader = null;

		try
		{
			reader = new BufferedReader(
					new InputStreamReader(new FileInputStream(resourceFileI), "UTF-8")
			);

			do
			{
				String binaryRead = reader.readLine();
				if (binaryRead == null)
				{
					break;
				}

				String pgnString = decryptLine(binaryRead, d);
				addPuzzleRatingFromPgnTextToList(ratings, pgnString);
				++lineNumber;
			}
			while (true);

			result.setCount(lineNumber);
			result.setActive(true);

			String path = resourceFileI.getParentFile().getAbsolutePath();
			PuzzlePackResource resource = new PuzzlePackResource(path, proAccess);
			result.setResource(resource);

			// puzzle ratings:
			result.setRatings(ratings);
		}
		finally
		{
			FileUtils.closeQuietly(reader);
		}

		return result;
	}

	/**
	 * Runs the same scan as generateMetadataForOotbPuzzleFile, but marks the pack as premium and
	 * always passes proAccess false to the resource.
	 */
	public PuzzlePackInfo generateMetadataForPremiumContentPack(File resourceFileI) throws IOException, GeneralSecurityException {
		Cipher d = EncryptionUtils.obtainCipherForDecrypt();
		PuzzlePackInfo result = new PuzzlePackInfo();

		// Get count and ratings while scanning (quick load):
		int lineNumber = 0;
		ArrayList<Float> ratings = new ArrayList<Float>();

		BufferedReader reader = null;

		try
		{
			reader = new BufferedReader(
					new InputStreamReader(new FileInputStream(resourceFileI), "UTF-8")
			);

			do
			{
				String binaryRead = reader.readLine();
				if (binaryRead == null)
				{
					break;
				}

				String pgnString = decryptLine(binaryRead, d);
				addPuzzleRatingFromPgnTextToList(ratings, pgnString);
				++lineNumber;
			}
			while (true);

			result.setCount(lineNumber);
			result.setActive(true);
			result.setPremium(true);

			String path = resourceFileI.getParentFile().getAbsolutePath();
			PuzzlePackResource resource = new PuzzlePackResource(path, false);
			result.setResource(resource);

			// puzzle ratings:
			result.setRatings(ratings);
		}
		finally
		{
			FileUtils.closeQuietly(reader);
		}

		return result;
	}

	/**
	 * This performs a "random read", starting over from beginning of file.
	 */
	public String getPgnTextAtLine(File resourceFileI, int lineNumber)
			throws IOException, GeneralSecurityException {
		BufferedReader reader = null;
		int i = 0;

		try
		{
			reader = new BufferedReader(
					new InputStreamReader(new FileInputStream(resourceFileI), "UTF-8")
			);

			// lineNumber is 0-based: 0 reads the first line. Every earlier line is read again on
			// each call, so the cost grows with lineNumber.
			while (i < lineNumber)
			{
				reader.readLine();
				++i;
			}

			// now, read the line we want:
			String binaryRead = reader.readLine();
			// A new cipher per call, so concurrent calls never share one.
			Cipher d = EncryptionUtils.obtainCipherForDecrypt();
			return decryptLine(binaryRead, d);
		}
		finally
		{
			FileUtils.closeQuietly(reader);
		}
	}

	/**
	 * This performs a "random read", starting over from beginning of file.
	 */
	public ChessPuzzleV2 getPuzzleAtLine(
			File resourceFileI, int lineNumber
	) throws IOException, GeneralSecurityException {
		BufferedReader reader = null;
		int i = 0;

		try
		{
			reader = new BufferedReader(
					new InputStreamReader(new FileInputStream(resourceFileI), "UTF-8")
			);

			while (i < lineNumber)
			{
				reader.readLine();
				++i;
			}

			// now, read the line we want:
			String binaryRead = reader.readLine();
			Cipher d = EncryptionUtils.obtainCipherForDecrypt();
			String pgn = decryptLine(binaryRead, d);

			String idTag = "g" + lineNumber;
			return PgnToChessPuzzleConversionService.simpleConvertToChessPuzzle(
					idTag,
					new StringReader(pgn),
					lineNumber
			);
		}
		finally
		{
			FileUtils.closeQuietly(reader);
		}
	}

	public void updatePuzzlesStateHolder(
			PuzzlesStateHolder holder,
			PgnFile puzzleFile
	)
			throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, InvalidKeyException,
			NoSuchPaddingException, IOException {

		// Files with at most 100 games use a single thread; larger files use
		// Utils.getExecutorThreads() threads.
		int nThreads = puzzleFile.getNumberOfGames() <= 100 ? 1 : Utils.getExecutorThreads();

		ExecutorService executor = Executors.newFixedThreadPool(
				nThreads,
				new NumberedThreadFactory("")
		);

		// One cipher per pool thread; every task receives the whole array.
		Cipher[] ciphers = createCiphers(nThreads);

		final AtomicInteger finished = new AtomicInteger(0);
		final AtomicInteger submitted = new AtomicInteger(0);

		for (PgnGame oneGame : puzzleFile.getGames())
		{
			if (isUnsuitable(oneGame))
			{
				// unsuitable
				continue;
			}

			// throttle measures the backlog as submitted minus finished, so it relies on the task
			// advancing the finished counter when it is done.
			executor.submit(
					new PuzzleCheckerRunnable(oneGame, ciphers, holder, finished)
			);
			submitted.incrementAndGet();

			throttle(finished, submitted);
		}

		// Returns once all tasks have finished or the 10-minute wait has ended.
		shutdownAndAwait(executor);
	}
}
