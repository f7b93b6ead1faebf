/*
 * Draws an on/off switch as a rounded track with a white knob. A tap goes through performClick,
 * which flips the state via setChecked, while setChecked with notify false lets code set the state
 * without the listener firing. Redraws and listener calls happen only when the value actually
 * changes.
 */
package com.cydeza.meicloud.widget.switchbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.cydeza.meicloud.R;

/**
 * On/off switch drawn in code; a tap toggles it and tells the listener.
 */
public class SwitchButton extends View {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(SwitchButton view, boolean isChecked);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * Starts false, drawn as off.
     */
    private boolean checked;
    private OnCheckedChangeListener listener;

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Clickable so touches reach performClick; a plain View ignores taps otherwise.
        setClickable(true);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener l) {
        listener = l;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        setChecked(checked, true);
    }

    /** notify false changes the state without calling the listener. */
    public void setChecked(boolean checked, boolean notify) {
        // The same value returns early with no redraw and no listener call, so listeners never see
        // a repeated state.
        if (this.checked == checked) {
            return;
        }
        this.checked = checked;
        invalidate();
        // The field is set before the listener runs, so isChecked inside the callback already
        // returns the new value.
        if (notify && listener != null) {
            listener.onCheckedChanged(this, checked);
        }
    }

    @Override
    public boolean performClick() {
        // Toggles before super.performClick so any OnClickListener already sees the new state.
        setChecked(!checked);
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float d = getResources().getDisplayMetrics().density;
        // Defaults to 48 by 28 dp unless the parent's spec forces a size.
        setMeasuredDimension(resolveSize((int) (48 * d), widthMeasureSpec), resolveSize((int) (28 * d), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        // r is half the content height, so the track's ends are semicircles.
        float left = getPaddingLeft(), top = getPaddingTop(), r = h / 2;
        rect.set(left, top, left + w, top + h);
        paint.setColor(ContextCompat.getColor(getContext(), checked ? R.color.c_316bfe : R.color.c_dadada));
        canvas.drawRoundRect(rect, r, r, paint);
        paint.setColor(Color.WHITE);
        // Knob centre sits r from one end: 48 by 28 px with no padding gives cx 14 when off and 34
        // when on.
        float cx = checked ? left + w - r : left + r;
        // 2 dp smaller than the track's half-height, leaving a rim of track around the knob.
        canvas.drawCircle(cx, top + r, r - 2 * getResources().getDisplayMetrics().density, paint);
    }
}
