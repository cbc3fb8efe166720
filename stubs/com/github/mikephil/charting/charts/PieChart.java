package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.List;

/**
 * Stand-in for MPAndroidChart: a pie chart View. Slices go clockwise from the top, each sized by
 * its share of the total and drawn in the data set's colour for it, with its label and value in
 * the middle of the slice; a hole (of holeRadius percent of the radius) and a translucent ring
 * around it up to transparentCircleRadius percent. setDrawCenterText is kept without effect.
 */
public class PieChart extends Chart<PieData> {

    private float holeRadius = 50f;
    private float transparentCircleRadius = 55f;
    private int holeColor = Color.WHITE;
    private boolean drawEntryLabels = true;
    private int entryLabelColor = Color.WHITE;
    private float entryLabelTextSize = 13f;

    /**
     * This stub sets up no touch handling, so the pie neither turns nor highlights a slice when
     * touched, unlike MPAndroidChart's PieChart, where both are on by default.
     */
    public PieChart(Context context) {
        super(context);
    }

    public void setDrawCenterText(boolean enabled) { }

    /**
     * Radius of the hole in percent of the pie's radius.
     */
    public void setHoleRadius(float percent) { this.holeRadius = percent; }
    public void setTransparentCircleRadius(float percent) { this.transparentCircleRadius = percent; }
    public void setHoleColor(int color) { this.holeColor = color; }
    public void setDrawEntryLabels(boolean enabled) { this.drawEntryLabels = enabled; }
    public void setEntryLabelColor(int color) { this.entryLabelColor = color; }

    /**
     * Size in dp of the slice labels.
     */
    public void setEntryLabelTextSize(float size) { this.entryLabelTextSize = size; }

    private float total() {
        float total = 0;
        for (PieEntry entry : data.getDataSet().getEntries()) {
            total += entry.getValue();
        }
        return total;
    }

    @Override
    protected boolean isEmpty() {
        return total() <= 0;
    }

    @Override
    protected void collectLegendEntries(List<String> labels, List<Integer> colors) {
        PieDataSet set = data.getDataSet();
        for (int i = 0; i < set.getEntries().size(); i++) {
            labels.add(set.getEntries().get(i).getLabel());
            colors.add(set.getColor(i));
        }
    }

    @Override
    protected void drawChart(Canvas canvas, RectF area) {
        PieDataSet set = data.getDataSet();
        List<PieEntry> entries = set.getEntries();
        float total = total();
        float radius = Math.min(area.width(), area.height()) / 2 - dp(4);
        float cx = area.centerX();
        float cy = area.centerY();
        float inner = radius * holeRadius / 100f;
        RectF outerOval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        RectF innerOval = new RectF(cx - inner, cy - inner, cx + inner, cy + inner);

        paint.setStyle(Paint.Style.FILL);
        float angle = 270f;
        for (int i = 0; i < entries.size(); i++) {
            float sweep = entries.get(i).getValue() / total * 360f;
            if (sweep <= 0) {
                continue;
            }
            Path path = new Path();
            if (sweep >= 360f) {
                path.setFillType(Path.FillType.EVEN_ODD);
                path.addCircle(cx, cy, radius, Path.Direction.CW);
                path.addCircle(cx, cy, inner, Path.Direction.CW);
            } else {
                path.arcTo(outerOval, angle, sweep, true);
                if (inner > 0) {
                    path.arcTo(innerOval, angle + sweep, -sweep);
                } else {
                    path.lineTo(cx, cy);
                }
                path.close();
            }
            paint.setColor(set.getColor(i));
            canvas.drawPath(path, paint);
            angle += sweep;
        }
        if (inner > 0 && Color.alpha(holeColor) > 0) {
            paint.setColor(holeColor);
            canvas.drawCircle(cx, cy, inner, paint);
        }
        float ring = radius * transparentCircleRadius / 100f;
        if (ring > inner) {
            Path path = new Path();
            path.setFillType(Path.FillType.EVEN_ODD);
            path.addCircle(cx, cy, ring, Path.Direction.CW);
            path.addCircle(cx, cy, inner, Path.Direction.CW);
            paint.setColor(Color.argb(100, 255, 255, 255));
            canvas.drawPath(path, paint);
        }

        paint.setTextAlign(Paint.Align.CENTER);
        float labelRadius = inner > 0 ? (inner + radius) / 2 : radius * 0.6f;
        angle = 270f;
        for (int i = 0; i < entries.size(); i++) {
            PieEntry entry = entries.get(i);
            float sweep = entry.getValue() / total * 360f;
            if (sweep <= 0) {
                continue;
            }
            double middle = Math.toRadians(angle + sweep / 2);
            float x = cx + (float) (labelRadius * Math.cos(middle));
            float y = cy + (float) (labelRadius * Math.sin(middle));
            boolean drawValue = set.isDrawValuesEnabled();
            if (drawEntryLabels && entry.getLabel() != null) {
                paint.setColor(entryLabelColor);
                paint.setTextSize(dp(entryLabelTextSize));
                canvas.drawText(entry.getLabel(), x, drawValue ? y : y - (paint.ascent() + paint.descent()) / 2, paint);
                y += paint.getFontSpacing();
            }
            if (drawValue) {
                paint.setColor(set.getValueTextColor());
                paint.setTextSize(dp(set.getValueTextSize()));
                canvas.drawText(formatValue(entry.getValue()), x, drawEntryLabels ? y : y - (paint.ascent() + paint.descent()) / 2, paint);
            }
            angle += sweep;
        }
    }
}
