// Stand-in for MPAndroidChart's BarEntry (no registry serves MPAndroidChart): written from this project's callers.
package com.github.mikephil.charting.data;

/** A stacked bar: its value is the sum of its parts. */
public class BarEntry extends Entry {
    private final float[] vals;

    public BarEntry(float[] vals, int xIndex) {
        super(sum(vals), xIndex);
        this.vals = vals;
    }

    private static float sum(float[] vals) {
        float sum = 0;
        for (float v : vals)
            sum += v;
        return sum;
    }

    public float[] getVals() {
        return vals;
    }
}
