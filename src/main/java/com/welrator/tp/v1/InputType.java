/*
 * Maps stored ordinals to input types; null, or an ordinal outside 0 to 3 such as 4, yields null.
 */
package com.welrator.tp.v1;

/**
 * Type of user input.
 */
public enum InputType {

	None, TouchPoint, Keypad, Multiarea;

	public static InputType valueOf(int ordinal) {
		return (ordinal < 0 || ordinal >= values().length) ? null : values()[ordinal];
	}
	
	public static InputType valueOf(Number ordinal) {
		return (ordinal == null || ordinal.intValue() < 0 || ordinal.intValue() >= values().length) ? null : values()[ordinal.intValue()];
	}
	
}
