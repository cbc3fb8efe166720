/*
 * Holds the UCI protocol words this package sends and expects: command keywords, the go and
 * setoption parameter tokens, and the reply and option-line tokens an engine prints after uci and
 * isready.
 */
package com.brarato.musca.chess.puzzle.analyze.command;

public class UciConstants {

	public static final String COMMAND_GO = "go";
	/**
	 * Under UCI an engine answers this with readyok, the IS_READY_RESPONSE value, once it can take
	 * commands.
	 */
	public static final String COMMAND_IS_READY = "isready";
	public static final String COMMAND_POSITION = "position";
	public static final String COMMAND_QUIT = "quit";
	public static final String COMMAND_SET_OPTION = "setoption";
	public static final String COMMAND_STOP = "stop";
	public static final String COMMAND_UCI = "uci";
	/**
	 * These three fields, like SET_OPTION_NAME and SET_OPTION_VALUE below, are public and not
	 * final, so any class can reassign them while the app runs.
	 */
	public static String GO_INFINITE = "infinite";
	public static String GO_MOVE_TIME = "movetime";
	public static String GO_DEPTH = "depth";
	public static final String IS_READY_RESPONSE = "readyok";
	public static final String POSITION_FEN_PARAM = "fen";
	public static String SET_OPTION_NAME = "name";
	public static String SET_OPTION_VALUE = "value";
	/**
	 * This prefix and the engine-name prefix below end with a space, so they cover the whole
	 * leading part of an id line up to the value itself.
	 */
	public static final String UCI_AUTHOR_NAME = "id author ";
	public static final String UCI_ENGINE_NAME = "id name ";
	public static final String UCI_OPTION_DEFAULT = "default";
	public static final String UCI_OPTION_LINE = "option ";
	public static final String UCI_OPTION_MAX = "max";
	public static final String UCI_OPTION_MIN = "min";
	public static final String UCI_OPTION_NAME = "name";
	public static final String UCI_OPTION_TYPE = "type";
	public static final String UCI_OPTION_VAR = "var";
	public static final String UCI_UCIOK = "uciok";
}
