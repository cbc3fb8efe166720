package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

/**
 * Stand-in for MPAndroidChart: a bar chart View. Each entry of each data set is a bar in the set's
 * colour (with its outline and value), under x labels from the x axis' formatter, next to the
 * left (and right) axis' labels, above or below the legend. When a visible x range is set, only
 * that much of the x axis is shown; dragging sideways scrolls it. setDrawBarShadow, setFitBars
 * and setPinchZoom are kept without effect.
 */
public class BarChart extends Chart<BarData> {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private boolean drawValueAboveBar = true;
    private float visibleXRangeMaximum = 0f;
    /**
     * Left end of the shown x window; kept inside the axis range when drawing.
     */
    private float viewLeft = Float.NaN;
    private float pixelsPerX = 0f;
    private float lastTouchX;

    public BarChart(Context context) {
        super(context);
    }

    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    public void setDrawValueAboveBar(boolean enabled) { this.drawValueAboveBar = enabled; }
    public void setDrawBarShadow(boolean enabled) { }
    public void setFitBars(boolean enabled) { }
    public void setPinchZoom(boolean enabled) { }

    /**
     * At most maxXRange x units are shown at once (there is no zoom, so minXRange is not used).
     */
    public void setVisibleXRange(float minXRange, float maxXRange) {
        this.visibleXRangeMaximum = maxXRange;
        invalidate();
    }

    /**
     * Moves the shown x window to start at xValue, at once (as far as the axis range allows, so a
     * value at the end shows the last part of the chart).
     */
    public void moveViewToAnimated(float xValue, float yValue, YAxis.AxisDependency axis, long duration) {
        this.viewLeft = xValue;
        invalidate();
    }

    /**
     * Puts the i-th bars of all data sets side by side into group i, which starts at
     * fromX + i * (sets * (barWidth + barSpace) + groupSpace), with half of groupSpace at each side
     * of the group and half of barSpace at each side of each bar.
     */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        List<BarDataSet> sets = data.getDataSets();
        float barWidth = data.getBarWidth();
        float groupWidth = sets.size() * (barWidth + barSpace) + groupSpace;
        int groups = 0;
        for (BarDataSet set : sets) {
            groups = Math.max(groups, set.getEntries().size());
        }
        for (int i = 0; i < groups; i++) {
            float x = fromX + i * groupWidth + groupSpace / 2;
            for (BarDataSet set : sets) {
                x += barSpace / 2;
                if (i < set.getEntries().size()) {
                    set.getEntries().get(i).setX(x + barWidth / 2);
                }
                x += barWidth + barSpace / 2;
            }
        }
        invalidate();
    }

    @Override
    protected boolean isEmpty() {
        for (BarDataSet set : data.getDataSets()) {
            if (!set.getEntries().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void collectLegendEntries(List<String> labels, List<Integer> colors) {
        for (BarDataSet set : data.getDataSets()) {
            labels.add(set.getLabel());
            colors.add(set.getColor());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastTouchX = event.getX();
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && pixelsPerX > 0) {
            viewLeft -= (event.getX() - lastTouchX) / pixelsPerX;
            lastTouchX = event.getX();
            invalidate();
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Step between two y labels: the granularity, made coarser so there are at most 6 steps.
     */
    private static float yStep(AxisBase axis, float min, float max) {
        float granularity = axis.getGranularity() > 0 ? axis.getGranularity() : 1f;
        return (float) Math.ceil((max - min) / 6f / granularity) * granularity;
    }

    private float yLabelsWidth(YAxis axis, float min, float max, float step) {
        if (!axis.isEnabled() || !axis.isDrawLabelsEnabled()) {
            return 0;
        }
        paint.setTextSize(dp(axis.getTextSize()));
        float width = 0;
        for (int k = (int) Math.ceil(min / step); k * step <= max; k++) {
            width = Math.max(width, paint.measureText(axis.getFormattedLabel(k * step)));
        }
        return width + dp(6);
    }

    @Override
    protected void drawChart(Canvas canvas, RectF area) {
        float barWidth = data.getBarWidth();
        float dataMinX = Float.MAX_VALUE;
        float dataMaxX = -Float.MAX_VALUE;
        float dataMinY = 0;
        float dataMaxY = 0;
        for (BarDataSet set : data.getDataSets()) {
            for (BarEntry e : set.getEntries()) {
                dataMinX = Math.min(dataMinX, e.getX() - barWidth / 2);
                dataMaxX = Math.max(dataMaxX, e.getX() + barWidth / 2);
                dataMinY = Math.min(dataMinY, e.getY());
                dataMaxY = Math.max(dataMaxY, e.getY());
            }
        }
        float xMin = xAxis.getAxisMinimum(dataMinX);
        float xMax = Math.max(xAxis.getAxisMaximum(dataMaxX), xMin + 1);
        float yMin = axisLeft.getAxisMinimum(dataMinY);
        float yMax = Math.max(axisLeft.getAxisMaximum(dataMaxY), yMin + 1);
        float range = xMax - xMin;
        if (visibleXRangeMaximum > 0 && visibleXRangeMaximum < range) {
            range = visibleXRangeMaximum;
        }
        if (Float.isNaN(viewLeft)) {
            viewLeft = xMin;
        }
        viewLeft = Math.max(xMin, Math.min(viewLeft, xMax - range));
        float viewRight = viewLeft + range;

        // The content rectangle is what is left after the axis labels.
        RectF content = new RectF(area);
        paint.setTextSize(dp(xAxis.getTextSize()));
        float xLabelHeight = xAxis.isEnabled() && xAxis.isDrawLabelsEnabled() ? paint.getFontSpacing() + dp(4) : 0;
        boolean xBottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        if (xBottom) {
            content.bottom -= xLabelHeight;
        } else {
            content.top += xLabelHeight;
        }
        float step = yStep(axisLeft, yMin, yMax);
        content.left += yLabelsWidth(axisLeft, yMin, yMax, step);
        content.right -= yLabelsWidth(axisRight, yMin, yMax, step);
        pixelsPerX = content.width() / range;
        float pixelsPerY = content.height() / (yMax - yMin);
        float left = viewLeft;

        canvas.save();
        canvas.clipRect(content.left, area.top, content.right, area.bottom);
        paint.setStyle(Paint.Style.STROKE);
        float granularity = xAxis.getGranularity() > 0 ? xAxis.getGranularity() : 1f;
        if (xAxis.isEnabled() && xAxis.isDrawGridLinesEnabled()) {
            paint.setColor(xAxis.getGridColor());
            paint.setStrokeWidth(dp(xAxis.getGridLineWidth()));
            for (int k = (int) Math.ceil(left / granularity); k * granularity <= viewRight; k++) {
                float px = content.left + (k * granularity - left) * pixelsPerX;
                canvas.drawLine(px, content.top, px, content.bottom, paint);
            }
        }
        if (axisLeft.isEnabled() && axisLeft.isDrawGridLinesEnabled()) {
            paint.setColor(axisLeft.getGridColor());
            paint.setStrokeWidth(dp(axisLeft.getGridLineWidth()));
            for (int k = (int) Math.ceil(yMin / step); k * step <= yMax; k++) {
                float py = content.bottom - (k * step - yMin) * pixelsPerY;
                canvas.drawLine(content.left, py, content.right, py, paint);
            }
        }

        float base = content.bottom - (Math.max(yMin, Math.min(0, yMax)) - yMin) * pixelsPerY;
        for (BarDataSet set : data.getDataSets()) {
            paint.setStrokeWidth(dp(set.getBarBorderWidth()));
            for (BarEntry e : set.getEntries()) {
                float barLeft = content.left + (e.getX() - barWidth / 2 - left) * pixelsPerX;
                float barRight = barLeft + barWidth * pixelsPerX;
                float top = Math.max(content.top, content.bottom - (e.getY() - yMin) * pixelsPerY);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getColor());
                canvas.drawRect(barLeft, Math.min(top, base), barRight, Math.max(top, base), paint);
                if (set.getBarBorderWidth() > 0) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(set.getBarBorderColor());
                    canvas.drawRect(barLeft, Math.min(top, base), barRight, Math.max(top, base), paint);
                }
                if (data.isDrawValuesEnabled()) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(data.getValueTextColor());
                    paint.setTextSize(dp(set.getValueTextSize()));
                    paint.setTextAlign(Paint.Align.CENTER);
                    float baseline = top - dp(3);
                    if (!drawValueAboveBar || baseline + paint.ascent() < area.top) {
                        baseline = top + dp(3) - paint.ascent();
                    }
                    canvas.drawText(formatValue(e.getY()), (barLeft + barRight) / 2, baseline, paint);
                }
            }
        }
        canvas.restore();

        paint.setStyle(Paint.Style.STROKE);
        if (xAxis.isEnabled() && xAxis.isDrawAxisLineEnabled()) {
            paint.setColor(xAxis.getAxisLineColor());
            paint.setStrokeWidth(dp(xAxis.getAxisLineWidth()));
            float py = xBottom ? content.bottom : content.top;
            canvas.drawLine(content.left, py, content.right, py, paint);
        }
        if (axisLeft.isDrawZeroLineEnabled() && yMin <= 0 && yMax >= 0) {
            paint.setColor(axisLeft.getZeroLineColor());
            paint.setStrokeWidth(dp(axisLeft.getZeroLineWidth()));
            canvas.drawLine(content.left, base, content.right, base, paint);
        }
        drawYAxis(canvas, axisLeft, content, content.left, Paint.Align.RIGHT, yMin, yMax, step, pixelsPerY);
        drawYAxis(canvas, axisRight, content, content.right, Paint.Align.LEFT, yMin, yMax, step, pixelsPerY);

        if (xAxis.isEnabled() && xAxis.isDrawLabelsEnabled()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(xAxis.getTextColor());
            paint.setTextSize(dp(xAxis.getTextSize()));
            paint.setTextAlign(Paint.Align.CENTER);
            float baseline = xBottom ? content.bottom + dp(2) - paint.ascent() : content.top - dp(2) - paint.descent();
            float lastRight = -Float.MAX_VALUE;
            for (int k = (int) Math.floor(left / granularity); k * granularity <= viewRight; k++) {
                float value = k * granularity + (xAxis.isCenterAxisLabelsEnabled() ? granularity / 2 : 0);
                if (value < left || value > viewRight || value > xMax) {
                    continue;
                }
                String label = xAxis.getFormattedLabel(value);
                float half = paint.measureText(label) / 2;
                float px = content.left + (value - left) * pixelsPerX;
                if (xAxis.isAvoidFirstLastClippingEnabled()) {
                    px = Math.max(area.left + half, Math.min(px, area.right - half));
                }
                if (px - half >= lastRight) {
                    canvas.drawText(label, px, baseline, paint);
                    lastRight = px + half + dp(4);
                }
            }
        }
    }

    /**
     * Draws an enabled y axis' line and labels at x = atX, the labels on the side given by align.
     */
    private void drawYAxis(Canvas canvas, YAxis axis, RectF content, float atX, Paint.Align align,
                           float min, float max, float step, float pixelsPerY) {
        if (!axis.isEnabled()) {
            return;
        }
        if (axis.isDrawAxisLineEnabled()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(axis.getAxisLineColor());
            paint.setStrokeWidth(dp(axis.getAxisLineWidth()));
            canvas.drawLine(atX, content.top, atX, content.bottom, paint);
        }
        if (axis.isDrawLabelsEnabled()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(axis.getTextColor());
            paint.setTextSize(dp(axis.getTextSize()));
            paint.setTextAlign(align);
            float x = align == Paint.Align.RIGHT ? atX - dp(3) : atX + dp(3);
            for (int k = (int) Math.ceil(min / step); k * step <= max; k++) {
                float py = content.bottom - (k * step - min) * pixelsPerY;
                canvas.drawText(axis.getFormattedLabel(k * step), x, py - (paint.ascent() + paint.descent()) / 2, paint);
            }
        }
    }
}
