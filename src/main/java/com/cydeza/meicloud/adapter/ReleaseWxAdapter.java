/*
 * ListView adapter for a mixed list of three bean classes that picks a row layout from each item's
 * runtime class. An OccupiedBean gives an empty spacer, an ItemBean a name and info row, and a
 * ReleaseWxItemBean an icon row with name, total size, checked size and a checkbox.
 * getItemViewType and getViewTypeCount keep ListView's recycling separate per layout, so each
 * builder only receives a convertView carrying its own holder. Checkbox clicks go to the single
 * listener passed to the constructor.
 */
package com.cydeza.meicloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.ItemBean;
import com.cydeza.meicloud.bean.OccupiedBean;
import com.cydeza.meicloud.bean.ReleaseWxItemBean;
import com.cydeza.meicloud.util.FileUtils;

import java.util.List;

public class ReleaseWxAdapter extends MbkBaseAdapter<Object> {

    private View.OnClickListener mListener;

    public ReleaseWxAdapter(Context context, List<Object> datas, View.OnClickListener listener) {
        super(context, datas);
        mListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // ListView expects type ids from 0 to getViewTypeCount() - 1, which the three known
        // classes use; any other class falls back to the base class's type.
        Object object = mDatas.get(position);
        if (object instanceof OccupiedBean) {
            return 0;
        } else if (object instanceof ItemBean) {
            return 1;
        } else if (object instanceof ReleaseWxItemBean) {
            return 2;
        }
        return super.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        switch (getItemViewType(position)) {
            case 0:
                return getOccupiedView(position, convertView, parent);
            case 1:
                return getNormalView(position, convertView, parent);
            case 2:
                return getWxView(position, convertView, parent);
            default:
                return super.getView(position, convertView, parent);
        }
    }

    private View getWxView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_release_wx_2, null);
            holder = new ViewHolder();
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.release_wx_2_checkbox);
            holder.tvName = (TextView) convertView.findViewById(R.id.release_wx_2_tv_name);
            holder.tvTotalSize = (TextView) convertView.findViewById(R.id.release_wx_2_tv_total_size);
            holder.tvCheckedSize = (TextView) convertView.findViewById(R.id.release_wx_2_tv_checked_size);
            holder.ivIcon = (ImageView) convertView.findViewById(R.id.release_wx_2_iv_icon);

            // The listener is attached once per inflated view; the position tag set on each bind
            // tells it which item was clicked.
            holder.checkBox.setOnClickListener(mListener);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ReleaseWxItemBean itemBean = (ReleaseWxItemBean) mDatas.get(position);
        holder.ivIcon.setImageResource(itemBean.iconResId);
        FileUtils.setTextSafe(holder.tvName, itemBean.name);
        FileUtils.setTextSafe(holder.tvTotalSize, itemBean.totalSize);
        FileUtils.setTextSafe(holder.tvCheckedSize, itemBean.checkedSize);
        holder.checkBox.setChecked(itemBean.isCheck);
        // Set on every bind, not only at inflate time, because a recycled view may now show a
        // different item.
        holder.checkBox.setTag(R.id.position, position);
        return convertView;
    }

    private View getNormalView(int position, View convertView, ViewGroup parent) {
        NormalViewHolder holder;
        if (convertView == null) {
            holder = new NormalViewHolder();
            convertView = View.inflate(mContext, R.layout.item_release_wx_1, null);
            holder.tvName = (TextView) convertView.findViewById(R.id.release_wx_1_tv_name);
            holder.tvInfo = (TextView) convertView.findViewById(R.id.release_wx_1_tv_info);
            convertView.setTag(holder);
        } else {
            holder = (NormalViewHolder) convertView.getTag();
        }

        ItemBean itemBean = (ItemBean) mDatas.get(position);
        FileUtils.setTextSafe(holder.tvName, itemBean.name);
        FileUtils.setTextSafe(holder.tvInfo, itemBean.info);
        return convertView;
    }

    private View getOccupiedView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A spacer is a bare View whose minimum height comes from the bean, so no holder is
            // needed.
            convertView = new View(mContext);
        }
        OccupiedBean bean = (OccupiedBean) mDatas.get(position);
        convertView.setMinimumHeight(bean.height);
        return convertView;
    }

    private class NormalViewHolder {
        public TextView tvName;
        public TextView tvInfo;
    }

    private class ViewHolder {
        public CheckBox checkBox;
        public TextView tvName;
        public TextView tvTotalSize;
        public TextView tvCheckedSize;
        public ImageView ivIcon;
    }
}
