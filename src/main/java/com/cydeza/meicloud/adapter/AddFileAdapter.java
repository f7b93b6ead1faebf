/*
 * Binds a list of AddFileItemBean entries to rows that each show one icon and one name. It uses
 * the context and list inherited from MbkBaseAdapter, and it recycles row views through a
 * ViewHolder stored as the view's tag.
 */
package com.cydeza.meicloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.AddFileItemBean;

import java.util.List;

public class AddFileAdapter extends MbkBaseAdapter<AddFileItemBean> {
    private String TAG = "AddFileAdapter";

    public AddFileAdapter(Context context, List<AddFileItemBean> datas) {
        super(context, datas);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A recycled row already carries its ViewHolder as its tag, so the findViewById lookups
        // run only when a row is first inflated. Every call still rebinds the icon and name,
        // because a recycled row may hold another position's data.
        if (null == convertView) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_add_file, null);
            holder.ivIcon = (ImageView) convertView.findViewById(R.id.item_addfile_iv_icon);
            holder.tvName = (TextView) convertView.findViewById(R.id.item_addfile_tv_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        AddFileItemBean itemBean = mDatas.get(position);
        holder.ivIcon.setImageResource(itemBean.resId);
        holder.tvName.setText(itemBean.name);

        return convertView;
    }

    /**
     * Caches one row's two child views so that rebinding needs no repeated lookups.
     */
    private class ViewHolder {
        public ImageView ivIcon;
        public TextView tvName;
    }


}
