/*
 * A RelativeLayout that is measured as usual and then forced square, with its height taken from
 * its measured width.
 */
package com.cydeza.meicloud.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareRelativeLayout extends RelativeLayout {

    public SquareRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The children were measured against the original height spec and are not measured again
        // for the new height.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth()); // 高度和宽度一样
    }
}
