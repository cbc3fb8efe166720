/*
 * Builds one UCI command line by appending space-separated tokens to a starting word, returning
 * the same builder for chaining.
 */
package com.brarato.musca.chess.puzzle.analyze.command;

public class UciCommandBuilder {

	public static final String SPACE = " ";
	private StringBuilder commandBuffer;

	public UciCommandBuilder(String command) {
		commandBuffer = new StringBuilder(command);
	}

	public String build() {
		return commandBuffer.toString();
	}

	public UciCommandBuilder withOption(String option) {
		commandBuffer.append(SPACE).append(option);
		return this;
	}
	
	/**
	 * Adds two tokens; for example, starting from "go", withOptionValue("depth", "10") yields "go
	 * depth 10".
	 */
	public UciCommandBuilder withOptionValue(String option, String value) {
		commandBuffer.append(SPACE).append(option).append(SPACE).append(value);
		return this;
	}
}
