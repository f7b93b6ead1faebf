/*
 * Shows MapBean key/value pairs as two text columns and reuses recycled rows through a ViewHolder
 * stored in the row tag.
 */
package com.cydeza.meicloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.MapBean;

import java.util.List;

public class ExtractDetailAdapter extends MbkBaseAdapter<MapBean> {
    private String TAG = "ExtractDetailAdapter";

    public ExtractDetailAdapter(Context context, List<MapBean> datas) {
        super(context, datas);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_extract_detail, null);
            holder.tvKey = (TextView) convertView.findViewById(R.id.item_extract_detail_tv_key);
            holder.tvValue = (TextView) convertView.findViewById(R.id.item_extract_detail_tv_value);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MapBean mapBean = mDatas.get(position);
        holder.tvKey.setText(mapBean.key);
        holder.tvValue.setText(mapBean.value);
        // A tvValueResid of 0 applies title_color; any other value is used as a colour resource
        // id. Setting the colour in both cases stops a recycled row from keeping the previous
        // item's colour.
        if (mapBean.tvValueResid == 0) {
            holder.tvValue.setTextColor(mContext.getResources().getColor(R.color.title_color));
        } else {
            holder.tvValue.setTextColor(mContext.getResources().getColor(mapBean.tvValueResid));
        }

        return convertView;
    }

    /**
     * Caches the key and value text views of one inflated row.
     */
    public class ViewHolder {
        public TextView tvKey;
        public TextView tvValue;
    }
}
