// Stand-in for MPAndroidChart's HorizontalBarChart (no registry serves MPAndroidChart): written from this project's callers.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

/**
 * Bars from left to right, one row per x index from the top; a stacked bar's parts follow each
 * other in the data set's colours. The value axis leaves 10% room above the longest bar.
 */
public class HorizontalBarChart extends Chart<BarData> {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Matrix viewport = new Matrix();
    private boolean drawValueAboveBar = true;
    private boolean drawBarShadow;
    private boolean touchEnabled = true;
    private float maxValue;
    private int rows;

    public HorizontalBarChart(Context context) {
        this(context, null, 0);
    }

    public HorizontalBarChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalBarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** The axis of the rows, at the left. */
    public XAxis getXAxis() {
        return xAxis;
    }

    /** The value axis along the top. */
    public YAxis getAxisLeft() {
        return axisLeft;
    }

    /** The value axis along the bottom. */
    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setDrawValueAboveBar(boolean above) {
        drawValueAboveBar = above;
        invalidate();
    }

    public void setDrawBarShadow(boolean draw) {
        drawBarShadow = draw;
        invalidate();
    }

    /** Whether the chart takes the touches given to it. */
    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return touchEnabled || super.onTouchEvent(event);
    }

    /** Undoes all zooming. */
    public void fitScreen() {
        viewport.reset();
        invalidate();
    }

    /** Scales the drawing by scaleX, scaleY around the point (x, y) in pixels, on top of earlier zooms. */
    public void zoom(float scaleX, float scaleY, float x, float y) {
        viewport.postScale(scaleX, scaleY, x, y);
        invalidate();
    }

    @Override
    public void notifyDataSetChanged() {
        maxValue = 0;
        rows = 0;
        for (BarDataSet set : data == null ? java.util.Collections.<BarDataSet>emptyList() : data.getDataSets())
            for (BarEntry e : set.getEntries()) {
                maxValue = Math.max(maxValue, e.getVal());
                rows = Math.max(rows, e.getXIndex() + 1);
            }
        super.notifyDataSetChanged();
    }

    @Override
    protected void legendItems(List<Integer> colors, List<String> labels) {
        for (BarDataSet set : data.getDataSets()) {
            colors.add(set.getColor(0));
            labels.add(set.getLabel());
        }
    }

    @Override
    protected void drawData(Canvas canvas, RectF area) {
        canvas.save();
        canvas.concat(viewport);
        float rowHeight = area.height() / Math.max(rows, 1), max = maxValue * 1.1f;
        paint.setStyle(Paint.Style.FILL);
        for (BarDataSet set : data.getDataSets())
            for (BarEntry e : set.getEntries()) {
                float top = area.top + rowHeight * (e.getXIndex() + 0.075f), bottom = top + rowHeight * 0.85f;
                if (drawBarShadow) {
                    paint.setColor(Color.argb(40, 0, 0, 0));
                    canvas.drawRect(area.left, top, area.right, bottom, paint);
                }
                float x = area.left;
                float[] vals = e.getVals();
                for (int k = 0; max > 0 && k < vals.length; k++) {
                    float w = area.width() * vals[k] / max;
                    paint.setColor(set.getColor(k));
                    canvas.drawRect(x, top, x + w, bottom, paint);
                    x += w;
                }
                if (set.isDrawValues()) {
                    textPaint.setTextAlign(drawValueAboveBar ? Paint.Align.LEFT : Paint.Align.RIGHT);
                    canvas.drawText(String.valueOf(e.getVal()), drawValueAboveBar ? x + 4 * dp : x - 4 * dp,
                            (top + bottom + textPaint.getTextSize()) / 2, textPaint);
                }
            }
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(dp);
        if (xAxis.isEnabled())
            canvas.drawLine(area.left, area.top, area.left, area.bottom, paint);
        if (axisLeft.isEnabled())
            canvas.drawLine(area.left, area.top, area.right, area.top, paint);
        if (axisRight.isEnabled())
            canvas.drawLine(area.left, area.bottom, area.right, area.bottom, paint);
        canvas.restore();
    }
}
