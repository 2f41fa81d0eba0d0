/*
 * Stores an integer rectangle as an origin plus an extent, and builds every derived value from
 * these four fields. Location and size are returned as new objects, and intersection returns a new
 * rectangle.
 */
package com.welrator.tp.comp;

/**
 * Mutable integer rectangle; right (x + width) and bottom (y + height) are exclusive.
 */
public class Rect {
    public int x = 0;
    public int y = 0;
    public int width = 0;
    public int height = 0;

    public Rect() {
    }

    public Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public Rect(Point origin, Size size) {
        this(origin.x, origin.y, size.width, size.height);
    }

    /**
     * Returns a new Point, so moving it does not move the rectangle.
     */
    public Point getLocation() {
        return new Point(x, y);
    }

    public Size getSize() {
        return new Size(width, height);
    }

    /** @return {@code true} when the point lies inside; right and bottom are outside */
    public boolean contains(Point p) {
        // With x=0 and width=10, the point x=9 is inside and x=10 is outside.
        return p.x >= x && p.y >= y && p.x < x + width && p.y < y + height;
    }

    /** @return {@code true} when the width or the height is 0 or less */
    public boolean isEmpty() {
        return width <= 0 || height <= 0;
    }

    /**
     * @return a new rectangle covering the area both rectangles share; empty when they do not meet.
     *         Neither input changes.
     */
    public Rect intersection(Rect r) {
        int x1 = Math.max(x, r.x);
        int y1 = Math.max(y, r.y);
        // For (0,0,10,10) and (5,5,10,10), x1=y1=5 and x2=y2=10, which gives (5,5,5,5); rectangles
        // that do not meet give a width or height of 0 or less, which isEmpty reports.
        int x2 = Math.min(x + width, r.x + r.width);
        int y2 = Math.min(y + height, r.y + r.height);
        return new Rect(x1, y1, x2 - x1, y2 - y1);
    }

    @Override
    public String toString() {
        return "Rect[x=" + x + ",y=" + y + ",width=" + width + ",height=" + height + "]";
    }
}
