/*
 * A bottom-bar group that acts like a radio group for HomeRadioView children, tracking the
 * selection by view id. Children register as they are added to the layout: the group becomes their
 * click listener and takes the id of any child that starts checked. Clicking a different child
 * marks only the child with the matching id as checked through setCheckedId, then notifies the
 * listener. setCheckedPosition changes the selection from code without notifying.
 */
package com.cydeza.meicloud.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * 首页 - 包圈
 */
public class HomeRadioGroupView extends LinearLayout implements View.OnClickListener {
    /**
     * -1 means nothing is recorded yet; if several children start checked, the last one added
     * wins.
     */
    private int checkedId = -1;
    public OnCheckedChangeListener listener;

    public HomeRadioGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {

            @Override
            public void onChildViewRemoved(View parent, View child) {

            }

            @Override
            public void onChildViewAdded(View parent, View child) {
                // Views that are not HomeRadioView get no listener and never affect the selection;
                // setCheckedId skips them too.
                if (child instanceof HomeRadioView) {
                    HomeRadioView homeRadioView = (HomeRadioView) child;
                    homeRadioView.setOnClickListener(HomeRadioGroupView.this);
                    if (homeRadioView.isChecked())
                        checkedId = homeRadioView.getId();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Clicking the child that is already checked returns before any change, so the listener
        // fires only on a real change.
        int id = v.getId();
        //相同的则不做更改
        if (id == checkedId)
            return;
        //更新数据
        setCheckedId(id);

        if (listener != null)
            listener.onCheckedChanged(this, checkedId);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    /**
     * 按id更新选中项
     */
    private void setCheckedId(int id) {
        // The same early exit guards calls from code. checkedId is stored before the child-count
        // check, so with no children the id is still remembered.
        if (checkedId == id)
            return;
        this.checkedId = id;
        int count = getChildCount();
        if (count <= 0)
            return;
        View child;
        for (int i = 0; i < count; i++) {
            child = getChildAt(i);
            if (child instanceof HomeRadioView) {
                HomeRadioView homeRadioView = (HomeRadioView) child;
                homeRadioView.setChecked(checkedId == homeRadioView.getId());
            }
        }
    }

    /**
     * 对外提供按位置更新
     */
    public void setCheckedPosition(int position) {
        // The position counts all children, including ones that are not radio views; an
        // out-of-range position gives null and is ignored.
        View child = getChildAt(position);
        if (child == null)
            return;
        setCheckedId(child.getId());
    }

    /**
     * Matches by view id, so every radio child that shares the id changes.
     */
    public void setDotVisibleById(int id, boolean visibility) {
        int count = getChildCount();
        if (count <= 0)
            return;
        View child;
        for (int i = 0; i < count; i++) {
            child = getChildAt(i);
            if (child instanceof HomeRadioView) {
                HomeRadioView homeRadioView = (HomeRadioView) child;
                int childId = homeRadioView.getId();
                if (childId == id)
                    homeRadioView.setDotVisible(visibility);
            }
        }
    }

    public interface OnCheckedChangeListener {
        public void onCheckedChanged(HomeRadioGroupView view, int checkedId);
    }

}
