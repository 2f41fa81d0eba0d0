package com.welrator.tp.comp;

/**
 * Mutable colour held as a single packed ARGB int; equality and hashing use only that int.
 */
public class Color {
    /** Color in ARGB format*/
    public int argb = 0;

    /** {@code Color} from RGB values.
     * @param r the value of the red component, {@code 0..255}
     * @param g the value of the green component, {@code 0..255}
     * @param b the value of the blue component, {@code 0..255} */
    public Color(int r, int g, int b) {
        // Each component is masked to its low 8 bits, so 256 wraps to 0, and alpha is forced
        // opaque. Example: (255, 128, 0) gives 0xFFFF8000.
        this.argb = 0xff000000 | ((r & 0xff) << 16) | ((g & 0xff) << 8) | (b & 0xff);
    }

    /** {@code Color} from RGBA values.
     * @param r the value of the red component, {@code 0..255}
     * @param g the value of the green component, {@code 0..255}
     * @param b the value of the blue component, {@code 0..255}
     * @param a the alpha component, {@code 0..255} */
    public Color(int r, int g, int b, int a) {
        this.argb = (a << 24) | ((r & 0xff) << 16) | ((g & 0xff) << 8) | (b & 0xff);
    }

    /** @return the value of the alpha component, {@code 0..255} */
    final public int getAlpha() {
        return (argb >> 24) & 0xff;
    }

    /** @return the value of the red component, {@code 0..255} */
    final public int getRed() {
        return (argb >> 16) & 0xff;
    }

    /** @return the value of the green component, {@code 0..255} */
    final public int getGreen() {
        return (argb >> 8) & 0xff;
    }

    /** @return the value of the blue component, {@code 0..255} */
    final public int getBlue() {
        return argb & 0xff;
    }

    /** @return {@code true} when color has transparency, otherwise {@code false} */
    final public boolean hasAlpha() {
        // Any alpha below 255 counts as transparent, including 254.
        return getAlpha() != 255;
    }

    @Override
    public int hashCode() {
        // Depends only on argb, so it stays consistent with equals.
        return argb + 41;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null && getClass() == obj.getClass()) {
            Color color = (Color) obj;
            return argb == color.argb;
        }
        return false;
    }

    @Override
    public String toString() {
        return "Color[a=" + getAlpha() + ",r=" + getRed() + ",g=" + getGreen() + ",b=" + getBlue() + "]";
    }

    /**
     * Null-tolerant comparison: two nulls are equal, and one null is never equal to a colour.
     */
    public static boolean equals(Color a, Color b) {
        boolean res = true;

        if (a != b) {
            if (a == null || b == null) {
                res = false;
            } else {
                res = a.argb == b.argb;
            }
        }

        return res;
    }

}
