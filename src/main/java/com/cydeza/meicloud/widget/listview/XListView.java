/*
 * Adds in code a header whose height grows with a pull at the top and a footer whose bottom
 * padding grows with a pull at the bottom. onTouchEvent tracks raw Y on each move and feeds the
 * delta, divided by PULL_RATIO, into one of them. On release, a pull past triggerHeight sets
 * refreshing or loading and calls the listener; the header then holds at triggerHeight until
 * stopRefresh. The list registers itself as its own scroll listener, so setOnScrollListener stores
 * the caller's listener and the callbacks forward to it. The refreshing, loading and noMore flags
 * decide which pulls are accepted.
 */
package com.cydeza.meicloud.widget.listview;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydeza.meicloud.R;

import java.util.Date;

/**
 * ListView with a pull-down refresh header and a pull-up load-more footer. A pull further than
 * 60dp, released, calls the listener; stopRefresh / stopLoadMore end the state.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

    public interface XListViewListener {
        /**
         * Both methods have defaults, so a caller implements only the one it uses.
         */
        default void onRefresh() {
        }

        default void onLoadMore() {
        }
    }

    /**
     * Finger travel is divided by this: a 90px drag grows the header by 50px.
     */
    private static final float PULL_RATIO = 1.8f;

    private XListViewListener listener;
    private OnScrollListener userScrollListener;
    /**
     * -1 means no gesture is being tracked; the next event sets it.
     */
    private float lastY = -1;
    /**
     * 60dp in pixels, e.g. 180px at density 3. It is also the height the header holds while
     * refreshing.
     */
    private int triggerHeight;

    private LinearLayout headerView;
    private TextView headerText;
    private TextView headerTime;
    private int headerHeight;
    private LinearLayout footerView;
    private ProgressBar footerProgress;
    private int footerPull;
    private boolean footerAdded;

    private boolean pullRefreshEnable = true;
    private boolean pullLoadEnable;
    private boolean refreshing;
    private boolean loading;
    /**
     * Set by stopLoadMore(false) and cleared when a pull-down refresh starts.
     */
    private boolean noMore;
    private boolean customTopInfo;
    private long lastRefreshTime;

    public XListView(Context context) {
        super(context);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        triggerHeight = (int) (60 * getResources().getDisplayMetrics().density);
        // Calls super because this class's override only stores the caller's listener.
        super.setOnScrollListener(this);

        headerView = new LinearLayout(context);
        headerView.setOrientation(LinearLayout.VERTICAL);
        headerView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        headerText = new TextView(context);
        headerText.setText(R.string.refresh);
        headerTime = new TextView(context);
        headerTime.setVisibility(GONE);
        headerView.addView(headerText);
        headerView.addView(headerTime);
        // e.g. a 60px trigger gives 10px of padding below the texts.
        int pad = triggerHeight / 6;
        headerView.setPadding(0, 0, 0, pad);
        // The header starts collapsed; its height is always set here through layout params, never
        // left to measuring.
        setHeaderHeight(0);
        addHeaderView(headerView, null, false);

        footerView = new LinearLayout(context);
        footerView.setGravity(Gravity.CENTER);
        footerProgress = new ProgressBar(context);
        footerProgress.setVisibility(GONE);
        footerView.addView(footerProgress, new LinearLayout.LayoutParams(triggerHeight / 2, triggerHeight / 2));
    }

    public void setXListViewListener(XListViewListener l) {
        listener = l;
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
        // A running refresh keeps its header until stopRefresh.
        if (!enable && !refreshing) {
            setHeaderHeight(0);
        }
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        if (!enable) {
            // Ends any running load so the progress bar does not stay visible.
            stopLoadMore();
        }
    }

    /** Shows the last refresh time under the header text. */
    public void setCustomTopInfo(boolean show) {
        customTopInfo = show;
    }

    public void stopRefresh() {
        if (refreshing) {
            refreshing = false;
            // The time is recorded only when a refresh was running; customTopInfo shows it on the
            // next pull.
            lastRefreshTime = System.currentTimeMillis();
        }
        // Runs even when no refresh was running, so the header is always collapsed and its text
        // reset.
        headerText.setText(R.string.refresh);
        setHeaderHeight(0);
    }

    public void stopLoadMore() {
        loading = false;
        footerProgress.setVisibility(GONE);
    }

    /** hasMore false: the last page came back empty, so pull-up stays off until the next refresh. */
    public void stopLoadMore(boolean hasMore) {
        stopLoadMore();
        noMore = !hasMore;
    }

    public void stopRefreshAll() {
        stopRefresh();
        stopLoadMore();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The footer goes in last so it stays below any footer the caller added.
        if (!footerAdded) {
            footerAdded = true;
            addFooterView(footerView, null, false);
        }
        super.setAdapter(adapter);
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        userScrollListener = l;
    }

    /** Hands a finished pull-down to the listener; LoadingListView reports it as load-more. */
    protected void notifyRefresh() {
        if (listener != null) {
            listener.onRefresh();
        }
    }

    private void setHeaderHeight(int height) {
        headerHeight = Math.max(0, height);
        // The first call comes before the header is added to the list and finds no params, so
        // AbsListView params are built.
        ViewGroup.LayoutParams lp = headerView.getLayoutParams();
        if (lp == null) {
            lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight);
        }
        // Kept, not replaced: a new params object would lose the list's header view type.
        lp.height = headerHeight;
        headerView.setLayoutParams(lp);
    }

    private void setFooterPull(int pull) {
        footerPull = Math.max(0, pull);
        footerView.setPadding(0, 0, 0, footerPull);
    }

    private boolean atBottom() {
        // getCount includes header and footer, so this is true once the footer row is visible.
        return getLastVisiblePosition() == getCount() - 1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // An event can arrive without an ACTION_DOWN first, so this seeds lastY to make the first
        // delta zero.
        if (lastY == -1) {
            lastY = ev.getRawY();
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaY = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                // The header is checked first: at the top of the list it grows when the finger
                // moves down, or follows the finger while already open. setSelection(0) pins the
                // list so the header opens instead of the list scrolling.
                if (pullRefreshEnable && getFirstVisiblePosition() == 0 && (headerHeight > 0 || deltaY > 0)) {
                    setHeaderHeight(headerHeight + (int) (deltaY / PULL_RATIO));
                    if (!refreshing && customTopInfo && lastRefreshTime > 0) {
                        headerTime.setText(DateFormat.getTimeFormat(getContext()).format(new Date(lastRefreshTime)));
                        headerTime.setVisibility(VISIBLE);
                    }
                    setSelection(0);
                } else if (pullLoadEnable && !loading && !noMore && atBottom() && (footerPull > 0 || deltaY < 0)) {
                    setFooterPull(footerPull - (int) (deltaY / PULL_RATIO));
                }
                break;
            // ACTION_UP, ACTION_CANCEL and any other action end the gesture.
            default:
                lastY = -1;
                if (getFirstVisiblePosition() == 0 && headerHeight > 0) {
                    // e.g. with a 120px trigger, a header pulled to 150px starts a refresh and
                    // settles at 120px; pulled to 100px it snaps back to 0.
                    if (pullRefreshEnable && !refreshing && headerHeight > triggerHeight) {
                        refreshing = true;
                        // A new refresh allows pull-up loading again.
                        noMore = false;
                        headerText.setText(R.string.refreshing);
                        notifyRefresh();
                    }
                    setHeaderHeight(refreshing ? triggerHeight : 0);
                }
                if (footerPull > 0) {
                    // noMore is not checked here because it already stopped the footer from
                    // growing.
                    if (pullLoadEnable && !loading && footerPull > triggerHeight) {
                        loading = true;
                        footerProgress.setVisibility(VISIBLE);
                        if (listener != null) {
                            listener.onLoadMore();
                        }
                    }
                    // The footer always springs back; the progress bar alone shows that loading is
                    // running.
                    setFooterPull(0);
                }
                break;
        }
        // Always passed on to ListView, so scrolling and item clicks keep working.
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (userScrollListener != null) {
            userScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (userScrollListener != null) {
            userScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }
}
