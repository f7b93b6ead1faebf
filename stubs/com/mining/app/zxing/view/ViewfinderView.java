// Stand-in for the QR demo's scan-frame view com.mining.app.zxing.view.ViewfinderView: a plain View.
package com.mining.app.zxing.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ViewfinderView extends View {
    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
