/*
 * Keeps three matrices: baseMatrix fits the drawable centred inside the padded view, suppMatrix
 * holds the user's zoom and pan, and drawMatrix is their product passed to setImageMatrix. Pinch
 * and double tap post scales into suppMatrix and drags post translations. Every change goes
 * through applyMatrix, which clamps the result to the view. A size change or a new drawable
 * rebuilds the base, and onCollapse turns the gestures off and resets the zoom until onExpand.
 */
package com.cydeza.meicloud.widget.imagepreview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView fitted to its bounds that zooms by pinch or double tap (1x to 4x) and pans while
 * zoomed. A single tap and a long press go to the click / long-click listeners.
 */
public class PhotoView extends ImageView {
    private static final float MAX_SCALE = 4f;
    /**
     * A double tap at scale 1 zooms to this; at any zoom above 1 it returns to 1.
     */
    private static final float DOUBLE_TAP_SCALE = 2.5f;

    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final RectF rect = new RectF();
    /**
     * Scratch array reused by getScale so that no array is made per call.
     */
    private final float[] values = new float[9];
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private boolean zoomEnabled = true;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX scale type is needed for setImageMatrix to take effect.
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                // Clamps the total zoom rather than the step. At 3.5x a pinch factor of 1.5 would
                // give 5.25, so the target becomes 4 and the applied factor is 4/3.5, about 1.14.
                float target = Math.max(1f, Math.min(MAX_SCALE, getScale() * factor));
                factor = target / getScale();
                suppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // At scale 1 a drag does nothing, but it is still consumed.
                if (getScale() > 1f) {
                    suppMatrix.postTranslate(-dx, -dy);
                    applyMatrix();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // e.g. at 3x the target is 1 and the factor 1/3 around the tap point; applyMatrix
                // then recentres the image.
                float target = getScale() > 1f ? 1f : DOUBLE_TAP_SCALE;
                float factor = target / getScale();
                suppMatrix.postScale(factor, factor, e.getX(), e.getY());
                applyMatrix();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public void onLongPress(MotionEvent e) {
                performLongClick();
            }
        });
    }

    /** Zoom relative to the fitted image; 1 when not zoomed. */
    public float getScale() {
        suppMatrix.getValues(values);
        // suppMatrix only ever gets uniform scales and translations, so its X scale is the zoom.
        return values[Matrix.MSCALE_X];
    }

    /** Drops any zoom and pan. */
    public void reset() {
        suppMatrix.reset();
        refreshDisplay();
    }

    /** Fits the image to the view's current size again, e.g. after a height change. */
    public void refreshDisplay() {
        Drawable d = getDrawable();
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        baseMatrix.reset();
        // With no drawable, no laid-out size, or a drawable without an intrinsic size (such as a
        // plain colour, which reports -1), the base stays identity.
        if (d != null && w > 0 && h > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, w, h), Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    /** The holder has opened to full height: zooming is allowed. */
    public void onExpand() {
        zoomEnabled = true;
    }

    /** The holder has folded: zoom is dropped and stays off until onExpand. */
    public void onCollapse() {
        zoomEnabled = false;
        reset();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // ImageView's constructor can call setImageDrawable before this class's fields are
        // initialised, while suppMatrix is still null.
        if (suppMatrix != null) {
            reset();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        refreshDisplay();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!zoomEnabled) {
            // With zoom off, ImageView handles touches, so clicks still work but there is no zoom
            // or pan.
            return super.onTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);
        // The gesture detector is skipped during a pinch, so a two-finger move does not also pan
        // or count as a tap.
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        // Returning true keeps the later events of the gesture coming to this view.
        return true;
    }

    private void applyMatrix() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        Drawable d = getDrawable();
        if (d != null) {
            // Keeps the image over the view: no gap at an edge while it is larger, centred while smaller.
            rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            drawMatrix.mapRect(rect);
            // Clamped against the full view size, not the padded size used for the base fit.
            float dx = shift(rect.left, rect.right, getWidth());
            float dy = shift(rect.top, rect.bottom, getHeight());
            // Added to suppMatrix as well, so the correction carries into the next gesture instead
            // of being recomputed each time.
            suppMatrix.postTranslate(dx, dy);
            drawMatrix.postTranslate(dx, dy);
        }
        setImageMatrix(drawMatrix);
    }

    private static float shift(float start, float end, int size) {
        // An image no larger than the view is centred: 0..600 in a 1000px view shifts by
        // (1000-600)/2 - 0 = 200.
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        }
        // A larger image with a gap at the start moves back by it: start 50 gives -50. A gap at
        // the end moves it forward: end 900 in 1000 gives +100.
        if (start > 0) {
            return -start;
        }
        return end < size ? size - end : 0;
    }
}
