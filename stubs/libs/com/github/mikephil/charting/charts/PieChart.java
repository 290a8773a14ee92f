// Stand-in for MPAndroidChart (com.github.mikephil.charting) written from the app's calls.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

/** Draws the data set as pie slices around a hole, with values on the slices and a legend at the right. */
public class PieChart extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Legend legend = new Legend();
    private final ViewPortHandler viewPort = new ViewPortHandler();
    private final float density;
    private PieData data;
    /**
     * rotationEnabled and drawCenterText are stored but never read: this stub neither turns the
     * pie on a drag nor draws text in the hole, both of which the library can do.
     */
    private boolean usePercent, drawHole = true, rotationEnabled = true, highlightPerTap = true, drawCenterText = true;
    private float[] extraOffsets = {0, 0, 0, 0};
    /**
     * friction is never read either; in the library it slows the spin after a flung rotation.
     */
    private float holeRadius = 50f, transparentRadius = 55f, rotationAngle = 270f, friction = 0.9f, phase = 1f;
    private int holeColor = Color.WHITE, transparentColor = Color.WHITE, transparentAlpha = 100, highlighted = -1;
    private float[] angles = new float[0];

    public PieChart(Context context) { this(context, null); }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
    }

    public void setUsePercentValues(boolean use) { usePercent = use; }

    public void setExtraOffsets(float left, float top, float right, float bottom) { extraOffsets = new float[]{left, top, right, bottom}; }

    public void setDragDecelerationFrictionCoef(float coef) { friction = coef; }

    public void setDrawHoleEnabled(boolean enabled) { drawHole = enabled; }

    public void setHoleColor(int color) { holeColor = color; }

    public void setTransparentCircleColor(int color) { transparentColor = color; }

    public void setTransparentCircleAlpha(int alpha) { transparentAlpha = alpha; }

    public void setHoleRadius(float percent) { holeRadius = percent; }

    public void setTransparentCircleRadius(float percent) { transparentRadius = percent; }

    public void setDrawCenterText(boolean enabled) { drawCenterText = enabled; }

    public void setRotationAngle(float angle) { rotationAngle = angle; }

    public void setRotationEnabled(boolean enabled) { rotationEnabled = enabled; }

    public void setHighlightPerTapEnabled(boolean enabled) { highlightPerTap = enabled; }

    public void setData(PieData data) {
        this.data = data;
        highlighted = -1;
        invalidate();
    }

    public Legend getLegend() { return legend; }

    /** Lets the slices grow from nothing to their full size. */
    public void animateY(int durationMillis, Easing.EasingOption easing) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(durationMillis);
        animator.addUpdateListener(a -> {
            phase = easing.ease((float) a.getAnimatedValue());
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) return;
        PieDataSet set = data.getDataSet();
        List<PieEntry> entries = set.getEntries();
        float total = 0;
        for (PieEntry e : entries) total += e.getY();
        float textSize = data.getValueTextSize() * density;
        paint.setTextSize(textSize);
        float legendWidth = 0;
        if (legend.getPosition() == Legend.LegendPosition.RIGHT_OF_CHART) {
            for (PieEntry e : entries) legendWidth = Math.max(legendWidth, paint.measureText(String.valueOf(e.getLabel())));
            legendWidth += textSize * 2 + legend.getXEntrySpace() * density;
        }
        float shift = set.getSelectionShift() * density;
        viewPort.left = extraOffsets[0] * density;
        viewPort.top = extraOffsets[1] * density;
        viewPort.right = getWidth() - extraOffsets[2] * density - legendWidth;
        viewPort.bottom = getHeight() - extraOffsets[3] * density;
        float cx = (viewPort.left + viewPort.right) / 2, cy = (viewPort.top + viewPort.bottom) / 2;
        float radius = Math.min(viewPort.right - viewPort.left, viewPort.bottom - viewPort.top) / 2 - shift;
        if (radius <= 0) return;
        angles = new float[entries.size() + 1];
        float angle = rotationAngle;
        angles[0] = angle;
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < entries.size(); i++) {
            float sweep = total == 0 ? 0 : entries.get(i).getY() / total * 360f * phase;
            float r = radius + (i == highlighted ? shift : 0);
            paint.setColor(set.getColor(i));
            canvas.drawArc(new RectF(cx - r, cy - r, cx + r, cy + r), angle, sweep, true, paint);
            angle += sweep;
            angles[i + 1] = angle;
        }
        if (set.getSliceSpace() > 0 && entries.size() > 1) {
            paint.setColor(holeColor);
            paint.setStrokeWidth(set.getSliceSpace() * density);
            for (int i = 0; i < entries.size(); i++) {
                double a = Math.toRadians(angles[i]);
                canvas.drawLine(cx, cy, cx + (float) Math.cos(a) * (radius + shift), cy + (float) Math.sin(a) * (radius + shift), paint);
            }
        }
        if (drawHole) {
            paint.setColor(transparentColor);
            paint.setAlpha(transparentAlpha);
            canvas.drawCircle(cx, cy, radius * transparentRadius / 100f, paint);
            paint.setColor(holeColor);
            canvas.drawCircle(cx, cy, radius * holeRadius / 100f, paint);
        }
        paint.setTextAlign(Paint.Align.CENTER);
        float labelRadius = drawHole ? radius * (1 + holeRadius / 100f) / 2 : radius * 0.7f;
        for (int i = 0; i < entries.size(); i++) {
            PieEntry e = entries.get(i);
            if (e.getY() == 0 || phase < 1f) continue;
            float value = usePercent && total != 0 ? e.getY() / total * 100f : e.getY();
            // Without a formatter this stub prints String.valueOf, e.g. 25.0 for an entry of 25,
            // whereas the library falls back to its default value formatter.
            String text = data.getValueFormatter() != null
                    ? data.getValueFormatter().getFormattedValue(value, e, 0, viewPort) : String.valueOf(value);
            double mid = Math.toRadians((angles[i] + angles[i + 1]) / 2);
            paint.setColor(data.getValueTextColor());
            canvas.drawText(text, cx + (float) Math.cos(mid) * labelRadius, cy + (float) Math.sin(mid) * labelRadius + textSize / 3, paint);
        }
        if (legendWidth > 0) {
            paint.setTextAlign(Paint.Align.LEFT);
            float x = viewPort.right + legend.getXEntrySpace() * density, y = viewPort.top + legend.getYOffset() * density;
            for (int i = 0; i < entries.size(); i++) {
                y += textSize + legend.getYEntrySpace() * density + textSize / 2;
                paint.setColor(set.getColor(i));
                canvas.drawRect(x, y - textSize * 0.8f, x + textSize * 0.8f, y, paint);
                paint.setColor(Color.DKGRAY);
                canvas.drawText(String.valueOf(entries.get(i).getLabel()), x + textSize * 1.3f, y, paint);
            }
        }
    }

    /** A tap on a slice lifts it out of the pie; a second tap puts it back. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Drags are not followed: a move is ignored and only the release point is tested as a tap,
        // unlike the library, which rotates the pie on a drag when rotation is enabled.
        if (!highlightPerTap || data == null || angles.length < 2) return super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_DOWN) return true;
        if (event.getAction() != MotionEvent.ACTION_UP) return false;
        float cx = (viewPort.left + viewPort.right) / 2, cy = (viewPort.top + viewPort.bottom) / 2;
        float touch = (float) Math.toDegrees(Math.atan2(event.getY() - cy, event.getX() - cx));
        int hit = -1;
        for (int i = 0; i + 1 < angles.length; i++) {
            float rel = ((touch - angles[i]) % 360 + 360) % 360;
            if (rel < angles[i + 1] - angles[i]) hit = i;
        }
        highlighted = hit == highlighted ? -1 : hit;
        invalidate();
        return performClick();
    }

    @Override
    public boolean performClick() { return super.performClick(); }
}
