/*
 * Stand-in for achartengine's BasicStroke: the dash pattern of a series line; SOLID has none.
 */
package org.achartengine.renderer;

public class BasicStroke {
    public static final BasicStroke SOLID = new BasicStroke(null);

    private final float[] mIntervals;

    public BasicStroke(float[] intervals) {
        mIntervals = intervals;
    }

    public float[] getIntervals() {
        return mIntervals;
    }
}
