// Stand-in for MPAndroidChart's DataSet (no registry serves MPAndroidChart): written from this project's callers.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

/** Entries drawn in the given colours, the i-th value in colour i (repeating). */
public abstract class DataSet<T extends Entry> {
    private final List<T> entries;
    private final String label;
    private int[] colors = {Color.GRAY};
    private boolean drawValues = true;

    public DataSet(List<T> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public List<T> getEntries() {
        return entries;
    }

    public String getLabel() {
        return label;
    }

    public void setColors(int... colors) {
        this.colors = colors;
    }

    public int getColor(int index) {
        return colors[index % colors.length];
    }

    public void setDrawValues(boolean drawValues) {
        this.drawValues = drawValues;
    }

    public boolean isDrawValues() {
        return drawValues;
    }
}
