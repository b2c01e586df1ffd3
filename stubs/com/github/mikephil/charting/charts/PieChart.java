// Stand-in for MPAndroidChart's PieChart (no registry serves MPAndroidChart): written from this project's callers.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.util.List;

/**
 * A ring of slices, one per entry, sized in proportion to the entries' values, starting at the
 * top and going clockwise; the hole and the translucent circle are given in percent of the radius.
 */
public class PieChart extends Chart<PieData> {
    private boolean holeColorTransparent;
    private boolean drawSliceText = true;
    private boolean usePercentValues;
    private boolean drawCenterText = true;
    private float holeRadius = 50;
    private float transparentCircleRadius = 55;

    public PieChart(Context context) {
        super(context, null, 0);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setHoleColorTransparent(boolean transparent) {
        holeColorTransparent = transparent;
        invalidate();
    }

    public void setDrawSliceText(boolean draw) {
        drawSliceText = draw;
        invalidate();
    }

    public void setUsePercentValues(boolean usePercent) {
        usePercentValues = usePercent;
        invalidate();
    }

    /** Kept for a center text; this chart is given none. */
    public void setDrawCenterText(boolean draw) {
        drawCenterText = draw;
        invalidate();
    }

    public void setHoleRadius(float percent) {
        holeRadius = percent;
        invalidate();
    }

    public void setTransparentCircleRadius(float percent) {
        transparentCircleRadius = percent;
        invalidate();
    }

    @Override
    protected void legendItems(List<Integer> colors, List<String> labels) {
        PieDataSet set = data.getDataSet();
        for (int i = 0; set != null && i < set.getEntries().size(); i++) {
            colors.add(set.getColor(i));
            labels.add(data.getXVals()[set.getEntries().get(i).getXIndex()]);
        }
    }

    @Override
    protected void drawData(Canvas canvas, RectF area) {
        PieDataSet set = data.getDataSet();
        if (set == null)
            return;
        List<Entry> entries = set.getEntries();
        float total = 0;
        for (Entry e : entries)
            total += e.getVal();
        if (total <= 0)
            return;
        float cx = area.centerX(), cy = area.centerY();
        float r = Math.min(area.width(), area.height()) / 2, hole = r * holeRadius / 100;
        // each slice is a stroke around the hole, so the hole stays empty
        float ring = (r + hole) / 2;
        RectF oval = new RectF(cx - ring, cy - ring, cx + ring, cy + ring);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(r - hole);
        float angle = 270;
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            float sweep = 360 * e.getVal() / total;
            if (sweep <= 0)
                continue;
            Paint slice = new Paint(paint);
            slice.setColor(set.getColor(i));
            canvas.drawArc(oval, angle, sweep, false, slice);
            String text = drawSliceText ? data.getXVals()[e.getXIndex()] + " " : "";
            if (set.isDrawValues())
                text += usePercentValues ? String.format("%.1f %%", 100 * e.getVal() / total) : String.valueOf(e.getVal());
            if (text.trim().length() > 0) {
                double mid = Math.toRadians(angle + sweep / 2);
                canvas.drawText(text.trim(), cx + ring * (float) Math.cos(mid), cy + ring * (float) Math.sin(mid), textPaint);
            }
            angle += sweep;
        }
        if (transparentCircleRadius > holeRadius) {
            float outer = r * transparentCircleRadius / 100;
            paint.setColor(Color.argb(100, 255, 255, 255));
            paint.setStrokeWidth(outer - hole);
            canvas.drawCircle(cx, cy, (outer + hole) / 2, paint);
        }
        if (!holeColorTransparent && hole > 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, hole, paint);
        }
    }
}
