/*
 * Represents a UCI check option: a named boolean whose type is CHECK and whose value is sent as
 * text.
 */
package com.brarato.musca.chess.puzzle.analyze.config;

public class CheckConfigurationOption extends UciConfigurationOption {

	private boolean value;
	
	public CheckConfigurationOption(String optionName, boolean value) {
		super(optionName);
		this.value = value;		
	}

	@Override
	public UciConfigurationOptionType getType() {
		return UciConfigurationOptionType.CHECK;
	}

	@Override
	public String getValue() {
		return String.valueOf(value);
	}

	@Override
	public String toString() {
		return "CheckConfigurationOption{" +
				"value=" + value +
				'}';
	}
}
