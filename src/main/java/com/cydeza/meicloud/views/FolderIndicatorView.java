/*
 * Shows a folder path as a row of text labels, one per name. setData rebuilds the row from scratch
 * on each call, clearing the old labels first, so the list passed in is the whole path rather than
 * an addition.
 */
package com.cydeza.meicloud.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.util.DensityUtils;

import java.util.List;

/**
 * 云空间-路径指示器
 */

public class FolderIndicatorView extends RelativeLayout {
    private View rootView;
    private LinearLayout container;//容器
    private String TAG = "FolderIndicatorView";
    private Context context;


    public FolderIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        rootView = inflate(context, R.layout.view_folder_indicator, this);
        container = (LinearLayout) rootView.findViewById(R.id.view_folderindicator_ll_container);
    }

    /**
     * names must not be null; an empty list leaves the row empty. Each label wraps its content (-2
     * is WRAP_CONTENT) at 14sp with a 3dp left margin.
     */
    public void setData(List<String> names) {
        container.removeAllViews();
        for (int i = 0; i < names.size(); i++) {
            String item = names.get(i);
            TextView textView = new TextView(context);
            textView.setTextSize(14);
            textView.setText(item);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.leftMargin = DensityUtils.dp2px(context, 3);
            container.addView(textView, lp);
        }
    }

}
