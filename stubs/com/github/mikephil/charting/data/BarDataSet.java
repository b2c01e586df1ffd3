// Stand-in for MPAndroidChart's BarDataSet (no registry serves MPAndroidChart): written from this project's callers.
package com.github.mikephil.charting.data;

import java.util.List;

/** Bars; the colours apply to the parts of each stacked bar. */
public class BarDataSet extends DataSet<BarEntry> {

    public BarDataSet(List<BarEntry> entries, String label) {
        super(entries, label);
    }
}
