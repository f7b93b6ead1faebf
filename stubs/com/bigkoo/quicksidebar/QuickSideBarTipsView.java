// Stand-in for QuickSideBar's com.bigkoo.quicksidebar.QuickSideBarTipsView: a bubble with the touched letter at height y.
package com.bigkoo.quicksidebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class QuickSideBarTipsView extends View {
    private final Paint bubble = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String letter = "";
    private float centerY;

    /**
     * Colours and the 24sp size are fixed here; the library's tips view reads its background
     * colour, text colour and text size from attributes.
     */
    public QuickSideBarTipsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bubble.setColor(Color.GRAY);
        text.setColor(Color.WHITE);
        text.setTextAlign(Paint.Align.CENTER);
        text.setTextSize(24 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setText(String letter, int position, float y) {
        this.letter = letter;
        this.centerY = y;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (letter == null || letter.isEmpty()) return;
        float r = text.getTextSize();
        float cx = getWidth() - r;
        float cy = Math.max(r, Math.min(getHeight() - r, centerY));
        canvas.drawCircle(cx, cy, r, bubble);
        canvas.drawText(letter, cx, cy + text.getTextSize() / 3, text);
    }
}
