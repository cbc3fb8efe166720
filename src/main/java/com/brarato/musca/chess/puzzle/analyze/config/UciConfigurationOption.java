/*
 * Base for the typed UCI options: it keeps the option name, leaves the type and text value to
 * subclasses, and offers name tests that compare the name with the constants in UciOptionName.
 */
package com.brarato.musca.chess.puzzle.analyze.config;

public abstract class UciConfigurationOption {

	/**
	 * Exact, case-sensitive option names that the is...Option methods compare against.
	 */
	public static class UciOptionName {
		public static final String HASH = "Hash";
		public static final String KOMODO_THREADS = "Threads";
		public static final String MULTI_PV = "MultiPV";
		public static final String OWN_BOOK = "OwnBook";
		public static final String PONDER = "Ponder";
		public static final String KOMODO_TABLE_MEMORY = "Table Memory";
		public static final String ANALYSE_MODE = "UCI_AnalyseMode";
	}

	private String name;

	public UciConfigurationOption(String name) {
		this.name = name;
	}
	
	/**
	 * Leaves name null; each name test then returns false until setName is called.
	 */
	public UciConfigurationOption() { }

	public String getName() {
		return name;
	}

	public abstract UciConfigurationOptionType getType();

	public abstract String getValue();

	public boolean isAnalyseModeOption() {
		// Calling equals on the constant keeps this free of a NullPointerException when name is
		// null.
		return UciOptionName.ANALYSE_MODE.equals(name);
	}

	public boolean isHashOption() {
		return UciOptionName.HASH.equals(name);
	}

	public boolean isKomodoTableMemory() {
		return UciOptionName.KOMODO_TABLE_MEMORY.equals(name);
	}

	public boolean isKomodoThreadsOption() {
		return UciOptionName.KOMODO_THREADS.equals(name);
	}

	public boolean isMultiPvOption() {
		return UciOptionName.MULTI_PV.equals(name);
	}

	public boolean isOwnBookOption() {
		return UciOptionName.OWN_BOOK.equals(name);
	}

	public boolean isPonderOption() {
		return UciOptionName.PONDER.equals(name);
	}

	public void setName(String name) {
		this.name = name;
	}
}
