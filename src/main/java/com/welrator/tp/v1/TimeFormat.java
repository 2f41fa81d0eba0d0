package com.welrator.tp.v1;

/**
 * Defines the format of displayed time
 */
public enum TimeFormat {

    /**
     * Format only hours and minutes
     */
    HhMm,
    /**
     * Format hours, minutes and seconds
     */
    HhMmSs;

    /**
     * Converts value to TimeFormat.
     * @return result value or null if unknown
     */
    public static TimeFormat valueOf(int ordinal) {
        // Out-of-range ordinals, negatives included, give null instead of throwing.
        return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : null;
    }

    /**
     * Converts value to TimeFormat.
     * @return result value or null if unknown
     */
    public static TimeFormat valueOf(Number ordinal) {
        // A null gives null. Fractions truncate through intValue, so 1.9 maps to HhMmSs.
        return ordinal != null && ordinal.intValue() >= 0 && ordinal.intValue() < values().length ? values()[ordinal.intValue()] : null;
    }

}
