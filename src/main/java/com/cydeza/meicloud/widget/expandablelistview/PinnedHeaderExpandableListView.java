/*
 * Keeps one header view pinned at the top of an expandable list, showing the group that owns the
 * first visible row. The view is supplied by an OnHeaderUpdateListener. The list registers itself
 * as its own scroll listener so that every scroll runs refreshHeader, which refills the header and
 * slides it up as the next group's row arrives. Any outside scroll listener still gets the
 * callbacks. The header is measured and laid out in onMeasure and onLayout, and drawn last in
 * dispatchDraw so it covers the rows. dispatchTouchEvent handles taps on it, either clicking a
 * clickable child or toggling the group below.
 */
package com.cydeza.meicloud.widget.expandablelistview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

/**
 * 支持头部悬停的扩展ListView
 */
public class PinnedHeaderExpandableListView extends ExpandableListView implements AbsListView.OnScrollListener {

    /**
     * Outside listener that receives forwarded scroll callbacks. The superclass always holds this
     * list itself, so this field is the only route by which another party sees scroll events.
     */
    private AbsListView.OnScrollListener scrollListener;
    private OnHeaderUpdateListener headerUpdateListener;
    private View headerView;
    /**
     * Set on ACTION_DOWN when the touch starts inside the header's vertical band. While it is
     * true, events inside the band are kept away from the rows.
     */
    private boolean headerPressed = false;
    /**
     * Clickable header child hit at ACTION_DOWN. It is compared with the child hit at ACTION_UP,
     * so a click fires only when both land on the same view.
     */
    private View touchedView;
    private int headerWidth;
    private int headerHeight;
    /**
     * When true, a header tap that misses a clickable child expands or collapses the group under
     * the touch point.
     */
    protected boolean expandCollapseEnabled = true;

    public PinnedHeaderExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PinnedHeaderExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setFadingEdgeLength(0);
        // Registering through the override leaves scrollListener null and hooks onScroll, which
        // keeps the header in place.
        setOnScrollListener(this);
    }

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener l) {
        // Passing this list clears the outside listener instead of storing it, so onScroll never
        // forwards to itself.
        if (l != this) {
            scrollListener = l;
        } else {
            scrollListener = null;
        }

        super.setOnScrollListener(this);
    }

    /**
     * Row taps still go to the superclass listener. The flag only decides whether a tap on the
     * pinned header toggles a group.
     */
    public void setGroupClickListener(OnGroupClickListener listener, boolean expandCollapseEnabled) {
        this.expandCollapseEnabled = expandCollapseEnabled;

        super.setOnGroupClickListener(listener);
    }

    public void setOnHeaderUpdateListener(OnHeaderUpdateListener listener) {
        headerUpdateListener = listener;

        // A null listener drops the header and zeroes its size, so the measure, layout, draw and
        // touch code all skip it.
        if (listener == null) {
            headerView = null;
            headerHeight = 0;
            headerWidth = 0;

            return;
        }

        headerView = listener.getHeaderView();

        // Fills the new header for the group of the first visible row at once, then requests a
        // layout so onMeasure gives it a size before it is drawn.
        int pos = getFirstVisiblePosition();
        long pvi = getExpandableListPosition(pos);
        int groupPosition = getPackedPositionGroup(pvi);

        listener.onHeaderUpdate(headerView, groupPosition);
        requestLayout();
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (headerView == null) {
            return;
        }

        // Uses the list's own measure specs, so the header's size follows the list. The sizes are
        // cached for onLayout, refreshHeader and the invalidate rectangle.
        measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
        headerWidth = headerView.getMeasuredWidth();
        headerHeight = headerView.getMeasuredHeight();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (headerView == null) {
            return;
        }

        // Keeps the header's current top, which refreshHeader may have made negative, so a layout
        // pass does not snap a pushed-up header back to zero.
        int offset = headerView.getTop();
        headerView.layout(0, offset, headerWidth, offset + headerHeight);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (headerView != null) {
            drawChild(canvas, headerView, getDrawingTime());
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();

        // 点击位置的数组索引
        int itemnum = pointToPosition(x, y);
        // Decided only on ACTION_DOWN. Later events of the same gesture reuse the value even after
        // the finger moves.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            headerPressed = (headerView != null) && (y >= headerView.getTop()) && (y <= headerView.getBottom());
        }
        // Touches outside the header's vertical band go to the list as usual. Inside the band, events
        // of a gesture that began there are consumed here and never reach the rows beneath.
        if (!headerPressed || (headerView == null) || (y < headerView.getTop()) || (y > headerView.getBottom())) {
            return super.dispatchTouchEvent(ev);
        }

        // If no clickable child is under the finger, findTouchedChild returns the header itself.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            touchedView = findTouchedChild(headerView, x, y);
            headerPressed = true;

        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            View touchedChild = findTouchedChild(headerView, x, y);

            // Fires the click only when DOWN and UP hit the same clickable view, then redraws the
            // header area.
            if ((touchedChild == touchedView) && touchedView.isClickable()) {
                touchedView.performClick();
                invalidate(new Rect(0, 0, headerWidth, headerHeight));
            } else if (expandCollapseEnabled) {
                // itemnum is the row lying under the header at the touch point. For example, a tap
                // over a row of group 2 collapses group 2 if it is expanded, and expands it
                // otherwise.
                long pvi = getExpandableListPosition(itemnum);
                int groupPosition = ExpandableListView.getPackedPositionGroup(pvi);
                if (groupPosition != -1 && headerPressed) {
                    if (isGroupExpanded(groupPosition)) {
                        collapseGroup(groupPosition);
                    } else {
                        expandGroup(groupPosition);
                    }
                }
            }

            headerPressed = false;
        }

        // Consumes every in-band event of a gesture that began on the header.
        return true;
    }

    /**
     * 返回点击位置上可点击的子View，找不到时返回view本身
     */
    private View findTouchedChild(View view, int x, int y) {
        // 如果不是ViewGroup则直接返回
        if (!(view instanceof ViewGroup)) {
            return view;
        }

        View targetview = view;

        ViewGroup viewgroup = (ViewGroup) view;
        int childnum = viewgroup.getChildCount();
        boolean inRange;

        // Scans children from the last index to the first and takes the first clickable hit. Only
        // direct children are checked.
        if (isChildrenDrawingOrderEnabled()) {
            for (int i = childnum - 1; i >= 0; i--) {
                int idx = getChildDrawingOrder(childnum, i);
                View childview = viewgroup.getChildAt(idx);

                inRange = isPointInView(childview, x, y);
                if (inRange) {
                    targetview = childview;
                    break;
                }
            }
        } else {
            for (int i = childnum - 1; i >= 0; i--) {
                View childview = viewgroup.getChildAt(i);
                inRange = isPointInView(childview, x, y);
                if (inRange) {
                    targetview = childview;
                    break;
                }
            }
        }

        return targetview;
    }

    /**
     * 可点击且在范围内返回true
     */
    private boolean isPointInView(View v, int x, int y) {
        int mainTop = v.getTop();
        int mainBottom = v.getBottom();
        int mainLeft = v.getLeft();
        int mainRight = v.getRight();

        // Edges count as inside on all four sides, and a child that is not clickable is never a
        // hit.
        boolean isClickable = v.isClickable();
        boolean inBottom = y <= mainBottom;
        boolean inTop = y >= mainTop;
        boolean inLeft = x >= mainLeft;
        boolean inRight = x <= mainRight;

        return isClickable && inBottom && inTop && inLeft && inRight;
    }

    protected void refreshHeader() {
        if (headerView == null) {
            return;
        }

        // Finds the group of the first visible row and the group of the row after it. When the
        // second is the next group, that row is the next group's header row.
        int firstVisiblePos = getFirstVisiblePosition();
        long pvi = getExpandableListPosition(firstVisiblePos);
        int firstVisibleGroupPos = getPackedPositionGroup(pvi);

        long firstVisibleChildPvi = getExpandableListPosition(firstVisiblePos + 1);
        int nextSecPos = getPackedPositionGroup(firstVisibleChildPvi);

        headerHeight = headerView.getMeasuredHeight();
        Log.d("PinnedHeaderExpandableListView",
                "refreshHeader firstVisibleGroupPos=" + firstVisibleGroupPos + "---mHeaderHeight:" + headerHeight);
        if (nextSecPos == firstVisibleGroupPos + 1) {
            View view = getChildAt(1);
            if (view == null) {
                Log.w("PinnedHeaderExpandableListView", "Warning : refreshHeader getChildAt(1)=null");
                return;
            }

            // Pushes the header up by how far that row overlaps it. With headerHeight 60 and the
            // row's top at 45, delta is 15, so the header spans -15 to 45 and its bottom meets the
            // row. With the top at 80, it stays at 0.
            if (view.getTop() <= headerHeight) {
                int delta = headerHeight - view.getTop();

                headerView.layout(0, -delta, headerWidth, headerHeight - delta);
            } else {
                headerView.layout(0, 0, headerWidth, headerHeight);
            }
        } else {
            // The next row is in the same group, so the header stays pinned at the top.
            headerView.layout(0, 0, headerWidth, headerHeight);
        }

        // Refills the header on every call so its content follows the first visible group. The
        // early return above skips this update.
        if (headerUpdateListener != null) {
            headerUpdateListener.onHeaderUpdate(headerView, firstVisibleGroupPos);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Repositions the header only when the adapter has items.
        if (totalItemCount > 0) {
            refreshHeader();
        }

        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    /**
     * getHeaderView is called once for each setOnHeaderUpdateListener. onHeaderUpdate runs when
     * the listener is set and on each refreshHeader.
     */
    public interface OnHeaderUpdateListener {
        View getHeaderView();

        void onHeaderUpdate(View header, int groupPosition);
    }
}
