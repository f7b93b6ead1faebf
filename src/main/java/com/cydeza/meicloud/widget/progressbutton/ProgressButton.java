/*
 * Draws a round transfer control in code: a grey ring, a blue arc for progress, and a centre mark
 * chosen by showModel. setProgress and setShowModel only store a value and invalidate, and onDraw
 * reads both on every pass.
 */
package com.cydeza.meicloud.widget.progressbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.cydeza.meicloud.R;

/**
 * Round transfer button with a progress ring. Show model: 0 paused or failed (play mark),
 * 1 running (pause mark and ring), 2 waiting (pause mark), 3 ring with the percentage.
 */
public class ProgressButton extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final Path path = new Path();
    /**
     * Always 0..100 once set through setProgress.
     */
    private int progress;
    /**
     * Default 1 draws the arc and pause mark; any value other than 0 or 3 draws the pause mark,
     * and only 1 and 3 draw the arc.
     */
    private int showModel = 1;

    public ProgressButton(Context context) {
        this(context, null);
    }

    public ProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgress(int progress) {
        // 130 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setShowModel(int showModel) {
        this.showModel = showModel;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (30 * getResources().getDisplayMetrics().density);
        // 30 dp unless the parent's spec forces a size; resolveSize also shrinks it to an AT_MOST
        // bound.
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = 2 * getResources().getDisplayMetrics().density;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // Keeps a stroke's width inside the bounds so the ring is not clipped; on a non-square
        // view the shorter half sets the radius.
        float r = Math.min(cx, cy) - stroke;
        int blue = ContextCompat.getColor(getContext(), R.color.c_316bfe);
        oval.set(cx - r, cy - r, cx + r, cy + r);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.c_dadada));
        canvas.drawOval(oval, paint);
        paint.setColor(blue);
        if (showModel == 1 || showModel == 3) {
            // Starts at -90 degrees, the top, and sweeps clockwise 3.6 degrees per percent, so 25
            // sweeps 90 degrees.
            canvas.drawArc(oval, -90, progress * 3.6f, false, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        // m is half the size of the centre mark, a third of the radius.
        float m = r / 3;
        if (showModel == 0) {
            path.reset();
            // Right-pointing triangle whose left edge sits only 0.7m left of centre, pulling its
            // visual middle near cx.
            path.moveTo(cx - m * 0.7f, cy - m);
            path.lineTo(cx + m, cy);
            path.lineTo(cx - m * 0.7f, cy + m);
            path.close();
            canvas.drawPath(path, paint);
        } else if (showModel == 3) {
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(r * 0.7f);
            // Baseline lowered by a quarter radius so the text sits about mid-circle; paint is
            // still blue and FILL here.
            canvas.drawText(progress + "%", cx, cy + r * 0.25f, paint);
        } else {
            // Two bars each 2m/3 wide with a 2m/3 gap; m = 9 gives bars cx-9..cx-3 and cx+3..cx+9.
            canvas.drawRect(cx - m, cy - m, cx - m / 3, cy + m, paint);
            canvas.drawRect(cx + m / 3, cy - m, cx + m, cy + m, paint);
        }
    }
}
