/*
 * Represents a UCI combo option: a name, the list of allowed choices and a default choice, which
 * getValue reports.
 */
package com.brarato.musca.chess.puzzle.analyze.config;

import java.util.Arrays;

public class ComboConfigurationOption extends UciConfigurationOption {

	private String[] options;
	private String defaultOption;
	
	public ComboConfigurationOption(String optionName, String[] options,
			String defaultOption) {
		super(optionName);
		this.options = options;
		this.defaultOption = defaultOption;
	}

	/**
	 * Returns the held array itself, not a copy, so changing its elements changes this option's
	 * choices.
	 */
	public String[] getOptions() {
		return options;
	}

	@Override
	public UciConfigurationOptionType getType() {
		return UciConfigurationOptionType.COMBO;
	}

	@Override
	public String getValue() {
		return defaultOption;
	}

	@Override
	public String toString() {
		return "ComboConfigurationOption{" +
				"options=" + Arrays.toString(options) +
				", defaultOption='" + defaultOption + '\'' +
				'}';
	}
}
