// Stand-in for MPAndroidChart's Entry (no registry serves MPAndroidChart): written from this project's callers.
package com.github.mikephil.charting.data;

/** A value at a position (x index) of a chart. */
public class Entry {
    private final float val;
    private final int xIndex;

    public Entry(float val, int xIndex) {
        this.val = val;
        this.xIndex = xIndex;
    }

    public float getVal() {
        return val;
    }

    public int getXIndex() {
        return xIndex;
    }
}
