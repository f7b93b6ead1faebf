/*
 * Turns two-finger touch moves into step-by-step rotation angles for a RotateListener. A pointer
 * going down or up, with two pointers counted, records the slope of the line from pointer 0 to
 * pointer 1. Each later MOVE with more than one pointer takes the new slope and turns both slopes
 * into degrees with atan. It reports their difference, with the pointers' midpoint as focus, then
 * keeps the new slope as the baseline.
 */
package com.cydeza.meicloud.widget.imagepreview;

import android.view.MotionEvent;

public class RotateDetector {

    private RotateListener listener;
    private float prevSlope, currentSlope;
    private float x0, y0;
    private float x1, y1;//两个手指(目前能处理两个手指旋转)的位置

    public RotateDetector(RotateListener listener) {
        this.listener = listener;
    }



    /**
     * Call when receive any Touch event
     */
    public void onTouch(MotionEvent event) {
        switch (event.getActionMasked()) {

            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1) {
                    // Calculate current slope
                    currentSlope = computeSlope(event);

                    // Calculate slope different
                    double slopeDiff = Math.toDegrees(Math.atan(currentSlope)) - Math.toDegrees(Math.atan(prevSlope));
                    // atan returns angles in -90..90, so a difference can reach ±180. If the line
                    // crosses vertical, for example from 89° to -89°, the difference is -178.
                    // Steps larger than 120 are therefore dropped, but prevSlope is still updated
                    // below.
                    if (Math.abs(slopeDiff) <= 120d && listener != null) {
                        listener.onRotate((float) slopeDiff, (x0 + x1) / 2, (y0 + y1) / 2);
                    }
                    // Reassign previous slope
                    prevSlope = currentSlope;
                }

                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    // Calculate initial slope
                    prevSlope = computeSlope(event);
                }
                break;

        }
    }

    /**
     * Compute slope between two fingers
     */
    private float computeSlope(MotionEvent event) {
        x0 = event.getX(0);
        y0 = event.getY(0);
        x1 = event.getX(1);
        y1 = event.getY(1);
        return (y1 - y0) / (x1 - x0);
    }
}
