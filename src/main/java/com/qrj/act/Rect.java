/*
 * Holds a mutable box in public fields and tests whether it overlaps another box given as a Rect
 * or as four ints.
 */
package com.qrj.act;

/**
 * An axis-aligned box in screen pixels.
 */
public class Rect {
    public int x;
    public int y;
    public int width;
    public int height;

    public Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public boolean intersects(Rect other) {
        return intersects(other.x, other.y, other.width, other.height);
    }

    public boolean intersects(int x, int y, int width, int height) {
        // Edges are half-open, so a box at x 0 with width 10 and one at x 10 do not overlap, since
        // 10 < 10 fails.
        return this.x < x + width && x < this.x + this.width && this.y < y + height && y < this.y + this.height;
    }
}
