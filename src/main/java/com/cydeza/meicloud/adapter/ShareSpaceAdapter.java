/*
 * Renders a mixed list of Objects in three row types chosen by runtime class. String entries
 * become section titles, GroupBean entries become group rows, and OccupiedBean entries become
 * blank spacers of the bean's height. getItemViewType maps the class to 0, 1 or 2, and getView
 * dispatches on that value, falling back to the base adapter for any other class. In a group row,
 * both the whole row and the "more" icon go to the same click listener. Each is tagged with the
 * GroupBean under R.id.obj, so the listener gets the bean and can tell the action by which view
 * was clicked.
 */
package com.cydeza.meicloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.GroupBean;
import com.cydeza.meicloud.bean.OccupiedBean;
import com.cydeza.meicloud.util.DateUtils;
import com.cydeza.meicloud.util.FileUtils;

import java.util.List;

public class ShareSpaceAdapter extends MbkBaseAdapter<Object> {

    private View.OnClickListener mListener;
    /**
     * Read only when a group row is inflated, so a change affects rows created afterwards, not
     * recycled rows that are already built.
     */
    public boolean isShowMore = true;

    public ShareSpaceAdapter(Context context, List<Object> datas, View.OnClickListener listener) {
        super(context, datas);
        mListener = listener;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover the three values, 0 to 2, returned by getItemViewType.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        Object obj = mDatas.get(position);
        if (obj instanceof String) {
            return 0;
        } else if (obj instanceof GroupBean) {
            return 1;
        } else if (obj instanceof OccupiedBean) {
            return 2;
        }
        // Any other class takes the base adapter's view type.
        return super.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        switch (getItemViewType(position)) {
            // Section title.
            case 0://标题
                return getTitleView(position, convertView, parent);
            // Group row.
            case 1://群条目
                return getGroupView(position, convertView, parent);
            // Placeholder row.
            case 2://占位条目
                return getOccupiedView(position, convertView, parent);
        }
        return super.getView(position, convertView, parent);
    }

    private View getTitleView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_share_space_title, null);
        }
        // Looked up on every bind because title rows keep no view holder.
        TextView tvTitle = convertView.findViewById(R.id.item_share_space_tv_title);
        // For a String entry, toString returns the title text itself.
        String title = mDatas.get(position).toString();
        FileUtils.setTextSafe(tvTitle, title);
        return convertView;
    }

    private View getGroupView(int position, View convertView, ViewGroup parent) {
        View rootView = null;
        ViewHolder holder = null;

        if (convertView == null) {
            holder = new ViewHolder();
            rootView = View.inflate(mContext, R.layout.item_share_space, null);
            holder.tvName = rootView.findViewById(R.id.item_share_space_tv_name);
            holder.tvInfo = rootView.findViewById(R.id.item_share_space_tv_info);
            holder.ivMore = rootView.findViewById(R.id.item_share_space_iv_more);
            holder.viewRoot = rootView.findViewById(R.id.item_share_space_rl_root);
            holder.viewDot = rootView.findViewById(R.id.item_share_space_view_dot);

            // Visibility is fixed here at inflation, not set again on each bind.
            holder.ivMore.setVisibility(isShowMore ? View.VISIBLE : View.GONE);
            holder.ivMore.setOnClickListener(mListener);
            holder.viewRoot.setOnClickListener(mListener);
            rootView.setTag(holder);
        } else {
            rootView = convertView;
            holder = (ViewHolder) rootView.getTag();
        }

        // The cast holds because getItemViewType returns 1 only for GroupBean entries.
        GroupBean bean = (GroupBean) mDatas.get(position);

        holder.ivMore.setTag(R.id.obj, bean);
        holder.viewRoot.setTag(R.id.obj, bean);

        FileUtils.setTextSafe(holder.tvName, bean.group_name);
        // create_time is formatted down to the minute with a year-month-day, hour:minute pattern.
        FileUtils.setTextSafe(holder.tvInfo, DateUtils.formatTime(bean.create_time, "yyyy-MM-dd HH:mm"));
        // The dot shows only when new_change equals 1; any other value hides it.
        holder.viewDot.setVisibility(bean.new_change == 1 ? View.VISIBLE : View.GONE);
        return rootView;
    }

    private View getOccupiedView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = new View(mContext);
        }
        // Applied as a minimum height in pixels on every bind, so a recycled spacer takes the
        // current bean's height.
        int height = ((OccupiedBean) mDatas.get(position)).height;
        convertView.setMinimumHeight(height);
        return convertView;
    }

    private class ViewHolder {
        public TextView tvName;
        public TextView tvInfo;
        public ImageView ivMore;
        public View viewRoot;

        public View viewDot;
    }
}
