package com.cydeza.meicloud.widget.imagepreview;

/**
 * Receives per-move rotation changes in degrees, together with the rotation focus point.
 */
interface RotateListener {

    /**
     * Called when detect rotate operation
     *
     * @param rotateDegree　旋转的角度
     * @param focusX    旋转焦点x轴位置
     * @param focusY     旋转焦点y轴位置
     */
    public void onRotate(float rotateDegree, float focusX, float focusY);
}
