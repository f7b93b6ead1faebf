/*
 * Generic list adapter base that holds the context, a caller-owned data list and a check-mode flag
 * for the adapters built on it. Subclasses supply getView, and the list reference can be swapped,
 * or an item removed, followed by a refresh.
 */
package com.cydeza.meicloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cydeza.meicloud.util.FileUtils;

import java.util.List;

public class MbkBaseAdapter<T> extends BaseAdapter {

    protected Context mContext;
    protected List<T> mDatas;
    protected boolean isCheckModel;
    /**
     * Read once from FileUtils at construction, so an existing adapter keeps the level it started
     * with.
     */
    public int mThumbLevel = 1;

    public MbkBaseAdapter(Context context, List<T> datas) {
        this.mContext = context;
        this.mDatas = datas;
        mThumbLevel = FileUtils.getThumbLevel(context);
    }

    @Override
    public int getCount() {
        return mDatas != null ? mDatas.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mDatas != null ? mDatas.get(position) : null;
    }

    public T getItemObject(int position) {
        return mDatas != null ? mDatas.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable across inserts or deletions.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    public void notifyDataSetChanged(List<T> datas) {
        // Keeps the caller's list itself, not a copy, so later edits to that list show on the next
        // refresh.
        mDatas = datas;
        notifyDataSetChanged();
    }

    /**
     * 从数据集中删除对象
     */
    public void deleteObject(T obj) {
        if (mDatas != null) {
            // List.remove(Object) drops only the first element equal to obj; with no match the
            // list is unchanged, but the view still refreshes.
            mDatas.remove(obj);
        }
        notifyDataSetChanged();
    }

    // 是否处于选择模式
    public boolean isCheckModel() {
        return isCheckModel;
    }

    public void setCheckModel(boolean checkModel) {
        // Does not refresh the list; call notifyDataSetChanged afterwards for the rows to redraw.
        isCheckModel = checkModel;
    }

}
