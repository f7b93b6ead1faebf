/*
 * Caps the layout's measured width by rewriting the width spec before FrameLayout measures.
 */
package com.cydeza.meicloud.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that never grows wider than the width set with setMaxWidth.
 */
public class MaxLayout extends FrameLayout {
    private int maxWidth = Integer.MAX_VALUE;

    public MaxLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        // requestLayout makes the new cap apply on the next measure pass.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = MeasureSpec.getSize(widthMeasureSpec);
        // With a cap of 600, an EXACTLY 800 spec becomes AT_MOST 600 and the view may end up
        // narrower, while an EXACTLY 400 spec passes through unchanged.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED || size > maxWidth) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
