/*
 * Builds one TextView per title in a horizontal row, and a tap on a tab forwards its index to the
 * bound ViewPager through setCurrentItem. updateSelection recolours the tabs so that only the
 * child at the pager's current item gets the highlight colour. It runs after setTitles, after
 * setViewPager and on every page change the pager reports. Titles and pager can be set in either
 * order, because the click listener reads the viewPager field at tap time and both setters refresh
 * the colours. setTabTitle can later replace a tab's text to shrink a trailing count.
 */
package com.cydeza.meicloud.views;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.cydeza.meicloud.R;

/**
 * Row of task-list tabs bound to a ViewPager: the current page's tab is highlighted and a tap
 * selects its page. A tab title may end with a count, shown smaller.
 */
public class TaskListPagerTabView extends LinearLayout {
    /**
     * Read at tap time and by updateSelection. Until setViewPager runs it is null, taps do nothing
     * and tab 0 is coloured as selected.
     */
    private ViewPager viewPager;

    public TaskListPagerTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        // Keeps the colours in step with swipes, not only with taps on a tab.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateSelection();
            }
        });
        updateSelection();
    }

    public void setTitles(String[] titles) {
        removeAllViews();
        // 12dp converted to pixels, e.g. 24px at density 2; the vertical padding is half of that.
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < titles.length; i++) {
            // Copied into a final local so that each click listener keeps its own index.
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(titles[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            tab.setPadding(pad, pad / 2, pad, pad / 2);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewPager != null) {
                        viewPager.setCurrentItem(position);
                    }
                }
            });
            addView(tab);
        }
        // Recolours the new children right away; with no pager yet, the first tab gets the
        // highlight.
        updateSelection();
    }

    /** Sets the tab's title; count is the trailing part of title, e.g. "(5)". */
    public void setTabTitle(int position, String title, String count) {
        TextView tab = (TextView) getChildAt(position);
        if (tab == null) {
            return;
        }
        SpannableString text = new SpannableString(title);
        // lastIndexOf takes the final occurrence, so title "Done (5)" with count "(5)" shrinks
        // characters 5 to 7. A null count, or one not found in the title, leaves the text at full
        // size.
        int start = count == null ? -1 : title.lastIndexOf(count);
        if (start >= 0) {
            text.setSpan(new RelativeSizeSpan(0.8f), start, start + count.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        tab.setText(text);
    }

    private void updateSelection() {
        // Every child is cast to TextView, so the only children should be the tabs made by
        // setTitles.
        int current = viewPager == null ? 0 : viewPager.getCurrentItem();
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextColor(ContextCompat.getColor(getContext(),
                    i == current ? R.color.c_316bfe : R.color.c_222222));
        }
    }
}
