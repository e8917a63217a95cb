package com.cydara.mmi.ink.data;

/**
 * represents a point of the trace.
 */

public final class Point2 {
    
    /**
     * Represents the X position.
     */
    public int x;
    
    /**
     * Represents the Y position.
     */
    public int y;
    
    /**
     * Constructs a new <code>Point2</code>.
     */
    public Point2() {
    }
    
    /**
     * Constructs a new <code>Point2</code>.
     * @param x The x.
     * @param y The y.
     */
    public Point2(int x, int y) {
        // Coordinates are plain ints with no range check.
        this.x = x;
        this.y = y;
    }
}
