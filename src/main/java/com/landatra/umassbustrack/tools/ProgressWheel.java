/*
 * Draws a thin ring and, over it, an arc whose sweep in degrees is the last value given to
 * setProgress, starting at the top. Each setProgress call clamps the value and asks for a redraw,
 * and onDraw then paints both arcs inside the view's current size.
 */
package com.landatra.umassbustrack.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A countdown wheel: a grey ring with progress degrees (0..360) of it drawn over in red, starting
 * at the top.
 */
public class ProgressWheel extends View {
    private int progress = 0;
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused on every draw, so onDraw allocates nothing.
     */
    private final RectF bounds = new RectF();

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(4);
        ringPaint.setColor(Color.LTGRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(4);
        progressPaint.setColor(0xFF881C1C);
    }

    public void setProgress(int progress) {
        // Clamped to 0..360: a value of 400 draws a full circle and -5 draws no arc.
        this.progress = Math.max(0, Math.min(360, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Inset by 3 pixels because the 4-pixel stroke is centred on the path, and half of it
        // would otherwise be clipped at the view's edge.
        bounds.set(3, 3, getWidth() - 3, getHeight() - 3);
        canvas.drawArc(bounds, 0, 360, false, ringPaint);
        // An angle of -90 is the top of the oval, and a positive sweep runs clockwise from there.
        canvas.drawArc(bounds, -90, progress, false, progressPaint);
    }
}
