package com.brarato.musca.chess.puzzle.analyze.config;

/**
 * A UCI check option. Its value is sent as the text "true" or "false".
 */
public class CheckConfigurationOption extends UciConfigurationOption {

	private boolean value;
	
	public CheckConfigurationOption(String succOptionName, boolean value) {
		super(succOptionName);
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
