/*
 * Reuses XListView's pull-down gesture but overrides notifyRefresh, so a finished pull-down calls
 * onXListLoadMore on this class's own listener instead of onRefresh. Its setXListViewListener
 * takes the nested interface, a different type from XListView's, so the two listeners are stored
 * apart.
 */
package com.cydeza.meicloud.widget.listview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * XListView whose pull-down loads older items (chat history) through onXListLoadMore.
 */
public class LoadingListView extends XListView {

    public interface XListViewListener {
        void onXListLoadMore();
    }

    private XListViewListener loadingListener;

    public LoadingListView(Context context) {
        super(context);
    }

    public LoadingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setXListViewListener(XListViewListener l) {
        loadingListener = l;
    }

    @Override
    protected void notifyRefresh() {
        if (loadingListener != null) {
            loadingListener.onXListLoadMore();
        }
    }
}
