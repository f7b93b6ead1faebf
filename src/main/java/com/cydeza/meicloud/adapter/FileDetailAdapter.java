/*
 * Shows SimpleBean name/value rows with an optional arrow and sends clicks on every row to one
 * listener that can tell rows apart by view id.
 */
package com.cydeza.meicloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.SimpleBean;

import java.util.List;

public class FileDetailAdapter extends MbkBaseAdapter<SimpleBean> {
    private View.OnClickListener mListener;

    public FileDetailAdapter(Context context, List<SimpleBean> datas, View.OnClickListener listener) {
        super(context, datas);
        mListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_file_detail, null);
            holder.tvName = (TextView) convertView.findViewById(R.id.item_filedetail_tv_name);
            holder.tvValue = (TextView) convertView.findViewById(R.id.item_filedetail_tv_value);
            holder.ivArrow = (ImageView) convertView.findViewById(R.id.item_filedetail_iv_arrow);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        SimpleBean bean = mDatas.get(position);
        // The row's view id is replaced with the bean's clickId on every bind, so a recycled row
        // takes the id of the item it now shows and the listener sees that id instead of a layout
        // id.
        convertView.setId(bean.clickId);
        convertView.setOnClickListener(mListener);
        holder.tvName.setText(bean.name);
        holder.tvValue.setText(bean.value);
        // Visibility is set both ways so a recycled row does not keep an arrow from its previous
        // item.
        holder.ivArrow.setVisibility(bean.isShowArrow ? View.VISIBLE : View.GONE);

        return convertView;
    }

    private class ViewHolder {
        public TextView tvName;
        public TextView tvValue;
        public ImageView ivArrow;
    }
}
