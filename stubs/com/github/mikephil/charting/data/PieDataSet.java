// Stand-in for MPAndroidChart's PieDataSet (no registry serves MPAndroidChart): written from this project's callers.
package com.github.mikephil.charting.data;

import android.content.Context;

import java.util.List;

public class PieDataSet extends DataSet<Entry> {

    public PieDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    /** Takes the colours from colour resources. */
    public void setColors(int[] colorIds, Context ctx) {
        int[] colors = new int[colorIds.length];
        for (int i = 0; i < colorIds.length; i++)
            colors[i] = ctx.getResources().getColor(colorIds[i]);
        setColors(colors);
    }
}
