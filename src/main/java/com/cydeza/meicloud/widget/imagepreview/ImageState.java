/*
 * Holds a snapshot of image geometry: base, matrix, crop and display rectangles plus start and end
 * scales and a scale type. The constructor copies each given rectangle into this object's own
 * RectF with set(), so later edits to the caller's rectangles leave the snapshot unchanged.
 */
package com.cydeza.meicloud.widget.imagepreview;

import android.graphics.RectF;
import android.widget.ImageView;

public class ImageState {
    RectF baseRect = new RectF();
    RectF matrixRect = new RectF();
    RectF cropRect = new RectF();
    RectF displayRect = new RectF();
    float startScale, endScale;
    ImageView.ScaleType scaleType;

    public ImageState(RectF base, RectF baseMs, RectF baseMc, RectF displayRect,
                      float startScale,
                      float endScale,
                      ImageView.ScaleType scaleType) {
        this.baseRect.set(base);
        this.matrixRect.set(baseMs);
        this.cropRect.set(baseMc);
        this.displayRect.set(displayRect);
        this.startScale = startScale;
        this.scaleType = scaleType;
        this.endScale = endScale;
    }
}
