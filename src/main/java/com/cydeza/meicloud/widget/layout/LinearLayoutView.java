/*
 * A LinearLayout that reports keyboard show and hide to a KeyboardListener by watching its own
 * height changes. Each onSizeChanged posts a check to a Handler. The check reports state 1 when
 * the height shrank by more than 50 px and 0 for any other change, including the first sizing from
 * zero.
 */
package com.cydeza.meicloud.widget.layout;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 自定义的LinearLayout, 需要监听键盘的弹出和隐藏，所以自定义View，重写onSizeChanged方法
 */
public class LinearLayoutView extends LinearLayout {

    private Handler handler = new Handler();
    private KeyboardListener keyboardListener;


    public LinearLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The check is posted rather than run inline, so the listener runs after the current
        // layout pass, on the thread whose looper the Handler was created on.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Example: a height change from 1800 to 1100 gives 700 > 50, so state 1. Growing
                // back to 1800 gives -700, so state 0.
                if (oldh - h > 50) {//键盘显示状态
                    if (keyboardListener != null) {
                        keyboardListener.onKeyboardStateChanged(1);
                    }
                } else if (keyboardListener != null) {
                    keyboardListener.onKeyboardStateChanged(0);
                }
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * 设置键盘状态监听
     */
    public void setKeyBordStateListener(KeyboardListener keyboardListener) {
        this.keyboardListener = keyboardListener;
    }

    /**
     * 监听当前键盘弹出和隐藏状态
     */
    public interface KeyboardListener {
        /**
         * @param state 1表示键盘弹出，0表示隐藏
         */
        public void onKeyboardStateChanged(int state);
    }

}
