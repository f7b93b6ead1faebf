/*
 * Small animation helpers for views. The operate bar helpers drive translationY through the view's
 * property animator, while fade and shake use the older view Animation classes. runWhileAttached
 * ties an Animator's life to the view's window attachment. shake reports its progress through the
 * shared running flag.
 */
package com.cydeza.meicloud.util;

import android.animation.Animator;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;

/**
 * View animations: the bottom operate bar slides up and back, a shake, and a fade.
 */
public class ViewAnimUtils {
    /** True while a shake is playing. */
    public static boolean running;

    /**
     * Moves the view back to its laid-out place; the operate bars rest just below the bottom edge.
     */
    public static void resetTranslation(View view) {
        // Starting a new translationY animation replaces one already running, so calling this
        // during a slide-up reverses it from the current position.
        view.animate().translationY(0).setDuration(200);
    }

    /**
     * Slides the view up by its own height, out from under the bottom edge.
     */
    public static void slideUpOut(View view) {
        // The height is read now, so a view not yet laid out has height 0 and does not move.
        view.animate().translationY(-view.getHeight()).setDuration(200);
    }

    public static void fadeAlpha(View view, float from, float to, long duration) {
        AlphaAnimation animation = new AlphaAnimation(from, to);
        animation.setDuration(duration);
        view.startAnimation(animation);
    }

    /**
     * Keeps a started, endlessly repeating animator running only while the view is attached: it is
     * cancelled when the view leaves the window and started again when it comes back.
     */
    public static void runWhileAttached(View view, final Animator animator) {
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // The check keeps an animator that is already running from being restarted when
                // the view attaches.
                if (!animator.isStarted()) {
                    animator.start();
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Cancelling stops the animator so it does not keep running for a view that is off
                // screen.
                animator.cancel();
            }
        });
    }

    public static void shake(View view) {
        TranslateAnimation animation = new TranslateAnimation(0, 10, 0, 0);
        // CycleInterpolator(5) swings the 10 px offset back and forth five times within the 500
        // ms.
        animation.setInterpolator(new CycleInterpolator(5));
        animation.setDuration(500);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) {
                // running is static, so it reflects the latest start or end from any view.
                running = true;
            }

            @Override
            public void onAnimationEnd(Animation a) {
                running = false;
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }
        });
        view.startAnimation(animation);
    }
}
