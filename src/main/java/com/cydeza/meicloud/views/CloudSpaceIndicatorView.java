/*
 * A two-tab header for "lately" and "collect" that enlarges and bolds whichever tab is selected.
 * tabs holds the TextViews in index order, and selectedIndex points into it. Each click updates
 * selectedIndex, restyles all tabs, then forwards the clicked view to the listener given to
 * setListener, which tells the tabs apart by view id. The collect tab is hidden at inflation, so
 * only the lately tab shows unless it is made visible elsewhere.
 */
package com.cydeza.meicloud.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydeza.meicloud.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页 - 云空间界面指示器
 */
public class CloudSpaceIndicatorView extends RelativeLayout
        implements View.OnClickListener {
    private View rootView;
    private TextView latelyTv, collectTv;
    /**
     * Position 0 is latelyTv and position 1 is collectTv, matching the values onClick stores in
     * selectedIndex.
     */
    private List<TextView> tabs = new ArrayList<TextView>();
    /**
     * Starts at 0, so the first styling pass marks the lately tab as selected.
     */
    private int selectedIndex;//当前选中的
    private OnClickListener listener;

    public CloudSpaceIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        //撑起视图
        initViews(context, attrs);
        //初始化数据
        initState();
        //绑定监听器
        bindListeners();
    }

    public CloudSpaceIndicatorView(Context context) {
        this(context, null);
    }

    private void initViews(Context context, AttributeSet attrs) {
        rootView = inflate(context, R.layout.view_cloud_space_indicator, this);
        latelyTv = (TextView) rootView.findViewById(R.id.view_cloud_space_indicator_tv_lately);
        collectTv = (TextView) rootView.findViewById(R.id.view_cloud_space_indicator_tv_collect);
        collectTv.setVisibility(GONE);
        tabs.add(latelyTv);
        tabs.add(collectTv);

    }

    private void initState() {
        updateTabStyles();
    }

    private void bindListeners() {
        latelyTv.setOnClickListener(this);
        collectTv.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A click from a view with any other id leaves selectedIndex unchanged but still restyles
        // and forwards.
        switch (v.getId()) {
            //最近
            case R.id.view_cloud_space_indicator_tv_lately:
                selectedIndex = 0;
                break;
            //收藏
            case R.id.view_cloud_space_indicator_tv_collect:
                selectedIndex = 1;
                break;
        }
        updateTabStyles();
        // Runs after restyling, so the listener sees the new selection already drawn.
        if (listener != null)
            listener.onClick(v);
    }

    private void updateTabStyles() {
        for (int i = 0; i < tabs.size(); i++) {
            TextView tabV = tabs.get(i);
            // The selected tab gets 18sp bold and the others 15sp normal; setTextSize with a bare
            // number is in sp.
            boolean selected = i == selectedIndex;
            tabV.setTextSize(selected ? 18 : 15);
            tabV.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    public void setListener(OnClickListener listener) {
        this.listener = listener;
    }
}
