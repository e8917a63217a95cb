/*
 * Holds the properties of one trace channel together with its raw text, and turns that text into
 * points. parseTrace splits traceData on commas, then splits each piece on spaces, taking the
 * first two tokens as the integer x and y of a TracePoint; "10 20,30 40" gives (10,20) and
 * (30,40). A malformed piece is logged and skipped, so the result can hold fewer points than there
 * are pieces.
 */
package com.cydara.mmi.ink.data;

import com.cydara.mmi.log.Logger;

import java.util.StringTokenizer;
import java.util.Vector;

public final class TraceInfo {

    public String label;
    public String unit;
    public int sampleRate;
    public int channelCount;
    public int bitDepth;
    public String traceData;

    public TraceInfo() {
        sampleRate = 1;
        channelCount = 1;
        bitDepth = 0;
        traceData = new String();
    }

    public final Vector parseTrace(Logger logger) {
        Vector vector = new Vector();
        StringTokenizer newToken = new StringTokenizer(traceData, ",");
        String nextToken = null;
        while (newToken.hasMoreTokens()) {
            try {
                nextToken = newToken.nextToken();
                StringTokenizer value = new StringTokenizer(nextToken, " ");
                TracePoint newPoint = new TracePoint();
                // Tokens after the second in a piece are ignored, so "5 6 7" yields (5,6).
                newPoint.x = Integer.parseInt(value.nextToken());
                newPoint.y = Integer.parseInt(value.nextToken());
                vector.add(newPoint);
            } catch (Exception ex) {
                logger.error("Exception in splitting Data in Trace : %s", nextToken);
            }
        }
        return vector;
    }
}
