/*
 * Represents a UCI spin option: a named integer with a lower and an upper bound, whose current
 * value can be replaced after construction.
 */
package com.brarato.musca.chess.puzzle.analyze.config;

public class SpinConfigurationOption extends UciConfigurationOption {

	private int value;
	private int minValue;
	private int maxValue;
	
	public SpinConfigurationOption(String optionName, int value, int minValue,
			int maxValue) {
		super(optionName);
		this.value = value;
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	public int getMaxValue() {
		return maxValue;
	}

	public int getMinValue() {
		return minValue;
	}

	@Override
	public UciConfigurationOptionType getType() {
		return UciConfigurationOptionType.SPIN;
	}

	@Override
	public String getValue() {
		return String.valueOf(value);
	}
	
	/**
	 * Stores the value as given; it is not compared with minValue or maxValue here.
	 */
	public void setValue(int value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return "SpinConfigurationOption{" +
				"value=" + value +
				", minValue=" + minValue +
				", maxValue=" + maxValue +
				'}';
	}
}
