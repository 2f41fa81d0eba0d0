/*
 * Holds a mutable x and y pair; the copy constructor copies both values, so a later change to
 * either point leaves the other unchanged.
 */
package com.welrator.tp.comp;

/**
 * Mutable integer point in page or component coordinates.
 */
public class Point {
    public int x = 0;
    public int y = 0;

    public Point() {
    }

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public Point(Point p) {
        this(p.x, p.y);
    }

    @Override
    public String toString() {
        return "Point[x=" + x + ",y=" + y + "]";
    }
}
