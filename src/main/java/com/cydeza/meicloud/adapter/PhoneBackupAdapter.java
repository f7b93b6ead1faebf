/*
 * Binds a list of selectable albums for phone backup. Each row shows a checkbox reflecting the
 * item's selection, a title, a cover image loaded from the subtitle, and a photo/video count hint.
 * Rows are recycled through a ViewHolder stored as the view tag.
 */
package com.cydeza.meicloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.entity.SelectableItem;
import com.cydeza.meicloud.imgload.ImageLoader2;

import java.util.List;

public class PhoneBackupAdapter extends MbkBaseAdapter<SelectableItem> {

    private String TAG = "PhoneBackupAdapter";

    public PhoneBackupAdapter(Context mContext, List<SelectableItem> mDatas) {
        super(mContext, mDatas);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view;
        if (convertView == null) {
            holder = new ViewHolder();
            view = View.inflate(mContext, R.layout.layout_album, null);
            holder.ivAlbum = (ImageView) view.findViewById(R.id.iv_album_la);
            holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            holder.tvName = (TextView) view.findViewById(R.id.tv_name_la);
            holder.tvCount = (TextView) view.findViewById(R.id.tv_count_la);
            holder.llSeparate = (LinearLayout) view.findViewById(R.id.separate);
            holder.viewDivider = view.findViewById(R.id.divider);
            holder.tvSystemDefault = (TextView) view.findViewById(R.id.system_defaul);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        SelectableItem attr = mDatas.get(position);
        holder.checkBox.setChecked(attr.isSelected());
        holder.tvName.setText(attr.getTitle());
        // The subtitle is passed to the loader as the image source, with 0 as the last argument.
        ImageLoader2.getInstance().loadWithSignature(mContext, attr.getSubtitle(), holder.ivAlbum, 0);
        String value1 = "", value2 = "";
        // index is shown through the photo_count format and count through the video_count format,
        // each only when above zero; e.g. index 12 and count 0 give only the photo text plus two
        // trailing spaces, and both 0 give an empty hint.
        if (attr.index > 0) {
            value1 = String.format(mContext.getString(R.string.photo_count), attr.index) + "  ";
        }
        if (attr.count > 0) {
            value2 = String.format(mContext.getString(R.string.video_count), attr.count);
        }
        // Set as a hint, so it appears only while the TextView has no text.
        holder.tvCount.setHint(value1 + value2);
        return view;
    }

    private class ViewHolder {
        public ImageView ivAlbum;
        public TextView tvName;
        public TextView tvCount;
        public CheckBox checkBox;
        public LinearLayout llSeparate;
        public View viewDivider;
        public TextView tvSystemDefault;
    }
}
