/*
 * Converts stored ordinals and display labels into frame types; the numeric lookups give null when
 * out of range, while the label lookup falls back to None.
 */
package com.welrator.tp.v1;

/**
 * The type of frame.
 */
public enum FrameType {

	None, Line, Etched, Bevel, Compound, Rainbow;

	/**
	 * Only ordinals 0 to 5 are valid, so 6 or -1 both give null.
	 */
	public static FrameType valueOf(int ordinal) {
		return (ordinal < 0 || ordinal >= values().length) ? null : values()[ordinal];
	}
	
	public static FrameType valueOf(Number ordinal) {
		return (ordinal == null || ordinal.intValue() < 0 || ordinal.intValue() >= values().length) ? null : values()[ordinal.intValue()];
	}
	
	public static FrameType valueOfName(String name) {
		FrameType retVal;

		if ("None".equalsIgnoreCase(name)) {
			retVal = None;
		}
		else if ("Line Border".equalsIgnoreCase(name)) {
			retVal = Line;
		}
		else if ("Etched Border".equalsIgnoreCase(name)) {
			retVal = Etched;
		}
		else if ("Bevel Border".equalsIgnoreCase(name)) {
			retVal = Bevel;
		}
		else if ("Compound Border".equalsIgnoreCase(name)) {
			retVal = Compound;
		}
		else if ("Rainbow Border".equalsIgnoreCase(name)) {
			retVal = Rainbow;
		}
		else {
			// Falls back to the exact, case-sensitive constant name, so "Line" matches here but
			// "line" does not.
			try {
				retVal = FrameType.valueOf(name);
			}
			catch (IllegalArgumentException iae) {
				System.err.print("Unknown frame name: " + name);
				iae.printStackTrace(System.err);
				retVal = FrameType.None; // unknown name, assume None
			}
		}

		return retVal;
	}
}
