/*
 * Holds a font's family name, point size and bold and italic flags as plain mutable fields, and
 * compares two fonts through a static test that checks all four together.
 */
package com.welrator.tp.comp;

/**
 * Platform independent font description: family name, size in points and style flags.
 */
public class Font {
    protected String name = null;
    /**
     * Stays 0 until setSize is called; the size is kept as a float.
     */
    protected float size = 0;
    protected boolean bold = false;
    protected boolean italic = false;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getSize() {
        return size;
    }

    /**
     * Narrows the double to a float, so equals later compares the stored float values.
     */
    public void setSize(double size) {
        this.size = (float) size;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public boolean isItalic() {
        return italic;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    /**
     * Null-tolerant comparison: two nulls are equal, and one null is never equal to a font.
     */
    public static boolean equals(Font a, Font b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        // Sizes are compared with float ==, and names with equals; two null names count as equal.
        return a.size == b.size && a.bold == b.bold && a.italic == b.italic
                && (a.name == null ? b.name == null : a.name.equals(b.name));
    }
}
