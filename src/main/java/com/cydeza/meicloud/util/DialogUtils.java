/*
 * Dims an Activity's window by animating its alpha from opaque to half-transparent, and restores
 * it again. The single shared instance keeps the most recent animator so that undim can stop it.
 * Every change goes through setWindowAlpha, which also toggles the dim-behind flag.
 */
package com.cydeza.meicloud.util;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.WindowManager;

/**
 * 控制窗口变暗的工具类
 */

public class DialogUtils {
    private static DialogUtils instance;
    private ValueAnimator animator;
    private String tag = "MbkDialogUtils";
    public static DialogUtils getInstance() {
        // Created lazily with a double check, so the lock is taken only until the instance exists.
        if (instance == null) {
            synchronized (DialogUtils.class) {
                if (instance == null) {
                    instance = new DialogUtils();
                }
            }
        }
        return instance;
    }
    public void dim(Activity activity){
        animateAlpha(0.5f,activity);
    }
    public void undim(Activity activity){
        // Cancelling first stops further update callbacks, which would otherwise overwrite the
        // restored alpha with an in-between value.
        if(animator!=null){
            animator.cancel();
        }
        setWindowAlpha(activity,1f);
    }
    private void animateAlpha(float to,final Activity activity){
        animator = new ValueAnimator();
        animator.setDuration(200);
        // Runs from 1 down to the target over 200 ms, e.g. 1 to 0.5 for dim.
        animator.setFloatValues(1f,to);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animator.getAnimatedValue();
                setWindowAlpha(activity,value);
            }
        });
        animator.start();
    }
    public void setWindowAlpha(Activity activity,float alpha){
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.alpha = alpha;
        // Only exactly 1 clears FLAG_DIM_BEHIND; any other value, including every intermediate
        // animation frame, sets it.
        if (alpha == 1){
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        Logger.debug(tag, "设置activity透明度:"+params.alpha);
        // The params are written back with setAttributes; changing the object alone does not
        // update the window.
        activity.getWindow().setAttributes(params);
    }
}
