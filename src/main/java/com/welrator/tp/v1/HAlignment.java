/*
 * Maps a stored ordinal to an alignment, returning the caller's default when the ordinal is null
 * or outside 0 to 2.
 */
package com.welrator.tp.v1;

/**
 * Horizontal alignment.
 */
public enum HAlignment {

	Left, Center, Right;

	public static HAlignment valueOf(int ordinal, HAlignment def) {
		return (ordinal < 0 || ordinal >= values().length) ? def : values()[ordinal];
	}
	
	public static HAlignment valueOf(Number ordinal, HAlignment def) {
		return (ordinal == null || ordinal.intValue() < 0 || ordinal.intValue() >= values().length) ? def : values()[ordinal.intValue()];
	}
	
}
