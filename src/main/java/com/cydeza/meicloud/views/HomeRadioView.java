/*
 * One item of the bottom bar, an icon and a label whose image and text colour switch between
 * checked and unchecked variants taken from the homeradio styleable attributes. The constructor
 * inflates the layout, reads the attributes, then draws the starting state. setChecked stores the
 * flag and redraws, and a separate dot view is shown or hidden on its own.
 */
package com.cydeza.meicloud.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.util.Logger;

/**
 * 底部包圈
 */
public class HomeRadioView extends LinearLayout implements View.OnClickListener {
    private int uncheckedIconRes, checkedIconRes,
            uncheckedColor, checkedColor;
    private boolean checked;

    public HomeRadioView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
        updateView();
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        // Inflation must come before the findViewById calls here and in updateView.
        inflate(context, R.layout.view_home_radio, this);
        TypedArray typedArray = context.obtainStyledAttributes(
                attrs, R.styleable.homeradio, 0, 0);
        // Raw indexes into the homeradio styleable array are used. As read here, 0 is the checked
        // flag, 1 and 2 the icons, 3 the text, and 4 and 5 the colours, so reordering the declared
        // attributes changes what each read returns.
        uncheckedIconRes = typedArray.getResourceId(1, -1);
        checkedIconRes = typedArray.getResourceId(2, -1);
        uncheckedColor = typedArray.getColor(4, R.color.title_bkg);
        checkedColor = typedArray.getColor(5, R.color.title_bkg);
        checked = typedArray.getBoolean(0, false);
        // A missing text attribute leaves the layout's own default text.
        String text = typedArray.getString(3);
        TextView textView = (TextView) findViewById(R.id.view_home_radio_tv);
        if (text != null)
            textView.setText(text);
    }

    private void updateView() {
        TextView textView = (TextView) findViewById(R.id.view_home_radio_tv);
        ImageView imageView = (ImageView) findViewById(R.id.view_home_radio_iv);
        // Icons are applied as resource ids and colours as resolved colour values.
        if (checked) {
            imageView.setImageResource(checkedIconRes);
            textView.setTextColor(checkedColor);
        } else {
            imageView.setImageResource(uncheckedIconRes);
            textView.setTextColor(uncheckedColor);
        }
    }

    @Override
    public void onClick(View v) {
        Logger.debug("HomeRadioView", "点击了控件");
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        updateView();
    }

    public void setDotVisible(boolean visible) {
        View dotView = findViewById(R.id.view_home_radio_view_dot);
        dotView.setVisibility(visible ? VISIBLE : GONE);
    }
}
