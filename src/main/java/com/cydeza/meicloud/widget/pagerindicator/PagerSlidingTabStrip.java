/*
 * Shows one tab per ViewPager page, built from the adapter's titles, and paints a sliding
 * indicator under the current tab plus a thin underline across the whole strip. setViewPager must
 * come first: it hooks a PageListener onto the pager and builds the tabs, and until then
 * notifyDataSetChanged leaves the strip empty. As the pager scrolls, the listener stores the page
 * position and fractional offset, which onDraw uses to slide the indicator between two tabs, and
 * it scrolls the strip to keep the current tab centred. Selecting a page recolours the tabs, and
 * every pager event is passed on to the optional delegate listener.
 */
package com.cydeza.meicloud.widget.pagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Tabs made from a ViewPager's page titles, with an indicator line under the current tab and an
 * underline across the strip. Tapping a tab (while the strip is enabled) selects its page.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
    /** When set, the first (upload) tab shows uploadCount after its title, e.g. "Upload(3)". */
    public boolean showCount;
    /**
     * Read only while tabs are rebuilt, so a new count shows after the next notifyDataSetChanged.
     */
    public int uploadCount;

    private final LinearLayout tabsContainer;
    /**
     * Shared by onDraw for both the underline and the indicator; its colour is set again before
     * each rectangle.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager pager;
    private ViewPager.OnPageChangeListener delegatePageListener;
    /**
     * Index of the tab the indicator starts from; both onPageScrolled and onPageSelected write it,
     * and currentOffset holds the 0..1 fraction of the way toward the next tab.
     */
    private int currentPosition;
    private float currentOffset;

    /**
     * ARGB colour ints; the resource setters replace them with resolved colours.
     */
    private int indicatorColor = 0xff316bfe;
    private int underlineColor = 0x1a000000;
    private int tabSelectedColor = 0xff316bfe;
    private int tabNormalColor = 0xff222222;
    /**
     * The two heights are set in px from display density in the constructor; indicatorLineWidth
     * and indicatorBottom start at 0, which means a full-width indicator flush with the bottom
     * edge.
     */
    private int indicatorHeight;
    private int underlineHeight;
    private int indicatorLineWidth;
    private int indicatorBottom;
    /**
     * In sp, applied by updateTabStyles.
     */
    private int textSize = 15;
    private Typeface typeface;
    private int typefaceStyle = Typeface.NORMAL;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fill viewport stretches the container to at least the strip's width so the tab weights
        // can share spare space; setWillNotDraw(false) is needed because a ViewGroup skips onDraw
        // otherwise, and both lines are drawn there.
        setFillViewport(true);
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        float d = getResources().getDisplayMetrics().density;
        // At density 3 this gives a 6 px indicator and 1 px underline; at density 1 the
        // underline's 0.5 truncates to 0, so max keeps it at 1 px.
        indicatorHeight = (int) (2 * d);
        underlineHeight = Math.max(1, (int) (0.5f * d));
        tabsContainer = new LinearLayout(context);
        // A HorizontalScrollView takes a single child, so every tab goes into this container.
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        pager.addOnPageChangeListener(new PageListener());
        // Read before rebuilding so updateTabStyles colours the right tab at once.
        currentPosition = pager.getCurrentItem();
        notifyDataSetChanged();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // Gets every pager event after the strip has handled it; null means no delegate.
        delegatePageListener = listener;
    }

    /** Rebuilds the tabs from the adapter's page titles. */
    public void notifyDataSetChanged() {
        // Old tabs are dropped, not reused; each click listener captures its own position, so a
        // rebuild is needed whenever page count or titles change.
        tabsContainer.removeAllViews();
        // With no pager or no adapter the count is 0 and the strip ends empty, though
        // updateTabStyles still runs.
        PagerAdapter adapter = pager == null ? null : pager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            CharSequence title = adapter.getPageTitle(i);
            // A null title gives an empty tab even with showCount set; title "Upload" with
            // uploadCount 3 gives "Upload(3)".
            tab.setText(title == null ? "" : showCount && i == 0 ? title + "(" + uploadCount + ")" : title);
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            // Each tab is as wide as its title; spare width is shared out, and a strip wider than
            // the screen scrolls.
            int padding = (int) (12 * getResources().getDisplayMetrics().density);
            tab.setPadding(padding, 0, padding, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A disabled strip ignores taps but still follows swipes of the pager.
                    if (isEnabled()) {
                        pager.setCurrentItem(position);
                    }
                }
            });
            // Weight 1 with WRAP_CONTENT: each tab first measures to its text, then leftover width
            // is split equally among tabs.
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1));
        }
        updateTabStyles();
    }

    /** Applies text size, typeface and the selected / normal colours to every tab. */
    public void updateTabStyles() {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) tabsContainer.getChildAt(i);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            tab.setTypeface(typeface, typefaceStyle);
            // Only the tab at currentPosition gets the selected colour; onPageScrolled changes
            // currentPosition without calling this, so colours follow on selection.
            tab.setTextColor(i == currentPosition ? tabSelectedColor : tabNormalColor);
        }
        invalidate();
    }

    public void setIndicatorColorResource(int resId) {
        indicatorColor = ContextCompat.getColor(getContext(), resId);
        invalidate();
    }

    public void setUnderlineColorResource(int resId) {
        underlineColor = ContextCompat.getColor(getContext(), resId);
        invalidate();
    }

    public void setTabSelectedColorResource(int resId) {
        tabSelectedColor = ContextCompat.getColor(getContext(), resId);
        updateTabStyles();
    }

    public void setTabNormalColorResource(int resId) {
        tabNormalColor = ContextCompat.getColor(getContext(), resId);
        updateTabStyles();
    }

    /** Width of the indicator line in px; 0 spans the whole tab. */
    public void setIndicatorLineWidth(int px) {
        indicatorLineWidth = px;
        invalidate();
    }

    /** Gap in px between the indicator line and the bottom of the strip. */
    public void setIndicatorBottom(int px) {
        indicatorBottom = px;
        invalidate();
    }

    /** Text size in sp. */
    public void setTextSize(int sp) {
        textSize = sp;
        updateTabStyles();
    }

    public void setTypeface(Typeface typeface, int style) {
        this.typeface = typeface;
        this.typefaceStyle = style;
        updateTabStyles();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        paint.setColor(underlineColor);
        // Spans the container's width, which may exceed the visible width, so the underline runs
        // under all tabs while scrolled.
        canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, paint);
        // With no tab at currentPosition, such as an empty strip, only the underline is drawn.
        View tab = tabsContainer.getChildAt(currentPosition);
        if (tab == null) {
            return;
        }
        float left = tab.getLeft(), right = tab.getRight();
        View next = tabsContainer.getChildAt(currentPosition + 1);
        // Tab 2 spanning 100..200 and tab 3 spanning 200..340 with offset 0.5 give left 150 and
        // right 270; on the last tab next is null, so nothing is interpolated.
        if (next != null && currentOffset > 0) {
            left += (next.getLeft() - left) * currentOffset;
            right += (next.getRight() - right) * currentOffset;
        }
        // A fixed width is centred on the interpolated span: 150..270 with width 40 becomes
        // 190..230.
        if (indicatorLineWidth > 0) {
            float center = (left + right) / 2;
            left = center - indicatorLineWidth / 2f;
            right = center + indicatorLineWidth / 2f;
        }
        paint.setColor(indicatorColor);
        // indicatorBottom lifts the indicator above the strip's bottom edge and the underline.
        float bottom = height - indicatorBottom;
        canvas.drawRect(left, bottom - indicatorHeight, right, bottom, paint);
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // ViewPager reports the leftmost page on screen, so during a swipe toward an earlier
            // page this is already the lower index and the offset counts toward position + 1.
            currentPosition = position;
            currentOffset = positionOffset;
            View tab = tabsContainer.getChildAt(position);
            if (tab != null) {
                // Aims to put this tab's centre at the strip's centre; HorizontalScrollView clamps
                // the scroll at both ends, and the target follows the left tab only, not the
                // offset.
                smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
            }
            invalidate();
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            currentPosition = position;
            updateTabStyles();
            if (delegatePageListener != null) {
                delegatePageListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrollStateChanged(state);
            }
        }
    }
}
