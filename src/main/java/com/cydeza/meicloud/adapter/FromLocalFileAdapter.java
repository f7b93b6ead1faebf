/*
 * List adapter for the local-file source entries: each row shows an ItemBean's icon and name, plus
 * an info line when the bean has info text. One click listener is attached to each row root when
 * the row is first inflated. Every bind then retags the root with the bean's id, so the shared
 * listener can read R.id.id to tell which entry was tapped, even on recycled rows.
 */
package com.cydeza.meicloud.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.ItemBean;
import com.cydeza.meicloud.util.FileUtils;

import java.util.List;

/**
 * 本地文件来源入口列表适配器
 */

public class FromLocalFileAdapter extends MbkBaseAdapter<ItemBean> {

    /**
     * Attached once per inflated row, not on every bind.
     */
    private View.OnClickListener mListener;

    public FromLocalFileAdapter(Context context, List<ItemBean> datas, View.OnClickListener listener) {
        super(context, datas);
        mListener = listener;
    }

    /**
     * Uses the standard view-holder recycling; every field is rebound on each call so recycled
     * rows show no stale data.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_icon_btn, null);
            holder.rootView = convertView.findViewById(R.id.item_icon_btn_rl_root);
            holder.ivIcon = ((ImageView) convertView.findViewById(R.id.item_icon_btn_iv));
            holder.tvName = ((TextView) convertView.findViewById(R.id.item_icon_btn_tv_name));
            holder.tvInfo = ((TextView) convertView.findViewById(R.id.item_icon_btn_tv_info));
            holder.rootView.setOnClickListener(mListener);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ItemBean bean = mDatas.get(position);
        // Retagged on each bind because recycled rows keep the listener but change entries.
        holder.rootView.setTag(R.id.id, bean.id);
        holder.ivIcon.setImageResource(bean.drawableId);
        FileUtils.setTextSafe(holder.tvName, bean.name);
        // TextUtils.isEmpty treats both null and "" as empty, so either one hides the info line.
        holder.tvInfo.setVisibility(TextUtils.isEmpty(bean.info) ? View.GONE : View.VISIBLE);
        FileUtils.setTextSafe(holder.tvInfo, bean.info);
        return convertView;
    }

    private class ViewHolder {
        public View rootView;
        public ImageView ivIcon;
        public TextView tvName, tvInfo;
    }
}
