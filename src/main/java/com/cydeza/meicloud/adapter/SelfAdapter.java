/*
 * Builds a settings-style list from ItemBean entries in two row types. Beans whose mode is 1
 * become blank spacer views at least 10dp tall, and every other bean becomes an inflated button
 * row with name and info text. getItemViewType chooses the type and getView dispatches on it. The
 * click listener is attached to each button row's inner root view, which carries the bean's id
 * under R.id.id so the listener can tell which item was pressed.
 */
package com.cydeza.meicloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.ItemBean;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.FileUtils;

import java.util.List;

public class SelfAdapter extends MbkBaseAdapter<ItemBean> {

    private View.OnClickListener mListener;

    public SelfAdapter(Context context, List<ItemBean> datas, View.OnClickListener listener) {
        super(context, datas);
        mListener = listener;
    }

    @Override
    public int getViewTypeCount() {
        // Covers types 0 and 1 from getItemViewType; Android requires every type value to be below
        // this count.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // With no data this returns -1, the framework's ignore-type value, and getView then falls
        // back to the base adapter's view.
        if (mDatas == null || mDatas.size() == 0) {
            return -1;
        } else {
            ItemBean itemBean = mDatas.get(position);
            // Mode 1 gives type 0, the spacer; any other mode, for example 0 or 2, gives type 1,
            // the button row.
            int type = itemBean.mode == 1 ? 0 : 1;
            return type;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rootView = null;
        switch (getItemViewType(position)) {
            // Placeholder row.
            case 0://占位条目
                rootView = getOccupiedView(position, convertView);
                break;
            case 1:
                rootView = getItemView(position, convertView);
                break;
            default:
                rootView = super.getView(position, convertView, parent);
                break;
        }

        return rootView;
    }

    private View getOccupiedView(int position, View convertView) {
        if (convertView == null) {
            // A plain View with only a minimum height; it holds no data, so a recycled spacer is
            // returned unchanged.
            convertView = new View(mContext);
            convertView.setMinimumHeight(DensityUtils.dpToPx(10.0F));
        }
        return convertView;
    }

    private View getItemView(int position, View convertView) {
        View rootView = null;
        ItemViewHolder holder = null;
        if (convertView == null) {
            holder = new ItemViewHolder();
            rootView = View.inflate(mContext, R.layout.item_btn, null);
            holder.tvName = rootView.findViewById(R.id.item_btn_name);
            holder.rootView = rootView.findViewById(R.id.item_btn_rl_root);
            holder.tvInfo = rootView.findViewById(R.id.item_btn_info);

            // The listener goes on the inner root view rather than the returned row, which is why
            // the id tag below is set on that same inner view.
            holder.rootView.setOnClickListener(mListener);
            rootView.setTag(holder);
        } else {
            rootView = convertView;
            holder = (ItemViewHolder) rootView.getTag();
        }
        ItemBean bean = mDatas.get(position);
        // Refreshed on every bind so a recycled row reports the id of the bean it now shows.
        holder.rootView.setTag(R.id.id, bean.id);
        FileUtils.setTextSafe(holder.tvName, bean.name);
        FileUtils.setTextSafe(holder.tvInfo, bean.info);

        return rootView;
    }

    private class ItemViewHolder {
        public TextView tvName;
        public TextView tvInfo;
        public View rootView;
    }
}
