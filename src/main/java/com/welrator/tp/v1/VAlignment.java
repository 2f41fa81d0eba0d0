/*
 * Maps ordinals 0, 1 and 2 to Top, Center and Bottom, returning the given default for any ordinal
 * outside that range.
 */
package com.welrator.tp.v1;

public enum VAlignment
{
    Top, Center, Bottom;

    public static VAlignment valueOf(int ordinal, VAlignment def)
    {
        return ordinal >= 0 && ordinal < VAlignment.values().length ? VAlignment.values()[ordinal] : def;
    }

    public static VAlignment valueOf(Number ordinal, VAlignment def)
    {
        // A null Number also gives the default.
        return ordinal != null && ordinal.intValue() >= 0 && ordinal.intValue() < VAlignment.values().length ? VAlignment.values()[ordinal.intValue()] : def;
    }
}
