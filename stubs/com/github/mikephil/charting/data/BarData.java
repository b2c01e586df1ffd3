// Stand-in for MPAndroidChart's BarData (no registry serves MPAndroidChart): written from this project's callers.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class BarData {
    private final List<BarDataSet> dataSets = new ArrayList<BarDataSet>();

    public void addDataSet(BarDataSet dataSet) {
        dataSets.add(dataSet);
    }

    public List<BarDataSet> getDataSets() {
        return dataSets;
    }

    /** Applies to the data sets added so far. */
    public void setDrawValues(boolean drawValues) {
        for (BarDataSet set : dataSets)
            set.setDrawValues(drawValues);
    }
}
