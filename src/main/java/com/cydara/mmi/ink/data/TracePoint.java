/*
 * Mutable pair of int coordinates for one point of an ink trace; the fields are public, and the
 * no-argument constructor leaves both at 0.
 */
package com.cydara.mmi.ink.data;

/**
 * represents a point of the trace.
 */

public final class TracePoint {
    
    /**
     * Represents the X position.
     */
    public int x;
    
    /**
     * Represents the Y position.
     */
    public int y;
    
    /**
     * Constructs a new <code>TracePoint</code>.
     */
    public TracePoint() {
    }
    
    /**
     * Constructs a new <code>TracePoint</code>.
     * @param x The x.
     * @param y The y.
     */
    public TracePoint(int x, int y) {
        // Coordinates are plain ints with no range check.
        this.x = x;
        this.y = y;
    }
}
