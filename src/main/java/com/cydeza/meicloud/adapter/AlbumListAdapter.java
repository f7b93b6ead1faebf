/*
 * Shows one row per album from a list of SelectableItem entries: the title as the name, a cover
 * image loaded from the subtitle value, and a combined photo and video count. Rows are recycled
 * through a ViewHolder held in the view's tag. The layout's selection checkbox is hidden on every
 * bind.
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

public class AlbumListAdapter extends MbkBaseAdapter<SelectableItem> {

    public AlbumListAdapter(Context context, List<SelectableItem> datas) {
        super(context, datas);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (null == convertView) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.layout_album, null);
            holder.ivAlbum = (ImageView) convertView.findViewById(R.id.iv_album_la);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_name_la);
            holder.tvCount = (TextView) convertView.findViewById(R.id.tv_count_la);
            holder.llSeparate = (LinearLayout) convertView.findViewById(R.id.separate);
            holder.viewDivider = (View) convertView.findViewById(R.id.divider);
            holder.tvSystemDefault = (TextView) convertView.findViewById(R.id.system_defaul);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.checkBox.setVisibility(View.GONE);

        SelectableItem item = mDatas.get(position);

        holder.tvName.setText(item.getTitle());
        ImageLoader2.getInstance().loadWithSignature(mContext, item.getSubtitle(), holder.ivAlbum, 0);

        // index is formatted with the photo_count string and count with video_count; a value of
        // zero or below leaves its part empty. For index 5 and count 2, the result is the
        // formatted photo text, two spaces, then the formatted video text. For index 0 and count
        // 0, the hint is an empty string.
        String imgCount = "";
        String videoCount = "";
        if (item.index > 0) {
            String photoHint = mContext.getString(R.string.photo_count);
            imgCount = String.format(photoHint, item.index) + "  ";
        }
        if (item.count > 0) {
            String videoHint = mContext.getString(R.string.video_count);
            videoCount = String.format(videoHint, item.count);
        }
        // The counts are set as the hint, which the TextView draws only while its text is empty.
        holder.tvCount.setHint(imgCount + videoCount);
        return convertView;
    }


    private class ViewHolder {
        public ImageView ivAlbum;
        public LinearLayout llSeparate;
        public TextView tvSystemDefault;
        public View viewDivider;
        public CheckBox checkBox;
        public TextView tvName;
        public TextView tvCount;
    }
}
