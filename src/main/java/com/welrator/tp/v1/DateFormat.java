package com.welrator.tp.v1;

/**
 * The format in which a date should be displayed.
 */
public enum DateFormat {

	DdMmYyyy, MmDdYyyy, DdMmYy, MmDdYy, YyyyMmDd;

	/**
	 * Out-of-range gives null. Ordinals follow declaration order, for example 4 gives YyyyMmDd.
	 */
	public static DateFormat valueOf(int ordinal) {
		return (ordinal < 0 || ordinal >= values().length) ? null : values()[ordinal];
	}
	
	public static DateFormat valueOf(Number ordinal) {
		// intValue truncates, so 1.9 maps to 1, which is MmDdYyyy.
		return (ordinal == null || ordinal.intValue() < 0 || ordinal.intValue() >= values().length) ? null : values()[ordinal.intValue()];
	}
	
}
