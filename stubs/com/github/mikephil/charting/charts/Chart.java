// Stand-in for MPAndroidChart's chart base (no registry serves MPAndroidChart): written from this project's callers.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;

import java.util.List;

/** A View drawing its data into its area, with an optional legend row and description below. */
public abstract class Chart<T> extends View {
    protected T data;
    private String description = "";
    private final Legend legend = new Legend();
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final float dp;

    Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        dp = context.getResources().getDisplayMetrics().density;
        textPaint.setTextSize(12 * dp);
    }

    public void setData(T data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /** Takes up changes of the data. */
    public void notifyDataSetChanged() {
        invalidate();
    }

    public void setDescription(String description) {
        this.description = description;
        invalidate();
    }

    public Legend getLegend() {
        return legend;
    }

    /** Draws the data into area. */
    protected abstract void drawData(Canvas canvas, RectF area);

    /** Gives one colour and label per legend item. */
    protected abstract void legendItems(List<Integer> colors, List<String> labels);

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float pad = 4 * dp, bottom = getHeight() - pad, size = textPaint.getTextSize();
        if (data != null) {
            if (legend.isEnabled()) {
                List<Integer> colors = new java.util.ArrayList<Integer>();
                List<String> labels = new java.util.ArrayList<String>();
                legendItems(colors, labels);
                textPaint.setTextAlign(Paint.Align.LEFT);
                paint.setStyle(Paint.Style.FILL);
                float x = pad;
                for (int i = 0; i < colors.size(); i++) {
                    paint.setColor(colors.get(i));
                    canvas.drawRect(x, bottom - size, x + size, bottom, paint);
                    x += size * 1.5f;
                    canvas.drawText(labels.get(i), x, bottom, textPaint);
                    x += textPaint.measureText(labels.get(i)) + size;
                }
                bottom -= size * 1.5f;
            }
            drawData(canvas, new RectF(pad, pad, getWidth() - pad, bottom));
        }
        if (description != null && description.length() > 0) {
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, getWidth() - pad, getHeight() - pad, textPaint);
        }
    }
}
