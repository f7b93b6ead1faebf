/*
 * Binds finished uploads, each an Entity3160, to list rows built on MbkBaseAdapter. getView reuses
 * a row's ViewHolder when the list hands back a recycled view. It then stores the current entity
 * on the row root under R.id.obj and fills in the icon, the video duration, the name and the
 * destination text. The click and long-click listeners given to the constructor are attached once
 * per inflated row and shared by all rows; only the R.id.obj tag differs between rows.
 */
package com.cydeza.meicloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.imgload.ImageLoader2;
import com.cydeza.meicloud.util.TimeStringUtils;
import com.cydeza.meicloud.protocol.bmodel.Entity3160;

import java.util.List;

public class UploadedAdapter extends MbkBaseAdapter<Entity3160> {
    private View.OnClickListener mListener;
    private View.OnLongClickListener mLongClickListener;

    public UploadedAdapter(Context context, List<Entity3160> datas, View.OnClickListener listener, View.OnLongClickListener longClickListener) {
        super(context, datas);
        this.mListener = listener;
        this.mLongClickListener = longClickListener;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // View lookups and listener setup happen only for new rows; recycled rows get them back
        // through the holder stored with setTag.
        if (view == null) {
            holder = new ViewHolder();
            view = View.inflate(mContext, R.layout.item_uploaded, null);
            holder.rootView = view.findViewById(R.id.item_uploaded_rl_root);
            holder.ivIcon = (ImageView) view.findViewById(R.id.item_uploaded_iv_icon);
            holder.tvName = (TextView) view.findViewById(R.id.item_uploaded_tv_name);
            holder.tvPath = (TextView) view.findViewById(R.id.item_uploaded_tv_path);
            holder.tvVideoTime = (TextView) view.findViewById(R.id.item_uploaded_tv_videotime);

            holder.rootView.setOnClickListener(mListener);
            holder.rootView.setOnLongClickListener(mLongClickListener);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        Entity3160 entity3160 = mDatas.get(i);
        // Re-tagged on every bind because a recycled root still carries the entity of the row it
        // showed before.
        holder.rootView.setTag(R.id.obj, entity3160);
        setIcon(holder, entity3160);

        // media type 3 is video
        if (entity3160.mediaType == 3) {
            holder.tvVideoTime.setVisibility(View.VISIBLE);
            String secLeft = TimeStringUtils.formatDuration(entity3160.duration);
            holder.tvVideoTime.setText(secLeft);
        } else {
            // Hiding is needed here because a recycled row that last showed a video would
            // otherwise keep its duration visible.
            holder.tvVideoTime.setVisibility(View.GONE);
        }

        setChildItemData(holder, entity3160);

        return view;
    }

    private void setChildItemData(ViewHolder holder, Entity3160 entity3160) {
        holder.tvName.setText(entity3160.filename);
        // The path from getShowUploadPath is passed as the format argument of
        // R.string.uploaded_to.
        holder.tvPath.setText(mContext.getString(R.string.uploaded_to, entity3160.getShowUploadPath()));
    }

    /**
     * Picks the icon from mediaType. Types 1 and 3 go through loadEntity with R.color.transparent,
     * a type drawable and mThumbLevel. The other listed types load one fixed drawable, and any
     * unlisted type, such as 4 or 5, gets folder_other.
     */
    private void setIcon(ViewHolder holder, Entity3160 entity3160) {
        ImageLoader2 imageLoader = ImageLoader2.getInstance();
        switch (entity3160.mediaType) {
            case 1:
                imageLoader.loadEntity(mContext, entity3160, holder.ivIcon, R.color.transparent, R.drawable.folder_img, mThumbLevel);
                break;
            case 3:
                imageLoader.loadEntity(mContext, entity3160, holder.ivIcon, R.color.transparent, R.drawable.folder_video, mThumbLevel);
                break;
            case 2:
                imageLoader.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_audio);
                break;
            case 6:
                imageLoader.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_rar);
                break;
            case 11:
                imageLoader.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_txt);
                break;
            case 7:
                imageLoader.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_word);
                break;
            case 10:
                imageLoader.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_pdf);
                break;
            case 9:
                imageLoader.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_ppt);
                break;
            case 8:
                imageLoader.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_excel);
                break;
            default:
                imageLoader.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_other);
                break;
        }
    }

    private class ViewHolder {
        public View rootView;
        public ImageView ivIcon;
        public TextView tvName;
        public TextView tvPath;
        public TextView tvVideoTime;
    }
}
