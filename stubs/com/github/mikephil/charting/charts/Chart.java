package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MPAndroidChart: base View of the charts. It keeps the data, draws the no-data text
 * while there is none, and draws the legend, leaving the rest of the view to the chart.
 * setLogEnabled is kept without effect.
 */
public abstract class Chart<T> extends View {

    protected T data;
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Legend legend = new Legend();
    private Description description = new Description();
    private String noDataText = "No chart data available.";
    private int noDataTextColor = Color.rgb(247, 189, 51);

    public Chart(Context context) {
        super(context);
    }

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    public T getData() { return data; }

    /**
     * Removes the data; the chart shows the no-data text again.
     */
    public void clear() {
        this.data = null;
        invalidate();
    }

    public Legend getLegend() { return legend; }
    public Description getDescription() { return description; }
    public void setDescription(Description description) { this.description = description; }

    public void setNoDataText(String text) {
        this.noDataText = text;
        invalidate();
    }

    public void setNoDataTextColor(int color) { this.noDataTextColor = color; }
    public void setLogEnabled(boolean enabled) { }

    /**
     * True when the data has nothing to draw.
     */
    protected abstract boolean isEmpty();

    /**
     * Adds the legend's labels and colours, in order.
     */
    protected abstract void collectLegendEntries(List<String> labels, List<Integer> colors);

    /**
     * Draws the chart into the area the legend left free.
     */
    protected abstract void drawChart(Canvas canvas, RectF area);

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /**
     * A value as drawn on a bar or slice: without ".0" when it is whole.
     */
    protected static String formatValue(float value) {
        return value == (int) value ? String.valueOf((int) value) : String.format("%.1f", value);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStyle(Paint.Style.FILL);
        // Data that is set but has nothing to draw also shows the no-data text in this stub, while
        // MPAndroidChart shows that text only while the data is null.
        if (data == null || isEmpty()) {
            paint.setColor(noDataTextColor);
            paint.setTextSize(dp(12));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        RectF area = new RectF(getPaddingLeft() + dp(5), getPaddingTop() + dp(5),
                getWidth() - getPaddingRight() - dp(5), getHeight() - getPaddingBottom() - dp(5));
        List<String> labels = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        collectLegendEntries(labels, colors);
        drawLegend(canvas, area, labels, colors);
        drawChart(canvas, area);
    }

    /**
     * Draws the legend in the area, in lines, and takes its height off the area unless it is
     * drawn inside (or vertically centred).
     */
    private void drawLegend(Canvas canvas, RectF area, List<String> labels, List<Integer> colors) {
        paint.setTextSize(dp(legend.getTextSize()));
        paint.setTextAlign(Paint.Align.LEFT);
        float formSize = dp(8);
        float formSpace = dp(4);
        float entrySpace = dp(12);
        float lineHeight = paint.getFontSpacing() + dp(legend.getYEntrySpace());
        float maxWidth = area.width() - dp(legend.getXOffset());

        List<List<Integer>> lines = new ArrayList<>();
        List<Float> lineWidths = new ArrayList<>();
        List<Integer> line = new ArrayList<>();
        float width = 0;
        for (int i = 0; i < labels.size(); i++) {
            float entryWidth = formSize + formSpace + paint.measureText(labels.get(i));
            boolean newLine = legend.getOrientation() == Legend.LegendOrientation.VERTICAL
                    || (legend.isWordWrapEnabled() && width + entrySpace + entryWidth > maxWidth);
            if (!line.isEmpty() && newLine) {
                lines.add(line);
                lineWidths.add(width);
                line = new ArrayList<>();
                width = 0;
            }
            width += (line.isEmpty() ? 0 : entrySpace) + entryWidth;
            line.add(i);
        }
        lines.add(line);
        lineWidths.add(width);

        float height = lines.size() * lineHeight;
        float top;
        if (legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP) {
            top = area.top + dp(legend.getYOffset());
        } else if (legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.BOTTOM) {
            top = area.bottom - height - dp(legend.getYOffset());
        } else {
            top = area.centerY() - height / 2;
        }

        for (int k = 0; k < lines.size(); k++) {
            float x;
            if (legend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.LEFT) {
                x = area.left + dp(legend.getXOffset());
            } else if (legend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.RIGHT) {
                x = area.right - lineWidths.get(k) - dp(legend.getXOffset());
            } else {
                x = area.centerX() - lineWidths.get(k) / 2;
            }
            float lineTop = top + k * lineHeight;
            float baseline = lineTop - paint.ascent();
            float middle = lineTop + (paint.descent() - paint.ascent()) / 2;
            for (int i : lines.get(k)) {
                paint.setColor(colors.get(i));
                canvas.drawRect(x, middle - formSize / 2, x + formSize, middle + formSize / 2, paint);
                x += formSize + formSpace;
                paint.setColor(legend.getTextColor());
                canvas.drawText(labels.get(i), x, baseline, paint);
                x += paint.measureText(labels.get(i)) + entrySpace;
            }
        }

        if (!legend.isDrawInsideEnabled()) {
            if (legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP) {
                area.top += height + dp(legend.getYOffset());
            } else if (legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.BOTTOM) {
                area.bottom -= height + dp(legend.getYOffset());
            }
        }
    }
}
