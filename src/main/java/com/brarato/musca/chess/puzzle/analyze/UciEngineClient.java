/*
 * Runs one UCI engine process per client through a fixed life cycle: startEngine must succeed
 * before analyse has any effect, analyse and stopAnalysis may then be called any number of times,
 * and closeEngine ends it for good. The calling thread writes commands while a single reader
 * thread consumes the replies. The two share searching and searchFens under the object's monitor,
 * while running, closing and inProgress are volatile so the reader can check them without the
 * lock. Every command sent and every line read goes through uciAuditor, which each start attempt
 * creates and releaseProcess closes.
 */
package com.brarato.musca.chess.puzzle.analyze;

import android.content.Context;
import android.preference.PreferenceManager;

import com.brarato.musca.chess.puzzle.analyze.command.UciCommandBuilder;
import com.brarato.musca.chess.puzzle.analyze.command.UciConstants;
import com.brarato.musca.chess.puzzle.analyze.config.CheckConfigurationOption;
import com.brarato.musca.chess.puzzle.analyze.config.ComboConfigurationOption;
import com.brarato.musca.chess.puzzle.analyze.config.SpinConfigurationOption;
import com.brarato.musca.chess.puzzle.analyze.config.UciConfigurationOption;
import com.brarato.musca.chess.puzzle.extended.fs.FileUtils;
import com.brarato.musca.chess.puzzle.views.settings.SettingsActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Client of the UCI engine process. startEngine installs the engine once in the app's files
 * directory, starts it there and does the uci / isready handshake. analyse sends the position and
 * an infinite search. A reader thread turns the engine's variation lines into VariationEvents and
 * hands them to the listener on that thread, so a listener that touches views must post to the UI
 * thread itself.
 */
public class UciEngineClient {

    /**
     * Receives each variation of the running search, on the engine's reader thread. fen is the
     * analysed position, the one the moves start from; multiPv is the variation's rank, 1 for the
     * best line.
     */
    public interface VariationListener {
        /**
         * Called only for the newest search while it runs, and only with at least one move;
         * multiPv is 1 when the engine's line names no rank.
         */
        void onVariation(String fen, int multiPv, VariationEvent variation);
    }

    /**
     * The log file startEngine creates under the app's cache directory.
     */
    public static final String UCI_AUDITOR_FILE = "uci_auditor.log";
    /**
     * The token in an info line that comes just before the variation's rank; see parseMultiPv.
     */
    private static final String INFO_MULTI_PV = "multipv";
    /**
     * Prefix of the reply that ends a search; each one removes the oldest entry of searchFens.
     */
    private static final String BEST_MOVE = "bestmove";

    /**
     * True from analyse until the search is stopped or the engine ends. The view draws the best
     * move arrow only while it is set.
     */
    public volatile boolean inProgress;

    private final Context context;
    private final VariationListener listener;
    /**
     * Filled during the handshake with the engine's name, author and options, and given the
     * install path; setMultiPvFromPreferences reads these options back to learn the value the
     * engine currently has.
     */
    private final EngineDetails engineDetails = new EngineDetails();
    /**
     * The position of every search sent with go whose bestmove has not come back yet, oldest
     * first. Only the newest one's lines are handed on, so lines of a stopped search never reach
     * the listener.
     */
    private final Deque<String> searchFens = new ArrayDeque<>();
    /**
     * True between a go and its stop; read and written only inside synchronized code.
     */
    private boolean searching;
    /**
     * Set only after a successful handshake and cleared by closeEngine or when the engine's output
     * ends; analyse does nothing while it is false.
     */
    private volatile boolean running;
    /**
     * Set once by closeEngine and never cleared, which keeps startEngine from starting again and
     * keeps the read error caused by the shutdown out of the log.
     */
    private volatile boolean closing;

    /**
     * Per-process objects, created by startEngine and released together by releaseProcess.
     */
    private UciAuditor uciAuditor;
    private Process process;
    private BufferedReader reader;
    private PrintWriter writer;

    public UciEngineClient(final Context context, final VariationListener listener) {
        // Keeps the application context when one exists rather than the caller's, and falls back
        // to the given context if getApplicationContext returns null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.listener = listener;
    }

    /**
     * Installs the engine if needed, starts it and waits for the handshake, so it blocks and
     * belongs off the main thread. Returns false, with nothing left running, when the engine is
     * missing, cannot be started or does not answer the handshake.
     */
    public synchronized boolean startEngine() {
        // A running client answers true without starting a second process, and a closed one
        // answers false. After a failed start both flags are false, so the whole sequence is tried
        // again.
        if (running || closing) {
            return running;
        }
        final File workingDirectory = context.getFilesDir();
        try {
            // Created first so that failures of the install and launch below can be logged.
            uciAuditor = new UciAuditor(new File(context.getCacheDir(), UCI_AUDITOR_FILE));
            final File engineFile = installEngine(workingDirectory);
            engineDetails.setEnginePath(engineFile.getAbsolutePath());

            final String command = EngineManagementUtils.getEngineAsFullExecutableCommand();
            uciAuditor.logImmediately(String.format(UciAuditor.STARTED_ENGINE, command, workingDirectory.getAbsolutePath()));
            // The process runs in the directory installEngine copied the binary into; stderr is
            // merged into stdout, so engine error text arrives as ordinary lines that are logged
            // and otherwise ignored.
            process = new ProcessBuilder(command)
                    .directory(workingDirectory)
                    .redirectErrorStream(true)
                    .start();
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Auto-flush makes each println in sendCommand reach the engine at once; without it a
            // command could sit in the buffer while the handshake blocks waiting for the reply.
            writer = new PrintWriter(new OutputStreamWriter(process.getOutputStream()), true);

            // The handshake reads on this thread before the reader thread exists, so the two never
            // compete for lines of the same stream.
            if (!handshake()) {
                releaseProcess();
                return false;
            }
        } catch (IOException e) {
            if (uciAuditor != null) {
                uciAuditor.logImmediately(e.toString());
            }
            releaseProcess();
            return false;
        }

        // Set before the reader thread starts, so an analyse call made after this method returns
        // is accepted.
        running = true;
        final Thread readerThread = new Thread(this::readEngineOutput, "uciEngineReaderThread");
        // A daemon thread, so a reader blocked on the engine's output does not keep the JVM from
        // exiting.
        readerThread.setDaemon(true);
        readerThread.start();
        return true;
    }

    /**
     * Stops the running search, if any, and starts an infinite one on fen, with MultiPV set from
     * the settings. Returns false when the engine is not running.
     */
    public synchronized boolean analyse(final String fen) {
        if (!running) {
            return false;
        }
        // The old search is stopped first, but its fen stays in searchFens until its bestmove
        // arrives; that is how its late lines are told apart from the new search's.
        if (searching) {
            sendCommand(new UciCommandBuilder(UciConstants.COMMAND_STOP).build());
            searching = false;
        }
        // Sent after any stop and before go, so the new MultiPV applies to the search started
        // below.
        setMultiPvFromPreferences();
        sendCommand(new UciCommandBuilder(UciConstants.COMMAND_POSITION)
                .withOptionValue(UciConstants.POSITION_FEN_PARAM, fen).build());
        sendCommand(new UciCommandBuilder(UciConstants.COMMAND_GO)
                .withOption(UciConstants.GO_INFINITE).build());
        // Queued last, and deliverVariation passes lines on only while this is the sole entry.
        // Example: analyse(A) then analyse(B) gives [A, B]; A's remaining info lines are dropped,
        // A's bestmove leaves [B], and B's lines then reach the listener.
        searchFens.addLast(fen);
        searching = true;
        inProgress = true;
        return true;
    }

    /**
     * Stops the running search. Its remaining lines are dropped, so nothing more reaches the
     * listener until the next analyse.
     */
    public synchronized void stopAnalysis() {
        // Cleared unconditionally, even when no search is running.
        inProgress = false;
        // The fen of the stopped search stays queued; the engine's bestmove for it removes it
        // later.
        if (searching && running) {
            sendCommand(new UciCommandBuilder(UciConstants.COMMAND_STOP).build());
        }
        searching = false;
    }

    /**
     * Stops the search, sends quit and ends the process. The client cannot be started again.
     */
    public synchronized void closeEngine() {
        stopAnalysis();
        // Set before quit and the release, so readLineSafely does not log the read failure the
        // destroyed process causes and readEngineOutput leaves the cleanup to this method.
        closing = true;
        if (running) {
            sendCommand(new UciCommandBuilder(UciConstants.COMMAND_QUIT).build());
        }
        running = false;
        releaseProcess();
    }

    public EngineDetails getEngineDetails() {
        return engineDetails;
    }

    /**
     * Copies the binary for the device's ABI from the assets to the files directory under the
     * name it is run by, once, and makes it executable.
     */
    private File installEngine(final File workingDirectory) throws IOException {
        final File engineFile = new File(workingDirectory, EngineManagementUtils.getEngineAsShortExecutableCommand());
        // A file already present is reused as it is, so a changed asset is not copied over an
        // existing binary.
        if (!engineFile.exists()) {
            InputStream input = null;
            try {
                input = context.getAssets().open(EngineManagementUtils.getEngineExecutableRelativePath());
                FileUtils.copy(input, engineFile);
            } catch (IOException e) {
                //noinspection ResultOfMethodCallIgnored
                engineFile.delete();
                // The partial file was deleted before rethrowing, so the next start copies again
                // instead of running a truncated binary.
                throw e;
            } finally {
                FileUtils.closeQuietly(input);
            }
        }
        // Checked on every start; the result of setExecutable is ignored, so a failure shows up
        // only when the process cannot be started.
        if (!engineFile.canExecute()) {
            //noinspection ResultOfMethodCallIgnored
            engineFile.setExecutable(true);
        }
        return engineFile;
    }

    /**
     * Sends uci and reads the engine's id and options up to uciok, then sends isready and waits
     * for readyok.
     */
    private boolean handshake() {
        sendCommand(new UciCommandBuilder(UciConstants.COMMAND_UCI).build());
        String line;
        // Loops until uciok, skipping lines with other prefixes. A null line means the engine
        // ended or could not be read, and the start fails.
        while (!UciConstants.UCI_UCIOK.equals(line = readLineSafely())) {
            if (line == null) {
                return false;
            }
            if (line.startsWith(UciConstants.UCI_ENGINE_NAME)) {
                engineDetails.setName(line.substring(UciConstants.UCI_ENGINE_NAME.length()).trim());
            } else if (line.startsWith(UciConstants.UCI_AUTHOR_NAME)) {
                engineDetails.setAuthor(line.substring(UciConstants.UCI_AUTHOR_NAME.length()).trim());
            } else if (line.startsWith(UciConstants.UCI_OPTION_LINE)) {
                final UciConfigurationOption option = parseOptionLine(line);
                if (option != null) {
                    engineDetails.addOption(option);
                }
            }
        }

        sendCommand(new UciCommandBuilder(UciConstants.COMMAND_IS_READY).build());
        // Any line before readyok is ignored; readyok confirms the engine can take the first
        // commands analyse sends.
        while (!UciConstants.IS_READY_RESPONSE.equals(line = readLineSafely())) {
            if (line == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads an option line such as "option name MultiPV type spin default 1 min 1 max 500" into
     * the config class of its type. Names and values may hold spaces. Types without a config
     * class (string, button) and unreadable numbers are logged and give null.
     */
    private UciConfigurationOption parseOptionLine(final String line) {
        String name = null;
        String type = null;
        // Empty rather than null: a check without a default parses as false, while a spin without
        // one fails in parseInt and gives null.
        String defaultValue = "";
        String minValue = null;
        String maxValue = null;
        final List<String> vars = new ArrayList<>();

        String key = null;
        StringBuilder value = null;
        // Split on runs of whitespace, so several spaces inside a name come back as one.
        final String[] tokens = line.trim().split("\\s+");
        // tokens[0] is "option"; every keyword starts a value that runs up to the next keyword.
        for (int i = 1; i <= tokens.length; i++) {
            // The extra pass with a null token stores the value of the last keyword, which has no
            // following keyword to end it. Example: "option name Skill Level type spin default 20
            // min 0 max 20" gives name "Skill Level", type "spin", default "20", min "0" and max
            // "20".
            final String token = i < tokens.length ? tokens[i] : null;
            if (token != null && !isOptionKeyword(token)) {
                // Words before the first keyword have no value to go to and are dropped.
                if (value != null) {
                    if (value.length() > 0) {
                        value.append(UciCommandBuilder.SPACE);
                    }
                    value.append(token);
                }
                continue;
            }
            if (key != null) {
                final String text = value.toString();
                if (UciConstants.UCI_OPTION_NAME.equals(key)) {
                    name = text;
                } else if (UciConstants.UCI_OPTION_TYPE.equals(key)) {
                    type = text;
                } else if (UciConstants.UCI_OPTION_DEFAULT.equals(key)) {
                    defaultValue = text;
                } else if (UciConstants.UCI_OPTION_MIN.equals(key)) {
                    minValue = text;
                } else if (UciConstants.UCI_OPTION_MAX.equals(key)) {
                    maxValue = text;
                } else if (UciConstants.UCI_OPTION_VAR.equals(key)) {
                    // var repeats, so each one adds a choice in the engine's order: "default A var
                    // A var B" gives choices [A, B].
                    vars.add(text);
                }
            }
            key = token;
            value = new StringBuilder();
        }

        try {
            // Boolean.parseBoolean turns any text other than "true", in any case, into false and
            // never throws.
            if ("check".equals(type)) {
                return new CheckConfigurationOption(name, Boolean.parseBoolean(defaultValue));
            } else if ("spin".equals(type)) {
                // A missing min or max stays null, and Integer.parseInt(null) also throws
                // NumberFormatException, so such a line gives null as well.
                return new SpinConfigurationOption(name, Integer.parseInt(defaultValue),
                        Integer.parseInt(minValue), Integer.parseInt(maxValue));
            } else if ("combo".equals(type)) {
                return new ComboConfigurationOption(name, vars.toArray(new String[0]), defaultValue);
            }
        } catch (NumberFormatException e) {
            // For unreadable numbers the whole line is logged; for an unknown type only the type
            // text is logged, below.
            uciAuditor.logImmediately(String.format(UciAuditor.UNKNOWN_OPTION_LINE, line));
            return null;
        }
        uciAuditor.logImmediately(String.format(UciAuditor.UNKNOWN_OPTION_LINE, type));
        return null;
    }

    private static boolean isOptionKeyword(final String token) {
        return UciConstants.UCI_OPTION_NAME.equals(token)
                || UciConstants.UCI_OPTION_TYPE.equals(token)
                || UciConstants.UCI_OPTION_DEFAULT.equals(token)
                || UciConstants.UCI_OPTION_MIN.equals(token)
                || UciConstants.UCI_OPTION_MAX.equals(token)
                || UciConstants.UCI_OPTION_VAR.equals(token);
    }

    /**
     * Sends setoption MultiPV when the setting (slider progress, shown to the user as progress +
     * 1) differs from the value the engine has. Engines without a MultiPV option get nothing.
     */
    private void setMultiPvFromPreferences() {
        // The default progress 0 gives MultiPV 1; progress 2 gives 3.
        final int multiPv = PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(SettingsActivity.PREF_MULTI_PV, 0) + 1;
        for (UciConfigurationOption option : engineDetails.getUciConfigurationOptions()) {
            if (option.isMultiPvOption() && option instanceof SpinConfigurationOption) {
                // Compared as text with the option's current value, which starts as the engine's
                // default and is updated below, so setoption goes out only when the setting
                // differs.
                if (!String.valueOf(multiPv).equals(option.getValue())) {
                    ((SpinConfigurationOption) option).setValue(multiPv);
                    sendCommand(new UciCommandBuilder(UciConstants.COMMAND_SET_OPTION)
                            .withOptionValue(UciConstants.SET_OPTION_NAME, option.getName())
                            .withOptionValue(UciConstants.SET_OPTION_VALUE, option.getValue()).build());
                }
                // Only the first spin option marked as MultiPV is looked at, whether or not a
                // command was sent.
                return;
            }
        }
    }

    /**
     * Body of the reader thread: runs until the engine's output ends.
     */
    private void readEngineOutput() {
        String line;
        // Runs until readLineSafely gives null, at the end of output or on a read error, including
        // the one releaseProcess causes.
        while ((line = readLineSafely()) != null) {
            // Each bestmove ends the oldest unfinished search, so removing the head keeps
            // searchFens in step with the engine's replies.
            if (line.startsWith(BEST_MOVE)) {
                synchronized (this) {
                    searchFens.pollFirst();
                }
            } else if (VariationUtils.isVariationLine(line)) {
                deliverVariation(line);
            }
        }

        // Reset under the lock so that a concurrent analyse sees the engine either running or
        // fully stopped.
        final boolean engineEnded;
        synchronized (this) {
            inProgress = false;
            searching = false;
            searchFens.clear();
            running = false;
            engineEnded = !closing;
        }
        // When closeEngine ended the engine it has already released the process; otherwise the
        // engine stopped on its own, and its exit code is logged before the cleanup.
        if (engineEnded) {
            logExitCode();
            releaseProcess();
        }
    }

    private void deliverVariation(final String line) {
        final String fen;
        synchronized (this) {
            // Lines are dropped after stopAnalysis and while an earlier search still awaits its
            // bestmove. Only the fen is read under the lock; parsing and the listener call run
            // outside it, so a slow listener does not hold up analyse.
            if (!searching || searchFens.size() != 1) {
                return;
            }
            fen = searchFens.peekFirst();
        }
        final VariationEvent variation;
        try {
            // A malformed number drops just that line rather than ending the reader thread with an
            // uncaught exception.
            variation = VariationUtils.parseVariation(line);
        } catch (NumberFormatException e) {
            return;
        }
        if (variation != null && variation.moves.length > 0 && listener != null) {
            listener.onVariation(fen, parseMultiPv(line), variation);
        }
    }

    /**
     * The number after "multipv" in an info line, or 1 when the line has none.
     */
    private static int parseMultiPv(final String line) {
        final String[] tokens = line.trim().split("\\s+");
        // Stops one short of the end so the token after multipv always exists; a trailing multipv
        // gives 1. Example: "info depth 12 multipv 2 score cp 30 pv e2e4" gives 2.
        for (int i = 0; i < tokens.length - 1; i++) {
            if (INFO_MULTI_PV.equals(tokens[i])) {
                try {
                    return Integer.parseInt(tokens[i + 1]);
                } catch (NumberFormatException e) {
                    return 1;
                }
            }
        }
        return 1;
    }

    private void logExitCode() {
        try {
            // Blocks until the process ends, which is reached only after its output has closed; an
            // interrupt skips the log.
            final int exitCode = process.waitFor();
            if (exitCode != 0) {
                uciAuditor.logImmediately(String.format(UciAuditor.ABNORMAL_TERMINATOR_OF_ENGINE_WITH_CODE, exitCode));
            }
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Reads one engine line and logs it. End of output and read errors both give null.
     */
    private String readLineSafely() {
        SafeReadObject readObject;
        try {
            readObject = new SafeReadObject(reader.readLine());
        } catch (IOException e) {
            readObject = new SafeReadObject(e);
        }
        if (!readObject.isSuccessful()) {
            // During closeEngine the read is expected to fail, so the error is not logged.
            if (!closing) {
                uciAuditor.logImmediately(readObject.getIoException().toString());
            }
            return null;
        }
        if (readObject.getLine() != null) {
            uciAuditor.logImmediately(String.format(UciAuditor.RECEIVED_LINE, readObject.getLine()));
        }
        return readObject.getLine();
    }

    private void sendCommand(final String command) {
        uciAuditor.logImmediately(String.format(UciAuditor.SEND_COMMAND, command));
        // Logged before writing; PrintWriter swallows write errors, so a command to an engine that
        // has gone away is lost without an exception.
        writer.println(command);
    }

    /**
     * Closes the engine's input, ends the process and closes the log. The reader thread then sees
     * the end of the output and stops.
     */
    private void releaseProcess() {
        // Closing the writer first ends the engine's input, and destroy then ends the process. The
        // writer, process and auditor are null-checked because a failed start can leave them
        // unset.
        if (writer != null) {
            writer.close();
        }
        if (process != null) {
            process.destroy();
        }
        FileUtils.closeQuietly(reader);
        if (uciAuditor != null) {
            uciAuditor.close();
        }
    }
}
