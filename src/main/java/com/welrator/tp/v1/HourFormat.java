package com.welrator.tp.v1;

/**
 * The format in which an hour should be displayed.
 */
public enum HourFormat {

	H24, AmPm, H12;

	public static HourFormat valueOf(int ordinal) {
		// For example 1 gives AmPm and 3 gives null.
		return (ordinal < 0 || ordinal >= values().length) ? null : values()[ordinal];
	}
	
	public static HourFormat valueOf(Number ordinal) {
		return (ordinal == null || ordinal.intValue() < 0 || ordinal.intValue() >= values().length) ? null : values()[ordinal.intValue()];
	}
	
}
