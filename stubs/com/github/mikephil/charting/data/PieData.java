// Stand-in for MPAndroidChart's PieData (no registry serves MPAndroidChart): written from this project's callers.
package com.github.mikephil.charting.data;

/** One data set with a name per x index (the slice labels). */
public class PieData {
    private final String[] xVals;
    private PieDataSet dataSet;

    public PieData(String[] xVals) {
        this.xVals = xVals;
    }

    public void setDataSet(PieDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public PieDataSet getDataSet() {
        return dataSet;
    }

    public String[] getXVals() {
        return xVals;
    }
}
