/*
 * Holds a mutable width and height; Rect copies its values in and hands out new Size objects.
 */
package com.welrator.tp.comp;

/**
 * Mutable integer width and height.
 */
public class Size {
    public int width = 0;
    public int height = 0;

    public Size() {
    }

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return "Size[width=" + width + ",height=" + height + "]";
    }
}
