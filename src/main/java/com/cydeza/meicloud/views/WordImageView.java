/*
 * Draws the content description with its own paint, as 12sp dark text centred horizontally. The
 * constructor pads every side by a third of the text size and adds one line of font spacing to the
 * bottom padding, so the picture sits above the word. onMeasure widens the view to fit the word.
 * onDraw places the word in that bottom band, or at mid-height when there is no drawable. The
 * padding depends on the description being present when the constructor runs.
 */
package com.cydeza.meicloud.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

/**
 * An image button whose art is a plain placeholder: shows its content description as a word, below
 * its picture or, with none, in its middle, so that a user can tell what a tap on it does.
 */
public class WordImageView extends ImageView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int gap;

    public WordImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.parseColor("#212121"));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        // e.g. 12sp at density 2 gives a 24px text size and an 8px gap.
        gap = (int) (paint.getTextSize() / 3);
        // The extra padding is added only here, from a description already set when the view is
        // inflated.
        if (getContentDescription() != null) {
            setPadding(getPaddingLeft() + gap, getPaddingTop() + gap, getPaddingRight() + gap,
                    getPaddingBottom() + (int) paint.getFontSpacing() + gap);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        CharSequence word = getContentDescription();
        if (word != null) {
            // Word width plus two gaps on each side: a word measuring 60px with an 8px gap needs
            // at least 92px. resolveSize still keeps it within an AT_MOST or EXACTLY spec.
            int width = Math.max(getMeasuredWidth(), (int) paint.measureText(word.toString()) + 4 * gap);
            setMeasuredDimension(resolveSize(width, widthMeasureSpec), getMeasuredHeight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CharSequence word = getContentDescription();
        if (word != null) {
            Paint.FontMetrics metrics = paint.getFontMetrics();
            float middle = getDrawable() == null ? getHeight() / 2f
                    : getHeight() - getPaddingBottom() + gap + paint.getFontSpacing() / 2f;
            // ascent is negative, so subtracting half of ascent plus descent moves the baseline
            // until the glyphs' vertical centre lands on middle.
            canvas.drawText(word.toString(), getWidth() / 2f, middle - (metrics.ascent + metrics.descent) / 2f, paint);
        }
    }
}
